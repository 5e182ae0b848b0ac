/*
 * Revokes another user's authorization on the current device. The user types that person's phone
 * number, and the get-code button checks it with a VALID_USER HTTP request, storing the returned
 * uaid in uuid. The confirm button needs that uuid: it gets the control password through
 * EquipManager, sends DELETE_DEVICE_AUTH over the platform socket, and on success sends
 * DELETE_FRIEND_AUTH and closes. uuid is the shared gate between the two buttons, and it is
 * cleared on each new check, on a failed check and on completion.
 */
package com.velsabex.c1952d.chery.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.entry.RegisteredEntity;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.logic.manager.PwdManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.thread.Callback;

import java.util.Map;

public class UnAuthCarActivity extends TemplateActivity implements
		View.OnClickListener {
	private EditText editText;

	private HttpAction unAuthCarHttpAction;
	private ProtocolManager protocolManager;
	private AccountManager accountManager;
	private EquipManager equipManager;
	/**
	 * Comes from the "equip" intent extra; it supplies the equipment id, car number, password type
	 * and accredit flag.
	 */
	private EquipEntry currentEquipEntry;
	/**
	 * password is kept after the prompt so sendFriend can send the same control password again.
	 */
	private String phone, uuid, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	private void initView() {
		setContentView(R.layout.activity_unauth_car);
		mTitleBar.setTitle(getString(R.string.un_auth_user));
		mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
		editText = (EditText) findViewById(R.id.et_unauth_car_getcode);
		findViewById(R.id.btn_unauth_car_getcode).setOnClickListener(this);
		findViewById(R.id.btn_auth_car_confirm_auth).setOnClickListener(this);

	}

	private void initData() {
		accountManager = getManager(AccountManager.class);
		protocolManager = getManager(ProtocolManager.class);
		equipManager = getManager(EquipManager.class);

		currentEquipEntry = (EquipEntry) getIntent().getSerializableExtra("equip");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.btn_unauth_car_getcode:
			phone = editText.getText().toString();
			// Clearing uuid before the checks means confirm stays blocked until this number passes
			// validation.
			uuid = null;
			if (CheckUtils.empty(phone)) {
				showToast(getString(R.string.auth_user_phone_null));
			} else if (!CheckUtils.isPhoneValid(phone)) {
				showToast(getString(R.string.hint_input_phone_wrong));
			} else if (accountManager.getUserName().equals(phone)) {
				showToast(getString(R.string.auth_user_count_auth));
			} else {
				showLoading(getString(R.string.app_waiting));
				validUser();
			}
			break;
		case R.id.btn_auth_car_confirm_auth:
			if (uuid != null) {
				// The password comes asynchronously; the socket request is only sent from its
				// success callback.
				equipManager.getPasswordManual(this,
						currentEquipEntry, new Callback<String>() {

					@Override
					protected void onSucceed(String pwd) {
						password = pwd;
						unAuth(pwd);
					}

					@Override
					protected void onError(Object object) {
						// Any error object is shown through its toString text.
						showToast(object.toString());
					}
				});
			} else {
				showToast(getString(R.string.un_auth_user_please_verification));
			}
			break;
		default:
			break;
		}
	}

	private void validUser() {
		// The action and its listener are created once; each press only overwrites the phone
		// parameter.
		if (unAuthCarHttpAction == null) {
			unAuthCarHttpAction = new HttpAction(HttpMethodType.VALID_USER);
			unAuthCarHttpAction.setActionListener(unAuthCarListener);
		}
		unAuthCarHttpAction.putParam("otherphonenum", phone);
		unAuthCarHttpAction.putParam("otherapptype", "8");
		protocolManager.submit(unAuthCarHttpAction);
	}

	private ActionListener<RegisteredEntity> unAuthCarListener = new ActionListener<RegisteredEntity>() {

		@Override
		public void onSuccess(RegisteredEntity result) {
			dismissLoading();
			// Only an authorized value of exactly "1" counts as a valid target; a null result or
			// any other value clears uuid.
			if (result==null||!"1".equals(result.authorized)) {
				uuid = null;
				showToast(getString(R.string.hint_device_auth_phone_not_register));
			} else {
				uuid = result.uaid;
				showToast(getString(R.string.hint_account_valid));
			}
		}

		@Override
		public void onFailure(int resultCode, String error) {
			dismissLoading();
			/* 如果是超时 */
			if (TextUtils.isEmpty(error)) {
				// An empty error text is replaced with a fixed message so the toast is never
				// blank.
				error = getString(R.string.hint_login_pwd_reset_timeout);
			}
			showToast(error);
		}

	};

	private void unAuth(String password) {
		showLoading(getString(R.string.app_waiting));
		SocketAction unAuthSocketAction = new SocketAction(this,
				CommandType.DELETE_DEVICE_AUTH, SocketType.PLATFORM_SOCKET);
		// Identifies the device, the caller's own uuid and control password, the car number, and
		// the target's uuid and phone.
		unAuthSocketAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID,
				currentEquipEntry.equipId);
		unAuthSocketAction.addParam(ParamsKeyConstant.KEY_UUID, accountManager.getUuid());
		unAuthSocketAction.addParam(ParamsKeyConstant.KEY_CTRL_PWD, password);
		unAuthSocketAction.addParam(ParamsKeyConstant.KEY_CAR_NUM,
				currentEquipEntry.carNum);
		unAuthSocketAction
				.addParam(ParamsKeyConstant.KEY_AUTH_UUID, uuid);
		unAuthSocketAction.addParam(ParamsKeyConstant.KEY_AUTH_PHONE, phone);
		unAuthSocketAction.setSocketActionListener(unAuthListener);
		protocolManager.submit(unAuthSocketAction);
	}

	/**
	 * Sends DELETE_FRIEND_AUTH and then at once reports success and finishes, without waiting for
	 * that command's reply.
	 */
	private void sendFriend() {
		SocketAction sendFriendSocketAction = new SocketAction(this,
				CommandType.DELETE_FRIEND_AUTH, SocketType.PLATFORM_SOCKET);
		sendFriendSocketAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID,
				currentEquipEntry.equipId);
		sendFriendSocketAction.addParam(ParamsKeyConstant.KEY_UUID, accountManager.getUuid());
		sendFriendSocketAction.addParam(ParamsKeyConstant.KEY_CTRL_PWD, password);
		sendFriendSocketAction.addParam(ParamsKeyConstant.KEY_CAR_NUM,
				currentEquipEntry.carNum);
		sendFriendSocketAction
				.addParam(ParamsKeyConstant.KEY_AUTH_UUID, uuid);
		sendFriendSocketAction.setSocketActionListener(sendFriendListener);
		protocolManager.submit(sendFriendSocketAction);
		dismissLoading();
		showToast(getString(R.string.hint_device_unauth_success));
		uuid = null;
		finish();
	}

	/**
	 * Both callbacks are empty, so the result of the friend command is ignored.
	 */
	private SocketActionListener sendFriendListener = new SocketActionListener() {

		@Override
		public void onSuccess(CommandType commandType, Map<String, Object> data) {

		}

		@Override
		public void onFailed(int socketCode, int errorCount,
				String exceptionMsg) {

		}
	};

	private SocketActionListener unAuthListener = new SocketActionListener() {

		@Override
		public void onSuccess(CommandType commandType, Map<String, Object> data) {
			// The second command is sent only after the device authorization was deleted.
			sendFriend();
		}

		@Override
		public void onFailed(int socketCode, int errorCount,
				String exceptionMsg) {
			dismissLoading();
			// socketCode 0 with a positive error count goes to PwdManager's wrong-password
			// handling, given the password type and accredit flag; every other failure shows a
			// generic message.
			if (socketCode == 0 && errorCount > 0) {
				PwdManager pwdManager = getManager(PwdManager.class);
				pwdManager.checkPwdWrong(UnAuthCarActivity.this, errorCount,
						currentEquipEntry.getCtrlPwdType(),
						currentEquipEntry.isAccredit());
			} else {
				showToast(getString(R.string.un_auth_user_failed));
			}
		}

	};
}
