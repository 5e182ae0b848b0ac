/*
 * Takes a phone number and password, checks them, and logs the user in either offline against
 * stored accounts or online through AccountManager. login() first requires the checks in
 * checkAccount(). When the device is on Wi-Fi or has no network, it tries the stored account
 * first. On success it sets up the sockets, registers the user with ProtocolManager, saves the
 * account, refreshes the equipment list and opens MainActivity. Otherwise it falls back to
 * onlineLogin(), whose callbacks either open MainActivity or show a toast with the error. Pressing
 * back twice within two seconds exits the app.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.database.AccountDB;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.password.SmsCodeVerifyActivity;
import com.velsabex.c1952d.chery.ui.views.NewEditText;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.thread.Callback;
import com.velsabex.protocol.utils.SaslClientUtils;

public class LoginActivity extends TemplateActivity implements View.OnClickListener {
	private AccountManager accountManager;
	private EquipManager equipManager;
	private ProtocolManager protocolManager;

	/**
	 * True for two seconds after the first back press; a second press in that time exits the app.
	 */
	private boolean isExiting;
	private Handler handler;

	private NewEditText loginUserName;
	private AccountDB accountDB;
	private Context mContext;
	private NewEditText passWorldInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		accountManager = (AccountManager) getManager(AccountManager.class);
		protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
		equipManager = (EquipManager) getManager(EquipManager.class);
		handler = new Handler();
		accountDB = (AccountDB) getDatabase(AccountDB.class);
		mContext = this;
		hideTilteBar();
		initView();


	}

	private void initView() {
		mTitleBar.setTitle(R.string.message_login);

		loginUserName = (NewEditText) findViewById(R.id.et_login_phone);

		passWorldInput = (NewEditText) findViewById(R.id.et_login_password);

		// Enter on key-up submits the login, hides the soft keyboard if the input method is active
		// and clears focus. Only that key-up event is consumed.
		passWorldInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
				boolean rs = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& arg2.getAction() == KeyEvent.ACTION_UP) {
					login();
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.toggleSoftInput(
								InputMethodManager.SHOW_FORCED,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					passWorldInput.clearFocus();
					rs = true;
				}
				return rs;
			}
		});

		loginUserName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// A "user" extra in the starting intent takes priority; without it, the stored user name
		// fills the phone field.
		String phone = getIntent().getStringExtra("user");
		if (TextUtils.isEmpty(phone)) {
			phone = accountManager.getUserName();
		}

		loginUserName.setText(phone);// 账号

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_login_forget_pwd:
				redirect(SmsCodeVerifyActivity.class, "phone", "", "type",
						13);

				break;
			case R.id.btn_login:
				login();
				break;
			case R.id.btn_reg:
				redirect(RegisterActivity.class);
				break;
			default:
				break;
		}
	}

	/**
	 * The first back press shows a toast and starts the two-second window. A second press inside
	 * that window calls exitApp().
	 */
	@Override
	public void onBackPressed() {
		if (!isExiting) {
			isExiting = true;
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					isExiting = false;
				}
			}, 2000);
			showToast(getString(R.string.message_exit_app_alert));
		} else {
			((BaseApplication) getApplication()).exitApp();
		}
	}

	/**
	 * The platform socket is always added before the checks. Wi-Fi, or no network at all, leads to
	 * an offline check of the stored account. A mobile-data connection goes straight to
	 * onlineLogin().
	 */
	private void login() {
		protocolManager.addSocket(SocketType.PLATFORM_SOCKET);
		if (checkAccount(loginUserName, passWorldInput)) {
			if (CheckUtils.isDeviceWifiConnected(LoginActivity.this)
					|| !CheckUtils.isNetAvaliable(LoginActivity.this)) {// wifi
				// 才可以相应登陆
				AccountEntry accountEntry = accountManager.offlineLoginByPassword(loginUserName.getText().toString(), passWorldInput.getText().toString());
				if (accountEntry != null) {

					// The car Wi-Fi socket is kept only while Wi-Fi is connected; without Wi-Fi it
					// is removed.
					if (CheckUtils.isDeviceWifiConnected(LoginActivity.this)) {
						protocolManager
								.addSocket(SocketType.CAR_WIFI_SOCKET);
					} else {
						protocolManager
								.removeSocket(SocketType.CAR_WIFI_SOCKET);

					}
					// The password is passed through SaslClientUtils.encryptLoginPwd together with
					// the phone number, so ProtocolManager never receives the raw input.
					protocolManager
							.setLoginUser(
									loginUserName.getText().toString(),
									SaslClientUtils.encryptLoginPwd(
											loginUserName.getText().toString(),
											passWorldInput.getText()
													.toString()), "",
									"8");
					// Stamps the entry with the current login time before saving it.
					accountEntry.time = System.currentTimeMillis();
					accountDB.save(accountEntry);
					equipManager.refreshEquips();
					redirect(MainActivity.class);
					finish();
				} else {

					// If offline login fails while on Wi-Fi, the server is tried next. With no
					// network at all, only the offline error toast is shown.
					if (CheckUtils.isDeviceWifiConnected(LoginActivity.this)) {
						onlineLogin();
					}else {
						showToast(getString(R.string.message_check_psw_uname_offline));
					}
				}

			} else {
				if (CheckUtils.isNetAvaliable(LoginActivity.this)) {
					onlineLogin();
				}
			}
		}
	}

	/**
	 * Shows the loading dialog before checking the input again. If that check fails, the dialog is
	 * not dismissed here. Otherwise the encrypted password goes to AccountManager.login.
	 */
	private void onlineLogin() {
		showLoading(getString(R.string.message_loging));
		if (checkAccount(loginUserName, passWorldInput)) {
			String pwd = SaslClientUtils.encryptLoginPwd(
					loginUserName.getText().toString(), passWorldInput
							.getText().toString());

			accountManager.login(loginUserName.getText().toString(), pwd, null,
					new Callback<Void>() {
						@Override
						protected void onSucceed(Void object) {
							// Only opens MainActivity if this activity has not already finished by
							// the time the callback arrives.
							if (!isFinish()) {
								redirect(MainActivity.class);
								finish();
							}
							dismissLoading();
						}

						@Override
						protected void onError(Object object) {
							dismissLoading();
							// The error code "1" is replaced by the text ProtocolManager gives for
							// LOGIN/1. Any other non-null error is shown as it is.
							if ("1".equals(object)) {
								object = protocolManager.getError("LOGIN", "1");
							}
							if (object != null) {
								showToast(object.toString());
							}
						}
					});
		}
	}

	/**
	 * Accepts only an 11-character phone number and a password of at least six characters. Each
	 * failure shows its own toast and returns false; for example, a 10-digit number fails at the
	 * first check.
	 */
	private boolean checkAccount(EditText account, EditText pwd) {
		boolean result = false;
		String phone = account.getText().toString();
		if (TextUtils.isEmpty(phone) || phone.length() != 11) {
			showToast(getString(R.string.hint_input_phone_wrong));
		} else if (TextUtils.isEmpty(pwd.getText())) {
			showToast(getString(R.string.hint_input_password_empty));
		} else if (pwd.getText().length() < 6) {
			showToast(getString(R.string.message_login_pwd_error));
		} else {
			result = true;
		}
		return result;
	}

}
