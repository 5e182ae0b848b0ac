/*
 * Keeps a cached car status and the on-screen control widgets in step with it. Status is asked for
 * with a socket command, over the car Wi-Fi socket when it is open and the platform socket
 * otherwise. A successful default reply reaches refreshCarStatus, which parses the id_hex entries
 * into statusMap, updates per-equipment settings and sends broadcasts; refreshLocalStatus then
 * passes each cached value to every registered ControlItem. Items are built by registerControlItem
 * and grouped in controlItems by control type, keeping one item per ControlButton type. A separate
 * find-car path fetches the car's coordinates over HTTP, gets a phone fix with a five-second
 * fallback timer, and broadcasts both positions. onCreate must run first, since it creates the
 * maps, the timer and the manager references that every other method uses.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.CarRtsStatusEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.entry.GpsEntry;
import com.velsabex.c1952d.chery.logic.control.CarElectricityItem;
import com.velsabex.c1952d.chery.logic.control.ControlItem;
import com.velsabex.c1952d.chery.logic.control.CtrlCarLockItem;
import com.velsabex.c1952d.chery.logic.control.CtrlDoorItem;
import com.velsabex.c1952d.chery.logic.control.CtrlDoorLockItem;
import com.velsabex.c1952d.chery.logic.control.CtrlSearchCarItem;
import com.velsabex.c1952d.chery.logic.control.CtrlTrunkItem;
import com.velsabex.c1952d.chery.logic.control.CtrlWindowItem;
import com.velsabex.c1952d.chery.logic.control.EngineItem;
import com.velsabex.c1952d.chery.logic.control.OneKeyEngineItem;
import com.velsabex.c1952d.chery.logic.control.OneKeyWarmCarItem;
import com.velsabex.c1952d.chery.ui.fragments.CarStatusFragment;
import com.velsabex.c1952d.chery.ui.wedget.ControlButton;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.thread.Callback;
import com.velsabex.protocol.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 车辆状态
 */
public class CarStatusManager extends BaseManager {
	public static final String DEVICE_VERSION = "com.velsabex.c1952d.chery.ui.wedget.CarStatusView.device_version";
	/**
	 * app-> CarStatusView 刷新车辆状态
	 */
	public static final String REFRESH_CAR_STATUS_VIEW = "com.velsabex.c1952d.chery.ui.wedget.CarStatusView";

	/**
	 * app-> CarStatusView 刷新车辆状态【回调用】
	 */
	public static final String REFRESH_CAR_STATUS_VIEW_NET = "com.velsabex.c1952d.chery.ui.wedget.CarStatusView.net";
	
	/**
	 * app-> CarStatusView 刷新车辆状态【回调用】
	 */
	public static final String REFRESH_CAR_STATUS_VIEW_ERR = "com.velsabex.c1952d.chery.ui.wedget.CarStatusView.error";

	/**
	 * 网络改变了(app-> client)
	 */
	public static final String NETWORK_CONNECT_ACTION = "com.velsabex.c1952d.chery.network";
	
	/**
	 * 导航车辆状态(CarStatusView)
	 */
	public static final String NAVIGATION_CAR_ACTION = "com.velsabex.c1952d.chery.ui.wedget.CarStatusView.navigation_car_action";

	public static final String NETWORK_DIRCET_CONNECT_ACTION = "com.velsabex.c1952d.chery.network.dircet";
	public static final String CAR_WIFI_CONNECTED = "com.velsabex.c1952d.chery.car.wifi.connected";
	/**
	 * socket成功返回的车辆状态数据
	 */
	public static final String KEY_REFRESH_CAR_STATUS_DATA = "com.velsabex.c1952d.chery.ui.wedget.CarStatusView.key_data";
	public static final String ACTION_CAR_STATUS_CHANGED_FINISH = "action.ACTION_CAR_STATUS_CHANGED_FINISH";
	/**
	 * 是否需要提示控制按钮关闭东西
	 */
	public static final String IF_BTN_CONTROL_REFRESH = "if_btn_control_refresh";	

	/**
	 * Resolved in onCreate through getManager, as are the other manager fields; every method below
	 * reads them without a null check.
	 */
	private ProtocolManager protocolManager;
	private EquipManager equipManager;
	private AccountManager accountManager;
	private SocketActionListener refreshListener; //刷新车辆状态的回调
	private ControlItem runningControl; //保存当前这个正在执行的控制，用于判定超时
	/**
	 * Wall-clock millis of the last setRunningControl call; getRunningControl treats the control
	 * as finished one minute after this.
	 */
	private long runningControlTime;
	private ConfigurationManager configurationManager;
	/**
	 * 缓存当前所有状态
	 */
	private HashMap<String, Long> statusMap;
	/**
	 * 控件缓存，key为控件类型
	 */
	private HashMap<String, ArrayList<ControlItem>> controlItems;
	/**
	 * 不弹框，不显示提示
	 */
	public  int mNoTip=0;
	//定位.....
	private Timer timerLocation;
	private MapManager mapManager;
	private int mlocation=0;
	private String workingCarNum="";//当前工作车辆的车牌号
	/**
	 * Built on the first find-car request and then reused, so the analogs list and listener set at
	 * creation stay; only cnum is replaced on each call.
	 */
	private HttpAction carRtsStatusHttpAction;
	/**
	 * Inflated again by each initSearchCarDlg call, so the main button's click always shows the
	 * dialog from the most recent registration.
	 */
	private View flameView ;    //寻车对话框
	/**
	 * Holds the window dialog built by initWindowDlg; both of its item buttons use the main window
	 * button as their loading button.
	 */
	private View windowFlameView;
	/**
	 * 百度手机地图定位
	 */
	private LocationClient mLocClient;
	/**
	 * Latest accepted phone fix; startLocation resets it to null, and goDeviceLatlng reports a
	 * missing phone position while it stays null.
	 */
	private BDLocation mobileBDlocation;
		
	@Override
	public void onCreate(final Context context) {
		// Both caches are created here, so register, lookup and refresh calls made before onCreate
		// would hit null maps.
		controlItems = new HashMap<String, ArrayList<ControlItem>>();
		statusMap = new HashMap<String, Long>();
		protocolManager = (ProtocolManager) getManager(context,
				ProtocolManager.class);
		equipManager = (EquipManager) getManager(context,
				EquipManager.class);
		accountManager = (AccountManager) getManager(context,AccountManager.class );
		configurationManager = (ConfigurationManager)getManager(context,ConfigurationManager.class);
      //定位....
		mlocation = 0;
		mapManager=(MapManager)getManager(context, MapManager.class);
		timerLocation = new Timer();
		
		// Default listener behind the no-argument and int refreshStatus overloads. Success feeds
		// the reply to refreshCarStatus as a non-control refresh, which replaces the cache. A map
		// failure is only logged. An error-code failure clears the working equipment's password
		// type and broadcasts REFRESH_CAR_STATUS_VIEW_ERR.
		refreshListener = new SocketActionListener() {

			@Override
			public void onSuccess(CommandType commandType, Map<String, Object> request) {
				Logger.i("刷新车辆状态返回数据："+commandType+request);
				refreshCarStatus(request,false);
			}

			@Override
			public void onFailed(int result, Map<String, Object> request) {
				Logger.i("刷新车辆状态返回数据："+request);
			}

			@Override
			public void onFailed(int errCode, int errorCode,String errMsg) {
				EquipEntry equip = equipManager.getWorkingEquip();
				if (equip != null) {
					// Only the in-memory entry is changed; the stored password type is not altered
					// through equipManager here.
					equip.setCtrlPwdType("");
				}
				
				context.sendBroadcast(new Intent(REFRESH_CAR_STATUS_VIEW_ERR));
			}			
		};
	}

	//保存设备返回的程序类型和软件类型
	private void checkWifiChange(String[] status) {
		EquipEntry equip = equipManager.getWorkingEquip();
		
		// status[0] is the id and status[1] the hex payload. For this id the payload is turned
		// into bytes, decoded to text with the platform default charset, and kept in shared
		// settings under equipId plus "_programe_type". refreshCarStatus calls this for every
		// reply entry, so entries with other ids pass through unchanged.
		if(status[0].equals("0117")){
			byte[] sts=ConvertUtils.hexStringToBytes(status[1]);
			String stNew=new String(sts);
			configurationManager.putShareString(equip.equipId + "_programe_type", stNew);
		}
		
		// Same decoding, stored under equipId plus "_software_type"; a later reply with this id
		// overwrites the earlier text.
		if(status[0].equals("0118")){
			byte[] sts=ConvertUtils.hexStringToBytes(status[1]);
			String ptNew=new String(sts);
			configurationManager.putShareString(equip.equipId + "_software_type", ptNew);
		}
		
	}
    
	/**
	 * Reads both version fields of the working equipment but returns true whatever they hold.
	 */
	public boolean judgeVersion(){
		EquipEntry equip = equipManager.getWorkingEquip();
		equip.getEquipMajorVersion();
		equip.getEquipMinorVersion();
		
		return true;
	}
	/**
	 * 通过状态获取控件
	 * @param key
	 * @return
	 */
	public ControlItem getControlItemByType(String key ) {
		// Returns only the first item registered under the type, or null when the type was never
		// registered or its list is empty.
		if(controlItems.containsKey(key)) {
			ArrayList<ControlItem> tempList = controlItems.get(key);
			if(tempList != null && tempList.size() > 0) {
				return tempList.get(0);
			}
		}
		return null;	
	}
	
	/**
	 * 注册当前正在做这个控制
	 * @param controlItem
	 */
	public void setRunningControl(ControlItem controlItem) {
		// Time and item are set together so that getRunningControl can expire the item.
		this.runningControlTime = System.currentTimeMillis();
		this.runningControl = controlItem;

	}

	/**
	 * 获取当前这个正在执行的控制
	 * @return
	 */
	public ControlItem getRunningControl() {
		//超过一分钟就让它表记为不是控制状态了
		if(runningControlTime + 1 * 60 *1000 < System.currentTimeMillis()) {
			// Clearing the field means direct reads of runningControl, as in refreshLocalStatus,
			// also see null after expiry. For example, set at t=0: a call at 60000 ms still
			// returns the item, and a call at 60001 ms returns null.
			runningControl = null;
		}
		return runningControl;
	}
	
	/**
	 * 获取当前状态
	 * @return
	 */
	public Map<String, Long> getStatus() {
		// Returns the live map, not a copy, so callers see later refreshes and any change they
		// make alters the cache.
		return statusMap;
	}
	
	public void setStatusMap(String key, Long value) {
		// Writes straight into the cache without a broadcast; call refreshLocalStatus to push the
		// value to the controls.
		statusMap.put(key,value);
	}

	public void refreshLocalStatus(){
		// The plain form broadcasts the cached status before updating the controls.
		refreshLocalStatus(true);
	}
	public void refreshLocalStatus(boolean sendBroadcast) {
		//发送广播
		if (sendBroadcast) {
			Intent intent = new Intent(REFRESH_CAR_STATUS_VIEW);
			// The live statusMap travels as a Serializable extra under
			// KEY_REFRESH_CAR_STATUS_DATA.
			intent.putExtra(KEY_REFRESH_CAR_STATUS_DATA, statusMap);
			context.sendBroadcast(intent);
		}
		// Walks every registered item. With a non-empty cache, an item whose control type has a
		// cached value gets onStatusChange with it, and the others stay as they are. With an empty
		// cache, every item is set back to status 1 and its loading spinner is dismissed.
		if (controlItems.size() > 0) {

			Log.i("tianyu", "**********CarStatusManager refreshLocalStatus**********");
			Iterator<ArrayList<ControlItem>> itr = controlItems.values()
					.iterator();

			while (itr.hasNext()) {
				ArrayList<ControlItem> controlList = itr.next();
				if (controlList != null) {
					for (ControlItem controlItem : controlList) {
						if (statusMap.size() > 0) {
							if (statusMap.containsKey(controlItem
									.getControlType())) {
								controlItem.onStatusChange(statusMap
										.get(controlItem.getControlType()));
							}
						} else {//没有车辆状态时还原所有控件
							controlItem.setStatus(1);
							if (controlItem.getButtonView() instanceof ControlButton) {
								// Find-car and window items wrap dialog buttons, so their spinner
								// sits on the loading button set at registration, which is the
								// main control button, not on their own view.
								if (controlItem.getControlType().equals(ParamsKeyConstant.FIND_CAR_STATUS)
										|| controlItem.getControlType().equals(
												ParamsKeyConstant.WINDOWS_STATUS)) {//没有车辆状态需要还原原始状态的，则只还原自己的			
									((ControlButton) controlItem
										.getLoadingBtn()).dismissLoading();
								} else {
									((ControlButton) controlItem.getButtonView())
											.dismissLoading();
								}
							} else if (controlItem.getLoadingBtn() instanceof ControlButton) {
								((ControlButton) controlItem.getLoadingBtn())
										.dismissLoading();
							}
						}
						
					//更新控制端控件的状态
					if(getRunningControl() != null){
						// After the status pass, an item with the same control type as the running
						// control shows its spinner again. This keeps a control that still awaits
						// its result loading, even after onStatusChange or the reset above;
						// controls older than a minute were already cleared by getRunningControl.
						if(runningControl.getControlType().equals(controlItem.getControlType())) {
							// Both the running item and this item must sit on ControlButtons, or
							// no spinner is shown.
							if(runningControl.getButtonView() instanceof ControlButton && controlItem.getButtonView() instanceof ControlButton){
								
								if (controlItem.getControlType().equals(ParamsKeyConstant.FIND_CAR_STATUS)
										|| controlItem.getControlType().equals(
												ParamsKeyConstant.WINDOWS_STATUS)) {
									((ControlButton) controlItem.getLoadingBtn()).showLoading();
								} else {
									((ControlButton) controlItem.getButtonView()).showLoading();
								}
							}
						}
					}
					}
				}
			}
		}
	}

	/**
	 * 刷新车辆状态,使用默认action
	 * @return
	 */
	public boolean refreshStatus() {
		// Resets the no-tip flag to 0 for the default refresh; the int overload stores the
		// caller's value instead.
		mNoTip = 0;
		return refreshStatus(refreshListener);
	}
	
	/**
	 * 刷新车辆状态,使用默认action并指定是否提示
	 * @param noTip
	 * @return
	 */
	public boolean refreshStatus(int noTip) {
		mNoTip = noTip;
		return refreshStatus(refreshListener);
	}
	
	/**
	 * 请求车辆状态，成功 则刷新状态
	 * @param listener
	 * @return
	 */
	public boolean refreshStatus(SocketActionListener listener) {
		// Returns false without sending when there is no working equipment or when neither the car
		// Wi-Fi nor the platform socket is open; otherwise it returns whatever getCarStatus
		// reports.
		boolean result = false;
		Log.i("tianyu", "**********开始刷新车辆状态**********");
		EquipEntry equip = equipManager.getWorkingEquip();
		if (equip == null) {
			Log.i("tianyu", "refreshStatus(SocketActionListener listener)当前无工作设备！");
		} else {
			if (!protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)
					&& !protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
				Log.i("tianyu", "refreshStatus(SocketActionListener listener)刷新状态时发现4G和WIFI都不通！");

			} else {
				// Ids asked for on every default refresh. Their values become the cache in
				// refreshCarStatus, and the device type entry also updates the stored real
				// version.
				List<String> idsList = new ArrayList<String>();
				idsList.add(ParamsKeyConstant.DOOR_STATUS);
				idsList.add(ParamsKeyConstant.DOOR_LOCK_STATUS);
				idsList.add(ParamsKeyConstant.WINDOWS_STATUS);
				idsList.add(ParamsKeyConstant.TRUNK_STATUS);
				idsList.add(ParamsKeyConstant.IGNITE_STATUS);
				idsList.add(ParamsKeyConstant.LOCK_STATUS);			
				idsList.add(ParamsKeyConstant.CTRL_PWD_STATUS);	
				
				idsList.add(ParamsKeyConstant.GET_DEVICE_TYPE);	
				
				result = getCarStatus(equip, idsList, listener);
			}
		}
		
		return result;
	}
	
	/**
	 * 读取车辆的控制密码类型
	 * @param callback
	 */
	public void requestEquipPasswordType(final EquipEntry equip, final Callback<EquipEntry> callback){
		// Asks only for the password type, with a one-off listener, so the reply never passes
		// through refreshCarStatus or touches statusMap.
		List<String> idsList = new ArrayList<String>();
		idsList.add(ParamsKeyConstant.CTRL_PWD_STATUS);	
		getCarStatus(equip, idsList, new SocketActionListener() {
			
			@Override
			public void onSuccess(CommandType commandType, Map<String, Object> request) {
				JSONArray statusList = (JSONArray) request.get(ParamsKeyConstant.KEY_CAR_STATUS_REQ_LIST);
				if (statusList != null && statusList.length() > 0) {
					try {
						for (int i = 0; i < statusList.length(); i++) {
							String[] status = statusList.getString(i).split("_");
							// Ids are compared upper-cased, and the first match wins. Its hex
							// value, as decimal text, is saved through equipManager and on the
							// passed entry, and the callback fires once with success.
							if(status[0].toUpperCase().equals(ParamsKeyConstant.CTRL_PWD_STATUS)){
								String ctrlPwdType = ConvertUtils.hexStringToHexNum(status[1]) + "";
								equipManager.alterPasswordType(equip.equipId, ctrlPwdType);
								equip.setCtrlPwdType(ctrlPwdType);
								callback.notify(equip, true);
								return;
							}
						}
					} catch (JSONException e1) {
						Logger.e(e1);
					}
				}	
				// Reached when the list is missing or empty, holds no matching id, or a JSON read
				// fails.
				callback.notify("没有获得密码类型", false);
			}
			
			@Override
			public void onFailed(int result, int errorCount, String msg) {
				callback.notify(msg, false);
			}
		});
	}
	
	/**
	 * 读取车辆版本号
	 * @param equip
	 * @param callback
	 */
	public void requestEquipVersion(final EquipEntry equip, final Callback<EquipEntry> callback){
		List<String> idsList = new ArrayList<String>();
		idsList.add(ParamsKeyConstant.GET_DEVICE_TYPE_NEW);	
		idsList.add(ParamsKeyConstant.GET_DEVICE_TYPE);	
		idsList.add(ParamsKeyConstant.GET_PROGRAM_TYPE);

		// The loading view is shown before sending and dismissed in each of the two callbacks
		// below.
		BaseApplication.getApplication().getCurrentActivity().showLoading();
		
		getCarStatus(equip, idsList, new SocketActionListener() {
			
			@Override
			public void onSuccess(CommandType commandType, Map<String, Object> request) {
				BaseApplication.getApplication().getCurrentActivity().dismissLoading();
				
				JSONArray statusList = (JSONArray) request.get(ParamsKeyConstant.KEY_CAR_STATUS_REQ_LIST);
				Map<String, Long> typeMap = new HashMap<String, Long>();
				if (statusList != null && statusList.length() > 0) {
					try {
						for (int i = 0; i < statusList.length(); i++) {
							String[] status = statusList.getString(i).split("_");				
							// Every entry goes into a local map keyed by the upper-cased id, so a
							// repeated id keeps its last value.
							typeMap.put(status[0].toUpperCase(), ConvertUtils.hexStringToHexNum(status[1]));					
						}

						//设置软件实际版本号
						if(typeMap.containsKey(ParamsKeyConstant.GET_DEVICE_TYPE)){
							// The real version is updated, stored and in memory, whenever the
							// device type id is in the reply.
							equipManager.alterRealVersion(equip.equipId, typeMap.get(ParamsKeyConstant.GET_DEVICE_TYPE));
							equip.softRealVersion = typeMap.get(ParamsKeyConstant.GET_DEVICE_TYPE);
						}

						// New version and program type are saved only when both ids are present;
						// one alone changes nothing.
						if(typeMap.containsKey(ParamsKeyConstant.GET_PROGRAM_TYPE) && typeMap.containsKey(ParamsKeyConstant.GET_DEVICE_TYPE_NEW)) {
							equipManager.alterNewVersion(equip.equipId, typeMap.get(ParamsKeyConstant.GET_PROGRAM_TYPE),
								typeMap.get(ParamsKeyConstant.GET_DEVICE_TYPE_NEW));
							
							equip.softNewRealVersion = typeMap.get(ParamsKeyConstant.GET_DEVICE_TYPE_NEW);
							equip.programType = typeMap.get(ParamsKeyConstant.GET_PROGRAM_TYPE);
						}							
					} catch (JSONException e) {
						Logger.e(e);
					}
				}
				// Success is reported even when the list was empty or parsing failed, leaving the
				// entry's versions as they were.
				callback.notify(equip, true);
			}

			@Override
			public void onFailed(int result, int errorCount, String msg) {
				BaseApplication.getApplication().getCurrentActivity().dismissLoading();
				callback.notify(msg, false);
			}
		});
	}
	
	/**
	 * 读取车辆状态
	 * @param equip
	 * @param idsList
	 * @param listener
	 * @return
	 */
	private boolean getCarStatus(EquipEntry equip, List<String> idsList, SocketActionListener listener){
		boolean result = false;
		AccountEntry accountEntry = accountManager.getAccountEntry();
		SocketType socketType = SocketType.PLATFORM_SOCKET;

		// Car Wi-Fi is chosen when open. Otherwise the platform socket is used without an open
		// check here; refreshStatus checks before calling, but the two request methods above do
		// not.
		if (protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {// 优先用WIFI
			socketType = SocketType.CAR_WIFI_SOCKET;
		}
		SocketAction socketAction = null;
		// Accredited equipment uses the auth form of the status command; the parameters sent are
		// the same for both.
		if (equip.isAccredit()) {
			socketAction = new SocketAction(
					BaseApplication.getApplication(),
					CommandType.CAR_STATUS_REQUEST_AUTH, socketType);
		} else {
			socketAction = new SocketAction(
					BaseApplication.getApplication(),
					CommandType.CAR_STATUS_REQUEST, socketType);
		}
		socketAction.addParam(ParamsKeyConstant.KEY_USER_NAME,
				accountEntry.userName);
		socketAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID,
				equip.equipId);
		socketAction.addParam(ParamsKeyConstant.KEY_CAR_NUM,
				equip.carNum);
		socketAction.addParam(
				ParamsKeyConstant.KEY_CAR_STATUS_REQ_LIST,
				idsList);
		socketAction.addParam(ParamsKeyConstant.KEY_UUID,accountEntry.uuid);
		socketAction.setTimeout(30 * 1000);
		socketAction.setSocketActionListener(listener);
		// Returns only the submit outcome; the status itself arrives later through the listener,
		// which waits up to 30 s.
		result = protocolManager.submit(socketAction);	
		
		return result;
	}

	/**
	 * 注册自定义控件
	 * 
	 * @param btn
	 * @param type
	 * @param status
	 *            目前 status 只在：
	 *            CommandType.IGNITE_CAR
	 *            CommandType.FLAME_CAR
	 *            CommandType.WORM_CAR
	 *            这几种中用到
	 */
	public ControlItem registerControlItem(View btn, CommandType type, int status) {
		ControlItem tempItem = null;
		// 按钮可能刚换了控件：先清掉上一个控件留下的状态文字
		if (btn instanceof ControlButton) {
			((ControlButton) btn).setStatusText("");
		}
		// Maps each supported command to its item class, and the window and search-car commands
		// also build their dialogs. Any other command returns null and registers nothing.
		switch (type) {
		case IGNITE_CAR:
			tempItem = new EngineItem(btn, status);
			break;
		case FLAME_CAR:
			tempItem = new OneKeyEngineItem(btn, status);
			break;
		case CAR_STATUS_REQUEST:
			tempItem = new CtrlDoorItem(btn);
			break;
		case CAR_DOOR_LOCK_DATA:
			tempItem = new CtrlDoorLockItem(btn);
			break;
		case CAR_WINDOWS_DATA:
			tempItem = initWindowDlg(btn);
			break;
		case CAR_TRUNK_DATA:
			tempItem = new CtrlTrunkItem(btn);
			break;
		case SEARCH_MY_CAR:
			tempItem = initSearchCarDlg(btn);
			break;
		case WORM_CAR:
			tempItem = new OneKeyWarmCarItem(btn, status);
			break;
		case CAR_POWER_ON:
			tempItem = new CarElectricityItem(btn);
			break;
		case SET_CAR:
			tempItem = new CtrlCarLockItem(btn);
			break;
			
		default:
			break;
		}

		if (tempItem == null) {
			return null;
		}

		// Lists are created on first use for each control type, so a type key exists only after
		// its first registration.
		if (!controlItems.containsKey(tempItem.getControlType())) {
			controlItems.put(tempItem.getControlType(),
					new ArrayList<ControlItem>());
		}
				
		//同一按钮类型只保留最新注册的控件
		if(tempItem.getButtonView() instanceof ControlButton) {
			// For a ControlButton view, any item of this control type whose button has the same
			// button type is destroyed and dropped, and the new item is appended; items with other
			// button types stay. For example, with items of button types 1 and 2 registered, a new
			// type-2 registration leaves the old type-1 item plus the new one.
			int addType = ((ControlButton)tempItem.getButtonView()).getType();
			// Works on a copy because the live list is cleared and refilled during the loop.
			ArrayList<ControlItem> tempList = new ArrayList<ControlItem>(controlItems.get(tempItem.getControlType()));
			controlItems.get(tempItem.getControlType()).clear();
			for(ControlItem itemTemp : tempList) {
				if(itemTemp != null) {
					// Assumes every stored item's button view is a ControlButton, since it is cast
					// without a check.
					if(((ControlButton)itemTemp.getButtonView()).getType() == addType) {
						itemTemp.onDestroy();
					} else {
						controlItems.get(tempItem.getControlType()).add(itemTemp);
					}				
				}
			}
			tempList.clear();
			controlItems.get(tempItem.getControlType()).add(tempItem);
		} else {
			// For other views the new item is stored only if the type has no item yet; otherwise
			// it is still returned but gets no status updates.
			if(controlItems.get(tempItem.getControlType()).size() == 0) {
				controlItems.get(tempItem.getControlType()).add(tempItem);
			}
		}

		
		return tempItem;
	}
	
	/**
	 * 所有在页面销毁的onDestroy内都应该有此方法：注销自定义控件
	 * @param key  -> ControlItem.getControlType() 必须用此获取否则反注册不成功
	 * @param addType -> ControlButton.getType()
	 */
	public void unregisterControlItem(String key , int addType) {
		// Same filter as registration: items whose button type equals addType are destroyed and
		// removed, and the rest stay. A key with no list does nothing.
		if(controlItems.containsKey(key)){	
			ArrayList<ControlItem> tempList = new ArrayList<ControlItem>(controlItems.get(key));
			controlItems.get(key).clear();
			for(ControlItem itemTemp : tempList) {
				if(itemTemp != null) {
					if(((ControlButton)itemTemp.getButtonView()).getType() == addType) {
						itemTemp.onDestroy();
					} else {
						controlItems.get(key).add(itemTemp);
					}				
				}
			}
			tempList.clear();
		}
	}

	/**
	 * 按控制类型获取已注册的控件列表
	 * @param cmd
	 * @return
	 */
	public ArrayList<ControlItem> getControls(String cmd) {
		// Returns the live list, or null for a type never registered.
		return controlItems.get(cmd);
	}
	
	/**
	 * 注册自定义控件
	 * 
	 * @param btn
	 * @param type
	 */
	public ControlItem registerControlItem(View btn, CommandType type) {
		// Uses status 0 for the commands whose item takes a status.
		return registerControlItem(btn, type, 0);
	}

	@Override
	public void onDestroy() {
		if (timerLocation != null) {
			// Only the location timer is cancelled here.
			timerLocation.cancel();
		}
	}

	/**
	 * 初始化寻车弹出界面
	 * @param ctrlBtn
	 */
	private CtrlSearchCarItem initSearchCarDlg(final View ctrlBtn) {
		// A click opens the search dialog when there is working equipment and shows the guest hint
		// otherwise; quick repeat clicks are ignored by CheckUtils.
		ctrlBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CheckUtils.isFastDoubleClick()) {
					//看看有没有车
					
					if (equipManager.getWorkingEquip() != null) {
						BaseApplication.getApplication().getCurrentActivity().showCustomDialog(flameView);
						CheckUtils.clearFastDoubleClickTime();
					} else {
						AppUtils.showToastInfo(BaseApplication.getApplication(),
								BaseApplication.getApplication()
										.getString(R.string.hint_guest_cannot_do_this));
					}
				}
			}
		});
		// findViewById on the view's own id returns the view itself, so this cast only works when
		// the registered view is a ControlButton.
		ControlButton btn = (ControlButton)ctrlBtn.findViewById(ctrlBtn.getId());
		btn.setText("寻车");
		btn.setIcon(R.drawable.ic_control_item_xunche);
		btn.setBackground(R.drawable.ic_btn_3_off);
		
		flameView = View.inflate(context, R.layout.view_control_search_car_dlg, null);
		Button guest = (Button) flameView	.findViewById(R.id.btn_search_car_status_center_mode_2);
		guest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The second dialog button starts the find-car flow: HTTP car position, then phone
				// location, then the navigation broadcast.
				getDrivingData();
			}
		});
		
		// The item wraps the first dialog button, and the main button becomes its loading button,
		// which refreshLocalStatus uses for the spinner.
		CtrlSearchCarItem tempItem = new CtrlSearchCarItem(flameView.findViewById(R.id.btn_search_car_status_center_mode_1));
		tempItem.setLoadingBtn(ctrlBtn);
		
		return tempItem;
		
	}
	
	/**
	 * 获取车辆实时轨迹信息
	 */
	private void getDrivingData() {

		// A missing equipment and an empty plate number both show the guest hint and send nothing.
		if (equipManager.getWorkingEquip() == null) {
			AppUtils.showToastInfo(
					BaseApplication.getApplication(),
					BaseApplication.getApplication().getString(
							R.string.hint_guest_cannot_do_this));
		} else {
			workingCarNum = equipManager.getWorkingEquip().carNum;
			if (TextUtils.isEmpty(workingCarNum)) {
				AppUtils.showToastInfo(BaseApplication
						.getApplication(), BaseApplication.getApplication().getString(R.string.hint_guest_cannot_do_this));
			} else {
				submitCarRtsStatusHttp(workingCarNum);
			}
		}

	}
	
	private void submitCarRtsStatusHttp(String carNum){
		if(carRtsStatusHttpAction == null){
			carRtsStatusHttpAction = new HttpAction(HttpMethodType.GET_RTS_STATUS);
			carRtsStatusHttpAction.putParam("analogs",TRJ_PARAMS);
			carRtsStatusHttpAction.setActionListener(carRtsStatusActionListener);			
		}		
		carRtsStatusHttpAction.putParam("cnum", carNum);
		// The loading view is shown here and dismissed on the failure paths of the listener and
		// goDeviceLatlng.
		BaseApplication.getApplication().getCurrentActivity().showLoading();
		protocolManager.submit(carRtsStatusHttpAction);
	}
	/**
	 * Comma-separated ids sent as the analogs parameter; getGpsByCarRtsStatusItems reads the 0003
	 * and 0002 entries of the reply as latitude and longitude.
	 */
	private static final String TRJ_PARAMS = "0002,0003,0005,0006,0007,0009,0010,4013";
	
	private ActionListener<ArrayList<CarRtsStatusEntry>> carRtsStatusActionListener = new ActionListener<ArrayList<CarRtsStatusEntry>>() {
		
		@Override
		public void onSuccess(ArrayList<CarRtsStatusEntry> result) {
			Logger.d("carRtsStatusActionListener-->onSuccess:");
			// An empty or null reply ends the flow with the no-car-position toast.
			if(result == null || result.size() < 1){
				Logger.d("result: null");
				BaseApplication.getApplication().getCurrentActivity().dismissLoading();
				showToast("未获取到车辆位置");
				return;
			}
			
			try{
				GpsEntry gpsEntry = getGpsByCarRtsStatusItems(result);
				// Coordinates must pass isGpsValid first, so the Double conversions below only see
				// numeric strings in range.
				if(gpsEntry == null || !CarStatusManager.isGpsValid(gpsEntry.lat, gpsEntry.lng)){
					BaseApplication.getApplication().getCurrentActivity().dismissLoading();
					showToast("未获取到车辆位置");
					return;
				}
				
				double lat = Double.valueOf(gpsEntry.lat);
				double lng = Double.valueOf(gpsEntry.lng);
				LatLng device = new LatLng(lat, lng);
				
				//定位.... 
				startLocation(device);
			}catch(Exception e){
				// Exceptions after validation are only logged; the loading view stays as it is.
				Logger.e(e);
			}						
		}
		
		@Override
		public void onFailure(int resultCode, String error) {
			BaseApplication.getApplication().getCurrentActivity().dismissLoading();
			Logger.d("carRtsStatusActionListener-->onFailure:code-"+resultCode+",error-"+error);	
			showToast("未获取到车辆位置");
		}
	};
	private void startLocation(final LatLng device){
		if(equipManager.getWorkingEquip() != null){										
			// 已取消的Timer无法再次调度，每次定位使用新的Timer
			timerLocation.cancel();
			timerLocation = new Timer();
			// Clearing the previous phone fix keeps an older position from being sent for this
			// request.
			mobileBDlocation = null;
			mLocClient = new LocationClient(context);
			// Whether the GPS provider is on decides which fix type the listener takes as final.
			boolean gps = ((LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE))
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			Logger.i("loc gps:" + gps);
	
			mLocClient.setLocOption(getDefaultLocationClientOption());
	
			mLocClient.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation location) {
					if (location == null)
						return;
					if (location.getLocType() == BDLocation.TypeServerError)
						return;
					Logger.i("loc getLocType:" + location.getLocType());
	
					// With GPS on, only a GPS fix ends the request at once; a network fix is just
					// remembered, so the five-second fallback still has a phone position. With GPS
					// off, the first network fix ends it.
					if (gps) {
						 
						if (location.getLocType() == BDLocation.TypeGpsLocation) {
							mobileBDlocation = location;								
							Logger.i("loc gps getLatitude:"
									+ mobileBDlocation.getLatitude());
							Logger.i("loc gps getLongitude:"
									+ mobileBDlocation.getLongitude());
							goDeviceLatlng(device);
							//停定位
							mLocClient.stop();
							// Cancelling the timer keeps the fallback task from sending a second
							// navigation broadcast.
							timerLocation.cancel();
						}else {
							if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
								mobileBDlocation = location;
							}
						}
	
					} else {
						
						if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
							mobileBDlocation = location;								
							Logger.i("loc getLatitude:"
									+ mobileBDlocation.getLatitude());
							Logger.i("loc getLongitude:"
									+ mobileBDlocation.getLongitude());
							goDeviceLatlng(device);
							//停定位
							mLocClient.stop();
							timerLocation.cancel();
						} 
					}
				}
			});
			if (mLocClient != null && !mLocClient.isStarted()) {
				mLocClient.start();
			}		
	
			// Fallback after 5000 ms: navigates with whatever fix was kept, which may be none,
			// then stops the client.
			TimerTask locatonTask = new TimerTask() {
	
				@Override
				public void run() {
					goDeviceLatlng(device);
					//停定位
					mLocClient.stop();
					timerLocation.cancel();
				}
			};
			timerLocation.schedule(locatonTask, 5 * 1000);
		}else {
			AppUtils.showToastInfo(BaseApplication.getApplication(),BaseApplication.getApplication().getString(R.string.hint_guest_cannot_do_this));
		}
	}
	/**
	 * Builds a new option set on every call: high accuracy, a one-second scan span, cache
	 * disabled, and address and POI results requested.
	 */
	public LocationClientOption getDefaultLocationClientOption() {

		LocationClientOption mOption = null;
		if (mOption == null) {
			mOption = new LocationClientOption();
			mOption.disableCache(true);// 禁止启用缓存定位
			mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式为高精度
			mOption.setCoorType("bd09ll");
			mOption.setScanSpan(1000);// 设置发起定位请求的间隔
			mOption.setIsNeedAddress(true);// 设置需要地址信息
			mOption.setIsNeedLocationDescribe(true);// 设置需要地址描述
			mOption.setNeedDeviceDirect(false);// 设置不需要设备方向结果
			mOption.setLocationNotify(false);// 设置GPS有效时不按固定频率输出GPS结果
			mOption.setIgnoreKillProcess(true);// 设置stop时不杀死定位进程
			mOption.setIsNeedLocationDescribe(true);// 设置需要位置语义化结果
			mOption.setIsNeedLocationPoiList(true);// 设置需要POI结果
			mOption.SetIgnoreCacheException(false);// 设置收集CRASH信息
		}
		return mOption;
	}
	
	/**
	 * 获取地理位置信息包装类
	 * @param itemList 0003纬度，0002经度
	 * @return
	 */
	private GpsEntry getGpsByCarRtsStatusItems(ArrayList<CarRtsStatusEntry> itemList){
		// For each key the last entry wins, and the timestamp comes from the longitude entry. A
		// key absent from the reply leaves that field at GpsEntry's default.
		try{
			GpsEntry gps = new GpsEntry();
			for(CarRtsStatusEntry model : itemList){
				if(model.key.equals("0003")){
					gps.lat = model.value;
				}else if(model.key.equals("0002")){
					gps.lng = model.value;
					gps.timeStamp = model.collectTime;
				}
			}
			return gps;
		}catch(Exception e){
			return null;
		}	
	}
	
	/**
	 * 校验经纬度是否有效
	 * @param latString
	 * @param lngString
	 * @return
	 */
	public static boolean isGpsValid(String latString,String lngString){
		boolean isValid = false;
		try{
			double lat = Double.valueOf(latString);
			double lng = Double.valueOf(lngString);
			
			//去掉坐标为0的位置点
			if(lat < 90 && lat > 0 && lng <= 180 && lng > 0){
				isValid =  true;
			}	
		}catch(Exception e){
		}				
		return isValid;
	}

	/**
	 * 地图数据已经准备好 开始跳转map
	 */
	private void goDeviceLatlng(LatLng device) {
		// The phone fix is checked first, so when both positions are missing only the phone
		// message is shown.
		if (mobileBDlocation == null) {
			BaseApplication.getApplication().getCurrentActivity().dismissLoading();
			showToast("未获取到手机位置");
			return;
		}else if (device == null){
			BaseApplication.getApplication().getCurrentActivity().dismissLoading();

			showToast("未获取到车辆位置");
			return;
		} else {

			LatLng phoneLatLng = new LatLng(mobileBDlocation.getLatitude(),
					mobileBDlocation.getLongitude());

			// Carries four doubles, phone and car latitude and longitude; this path does not
			// dismiss the loading view.
			Intent intent = new Intent(NAVIGATION_CAR_ACTION);
			intent.putExtra("phonelat", phoneLatLng.latitude);
			intent.putExtra("phonelng", phoneLatLng.longitude);
			intent.putExtra("poslat", device.latitude);
			intent.putExtra("poslng", device.longitude);
			context.sendBroadcast(intent);

		}

	}
	/**
	 * 初始化窗户界面
	 * @param ctrlBtn
	 */
	private CtrlWindowItem initWindowDlg(final View ctrlBtn) {
		
		// The main window button only shows a toast: the cannot-use hint with equipment and the
		// guest hint without. The window dialog built below is never shown by this click.
		ctrlBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EquipEntry equip = equipManager.getWorkingEquip();
				if (equip != null) {	
					AppUtils.showToastInfo(
							BaseApplication.getApplication(),
							context.getString(R.string.hint_cannot_use));
				} else {
					AppUtils.showToastInfo(BaseApplication.getApplication(),
							BaseApplication.getApplication()
									.getString(R.string.hint_guest_cannot_do_this));
				}
			}
		});
		ControlButton btn = (ControlButton)ctrlBtn.findViewById(ctrlBtn.getId());
		btn.setText("车窗");
		btn.setIcon(R.drawable.ic_control_item_chechuang);
		btn.setBackground(R.drawable.ic_btn_1_off);
		
		// Two items wrap the dialog's buttons, with setTpye 1 and 0, and both use the main button
		// as loading button; only the first is returned and so registered.
		windowFlameView = View.inflate(context, R.layout.view_control_window_dlg, null);
		CtrlWindowItem ctrlOpenWindowItem = new CtrlWindowItem(windowFlameView.findViewById(R.id.btn_window_status_center_mode_1));
		ctrlOpenWindowItem.setTpye(1);
		ctrlOpenWindowItem.setLoadingBtn(ctrlBtn);
		CtrlWindowItem ctrlCloseWindowItem = new CtrlWindowItem(windowFlameView.findViewById(R.id.btn_window_status_center_mode_2));
		ctrlCloseWindowItem.setTpye(0);
		ctrlCloseWindowItem.setLoadingBtn(ctrlBtn);
		return ctrlOpenWindowItem;
		
		 
	}
	
	/**
	 * 处理返回的车辆状态并刷新界面
	 * 
	 * @param params
	 *            带状态列表的返回数据
	 * @param ifControl
	 *            是否由控制按钮触发的刷新
	 */
	public void refreshCarStatus(Map<String, Object> params,boolean ifControl) {
		//如果不是main apk的请求
		if (!"com.velsabex.c1952d.chery".equals(getCurProcessName(context))) {
			// Only the process whose name equals the main package handles replies; any other
			// returns without touching the cache.
			return;
		}
		//如果当前用户是游客，那么不进入
		if (equipManager.getWorkingEquip() == null
				|| equipManager.getWorkingEquip().equals("")) {
			return;
		}

		// A reply without a status list changes nothing.
		if (params == null || !params.containsKey(ParamsKeyConstant.KEY_CAR_STATUS_REQ_LIST)) {
			return;
		}


		try {
			// The control gate and the fix-mode and hood flags are reset first, and are set again
			// below only if this reply carries those ids.
			CarStatusFragment.forbidControl = false;
			configurationManager.putShareBoolean(
					"have_fix_mode"
							+ equipManager.getWorkingEquip().equipId, false);
			configurationManager.putShareBoolean(
					"car_hood_open"
							+ equipManager.getWorkingEquip().equipId, false);
			JSONArray statusList = (JSONArray) params
					.get(ParamsKeyConstant.KEY_CAR_STATUS_REQ_LIST);

			// A control-triggered reply merges into the cache; any other refresh replaces it, so
			// ids missing from the reply disappear.
			if (!ifControl) {
				statusMap.clear();
			}
			if (statusList != null && statusList.length() > 0) {

				for (int i = 0; i < statusList.length(); i++) {
					String[] status = statusList.getString(i).split("_");
					checkWifiChange(status);
					statusMap.put(status[0].toUpperCase(), ConvertUtils
							.hexStringToHexNum(status[1]));

					// For these two ids the generic value is replaced: the two listed payloads
					// store -999999, and any other payload stores the base-16 value of the raw
					// string.
					if (status[0].equals("0050")	|| status[0].equals("0051")) {
						// 先移除值
						statusMap.remove(status[0]);
						if("FFFFFFFF".equals(status[1]) || "000000FF".equals(status[1])){
							// 温度无效时记为未知
							statusMap.put(status[0], -999999L);
						}else{
							// For example, "0000001A" is stored as 26.
							long outTemperatureData = Long.valueOf(status[1], 16);
							statusMap.put(status[0], outTemperatureData);
						}					
					}
				}

				// Find-car status is set to 0 on every reply that has entries, so find-car items
				// always receive a value.
				statusMap.put(ParamsKeyConstant.FIND_CAR_STATUS, (long) 0);

			}
			
			//刷新软件版本号
			EquipEntry equip = equipManager.getWorkingEquip();
			// For a control reply, the cached device type may come from an earlier refresh, since
			// the cache was not cleared.
			if(statusMap != null && statusMap.containsKey(ParamsKeyConstant.GET_DEVICE_TYPE) && equip != null) {
				equipManager.alterRealVersion(equip.equipId, statusMap.get(ParamsKeyConstant.GET_DEVICE_TYPE));
			}
			
			//刷新密码控制密码类型
			if(!ifControl && statusMap != null && statusMap.containsKey(ParamsKeyConstant.CTRL_PWD_STATUS) && equip != null) {
				// The password type is saved only on non-control refreshes, as the decimal text of
				// the cached number.
				equipManager.alterPasswordType(equip.equipId, statusMap.get(ParamsKeyConstant.CTRL_PWD_STATUS).toString());
			}
			
			// The presence of this id turns fix mode on. A value of 0 allows control, and any
			// other value sets forbidControl.
			if(statusMap != null && statusMap.containsKey(ParamsKeyConstant.Get_REPAIR_TYPE) && equip != null){
					configurationManager.putShareBoolean("have_fix_mode"	+ equip.equipId, true);
					if(statusMap.get(ParamsKeyConstant.Get_REPAIR_TYPE)== 0){
					CarStatusFragment.forbidControl = false;
				}else{
					CarStatusFragment.forbidControl = true;
				}
		}
		
			if(statusMap != null && statusMap.containsKey(ParamsKeyConstant.HOOP_OPEN) && equip != null){
				// A value of 1 sets the hood flag for this equipment; any other value clears it.
				if(statusMap.get(ParamsKeyConstant.HOOP_OPEN) == 1 ){
					configurationManager.putShareBoolean("car_hood_open"
							+ equip.equipId, true);
				}else {
					configurationManager.putShareBoolean("car_hood_open"
							+ equip.equipId, false);
				}
			}
			
			// A pending key build waits for a status reply while the car Wi-Fi socket is open. The
			// flag is cleared before buildKey, so the build runs only once.
			boolean if_desk_key = configurationManager.getShareBoolean(
					"wait2BuildKey", false);
			if (if_desk_key) {
				boolean connect_status = protocolManager
						.isOpen(SocketType.CAR_WIFI_SOCKET);
				if (connect_status) {
					configurationManager.putShareBoolean(
							"wait2BuildKey", false);
					equipManager.buildKey();
				}
			}
			
			// Sent before the controls are updated; refreshLocalStatus then also broadcasts
			// REFRESH_CAR_STATUS_VIEW with the cache.
			Intent intent = new Intent(REFRESH_CAR_STATUS_VIEW_NET);
			intent.putExtra(IF_BTN_CONTROL_REFRESH, ifControl);
			context.sendBroadcast(intent);
				
			refreshLocalStatus();

			} catch (JSONException e) {
				// A JSON read failure stops the loop partway, leaving the cache partly updated and
				// sending neither broadcast.
				Logger.e(e);
			}
		}

}
