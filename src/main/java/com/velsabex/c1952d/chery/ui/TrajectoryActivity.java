/*
 * Shows one recorded drive on a Baidu map. It reads the segment passed in the intent, fills the
 * stats grid and the address line, then asks the server for GPS points in consecutive windows of
 * at most one hour, starting each request from the previous response. Points collect in gpsPoints,
 * and refreshPolyLine draws the track once no window remains or a request fails with a code other
 * than 12. The window cursor is kept in currentEnpGpsTimeDate, endGpsTimeDate and the two temp
 * strings, so getGpsPoints must seed them before getGpsPointsByHour runs.
 */
package com.velsabex.c1952d.chery.ui;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.DrivingSegmentEntry;
import com.velsabex.c1952d.chery.entry.GpsEntry;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.adapter.DrivingSegmentAdapter;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.fragments.CarTrajectoryFragment;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.utils.DateUtils;
import com.velsabex.protocol.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TrajectoryActivity extends TemplateActivity {
	private ProtocolManager protocolManager;
	private GridView drivingDataGridView;
	private TextView addressTextView;
	private DrivingSegmentAdapter drivingSegmentAdapter;
	private MapView mapView;
	private HttpAction gpsPostHttp;
	private String tempStartGpsTimeStr, tempEndGpsTimeStr;
	/**
	 * currentEnpGpsTimeDate is the end of the window most recently requested, and endGpsTimeDate
	 * is the end of the whole drive.
	 */
	private Date currentEnpGpsTimeDate, endGpsTimeDate;// 实际取点的截止时间

	/**
	 * Holds valid points from every window so far; getGpsPoints replaces it so a new fetch starts
	 * from an empty track.
	 */
	private ArrayList<LatLng> gpsPoints = new ArrayList<LatLng>();
	/**
	 * Sent as the cnum parameter; it keeps its empty default only when no segment extra is given,
	 * and in that case no request is made.
	 */
	private String carNum = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trajectory);
		mTitleBar.setTitle("轨迹");
		mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);

		protocolManager = getManager(ProtocolManager.class);

		mapView = (MapView) findViewById(R.id.map_trajectory_his);
		mapView.showScaleControl(false);
		mapView.showZoomControls(false);
		drivingSegmentAdapter = new DrivingSegmentAdapter(this);
		drivingDataGridView = (GridView) findViewById(R.id.gvw_trajectory_driving_data);
		drivingDataGridView.setAdapter(drivingSegmentAdapter);

		// 获取历史行驶详情
		DrivingSegmentEntry drivingSegmentData = (DrivingSegmentEntry) getIntent().getSerializableExtra("drivingSegmentData");
		// Without a segment extra nothing is fetched or drawn, and the locate button is left as
		// the layout declares it.
		if (drivingSegmentData != null) {
			carNum = drivingSegmentData.carNum;
			drivingSegmentAdapter.setList(drivingSegmentData);
			addressTextView = (TextView) findViewById(R.id.tv_trajectory_address);
			String startAdd = drivingSegmentData.startAddressDetail;
			if (TextUtils.isEmpty(startAdd)) {
				startAdd = "未知地点";
			}
			String endAdd = drivingSegmentData.endAddressDetail;
			if (TextUtils.isEmpty(endAdd)) {
				endAdd = "未知地点";
			}
			addressTextView.setText("地点：" + startAdd + " 至 " + endAdd);

			// Prefers the GPS timestamps and falls back to the segment's start and end times when
			// those are empty.
			String startGpsTimeStr = drivingSegmentData.startGpsTime;
			String endGpsTimeStr = drivingSegmentData.endGpsTime;
			if (TextUtils.isEmpty(startGpsTimeStr)) {
				startGpsTimeStr = drivingSegmentData.startTime;
			}
			if (TextUtils.isEmpty(endGpsTimeStr)) {
				endGpsTimeStr = drivingSegmentData.endTime;
			}

			Button locBtn = (Button) findViewById(R.id.btn_loc_his);
			locBtn.setVisibility(View.VISIBLE);
			locBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Re-fits the map to the points collected so far; with none it does nothing.
					centerPoints(mapView, gpsPoints);
				}
			});
			getGpsPoints(startGpsTimeStr, endGpsTimeStr);
		}
	}

	@Override
	protected void onResume() {
		// The MapView has to get the activity lifecycle calls forwarded to it, here and in onPause
		// and onDestroy.
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	private void getGpsPoints(String startGpsTimeStr, String endGpsTimeStr) {
		gpsPoints = new ArrayList<LatLng>();
		Date startGpsTimeDate = DateUtils.getDateFromString(startGpsTimeStr, DateUtils.PATTERN_NORMAL);
		endGpsTimeDate = DateUtils.getDateFromString(endGpsTimeStr, DateUtils.PATTERN_NORMAL);
		// 循环获取Gps点列表
		tempEndGpsTimeStr = startGpsTimeStr;
		currentEnpGpsTimeDate = startGpsTimeDate;
		getGpsPointsByHour();
	}

	// 请求下一段（最多一个小时）的Gps点，没有剩余时间段时返回false
	private boolean getGpsPointsByHour() {
		boolean hasPending = false;
		// When either date is null or the end is not after the cursor, no request is sent and
		// false tells the caller the track is complete.
		if ((currentEnpGpsTimeDate != null) && (endGpsTimeDate != null) && (endGpsTimeDate.after(currentEnpGpsTimeDate))) {
			// For example, a cursor at 08:00 and an end at 10:30 give the windows 08:00–09:00,
			// 09:00–10:00 and 10:00–10:30; the last window is clamped to the end because only 30
			// minutes (at most 3,600,000 ms) remain.
			if (endGpsTimeDate.getTime() - currentEnpGpsTimeDate.getTime() <= 3600 * 1000) {
				currentEnpGpsTimeDate = (Date) endGpsTimeDate.clone();
			} else {
				currentEnpGpsTimeDate = getDateFutureByHour(currentEnpGpsTimeDate, 1);
			}
			// Each window starts where the previous one ended, so the windows are contiguous
			// without gaps.
			tempStartGpsTimeStr = tempEndGpsTimeStr;
			tempEndGpsTimeStr = DateUtils.getStringFromDate(currentEnpGpsTimeDate, DateUtils.PATTERN_NORMAL);
			postGps(tempStartGpsTimeStr, tempEndGpsTimeStr);
			hasPending = true;
		}
		return hasPending;
	}

	private void postGps(String startTime, String endTime) {
		// One HttpAction is reused for every window; cnum and the listener are set once, and the
		// start and end params are overwritten on each call.
		if (gpsPostHttp == null) {
			gpsPostHttp = new HttpAction(HttpMethodType.GET_DRIVING_GPS);
			gpsPostHttp.putParam("cnum", carNum);
			gpsPostHttp.setActionListener(gpsPostListener);
		}
		gpsPostHttp.putParam("starttime", startTime);
		gpsPostHttp.putParam("endtime", endTime);
		protocolManager.submit(gpsPostHttp);
	}

	private ActionListener<ArrayList<GpsEntry>> gpsPostListener = new ActionListener<ArrayList<GpsEntry>>() {

		@Override
		public void onSuccess(ArrayList<GpsEntry> gps) {
			// A null list ends the chain here, without another request and without drawing.
			if (gps != null) {
				for (GpsEntry model : gps) {
					try {
						// Points that fail the validity check or the number parse are skipped, and
						// the parse error is only logged, so one bad entry does not drop the rest.
						if (CarTrajectoryFragment.isGpsValid(model.lat, model.lng)) {
							// 表示数据正确
							LatLng latLng = new LatLng(Double.valueOf(model.lat), Double.valueOf(model.lng));
							gpsPoints.add(latLng);
						}
					} catch (Exception e) {
						Logger.w(e.getMessage());
					}
				}

				// Chains the next hourly request; the map is drawn only when this reports nothing
				// pending.
				boolean hasPending = getGpsPointsByHour();
				if (!hasPending) {// 当前剩余单位时间点数计算完毕，刷新地图
					refreshPolyLine();
				}
			}
		}

		@Override
		public void onFailure(int resultCode, String error) {
			// Code 12 leaves the map untouched; any other failure draws whatever points arrived
			// before it.
			if (resultCode != 12) {
				refreshPolyLine();
			}
		}
	};

	@SuppressWarnings("deprecation")
	private void refreshPolyLine() {
		if (gpsPoints == null || gpsPoints.size() == 0) {// 点列表为空，不绘制轨迹

		} else if (gpsPoints.size() == 1) { // 点列表只有一个点，画一个车标图钉
			// 描画终点
			Drawable endDra = getResources().getDrawable(R.drawable.ic_traj_marker_car);
			addOverlayPoint(gpsPoints.get(0), endDra);
			// A single point has no extent to fit, so the map zooms to level 17 on it.
			mapView.getMap().animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(gpsPoints.get(0), 17.0f));
		} else {
			try {
				int gpsCount = gpsPoints.size();
				// Fits the camera to the whole track before the overlays are added.
				centerPoints(mapView, gpsPoints);

				// The track is split into polylines of at most 10000 points. Example: 25000 points
				// gives 3 pieces, covering 0–10000, 9999–20000 and 19999–25000, so each piece starts
				// at the last point of the one before. Exactly 20000 also gives 3, and the third
				// piece is skipped by the break below.
				int fragmentGPS = ( gpsCount/10000 ) + 1;//轨迹分段数目
				for( int i = 0 ; i < fragmentGPS ; i++ ){//分段添加轨迹点到地图
					if( i*10000 > gpsCount-1 ){ //条件：起点坐标大于坐标集合元素尾序
						break;
					}
					
					List<LatLng> temp_List_Fragment_GPS ;
					
					if( ( i+1 )*10000 > gpsCount ){ //条件：当前分段终点坐标大于坐标集合元素尾序
						temp_List_Fragment_GPS = gpsPoints.subList(Math.max(i*10000 - 1, 0), gpsCount );
					}else{
						temp_List_Fragment_GPS = gpsPoints.subList(Math.max(i*10000 - 1, 0), (i+1)*10000 );
					}
					
					// 描画线
					PolylineOptions polylineOptions = new PolylineOptions();
					polylineOptions.color(0xffcc0033);
					polylineOptions.width(10);
					polylineOptions.points(temp_List_Fragment_GPS);
					mapView.getMap().addOverlay(polylineOptions);
				}
				
				// 描画起点
				Drawable startDra = getResources().getDrawable(R.drawable.ic_traj_marker_start);
				addOverlayPoint(gpsPoints.get(0), startDra);
				// 描画终点
				Drawable endDra = getResources().getDrawable(R.drawable.ic_traj_marker_car);
				addOverlayPoint(gpsPoints.get(gpsCount - 1), endDra);
			} catch (Exception e) {
				Logger.e(e);
			}
		}
	}

	private void addOverlayPoint(LatLng srcPnt, Drawable dra) {
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.draggable(false);
		if (dra != null) {
			// The icon is taken from the drawable's bitmap; a null drawable leaves the marker's
			// default icon.
			markerOption.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) dra).getBitmap()));
		}
		markerOption.visible(true);
		markerOption.position(srcPnt);
		mapView.getMap().addOverlay(markerOption);
	}

	// 在日期上增加指定的小时数
	public static Date getDateFutureByHour(Date date, int hourToAdd) {
		Date futureDate = null;
		if (date == null) {
			return futureDate;
		}
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			c.add(Calendar.HOUR_OF_DAY, hourToAdd);
			futureDate = c.getTime();
		} catch (Exception e) {

		}
		return futureDate;
	}

	private void centerPoints(MapView mapView, ArrayList<LatLng> points) {
		if (points == null || points.size() == 0) {// 点列表为空，不绘制轨迹
			return;
		} else {
			// The bounds grow to cover every point, e.g. a track from (30.1, 120.1) to (30.3,
			// 120.4) gives that box.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (LatLng point : points) {
				builder.include(point);
			}
			LatLngBounds latLngBounds = builder.build();
			// First pans to the centre of the bounds, then animates to a status that fits the
			// whole box.
			mapView.getMap().animateMapStatus(MapStatusUpdateFactory.newLatLng(latLngBounds.getCenter()));
			mapView.getMap().animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(latLngBounds));
			Logger.d("north" + latLngBounds.northeast.latitude + "," + latLngBounds.northeast.longitude);
			Logger.d("south" + latLngBounds.southwest.latitude + "," + latLngBounds.southwest.longitude);

		}
	}

}
