/*
 * Polls a vehicle's live status every five seconds and draws its driving track and position on a
 * Baidu map. onResume starts the loop, and each tick of drivingDataPostRunnable sends a status
 * query and a snapshot query for workingCarNum. The status listener updates isActive, shows the
 * readings in the grid and, while isActive, asks for GPS points newer than gpsLastTime. The
 * listeners reschedule the next tick through startPost, so one round ends before the next is
 * queued. onPause or a failure code of 12 stops polling. A screen-off event just after onPause
 * keeps the drawn track when the fragment resumes.
 */
package com.velsabex.c1952d.chery.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.CarRtsStatusEntry;
import com.velsabex.c1952d.chery.entry.CarSnapShotEntry;
import com.velsabex.c1952d.chery.entry.GpsEntry;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.CarTrajectoryRecordActivity;
import com.velsabex.c1952d.chery.ui.MainActivity;
import com.velsabex.c1952d.chery.ui.adapter.CarRtsStatusAdapter;
import com.velsabex.c1952d.chery.ui.common.TemplateFragment;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.ImageButtonItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TextButtonItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.c1952d.chery.utils.ReceiverScreenOnOff;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 车辆轨迹，实时显示车辆工况数据，对车辆行驶轨迹在地图上进行绘制
 */
public class CarTrajectoryFragment extends TemplateFragment implements ReceiverScreenOnOff.IReceiveScreenOnOff {
    /**
     * Delay in milliseconds between polling rounds (5000). startPost uses it every time it
     * reschedules drivingDataPostRunnable.
     */
    public static final int INTERVAL_REFRESH = 5 * 1000;
    /**
     * Analog keys asked for in each status query. The status listener reads 4013 to set isActive,
     * and getGpsByCarRtsStatusItems reads 0003 as latitude and 0002 as longitude.
     */
    private static final String TRJ_PARAMS = "0002,0003,0005,0006,0007,0009,0010,4013";
    /**
     * Car number used for all three queries. onResume compares it with the working equipment's
     * carNum and clears the track when they differ. getDrivingData sends nothing while it is
     * empty.
     */
    private String workingCarNum = "";  //当前的缓存中的工况车辆号码
    private ProtocolManager protocolManager;
    private EquipManager equipManager;
    private CarRtsStatusAdapter carRtsStatusAdapter;
    private HttpAction drivingGpsHttpAction;
    private HttpAction snapShotHttpAction;
    /**
     * Read by onScreenEvent to tell whether the last pause happened right before the screen turned
     * off.
     */
    private long pauseTime = 0;//用于记录onPause的时间，以判断是否因熄屏而暂停
    /**
     * Makes toastGetGPSFail show its hint at most once for this fragment instance.
     */
    private boolean isFirstGetGPSFail = true;
    /**
     * clearPolyLine sets this back to true. It lets only the first status response after a clear
     * set gpsLastTime.
     */
    private boolean isFirstPostCarRts = true;

    private HttpAction carRtsStatusHttpAction;

    private GridView dataGridView;
    private MapView mapView;
    private BaiduMap baiduMap;
    private Polyline polyline;
    private Marker carMarker;

    private int gpsGetFailCount = 0;
    private List<LatLng> pointList = new ArrayList<LatLng>();

    /**
     * Start time for each GPS query and the lower bound that handlerGps filters points by. It
     * moves forward to the timestamp of each accepted point.
     */
    private String gpsLastTime = "";

    /**
     * Last value read from key 4013, where "1" makes it true. While false, no GPS is requested and
     * the grid is reset.
     */
    private boolean isActive = false;
    private ReceiverScreenOnOff mReceiverScreenOnOff; //添加屏幕状态监听
    /**
     * Set by onScreenEvent and consumed by the next onResume, which then keeps the track instead
     * of clearing it.
     */
    private boolean flagThisScreenOff = false;

    private Handler drivingDataPostHandler = new Handler();
    /**
     * While true, startPost does nothing and queued ticks do nothing. onResume and stopPost are
     * the only places that change it.
     */
    private boolean isPostStop = true;
    /**
     * On each tick, the runnable fetches data only if there is working equipment that allows
     * trajectory. Otherwise it stops polling, resets the grid and clears the map. The toast
     * appears only when equipment exists but lacks the right.
     */
    private Runnable drivingDataPostRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isPostStop) {
                Logger.d("drivingDataPostRunnable-->run");
                if (equipManager.getWorkingEquip() != null && equipManager.getWorkingEquip().canTrajectory()) {
                    getDrivingData();
                } else {
                    if (equipManager.getWorkingEquip() != null && !equipManager.getWorkingEquip().canTrajectory()) {
                        showToast(getActivity().getString(R.string.hint_auth_no_trajectory));
                    }
                    stopPost();
                    carRtsStatusAdapter.initList();
                    clearPolyLine();
                }
            }
        }
    };

    private ActionListener<ArrayList<GpsEntry>> gpsEntryActionListener = new ActionListener<ArrayList<GpsEntry>>() {
        @Override
        public void onSuccess(ArrayList<GpsEntry> gpsPoints) {
            Logger.d("gpsEntryActionListener--->onSuccess");
            // Rescheduling comes before drawing so that an exception in handlerGps cannot end the
            // loop.
            startPost();
            handlerGps(gpsPoints);
        }

        @Override
        public void onFailure(int resultCode, String error) {
            Logger.d("gpsEntryActionListener--->onFailure");
            // A result code of 12 stops polling through handlerDeviceLock. Any other failure keeps
            // the loop going.
            if (resultCode == 12) {
                handlerDeviceLock();
            } else {
                startPost();
            }
        }
    };
    /**
     * Handles the snapshot reply by showing the start time and the elapsed time in the grid
     * adapter.
     */
    private ActionListener<CarSnapShotEntry> snapShotActionListener = new ActionListener<CarSnapShotEntry>() {
        @Override
        public void onSuccess(CarSnapShotEntry result) {
            Logger.d("snapShotActionListener-->onSuccess");
            String ts = "--";
            String startTime = "--";
            // While inactive, both values are written as "--" placeholders.
            if (!isActive) {
                ts = "--";
            } else {
                // If the reply has no analogs or no collectTime, the method returns without
                // touching the adapter, so the previous values stay on screen.
                if (result.analogs == null || result.analogs.size() < 1) {
                    return;
                }
                String collectTime = result.analogs.get(0).collectTime;
                if (TextUtils.isEmpty(collectTime)) {
                    return;
                }
                Date startDate = DateUtils.getDateFromString(collectTime, "yyyy-MM-dd HH:mm:ss");
                Date currentDate = DateUtils.getDateFromString(result.currentTime, "yyyy-MM-dd HH:mm:ss");
                // Example: collectTime 10:00:00 and currentTime 11:02:05 give ts = "1h2m", and
                // startTime is shown as "MM-dd 10:00".
                ts = getDatePassed(startDate, currentDate);
                startTime = DateUtils.getStringFromDate(startDate, "MM-dd HH:mm");
            }
            carRtsStatusAdapter.setStartTimeAndTimePassed(startTime, ts);
        }

        @Override
        public void onFailure(int resultCode, String error) {
            Logger.d("snapShotActionListener-->onFailure");
            if (resultCode == 12) {
                handlerDeviceLock();
            }
        }
    };
    /**
     * Status reply listener, which decides how the current polling round continues.
     */
    private ActionListener<ArrayList<CarRtsStatusEntry>> carRtsStatusActionListener = new ActionListener<ArrayList<CarRtsStatusEntry>>() {
        @Override
        public void onSuccess(ArrayList<CarRtsStatusEntry> result) {
            Logger.d("carRtsStatusActionListener-->onSuccess:");
            if (result == null || result.size() < 1) {
                Logger.d("result: null");
                startPost();
                return;
            }
            // The old value is kept so that a snapshot is requested only when isActive changes
            // from false to true, not on every tick while active.
            boolean beforeActive = isActive;//记录时isActive的旧值
            //是否点火
            for (CarRtsStatusEntry item : result) {
                String key = item.key;
                if ("4013".equals(key)) {
                    isActive = "1".equals(item.value);
                    break;
                }
            }
            Logger.d("isActive-" + isActive);
            if (!beforeActive && isActive) {//刚点火时获取一次快照以取得点火时间
                submitSnapShotHttp(workingCarNum);
            }
            // While the track is empty, the marker is placed from the status reading even when
            // inactive, so the car appears before any GPS points arrive.
            if (pointList.size() == 0) {//第一次不管是否启动都找到gps放上去
                try {
                    GpsEntry gpsEntry = getGpsByCarRtsStatusItems(result);
                    if (gpsEntry != null && isGpsValid(gpsEntry.lat, gpsEntry.lng)) {
                        double lat = Double.valueOf(gpsEntry.lat);
                        double lng = Double.valueOf(gpsEntry.lng);
                        LatLng gpsMarker = new LatLng(lat, lng);
                        setCarMakerPosition(gpsMarker);
                        // Only the first reading after a clear sets gpsLastTime. Later readings
                        // leave it to handlerGps, which keeps the GPS query window moving forward.
                        if (isFirstPostCarRts) {
                            gpsLastTime = gpsEntry.timeStamp;
                            isFirstPostCarRts = false;
                        }
                        Logger.d("carMaker-" + gpsEntry.lat + "," + gpsEntry.lng + "," + gpsLastTime);
                    }
                } catch (Exception ex) {
                    Logger.e(ex);
                }
            }
            // When inactive, this branch reschedules here and returns, so no GPS request is made.
            if (!isActive) {
                startPost();
                carRtsStatusAdapter.initList();
                return;
            }
            carRtsStatusAdapter.setList(result);
            // When active, the next tick is scheduled by gpsEntryActionListener, so polling waits
            // for the GPS reply.
            postDrivingGps(workingCarNum, gpsLastTime, "");
        }

        @Override
        public void onFailure(int resultCode, String error) {
            Logger.d("carRtsStatusActionListener-->onFailure:code-" + resultCode + ",error-" + error);
            if (resultCode == 12) {
                handlerDeviceLock();
            } else {
                startPost();
            }
        }
    };
    double count = 0;

    /**
     * 启动请求任务
     */
    private void startPost() {
        if (drivingDataPostHandler == null) {
            drivingDataPostHandler = new Handler();
        }
        if (isPostStop) {
            return;
        }
        // Removing the pending callback first ensures at most one queued tick, even if several
        // listeners call this.
        drivingDataPostHandler.removeCallbacks(drivingDataPostRunnable);
        drivingDataPostHandler.postDelayed(drivingDataPostRunnable, INTERVAL_REFRESH);
    }

    /**
     * Sets the stop flag and drops any queued tick. A request already in flight will still call
     * startPost, but that call returns early.
     */
    private void stopPost() {
        isPostStop = true;
        drivingDataPostHandler.removeCallbacks(drivingDataPostRunnable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
        equipManager = (EquipManager) getManager(EquipManager.class);
        mReceiverScreenOnOff = new ReceiverScreenOnOff(getActivity(), this);

        // Makes the first status reply after creation set gpsLastTime.
        isFirstPostCarRts = true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setContentView(R.layout.fragment_car_trajectory);
        mTitleBar.setTitle("\u8f66\u8ff9");

        // The left button casts the application's current activity to MainActivity and toggles its
        // menu.
        mTitleBar.addItem(new ImageButtonItem(getActivity(), R.drawable.btn_acbar_menu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) BaseApplication.getApplication().getCurrentActivity()).toggleMenu();
            }
        }), TitleBar.SIDE_TYPE.LEFT);
        mTitleBar.addItem(new TextButtonItem(getActivity(), "\u5386\u53f2", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The history screen opens unless the working equipment exists and lacks the
                // history right. With no working equipment, it opens.
                if (equipManager.getWorkingEquip() != null && !equipManager.getWorkingEquip().canHistoryTraj()) {
                    showToast(getActivity().getString(R.string.hint_auth_no_history_trajectory));
                } else {
                    redirect(CarTrajectoryRecordActivity.class);
                }

            }
        }), TitleBar.SIDE_TYPE.RIGHT);
        mTitleBar.setVisibility(View.VISIBLE);
        initViews();

        return view;
    }

    /**
     * Connects the grid to a new adapter and sets up the map. If MainActivity has a location, the
     * map centres on it at zoom 15.
     */
    private void initViews() {
        carRtsStatusAdapter = new CarRtsStatusAdapter(getActivity());
        dataGridView = (GridView) findViewById(R.id.gridview_car_trajectory_bottom);

        dataGridView.setAdapter(carRtsStatusAdapter);
        mapView = (MapView) findViewById(R.id.mapview_car_trajectory);
        mapView.showZoomControls(false);
        mapView.showScaleControl(false);
        baiduMap = mapView.getMap();
        baiduMap.getUiSettings().setCompassEnabled(false);
        LatLng myLocation = ((MainActivity) getActivity()).getLatLng();
        if (myLocation != null)
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(myLocation, 15));

        // On Enter key-up, this hides the soft keyboard and shows a toast with the typed text.
        // Returning true consumes the event.
        findViewById(R.id.tv_car_navigation_input).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    String data = ((TextView) view).getText().toString();
                    showToast("开始发送导航信息：" + data);
                    return true;
                }
                return false;
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // Returns early when this fragment is not the one MainActivity reports as current, or
            // when the lookup throws. The map is then not resumed, the receiver is not registered
            // and polling does not start.
            String currentFragment = ((MainActivity) getActivity()).getCurrentFragmentName();

            if (!(CarTrajectoryFragment.class.getName().equals(currentFragment))) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        mapView.onResume();
        mReceiverScreenOnOff.register();
        // With no working equipment or an empty carNum, this clears the track and marks
        // workingCarNum empty, so ticks would send nothing.
        if ((equipManager.getWorkingEquip() == null) || TextUtils.isEmpty(equipManager.getWorkingEquip().carNum)) {
            workingCarNum = "";//标记状态
            clearPolyLine();
            return;
        }
        if (!workingCarNum.equals(equipManager.getWorkingEquip().carNum)) {//车辆换了REFRESH
            workingCarNum = equipManager.getWorkingEquip().carNum;
            clearPolyLine();
        }

        // The track is kept only when the pause was followed at once by a screen-off. Any other
        // resume clears it.
        if (flagThisScreenOff) {
            //本次是屏幕解锁，线路不需要清除
            flagThisScreenOff = false;
        } else {
            //清除
            clearPolyLine();
        }

        // Only a stopped loop is restarted. The first tick comes after 500 ms instead of the full
        // interval.
        if (isPostStop) {
            isPostStop = false;
            if (drivingDataPostHandler == null) {
                drivingDataPostHandler = new Handler();
            }
            drivingDataPostHandler.postDelayed(drivingDataPostRunnable, 500);
        }
    }

    /**
     * Empties the track, removes the line and the marker from the map, and resets
     * isFirstPostCarRts so the next status reply sets gpsLastTime again.
     */
    private void clearPolyLine() {
        pointList.clear();
        isFirstPostCarRts = true;
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        if (carMarker != null) {
            carMarker.remove();
            carMarker = null;
        }
    }

    /**
     * Stops polling and records the time for onScreenEvent.
     */
    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();

        stopPost();
        pauseTime = System.currentTimeMillis();
    }

    /**
     * A screen-off less than 1000 ms after onPause is taken to mean the pause came from the screen
     * turning off. That sets flagThisScreenOff.
     */
    @Override
    public void onScreenEvent(String action) {
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            //当前屏幕是熄灭状态
            long duration = System.currentTimeMillis() - pauseTime;
            if (duration < 1000) {
                flagThisScreenOff = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        mReceiverScreenOnOff.unRegister();
    }

    /**
     * One polling round, made of a status query and a snapshot query. Nothing is sent for an empty
     * car number, and then no listener reschedules.
     */
    private void getDrivingData() {
        if (!TextUtils.isEmpty(workingCarNum)) {

            submitCarRtsStatusHttp(workingCarNum);
            submitSnapShotHttp(workingCarNum);
        }
    }

    /**
     * The action is built once with fixed parameters and reused. Only "cnum" is replaced on each
     * call.
     */
    private void submitSnapShotHttp(String carNum) {
        if (snapShotHttpAction == null) {
            snapShotHttpAction = new HttpAction(HttpMethodType.GET_CAR_SNAP_SHOT);
            snapShotHttpAction.putParam("ignitontype", "1");
            snapShotHttpAction.putParam("analogs", "4013");
            snapShotHttpAction.setActionListener(snapShotActionListener);
        }
        snapShotHttpAction.putParam("cnum", carNum);
        protocolManager.submit(snapShotHttpAction);
    }

    /**
     * Status query that is reused in the same way, with the analog list fixed at creation.
     */
    private void submitCarRtsStatusHttp(String carNum) {
        if (carRtsStatusHttpAction == null) {
            carRtsStatusHttpAction = new HttpAction(HttpMethodType.GET_RTS_STATUS);
            carRtsStatusHttpAction.putParam("analogs", TRJ_PARAMS);
            carRtsStatusHttpAction.setActionListener(carRtsStatusActionListener);
        }
        carRtsStatusHttpAction.putParam("cnum", carNum);
        protocolManager.submit(carRtsStatusHttpAction);
    }

    /**
     * Asks for GPS points from startTime on. The caller passes an empty endTime.
     */
    private void postDrivingGps(String carNum, String startTime, String endTime) {
        if (drivingGpsHttpAction == null) {
            drivingGpsHttpAction = new HttpAction(HttpMethodType.GET_DRIVING_GPS);
            drivingGpsHttpAction.setActionListener(gpsEntryActionListener);
        }
        drivingGpsHttpAction.putParam("cnum", carNum);
        drivingGpsHttpAction.putParam("starttime", startTime);
        drivingGpsHttpAction.putParam("endtime", endTime);
        protocolManager.submit(drivingGpsHttpAction);
    }


    private ArrayList<GpsEntry> makeTestData(ArrayList<GpsEntry> gpsPoints) {
        if (gpsPoints == null) gpsPoints = new ArrayList<GpsEntry>();
        GpsEntry gpsEntry = new GpsEntry();
        gpsEntry.lat = (42.195 + count) + "";
        gpsEntry.lng = (125.1111 + count * 2) + "";
        gpsEntry.timeStamp = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date(System.currentTimeMillis()));
        count += 0.001;
        gpsPoints.add(gpsEntry);
        return gpsPoints;
    }

    /**
     * Empty or null replies count as failures. After the seventh, toastGetGPSFail is called, and
     * it shows its hint only once.
     */
    private void handlerGps(ArrayList<GpsEntry> gpsPoints) {
        if (gpsPoints == null || gpsPoints.size() < 1) {
            gpsGetFailCount++;
            Logger.e("gpsPoints:" + 0 + ";failCount-" + gpsGetFailCount);
            if (gpsGetFailCount > 6) {
                toastGetGPSFail();
            }
            return;
        }
        List<LatLng> pointListAdd = new ArrayList<LatLng>();
        for (GpsEntry gps : gpsPoints) {
            try {
                // Keeps points with valid coordinates whose timestamp is not earlier than
                // gpsLastTime, compared to the second. Each kept point moves gpsLastTime forward.
                // A point that throws is skipped on its own.
                if (isGpsValid(gps.lat, gps.lng) && compareBigDate(gps.timeStamp, gpsLastTime)) {
                    LatLng latLng = new LatLng(Double.valueOf(gps.lat), Double.valueOf(gps.lng));
                    pointListAdd.add(latLng);
                    gpsLastTime = gps.timeStamp;//REFRESH最后一次获得gps的时间
                }
            } catch (Exception ex) {
            }
        }
        Logger.d("gpsPoints:" + gpsPoints.size() + ";addPoints-" + pointListAdd);
        addPointList2Line(pointListAdd);
    }

    /**
     * 将新点增加到线路中然后重新画线
     * @param points 新点
     */
    private void addPointList2Line(List<LatLng> points) {
        // An empty batch changes nothing, so the marker and camera stay where they are.
        if (points.size() == 0) return;
        pointList.addAll(points);
        // If the whole track is a single point, it is added twice so the line always has at least
        // two points.
        if (pointList.size() < 2) {//少于两个点时画线会出现异常，补足点数
            pointList.addAll(points);
        }
        // The oldest points are dropped first, so the track holds at most 9999 points.
        while (pointList.size() >= 10000) {
            pointList.remove(0);
        }
        // The line overlay is created once and then only updated with the full point list.
        if (polyline == null) {
            OverlayOptions ooPolyline = new PolylineOptions().color(0xFFD93829).width(10).points(pointList);
            polyline = (Polyline) baiduMap.addOverlay(ooPolyline);
        } else {
            polyline.setVisible(true);
            polyline.setPoints(pointList);
        }
        // The marker moves to the newest point, and the camera animates to it at zoom 17 after
        // every batch.
        LatLng gpsMarker = pointList.get(pointList.size() - 1);
        setCarMakerPosition(gpsMarker);
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(gpsMarker, 17);
        baiduMap.animateMapStatus(u);
    }

    private void drawPolyLine(List<LatLng> points) {
        if (polyline == null) {
            OverlayOptions ooPolyline = new PolylineOptions().color(0xCC0033).width(10).points(points);
            polyline = (Polyline) baiduMap.addOverlay(ooPolyline);
        } else {
            polyline.setVisible(true);
            polyline.setPoints(points);
        }
    }

    /**
     * Shows the lock hint and stops polling. Only onResume starts it again.
     */
    private void handlerDeviceLock() {
        showToastInfo(R.string.hint_device_is_locking, false);
        stopPost();
    }

    private void toastGetGPSFail() {
        if (isFirstGetGPSFail) {
            showToastInfo(R.string.hint_car_no_gps, true);
            isFirstGetGPSFail = false;
        }
    }

    /**
     * Elapsed time as whole hours and leftover minutes. Example: 3725 s gives "1h2m". If end is
     * before begin, a negative part is reset to "0h0m".
     */
    private String getDatePassed(Date begin, Date end) {
        long diff = (end.getTime() - begin.getTime()) / 1000;
        long hour = diff / 3600;
        long min = (diff % 3600) / 60;
        if (hour < 0 || min < 0) {
            hour = 0;
            min = 0;
        }
        return hour + "h" + min + "m";
    }


    /**
     * Builds a GPS entry from the status items, taking latitude from 0003 and longitude and
     * collectTime from 0002. Fields for missing keys stay unset, and isGpsValid then rejects the
     * entry. An exception shows the one-time hint and returns null.
     */
    private GpsEntry getGpsByCarRtsStatusItems(ArrayList<CarRtsStatusEntry> itemList) {
        GpsEntry gpsEntry = null;
        try {
            gpsEntry = new GpsEntry();
            for (CarRtsStatusEntry model : itemList) {
                if (model.key.equals("0003")) {
                    gpsEntry.lat = model.value;
                } else if (model.key.equals("0002")) {
                    gpsEntry.lng = model.value;
                    gpsEntry.timeStamp = model.collectTime;
                }
            }
        } catch (Exception ex) {
            toastGetGPSFail();
            gpsEntry = null;
        }
        return gpsEntry;
    }

    /**
     * 在地图上放置车辆图标并更新其位置，图标只在第一次调用时创建
     */
    private void setCarMakerPosition(LatLng pos) {
        // The camera animates only when the marker is first created. Later calls only move the
        // marker.
        if (carMarker == null) {
            MarkerOptions ooA = new MarkerOptions();
            ooA.draggable(false);
            ooA.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_traj_marker_car));
            ooA.visible(true);
            ooA.position(pos);
            carMarker = (Marker) baiduMap.addOverlay(ooA);
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(pos, 17);
            baiduMap.animateMapStatus(u);
        }
        carMarker.setVisible(true);
        carMarker.setPosition(pos);
    }

    /**
     * Accepts only latitude strictly between 0 and 90 and longitude above 0 up to 180. Text that
     * does not parse gives false.
     */
    public static boolean isGpsValid(String latStr, String lngStr) {
        boolean result = false;
        double lat;
        double lng;
        try {
            lat = Double.valueOf(latStr);
            lng = Double.valueOf(lngStr);
            if (lat < 90 && lat > 0 && lng <= 180 && lng > 0) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * True when dateStr1 is the same as or later than dateStr2 in "yyyy-MM-dd HH:mm:ss". Any parse
     * failure gives false.
     */
    private boolean compareBigDate(String dateStr1, String dateStr2) {
        boolean result = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date1 = sdf.parse(dateStr1);
            Date date2 = sdf.parse(dateStr2);
            if (date1.getTime() >= date2.getTime()) result = true;
        } catch (Exception ex) {
        }
        return result;
    }

}
