/*
 * Drives the main car-status screen: it builds the title bar, the center start/stop button with
 * its two mode dialogs and five configurable bottom control buttons, and registers those views
 * with CarStatusManager. It asks that manager to refresh status when the screen is built, a socket
 * comes up, the default car changes or the user comes back from Home or screen-off. Results come
 * back as broadcasts to one large receiver, which fills the status view and readouts, swaps the
 * loading spinner for a success or failure toast, and recomputes the connection title through
 * makeTitle. Flags such as showingLoading, isHome and isLogout carry state between those
 * broadcasts and the lifecycle callbacks. Static fields keep the repair-mode flag,
 * key-notification state and saved Wi-Fi sleep policy shared across instances, and the receivers
 * registered in onCreate are unregistered in onDestroy.
 */
package com.velsabex.c1952d.chery.ui.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.baidumap.BaiduNavigation;
import com.velsabex.c1952d.chery.baidupush.BaiduPushMessageReceiver;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.entry.TestReportEntry;
import com.velsabex.c1952d.chery.logic.control.ControlItem;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.CarStatusManager;
import com.velsabex.c1952d.chery.logic.manager.CommonStayManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.logic.manager.WakeLockManager;
import com.velsabex.c1952d.chery.logic.manager.WifiLockManager;
import com.velsabex.c1952d.chery.ui.ControlGridDragActivity;
import com.velsabex.c1952d.chery.ui.MainActivity;
import com.velsabex.c1952d.chery.ui.TestReportActivity;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;
import com.velsabex.c1952d.chery.ui.common.TemplateFragment;
import com.velsabex.c1952d.chery.ui.wedget.CarStatusView;
import com.velsabex.c1952d.chery.ui.wedget.ControlButton;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.ImageButtonItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.c1952d.chery.utils.ReceiverScreenOnOff;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.Map;

public class CarStatusFragment extends TemplateFragment implements OnClickListener {
	/**
	 * Notification id used by both the "key built" and "key closed" notifications, so posting one
	 * replaces the other, and deleteNotification cancels whichever is showing.
	 */
	public static final int ID = 1213;
	/**
	 * Connection states computed in makeTitle: 1 means neither socket is usable, 2 means the
	 * platform socket is open, and 3 means the car Wi-Fi socket is open, which takes precedence
	 * over 2.
	 */
	public static final int CONNECT_OUTLINE         = 0x1;
	public static final int CONNECT_PLAT_ONLINE     = 0x2;
	public static final int CONNECT_WIFI_ONLINE     = 0x3;
	/**
	 * Static, so it is shared by every instance; FixModeReceiver sets it and the status broadcast
	 * re-applies it to the fix view each time the car status is reloaded.
	 */
	public static boolean forbidControl;
	private boolean wifi = false;
	private boolean carAble = false;
	/**
	 * True while a status refresh started by this screen has not yet answered; onResume uses it to
	 * show the spinner again, and the ".net", ".error" and logout broadcasts clear it.
	 */
	private boolean showingLoading = false;
	private ProtocolManager protocolManager;
	private CarStatusManager carStatusManager;
	private ConfigurationManager configurationManager;
	private EquipManager equipManager;
	private AccountManager accountManager;
	private CarStatusView carStatusView;
	private TextView mDeviceConnectStatusTv;
	private View flameView;
	private View igniteView;
	private ArrayList<ControlGridDragActivity.CONST> controlItemList;

	private FixModeReceiver mFixModeReceiver;

	private WifiLockManager wifiLockManager;
	private WakeLockManager wakeLockManager;
	private CommonStayManager commonStayManager;
	/**
	 * Guards the one-time registration of both mode-2 dialog buttons on the first ".net"
	 * broadcast, so they are not registered again on later refreshes.
	 */
	private boolean regOneKey = false;

	private MenuChangedReceiver menuChangedReceiver; // 监听自定义菜单更新
	/**
	 * Static mirror of whether the key notification currently says "built"; addNotification
	 * compares against it to skip repeat posts, and the buildKey branch reads it to detect the
	 * first key.
	 */
	private static boolean hasKey = false;
	
	/**
	 * Wi-Fi sleep policy read just before it is forced to "never"; setWifiDefaultSleep writes it
	 * back, and until a key has been built it keeps its initial 0.
	 */
	private static int wifiSleepPolicy = 0; 
	/**
	 * Set after the SSID and password have been stored once, so getSSID sends no further request
	 * from this instance; a failed request leaves it false.
	 */
	private boolean hasSSID; 	// wifi ssid&pwd

	public static final String CAR_HOOD_OPEN = "car_hood_open";
	public static final String HAVE_FIX_MODE = "have_fix_mode";

	private ReceiverScreenOnOff mReceiverScreenOnOff;
	/**
	 * Set when the screen turns off or Home is pressed; onResume then clears it and forces a fresh
	 * status refresh, and the network broadcasts skip their refresh while it is set.
	 */
	private boolean isHome = false;
	/**
	 * Set by the logout broadcast and cleared only in onCreate; while set, onResume neither shows
	 * the spinner nor starts a refresh.
	 */
	private boolean isLogout = false;

	/**
	 * Screen-off is treated the same as a Home press: it marks isHome and closes any loading,
	 * custom or alert dialog, with exceptions swallowed so a missing activity cannot crash the
	 * receiver.
	 */
	private ReceiverScreenOnOff.IReceiveScreenOnOff screenOnOffReceiver = new ReceiverScreenOnOff.IReceiveScreenOnOff() {

		@Override
		public void onScreenEvent(String action) {
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				isHome = true;
				try {
					((BaseActivity) getActivity()).dismissLoading();
					((BaseActivity) getActivity()).dismissCustomDialog();
					((BaseActivity) getActivity()).dismissAlterDialog();
				} catch (Exception e1) {
					
				}
			}
		}
	};

	/**
	 * True only when MainActivity reports this fragment's class as the current one and the
	 * isResumed flag is set; toasts and spinners are shown only in that case.
	 */
	private boolean isCurrent() {
		boolean isCurrent = ((MainActivity) getActivity())
				.getCurrentFragmentName().equals(
						CarStatusFragment.class.getName());
		return (isCurrent && isResumed) ? true : false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i("CarStatusFragment onCreate = " + this);
		// Chosen before the parent builds its view, so the template layout must be set here rather
		// than in onCreateView.
		templateLayout = R.layout.activity_template_2;
		protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
		carStatusManager = (CarStatusManager) getManager(CarStatusManager.class);
		equipManager = (EquipManager) getManager(EquipManager.class);
		accountManager = (AccountManager) getManager(AccountManager.class);
		configurationManager = (ConfigurationManager) getManager(ConfigurationManager.class);
		
		wifiLockManager = (WifiLockManager) getManager(WifiLockManager.class);
		wakeLockManager = (WakeLockManager) getManager(WakeLockManager.class);
		commonStayManager = (CommonStayManager) getManager(CommonStayManager.class);
		
		isLogout = false;

		// Unlike the fix-mode receiver, this one is always created fresh; onDestroy unregisters
		// it.
		menuChangedReceiver = new MenuChangedReceiver();
		menuChangedReceiver.register();
		if (mFixModeReceiver == null) {
			mFixModeReceiver = new FixModeReceiver();
			mFixModeReceiver.register();
		}
		// One receiver handles status results, network and device link changes, default-car
		// changes, key building, logout, shake unlock, push binding and navigation requests; see
		// broadcastReceiver for each branch.
		IntentFilter intentFilter = new IntentFilter("com.velsabex.c1952d.chery.ui.wedget.CarStatusView");
		intentFilter.addAction("com.velsabex.c1952d.chery.ui.wedget.CarStatusView.net");
		intentFilter.addAction("com.velsabex.c1952d.chery.ui.wedget.CarStatusView.error");
		intentFilter.addAction("com.velsabex.c1952d.chery.logic.manager.CHANGE_DEFAULT_CAR");
		intentFilter.addAction("com.velsabex.c1952d.chery.ui.wedget.CarStatusView.buildKey");
		intentFilter.addAction("com.velsabex.c1952d.chery.network");
		intentFilter.addAction("com.velsabex.c1952d.chery.network.Device");
		intentFilter.addAction("com.velsabex.c1952d.chery.ACTION_LOGOUT");
		intentFilter.addAction(CommonStayManager.SHAKE_UNLOCK_BEGIN);
		intentFilter.addAction(CommonStayManager.SHAKE_UNLOCK_FINISH);
		intentFilter.addAction("com.velsabex.c1952d.chery.ui.wedget.CarStatusView.navigation_car_action");
		intentFilter.addAction("baidu.onbind.key");
		getActivity().registerReceiver(broadcastReceiver, intentFilter);
		
		mReceiverScreenOnOff = new ReceiverScreenOnOff(getActivity(), screenOnOffReceiver);
		mReceiverScreenOnOff.register();
		
		getActivity().registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		
		
		baiduNavigation = new BaiduNavigation(getActivity());// 百度导航
		
		// A Handler created here is bound to the calling thread's looper, so push start-up runs
		// after onCreate returns rather than inside it.
		new Handler().post(new Runnable(){
			@Override
			public void run(){
				// 启动百度推送
				BaiduPushMessageReceiver.startPushSDk(BaseApplication.getApplication());
			}
		});
	}

	/**
	 * Returns whole degrees or "--". The value is read with ConvertUtils.readSignedInt and divided
	 * by 1000 with integer truncation, and anything from -100 to 100 exclusive is kept; for
	 * example a read value of 23500 gives "23", while 150000 gives 150, which is out of range and
	 * shows "--". A null input or any exception also yields "--".
	 */
	public String getCarTemperature(Long data){
		String value = "--";
		if(data!=null && !data.equals("-999999")){
			int temperature;
			try {
				temperature = ConvertUtils.readSignedInt(data) / 1000;
					if (temperature <= -100 || temperature >= 100) {
						value = "--";
					}else {
						value = String.valueOf(temperature);
					}
				
			} catch (Exception e) {
			}
		}
		return value;
	}
	
	/**
	 * Classifies the value after dividing by 1000 as a double: below 11.5 is "偏低", otherwise "正常";
	 * for example 11499 gives 11.499 and is low, while 11500 gives exactly 11.5 and is normal. A
	 * null input yields "--".
	 */
	public String getBatteryVoltage(Long  idValue){
		String value = "--";
		if(idValue !=null && !idValue.equals("FFFFFFFF") && !idValue.equals("000000FF")){
			try {
				double batVolt = (double) idValue /1000;
				if(batVolt < 11.5){
					value="偏低";
				}else
					value ="正常";
			} catch (Exception e) {
			}
		}
		return value;
	}
	
	/**
	 * Reads the value as a signed int and divides by 1000 with integer truncation, so 123456
	 * becomes "123"; the status broadcast uses the two-argument overload below instead.
	 */
	public String getCarStatus(Long idValue){
		String value = "--";
		if(idValue != null && !idValue.equals("FFFFFFFF") && !idValue.equals("000000FF")){
			try {
				int carOdom = ConvertUtils.readSignedInt(idValue);
				carOdom = carOdom / 1000; // 单位：km
				value = String.valueOf(carOdom);
			} catch(Exception e){
				Logger.e(e);
			}
		}
		return value;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The parent inflates the template first; setContentView then fills its content area, so
		// mTitleBar and findViewById are usable only after these two calls.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setContentView(R.layout.fragment_car_status);
		mTitleBar.setVisibility(View.VISIBLE);

		mTitleBar.addItem(new ImageButtonItem(getActivity(),R.drawable.ic_refresh, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The refresh button refuses guests, refuses while the status view is still
				// showing a refresh, and otherwise shows the spinner only if refreshStatus
				// accepted the request, falling back to a network-unavailable toast.
				EquipEntry equipEntry = equipManager.getWorkingEquip();
				if (equipEntry == null) {
					AppUtils.showToastInfo(
							BaseApplication.getApplication(),
							BaseApplication.getApplication().getString(
									R.string.hint_guest_cannot_do_this));
				} else if (carStatusView.isShowing()) {
					showToast(getString(R.string.message_hint_car_status_refreshing));
				} else if (carStatusManager.refreshStatus()) {
					Logger.i("状态同步-点击同步状态");
					((BaseActivity) getActivity()).showLoading(
							getString(R.string.message_hint_car_status_refreshing),false);
					showingLoading = true;
				} else {
					showToast(getString(R.string.hint_common_net_unavailable));
				}
			}
		}), TitleBar.SIDE_TYPE.RIGHT);

		mTitleBar.addItem(new ImageButtonItem(getActivity(),R.drawable.btn_acbar_menu, new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) BaseApplication.getApplication()
						.getCurrentActivity()).toggleMenu();
			}
		}), TitleBar.SIDE_TYPE.LEFT);

		carStatusView = (CarStatusView) findViewById(R.id.view_car_status);
		// Must follow the carStatusView lookup and precede the first refresh, so that the bottom
		// buttons are registered before any status broadcast arrives.
		loadCtrlItemList();
		initEngineView();
		
		findViewById(R.id.btn_car_status_menu_sort).setOnClickListener(this);
		findViewById(R.id.btn_car_status_car_check).setOnClickListener(this);

		// The initial refresh is requested only if either socket is already open; otherwise the
		// first refresh comes from a later network broadcast.
		if ((protocolManager.isOpen(SocketType.PLATFORM_SOCKET) || protocolManager
				.isOpen(SocketType.CAR_WIFI_SOCKET))) {
			if (carStatusManager.refreshStatus()) {
				Logger.i("onCreateView同步状态");
				((BaseActivity) getActivity()).showLoading(getString(R.string.message_hint_car_status_refreshing),false);
				showingLoading = true;
				// Wi-Fi credentials are requested only after a refresh has been accepted, and
				// getSSID itself also requires the platform socket.
				getSSID();
			}
		}

		// Assigned before makeTitle because makeTitle writes the connection text into this view.
		mDeviceConnectStatusTv = (TextView) findViewById(R.id.tv_car_status_device_connect_status);
		makeTitle();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Three cases decide what happens on return: a refresh still pending re-shows the spinner,
		// a return from Home or screen-off starts a new refresh, and a logged-out state does
		// neither.
		EquipEntry workingEquip = equipManager.getWorkingEquip();
		if (workingEquip != null) {
			if (!isLogout && showingLoading && isCurrent()) {
				Logger.i("onResume同步状态");
				((BaseActivity) getActivity())
						.showLoading(
								getString(R.string.message_hint_car_status_refreshing),
								false);
			} else if (!isLogout && isHome) {
				isHome = false;
				if (carStatusManager.refreshStatus()) {
					if (isCurrent()) {
						Logger.i("onResume isHome同步状态");
						((BaseActivity) getActivity())
								.showLoading(
										getString(R.string.message_hint_car_status_refreshing),
										false);
					}
					showingLoading = true;
				}
			}
		}
		// Only while this fragment is the visible one, it pushes the user, current equipment and
		// the saved ignition duration and temperature (defaults "15" and "0") into
		// CommonStayManager's static fields, and marks the car fragment active until onPause.
		if (isCurrent()){
			if( accountManager != null )
				commonStayManager.setUserName(accountManager.getUserName());
			if(equipManager.getWorkingEquip() != null)
				commonStayManager.setCurrentEquip(equipManager.getWorkingEquip().equipId);
			
			ConfigurationManager configurationManager = (ConfigurationManager) getManager(ConfigurationManager.class);
			CommonStayManager.igTime =configurationManager.getShareString("ignitionduration","15");
			CommonStayManager.igTemp = configurationManager.getShareString("temperature", "0");
			CommonStayManager.carFragment = true;
		}
	}

	/**
	 * Asks the platform for the car's Wi-Fi SSID and password and stores them as "ssid,password"
	 * under the car number in shared configuration.
	 */
	private void getSSID(){
		if( protocolManager.isOpen(SocketType.PLATFORM_SOCKET)
				&& equipManager.getWorkingEquip() !=null
				&& !hasSSID){
			SocketAction getWifiAction = new SocketAction(BaseApplication.getApplication(),CommandType.GET_WIFI_SSID,SocketType.PLATFORM_SOCKET);
			getWifiAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipManager.getWorkingEquip().equipId);
			getWifiAction.addParam(ParamsKeyConstant.KEY_UUID, accountManager.getUuid());
			getWifiAction.setSocketActionListener(new SocketActionListener() {
				
				@Override
				public void onSuccess(CommandType type,
						Map<String, Object> params) {
					// The working car can be removed while the request is in flight; the result is
					// then dropped rather than stored under a missing car.
					if( equipManager.getWorkingEquip() == null) return;
					String ssidName = (String) params.get(ParamsKeyConstant.KEY_WIFI_SSID);
					String ssidPwd = (String) params.get(ParamsKeyConstant.KEY_WIFI_PWD);
					configurationManager.putShareString(equipManager.getWorkingEquip().carNum, ssidName+","+ssidPwd);
					hasSSID = true;
				}
				
				@Override
				public void onFailed(int errCode, int errorCount, String msg) {
				}
			});
			protocolManager.submit(getWifiAction);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("shake", "onPause");
		// Paired with onResume, so CommonStayManager sees carFragment true only while this screen
		// is in front.
		CommonStayManager.carFragment = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// All cleanup shares one try block, so an exception in one step skips the steps after it
		// without any report.
		try {
			
			deleteNotification();
			
			getActivity().unregisterReceiver(broadcastReceiver);
			getActivity().unregisterReceiver(mHomeKeyEventReceiver);
			
			menuChangedReceiver.unregister();
			mReceiverScreenOnOff.unRegister();
			mFixModeReceiver.unregister();
			carStatusView.onDestroy();
		} catch (Exception e) {
		}
	}

	/**
	 * Resets the center button to its "start" look and prepares both mode dialogs. Mode 1 of the
	 * stop dialog is registered as IGNITE_CAR with argument 0 and mode 1 of the start dialog as
	 * IGNITE_CAR with argument 1, both spinning the center button while they run; the two mode-2
	 * buttons only get their backgrounds here and are registered on the first ".net" broadcast.
	 */
	public void initEngineView() {
		// 熄火
		((ControlButton) findViewById(R.id.btn_car_status_center)).setIcon(R.drawable.img_car_status_start);
		((ControlButton) findViewById(R.id.btn_car_status_center)).setText("启动");
		((ControlButton) findViewById(R.id.btn_car_status_center))
		.setSuperOnClickListener(this);

		flameView = View.inflate(getActivity(),
				R.layout.view_control_center_click_dlg, null);
		((TextView) flameView.findViewById(R.id.tv_car_status_mode_tile)).setText("请选择停止模式");
		flameView.findViewById(R.id.btn_car_status_center_mode_1)
				.setBackgroundResource(R.drawable.btn_car_control_center_stop_mode1_new);
		carStatusManager.registerControlItem(flameView.findViewById(R.id.btn_car_status_center_mode_1), CommandType.IGNITE_CAR, 0).setLoadingBtn(findViewById(R.id.btn_car_status_center));
		flameView.findViewById(R.id.btn_car_status_center_mode_2)
				.setBackgroundResource(R.drawable.btn_car_control_center_stop_mode2_new);

		// 点火
		igniteView = View.inflate(getActivity(),
				R.layout.view_control_center_click_dlg, null);
		((TextView) igniteView.findViewById(R.id.tv_car_status_mode_tile)).setText("请选择启动模式");
		igniteView.findViewById(R.id.btn_car_status_center_mode_1)
				.setBackgroundResource(R.drawable.btn_car_contrlo_center_start_mode1_new);
		carStatusManager.registerControlItem(igniteView.findViewById(R.id.btn_car_status_center_mode_1), CommandType.IGNITE_CAR, 1).setLoadingBtn(findViewById(R.id.btn_car_status_center));
		igniteView.findViewById(R.id.btn_car_status_center_mode_2)
				.setBackgroundResource(R.drawable.btn_car_contrlo_center_start_mode2_new);
	}

	/**
	 * Starts from state 1 (offline); an open platform socket with a known working car raises it to
	 * 2, and an open car Wi-Fi socket with a known car raises it to 3, overriding 2.
	 */
	private void makeTitle() {
		int status = 1;
		if ((protocolManager.isOpen(SocketType.PLATFORM_SOCKET))
				&& equipManager.getWorkingEquip() != null
				&& !equipManager.getWorkingEquip().isUnknown()) {
			status = 2;
		}
		
		String titleStr = null;
		if ((protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET))
				&& equipManager.getWorkingEquip() != null
				&& !equipManager.getWorkingEquip().isUnknown()) {
			status = 3;
			// Shared static flag telling CommonStayManager that the direct Wi-Fi link is usable;
			// it is recomputed on every title update.
			CommonStayManager.wifiAble = true;
		}else{
			CommonStayManager.wifiAble=false;
		}

		switch (status) {
		case CONNECT_OUTLINE:
			titleStr = "未连接";
			// Going offline wipes the drawn car status and resets the center button, bottom status
			// texts and readouts to "--".
			carStatusView.clearCanvas();
			clearControlStatus();
			break;
		case CONNECT_PLAT_ONLINE:
			titleStr = "已连接";
			// A platform connection resets the recorded disconnect time, passed as -1.
			protocolManager.setLastDisconnectTime(-1L);
			break;
		case CONNECT_WIFI_ONLINE:
			titleStr = "WIFI直连";
			break;
		default:
			break;
		}

		EquipManager equipManager = (EquipManager) getManager(EquipManager.class);
		EquipEntry workingEquip = equipManager.getWorkingEquip();
		String titleShow = "服务未激活";
		SpannableString spannableString = new SpannableString(titleShow);
		// With a car, the title is "serviceNum(plate)" and the part from the end of serviceNum
		// onward is grey and 11 dp; for serviceNum "A123" and plate "X" the text is "A123(X)" and
		// the span covers indexes 4 to 7, i.e. "(X)". Without a car, any spinner is closed because
		// no refresh can answer.
		if (workingEquip != null) {
			String serviceNum = workingEquip.serviceNum;
			titleShow = serviceNum + "(" + workingEquip.plate + ")";
			spannableString = new SpannableString(titleShow);
			spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#888888")), serviceNum.length(),spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new AbsoluteSizeSpan(11,true), serviceNum.length(), spannableString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			((BaseActivity) getActivity()).dismissLoading();
			showingLoading = false;
		}
		mTitleBar.setTitle(spannableString);
		mDeviceConnectStatusTv.setText(titleStr);
	}

	// 监听灵动快捷菜单是否更新
	private class MenuChangedReceiver extends BroadcastReceiver {
		public void register() {
			getActivity()
					.registerReceiver(
							this,
							new IntentFilter(
									"ControlGridDragActivity.ACTION_RECEIVER_MENU_ITEM_CHANGED"));
		}

		public void unregister() {
			getActivity().unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A true "isChange" extra forces the bottom list to be rebuilt from saved order; false
			// reuses the current list but still re-registers the buttons.
			boolean isChange = intent.getBooleanExtra("isChange", false);
			loadCtrlItemList(isChange); // 如果新图表出现需要刷新
			carStatusManager.refreshLocalStatus(false); // 新注册的控件按当前车辆状态显示
		}
	}

	private class FixModeReceiver extends BroadcastReceiver {
		public void register() {
			getActivity().registerReceiver(this,
					new IntentFilter("action.fix_mode_received"));
		}

		public void unregister() {
			getActivity().unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a non-empty "status" extra changes anything: "1" turns repair mode on and shows
			// the fix view, and any other value turns it off.
			String status = intent.getStringExtra("status");
			if (!TextUtils.isEmpty(status)) {
				if (status.equals("1")) {
					forbidControl = true;
					carStatusView.showFixView(true);
				} else {
					forbidControl = false;
					carStatusView.showFixView(false);
				}
			}
		}
	}

	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {

		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";
		String SYSTEM_HOME_KEY_LONG = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				// Only the Home key reason is handled; it marks isHome so onResume refreshes, and
				// closes any open dialogs.
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					isHome = true;
					try {
						((BaseActivity) getActivity()).dismissLoading();
						((BaseActivity) getActivity()).dismissCustomDialog();
						((BaseActivity) getActivity()).dismissAlterDialog();
					} catch (Exception e) {
					}
				}
			}
		}
	};

	private ActionListener<TestReportEntry> testReportListener = new ActionListener<TestReportEntry>() {
		@Override
		public void onSuccess(TestReportEntry testReportEntry) {
			// The report is tagged with the current car and time and its JSON sections are parsed
			// before it is passed on; the scan animation is stopped in both the success and
			// failure paths.
			if (testReportEntry != null) {
				testReportEntry.cnum = equipManager.getWorkingEquip().carNum;
				testReportEntry.testTime = System.currentTimeMillis();
				testReportEntry.parsePartJson();
				testReportEntry.parseItemJson();
				testReportEntry.parseErrorCodeJson();
			}
			carStatusView.stopScan();
			// Redirection happens even when the entry is null, passing that null under the
			// "TestReportEntry" key.
			redirect(TestReportActivity.class, "TestReportEntry",testReportEntry);
		}

		@Override
		public void onFailure(int resultCode, String error) {
			carStatusView.stopScan();
			showToast("获取车辆体检数据失败");
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_car_status_menu_sort:
			redirectForResult(ControlGridDragActivity.class, 1);
			break;
		case R.id.btn_car_status_car_check:
			onCarTestReportClick();
			break;
		case R.id.btn_car_status_center:
			// The center button first checks, in order: a fast double tap, a guest user, another
			// command already running, and no open socket at all; each ends with a toast or
			// silently.
			if(CheckUtils.isFastDoubleClick())return;
			
			EquipEntry equipEntry = equipManager.getWorkingEquip();
			if (equipEntry == null) {
				AppUtils.showToastInfo(
						view.getContext(),
						view.getContext().getString(
								R.string.hint_guest_cannot_do_this));
				return;
			}
			if (carStatusManager.getRunningControl() != null) {
				AppUtils.showToastInfo(view.getContext(), "其他指令正在运行，请稍候");
				return;
			}
			if (!protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)
					&& !protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
				carStatusManager.setRunningControl(null);
				AppUtils.showToastInfo(view.getContext(),
						view.getContext().getString(R.string.hint_equip_outline));
				return;
			}
			// Car Wi-Fi is preferred when open. If it is open but the car forbids direct control,
			// the platform socket is used instead only when 4G control is allowed and that socket
			// is open; for example Wi-Fi open, no direct control, 4G allowed and platform open
			// switches to the platform socket.
			SocketType socketType = protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)
					? SocketType.CAR_WIFI_SOCKET : SocketType.PLATFORM_SOCKET;
			if (socketType == SocketType.CAR_WIFI_SOCKET
					&& !equipEntry.canDirectControl()) {
				if (!equipEntry.can4GControl()
						|| !protocolManager
								.isOpen(SocketType.PLATFORM_SOCKET)) {
					AppUtils.showToastInfo(view.getContext(),
							"车主未授权控制权限");
					return;
				}
				socketType = SocketType.PLATFORM_SOCKET;
			}
			if (socketType == SocketType.PLATFORM_SOCKET
					&& !equipEntry.can4GControl()) {
				AppUtils.showToastInfo(view.getContext(), "车主未授权控制权限");
				return;
			}
			// The last known ignite status picks the dialog: 1 opens the stop-mode dialog and any
			// other value opens the start-mode dialog, while a missing status means no update has
			// arrived yet.
			Long igniteStatus = (Long) carStatusManager.getStatus().get(
					ParamsKeyConstant.IGNITE_STATUS);
			if(igniteStatus==null){
				AppUtils.showToastInfo(view.getContext(),
						view.getContext().getString(R.string.hint_car_status_no_update));
				return;
			}
			if (igniteStatus.intValue() == 1) {
				// 当前已经点火，显示熄火
				((BaseActivity) BaseApplication.getApplication()
						.getCurrentActivity()).showCustomDialog(flameView);
				
				CheckUtils.clearFastDoubleClickTime();
			} else {
				// 当前已经熄火，显示点火
				((BaseActivity) BaseApplication.getApplication()
						.getCurrentActivity()).showCustomDialog(igniteView);
				
				CheckUtils.clearFastDoubleClickTime();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Guests and accredited (authorized, not owned) cars are refused; otherwise the scan animation
	 * starts and the report is fetched by car number, with testReportListener stopping the
	 * animation.
	 */
	private void onCarTestReportClick() {
		if (equipManager.getWorkingEquip() == null) {
			AppUtils.showToastInfo(
					BaseApplication.getApplication(),
					BaseApplication.getApplication().getString(
							R.string.hint_guest_cannot_do_this));
		} else if (equipManager.getWorkingEquip().isAccredit()) {
			AppUtils.showToastInfo(BaseApplication.getApplication(),
					"授权车无法执行此操作");
		} else {
			carStatusView.startScan();
			HttpAction testReportAction = new HttpAction(
					HttpMethodType.GET_CARTESTREPORT);
			testReportAction.putParam("cnum",
					equipManager.getWorkingEquip().carNum);
			testReportAction.setActionListener(testReportListener);
			protocolManager.submit(testReportAction);
		}
	}

	private void loadCtrlItemList(boolean isChange) {
		// The list is rebuilt when forced or when empty. The saved comma-separated order is used
		// unless empty, and an order with fewer than 4 entries falls back to the default; each
		// name goes through CONST.valueOf, which throws for an unknown name.
		if (isChange || controlItemList == null || controlItemList.size() < 1) { //初始化数据
			controlItemList = new ArrayList<ControlGridDragActivity.CONST>();
			controlItemList .clear();
			String order = configurationManager.getShareString(ControlGridDragActivity.KEY_CONTROL_ITEM_LIST,ControlGridDragActivity.defaultItemList);
			if (TextUtils.isEmpty(order)) {
				order = ControlGridDragActivity.defaultItemList;
			}
			String[] itemArray = order.split(",");
			if (itemArray.length < 4) { // 规定底部控制项最少4张
				itemArray = ControlGridDragActivity.defaultItemList.split(",");
			}
			for (String id : itemArray) {
				controlItemList.add(ControlGridDragActivity.CONST.valueOf(id));
			}
		}

		// List positions 0 to 4 map to buttons bottom1, bottom3, bottom4, bottom5 and bottom6, so
		// the list must hold at least five entries or get throws.
		ControlItem controlItem1 = carStatusManager.registerControlItem(findViewById(R.id.btn_car_status_bottom1), getCommandType(controlItemList.get(0)), 0);
		ControlItem controlItem3 = carStatusManager.registerControlItem(findViewById(R.id.btn_car_status_bottom3), getCommandType(controlItemList.get(1)), 0);
		ControlItem controlItem4 = carStatusManager.registerControlItem(findViewById(R.id.btn_car_status_bottom4), getCommandType(controlItemList.get(2)), 0);
		ControlItem controlItem5 = carStatusManager.registerControlItem(findViewById(R.id.btn_car_status_bottom5), getCommandType(controlItemList.get(3)), 0);
		ControlItem controlItem6 = carStatusManager.registerControlItem(findViewById(R.id.btn_car_status_bottom6), getCommandType(controlItemList.get(4)), 0);

		refreshItemLoadingStatus(controlItem1);
		refreshItemLoadingStatus(controlItem3);
		refreshItemLoadingStatus(controlItem4);
		refreshItemLoadingStatus(controlItem5);
		refreshItemLoadingStatus(controlItem6);
	}

	
	/**
	 * 底部刷新状态下策略
	 * @param controlItem 
	 * 	除正在运行的指令及寻车、车窗外，隐藏加载进度
	 */
	private void refreshItemLoadingStatus(ControlItem controlItem) {
	   // The progress bar stays visible only for the command currently running and for the
	   // find-car and window items; every other bottom button has it hidden.
	   if (   ( (carStatusManager.getRunningControl() != null )
					&& (controlItem.getControlType().equals(carStatusManager.getRunningControl().getControlType()) ) ) 
			|| (controlItem.getControlType().equals(ParamsKeyConstant.FIND_CAR_STATUS))
			|| (controlItem.getControlType().equals(ParamsKeyConstant.WINDOWS_STATUS))
	    ) {
	    } else {
	    	controlItem.getButtonView().findViewById(R.id.pb).setVisibility(View.GONE);
	    }
	}
	
	private void loadCtrlItemList() {
		loadCtrlItemList(true);
	}

	/**
	 * Maps each bottom-menu choice to the command its button sends; any constant not listed here
	 * yields null.
	 */
	private CommandType getCommandType(
			ControlGridDragActivity.CONST item) {
		CommandType commandType = null;
		switch (item) {
		case SHANGDIAN:
			commandType = CommandType.CAR_POWER_ON;
			break;
		case XUNCHE:
			commandType = CommandType.SEARCH_MY_CAR;
			break;
		case CHELIANGSUODING:
			commandType = CommandType.SET_CAR;
			break;
		case WEIXIANG:
			commandType = CommandType.CAR_TRUNK_DATA;
			break;
		case CHESUO:
			commandType = CommandType.CAR_DOOR_LOCK_DATA;
			break;
		case CHEMEN:
			commandType = CommandType.CAR_STATUS_REQUEST;
			break;
		case CHECHUANG:
			commandType = CommandType.CAR_WINDOWS_DATA;
			break;
		case NUANCHE:
			commandType = CommandType.WORM_CAR;
			break;
		}
		return commandType;
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
				// Status result: re-applies repair mode, loads the map into the status view, fills
				// temperature from key "0051", kilometres from "0004" and fuel from "0008", sets
				// the center button to stop when ignite status is 1 and to start otherwise, then
				// recomputes the title.
				if ("com.velsabex.c1952d.chery.ui.wedget.CarStatusView".equals(intent.getAction())) {
					Log.i("CarStatusLog","**********刷新车辆状态返回广播1**********");
	    			if (forbidControl) {
						carStatusView.showFixView(true);
					} else{
						carStatusView.showFixView(false);
    				}
	     			
					@SuppressWarnings("unchecked")
					Map<String, Long> map = (Map<String, Long>) intent
							.getSerializableExtra("com.velsabex.c1952d.chery.ui.wedget.CarStatusView.key_data");
					carStatusView.loadStatus(map);
			      ((TextView) findViewById(R.id.txt_outside_temperature)).setText(String.valueOf(getCarTemperature(map.get("0051")))+"℃");
			      ((TextView) findViewById(R.id.totle_km)).setText(String.valueOf(getCarStatus(map.get("0004"),"0004"))+" km");
			      ((TextView) findViewById(R.id.Oil_level)).setText(String.valueOf(getCarOilLevel(map.get("0008")))+"L");
			      Long igniteStatus = (Long) map.get(ParamsKeyConstant.IGNITE_STATUS);
					if (igniteStatus != null && igniteStatus.intValue() == 1) {
						((ControlButton) findViewById(R.id.btn_car_status_center)).setIcon(R.drawable.img_car_status_stop);
						((ControlButton) findViewById(R.id.btn_car_status_center)).setText("停止");
					} else {
						((ControlButton) findViewById(R.id.btn_car_status_center)).setIcon(R.drawable.img_car_status_start);
						((ControlButton) findViewById(R.id.btn_car_status_center)).setText("启动");
					}
					makeTitle();
				}
				else if ("com.velsabex.c1952d.chery.ui.wedget.CarStatusView.net".equals(intent.getAction())) {
					Log.i("CarStatusLog","**********刷新车辆状态返回广播2**********");
					// The mode-2 buttons become FLAME_CAR commands, with argument 0 in the start
					// dialog and 1 in the stop dialog, once per fragment instance.
					if (!regOneKey) {
						carStatusManager
								.registerControlItem(
										igniteView
												.findViewById(R.id.btn_car_status_center_mode_2),
										CommandType.FLAME_CAR, 0).setLoadingBtn(
										findViewById(R.id.btn_car_status_center));
						carStatusManager
								.registerControlItem(
										flameView
												.findViewById(R.id.btn_car_status_center_mode_2),
										CommandType.FLAME_CAR, 1).setLoadingBtn(
										findViewById(R.id.btn_car_status_center));
						regOneKey = true;
					}
					showingLoading = false;
					// A refresh triggered by a control button closes the spinner quietly;
					// otherwise a success toast appears only when this screen is in front and
					// mNoTip is 0, and in every other case the spinner is just closed.
					if (intent.getBooleanExtra("if_btn_control_refresh", false)) {
						((BaseActivity) getActivity()).dismissLoading();
					} else {
						if (isCurrent() && carStatusManager.mNoTip == 0) {
							iosStyleToast(R.drawable.ic_toast_ok,"同步成功");
						} else {
							((BaseActivity) getActivity()).dismissLoading();
						}
					}
				}
				else if ("com.velsabex.c1952d.chery.ui.wedget.CarStatusView.error".equals(intent.getAction())) {
					Log.i("CarStatusLog","**********刷新车辆状态3**********");
					showingLoading = false;
					if (isCurrent() && carStatusManager.mNoTip == 0) {
						iosStyleToast(R.drawable.ic_toast_err,"同步失败");
					} else {
						((BaseActivity) getActivity()).dismissLoading();
					}

					makeTitle();
				}
				
				else if ("com.velsabex.c1952d.chery.logic.manager.CHANGE_DEFAULT_CAR".equals(intent
						.getAction())) {
					Log.i("CarStatusLog","**********更改默认车广播接收**********");
					// The cached status of the previous car is dropped before reloading, so the
					// old car's values are not shown for the new one while the refresh is pending.
					carStatusManager.getStatus().clear();
					carStatusManager.refreshLocalStatus();
					makeTitle();
					if (carStatusManager.refreshStatus()) {
						if (isCurrent()) {
							Logger.i("change car同步状态");
							((BaseActivity) getActivity())
									.showLoading(
											getString(R.string.message_hint_car_status_refreshing),
											false);
						}
						showingLoading = true;
					}
				} else if ("com.velsabex.c1952d.chery.ui.wedget.CarStatusView.buildKey".equals(intent
						.getAction())) {
					// Read before addNotification, which flips hasKey. The policy is saved and
					// forced to "never" only on the first key, because a second call would read
					// back "never" and overwrite the saved original.
					boolean firstKey = !hasKey;
					addNotification(true);

					//设置WIFI休眠要求在默认的基础上设为永不休眠.在断开的时候要设回默认
					if (firstKey) {
						setWifiNeverSleep();
					}
					// Both locks are acquired on every buildKey broadcast, and released when the
					// device link reports type 2.
					wifiLockManager.acquireWifiLock();// 获取锁---建立钥匙时申请，断开锁时候再释放
					wakeLockManager.acquireWakeLock(); // 屏锁---建立钥匙时候申请，断开时锁时候再释放
				} else if ("com.velsabex.c1952d.chery.network".equals(intent.getAction())) {
					// Type 1 with the app in front starts a refresh unless the car Wi-Fi socket is
					// already open; a missing "type" extra counts as 2 and only updates the title.
					if (intent.getIntExtra("type", 2) == 1 && !isHome) {
						Log.i("CarStatusLog","**********刷新连接状态**********");
						if (!protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
							if (carStatusManager.refreshStatus()) {
								if (isCurrent()) {
									Logger.i("NETWORK_CONNECT_ACTION 同步状态");
									((BaseActivity) getActivity()).showLoading(
											getString(R.string.message_hint_car_status_refreshing),
											false);
								}
								showingLoading = true;
							}
						}
					}
					makeTitle();
				} else if ("com.velsabex.c1952d.chery.network.Device".equals(intent.getAction())) {
					if (intent.getIntExtra("type", 2) == 1 && !isHome) {
						Log.i("CarStatusLog","**********刷新设备连接状态**********");
						if (carStatusManager.refreshStatus()) {
							if (isCurrent()) {
								Logger.i("NETWORK_DEVICE_CONNECT_ACTION 同步状态");
								((BaseActivity) getActivity()).showLoading(
										getString(R.string.message_hint_car_status_refreshing),
										false);
							}
							showingLoading = true;
						}
					} else if(intent.getIntExtra("type", 2) == 2) {
						addNotification(false);
						setWifiDefaultSleep();
						wifiLockManager.releaseWifiLock();
						wakeLockManager.releaseWakeLock();
					}
					
					makeTitle();
				}else if("com.velsabex.c1952d.chery.ACTION_LOGOUT".equals(intent.getAction())){
					isLogout = true;
					showingLoading = false;
				}
				else if (CommonStayManager.SHAKE_UNLOCK_BEGIN.equals(intent.getAction())){
					// The running control is set to the ignite item so that center-button presses
					// are refused with the busy toast while the shake unlock is in progress.
					ControlItem carLockCtrlItem = carStatusManager.getControlItemByType(ParamsKeyConstant.IGNITE_STATUS);
					Logger.i("shake SHAKE_UNLOCK_BEGIN");
					if (carLockCtrlItem != null) {
						Logger.i("shake SHAKE_UNLOCK_BEGIN showLoading");
						((ControlButton) findViewById(R.id.btn_car_status_center)).showLoading();
						carStatusManager.setRunningControl(carLockCtrlItem);
					}
				}
				else if (CommonStayManager.SHAKE_UNLOCK_FINISH.equals(intent.getAction())){
					Logger.i("shake SHAKE_UNLOCK_BEGIN dismissLoading");
					((ControlButton) findViewById(R.id.btn_car_status_center)).dismissLoading();
					// A non-empty "msg" extra is shown as is; otherwise a "res" of 1 reports
					// success and any other value, including a missing extra read as 0, reports
					// failure.
					long res = intent.getLongExtra("res",0);
					String err_msg = intent.getStringExtra("msg");
					if(!TextUtils.isEmpty(err_msg)){
						AppUtils.showToastInfo(BaseApplication.getApplication(),err_msg);
					}else{
						if ( res == 1l)
							AppUtils.showToastInfo(BaseApplication.getApplication(),"启动开锁模式操作成功");
						else 
							AppUtils.showToastInfo(BaseApplication.getApplication(),"启动开锁模式操作失败");
					}
				}	else if("baidu.onbind.key".equals(intent.getAction())){
						String baiduUserID = intent.getStringExtra("baidu.push.userid.key");
						String baiduChannelID = intent.getStringExtra("baidu.push.channelid.key");
						BaseApplication.getApplication().uploadBaiduPush(baiduUserID, baiduChannelID);
				}	else if ("com.velsabex.c1952d.chery.ui.wedget.CarStatusView.navigation_car_action".equals(intent.getAction())){// 百度导航（地图领车）
					// Missing coordinates default to 0; navigation runs from the phone's position
					// to the car's.
					double phonelat = intent.getDoubleExtra("phonelat", 0d);
					double phonelng = intent.getDoubleExtra("phonelng", 0d);
					double poslat = intent.getDoubleExtra("poslat", 0d);
					double poslng = intent.getDoubleExtra("poslng", 0d);
					baiduNavigation.goNavigation(new LatLng(phonelat,phonelng),new LatLng(poslat,poslng));
				}
		}
		
	};

	private BaiduNavigation baiduNavigation;

	/**
	 * Returns at once if the state is unchanged, so repeated broadcasts do not re-post; otherwise
	 * it records the new state in the static hasKey and posts the matching notification under ID.
	 */
	public void addNotification(boolean bKey1) {
		if (CarStatusFragment.hasKey == bKey1) return;
		CarStatusFragment.hasKey = bKey1;
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getActivity().getSystemService(ns);

		String tickerText = bKey1?"楼兰宝盒--感应钥匙已建立":"楼兰宝盒--感应钥匙已关闭";
		int icon = R.drawable.ic_setup_car_key_lock;
		long when = System.currentTimeMillis();

		Notification n = new Notification();
		n.icon = icon;
		n.tickerText = tickerText;
		n.when = when;
		// Auto-cancel removes the notification when tapped, and the pending intent opens
		// MainActivity.
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent it = new Intent(getActivity(), MainActivity.class);
		PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, it,
				PendingIntent.FLAG_UPDATE_CURRENT);
		if(bKey1)
			n.setLatestEventInfo(getActivity(), "楼兰宝盒", "感应钥匙已建立", pi);
		else
			n.setLatestEventInfo(getActivity(), "楼兰宝盒", "感应钥匙已关闭", pi);
		nm.notify(ID, n);
	}

	public void deleteNotification() {
		NotificationManager nm = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(ID);
	}

	/**
	 * Saves the current system Wi-Fi sleep policy, falling back to the default constant when
	 * unset, before overwriting it with "never sleep"; this writes a system setting.
	 */
	private void setWifiNeverSleep() {
		wifiSleepPolicy = android.provider.Settings.System.getInt(getActivity()
				.getContentResolver(),
				android.provider.Settings.System.WIFI_SLEEP_POLICY,
				android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
		System.out.println("---> 修改前的Wifi休眠策略值 WIFI_SLEEP_POLICY="+ wifiSleepPolicy);
		android.provider.Settings.System.putInt(getActivity()
				.getContentResolver(),
				android.provider.Settings.System.WIFI_SLEEP_POLICY,
				android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);
	}

	/**
	 * Writes back whatever setWifiNeverSleep saved, or the initial 0 if no key has been built yet.
	 */
	private void setWifiDefaultSleep() {
		android.provider.Settings.System.putInt(getActivity()
				.getContentResolver(),
				android.provider.Settings.System.WIFI_SLEEP_POLICY,
				wifiSleepPolicy);
	}

	/**
	 * Treats 0xFFFFFFFF and 0x000000FF as "no data" and returns "--" for them and for null. For
	 * types "0028" and "0004" the value is divided by 1000 and truncated, so 123456 shows "123";
	 * any other type keeps "--".
	 */
	private String getCarStatus(Long idValue, String type){
		String value = "--";		
		if(idValue != null && idValue.longValue() != 0xFFFFFFFFL && idValue.longValue() != 0x000000FFL){
			try {
				if("0028".equals(type)){
					int valueDouble = (int)(idValue / 1000);
	    			value = String.valueOf(valueDouble);
				}else if("0004".equals(type)){
					int valueInt = (int)(idValue / 1000);
					value = String.valueOf(valueInt);
				}
			} catch(Exception e){
				Logger.e(e);
			}
		}
		return value;
	}

	/**
	 * Only null yields "--"; any other value is read as a signed int and divided by 1000 with
	 * truncation, with no sentinel check.
	 */
	private String getCarOilLevel(Long data){
		String s;
		if (data == null) {
			s = "--";
		}else {
			int criterion = ConvertUtils.readSignedInt(data);
			int oil = criterion/1000;
			s = String.valueOf(oil);
			
		}
		return s;
	}
	
	/**
	 * Offline reset of the screen: the center button goes back to "start", buttons bottom4 to
	 * bottom6 show the off text, and the temperature, kilometre and fuel readouts show "--".
	 */
	private void clearControlStatus() {
		((ControlButton) findViewById(R.id.btn_car_status_center)).setIcon(R.drawable.img_car_status_start);
		((ControlButton) findViewById(R.id.btn_car_status_center)).setText("启动");
		((ControlButton) findViewById(R.id.btn_car_status_bottom4)).setStatusText(getResources().getString(R.string.ctrl_status_off));
		((ControlButton) findViewById(R.id.btn_car_status_bottom5)).setStatusText(getResources().getString(R.string.ctrl_status_off));
		((ControlButton) findViewById(R.id.btn_car_status_bottom6)).setStatusText(getResources().getString(R.string.ctrl_status_off));
		((TextView) findViewById(R.id.txt_outside_temperature)).setText("--℃");
		((TextView) findViewById(R.id.totle_km)).setText("--km");
		((TextView) findViewById(R.id.Oil_level)).setText("--L");
	}
	
	/**
	 * Broadcast callbacks can call this, so the toast is posted to the activity's UI thread
	 * instead of being shown directly.
	 */
	private void iosStyleToast(final int iconId,final String str){
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				((BaseActivity) getActivity()).showIosToast(iconId, str);
			}
		});
	}
	
}
