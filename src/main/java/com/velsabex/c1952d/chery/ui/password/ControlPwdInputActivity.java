/*
 * Shows a dialog-style screen where the user types the remote-control password and submits it with
 * the left button or the Enter key. In normal mode the screen closes and broadcasts the password
 * through EventManager under a fixed event name and key. When the caller sets the
 * KEY_IS_MODIFY_TYPE extra, the password goes back to the caller as an activity result instead.
 * Cancel, back and forget-password each set the shared "wait2BuildKey" flag to false before the
 * screen closes, and forget-password hands off to PwdManager.
 */
package com.velsabex.c1952d.chery.ui.password;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.PwdManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.protocol.event.EventManager;

/**
 * 远程控制密码输入界面
 * 
 */
public class ControlPwdInputActivity extends TemplateActivity {
	private EditText passwordText;
	private EventManager eventManager;
	private ConfigurationManager configurationManager;
	/**
	 * Read once from the intent in onCreate, this flag decides whether sendEnterPwd returns the
	 * password as a result or broadcasts it as an event.
	 */
	private boolean isModifyType = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control_pwd_enter);
		hideTilteBar();
		eventManager = EventManager.getEventManager(this);
		configurationManager = getManager(ConfigurationManager.class);
		// The default is false when the caller leaves the extra out, so the event path is the
		// default.
		isModifyType = getIntent().getBooleanExtra("KEY_IS_MODIFY_TYPE", false);
        String title = getIntent().getStringExtra("title");
        // A missing or empty title falls back to the default prompt text.
        if(!TextUtils.isEmpty(title)){
        	((TextView) findViewById(R.id.tv_dlg_common_title)).setText(title);
        }else {
        	((TextView) findViewById(R.id.tv_dlg_common_title)).setText("请输入远程控制密码");
		}
        passwordText = (EditText) findViewById(R.id.et_dlg_control_pwd_enter_control_pwd);
        passwordText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-up of Enter submits, so the key-down and key-up pair sends once;
                // returning true consumes the key.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() ==
                        KeyEvent.ACTION_UP) {
                	view.clearFocus();
                    // 隐藏键盘
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    // 发送
                    sendEnterPwd();
                    return true;
                }
                return false;
            }
        });
        passwordText.clearFocus();
		initButtons();
	}

	private void initButtons() {
		findViewById(R.id.btn_dlg_common_bottom_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEnterPwd();
			}
		});
		findViewById(R.id.btn_dlg_common_bottom_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel sets wait2BuildKey to false, the same reset that back and forget-password
				// do.
				configurationManager.putShareBoolean("wait2BuildKey", false);
				finish();
			}
		});

        findViewById(R.id.tv_dlg_control_pwd_enter_control_pwd_forget).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	forgetCtrlPwd();
            }
        });
        
        EquipManager equipManager = getManager(EquipManager.class);
        EquipEntry equipEntry = equipManager.getWorkingEquip();
        // The forget link is hidden only when a working equipment exists and is accredited.
        // INVISIBLE keeps its layout space, and a null equipment leaves the link shown.
        if(equipEntry != null && equipEntry.isAccredit()){
        	// 被授权，不显示忘记密码
        	findViewById(R.id.tv_dlg_control_pwd_enter_control_pwd_forget).setVisibility(View.INVISIBLE);
        }
	}

	private void sendEnterPwd(){
		String password = passwordText.getText().toString();
		// Empty input stops here with a toast and the screen stays open; this screen applies no
		// other check to the password.
		if(TextUtils.isEmpty(password)){
			showToast("请输入密码");
			return;
		}
		if(!isModifyType){
			// finish runs before the event is sent, and the exit transition is set to none, so the
			// screen closes without animation while listeners get the password.
			finish();
			eventManager.sendEvent("com.velsabex.c1952d.chery.logic.manager.GET_CONTROL_PASSWORD_EVENT",
					"com.velsabex.c1952d.chery.logic.manager.GET_CONTROL_PASSWORD_KEY", password); 
			// 不使用退出动画
			overridePendingTransition(0, 0);
		}else{
			setBackResult(password);
		}
	}
	
	private void setBackResult(String password){
    	Intent intent = new Intent();
    	// The caller reads the password from "get.settings.result" with RESULT_OK; cancel and back
    	// leave Android's default canceled result.
    	intent.putExtra("get.settings.result", password);
    	setResult(Activity.RESULT_OK, intent);
    	finish();
	}

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	configurationManager.putShareBoolean("wait2BuildKey", false);
    }
    
    /**
     * 忘记控制密码
     */
    private void forgetCtrlPwd(){
    	PwdManager pwdManager = getManager(PwdManager.class);
    	// "1" is the same password type that ControlPwdTextActivity assigns to pwdType for the
    	// control password.
    	pwdManager.forgetCtrlPwd(this, "1");
    	
    	configurationManager.putShareBoolean("wait2BuildKey", false);
    	finish();
    }
}
