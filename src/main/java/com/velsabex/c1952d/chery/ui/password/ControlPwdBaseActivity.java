/*
 * Shared base for the control-password screens: a subclass collects a password and calls
 * createCtrlPwd or modifyCtrlPwd. Each of these registers setCtrlPwdListener for the matching
 * command and then asks PwdManager to send the request. The listener sends a code of 1 to
 * onSuccess and any other code to onFailed, which takes the create-error or modify-error path by
 * actionType. On the create path a "0505" result opens a dialog that cannot be cancelled and runs
 * a 60-second countdown. A Timer drives the countdown and posts each tick to MessageHandler, so
 * the button text changes on the main thread; stopTimer runs before each new countdown and in
 * onDestroy.
 */
package com.velsabex.c1952d.chery.ui.password;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.control.ControlItem;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.CommonStayManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.PwdManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.dialog.AlertDialog;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.event.EventListener;
import com.velsabex.protocol.event.EventManager;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.thread.Callback;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class ControlPwdBaseActivity extends TemplateActivity {

	public static final String GET_SETTINGS_RESULT = "get.settings.result";
	
	public static final String KEY_SETTING_EQUIP = "setting_equip";
	public static final String KEY_PWD = "pwd";

	/**
	 * These values are read from the "type" intent extra into actionType. They choose the title,
	 * which request is sent, and which success or failure handling follows.
	 */
	public static final int AUTH_HAND_PWD = 0;
	public static final int CREATE_PWD_GESTURE = 1;//创建手势密码
	public static final int FORGET_PWD_TEXT = 2;
	public static final int FORGET_PWD_GESTURE = 3;//重置手势密码
	public static final int ALTER_PWD_TEXT_TO_GESTURE = 4;//修改数字密码为手势密码
	public static final int ALTER_PWD_TEXT_TO_TEXT = 5;//修改数字密码
	public static final int ALTER_PWD_GESTURE_TO_GESTURE = 6;//修改手势密码
	public static final int ALTER_PWD_GESTURE_TO_TEXT = 7;//修改手势密码为数字密码
	
    /**
     * The message code for countdown ticks; stopTimer removes queued messages with this code.
     */
    private static final int TIMER_REFRESH = 1; 

	protected String pwdType;//控制密码类型	
	/**
	 * onCreate overwrites this from the KEY_PWD extra, so it is null when the extra is absent
	 * despite the empty default.
	 */
	protected String oldPwd = ""; // 修改密码时的旧密码
	protected int actionType;
	
	protected PwdManager pwdManager;
	private EquipManager equipManager;
	private AccountManager accountManager;
	private MessageHandler msgHandler;
	
	private AlertDialog alertDialog;
    private Timer timer;
    private Button confirmBtn;
    /**
     * Seconds left in the countdown: set to 60 by showStartAndStopIn1min and lowered by one on
     * each timer tick.
     */
    private int timerCount = 60;
	
	/**
	 * The equipment whose password is being set, passed as a serializable extra; create and modify
	 * finish with RESULT_CANCELED when it is null.
	 */
	private EquipEntry settingEquip;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pwdManager = (PwdManager)getManager(PwdManager.class);
		equipManager = (EquipManager)getManager(EquipManager.class);
		accountManager = (AccountManager)getManager(AccountManager.class);
		
		// Defaults to AUTH_HAND_PWD (0) when the launching intent has no type.
		actionType = getIntent().getIntExtra("type", 0);
		oldPwd = getIntent().getStringExtra(KEY_PWD);
		msgHandler = new MessageHandler();
		
		settingEquip = (EquipEntry)getIntent().getSerializableExtra(KEY_SETTING_EQUIP);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopTimer();
		EventManager.getEventManager(this).removeEvent(setCtrlPwdListener);
		EventManager.getEventManager(this).removeEvent(setCtrlPwdListener);
	}
	
	/**
	 * Created in onCreate on the main thread, so ticks posted from the timer thread are handled on
	 * the thread where the button and dialog can be changed.
	 */
	class MessageHandler extends Handler{		
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == TIMER_REFRESH) {
				int tiemr = (Integer)msg.obj;
				// Example: the first tick turns 60 into 59 and shows "59秒". At 0 the timer stops,
				// the dialog closes and a failure toast appears; the screen finishes only if the
				// account is logged in.
				if(tiemr>0){
        			confirmBtn.setText(String.valueOf(tiemr)+"秒");
        		}else{
        			timer.cancel();
        			if(null!=alertDialog && alertDialog.isShowing()){
        				alertDialog.dismiss();
        			}
        			showToast("远程控制密码设置失败");
            		if(accountManager.isLogin())
            		{
    					finish();		
            		}
        		}
			}
		}
	}
    
	/**
	 * A TimerTask can be scheduled only once, so each countdown schedules a fresh task that runs
	 * this one.
	 */
	private TimerTask timerTask = new TimerTask(){
        // Runs on the timer's background thread, so it only lowers the shared count and passes the
        // new value to msgHandler rather than touching views.
        public void run() {
            try {
                 timerCount--;
                Message msg = new Message();
                msg.what = TIMER_REFRESH;
                msg.obj = timerCount;
                msgHandler.sendMessage(msg);
            }
            catch (Exception e) {                
                e.printStackTrace();   
            }                
        }
    };
	/**
	 *  创建新密码
	 * @param pwd 新建密码
	 */
    protected void createCtrlPwd(String pwd) {
    	if(settingEquip == null){
    		setResult(RESULT_CANCELED);
    		finish();
    		return;
    	}
    	showLoading("正在设置密码，请稍候");
    	// The listener is registered before the request goes out, so it is attached when the
    	// response event for this command arrives.
    	EventManager.getEventManager(this).removeEvent(CommandType.SET_CTL_PWD.getValue());
    	EventManager.getEventManager(this).addEventListener(CommandType.SET_CTL_PWD.getValue(), setCtrlPwdListener);
    	pwdManager.setCtrlPwd(pwd, pwdType, settingEquip.carNum, settingEquip.equipId);
    }
	
	/**
	 * 修改密码
	 * @param newPwd 新密码
	 * @param oldPwd 旧密码
	 */
	protected void modifyCtrlPwd(String newPwd,String oldPwd)
	{
		if(settingEquip == null){
    		setResult(RESULT_CANCELED);
    		finish();
    		return;
    	}
    	showLoading("正在修改密码，请稍候");
		// Authorized equipment uses the separate auth command and also sends authInstrument. Other
		// equipment listens on both the set and change commands before sending the plain modify
		// request.
		if(settingEquip.isAccredit()){
			EventManager.getEventManager(this).removeEvent(CommandType.CHANGE_CTL_PWD_AUTH.getValue());
			EventManager.getEventManager(this).addEventListener(CommandType.CHANGE_CTL_PWD_AUTH.getValue(), setCtrlPwdListener);
			pwdManager.modifyCtrlPwdAuth(newPwd,oldPwd, pwdType, settingEquip.carNum, settingEquip.equipId,settingEquip.authInstrument);
		}else{
			EventManager.getEventManager(this).removeEvent(CommandType.SET_CTL_PWD.getValue());
			EventManager.getEventManager(this).removeEvent(CommandType.CHANGE_CTL_PWD.getValue());
			EventManager.getEventManager(this).addEventListener(CommandType.SET_CTL_PWD.getValue(), setCtrlPwdListener);
			EventManager.getEventManager(this).addEventListener(CommandType.CHANGE_CTL_PWD.getValue(), setCtrlPwdListener);
			pwdManager.modifyCtrlPwd(newPwd,oldPwd,pwdType, settingEquip.carNum, settingEquip.equipId);
		}
	}


    /**
     * 创建密码失败回调
     */
    protected void createCtrlPwdError(String msg){
    	
    	// While the countdown dialog is showing, a repeated "0505" is ignored so the countdown
    	// keeps running. Any other message ends the countdown and closes the dialog, but the
    	// screen stays open.
    	if(null!=alertDialog && alertDialog.isShowing()){
    		if(!"0505".equals(msg)){
    			showToast(TextUtils.isEmpty(msg)?"远程控制密码设置失败":msg);
    			stopTimer();
    			alertDialog.dismiss();
    		}
    	
    	}else{
    	
    		if (TextUtils.isEmpty(msg)) {
    			showToast("远程控制密码设置失败");
    			finish();
    		}else{
    			// With no dialog showing, a message containing "0505" starts the countdown through
    			// runOnUiThread so the dialog is built on the main thread. Any other non-empty
    			// text shows a toast and finishes the screen.
    			if(msg.contains("0505")){
    				runOnUiThread(new Runnable() {
						public void run() {
							showStartAndStopIn1min();
						};
					});
    	
    			}else{
    				showToast(msg);
    				if(null!=alertDialog && alertDialog.isShowing()){
    					alertDialog.dismiss();
    				}
    				finish();
    			}
    		}
    	}
    	
    }
    
    /**
     * 如果创建密码失败，告诉用户1min内进行点火和熄火操作
     */
    private void showStartAndStopIn1min()
    {
    	alertDialog = new AlertDialog(this);
    	alertDialog.setTitle("");
    	alertDialog.setContent("请在车辆熄火状态下，60秒内依次完成点火和熄火操作");
    	alertDialog.setCanceledOnTouchOutside(false);
    	alertDialog.setCancelable(false);
    	
    	confirmBtn = alertDialog.getConfirmButton();
    	confirmBtn.setVisibility(View.VISIBLE);
    	confirmBtn.setEnabled(false);
    	
    	// A cancelled Timer cannot be rescheduled, so the old one is stopped and a new daemon
    	// Timer is created for each countdown.
    	stopTimer();
    	timerCount = 60;
    	timer = new Timer(true);
    	
    	alertDialog.show();
    	// Starts at once and repeats every second. With timerCount at 60 the button shows 59秒
    	// immediately and reaches 0 on the sixtieth tick, about 59 seconds later.
    	timer.schedule(new TimerTask(){
            public void run() {
                timerTask.run();
            }
        }, 0, 1000);
    }
    
    private void stopTimer()
    {
    	if(timer != null){
    		timer.cancel();
    	}
    	// Also drops ticks already queued, so a stale count cannot update the button or finish the
    	// screen after the timer stops.
    	msgHandler.removeMessages(TIMER_REFRESH);
    }
    
    /**
     * 修改密码失败回调
     */
    protected void modifyCtrlPwdError(String msg){
    	showToast(TextUtils.isEmpty(msg)?"远程控制密码修改失败":msg);
    }
    
    

    
    /**
     * 设置密码监听
     */
	private EventListener setCtrlPwdListener = new EventListener() {
		
		// A KEY_CODE of 1 counts as success. The response's action string is matched against the
		// CommandType values, and onSuccess runs only if one of them matches.
		public void onEvent(Map<String, Object> param) {
			
			if(((Integer)param.get(ParamsKeyConstant.KEY_CODE)) == 1){
				String action = (String) param.get("action");
				CommandType[] types = CommandType.values();
				for (CommandType type : types) {
						if(type.getValue().equals(action)){
							onSuccess(type, param);
							break;
						}
				}	 
			}else{
				int errCount = 0;
				int errCode = (Integer)param.get(ParamsKeyConstant.KEY_CODE);
				// For code 1283, a CLEAR_CTRL_PASSWORD broadcast is sent and the error list is
				// scanned for the first entry containing "0503". The part after its first
				// underscore is read as hex, so "0503_0A" gives errCount 10; otherwise errCount
				// stays 0.
				if(errCode == 1283){
					Logger.i("CLEAR_CTRL_PASSWORD");
					Intent reloginIntent = new Intent("com.velsabex.protocol.CLEAR_CTRL_PASSWORD");
					EventManager.getEventManager(null).getContext().sendBroadcast(reloginIntent);
					JSONArray list = (JSONArray) param.get(ParamsKeyConstant.KEY_ERROR_CODE_LIST);
					if(list != null){
						try {
							for(int i=0;i<list.length();i++){
								String errInfo = (String) list.get(i);
								if(errInfo.contains("0503")){
									String[] info = errInfo.split("_");
									String hexString = info[1];
									errCount = Integer.parseInt(hexString, 16);
									break;
								}
							}
						} catch (JSONException e) {
							com.velsabex.protocol.utils.Logger.e(e);
						}
					}
					
				}
				onFailed(errCode, errCount, (String) param.get(ParamsKeyConstant.KEY_MSG));
			}

		}

		public void onSuccess(CommandType type, Map<String, Object> param) {
			dismissLoading();
			// Resets the shared error counter kept in ControlItem once a request succeeds.
			ControlItem.errorCountTemp = 0;
			if(actionType == CREATE_PWD_GESTURE||actionType == FORGET_PWD_GESTURE||actionType == FORGET_PWD_TEXT){
				showToast("远程控制密码设置成功");
			}else{
				showToast("远程控制密码修改成功");
			}
			CommonStayManager commonStayManager = (CommonStayManager)getManager(CommonStayManager.class);
			
			// If shake is enabled for this user and equipment, it is switched off; a toast is
			// shown only when closing it succeeds.
			if(commonStayManager.isOpenShake(accountManager.getUserName(), settingEquip.equipId)){
				
				commonStayManager.closeShake(new Callback<Void>() {
					
					@Override
					protected void onSucceed(Void object) {
						showToast(getString(R.string.hint_shake_close_by_error_password));
					}
					
					@Override
					protected void onError(Object errorCode) {
					}
				});
				
	        }
			
			// 修改设备控制密码类型
			if(actionType == ALTER_PWD_GESTURE_TO_TEXT
					|| actionType == ALTER_PWD_TEXT_TO_GESTURE
					|| actionType == CREATE_PWD_GESTURE
					){ 
				// Only type changes and gesture creation store the new pwdType. Forget actions and
				// same-type changes keep the equipment's existing type.
				equipManager.alterPasswordType(settingEquip.equipId, pwdType);
			}
			// 清空缓存的密码
			equipManager.clearPwd();
			setResult(RESULT_OK);
			stopTimer();
			if(alertDialog!=null&&alertDialog.isShowing())
				alertDialog.dismiss();
			// The screen closes only while the account is logged in; otherwise it stays open with
			// RESULT_OK already set.
			if(accountManager.isLogin())
			{
				finish();		
			}
		}

		public void onFailed(int errorCode, int errCount, String msg) {
			dismissLoading();
			// Create and forget actions map code 1285 to "0505", so createCtrlPwdError opens the
			// countdown. Other actions with code 1283 pass errCount to PwdManager.checkPwdWrong on
			// the current activity instead of showing the modify error.
			if(actionType == CREATE_PWD_GESTURE||actionType == FORGET_PWD_GESTURE||actionType == FORGET_PWD_TEXT){
				if(errorCode == 1285){
					msg = "0505";
				}
				createCtrlPwdError(msg);
			}else{
				if(errorCode == 1283 && settingEquip != null){
					pwdManager.checkPwdWrong(BaseApplication.getApplication().getCurrentActivity(), errCount, settingEquip.getCtrlPwdType(),settingEquip.isAccredit(),true);
					return;
				}
				modifyCtrlPwdError(msg);
			}
		}
		
	};
}
