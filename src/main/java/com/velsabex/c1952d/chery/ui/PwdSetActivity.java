/*
 * Screen that starts the login-password change flow and lets the user change the vehicle control
 * password or switch it between text and gesture forms. onClick handles the two rows and the
 * checkbox. It checks for a working equipment entry and an open platform socket before
 * redirecting, and isAvailable repeats those checks and adds a vehicle-status check. A
 * control-password change starts a first screen for a result, and onActivityResult forwards the
 * returned string and the remembered workingEquip to a second screen. refreshView runs on each
 * resume and rewrites the row label and checkbox from the entry's ctrl-password type.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.logic.manager.PwdManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.password.ControlPwdGestureActivity;
import com.velsabex.c1952d.chery.ui.password.ControlPwdInputActivity;
import com.velsabex.c1952d.chery.ui.password.ControlPwdTextActivity;
import com.velsabex.c1952d.chery.ui.password.LoginPwdModifyActivity;
import com.velsabex.c1952d.chery.ui.password.SmsCodeVerifyActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.protocol.socket.client.constant.SocketType;

/**
 * 密码管理及控制<br>
 * 登录密码修改及 设置/修改控制密码
 * 
 */
public class PwdSetActivity extends TemplateActivity implements
		View.OnClickListener {
	/**
	 * refreshView shows this label when there is no working entry or the type is not "2";
	 * CONTROL_GESTURE is shown only for type "2".
	 */
	private final static String CONTROL_TEXT = "控制密码";
	private final static String CONTROL_GESTURE = "修改手势控制密码";
	/**
	 * Extra passed as true in every control-password redirect started for a result here.
	 */
	public final static String KEY_IS_MODIFY_TYPE = "KEY_IS_MODIFY_TYPE";
	/**
	 * Request codes told apart in onActivityResult; each maps one first-step screen's result to a
	 * second-step screen and its "type" extra.
	 */
	private final static int REQUEST_MODIFY_GESTURE_2_GESTURE = 100;
	private final static int REQUEST_MODIFY_TEXT_2_GESTURE = 101;
	private final static int REQUEST_MODIFY_GESTURE_2_TEXT = 102;
	private CheckBox gesturePwdChb;
	private PwdManager pwdManager;
	private EquipManager equipManager;
	private ProtocolManager protocolManager;
	/**
	 * State the checkbox should show. onClick restores it before any check, so a click alone never
	 * changes the box; only changePwdType and refreshView move it.
	 */
	private boolean pwdChbStat;
	/**
	 * Captured by modifyCtrlPwd or changePwdType and read later in onActivityResult, so it must be
	 * set before a request result arrives.
	 */
	private EquipEntry workingEquip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		equipManager = (EquipManager) getManager(EquipManager.class);
		pwdManager = (PwdManager) getManager(PwdManager.class);
		protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
		setContentView(R.layout.activity_pwd_set);
		mTitleBar.setTitle("密码管理");
		mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
		// Only listeners and labels are set here; the checkbox state and the control row label
		// come from refreshView in onResume.
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshView();
	}

	private void initView() {
		setLine(R.id.login_pwd_set, R.drawable.ic_password_manage_login, "登录密码");
		setLine(R.id.modify_gesture_pwd, R.drawable.ic_password_manage_ctr,
				"修改手势控制密码");
		gesturePwdChb = (CheckBox) findViewById(R.id.chb_ctrl_pwd_gesture);
		gesturePwdChb.setOnClickListener(this);
	}

	/**
	 * Wires a row layout to this activity's click listener and sets the row's
	 * tv_item_list_setting_name child to the text, with the icon drawn on its left.
	 */
	private void setLine(int resId, int iconId, String text) {

		View ButtonLayout = findViewById(resId);
		ButtonLayout.setOnClickListener(this);
		TextView leBtn = (TextView) ButtonLayout
				.findViewById(R.id.tv_item_list_setting_name);
		leBtn.setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(iconId), null, null, null);

		leBtn.setText(text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_pwd_set:
			// The login password flow needs the platform socket; when it is closed a toast is
			// shown and nothing is started.
			if (!protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
				showToast(getString(R.string.hint_service_outline));
				return;
			}
			// Goes to SMS verification first, passing as key-value extras the login-modify
			// screen's class name, the account user name as phone, and a title.
			redirect(SmsCodeVerifyActivity.class, "class",
					LoginPwdModifyActivity.class.getName(), "phone",
					((AccountManager) getManager(AccountManager.class))
							.getUserName(), "title", "修改登录密码");
			break;
		case R.id.modify_gesture_pwd:
			EquipEntry equipEntry = equipManager.getWorkingEquip();
            // With no working entry, the hint_guest_cannot_do_this toast is shown and nothing else
            // happens.
            if (equipEntry==null){
             AppUtils.showToastInfo(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.hint_guest_cannot_do_this));
             return;
            }
            else if (!protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
				showToast(getString(R.string.hint_service_outline));
				return;
			}
				modifyCtrlPwd();
			
			break;
		case R.id.chb_ctrl_pwd_gesture:
			// Undoes the toggle the click just made; the box only changes when changePwdType
			// passes isAvailable.
			gesturePwdChb.setChecked(pwdChbStat);
             EquipEntry equipEntry2= equipManager.getWorkingEquip();
             if (equipEntry2==null){
                 AppUtils.showToastInfo(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.hint_guest_cannot_do_this));
                 return;
             }
            else if (!protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
                 AppUtils.showToastInfo(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.hint_service_outline));
                 return;

             }changePwdType();
               

				
			
		}
	}

	/**
	 * Type "2" starts the gesture screen for a result, and onActivityResult handles it as
	 * REQUEST_MODIFY_GESTURE_2_GESTURE. Type "1" opens the text screen directly with no result.
	 * Any other type lets pwdManager initialise a control password.
	 */
	private void modifyCtrlPwd() {
		if (isAvailable()) {
			workingEquip = equipManager.getWorkingEquip();
			String type = workingEquip.getCtrlPwdType();
			if ("2".equals(type))
				redirectForResult(ControlPwdGestureActivity.class,
						REQUEST_MODIFY_GESTURE_2_GESTURE, "type", 0,
						KEY_IS_MODIFY_TYPE, true);
			else if ("1".equals(type))
				redirect(ControlPwdTextActivity.class, "type", 5,
						"setting_equip", workingEquip);
			else
				pwdManager.initCtrlPwd(this, workingEquip);
		}
	}

	/**
	 * 切换控制密码类型
	 */
	private void changePwdType() {

		// Type "1" starts the input screen and type "2" the gesture screen, both for a result;
		// other types fall back to initCtrlPwd. The box is flipped right after launching, and the
		// next refreshView on resume resets it from the stored type.
		if (isAvailable()) {
			workingEquip = equipManager.getWorkingEquip();
			if ("1".equals(workingEquip.getCtrlPwdType()))
				redirectForResult(ControlPwdInputActivity.class,
						REQUEST_MODIFY_TEXT_2_GESTURE, KEY_IS_MODIFY_TYPE,
						true);
			else if ("2".equals(workingEquip.getCtrlPwdType()))
				redirectForResult(ControlPwdGestureActivity.class,
						REQUEST_MODIFY_GESTURE_2_TEXT, "type", 0,
						KEY_IS_MODIFY_TYPE, true);
			else
				pwdManager.initCtrlPwd(this, workingEquip);

			// Flips the flag: false becomes true and true becomes false.
			pwdChbStat = !pwdChbStat ? true : false;
			gesturePwdChb.setChecked(pwdChbStat);
		}

	}

	/**
	 * True only with a working entry, an open platform socket and an entry whose isUnknown is
	 * false. The checks run in that order, and each failure shows its own toast.
	 */
	private boolean isAvailable() {
		boolean result = false;
		if(equipManager.getWorkingEquip()==null){
			AppUtils.showToastInfo(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.hint_guest_cannot_do_this));
		}
		else{
		EquipEntry equipEntry = equipManager.getWorkingEquip();
		if (!protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
			showToast(getString(R.string.hint_service_outline));
		} else if (equipEntry.isUnknown()) {
			showToast(getString(R.string.hint_car_status_no_update));
		} else {
			result = true;
		}
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared before the result code is checked, so this happens even when the result is not
		// OK.
		redirectClass = null;
		// Only OK results go on to the second step, and only then is the superclass called; a
		// cancelled first step leaves this screen as it is.
		if (resultCode == RESULT_OK) {
			String pwd;
			switch (requestCode) {
			case REQUEST_MODIFY_GESTURE_2_GESTURE:
				// The first screen returns the entered password under get.settings.result, and it
				// is forwarded as "pwd" together with workingEquip.
				pwd = data.getStringExtra("get.settings.result");
				redirect(ControlPwdGestureActivity.class, "type", 6, "pwd",
						pwd, "setting_equip", workingEquip);
				break;
			case REQUEST_MODIFY_TEXT_2_GESTURE:
				pwd = data.getStringExtra("get.settings.result");
				redirect(ControlPwdGestureActivity.class, "type", 4, "pwd",
						pwd, "setting_equip", workingEquip);
				break;
			case REQUEST_MODIFY_GESTURE_2_TEXT:
				redirect(ControlPwdTextActivity.class, "type", 7, "pwd",
						data.getStringExtra("get.settings.result"),
						"setting_equip", workingEquip);
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * 切换账号或车辆后UI刷新
	 */
	private void refreshView() {
		// Reads the working entry fresh on each run, so account or vehicle changes made elsewhere
		// show when the screen resumes.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EquipEntry equipEntry = equipManager.getWorkingEquip();
				TextView modifyCtrlPwdTv = (TextView) findViewById(R.id.modify_gesture_pwd)
						.findViewById(R.id.tv_item_list_setting_name);
				// With no entry the default label and a checked box are shown, but pwdChbStat is
				// left unchanged.
				if (equipEntry == null) {
					modifyCtrlPwdTv.setText(CONTROL_TEXT);
					gesturePwdChb.setChecked(true);
				} else {
					String type = equipEntry.getCtrlPwdType();
					if ("2".equals(type))
						modifyCtrlPwdTv.setText(CONTROL_GESTURE);
					else
						modifyCtrlPwdTv.setText(CONTROL_TEXT);
					// Only type "1" unchecks the box; "2", null or any other type leaves it
					// checked.
					if ("1".equals(type)) {
						pwdChbStat = false;
						gesturePwdChb.setChecked(false);
					} else {
						pwdChbStat = true;
						gesturePwdChb.setChecked(true);
					}
				}
			}
		});
	}

}
