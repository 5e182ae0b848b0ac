/*
 * Shows the user's bound devices in a pull-to-refresh swipe list and runs the actions offered on
 * each row. On start it loads entries from EquipManager and sends one HTTP info request per usable
 * entry, merging the returned version fields into the adapter rows. Swipe actions store the chosen
 * entry and tag in shared fields, then open authorization screens, set the default car, or start
 * unbinding. Unbinding needs a confirm dialog and an SMS code check, then a platform socket
 * command. An unbind-complete broadcast reloads the list.
 */
package com.velsabex.c1952d.chery.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullRefreshSwipeListview;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.SwipeListView;
import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.database.DatabaseHelper;
import com.velsabex.c1952d.chery.database.EquipDB;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.broadcast.UnbindDeviceBroadcast;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.CarStatusManager;
import com.velsabex.c1952d.chery.logic.manager.CommonStayManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.logic.manager.PwdManager;
import com.velsabex.c1952d.chery.logic.manager.SmsVerifyManager;
import com.velsabex.c1952d.chery.ui.adapter.DeviceAdapter;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.dialog.ListDialog;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.ImageButtonItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.thread.Callback;

import java.util.ArrayList;

/**
 * 设备管理activity
 */
public class DeviceManageActivity extends TemplateActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,PullToRefreshBase.OnRefreshListener<SwipeListView> {
	
	/**
	 * Passed to redirectForResult for the bind screen; onActivityResult reloads the list when it
	 * gets this value, 2.
	 */
	private static final int BIND_REQUEST_CODE = 2;

	private PullRefreshSwipeListview deviceList;
	/**
	 * Its list is the one getExtraInfo edits in place when version info arrives.
	 */
	private DeviceAdapter deviceAdapter;

	/**
	 * Entry picked by the last tap or swipe; asynchronous callbacks read it, and unBindEquip sets
	 * it to null once the unbind command is sent.
	 */
	private EquipEntry currentEquipEntry;
	private EquipManager equipManager;
	private CarStatusManager carStatusManager;
	private ProtocolManager protocolManager;
	private AccountManager accountManager;
	private SmsVerifyManager smsVerificationManager;
	private CommonStayManager commonStayManager;

	private Button btnSendMSG;
	private ListDialog listDialog;
	/**
	 * Gate for requesting an SMS code; it is false while the 60-second countdown runs, and
	 * mVerifyTimer sets it back to true at zero.
	 */
	private boolean isCanSendMsg;
	/**
	 * The callback in redirectExecute compares this with its own tag, so a late reply acts only if
	 * the user has not picked another action since.
	 */
	private String clickFlag = "";//区分点击 授权 解绑 查看授权列表 设置当前用车
	/**
	 * Guide panel shown once per installed app version from onResume and closed by its own button.
	 */
	private View guardView;
	/**
	 * Preference key holding the app version for which the guide was last shown.
	 */
	public final String SW_VERSION="swVerison";
	/**
	 * Reloads the device list from the server each time the unbind-complete action is received.
	 */
	private UnbindDeviceBroadcast unbindDeviceBroadcast=new UnbindDeviceBroadcast(this) {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_manager);

		mTitleBar.setTitle(R.string.message_device_title);
		mTitleBar.addItem(new BackItem(this),TitleBar.SIDE_TYPE.LEFT);
		mTitleBar.addItem(new ImageButtonItem(this,
				R.drawable.ic_device_manage_add, new View.OnClickListener() {
					@Override
					public void onClick(View view) {//添加设备
						redirectForResult(BindNewDeviceActivity.class,
								BIND_REQUEST_CODE);
					}
				}),TitleBar.SIDE_TYPE.RIGHT);

		// Sending an SMS code is allowed until the first countdown starts.
		isCanSendMsg = true;

		equipManager = (EquipManager) getManager(EquipManager.class);
		protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
		carStatusManager = (CarStatusManager) getManager(CarStatusManager.class);
		accountManager = (AccountManager) getManager(AccountManager.class);
		smsVerificationManager = (SmsVerifyManager) getManager(SmsVerifyManager.class);
		commonStayManager = (CommonStayManager) getManager(CommonStayManager.class);
		deviceAdapter = new DeviceAdapter(this);
		deviceList = (PullRefreshSwipeListview) findViewById(R.id.device_list);
		deviceList.setOnItemClickListener(this);
		deviceList.setOnRefreshListener(this);
		deviceList.setAdapter(deviceAdapter);
		// Starts with every row's swipe menu closed.
		deviceList.hiddenRight();
		deviceList.getRefreshableView().setSwipeRightId(R.id.swipe_right);

		// Unregistered in both finish and onDestroy, each wrapped in try/catch, because a second
		// unregister of the same receiver throws.
		registerReceiver(unbindDeviceBroadcast,new IntentFilter("com.velsabex.c1952d.chery.logic.manager.UNBIND_DEVICE_COMPLETE"));

		// Uses the manager's current entries, so info requests go out once per screen creation and
		// again after a bind result.
		getExtraInfo();
		// Inflated without a parent because it is shown through showCustomDialog rather than
		// placed in the layout.
		guardView=LayoutInflater.from(this).inflate(R.layout.view_device_guard_dlg,null);
		guardView.setOnClickListener(this);
		guardView.findViewById(R.id.btn_device_first).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads local entries and rebinds the adapter each time the screen returns to the
		// foreground, so rows match the manager's list.
		equipManager.refreshEquips();
		deviceAdapter.setList(equipManager.getEquipEntries());
		PackageInfo pi= null;
		try {
			pi = getPackageManager()
					.getPackageInfo(getPackageName(),0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version=pi.versionName;
		ConfigurationManager configurationManager= (ConfigurationManager) getManager(ConfigurationManager.class);
		// The default is an empty string, so on first run the stored value never equals the
		// installed version and the guide appears.
		String oldVersion=configurationManager.getShareString(SW_VERSION,"");
		if(!version.equals(oldVersion)){
			// The new version is saved before the guide is shown, so a stored "1.0" with "1.1"
			// installed shows the guide once and then no more until the next version.
			configurationManager.putShareString(SW_VERSION,version);
			// show guard
			mApp.getCurrentActivity().showCustomDialog(guardView,true);
		}
	}

	/**
	 * For each entry that is non-null and not locked, sends one GET_EQUIP_INFO request with car
	 * number and equip id. On success it copies upVersion, softType and softVersion into the
	 * matching adapter row and saves them through alterVersion. Failures are ignored.
	 */
	private void getExtraInfo(){
		ArrayList<EquipEntry> equipEntries= equipManager.getEquipEntries();
		HttpAction action;
		for(EquipEntry equip:equipEntries){
			// Entries being unbound are locked by unBindEquip, so they get no info request.
			if(equip==null||equip.isLocked()){
				continue;
			}
			action = new HttpAction(HttpMethodType.GET_EQUIP_INFO);
			action.putParam("cnum", equip.carNum);
			action.putParam("eid", equip.equipId);
			action.setActionListener(new ActionListener<EquipEntry>() {

				@Override
				public void onSuccess(EquipEntry result) {
					if(result!=null) {
						ArrayList<EquipEntry> entryArrayList=deviceAdapter.getList();
						// Matches on equipId and updates only the first match; if none matches,
						// the rows stay unchanged but the manager still saves the versions.
						for (EquipEntry e : entryArrayList) {
							if (e.equipId.equals(result.equipId)) {
								e.upVersion=result.upVersion;
								e.softType=result.softType;
								e.softVersion=result.softVersion;
								break;
							}
						}
						deviceAdapter.notifyDataSetChanged();
						equipManager.alterVersion(result.equipId,result.softType,result.softVersion,result.upVersion);
					}
				}

				@Override
				public void onFailure(int resultCode, String error) {

				}
			});
			protocolManager.submit(action);
		}

	}

	/**
	 * Saves the entry and tag, then acts on the exact tag text; any other tag only closes the
	 * swipe menu.
	 */
	public void swipeItemClick(EquipEntry equipEntry, String tag) {
		currentEquipEntry = equipEntry;
		clickFlag = tag;//记录用户点的什么
		if (tag.equals("查看授权列表")) {
			redirect(AuthUserListActivity.class, "equipid",currentEquipEntry.equipId);
		} else if (tag.equals("设为当前")) {//设为当前用车
			// Changing the current car is refused while the car WiFi socket is open, and the
			// return leaves the swipe menu open.
			if(protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)){
				showToast("WIFI直连下无法更改当前车辆");
				return;
			}
			setDefaultCar(currentEquipEntry);
		} else if (tag.equals("授权")) {
			redirectExecute(AuthCarActivity.class, tag);
		} else if (tag.equals("去权")) {
			redirectExecute(UnAuthCarActivity.class, tag);
		} else if (tag.equals("解绑")) {//判断是否是WiFi直连 direct
			unbindCar();
		}
		deviceList.hiddenRight();
	}

	/**
	 * When the entry's password type is unknown, it asks carStatusManager first and shows loading;
	 * otherwise it decides at once. Either way it opens cls with the entry under "equip" if a
	 * control password exists, or starts control-password setup through PwdManager.
	 */
	private void redirectExecute(final Class<? extends Activity> cls,
                                 final String flag) {
		if (currentEquipEntry.isUnknown()) {
			showLoading();
			carStatusManager
					.requestEquipPasswordType(currentEquipEntry,
							new Callback<EquipEntry>() {
								@Override
								protected void onSucceed(EquipEntry object) {
									// Three guards drop a late reply: the loading dialog was
									// closed meanwhile, the target screen is already on top, or
									// the user has chosen a different action.
									if (loadingDialog != null
											&& !loadingDialog.isShowing()) {
										return;
									}
									if (BaseApplication.getApplication()
											.getCurrentActivity().getClass()
											.getName()
											.equals(cls.getName())) {
										return;
									}
									if (!clickFlag.equals(flag)) {
										return;
									}
									dismissLoading();
									// The returned entry carries the resolved password type, so it
									// replaces the stored one before the check.
									currentEquipEntry = object;
									if (currentEquipEntry.hasCtrlPassword()) {
										redirect(cls, "equip",
												currentEquipEntry);
									} else {
										setCtrlPwd();
									}
								}

								@Override
								protected void onError(Object object) {
									dismissLoading();
									showToast(object.toString());
								}
							});
		} else {
			if (currentEquipEntry.hasCtrlPassword()) {
				redirect(cls, "equip", currentEquipEntry);
			} else {
				setCtrlPwd();
			}
		}
	}

	private void setCtrlPwd() {
		PwdManager pwdManager = (PwdManager) getManager(PwdManager.class);
		pwdManager.initCtrlPwd(this, currentEquipEntry);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
		// Each row view's tag holds its entry; tapping opens the authorization list only for
		// entries where isAccredit is false, and other taps do nothing.
		currentEquipEntry = (EquipEntry) view.getTag();
		if (currentEquipEntry != null && !currentEquipEntry.isAccredit()) {
			swipeItemClick(currentEquipEntry, "查看授权列表");
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<SwipeListView> refreshView) {
		// Ends the pull animation on both success and error, so the header never stays spinning.
		equipManager.refreshEquipList(new Callback<ArrayList<EquipEntry>>() {
			@Override
			protected void onSucceed(ArrayList<EquipEntry> list) {
				deviceList.onRefreshComplete();
				deviceAdapter.setList(list);
			}

			@Override
			protected void onError(Object object) {
				deviceList.onRefreshComplete();
				showToast(object.toString());
			}
		});
	}

	/**
	 * An accredited entry whose authEndTime is not after now (say authEndTime 1000 ms and now 2000
	 * ms) gets no dialog and only reloads the list. Otherwise a confirm dialog runs. For
	 * non-accredited entries it first sends SET_DEFAULT_CAR with the car number, then sets the
	 * working equip locally. Accredited entries are set locally only.
	 */
	private void setDefaultCar(final EquipEntry equipEntry) {
		if ((equipEntry.isAccredit() && equipEntry.authEndTime <= System
				.currentTimeMillis())) {
			refreshList();
		} else {
			showAlterDialog("", "您是否要设置此设备为默认设备？", "确定", "取消",
					new View.OnClickListener[] { new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (!equipEntry.isAccredit()) {
								showLoading("设置默认设备中");
								HttpAction action = new HttpAction(
										HttpMethodType.SET_DEFAULT_CAR);
								action.putParam("cnum",
										equipEntry.carNum);
								action.setActionListener(new ActionListener<Void>() {

									@Override
									public void onSuccess(Void result) {
										dismissLoading();
										equipManager
												.setWorkingEquip(equipEntry.equipId);
										refreshList();
									}

									@Override
									public void onFailure(int resultCode,
                                                          String error) {
										dismissLoading();
										showToast(error);
									}
								});
								protocolManager.submit(action);
							} else {
								equipManager
										.setWorkingEquip(equipEntry.equipId);
								refreshList();
							}
						}
					} });
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for this request code whatever the result code. On success it rebinds the adapter
		// to the manager's entries and fetches info for any new devices; errors are ignored.
		if (requestCode == 2) {
			equipManager.refreshEquipList(new Callback<ArrayList<EquipEntry>>() {
				@Override
				protected void onSucceed(ArrayList<EquipEntry> list) {
					deviceAdapter.setList(equipManager.getEquipEntries());
					getExtraInfo();
				}
				@Override
				protected void onError(Object object) {
				}
			});
        }
	}

	/**
	 * Blocked with a toast while the phone is on the device's WiFi; otherwise, after confirmation,
	 * it goes on to the SMS step.
	 */
	private void unbindCar() {
		if(CheckUtils.isDeviceWifiConnected(this)){
			showToast("此操作无法在wifi直连下进行，请断开与设备的wifi连接后，再次尝试");
		}else {
			showAlterDialog("", getString(R.string.hint_device_unbind_ensure), "确定", "取消",
					new View.OnClickListener[]{new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dismissAlterDialog();
							showUnbind();
						}
					}});
		}

	}

	/**
	 * Builds a panel showing the account phone number, a code field and a send button. If
	 * checkVerifyCode reports a saved code still valid, it fills the field with that code and
	 * unbinds at once without showing the panel. Otherwise the panel is shown, and confirming runs
	 * executeUnbind and then empties the field.
	 */
	private void showUnbind() {
		final View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pop_device_manage_dialog, null);
		TextView smsSend = (TextView) v
				.findViewById(R.id.pop_et_identify_code);
		RelativeLayout sms = (RelativeLayout) v.findViewById(R.id.pop_identify_code);
		sms.setVisibility(View.VISIBLE);
		((TextView) v.findViewById(R.id.pop_tv_phone_no))
				.setText("手机号码：" + accountManager.getUserName());
		btnSendMSG = (Button) v.findViewById(R.id.pop_bt_send);
		btnSendMSG.setOnClickListener(DeviceManageActivity.this);
		final boolean isVerifyCodeValid = smsVerificationManager.checkVerifyCode();
		if(isVerifyCodeValid)
		{
			smsSend.setText(smsVerificationManager.getVerifyCode());
			executeUnbind(v);
		}else{
			showAlterDialog(
					"",
					"",
					"确定",
					"取消",
                    v,
                    true,
					new View.OnClickListener[]{
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dismissAlterDialog();
							executeUnbind(v);
							((TextView) v
									.findViewById(R.id.pop_et_identify_code))
									.setText("");
						}
					} });
		}
	}

	private void showMenuWindow() {

	}
	
	/**
	 * Accepts only a trimmed code of exactly four characters, so " 1234 " goes to the server,
	 * while "123" or an empty field gives a toast and sends nothing.
	 */
	private void executeUnbind(View v)
	{
		String smsVerifyCodeString = ((TextView) v
				.findViewById(R.id.pop_et_identify_code)).getText().toString()
				.trim();
		if (TextUtils.isEmpty(smsVerifyCodeString)
				|| (smsVerifyCodeString.length() != 4)) {
			showToast("验证码错误");
		} else {
			submitVerifySmsCode(
					accountManager.getUserName(),
					smsVerifyCodeString);
		}
	}
	
	/**
	 * On success the code is saved with the phone number, so checkVerifyCode can let a later
	 * unbind skip the SMS step; the dialog closes and the current entry is unbound. Any failure
	 * shows one fixed error toast.
	 */
	private void submitVerifySmsCode(final String phone, final String smsCode) {
		showLoading();
		HttpAction checkSmsCodeHttp = new HttpAction(
				HttpMethodType.CHECK_LOGIN_SMS);
		checkSmsCodeHttp.putParam("phonenum", phone);
		checkSmsCodeHttp.putParam("loginsmspwd", smsCode);
		checkSmsCodeHttp.setActionListener(new ActionListener<Object>() {

			@Override
			public void onSuccess(Object result) {
				smsVerificationManager.saveVerifyCode(smsCode, phone);
				dismissAlterDialog();
				showLoading("正在解绑");
				unBindEquip(currentEquipEntry);
			}

			@Override
			public void onFailure(int resultCode, String error) {
				dismissLoading();
				showToast("验证码错误");
			}
		});
		protocolManager.submit(checkSmsCodeHttp);
	}

	/**
	 * Locks the current entry and saves it to EquipDB before sending, so getExtraInfo skips it
	 * while the unbind is pending. It then sends UNBIND_EQUIPMENT over the platform socket with
	 * user type, account UUID, equip id and car number, and deletes the entry's shake record. The
	 * list updates only when the unbind-complete broadcast arrives.
	 */
	public void unBindEquip(EquipEntry equipEntry) {
		dismissLoading();
		EquipDB equipDB = (EquipDB) DatabaseHelper.getHelper(DeviceManageActivity.this)
				.getDatabase(DeviceManageActivity.this, EquipDB.class);
		currentEquipEntry.setLocked("1");
		equipDB.save(currentEquipEntry);
		// 解绑请求
		showToast("等待设备解绑");
		SocketAction socketAction = new SocketAction(this,
				CommandType.UNBIND_EQUIPMENT, SocketType.PLATFORM_SOCKET);
		socketAction.addParam("userType", "1");
		socketAction.addParam(ParamsKeyConstant.KEY_UUID,
				accountManager.getUuid());
		socketAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipEntry.equipId);
		socketAction.addParam(ParamsKeyConstant.KEY_CAR_NUM, equipEntry.carNum);
		protocolManager.submit(socketAction);
		commonStayManager.deleteShake(currentEquipEntry.equipId); // 删除摇一摇
		// Cleared so no later callback can act on the unbound entry.
		currentEquipEntry = null;
	}

	@Override
	public void onClick(View v) {
		// The send button requests a code only when no countdown is running and no saved code is
		// still valid; the guide button closes the guide dialog.
		switch (v.getId()) {
		case R.id.pop_bt_send:
			if (isCanSendMsg) {
				final boolean isVerifyCodeValid = smsVerificationManager
						.checkVerifyCode();
				if (!isVerifyCodeValid) {
					sendMsg(accountManager.getAccountEntry().userName);
				}
			}
			break;
		case R.id.btn_device_first:
			mApp.getCurrentActivity().dismissCustomDialog();
			break;
		}
	}

	private Handler mHandler = new Handler();
	/**
	 * Countdown length in seconds for the resend button.
	 */
	private final int VERIFY_COUNT = 60;
	private int mVerifyCount = VERIFY_COUNT;
	/**
	 * Ticks once per second on the main thread: the first tick shows 59, and after 60 ticks the
	 * count reaches 0. It then resets to 60, restores the button label and enables sending again.
	 */
	private Runnable mVerifyTimer = new Runnable() {

		@Override
		public void run() {
			mVerifyCount--;
			btnSendMSG.setText(mVerifyCount + "秒后重试");
			if (mVerifyCount > 0) {
				mHandler.postDelayed(this, 1000);
			} else {
				mVerifyCount = VERIFY_COUNT;
				btnSendMSG.setText("获取验证码");
				btnSendMSG.setClickable(true);
				isCanSendMsg = true;
			}

		}

	};

	/**
	 * Disables the button and the gate and starts the countdown before the request is sent, so the
	 * wait applies whether sending succeeds or fails.
	 */
	private void sendMsg(String phone) {
		btnSendMSG.setClickable(false);
		isCanSendMsg = false;
		mHandler.postDelayed(mVerifyTimer, 1000);
		HttpAction getSmsCodeHttp = new HttpAction(
				HttpMethodType.GET_SMS_VERIFY_CODE);
		getSmsCodeHttp.putParam("phonenum", phone);
		getSmsCodeHttp.putParam("type", "8");
		getSmsCodeHttp.setActionListener(new ActionListener<Void>() {
			@Override
			public void onSuccess(Void result) {
				dismissLoading();
				showToast(getString(R.string.hint_verify_code_send_success,
						accountManager.getAccountEntry().userName));

			}

			@Override
			public void onFailure(int resultCode, String error) {
				showToast("获取验证码失败");
				dismissLoading();
			}
		});
		protocolManager.submit(getSmsCodeHttp);
	}

	/**
	 * Same reload as pull-to-refresh; used after setting the default car, for expired
	 * authorizations, and when the unbind broadcast arrives.
	 */
	private void refreshList() {
		equipManager.refreshEquipList(new Callback<ArrayList<EquipEntry>>() {
			@Override
			protected void onSucceed(ArrayList<EquipEntry> list) {
				deviceList.onRefreshComplete();
				deviceAdapter.setList(list);
			}

			@Override
			protected void onError(Object object) {
				deviceList.onRefreshComplete();
				showToast(object.toString());
			}
		});
	}

	@Override
	public void finish(){
		// The receiver is unregistered here so it stops as soon as the screen closes; the later
		// attempt in onDestroy then throws, and that exception is swallowed.
		super.finish();
		try {
			unregisterReceiver(unbindDeviceBroadcast);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		// Covers destruction without finish, for example when the system kills the activity; if
		// finish already unregistered the receiver, the exception is ignored.
		try {
			unregisterReceiver(unbindDeviceBroadcast);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

}
