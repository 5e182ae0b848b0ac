/*
 * Registers a new account from a phone number, password and SMS code, then offers to bind a
 * device. getSmsCode validates the phone, requests a code and on success starts a countdown that
 * keeps the resend button disabled. registerClick validates all three fields before registerUser
 * submits them, with the password encrypted against the phone number. On success a dialog either
 * opens the bind screen for a result or finishes. onActivityResult finishes unless the bind screen
 * returned OK with request code 1.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.logic.manager.SmsVerifyManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.utils.SaslClientUtils;

public class RegisterActivity extends TemplateActivity {

	private EditText phoneNumEt;
	private EditText pwdEt;
	private EditText smsCodeEt;
	private TextView smsSendHintTv;
	private Button getSmsCodeBtn;
	private CheckBox pwdVisibleCheck;

	private SmsVerifyManager smsVerifyManager;
	private ProtocolManager protocolManager;

	private final int VERIFY_COUNT = 60;
	private final Handler smsCodeHandler = new Handler();
	/**
	 * Seconds left before the code button is re-enabled; the success path of getSmsCode sets it to
	 * 60 before the first tick.
	 */
	private int verifyCount = 0;
	/**
	 * Each run decrements first. Starting at 60, the button shows 59 down to 1 a second apart, and
	 * the run that reaches 0 re-enables it and restores its label without posting again.
	 */
	private Runnable smsCodeAgainTimer = new Runnable() {
		public void run() {
			verifyCount--;
			if (verifyCount > 0) {
				smsCodeHandler.postDelayed(this, 1000L);
				getSmsCodeBtn.setText("" + verifyCount + "秒后重试");
			} else {
				getSmsCodeBtn.setEnabled(true);
				getSmsCodeBtn.setText("获取验证码");
			}
		}
	};

	/**
	 * Reads the phone and password fields when the button is clicked, not when the dialog appears,
	 * and passes them with register flag "1" to the bind screen under request code 1; the second
	 * button just finishes.
	 */
	private void showBindDeviceDlg() {
		showAlterDialog("", "注册成功，是否立即绑定设备？", "绑定设备", "暂不绑定",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String phone = phoneNumEt.getText().toString();
						String pwd = pwdEt.getText().toString();
						Intent intent = new Intent(RegisterActivity.this,
								BindNewDeviceActivity.class);
						intent.setFlags(0x10000);
						intent.putExtra("phone", phone);
						intent.putExtra("register", "1");
						intent.putExtra("pwd", pwd);
						startActivityForResult(intent, 1);
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_2,
				R.layout.activity_register_v1);
		mTitleBar.setTitle("注册");
		mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);

		protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
		smsVerifyManager = (SmsVerifyManager) getManager(SmsVerifyManager.class);

		initViews();
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so the runnable no longer touches the button after this screen is
		// destroyed.
		smsCodeHandler.removeCallbacks(smsCodeAgainTimer);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than OK with request code 1 finishes this screen; an OK bind result
		// keeps it open.
		if (resultCode == RESULT_OK && requestCode == 1) {
		} else
			finish();
	}

	private void initViews() {
		phoneNumEt = (EditText) findViewById(R.id.et_register_phone_num);
		// The fields and the hint start empty, and the visibility box starts unchecked.
		phoneNumEt.setText("");

		pwdEt = (EditText) findViewById(R.id.et_register_pwd);
		pwdEt.setText("");

		smsCodeEt = (EditText) findViewById(R.id.et_register_sms_code);
		smsCodeEt.setText("");

		smsSendHintTv = (TextView) findViewById(R.id.tv_register_sms_send_hint);
		smsSendHintTv.setText("");

		getSmsCodeBtn = (Button) findViewById(R.id.btn_register_get_sms_code);

		pwdVisibleCheck = (CheckBox) findViewById(R.id.cb_register_pwd_visible);
		pwdVisibleCheck.setChecked(false);
		pwdVisibleCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton cb,
							boolean checked) {
						// Switches the password field between two fixed input types as the box
						// changes.
						if (checked)
							pwdEt.setInputType(145);
						else
							pwdEt.setInputType(129);
					}
				});

		TextView mTab1Tv = (TextView) findViewById(R.id.tv_register_SBUI_top_tab_reg);
		mTab1Tv.setTextColor(-1);
		mTab1Tv.setBackgroundColor(0);

		TextView mTab2Tv = (TextView) findViewById(R.id.tv_register_SBUI_top_tab_bind);
		mTab2Tv.setTextColor(getResources().getColor(R.color.blue));
		mTab2Tv.setBackgroundResource(R.drawable.bg_drawable_register_top_tab2);
	}

	/**
	 * Checks phone, password and code with CheckUtils in that order, stopping at the first failure
	 * with its own toast before anything is submitted.
	 */
	public void registerClick(View v) {
		String phone = phoneNumEt.getText().toString();
		if (!CheckUtils.isPhoneValid(phone)) {
			showToast(getString(R.string.hint_input_phone_wrong));
			return;
		}
		String pwd = pwdEt.getText().toString();
		if (!CheckUtils.isPasswordValid(pwd)) {
			showToast(getString(R.string.hint_input_password_wrong));
			return;
		}
		String verifyCode = smsCodeEt.getText().toString();
		if (!CheckUtils.isVerifyCodeValid(verifyCode)) {
			showToast(getString(R.string.hint_input_verify_code_wrong));
			return;
		}

		registerUser(phone, pwd, verifyCode);
	}

	private void registerUser(final String phoneNum, final String pwd,
			final String sms) {
		HttpAction registerHttp = new HttpAction(HttpMethodType.REGISTER_USER);
		registerHttp.putParam("phonenum", phoneNum);
		// The password is sent only as the result of encryptCtrlPwd over the phone and password,
		// never as typed.
		registerHttp.putParam("pwd", SaslClientUtils.encryptCtrlPwd(phoneNum,
				pwd));
		registerHttp.putParam("smspwd", sms);
		registerHttp.setActionListener(new ActionListener<Void>() {
			@Override
			public void onSuccess(Void t) {
				// The bind dialog is shown first; then the code is saved for this phone through
				// smsVerifyManager.
				showBindDeviceDlg();
				smsVerifyManager.saveVerifyCode(sms, phoneNum);
			}

			@Override
			public void onFailure(int errorType, String message) {
				// The server message is shown when present, otherwise a fixed failure text.
				showToast((TextUtils.isEmpty(message)) ? "注册失败" : message);
			}
		});
		protocolManager.submit(registerHttp);
	}

	public void getSmsCode(View v) {
		// Disabled first so repeated taps cannot send while the request is pending. Every failure
		// path re-enables it, while success hands it to the countdown.
		getSmsCodeBtn.setEnabled(false);
		smsSendHintTv.setText("");
		final String phone = phoneNumEt.getText().toString();
		if (!CheckUtils.isPhoneValid(phone)) {
			getSmsCodeBtn.setEnabled(true);
			showToast(getString(R.string.hint_input_phone_wrong));
			return;
		}
		showLoading("正在获取验证码");
		// Any code saved earlier for this phone is cleared before a new one is requested.
		smsVerifyManager.clearVerifyCode(phone);
		HttpAction getSmsCodeHttp = new HttpAction(
				HttpMethodType.GET_SMS_PASSWORD);
		getSmsCodeHttp.putParam("phonenum", phone);
		getSmsCodeHttp.putParam("type", "1");
		getSmsCodeHttp.setActionListener(new ActionListener<Void>() {
			@Override
			public void onSuccess(Void t) {
				dismissLoading();
				// Posted at once, so the first run shows 59.
				verifyCount = 60;
				smsCodeHandler.post(smsCodeAgainTimer);
				smsSendHintTv.setText(getString(
						R.string.hint_verify_code_send_success, phone));
			}

			@Override
			public void onFailure(int errorType, String message) {
				dismissLoading();
				// Failure text goes to the hint line rather than a toast.
				smsSendHintTv
						.setText(TextUtils.isEmpty(message) ? "验证码发送错误"
								: message);
				getSmsCodeBtn.setEnabled(true);
			}
		});
		protocolManager.submit(getSmsCodeHttp);
	}

	public void cancelRegClick(View view) {
		finish();
	}
}
