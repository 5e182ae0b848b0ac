/*
 * Runs a screen where the user enters a plate, a car number and a 17-character device ID, checks
 * them, and binds the device to the account. A bind button sets the bind type, validates the
 * inputs into shared fields, and asks for confirmation. The request then goes through an optional
 * login (register mode), a car-info lookup, a socket bind command, and finally a set-default-car
 * request. Failures from the bind command come back as a list of codes, which are turned into
 * messages shown in a list dialog. Register mode is chosen by an intent extra and ends by logging
 * out and opening the login screen.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.activity.CaptureActivity;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.database.EquipDB;
import com.velsabex.c1952d.chery.entry.BindDeviceErrorMsgEntry;
import com.velsabex.c1952d.chery.entry.CarEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.adapter.BindDeviceErrorAdapter;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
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
import com.velsabex.protocol.utils.SaslClientUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

/**
 * 绑定新设备页面
 */
public class BindNewDeviceActivity extends TemplateActivity implements
		View.OnClickListener {

	/**
	 * Input fields that checkCanBind reads; three of them are forced to upper case as the user
	 * types.
	 */
	private EditText plateEt;
	private EditText vinEt;
	private EditText deviceIdEt;
	private ImageView btnVinQuest;

	private EquipDB equipDB;
	private EquipManager equipManager;

	/**
	 * Request code that onActivityResult matches to recognise the scanner's reply.
	 */
	public final int REQUEST_CAPTURE = 2;

	/**
	 * True only when the intent extra "register" is exactly "1"; it adds a login before binding
	 * and a logout afterwards.
	 */
	private boolean isRegister = false;
	/**
	 * Bind state filled in by onCreate and checkCanBind, then read by the request chain and
	 * saveEquip. A new bind attempt overwrites the earlier values.
	 */
	private String bindPhone = "";
	private String carNum = "";
	private String deviceId = "";
	private String plate = "";
	private String loginPwd = "";

	private AccountManager accountManager;
	private ProtocolManager protocolManager;

	private TextView bindDeviceContact;
	private String type = "0"; // 绑定类型：0：正式绑定 ，1 缺省绑定

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_2,
				R.layout.activity_bind_new_device);

		mTitleBar.setTitle(R.string.message_bind_new_equip);
		mTitleBar
				.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);

		equipManager = (EquipManager) getManager(EquipManager.class);
		accountManager = (AccountManager) getManager(AccountManager.class);
		protocolManager = (ProtocolManager) getManager(ProtocolManager.class);

		isRegister = "1".equals(getIntent().getStringExtra("register"));
		// A missing or empty "phone" extra falls back to the logged-in user's name.
		bindPhone = getIntent().getStringExtra("phone");
		if (TextUtils.isEmpty(bindPhone))
			bindPhone = accountManager.getUserName();
		loginPwd = getIntent().getStringExtra("pwd");

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// In register mode the session exists only for the bind. It is closed here if
		// setDefaultCar has not already logged out.
		if (isRegister && accountManager.isLogin()) {
			Log.i("BindNewDevice", "销毁绑定页面时退出登录！");
			accountManager.logout();
		}
	}

	private void initViews() {

		plateEt = (EditText) findViewById(R.id.et_bind_new_device_SBUI_plate);
		vinEt = (EditText) findViewById(R.id.et_bind_new_device_VIN_plate);
		deviceIdEt = (EditText) findViewById(R.id.et_bind_new_device_SBUI_device_id);
		bindDeviceContact = (TextView) findViewById(R.id.tv_register_SBUI_contact);
		btnVinQuest = (ImageView) findViewById(R.id.btn_bind_new_device_VIN_question);
		bindDeviceContact.setOnClickListener(this);

		btnVinQuest.setOnClickListener(this);

		Button btnPre = (Button) findViewById(R.id.btn_register_SBUI_formal);
		Button btnAfter = (Button) findViewById(R.id.btn_register_SBUI_temp);

		btnPre.setOnClickListener(this);
		btnAfter.setOnClickListener(this);

		setEditToUpperCase(deviceIdEt);
		setEditToUpperCase(vinEt);
		setEditToUpperCase(plateEt);

		// Register mode shows a tab header with the register tab highlighted, plus a
		// service-agreement link.
		if (isRegister) {// 是否注册进入
			mTitleBar.setTitle("注册");

			findViewById(R.id.layout_register_tab_title).setVisibility(
					View.VISIBLE);

			TextView mTab1Tv = (TextView) findViewById(R.id.tv_register_SBUI_top_tab_reg);
			mTab1Tv.setTextColor(getResources().getColor(R.color.blue));
			mTab1Tv.setBackgroundResource(R.drawable.bg_drawable_register_top_tab1);
			TextView mTab2Tv = (TextView) findViewById(R.id.tv_register_SBUI_top_tab_bind);
			mTab2Tv.setTextColor(Color.WHITE);
			mTab2Tv.setBackgroundColor(0);

			View mAgreementView = findViewById(R.id.llayout_register_service_agreement);
			mAgreementView.setVisibility(View.VISIBLE);

			findViewById(R.id.tv_register_service_agreement).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							WebActivity
									.toWebActivity(
											BindNewDeviceActivity.this,
											"服务协议",
											"http://service.example/agreement/index.html");
						}
					});
		}
	}

	/**
	 * 点击扫一扫按钮
	 */
	public void scanQRClick(View v) {
		redirectForResult(CaptureActivity.class, REQUEST_CAPTURE);
	}

	/*
	 * 读取二维码返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A scan result starting with "P" has that first character removed: "P123" becomes "123".
		// Any other result is used unchanged.
		if (requestCode == REQUEST_CAPTURE) {
			if (data != null) {
				String result;
				if ("P".equals(String.valueOf(data.getStringExtra("result")
						.charAt(0)))) {
					result = data.getStringExtra("result").substring(1);
				} else {
					result = data.getStringExtra("result");
				}
				deviceIdEt.setText(result);
			}
			System.gc();
		}

	}

	/**
	 * 联系客服
	 */
	private void contactService() {
		// Builds a dialog with the service number; only the first button has a listener, which
		// dials the number and then closes the dialog.
		final String tel = getString(R.string.bind_new_device_service_num);
		showAlterDialog(
				"",
				getResources().getString(R.string.message_service_num) + tel,
				getResources().getString(R.string.message_action_call),
				getResources().getString(R.string.message_action_back),
				new View.OnClickListener[] { new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						AppUtils.dial(BindNewDeviceActivity.this, tel);
						dismissAlterDialog();
					}
				} });
	}

	public void bindNewDevice(View v) {
		// Register mode must log in first so a session ID exists for the car-info lookup;
		// otherwise the current session is used.
		if (isRegister) {
			onlineLogin();
		} else {
			judgeIfCherry();
		}
		showLoading(getResources().getString(R.string.message_please_later));
	}

	private boolean checkCanBind() {
		boolean canBind = false;
		// Checks in order (Wi-Fi, plate, car number, device ID) and stops at the first failure
		// with a toast. On success it leaves plate, carNum and deviceId set for the later
		// requests.
		if (CheckUtils.isDeviceWifiConnected(BindNewDeviceActivity.this)) {
			showToast("此操作无法在wifi直连下进行，请断开与设备的wifi连接后，再次尝试");
		} else {
			plate = plateEt.getText().toString();
			if (!CheckUtils.isPlateValid(plate)) {
				showToast(getString(R.string.hint_input_plate_wrong));
			} else {

				carNum = vinEt.getText().toString();
				if (!CheckUtils.isCnumValid(carNum)) {
					showToast(getString(R.string.hint_input_vin_wrong));
				} else {
					// The ID is trimmed first. Fewer than 17 characters is rejected, and a longer
					// ID is cut to its first 17 characters, so a 20-character entry keeps
					// characters 0–16.
					deviceId = deviceIdEt.getText().toString().trim();
					if (TextUtils.isEmpty(deviceId)) {
						showToast(getString(R.string.hint_input_equip_id_empty));
					} else if (deviceId.trim().length() < 17) {
						showToast(getString(R.string.message_bind_invalid_format));
					} else {
						if (deviceId.length() > 17) {
							deviceId = deviceId.substring(0, 17);
						}
						canBind = true;
					}
				}
			}
		}

		return canBind;
	}

	private void onlineLogin() {
		// The password is encrypted from the phone and the raw password before login. A login
		// error closes the screen.
		String pwd = SaslClientUtils.encryptLoginPwd(bindPhone, loginPwd);
		accountManager.login(bindPhone, pwd, null, new Callback<Void>() {
			@Override
			protected void onSucceed(Void object) {
				judgeIfCherry();
			}

			@Override
			protected void onError(Object object) {
				dismissLoading();
				showToast("绑定失败");
				finish();
			}
		});
	}

	private void judgeIfCherry() {
		// Looks up the car by carNum. Binding continues only if the returned company field equals
		// the fixed value checked below. A null result or any other company shows the
		// invalid-car-type message.
		HttpAction action = new HttpAction(HttpMethodType.GET_CAR_INFO);
		action.putParam("version", "0.0.1");
		action.putParam("access_token", accountManager
				.getSessionId());
		action.putParam("cnum", carNum);

		action.setActionListener(new ActionListener<CarEntry>() {

			@Override
			public void onSuccess(CarEntry result) {
				if (result == null) {
					showToast(getResources().getString(
							R.string.message_bind_invalid_car_type));
					dismissLoading();
				} else {
					if ("CHERY".equals(result.compangy)) {
						// The plate is trimmed here, but the plate field itself keeps the
						// untrimmed text that saveEquip stores.
						submitBindDevice(bindPhone,
								plate.trim(), carNum, deviceId);
					} else {
						dismissLoading();
						showToast(getResources().getString(
								R.string.message_bind_invalid_car_type));
					}
				}
			}

			@Override
			public void onFailure(int resultCode, String error) {
				dismissLoading();
				showToast(getResources().getString(
						R.string.hint_common_net_unavailable));
			}

		});

		protocolManager.submit(action);
	}

	/**
	 * 保存绑定设备信息
	 */
	private void saveEquip() {
		// Stores the bound device locally under the current user name with an empty service
		// number.
		EquipEntry equipEntry = new EquipEntry();
		equipEntry.carNum = carNum;
		equipEntry.equipId = deviceId;
		equipEntry.plate = plate;
		equipEntry.serviceNum = "";
		equipEntry.userName = accountManager.getUserName();

		equipDB = (EquipDB) getDatabase(EquipDB.class);
		equipDB.save(equipEntry);
	}

	private void setDefaultCar() {
		showLoading("设置默认设备中");
		// Asks the server to make carNum the default car; success and failure both finish the
		// screen.
		HttpAction action = new HttpAction(HttpMethodType.SET_DEFAULT_CAR);
		action.putParam("cnum", carNum);
		action.setActionListener(new ActionListener<Void>() {

			@Override
			public void onSuccess(Void result) {
				dismissLoading();
				// The local working device is switched only after the server accepts the new
				// default.
				equipManager.setWorkingEquip(deviceId);
				setResult(RESULT_OK);
				finish();

				// Register mode hands the user to the login screen with the phone pre-filled,
				// after ending the temporary session.
				if (isRegister) {
					accountManager.logout();
					redirect(LoginActivity.class, "user", bindPhone);
				}
			}

			@Override
			public void onFailure(int resultCode, String error) {
				dismissLoading();
				showToast(error);
				finish();

				if (isRegister) {
					accountManager.logout();
					redirect(LoginActivity.class, "user", bindPhone);
				}
			}
		});
		protocolManager.submit(action);
	}

	/**
	 * 提交绑定设备
	 */
	private void submitBindDevice(String phone, String plate, String carNum,
			String deviceId) {
		// Sends the bind command on the platform socket. The user type is fixed to "1" and the
		// UUID comes from the account manager.
		SocketAction socketAction = new SocketAction(this,
				CommandType.BIND_EQUIPMENT, SocketType.PLATFORM_SOCKET);
		socketAction.addParam("userType", "1");

		socketAction.addParam(ParamsKeyConstant.KEY_UUID,
				accountManager.getUuid());
		socketAction.addParam("userPhone", phone);
		// Decodes URL-encoded sequences in the plate, for example "%20" becomes a space and "+"
		// becomes a space. If the charset is unsupported, the plate is sent as it was.
		try {
			plate = URLDecoder.decode(plate, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.e("Exception ERROR: BindNewDeviceActivity: submitBindDevice " + e);
			e.printStackTrace();
		}
		socketAction.addParam(ParamsKeyConstant.KEY_CAR_PLATE, plate);
		socketAction.addParam(ParamsKeyConstant.KEY_CAR_NUM, carNum);
		socketAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID, deviceId);
		// Sends the bind type chosen by the button: "0" for formal, "1" for temporary.
		socketAction.addParam("carUserTrial", type);
		socketAction.setSocketActionListener(bindDeviceHttpListener);
		protocolManager.submit(socketAction);
	}

	/**
	 * 绑定设备返回监听器
	 */
	private SocketActionListener bindDeviceHttpListener = new SocketActionListener() {

		@Override
		public void onSuccess(CommandType type, Map<String, Object> params) {
			dismissLoading();
			if (isRegister) {
				showToast(getResources().getString(
						R.string.message_register_sucessed));
				setDefaultCar();
			} else {
				saveEquip();
				if (equipManager.getWorkingEquip() != null) {
					showAlterDialog(
							"",
							getString(R.string.hint_device_bind_success),
							"确定",
							"取消",
							new View.OnClickListener[] { new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									dismissAlterDialog();
									setDefaultCar();
								}
							}, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dismissAlterDialog();
									finish();
								}
							} });
				} else {
					showToast("绑定成功");
					setDefaultCar();
				}
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onFailed(int errorCode, Map<String, Object> params) {
			dismissLoading();

			// Expects params to hold a JSONArray under "checkList" and parses it into error
			// entries. A missing key or wrong type throws, is caught, and shows the generic
			// failure toast.
			Type jsonType = new TypeToken<ArrayList<BindDeviceErrorMsgEntry>>() {
			}.getType();
			GsonBuilder gb = new GsonBuilder();
			gb.generateNonExecutableJson();
			Gson gson = gb.create();

			ArrayList<BindDeviceErrorMsgEntry> data = null;

			try {

				JSONArray errList = (JSONArray) params
						.get("checkList");
				data = gson.fromJson(errList.toString(), jsonType);
			} catch (Exception e) {
				Logger.e("Exception ERROR: BindNewDeviceActivity: onFailed " + e);
				showToast("绑定失败");
				return;
			}
			// 将错误码转换为提示文字
			if (data == null || data.size() == 0) {
				showToast("绑定失败");
			} else {
				// Each entry's content code is replaced in place with a message resource. Codes
				// not listed fall back to the same message as "M05060108".
				for (int i = 0; i < data.size(); i++) {
					if ("M05060101".equals(data.get(i).content)) {
						data.get(i).content =
										getString(R.string.message_bind_error_01);
					} else if ("M05060102".equals(data.get(i).content)) {
						data.get(i).content =
										getString(R.string.message_bind_error_02);
					} else if ("M05060103".equals(data.get(i).content)) {
						data.get(i).content =
										getString(R.string.message_bind_error_03);
					} else if ("M05060104".equals(data.get(i).content)) {
						data.get(i).content =
										getString(R.string.message_bind_error_04);
					} else if ("M05060105".equals(data.get(i).content)) {
						data.get(i).content =
										getString(R.string.message_bind_error_05);
					} else if ("M05060106".equals(data.get(i).content)) {
						data.get(i).content =
										getString(R.string.message_bind_error_06);
					} else if ("M05060107".equals(data.get(i).content)) {
						data.get(i).content =
										getString(R.string.message_bind_error_07);
					} else if ("M05060108".equals(data.get(i).content)) {
						data.get(i).content =
										getString(R.string.message_bind_error_08);
					} else if ("M05060109".equals(data.get(i).content)) {
						data.get(i).content =
										getString(R.string.message_bind_error_09);
					} else if ("M0506010A".equals(data.get(i).content)) {
						data.get(i).content =
										getString(R.string.message_bind_error_10A);
					} else if ("M0506010B".equals(data.get(i).content)) {
						data.get(i).content =
										getString(R.string.message_bind_error_10B);
					} else {
						data.get(i).content =
										getString(R.string.message_bind_error_08);
					}
				}
				// Only reached with a non-empty list, so the dialog always has at least one row.
				showRegisterDeviceError(data);
			}
		}

		@Override
		public void onFailed(int errCode, int errorCount, String msg) {
		}
	};

	/**
	 * 显示绑定错误信息
	 * 
	 * @param bindDeviceErrorMsgList
	 */
	private void showRegisterDeviceError(
			ArrayList<BindDeviceErrorMsgEntry> bindDeviceErrorMsgList) {
		// The adapter is attached before its list is set, and the inflated view is passed as the
		// dialog's custom content.
		BindDeviceErrorAdapter adapter = new BindDeviceErrorAdapter(this);
		View v = getLayoutInflater().inflate(
				R.layout.dlg_register_device_error, null);
		ListView lv = (ListView) v.findViewById(R.id.lv_dlg_register_device_error);

		lv.setAdapter(adapter);
		adapter.setList(bindDeviceErrorMsgList);

		String title = "绑定失败：可能以下原因，请检查确认";
		showAlterDialog(title, null, "知道了", "", v, true,
				new View.OnClickListener[] { new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissAlterDialog();
					}
				} });

	}

	@Override
	public void onClick(View v) {

		// Dispatches clicks for the contact link, the car-number help image, and the two bind
		// buttons.
		switch (v.getId()) {
		case R.id.tv_register_SBUI_contact:
			contactService();
			break;
		case R.id.btn_bind_new_device_VIN_question:
			ImageView imgView = new ImageView(this);
			imgView.setImageResource(R.drawable.img_car_num_doubt);
			showAlterDialog("", "", "确定", "",
					imgView, true,
					new View.OnClickListener[] { new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissAlterDialog();
						}
					} });
			break;
		case R.id.btn_register_SBUI_formal:
			// The type is set before validation, so it reflects the last bind button pressed even
			// if validation fails.
			type = "0";
			if (checkCanBind()) {
				showAlterDialog(
						"",
						getString(R.string.pre_bind_tip_all),
						"继续",
						"取消",
						true,
						new View.OnClickListener[] { new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								bindNewDevice(null);
							}
						} });
			}
			break;
		case R.id.btn_register_SBUI_temp:
			// The temporary bind shows its own notice first, then the same confirmation as the
			// formal bind, before calling bindNewDevice.
			type = "1";
			if (checkCanBind()) {
				showAlterDialog(
						"",
						getString(R.string.pre_bind_tip),
						"确定",
						"取消",
						true,
						new View.OnClickListener[] { new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								showAlterDialog(
										"",
										getString(R.string.pre_bind_tip_all),
										"继续",
										"取消",
										true,
										new View.OnClickListener[] { new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												bindNewDevice(null);
											}
										} });
							}
						} });
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 取消绑定
	 */
	public void bindCancel(View v) {
		// Cancelling still reports RESULT_OK to the caller; in register mode the closing animation
		// is turned off.
		setResult(RESULT_OK);
		finish();
		if (isRegister) {
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * 小写转大写
	 */
	private void setEditToUpperCase(final EditText editText) {
		if (editText != null) {
			editText.addTextChangedListener(new TextWatcher() {

				// Caret position saved before the text is rewritten.
				int index = 0;

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					// The watcher is detached during setText, because setText would otherwise call
					// afterTextChanged again without end.
					editText.removeTextChangedListener(this);
					index = editText.getSelectionStart();
					// setText moves the caret, so the saved index restores it. Upper-casing keeps
					// the length the same for ordinary letters, so for "ab|c" the caret returns to
					// index 2.
					editText.setText(editable.toString().toUpperCase());
					editText.setSelection(index);
					editText.addTextChangedListener(this);
				}
			});
		}
	}
}
