/*
 * Drives the SMS verification screen that comes before password and control-password changes.
 * onCreate reads the integer "type" extra and maps it to a title and an SMS type. getSmsCode
 * requests a code and starts a one-second countdown on the shared handler. nextClick checks the
 * phone and code, or the VIN and code, with the server. On success redirect opens the matching
 * next screen for a result. When that screen returns, onActivityResult decides whether this one
 * closes.
 */
package com.velsabex.c1952d.chery.ui.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.logic.manager.SmsVerifyManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;

public class SmsCodeVerifyActivity extends TemplateActivity {

	public static final String KEY_PHONE_NUM = "phone";
	public static final String KEY_TITLE = "title";
	public static final String KEY_REDIRECT_CLASS = "class";
	/**
	 * These constants are read from the "type" extra. They are also passed to redirectForResult,
	 * and onActivityResult compares its request code against them.
	 */
	public static final int TYPE_CTRL_HAND_SET = 0x0a; // 设置手势
	public static final int TYPE_CTRL_HAND_FORGOTTEN = 0x0b; // 忘记手势
	public static final int TYPE_CTRL_TEXT_FORGOTTEN = 0x0c; // 忘记控制密码
	public static final int TYPE_FORGET_LOGIN_PWD = 0x0d; // 忘记登录密码
	public static final int TYPE_MODIFY_LOGIN_PWD = 0x0e; // 修改登录密码
	/**
	 * Runs smsCodeAgainTimer on the main thread. onDestroy removes the pending callback.
	 */
	private final Handler smsCodeHandler = new Handler();
	/**
	 * Number of one-second countdown ticks after a code is sent successfully.
	 */
	private static final int VERIFY_COUNT = 60;
	protected ProtocolManager protocolManager;
	private SmsVerifyManager smsVerifyManager;
	protected TextView phoneNumEt;
	protected TextView smsCodeEt;
	private Button getSmsCodeBtn;
	private TextView smsSendHintTv;
	private TextView vinTv;
	private int verifyCount = 0;
	
	private SmsVerifyType smsVerifyType;
	private EquipEntry settingEquip;
	protected int mType;
	protected String mPhoneNum = "";
	protected String mSmsCode = "";

	/**
	 * The string value of each constant is sent as the "type" parameter of the code request.
	 */
	public enum SmsVerifyType {
		CREATE_GESTURE_PWD("2"), MODIFY_LOGIN_PWD("3"), FORGET_LOGIN_PWD("4"),MODIFY_CTRL_PWD("5"),FORGET_CTRL_PWD("6"),BIND_DEVICE("7"), UN_BIND_DEVICE("8");
		
		public String value;

		SmsVerifyType(String value) {
			this.value = value;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_code_verify);
		protocolManager = getManager(ProtocolManager.class);
		smsVerifyManager = getManager(SmsVerifyManager.class);
		// With no "type" extra, the screen behaves as the modify-login-password flow.
		mType = getIntent().getIntExtra("type", TYPE_MODIFY_LOGIN_PWD);
		// The three control-password flows forward settingEquip to the next screen. Without it the
		// activity closes before any view is set up.
		if (mType == TYPE_CTRL_HAND_FORGOTTEN || mType==TYPE_CTRL_HAND_SET || mType== TYPE_CTRL_TEXT_FORGOTTEN) {
			settingEquip = (EquipEntry)this.getIntent().getSerializableExtra("setting_equip");
			if (settingEquip==null) {
				finish();
				return;
			}
		}
		
		// This must run before getSmsCode, which reads smsVerifyType.value.
		setSmsTypeAndTitle();
		initViews();
		// Shortcut for modify-login-password and gesture-set: if the manager still holds a code
		// that passes checkVerifyCode, input is skipped. The saved code and the account user name
		// go straight to redirect.
		if ((mType == TYPE_MODIFY_LOGIN_PWD || mType==TYPE_CTRL_HAND_SET) && smsVerifyManager.checkVerifyCode()) {
			mSmsCode = smsVerifyManager.getVerifyCode();
			AccountManager accountManager = getManager(AccountManager.class);
			mPhoneNum = accountManager.getUserName();
			redirect();
		}
	}

	private void initViews() {
		phoneNumEt = (TextView) findViewById(R.id.et_sms_code_verify_phone_num);
		smsCodeEt = (TextView) findViewById(R.id.et_sms_code_verify_code);
		getSmsCodeBtn = (Button) findViewById(R.id.btn_sms_code_verify_get_code);
		smsSendHintTv = (TextView) findViewById(R.id.tv_sms_code_verify_sms_send_hint);
		smsSendHintTv.setText("");
		AccountManager accountManager = getManager(AccountManager.class);
		String phoneNum = accountManager.getUserName();
		// Only forget-login-password lets the user type a phone number, starting empty. Every
		// other type shows the account user name, locked and unfocusable.
		if (mType == TYPE_FORGET_LOGIN_PWD) {
			phoneNumEt.setEnabled(true);
			phoneNumEt.setText("");
			phoneNumEt.setTextColor(getResources().getColor(R.color.text_color_common));
		} else {
			phoneNumEt.setEnabled(false);
			phoneNumEt.setText(phoneNum);
			phoneNumEt.setFocusable(false);
			phoneNumEt.clearFocus();
			findViewById(R.id.tv_sms_code_hint_phone).setVisibility(View.VISIBLE);
		}

		if (mType == TYPE_MODIFY_LOGIN_PWD) {
			findViewById(R.id.divider_sms_top).setVisibility(View.INVISIBLE);
		}
		
		//vin后六位校验
		if(mType == TYPE_CTRL_TEXT_FORGOTTEN || mType == TYPE_CTRL_HAND_FORGOTTEN){
			// vinTv is assigned only for the two forgotten-control types. nextClick reaches
			// verifySmsCodeAndVin only for those same types, so it is non-null there.
			RelativeLayout layoutVin = (RelativeLayout) findViewById(R.id.layout_sms_code_vin);
			layoutVin.setVisibility(View.VISIBLE);
			phoneNumEt.setCompoundDrawables(null, null, null, null);
			smsCodeEt.setCompoundDrawables(null, null, null, null);
			vinTv = (TextView) layoutVin.findViewById(R.id.et_sms_code_vin);
		}
	}
	
	private void setSmsTypeAndTitle() {
		String title = "短信验证";
		// Gesture-set reuses MODIFY_LOGIN_PWD as its SMS type. Any unlisted type also falls back
		// to it and keeps the generic title.
		switch (mType) {
		case TYPE_FORGET_LOGIN_PWD:
			smsVerifyType = SmsVerifyType.FORGET_LOGIN_PWD;
			title = "忘记登录密码";
			break;
		case TYPE_MODIFY_LOGIN_PWD:
			smsVerifyType = SmsVerifyType.MODIFY_LOGIN_PWD;
			title = "修改登录密码";
			break;
		case TYPE_CTRL_HAND_SET:
			smsVerifyType = SmsVerifyType.MODIFY_LOGIN_PWD;
			title = "设置控制密码";
			break;
		case TYPE_CTRL_HAND_FORGOTTEN:
			smsVerifyType = SmsVerifyType.FORGET_CTRL_PWD;
			title = "忘记控制密码";
			break;
		case TYPE_CTRL_TEXT_FORGOTTEN:
			smsVerifyType = SmsVerifyType.FORGET_CTRL_PWD;
			title = "忘记控制密码";
			break;
		default:
			smsVerifyType = SmsVerifyType.MODIFY_LOGIN_PWD;
		}
		mTitleBar.setTitle(title);
		mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
	}

	/**
	 * The button is disabled first so repeated taps send nothing more. It is re-enabled at once on
	 * an invalid phone or a failed request. On success it stays disabled until the countdown ends.
	 */
	public void getSmsCode(View v) {
		getSmsCodeBtn.setEnabled(false);
		smsSendHintTv.setText("");
		final String phone = phoneNumEt.getText().toString();
		if (!CheckUtils.isPhoneValid(phone)) {
			getSmsCodeBtn.setEnabled(true);
			showToast(getString(R.string.hint_input_phone_wrong));
			return;
		}
		showLoading("正在获取验证码");
		// Drops any code stored for this phone before a new one is requested, so a stale code
		// cannot trigger the onCreate shortcut.
		smsVerifyManager.clearVerifyCode(phone);
		HttpAction getSmsCodeHttp = new HttpAction(HttpMethodType.GET_SMS_VERIFY_CODE);
		getSmsCodeHttp.putParam("phonenum", phone);
		getSmsCodeHttp.putParam("type", smsVerifyType.value);
		getSmsCodeHttp.setActionListener(new ActionListener<Void>() {
			
			@Override
			public void onSuccess(Void ret) {
				dismissLoading();
				// Posting runs the timer immediately. For example, 60 becomes 59, so the button
				// shows "59秒后重试" and is re-enabled at the run where the count reaches 0.
				verifyCount = VERIFY_COUNT;
				smsCodeHandler.post(smsCodeAgainTimer);
				smsSendHintTv.setText(getString(R.string.hint_verify_code_send_success, phone));
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				dismissLoading();
				smsSendHintTv.setText(TextUtils.isEmpty(error) ? "验证码发送错误" : error);
				getSmsCodeBtn.setEnabled(true);
			}
		});
		protocolManager.submit(getSmsCodeHttp);
	}

	public void nextClick(View v) {
		// The check runs before any input validation, so nothing is sent while the device Wi-Fi
		// link is active.
		if (CheckUtils.isDeviceWifiConnected(SmsCodeVerifyActivity.this)) {
			showToast("此操作无法在wifi直连下进行，请断开与设备的wifi连接后，再次尝试");
			return;
		}
		
		if (mType == SmsCodeVerifyActivity.TYPE_CTRL_HAND_FORGOTTEN ||
				mType == SmsCodeVerifyActivity.TYPE_CTRL_TEXT_FORGOTTEN) {
			verifySmsCodeAndVin();
		} else {
			verifySmsCode();
		}
		
	}
	
	private void verifySmsCodeAndVin() {
		String vin = vinTv.getText().toString();
		// The field must hold exactly six characters, matching the VIN-suffix check. Empty or
		// longer input stops here with a toast.
		if (vin.length() != 6) {
			showToast(getString(R.string.hint_input_vin_last_six_wrong));
			return;
		}
		final String smsCode = smsCodeEt.getText().toString();
		if (!CheckUtils.isVerifyCodeValid(smsCode)) {
			showToast(getString(R.string.hint_input_verify_code_wrong));
			return;
		}
		
		submitVerifyVin(vin, smsCode);
	}

	/**
	 * The server checks the code together with the VIN suffix. On success the code is saved
	 * without a phone number.
	 */
	private void submitVerifyVin(String vin, final String smsCode) {
		showLoading();
		HttpAction checkSmsCodeHttp = new HttpAction(HttpMethodType.FORGET_REMOTE_CTRL_PWD);
		checkSmsCodeHttp.putParam("ctlsmspwd", smsCode);
		checkSmsCodeHttp.putParam("cnum", vin);
		checkSmsCodeHttp.setActionListener(new ActionListener<Void>() {
			
			@Override
			public void onSuccess(Void ret) {
				// The code is saved before redirect so later screens can read it from the manager.
				smsVerifyManager.saveVerifyCode(smsCode);
				dismissLoading();
				redirect();
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				dismissLoading();
				showToast(TextUtils.isEmpty(error) ? "验证失败" : error);
			}
		});
		protocolManager.submit(checkSmsCodeHttp);
	}
	
	
	protected void verifySmsCode() {
		final String phone = phoneNumEt.getText().toString();
		if (!CheckUtils.isPhoneValid(phone)) {
			showToast(getString(R.string.hint_input_phone_wrong));
			return;
		}
		final String smsCode = smsCodeEt.getText().toString();
		if (!CheckUtils.isVerifyCodeValid(smsCode)) {
			showToast(getString(R.string.hint_input_verify_code_wrong));
			return;
		}
		
		// These are stored before the request because redirect passes mPhoneNum and mSmsCode to
		// the login-password screen.
		mPhoneNum = phone;
		mSmsCode = smsCode;
		submitVerifySmsCode(phone, smsCode);
	}
	
	private void submitVerifySmsCode(final String phone, final String smsCode) {
		showLoading();
		HttpAction checkSmsCodeHttp = new HttpAction(HttpMethodType.CHECK_LOGIN_SMS);
		checkSmsCodeHttp.putParam("phonenum", phone);
		checkSmsCodeHttp.putParam("loginsmspwd", smsCode);
		checkSmsCodeHttp.setActionListener(new ActionListener<Object>() {
			
			@Override
			public void onSuccess(Object ret) {
				// Unlike the VIN path, this saves the code together with the phone number.
				smsVerifyManager.saveVerifyCode(smsCode, phone);
				dismissLoading();
				redirect();
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				dismissLoading();
				showToast(TextUtils.isEmpty(error) ? "验证失败" : error);
			}
		});
		protocolManager.submit(checkSmsCodeHttp);
	}
	 
	/**
	 * mType is passed as the second argument, which onActivityResult later receives. Each control
	 * flow also sends a different integer "type" plus settingEquip. A type outside these branches
	 * opens nothing.
	 */
	protected void redirect() {
		if (mType == TYPE_FORGET_LOGIN_PWD || mType == TYPE_MODIFY_LOGIN_PWD) {
			redirectForResult(LoginPwdModifyActivity.class, mType, KEY_PHONE_NUM, mPhoneNum,"verify", mSmsCode);	
		} else if(mType == TYPE_CTRL_HAND_SET) {
			redirectForResult(ControlPwdGestureActivity.class, mType, "type", 1, "setting_equip", settingEquip);
		} else if(mType == TYPE_CTRL_HAND_FORGOTTEN) {
			redirectForResult(ControlPwdGestureActivity.class, mType, "type", 3, "setting_equip", settingEquip);
		} else if(mType == TYPE_CTRL_TEXT_FORGOTTEN) {
			redirectForResult(ControlPwdTextActivity.class, mType, "type", 2, "setting_equip", settingEquip);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For control flows this screen closes only on RESULT_OK, so a cancelled next screen
		// returns the user here to retry. Any other request code closes it whatever the result.
		if (requestCode == TYPE_CTRL_HAND_SET || requestCode == TYPE_CTRL_HAND_FORGOTTEN || requestCode == TYPE_CTRL_TEXT_FORGOTTEN) {
			if(resultCode == Activity.RESULT_OK) {
				finish();
			} 
		}else {
			finish();
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so the runnable cannot reschedule itself or update the button after
		// destruction.
		smsCodeHandler.removeCallbacks(smsCodeAgainTimer);
		super.onDestroy();
	}
	
	/**
	 * 重新获取验证码的倒计时
	 */
	private Runnable smsCodeAgainTimer = new Runnable() {

		@Override
		public void run() {
			// The decrement happens first, so a tick that reaches 0 ends the countdown instead of
			// showing "0秒后重试". It does not reschedule.
			verifyCount--;
			if (verifyCount > 0) {
				smsCodeHandler.postDelayed(this, 1000);
				getSmsCodeBtn.setText(new StringBuilder().append(verifyCount).append("秒后重试").toString());
			} else {
				getSmsCodeBtn.setEnabled(true);
				getSmsCodeBtn.setText("获取验证码");
			}
		}
		
	};

	/**
	 * Shows an image in a dialog with a single confirm button that only dismisses it.
	 */
	public void inputVinDoubt(View v) {
		
		ImageView imgView = new ImageView(this);
		imgView.setImageResource(R.drawable.img_car_num_doubt);
		
		showAlterDialog("", "", "确定", "",imgView, true, new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					dismissAlterDialog();
				}
			} );
	}
}
