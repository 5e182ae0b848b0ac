/*
 * Starts turn-by-turn navigation from the phone's position to a point of interest with the Baidu
 * navigation SDK. goNavigation validates both points, rejects trips shorter than 200 and prepares
 * a folder on external storage, then initNavi starts the engine. Its initSuccess callback runs
 * initSetting, which applies the settings and calls routeplanToNavi; a successful plan lets
 * DemoRoutePlanListener open BNGuideActivity. Entry must go through goNavigation, because it
 * stores the start and end points that the later callbacks read. The current activity's loading
 * indicator is shown when the engine starts and dismissed on each early return, on init failure
 * and just before launch.
 */
package com.velsabex.c1952d.chery.baidumap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BNaviSettingManager;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.ui.BNGuideActivity;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 百度导航初始化及导航
 */
public class BaiduNavigation {

	/**
	 * Only the one-argument constructor sets it; with the no-argument constructor it stays null,
	 * yet the distance toast and DemoRoutePlanListener use it.
	 */
	private Context mContext;
	/**
	 * Filled by initDirs and passed to the engine as its storage root.
	 */
	private String mSDCardPath = null;
	public static final String APP_FOLDER_NAME = "BNSDKroilandChery";
	public static final String ROUTE_PLAN_NODE = "routePlanNode";
	/**
	 * Kept in fields because route planning happens later, inside the engine's init callback, and
	 * cannot take the points as arguments.
	 */
	private LatLng startLatlng;//手机位置
	private LatLng endLatlng;//poi位置
	public BaiduNavigation(){
		
	}
	
	public BaiduNavigation(Context context){
		mContext = context;
	}

	/**
	 * 初始化百度导航引擎
	 */
	private void initNavi() {
		// 百度导航引擎SDK初始化
		// 鉴权与初始化一起完成
		BaseApplication.getApplication().getCurrentActivity().showLoading();
		// Only initSuccess carries the flow on to route planning; initFailed ends it with a toast
		// and dismisses loading.
		BaiduNaviManager.getInstance().init(
				BaseApplication.getApplication().getCurrentActivity(), mSDCardPath,
				APP_FOLDER_NAME, new BaiduNaviManager.NaviInitListener() {
					@Override
					public void onAuthResult(int status, String msg) {
						String result;
						// A status of 0 is treated as a passed key check, but either result is
						// only logged and does not stop initialization.
						if (0 == status) {
							result = "key校验成功!";
						} else {
							result = "key校验失败, " + msg;
						}
						Logger.i("devtracepoi"+result);
					}

					@Override
					public void initSuccess() {
						Logger.i("devtracepoi 百度导航引擎初始化成功");
						initSetting();
					}

					@Override
					public void initStart() {
						Logger.i("devtracepoi 百度导航引擎初始化开始");
					}

					@Override
					public void initFailed() {
						Logger.i("devtracepoi 百度导航引擎初始化失败");
						AppUtils.showToastInfo(BaseApplication.getApplication(), "百度导航引擎初始化失败");
						BaseApplication.getApplication().getCurrentActivity().dismissLoading();
					}
				}, null /* 设置语音回调，可为空*/ , ttsHandler, null  /*设置TTS
				播放回调， 可为空*/);
	}
	
	/**
	 * 导航参数设置
	 */
	private void initSetting(){
		// 日夜模式、路况条、语音、省电及实时路况设置
		BNaviSettingManager.setDayNightMode(2);
		BNaviSettingManager.setShowTotalRoadConditionBar(1);
		BNaviSettingManager.setVoiceMode(1);
		BNaviSettingManager.setPowerSaveMode(2);
		BNaviSettingManager.setRealRoadCondition(1);
		// Uses the points stored by goNavigation before initNavi ran.
		routeplanToNavi(startLatlng, endLatlng);
	}
	
	/**
	 * 内部TTS播报状态回传handler
	 */
	private Handler ttsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message reaches the default branch, so TTS status updates are ignored.
			int type = msg.what;
			switch (type) {
			default:
				break;
			}
		}
	};

	/**
	 * 初始化导航所需目录
	 * @return 目录可用返回true
	 */
	private boolean  initDirs() {
		// Returns false only when storage is not mounted or mkdir throws; once mkdir has been
		// attempted the result is true whatever mkdir returned.
		boolean res = false;
		mSDCardPath = getSdcardDir();
		if (mSDCardPath == null) {
			return res;
		}
		File f = new File(mSDCardPath, APP_FOLDER_NAME);
		if (!f.exists()) {
			try {
				f.mkdir();
				res = true;
			} catch (Exception e) {
				Logger.e("Exception"+" ERROR: "+BaiduNavigation.class.getSimpleName()+": initDirs "+ e);
				e.printStackTrace();
				return res;
			}
		}else{
			res = true;
			return res;
		}
		return res;
	}
	
	private String getSdcardDir() {
		// Gives the storage root only when it is mounted; otherwise null, and initDirs then
		// returns false.
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	/**
	 * 开始导航
	 */
	public void goNavigation(LatLng phoneLatlng,LatLng poiLatlng){
		// The destination is checked first, so when both points are null only the destination
		// toast is shown.
		if(poiLatlng == null){
			AppUtils.showToastInfo(BaseApplication.getApplication(), "获取目的地位置失败，无法导航");
			BaseApplication.getApplication().getCurrentActivity().dismissLoading();
			return;
		}
		if(phoneLatlng == null){
			AppUtils.showToastInfo(BaseApplication.getApplication(), "获取手机位置失败，无法导航");
			BaseApplication.getApplication().getCurrentActivity().dismissLoading();
			return;
		}
		startLatlng = phoneLatlng;
		endLatlng = poiLatlng;
		// DistanceUtil gives metres: points 150 m apart show the "too close" toast and return
		// before any engine setup, while 250 m continues.
		if(DistanceUtil.getDistance(phoneLatlng, poiLatlng) < 200){
			BaseApplication.getApplication().getCurrentActivity().dismissLoading();
			AppUtils.showToastInfo(mContext, "目的地太近，无法导航");
			return;
		}
		if (!initDirs()) {
			AppUtils.showToastInfo(BaseApplication.getApplication(), "导航初期化失败，无法导航");
			BaseApplication.getApplication().getCurrentActivity().dismissLoading();
			return;
		}
		// 初始化导航引擎
		initNavi();
	}
	
	/**
	 * 路径规划
	 */
	private void routeplanToNavi(LatLng phoneLatlng,LatLng poiLatlng) {
		Logger.i("devtracepoi routeplanToNavi");
		BNRoutePlanNode sNode = null;
		BNRoutePlanNode eNode = null;
		// The constructor takes longitude before latitude, and BD09LL declares the SDK's own
		// coordinate system, so the LatLng values must already be in it.
		sNode = new BNRoutePlanNode(phoneLatlng.longitude, phoneLatlng.latitude, null, null, BNRoutePlanNode.CoordinateType.BD09LL);
		eNode = new BNRoutePlanNode(poiLatlng.longitude, poiLatlng.latitude, null, null, BNRoutePlanNode.CoordinateType.BD09LL);
		// Loading is dismissed here, before the launch result is known, so a planning failure
		// later only shows a toast.
		BaseApplication.getApplication().getCurrentActivity().dismissLoading();
		if (sNode != null && eNode != null) {
			Logger.i("devtracepoi routeplanToNavi ok");
			List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
			list.add(sNode);
			list.add(eNode);
			// The list order fixes start then end. The listener keeps the start node so it can be
			// handed on to the guide screen.
			BaiduNaviManager.getInstance().launchNavigator(BaseApplication.getApplication().getCurrentActivity(), list, 1, true, new DemoRoutePlanListener(sNode));
		}
	}

	/**
	 * 退出导航
	 */
	public void logoutNavigation(){
		// Releases the engine that initNavi started.
		BaiduNaviManager.getInstance().uninit();
	}
	
    /**
     * A non-static inner class, so it uses the enclosing object's mContext to start the guide
     * activity.
     */
    public class DemoRoutePlanListener implements BaiduNaviManager.RoutePlanListener {

        private BNRoutePlanNode mBNRoutePlanNode = null;

        public DemoRoutePlanListener(BNRoutePlanNode node) {
			mBNRoutePlanNode = node;
        }

        @Override
        public void onJumpToNavigator() {
        	Logger.i("devtracepoi onJumpToNavigator");
			Intent intent = new Intent(mContext, BNGuideActivity.class);
			Bundle bundle = new Bundle();
			// Only the start node is passed, under ROUTE_PLAN_NODE, which BNGuideActivity can read
			// back from the extras.
			bundle.putSerializable(ROUTE_PLAN_NODE, (BNRoutePlanNode) mBNRoutePlanNode);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
        }

        @Override
        public void onRoutePlanFailed() {
        	// The failure is only shown and logged; the stored points are kept, so calling
        	// goNavigation again repeats the whole chain.
        	AppUtils.showToastInfo(mContext, "路径规划失败，请确认网络状况");
        	Logger.i( " devtracepoi 算路失败");
        }
    }
}
