/*
 * Gesture screen that either checks an existing pattern or collects a new one twice before passing
 * it to the base class. In AUTH_HAND_PWD mode a valid pattern is returned at once: as an event, or
 * as a RESULT_OK extra when KEY_IS_MODIFY_TYPE is set. In create, forget and gesture-change modes
 * the first valid pattern is cached in mFirstHandPwd. A matching second pattern is then sent
 * through createCtrlPwd or modifyCtrlPwd with pwdType "2".
 */
package com.velsabex.c1952d.chery.ui.password;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.ui.wedget.LockPatternView;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.protocol.event.EventManager;

import java.util.List;

public class ControlPwdGestureActivity extends ControlPwdBaseActivity { // 手势密码处理界面
	/**
	 * Has the same value as the base-class constant it hides, so either name reads and writes the
	 * same extra.
	 */
	public static final String GET_SETTINGS_RESULT = "get.settings.result";
	private LockPatternView lockPatternView;
	/**
	 * Holds the first entry of a new pattern; null or empty means the next valid pattern is
	 * treated as the first of the pair.
	 */
	private String mFirstHandPwd; // 缓存选择好的
	private boolean isModifyType = false;
	
	private EventManager eventManager;
	private ConfigurationManager configurationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_2,
				R.layout.activity_control_pwd_gesture);
		// Every create or modify request sent from this screen carries this pwdType.
		pwdType = "2";
		isModifyType = getIntent().getBooleanExtra("KEY_IS_MODIFY_TYPE", false);
		mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
		setTitle();
		
		eventManager = EventManager.getEventManager(this);
		configurationManager = (ConfigurationManager) getManager(ConfigurationManager.class);
		// The forget link shows only when verifying. It is hidden when the working equipment is
		// authorized; that check uses EquipManager's working equipment, not the equipment from the
		// intent.
		boolean needForget = false;
		if (actionType == AUTH_HAND_PWD) {
			needForget = true;
		}
		
		EquipManager equipManager = (EquipManager)getManager(EquipManager.class);
		EquipEntry settingEquip = equipManager.getWorkingEquip();
		if(settingEquip!=null&&settingEquip.isAccredit()){
			needForget = false;
		}

		View forgetView = (View) findViewById(R.id.tv_gesture_forget);

		if (needForget) {
			forgetView.setVisibility(View.VISIBLE);
			forgetView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					forgetPwdClick(v);
				}
			});
		} else {
			forgetView.setVisibility(View.INVISIBLE);
		}
		lockPatternView = (LockPatternView) findViewById(R.id.lpv_lock);
		lockPatternView
				.setOnPatternListener(new LockPatternView.OnPatternListener() {
					public void onPatternStart() {
					}

					public void onPatternDetected(List<LockPatternView.Cell> pattern) {

						if (actionType == AUTH_HAND_PWD) { // 手势密码验证
							if (checkPattern(pattern)) {
								setResultBack(lockPatternView.patternToString(pattern));
							}
						} else if (actionType == CREATE_PWD_GESTURE
								|| actionType == ALTER_PWD_GESTURE_TO_GESTURE
								|| actionType == ALTER_PWD_TEXT_TO_GESTURE
								|| actionType == FORGET_PWD_GESTURE) { // 创建手势密码或修改手势密码
							// Example: the first valid pattern is stored and the view cleared for
							// re-entry. On the second pattern, checkPattern has already compared
							// the two, so reaching here means they match; the pattern is submitted
							// and the cache reset.
							if (checkPattern(pattern)) {
								if (TextUtils.isEmpty(mFirstHandPwd)) {
									mFirstHandPwd = lockPatternView
											.patternToString(pattern);
									showToast("请再次输入手势");
									lockPatternView.clearPattern();
								} else {
									String pwd = lockPatternView
											.patternToString(pattern);
									lockPatternView.clearPattern();
									mFirstHandPwd = null;
									if (actionType == CREATE_PWD_GESTURE
											|| actionType == FORGET_PWD_GESTURE) {
										createCtrlPwd(pwd);
									} else if (actionType == ALTER_PWD_TEXT_TO_GESTURE
											|| actionType == ALTER_PWD_GESTURE_TO_GESTURE) {
										modifyCtrlPwd(pwd, oldPwd);
									}
								}
							}
						}
					}

					public void onPatternCleared() {
					}

					public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
						// 忽略
					}
				});
	}

	/**
	 * 设置标题
	 */
	private void setTitle() {
		// An explicit title extra takes priority. Otherwise actionType picks the title, and types
		// not listed keep the generic default.
		String titleIntent = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(titleIntent)) {
			mTitleBar.setTitle(titleIntent);
		} else {
			String title = "手势密码";
			switch (actionType) {
			case AUTH_HAND_PWD:
				title = "手势密码验证";
				break;
			case CREATE_PWD_GESTURE:
				title = "设置手势密码";
				break;
			case FORGET_PWD_GESTURE:
				title = "设置手势密码";
				break;
			case ALTER_PWD_TEXT_TO_GESTURE:
				title = "设置手势密码";
				break;
			case ALTER_PWD_GESTURE_TO_GESTURE:
				title = "修改手势密码";
				break;
			}
			mTitleBar.setTitle(title);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clears the shared wait2BuildKey flag when leaving by back, the same as the forget path
		// does.
		configurationManager.putShareBoolean("wait2BuildKey", false);
	};

	/**
	 * 忘记密码
	 * 
	 * @param view
	 */
	public void forgetPwdClick(View view) {
		pwdManager.forgetCtrlPwd(this, "2");
		configurationManager.putShareBoolean("wait2BuildKey", false);
		finish();
	}

	/**
	 * 检查手势图案
	 * 
	 * @param pattern
	 * @return
	 */
	private boolean checkPattern(List<LockPatternView.Cell> pattern) {
		// The pair comparison runs before the length check, so a mismatching second entry restarts
		// the pair even if it is long enough. Patterns under 4 cells are rejected in every case.
		if (!TextUtils.isEmpty(mFirstHandPwd)) {
			if (!lockPatternView.patternToString(pattern).equals(mFirstHandPwd)) {
				showToast("两次密码输入不一致,请重新输入手势");
				mFirstHandPwd = null;
				lockPatternView.clearPattern();
				return false;
			}
		}
		if (pattern.size() < 4) {
			showToast("最少需要选择4个点");
			lockPatternView.clearPattern();
			return false;
		}
		return true;
	}

	/**
	 * Without KEY_IS_MODIFY_TYPE, the pattern is sent through the event manager after finish, with
	 * no exit animation. With it, the caller gets the pattern back as the GET_SETTINGS_RESULT
	 * extra.
	 */
	private void setResultBack(String result) {
		if (!isModifyType) {
			finish();
			eventManager.sendEvent("com.velsabex.c1952d.chery.logic.manager.GET_CONTROL_PASSWORD_EVENT",
					"com.velsabex.c1952d.chery.logic.manager.GET_CONTROL_PASSWORD_KEY", result);
			overridePendingTransition(0, 0);
		} else {
			Intent intent = new Intent();
			intent.putExtra(GET_SETTINGS_RESULT, result);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void modifyCtrlPwdError(String msg) {
		super.modifyCtrlPwdError(msg);
		finish();
	}
}
