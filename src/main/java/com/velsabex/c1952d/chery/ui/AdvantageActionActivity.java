/*
 * Screen of advanced vehicle settings that loads switch states, lets the user toggle them through
 * socket commands, and edits a low-voltage ignition start time and duration. Two switches live
 * only in local shared preferences, while four are sent as SET_CAR commands whose shared reply
 * listener, picked by currentAction, updates the matching CheckBox and the mirrored boolean flags.
 * The isCanClick flag is cleared whenever a request is submitted and restored in every listener
 * callback, so switch taps during a pending request only show a warning. The ignition schedule
 * flows from two NumberPickers to an IGNITE_WITH_LOW_VOLTAGE command and, once that succeeds, is
 * uploaded to the platform as a "time,duration" string that loadFireSet later reads back.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Acts as its own click listener, so one onClick dispatches every switch and the time button by
 * view id.
 */
public class AdvantageActionActivity extends TemplateActivity implements View.OnClickListener {


    /**
     * Shared-preference key for the key-response switch (btnKeyResponse), read in initAllSet with
     * default false and written on each click of that switch.
     */
    public static final String SP_WIFI_VALID = "wifi_valid";
    /**
     * Preference key for the voice-effect switch; it defaults to true when nothing is stored.
     */
    public static final String SP_IGNITE_SOUND = "ignite_sound";


    /**
     * The static block fills all 49 ignition start choices: index 0 is a placeholder entry, then
     * half-hour steps from 00:30 up to 24:00.
     */
    private static final String[] TIMES = new String[49];
    /**
     * The static block assigns eight duration choices, from 30 to 240 in steps of 30. They are
     * shown with the time-unit string appended.
     */
    private static final String[] LAST  ;



    private CheckBox btnVoiceEffect;
    private CheckBox btnKeyProtect;
    private CheckBox btnCarFireWall;
    private CheckBox btnWifiValidWithoutFire;
    private CheckBox btnKeyResponse;
    private CheckBox btnAutoFireLowVoltage;
    private Button btnTimeSet;
    private RelativeLayout timeLastLayout;
    private TextView fireTime;
    private TextView fireDuration;

    /**
     * Last confirmed state of each server-side switch. onClick resets the CheckBox to these before
     * sending, and dealResult re-reads them from the CheckBoxes after a successful reply.
     * checkWifiKeep is also set from the status bits in getAllStatusListener.
     */
    private boolean checkAutoFlame = true, checkWifiKeep = false, checkOBD = false, checkCarKey = false; // 开关状态
    private ProtocolManager protocolManager;
    private EquipManager equipManager;
    private ConfigurationManager configurationManager;
    private AccountManager accountManager;

    /**
     * Cleared when a socket request is submitted and set again in each listener callback. Switch
     * clicks that arrive while it is false only show a warning toast.
     */
    private boolean isCanClick = true; // 是否可以进行操作


    /**
     * Action code of the last SET_CAR request: 2 car fire wall, 3 Wi-Fi keep, 4 key protect, 5
     * low-voltage auto ignition. differentListener uses it to pick the CheckBox to update.
     */
    private int currentAction; // 当前设置动作类型
    /**
     * Set to false after the first successful download of the ignition settings, so later
     * successful action-5 replies no longer fetch them.
     */
    private boolean canLoadFireSet = true; // 是否需要从平台加载点火设置
    /**
     * Chosen start time and duration, with the duration kept without its unit suffix. getTimeView,
     * the picker confirmation and downloadFireTimeListener write them; the upload and its success
     * listener read them.
     */
    private String mTime,mLast; // 当前的点火时间和点火时长

    /**
     * Pickers inside the time dialog, kept as fields so the confirmation listener can read their
     * values after getTimeView has returned.
     */
    private NumberPicker startNp;
    private NumberPicker endNp;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advantage_action);
        mTitleBar.setTitle("高级功能");
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
        // initView must run first because it binds the views and obtains the managers that
        // initAllSet uses.
        initView();
        initAllSet(); // 加载各项开关状态
    }
    /**
     * 初始化控件
     *
     */
    private void initView() {
        btnVoiceEffect = (CheckBox) findViewById(R.id.btn_voice_effect);
        btnKeyProtect = (CheckBox) findViewById(R.id.btn_key_protect);
        btnCarFireWall = (CheckBox) findViewById(R.id.btn_car_fire_wall);
        btnWifiValidWithoutFire = (CheckBox) findViewById(R.id.btn_wifi_vaild_flameout);
        btnKeyResponse = (CheckBox) findViewById(R.id.btn_key_response);

        btnAutoFireLowVoltage = (CheckBox) findViewById(R.id.btn_auto_fire_with_low_voltage);
        btnTimeSet = (Button) findViewById(R.id.btn_adv_setup_low_power_change);

        fireTime = (TextView) findViewById(R.id.tv_adv_setup_low_power_time);
        fireDuration = (TextView) findViewById(R.id.tv_adv_setup_low_power_last);

        // Until a download or upload replaces them, these default labels are what getTimeView
        // reads to preselect the pickers.
        fireTime.setText(getString(R.string.advantageaction_fire_time_default_value));
        fireDuration.setText(getString(R.string.advantageaction_fire_last_time_default_value));

        timeLastLayout = (RelativeLayout) findViewById(R.id.llayout_adv_setup_low_power);

        if (btnAutoFireLowVoltage.isChecked()) {
            timeLastLayout.setVisibility(View.GONE);
        }
        else {
            timeLastLayout.setVisibility(View.GONE);
        }


        btnVoiceEffect.setOnClickListener(this);
        btnKeyProtect.setOnClickListener(this);
        btnCarFireWall.setOnClickListener(this);
        btnWifiValidWithoutFire.setOnClickListener(this);
        btnKeyResponse.setOnClickListener(this);
        btnAutoFireLowVoltage.setOnClickListener(this);
        btnTimeSet.setOnClickListener(this);
        protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
        equipManager = (EquipManager) getManager(EquipManager.class);
        accountManager = (AccountManager) getManager(AccountManager.class);
        configurationManager = (ConfigurationManager) getManager(ConfigurationManager.class);
    }


    /**
     * 加载当前各个开关的状态
     *
     */
    private void initAllSet() {
        boolean set;
        // 本地处理
        set = configurationManager.getShareBoolean(SP_IGNITE_SOUND, true);
        btnVoiceEffect.setChecked(set);
        set = configurationManager.getShareBoolean(SP_WIFI_VALID, false);
        btnKeyResponse.setChecked(set);
        // With no working equipment nothing is requested: isCanClick stays true and no loading
        // dialog appears.
        if (equipManager.getWorkingEquip() == null) {
            return;
        }

        // 向服务器获取消息
        SocketType st = protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET) ? SocketType.CAR_WIFI_SOCKET : SocketType.PLATFORM_SOCKET;
        SocketAction getAllStatus = new SocketAction(this, CommandType.SEARCH_SET, st);
        // Sent with action code "00" and SEARCH_SET. getAllStatusListener decodes the reply's
        // KEY_CTRL_STATUS.
        getAllStatus.addParam(ParamsKeyConstant.KEY_CAR_ACTION, "00");
        getAllStatus.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipManager.getWorkingEquip().equipId);
        getAllStatus.addParam(ParamsKeyConstant.KEY_UUID, accountManager.getUuid());
        getAllStatus.setSocketActionListener(getAllStatusListener);
        protocolManager.submit(getAllStatus);
        showLoading(getString(R.string.message_please_later));
        // Restored in either callback of getAllStatusListener.
        isCanClick = false;
    }



    /**
     * Handles the initial status query. Only the Wi-Fi keep switch is taken from the reply.
     */
    private SocketActionListener getAllStatusListener = new SocketActionListener() {

        @Override
        public void onSuccess(CommandType type, Map<String, Object> map) {
            isCanClick = true;
            int result = (Integer) map.get(ParamsKeyConstant.KEY_CTRL_STATUS);
            // Shift binds tighter than &, so this tests bit 2. A status of 4 (binary 100) gives
            // true, and 3 (binary 011) gives false.
            checkWifiKeep = (result >> 2 & 1) != 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnWifiValidWithoutFire.setChecked(checkWifiKeep);
                    dismissLoading();
                }
            });
        }

        @Override
        public void onFailed(int errCode, int errorCount, String msg) {
            isCanClick = true;
            dismissLoading();
        }
    };

    /**
     * Shared listener for every SET_CAR request built in beginChange. currentAction says which
     * switch the reply belongs to.
     */
    private SocketActionListener differentListener = new SocketActionListener() {
        @Override
        public void onSuccess(CommandType commandType, Map<String, Object> objectMap) {
            isCanClick = true;
            // For action 5 the loading dialog stays up only when canLoadFireSet is true and the
            // switch was turned on, because dealResult then starts loadFireSet and its listener
            // dismisses it.
            if (currentAction != 5) {
                dismissLoading();
            } else {
                // A reply with KEY_CODE 1 and KEY_CTRL_STATUS 0 closes the dialog here, because
                // dealResult will not start a download for it.
                if (!canLoadFireSet || !Integer.valueOf(1).equals(objectMap.get(ParamsKeyConstant.KEY_CODE))
                        || !"1".equals(String.valueOf(objectMap.get(ParamsKeyConstant.KEY_CTRL_STATUS)))) {
                    dismissLoading();
                }
            }
            // dealResult treats KEY_CODE 1 as success. The reported status decides whether the
            // CheckBox ends up checked.
            int result = (Integer) objectMap.get(ParamsKeyConstant.KEY_CODE);
            String status = String.valueOf(objectMap.get(ParamsKeyConstant.KEY_CTRL_STATUS));
            switch (currentAction) {
                case 2:
                    dealResult(result, btnCarFireWall, status, getString(R.string.advantageaction_car_fire_wall));
                    break;
                case 3:
                    dealResult(result, btnWifiValidWithoutFire, status, getString(R.string.advantageaction_wifi_vaild_flameout));
                    break;
                case 4:
                    dealResult(result, btnKeyProtect, status, getString(R.string.advantageaction_key_protect));
                    break;
                case 5:
                    dealResult(result, btnAutoFireLowVoltage, status, getString(R.string.advantageaction_auto_fire_with_low_voltage));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFailed(int errCode, int errorCount, String msg) {
            // A failure changes no CheckBox. onClick already reset each box to its stored flag, so
            // the screen keeps the previous state.
            isCanClick = true;
            dismissLoading();
            showToast(msg);
        }
    };
    /**
     * Last step of the ignition-time chain, run after the platform upload. On success it shows
     * mTime and mLast, which still hold the values picked in the dialog.
     */
    private SocketActionListener uploadFireTimeListener = new SocketActionListener() {
        @Override
        public void onSuccess(CommandType commandType, Map<String, Object> objectMap) {
            isCanClick = true;
            int result = (Integer) objectMap.get(ParamsKeyConstant.KEY_CODE);
            dismissLoading();
            // KEY_CODE 0 means failure; any other code counts as success.
            if (result == 0) {
                showToast(getString(R.string.advantageaction_auto_fire_setting_fail));
            } else {
                showToast("设置成功");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fireTime.setText("" + mTime);
                        fireDuration.setText(mLast + getString(R.string.advantageaction_time_unit));
                    }
                });
            }
        }

        @Override
        public void onFailed(int errCode, int errorCount, String msg) {
            isCanClick = true;
            dismissLoading();
            // Falls back to a fixed failure text when the message is empty or null.
            showToast(!TextUtils.isEmpty(msg) ? msg : "设置失败");
        }
    };

    /**
     * 从平台获取时间
     */
    private void loadFireSet() {
        // Always uses the platform socket with config type "3", the same type used when the
        // ignition time is uploaded.
        SocketAction fireSetAction = new SocketAction(this, CommandType.GET_CONFIG_INFO, SocketType.PLATFORM_SOCKET);
        fireSetAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipManager.getWorkingEquip().equipId);
        fireSetAction.addParam(ParamsKeyConstant.KEY_UUID, accountManager.getUuid());
        fireSetAction.addParam(ParamsKeyConstant.KEY_TYPE, "3");
        fireSetAction.setSocketActionListener(downloadFireTimeListener);
        protocolManager.submit(fireSetAction);
        // Shows no loading dialog of its own. When dealResult starts it, the dialog left open by
        // differentListener stays up until downloadFireTimeListener dismisses it.
        isCanClick = false;
    }

    /**
     * Parses the stored ignition settings. A message such as "07:30,60" becomes start time 07:30
     * and a duration of 60 followed by the unit text.
     */
    private SocketActionListener downloadFireTimeListener = new SocketActionListener() {
        @Override
        public void onSuccess(CommandType commandType, Map<String, Object> objectMap) {
            isCanClick = true;
            // Set on any successful reply, even when the content is empty or of another type, so
            // the fetch is not repeated.
            canLoadFireSet = false;
            dismissLoading();
            // KEY_TYPE is read as an Integer and compared as text, so 3 matches "3".
            Integer typeValue = (Integer) objectMap.get(ParamsKeyConstant.KEY_TYPE);
            String type = String.valueOf(typeValue);
            final String content = (String) objectMap.get(ParamsKeyConstant.KEY_MSG);
            if (type.equals("3") && !TextUtils.isEmpty(content)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the message has no comma, index 1 throws. The exception is logged
                        // after fireTime and mTime were already updated, and the duration and
                        // mLast stay unchanged.
                        try {
                            fireTime.setText(content.split(",")[0]);
                            mTime = content.split(",")[0];
                            fireDuration.setText(content.split(",")[1] + getString(R.string.advantageaction_time_unit));
                            mLast = content.split(",")[1];
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }
                });
            }
        }

        @Override
        public void onFailed(int errCode, int errorCount, String msg) {
            isCanClick = true;
            dismissLoading();
            if (!TextUtils.isEmpty(msg)) {
                showToast(msg);
            }
        }
    };


    /**
     * First step after the picker confirmation. It handles the IGNITE_WITH_LOW_VOLTAGE reply and,
     * on success, chains the upload to the platform.
     */
    private SocketActionListener setFireTimeToDevice = new SocketActionListener() {
        @Override
        public void onSuccess(CommandType commandType, Map<String, Object> objectMap) {
            isCanClick = true;

            int result = (Integer) objectMap.get(ParamsKeyConstant.KEY_CODE);

            // On success the loading dialog stays open, because the upload is submitted next and
            // uploadFireTimeListener dismisses it.
            if (result == 0) {
                dismissLoading();
                showToast(getString(R.string.advantageaction_auto_fire_setting_fail));
            } else {
                SocketAction uploadFireTime = new SocketAction(AdvantageActionActivity.this, CommandType.UPLOAD_CONFIG_INFO, SocketType.PLATFORM_SOCKET);
                uploadFireTime.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipManager.getWorkingEquip().equipId);
                uploadFireTime.addParam(ParamsKeyConstant.KEY_TYPE, "3");
                // Joined as "time,duration", for example "01:30,90", which is the format
                // downloadFireTimeListener splits.
                uploadFireTime.addParam(ParamsKeyConstant.KEY_MSG, mTime + "," + mLast);
                uploadFireTime.addParam(ParamsKeyConstant.KEY_UUID, accountManager.getUuid());
                uploadFireTime.setSocketActionListener("uploadFireTimeListener", uploadFireTimeListener);
                protocolManager.submit(uploadFireTime);
                isCanClick = false;
            }
        }

        @Override
        public void onFailed(int errCode, int errorCount, String msg) {
            isCanClick = true;
            dismissLoading();
            showToast(msg);
        }
    };
    /**
     * 各功能按钮处理
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        EquipEntry equip;

        String warning = "";
        boolean equal = false;
        equip = equipManager.getWorkingEquip();


        // Each remote switch first resets its CheckBox to the stored flag, undoing the tap's
        // automatic toggle. The box only changes when dealResult applies a successful reply.
        switch (view.getId()) {
            case R.id.btn_voice_effect:
                // Local switches take effect at once by saving the CheckBox state, with no server
                // request.
                configurationManager.putShareBoolean(SP_IGNITE_SOUND, btnVoiceEffect.isChecked() ? true : false);
                break;
            case R.id.btn_key_protect:
                btnKeyProtect.setChecked(checkCarKey);
                // isCheck returns true when the action is blocked and has already shown why. The
                // request goes ahead only when it returns false.
                equal = isCheck(equip, 0);
                if (!equal) {
                    if (isCanClick) {
                        // The warning text is set only when the switch is being turned on. change
                        // shows the confirm dialog only for a non-empty message with the flag
                        // false.
                        if (!checkCarKey) {
                            warning = getString(R.string.hint_adv_car_key_lock_start);
                        }
                        change(4, checkCarKey, warning);
                    } else {
                        showToast(getString(R.string.advantageaction_warning));
                    }
                }
                break;
            case R.id.btn_car_fire_wall:
                btnCarFireWall.setChecked(checkOBD);

                equal = isCheck(equip, 0);
                if (!equal) {
                    if (isCanClick) {
                        if (!checkOBD) {
                            warning = getString(R.string.hint_adv_odb_lock_start);
                        }
                        change(2, checkOBD, warning);
                    } else {
                        showToast(getString(R.string.advantageaction_warning));
                    }
                }
                break;
            case R.id.btn_wifi_vaild_flameout:
                btnWifiValidWithoutFire.setChecked(checkWifiKeep);

                // Type 1 lets this switch proceed while the platform socket is closed. beginChange
                // then falls back to the car Wi-Fi socket.
                equal = isCheck(equip, 1);
                if (!equal) {
                    if (isCanClick) {
                        change(3, checkWifiKeep, "");
                    } else {
                        showToast(getString(R.string.advantageaction_warning));
                    }
                }
                break;
            case R.id.btn_key_response:
                // The key is built only when the switch is turned on while the car Wi-Fi socket is
                // open. The preference is saved either way.
                if (btnKeyResponse.isChecked()) {
                    if (protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
                        equipManager.buildKey();
                    }
                }
                configurationManager.putShareBoolean(SP_WIFI_VALID, btnKeyResponse.isChecked() ? true : false);
                break;
            case R.id.btn_auto_fire_with_low_voltage:
                btnAutoFireLowVoltage.setChecked(checkAutoFlame);

                equal = isCheck(equip, 0);
                if (!equal) {
                    if (isCanClick) {
                        change(5, checkAutoFlame, "");
                    } else {

                        showToast(getString(R.string.advantageaction_warning));
                    }
                }
                break;
            case R.id.btn_adv_setup_low_power_change:
                // The time button has no CheckBox to reset and goes straight to the picker dialog
                // after the same checks.
                equal = isCheck(equip, 0);
                if (!equal) {
                    if (isCanClick) {
                        changeLowPower();
                    } else {
                        showToast(getString(R.string.advantageaction_warning));
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Returns true (blocked) on the first failing rule, in this order: no working equipment,
     * platform socket closed unless type is 1, or equipment with isAccredit set. Each case shows
     * its own toast through the application context.
     */
    private boolean isCheck(EquipEntry equip, int type) {
        if (equip == null) {
            AppUtils.showToastInfo(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.hint_guest_cannot_do_this));
            return true;
        } else if (type != 1 && !protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
            AppUtils.showToastInfo(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.hint_service_outline));
            return true;
        } else if (equip.isAccredit()) {
            AppUtils.showToastInfo(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.hint_auth_cannot_set));
            return true;
        }
        return false;
    }

    /**
     * 用于开启/关闭车况的提示信息
     *
     * @param action  当前的操作类型
     * @param b 当前操作是否处于开机的状态
     * @param msg 提示内容
     */
    private void change(final int action, final boolean b, String msg) {


        // b is the current state, so false means this request turns the switch on. Only such
        // requests with a non-empty message go through the confirm dialog; all others call
        // beginChange directly.
        if (!b) {
            if (msg.equals("")) {
                beginChange(action, b);
            } else {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        beginChange(action, b);
                    }
                };
                // Cancel sends nothing, and the CheckBox already shows the unchanged state.
                View.OnClickListener listener2 = new View.OnClickListener() { // 取消
                    @Override
                    public void onClick(View v) {

                    }
                };
                showAlterDialog(getString(R.string.dialog_title_tip), msg, getString(R.string.dialog_button_ok),getString(R.string.dialog_button_cancel), new View.OnClickListener[]{listener,listener2});
            }
        } else {
            beginChange(action, b);
        }

    }

    /**
     * 响应操作
     *
     */
    private void beginChange(final int action,boolean b) {
        // The action number doubles as KEY_CAR_ACTION, so action 4 is sent as "4".
        final String id = String.valueOf(action);
        currentAction = action;
        // The requested status is the inverse of the current one. b false sends "1" (on), and b
        // true sends "0" (off).
        final String status = !b ? "1" : "0";
        SocketType st = SocketType.PLATFORM_SOCKET;
        // This prefers the platform socket and falls back to car Wi-Fi; it overwrites the
        // assignment above.
        st = protocolManager.isOpen(SocketType.PLATFORM_SOCKET) ? SocketType.PLATFORM_SOCKET : SocketType.CAR_WIFI_SOCKET;
        SocketAction carSetAction = new SocketAction(AdvantageActionActivity.this, CommandType.SET_CAR, st);
        carSetAction.addParam(ParamsKeyConstant.KEY_CAR_ACTION, id);
        // Callers reach this only after isCheck returned false, which required a non-null working
        // equipment.
        carSetAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipManager.getWorkingEquip().equipId);
        carSetAction.addParam(ParamsKeyConstant.KEY_CTRL_STATUS, status);
        carSetAction.addParam(ParamsKeyConstant.KEY_UUID, accountManager.getUuid());
        carSetAction.setSocketActionListener(differentListener);
        protocolManager.submit(carSetAction);
        isCanClick = false;
        showLoading(getString(R.string.dialog_msg_wait_a_minute));
    }

    /**
     * 对命令执行的结果进行处理
     *
     * @param result    命令结果
     * @param checkBox  哪种的提示准备修改
     * @param status    当前处于的状态，是开机还是关机
     * @param typeInfo  对应的提示
     */
    private void dealResult(int result, final CheckBox checkBox, String status, String typeInfo) {
        // Only the exact string "1" means on. Any other status, including "null" from a missing
        // value, means off.
        final boolean b = status.equals("1") ? true : false;
        if (result == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkBox.setChecked(b);
                    // Only the low-voltage switch, when it ends up checked, triggers loadFireSet,
                    // and only until canLoadFireSet is cleared.
                    if (checkBox.getId() == R.id.btn_auto_fire_with_low_voltage) {
                        if (btnAutoFireLowVoltage.isChecked()) {
                            timeLastLayout.setVisibility(View.GONE);
                            if (canLoadFireSet) {
                                loadFireSet();
                            }

                        } else {
                            timeLastLayout.setVisibility(View.GONE);
                        }
                    }
                    // All four flags are refreshed from the CheckBoxes, not just the one that
                    // changed, so they match what is shown.
                    checkOBD = btnCarFireWall.isChecked();
                    checkCarKey = btnKeyProtect.isChecked();
                    checkWifiKeep = btnWifiValidWithoutFire.isChecked();
                    checkAutoFlame = btnAutoFireLowVoltage.isChecked() ? true : false;
                }
            });
            // The toast text follows the status in the reply, not the CheckBox state.
            if (b) {
                showToast(typeInfo + getString(R.string.advantageaction_open_sucess));
            } else {
                showToast(typeInfo + getString(R.string.advantageaction_close_sucess));
            }
        } else {
            // Any result other than 1 leaves the CheckBox and the flags unchanged.
            showToast(typeInfo + getString(R.string.advantageaction_setting_fail));
        }
    }

    /**
     * Opens a dialog holding getTimeView's pickers. Its OK button opens a second confirmation, and
     * that dialog's OK sends the chosen time and duration. Cancelling the confirmation sends
     * nothing.
     */
    private void changeLowPower() {
        showAlterDialog("", null, getString(R.string.dialog_button_ok),  getString(R.string.dialog_button_cancel), getTimeView(), true, new View.OnClickListener[] {
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Picker values index the arrays directly. For example, start
                                // value 3 gives "01:30" and end value 2 gives "90".
                                mTime = TIMES[startNp.getValue()];
                                mLast = LAST[endNp.getValue()];
                                SocketAction setFireTimeAction = new SocketAction(AdvantageActionActivity.this, CommandType.IGNITE_WITH_LOW_VOLTAGE, SocketType.PLATFORM_SOCKET);
                                setFireTimeAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipManager.getWorkingEquip().equipId);
                                setFireTimeAction.addParam(ParamsKeyConstant.KEY_IGNITION_TIME, mTime);
                                setFireTimeAction.addParam(ParamsKeyConstant.KEY_UUID, accountManager.getUuid());
                                setFireTimeAction.addParam("ignition_duration", mLast);
                                setFireTimeAction.setSocketActionListener("setFireTimeToDevice", setFireTimeToDevice);
                                protocolManager.submit(setFireTimeAction);
                                // From here setFireTimeToDevice takes over, then
                                // uploadFireTimeListener, which dismisses the loading dialog.
                                isCanClick = false;
                                showLoading(getString(R.string.dialog_msg_wait_a_minute));
                            }

                        };
                        View.OnClickListener listener2 = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }

                        };
                        showAlterDialog(getString(R.string.dialog_title_tip), getString(R.string.hint_adv_auto_flame_start_success), getString(R.string.dialog_button_ok),getString(R.string.dialog_button_cancel), new View.OnClickListener[]{listener,listener2});
                    }
                }
        }
        );
    }

    static {
        // Index 0 holds the placeholder that comes before the clock times.
        TIMES[0] = "无";
        int hour = 0;
        // Odd i writes ":30" and then advances hour; even i writes ":00" with the hour already
        // advanced. So i=1 gives 00:30, i=2 gives 01:00, i=47 gives 23:30 and i=48 gives 24:00.
        for (int i = 1; i < 49; i++) {
            if (i % 2 == 0) {
                TIMES[i] = (hour < 10 ? ("0" + hour) : hour) + ":00";
            } else {
                TIMES[i] = (hour < 10 ? ("0" + hour) : hour) + ":30";
                hour++;
            }
        }
        LAST = new String[]{"30", "60", "90", "120", "150", "180", "210", "240"};
    }

    private View getTimeView() {

        // The current labels are read back to preselect the pickers. The unit suffix is stripped
        // so the duration can match a LAST entry, turning "90" plus the unit into "90".
        mTime = fireTime.getText().toString();
        mLast = fireDuration.getText().toString().replaceAll(getString(R.string.advantageaction_time_unit), "");
        LayoutInflater inflater = LayoutInflater.from(AdvantageActionActivity.this);
        View dialogView = inflater.inflate(
                R.layout.dlg_low_power_time_pick, null);
        startNp = (NumberPicker) dialogView.findViewById(R.id.np_wifi_time_start);
        startNp.setMinValue(0);
        startNp.setMaxValue(TIMES.length - 1);

        startNp.setDisplayedValues(TIMES);
        startNp.getChildAt(0).setEnabled(false);
        startNp.getChildAt(0).setFocusable(false);
        // A label that matches no entry never calls setValue, so the picker keeps its initial
        // value.
        for (int i = 0; i < TIMES.length; i++) {
            if (TIMES[i].equals(mTime)) {
                startNp.setValue(i);
            }
        }

        endNp = (NumberPicker) dialogView.findViewById(R.id.np_wifi_time_end);
        endNp.setMinValue(0);
        endNp.setMaxValue(LAST.length - 1);
        for (int i = 0; i < LAST.length; i++) {
            if (LAST[i].equals(mLast)) {
                endNp.setValue(i);
            }

        }
        endNp.setDisplayedValues(LAST);
        endNp.getChildAt(0).setEnabled(false);
        endNp.getChildAt(0).setFocusable(false);


        // Styling reaches into private NumberPicker fields by reflection. Any exception is logged,
        // and the view is still returned with default styling.
        try {
            setNumberPickerText(startNp, getResources().getColor(R.color.white));
            setNumberPickerText(endNp, getResources().getColor(R.color.white));
            ColorDrawable cd = new ColorDrawable(this.getResources().getColor(R.color.blue));
            setNumberPickerField(startNp, "mSelectionDivider", cd);
            setNumberPickerField(endNp, "mSelectionDivider", cd);
        } catch (Exception e){
            Logger.e(e);
        }

        return dialogView;
    }

    /**
     * Colors each EditText child and, through the private mSelectorWheelPaint field, the wheel
     * text. A failure on one child is logged and the loop continues.
     */
    private void setNumberPickerText(NumberPicker picker, int color){
        int count = picker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = picker.getChildAt(i);
            if(child instanceof EditText){
                try{
                    ((EditText)child).setTextColor(color);
                    Field selectorWheelPaintField = picker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    Paint paint = ((Paint)selectorWheelPaintField.get(picker));
                    paint.setColor(color);
                    picker.invalidate();
                }
                catch(Exception e){
                    Logger.e(e);
                }
            }
        }
    }

    /**
     * Looks up a field declared on NumberPicker by name and sets it on this picker. It stops after
     * the first match and does nothing if no field has that name.
     */
    private void setNumberPickerField(NumberPicker picker, String pickerField, Object value) {
        final Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals(pickerField)) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, value);
                    picker.invalidate();
                } catch (IllegalArgumentException e) {
                    Logger.e(e);
                } catch (Resources.NotFoundException e) {
                    Logger.e(e);
                } catch (IllegalAccessException e) {
                    Logger.e(e);
                }
                break;
            }
        }
    }
}
