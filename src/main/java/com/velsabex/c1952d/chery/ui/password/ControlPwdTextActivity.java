/*
 * Sets or changes the control password, choosing its behaviour by the actionType inherited from
 * ControlPwdBaseActivity: 2 creates, and 5 and 7 modify. For 5 the original-password row is shown,
 * and the old password must be entered and must differ from the new one. The base class supplies
 * pwdManager, oldPwd, createCtrlPwd and modifyCtrlPwd. This class checks the input and routes the
 * call, and for 7 it also closes with RESULT_CANCELED when a change fails.
 */
package com.velsabex.c1952d.chery.ui.password;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.CheckUtils;

/**
 * 控制密码附属活动类
 *
 */
public class ControlPwdTextActivity extends ControlPwdBaseActivity {
	private EditText newPwdEt;
	private EditText oldPwdEt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control_pwd_text);
		// The inherited pwdType gets "1", the same value passed to forgetCtrlPwd below.
		pwdType = "1";
		mTitleBar.setTitle("修改控制密码");
		mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
		
		newPwdEt = (EditText)findViewById(R.id.et_control_pwd_new);
		oldPwdEt = (EditText)findViewById(R.id.et_control_pwd_orgin);
		EquipManager em = getManager(EquipManager.class);
		// getWorkingEquip is checked for null before isAccredit; accredited users get no forget
		// option.
		if(em.getWorkingEquip() != null && em.getWorkingEquip().isAccredit()){
			// 授权用户不显示忘记密码
			findViewById(R.id.btn_control_pwd_modify_forget).setVisibility(View.INVISIBLE);
		}
		
        // 修改密码时显示原密码输入框
        if(actionType == 5) {
        	// Only actionType 5 shows the original-password row; for 2 and 7 it keeps its layout
        	// visibility.
        	findViewById(R.id.rlayout_control_pwd_origin).setVisibility(View.VISIBLE);
        }
        
        CheckBox pwdVisibleCheck = (CheckBox)findViewById(R.id.cb_control_pwd_new_visible);
        pwdVisibleCheck.setChecked(false);
        pwdVisibleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView,
        			boolean isChecked) {
        		if(isChecked){
        			// Both modes keep TYPE_CLASS_TEXT and only switch the new password between
        			// visible and masked.
        			newPwdEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        		}else{
        			newPwdEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        		}
        	}
        });
	}

	/**
	 * 设置控制密码
	 * @param view
	 */
	public void setPasswordClick(View view){
		String newPwd = newPwdEt.getText().toString();
		// This check applies to every actionType, before any old-password check.
		if(!CheckUtils.isPasswordValid(newPwd)){
			showToast(getString(R.string.hint_input_password_wrong));
			return;
		}
		
		if(actionType == 5){
			// For 5 the inherited oldPwd is taken from the input; for 7 it keeps whatever the base
			// class holds.
			oldPwd = oldPwdEt.getText().toString();
			if(TextUtils.isEmpty(oldPwd)){
				showToast(getString(R.string.hint_input_password_wrong));
				return;
			}
			// For example, old "abc123" and new "abc123" are rejected here with a toast, and no
			// request is made.
			if(oldPwd.equals(newPwd)){
				showToast("控制密码修改失败，新密码与原密码一致");
				return;
			}
		}
		
		// Any other actionType passes the checks but triggers no call.
		if(actionType == 2){
			// 创建控制密码
			createCtrlPwd(newPwd);
		}else if(actionType == 5 || actionType == 7){
			// 修改控制密码
			modifyCtrlPwd(newPwd, oldPwd);
		}
	}
	
	/**
	 * 忘记控制密码
	 * @param view
	 */
	public void forgetPwdClick(View view){
		pwdManager.forgetCtrlPwd(this, "1");
		finish();
	}
	
	@Override
	protected void modifyCtrlPwdError(String errorMsg){
		// The base handling runs first; only type 7 then closes with RESULT_CANCELED so its caller
		// sees the failure.
		super.modifyCtrlPwdError(errorMsg);
		if(actionType == 7){
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
}
