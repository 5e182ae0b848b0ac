/*
 * Resets the login password after an SMS check. The caller passes the phone number and
 * verification code as the "phone" and "verify" extras, and the user enters a new password.
 * okClick validates it and submits a RESET_LOGIN_PWD HttpAction through ProtocolManager, with the
 * password sent in the form returned by SaslClientUtils.encryptCtrlPwd for that phone number.
 * loginPwdModifyListener handles the outcome: success finishes with RESULT_OK, and failure shows a
 * message and, except for code 3, clears the stored verification code.
 */
package com.velsabex.c1952d.chery.ui.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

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

/**
 * 登录密码修改活动类，只用来重置登录密码
 * */
public class LoginPwdModifyActivity extends TemplateActivity {
	private EditText loginNewPwdTv;

	/**
	 * phoneNum and verifyCode are set once in onCreate and used unchanged both in the request and
	 * when clearing the code.
	 */
	private String phoneNum;
	private String verifyCode;
	private SmsVerifyManager smsVerifyManager;

	/**
	 * Both callbacks first dismiss the loading indicator shown in okClick.
	 */
	ActionListener<String> loginPwdModifyListener = new ActionListener<String>() {
		@Override
		public void onSuccess(String result) {
			dismissLoading();
			showToast(getString(R.string.hint_login_pwd_reset_success));
			setResult(Activity.RESULT_OK);
			finish();
		}

		@Override
		public void onFailure(int code, String message) {
			dismissLoading();
			// Code 6 shows the timeout hint. Every code except 3 clears the cached code for
			// phoneNum, so only after code 3 does the unchanged verifyCode field still match a
			// stored code.
			if (code == 6) {
				showToast(getString(R.string.hint_login_pwd_reset_timeout));
				smsVerifyManager.clearVerifyCode(phoneNum);
        	} else if (code == 3) {
				// Code 3 and the remaining codes show the server message, or "重置失败" when it is
				// empty; they differ only in whether the code is cleared.
				showToast(TextUtils.isEmpty(message) ? "重置失败" : message);
        	} else {
				showToast(TextUtils.isEmpty(message) ? "重置失败" : message);
				smsVerifyManager.clearVerifyCode(phoneNum);
        	}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_pwd_modify);
		smsVerifyManager = getManager(SmsVerifyManager.class);
        mTitleBar.setTitle("新登录密码");
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
        
		loginNewPwdTv = (EditText) findViewById(R.id.et_login_pwd_modify_new_pwd);

		Intent intent = getIntent();
		// Both extras are cast to String, so callers must put them as String values.
		phoneNum = (String) intent.getSerializableExtra("phone");
		verifyCode = (String) intent.getSerializableExtra("verify");
		
		// 密码可见对勾监听事件添加
		CheckBox pwdVisibleCheck = (CheckBox)findViewById(R.id.cb_login_pwd_modify_pwd_visible);
		// The box starts unchecked, matching the masked default; toggling it switches between
		// visible and masked text while keeping TYPE_CLASS_TEXT.
		pwdVisibleCheck.setChecked(false);
		pwdVisibleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					loginNewPwdTv.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}else{
					loginNewPwdTv.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}
			}
		});
	}

	public void okClick(View v) {
		String newPwd = loginNewPwdTv.getText().toString();

		// An invalid password returns before showLoading, so no loading indicator is left open.
		if(!CheckUtils.isPasswordValid(newPwd)){
			showToast(getString(R.string.hint_input_password_wrong));
			return;
		}
		// The indicator is dismissed only in loginPwdModifyListener, after the request returns.
		showLoading();
		modifyLoginPwd(newPwd);
	}

	@SuppressWarnings("unchecked")
	private void modifyLoginPwd(String newPwd) {
		HttpAction modifyPwdHttp = new HttpAction(HttpMethodType.RESET_LOGIN_PWD);
		modifyPwdHttp.putParam("phonenum", phoneNum);
		// The typed password is not sent as typed; it goes through encryptCtrlPwd with the phone
		// number.
		modifyPwdHttp.putParam("pwd",SaslClientUtils.encryptCtrlPwd(phoneNum, newPwd));
		modifyPwdHttp.putParam("loginsmspwd",verifyCode);
		modifyPwdHttp.setActionListener(loginPwdModifyListener);

		ProtocolManager protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
		// submit returns at once, and the outcome arrives later through loginPwdModifyListener.
		protocolManager.submit(modifyPwdHttp);
	}

}
