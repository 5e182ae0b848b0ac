/*
 * Wraps Baidu location and map calls for the app. onCreate builds a single LocationClientOption
 * (high accuracy, GPS on, gcj02 coordinates, 10 s timeout and scan span, address lookup).
 * startLocation applies that option to a caller-owned LocationClient, registers this manager as
 * its listener and forwards each fix to one OnLocationListener; stopLocation undoes this and drops
 * the listener. The remaining methods add markers, fit the map to points, pin a view at a
 * position, and check coordinate ranges.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.io.Serializable;
import java.util.ArrayList;

public class MapManager extends BaseManager implements BDLocationListener{

	private AccountManager mAm;
	/**
	 * Only one listener is held, so a later startLocation replaces the earlier one.
	 */
	private OnLocationListener mOnLocationListener;
	private LocationClientOption mOption;

	@Override
	public void onCreate(Context application) {
		mAm = (AccountManager) ManagerFactory.getInstance().getManager(application,
				AccountManager.class);

		mOption = new LocationClientOption();

		mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		mOption.setOpenGps(true);
		mOption.setTimeOut(10000);
		mOption.setCoorType("gcj02");
		// A 10000 ms scan span asks the client for repeated fixes, so onReceiveLocation can fire
		// every 10 s until stopLocation.
		mOption.setScanSpan(10000);
		mOption.setIsNeedAddress(true);
	}

	@Override
	public void onDestroy() {
	}

	public void startLocation(LocationClient mLocClient,
			OnLocationListener locationListener) {
		if (mLocClient != null) {
			this.mOnLocationListener = locationListener;
			mLocClient.setLocOption(mOption);
			mLocClient.registerLocationListener(this);
			mLocClient.start();
			mLocClient.requestLocation();
		}
	}

	public void stopLocation(LocationClient mLocClient) {
		if (mLocClient != null) {
			mLocClient.unRegisterLocationListener(this);
			mLocClient.stop();
		}
		// Cleared even when the client is null, so later fixes are dropped.
		this.mOnLocationListener = null;
	}

	@Override
	public void onReceiveLocation(BDLocation bdLoc) {
		if (mOnLocationListener != null) {
			if (bdLoc != null) {
				LatLng gpsPoint = new LatLng(bdLoc.getLatitude(),
						bdLoc.getLongitude());
				// A longitude of exactly 0 is treated as a failed fix, as is a null location.
				if (gpsPoint.longitude == 0) {
					mOnLocationListener.onFailure("定位失败");
					return;
				}
				if (mOnLocationListener != null) {
					mOnLocationListener.onSuccess(gpsPoint, bdLoc);
				}
			} else {
				mOnLocationListener.onFailure("定位失败");
			}
		}
	}

	public interface OnLocationListener {
		public void onSuccess(LatLng gpsPoint, BDLocation bdLoc);

		public void onFailure(String errorMsg);
	}

	private void addOverlay(MapView mapView, LatLonItem latLonItem,
			Drawable mOverlayImage) {
		MarkerOptions overlayOptions = new MarkerOptions();
		overlayOptions.position(latLonItem.latLng);
		if (mOverlayImage != null) {
			overlayOptions.icon(BitmapDescriptorFactory
					.fromBitmap(((BitmapDrawable) mOverlayImage).getBitmap()));
		}
		Bundle bundle = new Bundle();
		// The item travels with the marker as extra info under the key "item".
		bundle.putSerializable("item", latLonItem.item);
		mapView.getMap().addOverlay(overlayOptions).setExtraInfo(bundle);
	}

	public static class LatLonItem {
		public LatLng latLng;
		public Serializable item;
	}

	public void centerPoints(MapView mapView, ArrayList<LatLng> points) {
		if (points == null || points.size() == 0)
			return;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (LatLng gp : points) {
			builder.include(gp);
		}

		LatLngBounds bounds = builder.build();
		// The map is first animated to the bounds' centre, and then to a status that fits all the
		// points.
		mapView.getMap().animateMapStatus(
				MapStatusUpdateFactory
						.newLatLng(bounds.getCenter()));
		mapView.getMap().animateMapStatus(
				MapStatusUpdateFactory
						.newLatLngBounds(bounds));
	}

	public void addItemView(View v, LatLng pos, MapView mapView) {

		MapViewLayoutParams.Builder bu = new MapViewLayoutParams.Builder();
		bu.height(LinearLayout.LayoutParams.WRAP_CONTENT);
		bu.width(LinearLayout.LayoutParams.WRAP_CONTENT);
		// The view's layout is shifted with a y offset of -60 from the map position.
		bu.yOffset(-60);
		bu.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
		bu.position(pos);

		// A view that has no parent is added to the map; one that already has a parent just gets
		// its layout updated.
		if (v.getParent() == null) {
			mapView.addView(v, bu.build());
		} else {
			mapView.updateViewLayout(v, bu.build());
		}

	}

	/**
	 * 检查经纬度是否为有效值
	 */
	public static boolean isValidGeoPoint(LatLng gp) {
		// Both bounds are exclusive at 0, so southern or western points fail; for example
		// 31.2/121.5 passes, -33/151 fails, and latitude 90 fails while longitude 180 passes.
		return gp != null && gp.latitude < 90 && gp.latitude > 0
				&& gp.longitude <= 180 && gp.longitude > 0;
	}

}
