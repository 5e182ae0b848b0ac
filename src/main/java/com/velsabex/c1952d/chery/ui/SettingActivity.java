/*
 * Settings screen for the working vehicle equipment: tappable rows open sub-screens for in-car
 * Wi-Fi, password management, message settings, advanced functions and remote flameout, and two
 * toggles control repair (fix) mode and shake unlock. onCreate fetches the managers, builds the
 * rows and toggles in initView, then checkFix asks the vehicle for the current repair-mode state,
 * while onResume reloads the stored shake state. Repair-mode commands are SocketActions sent
 * through protocolManager, over the car Wi-Fi socket when it is open and the platform socket
 * otherwise; their answers arrive in getAllStatusListener and setFixListener. Shake unlock first
 * verifies the typed control password with a password-change command whose result comes through
 * checkCtrlPwdListener, and only then asks commonStayManager to store it.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.CommonStayManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.logic.manager.PwdManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.event.EventListener;
import com.velsabex.protocol.event.EventManager;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 描述：	设置中心activity
 */
public class SettingActivity extends TemplateActivity implements View.OnClickListener {

    private ListView mListView;
    private AccountManager accountManager;
    private ConfigurationManager configurationManager;
    private ProtocolManager protocolManager;
    private EquipManager equipManager;
    private CommonStayManager commonStayManager;
    private PwdManager pwdManager;
    /**
     * Password typed in the shake-unlock prompt; it is held from getPasswordManual's callback
     * until checkCtrlPwdListener passes it to openShake, and is set to null after each result.
     */
    private String shakePwd = "";
    private ToggleButton mFix;
    /**
     * Last repair-mode state confirmed by the vehicle; toggle clicks never change it, only
     * setFixListener and getAllStatusListener do.
     */
    private boolean checkFix = false;
    private EventManager eventManager;
    //手机唯一码的存储键
    private static String PHONE_UNIQUE_CODE = "phone_unique_code";


    /**
     * Registered by checkPwd for the control-password command names; a KEY_CODE of 1 is routed to
     * onSuccess with the matching CommandType, any other code to onFailed with a remaining time
     * and an error detail.
     */
    private EventListener checkCtrlPwdListener = new EventListener() {
        @Override
        public void onEvent(Map<String, Object> result) {

            dismissLoading();
            // Unregisters itself before handling, so each checkPwd call yields one handled result;
            // checkPwd registers it again on the next attempt.
            eventManager.removeEvent(this);
            // KEY_CODE must be present as an Integer, since it is unboxed directly.
            int errCode = (Integer) result.get(ParamsKeyConstant.KEY_CODE);
            int remainTime = 0;
            String errorDetaial = "";
            if (errCode == 1) {
                String str = (String) result.get("action");
                CommandType[] arr = CommandType.values();
                // Matches the "action" string against each CommandType's value; if none matches,
                // onSuccess is not called and only shakePwd is cleared.
                for (CommandType cmd : arr) {
                    if (cmd.getValue().equals(str)) {
                        onSuccess(cmd, result);
                        break;
                    }
                }
            } else {
                errCode = (Integer) result.get(ParamsKeyConstant.KEY_CODE);
                // Only for code 1283: a CLEAR_CTRL_PASSWORD broadcast is sent and the error list
                // is searched for the first entry containing "0503" to get the remaining time
                // passed to onFailed.
                if (errCode == 1283) {
                    EventManager.getEventManager(null).getContext().sendBroadcast(new Intent("com.velsabex.protocol.CLEAR_CTRL_PASSWORD"));
                    JSONArray errList = (JSONArray) result.get(ParamsKeyConstant.KEY_ERROR_CODE_LIST);
                    if (errList != null) {
                        try {
                            for (int i = 0; i < errList.length(); i++) {
                                String item = (String) errList.get(i);
                                if (item.contains("0503")) {
                                    // Takes the text after the first underscore as a base-16
                                    // number, e.g. "0503_1E" gives 30.
                                    remainTime = Integer.parseInt(item.split("_")[1], 16);
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            Logger.e(e);
                        }
                    }
                }

                // When KEY_ERR_CODE is absent the detail stays an empty string.
                if (result.containsKey(ParamsKeyConstant.KEY_ERR_CODE)) {
                    //响应码
                    errorDetaial = (String) result.get(ParamsKeyConstant.KEY_ERR_CODE);
                }
                onFailed(errCode, remainTime, errorDetaial);
            }
            // Runs after both outcomes, so the typed password is not kept in the field after one
            // check.
            shakePwd = null;
        }

        // Called once the password check succeeds: openShake stores the password, and only its
        // success sets checkShake and checks the toggle; on error the toggle stays unchanged and a
        // toast is shown.
        public void onSuccess(CommandType type, Map<String, Object> map) {
            commonStayManager.openShake(shakePwd, new com.velsabex.protocol.thread.Callback<Void>() {
                @Override
                protected void onSucceed(Void object) {
                    checkShake = true;
                    mShake.setChecked(checkShake);

                }

                @Override
                protected void onError(Object object) {
                    showToast("开启失败");
                }
            });
            shakePwd = null;
        }

        // The int argument is the remaining time parsed in onEvent; for 1283,
        // pwdManager.checkPwdWrong receives it with the working equipment's password type and
        // authorization flag, then the error detail is always shown as a toast.
        public void onFailed(int code, int errinfo, String errorDetail) {
            if (code == 1283) {
                pwdManager.checkPwdWrong(BaseApplication.getApplication().getCurrentActivity(),
                        errinfo, equipManager.getWorkingEquip().getCtrlPwdType(),
                        equipManager.getWorkingEquip().isAccredit(),
                        false);

            }
            showToast(errorDetail);
        }

    };

    /**
     * Handles the SET_REPAIR_TYPE answer from setFix: a KEY_CTRL_STATUS of 0 means off, any other
     * value on; it updates checkFix and the toggle, shows a toast and broadcasts
     * ACTION_FIX_MODE_RECEIVED with the status string as the "status" extra.
     */
    private SocketActionListener setFixListener = new SocketActionListener() {

        @Override
        public void onSuccess(CommandType type, Map<String, Object> map) {
            dismissLoading();
            int result = (Integer) map.get(ParamsKeyConstant.KEY_CTRL_STATUS);
            String check = String.valueOf(result);
            String carstatus = "开启";
            if (check.equals("0")) {
                carstatus = "关闭";
            }
            checkFix = setStatusByString(check);
            // The toggle is changed inside runOnUiThread, so the view is touched on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFix.setChecked(checkFix);
                }
            });
            showToast("[维修模式]" + carstatus + "成功");
            Intent broad = new Intent(ACTION_FIX_MODE_RECEIVED);
            broad.putExtra("status", check);
            sendBroadcast(broad);
        }

        @Override
        public void onFailed(int code, int remainTime, String errorDetail) {
            dismissLoading();
            // Uses a default failure message when the response carries no detail.
            if (TextUtils.isEmpty(errorDetail)) {
                errorDetail = "设置维修模式状态操作失败!";
            }
            showToast(errorDetail);
        }
    };
    /**
     * Handles the SEARCH_SET query sent by checkFix; the status is applied only when
     * KEY_CAR_ACTION is 7, which matches the "07" action sent, and any non-zero status counts as
     * on.
     */
    private SocketActionListener getAllStatusListener = new SocketActionListener() {

        @Override
        public void onSuccess(CommandType type, Map<String, Object> map) {
            dismissLoading();
            // Both KEY_CTRL_STATUS and KEY_CAR_ACTION must be Integer values in the map, since
            // they are unboxed directly.
            int result = (Integer) map.get(ParamsKeyConstant.KEY_CTRL_STATUS);
            String status = String.valueOf(result);
            int carAction = (Integer) map.get(ParamsKeyConstant.KEY_CAR_ACTION);
            String action = String.valueOf(carAction);
            if (action != null && action.equals("7")) {
                checkFix = !status.equals("0");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFix.setChecked(checkFix);
                    }
                });
            }
        }

        @Override
        public void onFailed(int code, int remainTime, String errorDetail) {
            dismissLoading();
            // Falls back to a fixed timeout message when the detail is empty.
            if (TextUtils.isEmpty(errorDetail)) {
                errorDetail = "获取维修模式状态操作失败超时!";
            }
            showToast(errorDetail);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the managers must be set before initView and checkFix read them, and
        // initView must assign mFix before checkFix may gray it out.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_setting);
        mTitleBar.setTitle("设置");
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
        accountManager = (AccountManager) getManager(AccountManager.class);
        configurationManager = (ConfigurationManager) getManager(ConfigurationManager.class);
        protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
        equipManager = (EquipManager) getManager(EquipManager.class);
        commonStayManager = (CommonStayManager) getManager(CommonStayManager.class);
        pwdManager = (PwdManager) getManager(PwdManager.class);
        eventManager = EventManager.getEventManager(this);
        initView();
        checkFix();
    }

    /**
     * Picks the car Wi-Fi socket when it is open and the platform socket otherwise, then does one
     * of three things: hides the repair section when ShowFix is false, grays out and disables the
     * toggle when the equipment has no stored repair-mode flag, or sends the status query and
     * shows loading.
     */
    private void checkFix() {
        // 获取SocketType
        SocketType socketType = SocketType.CAR_WIFI_SOCKET;
        if (!protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
            socketType = SocketType.PLATFORM_SOCKET;
        }
        if (ShowFix()) {
            // The flag key is per equipment, e.g. equipId "123" reads "have_fix_mode123"; an unset
            // key counts as false.
            if (configurationManager.getShareBoolean("have_fix_mode" + equipManager.getWorkingEquip().equipId, false)) {
                SocketAction getAllStatus = new SocketAction(this, CommandType.SEARCH_SET, socketType);
                getAllStatus.addParam(ParamsKeyConstant.KEY_CAR_ACTION, "07");
                getAllStatus.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipManager.getWorkingEquip().equipId);
                getAllStatus.addParam(ParamsKeyConstant.KEY_UUID, accountManager.getUuid());

                getAllStatus.setSocketActionListener(getAllStatusListener);
                protocolManager.submit(getAllStatus);
                showLoading();
            } else {
                mFix.setBackgroundResource(R.drawable.ic_setup_gray);
                mFix.setClickable(false);
            }
        } else {
            findViewById(R.id.setup_fix_ll).setVisibility(View.GONE);
        }
    }

    /**
     * The Wi-Fi row reads "修改" only for non-authorized equipment whose stored program and software
     * types pass ifSupportWifiChange; authorized equipment, unsupported types and no equipment all
     * give "设置".
     */
    private void initView() {
        if (equipManager.getWorkingEquip() != null) {
            if (equipManager.getWorkingEquip().isAccredit()) {
                setLine(R.id.wifi_set, R.drawable.ic_setup_inner_wifi, "车内wifi设置");
            } else {
                // Keys are built from the equipment id, e.g. "123_programe_type"; "-1" is passed
                // when nothing is stored.
                String pt = configurationManager.getShareString(equipManager.getWorkingEquip().equipId + "_programe_type", "-1");
                String st = configurationManager.getShareString(equipManager.getWorkingEquip().equipId + "_software_type", "-1");
                if (equipManager.getWorkingEquip().ifSupportWifiChange(pt, st)) {
                    setLine(R.id.wifi_set, R.drawable.ic_setup_inner_wifi, "车内wifi修改");
                } else {
                    setLine(R.id.wifi_set, R.drawable.ic_setup_inner_wifi, "车内wifi设置");
                }
            }
        } else {
            setLine(R.id.wifi_set, R.drawable.ic_setup_inner_wifi, "车内wifi设置");
        }

        setLine(R.id.pwd_manager, R.drawable.ic_setup_pwd_managment, "密码管理");
        setLine(R.id.msg_set, R.drawable.ic_setup_unlock, "消息设置");
        setLine(R.id.advantage_action, R.drawable.ic_setup_advance, "高级功能");
        setLine(R.id.flame_set, R.drawable.ic_setup_remote_flame, "远程熄火设置");
        // Both toggles send their clicks to this activity's onClick, which decides whether their
        // state may change.
        mFix = ((ToggleButton) findViewById(R.id.tb_adv_setup_fix));
        mFix.setOnClickListener(this);
        mShake = (ToggleButton) findViewById(R.id.tb_adv_setup_shake);
        mShake.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        // The shake state is read again on every resume, per user name and equipment id, rather
        // than only in onCreate.
        super.onResume();
        if (equipManager.getWorkingEquip() != null) {
            checkShake = commonStayManager.isOpenShake(accountManager.getUserName(), equipManager.getWorkingEquip().equipId);
        } else {
            checkShake = false;
        }
        mShake.setChecked(checkShake);
    }

    /**
     * Each row is a layout that holds a tv_item_list_setting_name TextView; this sets its left
     * icon and label and sends the row's clicks to onClick, where the row id selects the case.
     */
    private void setLine(int lineId, int iconRid, String name) {
        View line = findViewById(lineId);
        line.setOnClickListener(this);
        TextView lineContent = line.findViewById(R.id.tv_item_list_setting_name);
        lineContent.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(iconRid), null, null, null);
        lineContent.setText(name);
    }

    private ToggleButton mShake;
    private boolean checkShake = false;

    /**
     * Navigation rows check preconditions before redirecting: most need a working equipment,
     * message and flameout settings refuse authorized equipment, password management is refused
     * while the car Wi-Fi socket is open, and message settings need the platform socket.
     */
    @Override
    public void onClick(View view) {
        EquipEntry equipEntry = equipManager.getWorkingEquip();
        switch (view.getId()) {
            case R.id.wifi_set:
                //车内wifi设置
                if (equipEntry == null) {
                    AppUtils.showToastInfo(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.hint_guest_cannot_do_this));
                    return;
                }
                redirect(WifiSetActivity.class);
                break;
            case R.id.pwd_manager:
                //密码管理
                if (protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
                    showToast(getString(R.string.hint_wifi_device_connected_cannot_do));
                    return;
                }
                redirect(PwdSetActivity.class);
                break;
            case R.id.msg_set:
                //消息设置
                if (equipEntry == null) {
                    AppUtils.showToastInfo(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.hint_guest_cannot_do_this));
                    return;
                }
                if (equipEntry.isAccredit()) {
                    showToast(getString(R.string.hint_auth_cannot_set));
                    return;
                } else if (!protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
                    showToast(getString(R.string.hint_service_outline));
                    return;
                }
                redirect(MsgSetActivity.class);
                break;
            case R.id.advantage_action:
                //高级功能
                if (equipEntry == null) {
                    AppUtils.showToastInfo(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.hint_guest_cannot_do_this));
                    return;
                }
                redirect(AdvantageActionActivity.class);
                break;
            case R.id.flame_set:
                //远程熄火设置
                if (equipEntry == null) {
                    AppUtils.showToastInfo(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.hint_guest_cannot_do_this));
                    return;
                }
                if (equipEntry.isAccredit()) {
                    showToast(getString(R.string.hint_auth_cannot_set));
                    return;
                }
                redirect(FlameoutRemoteSetActivity.class);
                break;
            case R.id.tb_adv_setup_fix:
                //维修模式
                mFix.setChecked(checkFix);
                if (!CheckUtils.isNetAvaliable(this)) {
                    mFix.setChecked(checkFix);
                    return;
                }
                //无设备或授权设备不可操作
                if (equipEntry == null || equipEntry.isAccredit()) {
                    mFix.setChecked(checkFix);
                    return;
                }
                // Turning on first asks for confirmation in a dialog, whose first button calls
                // setFix; turning off calls setFix directly.
                if (!checkFix) {
                    //开启前提示维修模式的限制
                    showAlterDialog("提示", "开启[维修模式]后，APP将无法在非车载WIFI环境下执行控制类操作，是否继续操作？", "继续", "取消", null, true, new View.OnClickListener[]{
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    setFix();
                                }
                            },});
                } else {
                    setFix();
                }
                break;
            case R.id.tb_adv_setup_shake:
                // Restores the toggle as for repair mode; it changes only when openShake or
                // closeShake succeeds.
                mShake.setChecked(checkShake);
                //震动解锁
                if (equipEntry == null) {
                    AppUtils.showToastInfo(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.hint_guest_cannot_do_this));
                    return;
                }
                // Turning on shows a warning that the control password will be kept on the phone,
                // then prompts for the password and verifies it through checkPwd; turning off
                // calls closeShake directly.
                if (!checkShake) {
                    String msg = "开启此功能后，您的\u201c控制密码\u201d将会保存到手机中，请妥善保管手机，避免手机遗失导致的车辆财产损失";
                    showAlterDialog("", msg, "确定", "取消", true,
                            new View.OnClickListener[]{new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final EquipEntry workingEquip = equipManager.getWorkingEquip();
                                    equipManager.getPasswordManual(SettingActivity.this, workingEquip, new com.velsabex.protocol.thread.Callback<String>() {
                                        @Override
                                        protected void onSucceed(String inputData) {
                                            shakePwd = inputData;
                                            checkPwd(workingEquip, shakePwd);
                                        }

                                        @Override
                                        protected void onError(Object object) {
                                            showToast("开启失败");
                                        }
                                    });
                                }
                            },
                            });
                } else {
                    commonStayManager.closeShake(new com.velsabex.protocol.thread.Callback<Void>() {
                        @Override
                        protected void onSucceed(Void object) {
                            checkShake = false;
                            mShake.setChecked(checkShake);
                        }

                        @Override
                        protected void onError(Object object) {
                            showToast("关闭失败");
                        }
                    });
                }
                break;
        }
    }

    /**
     * Verifies a control password by sending it as both the old and the new password, so success
     * leaves the password unchanged; the result comes through checkCtrlPwdListener on the event
     * manager, not a SocketActionListener.
     */
    private void checkPwd(EquipEntry equipEntry, String result) {
        showLoading("请稍候", true);
        String ctrlPwd = result;
        String ctrlPwdType = equipEntry.getCtrlPwdType();
        SocketType socketType = SocketType.PLATFORM_SOCKET;
        if (protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
            socketType = SocketType.CAR_WIFI_SOCKET;
        }
        SocketAction socketAction;
        //对授权房作区分
        if (equipEntry.isAccredit()) {
            EventManager.getEventManager(this).addEventListener(CommandType.CHANGE_CTL_PWD_AUTH.getValue(), checkCtrlPwdListener);
            socketAction = new SocketAction(this, CommandType.CHANGE_CTL_PWD_AUTH, socketType);
            socketAction.addParam(ParamsKeyConstant.KEY_TICKET, equipEntry.authInstrument);
        } else {
            eventManager.addEventListener(CommandType.SET_CTL_PWD.getValue(), checkCtrlPwdListener);
            eventManager.addEventListener(CommandType.CHANGE_CTL_PWD.getValue(), checkCtrlPwdListener);
            socketAction = new SocketAction(this, CommandType.CHANGE_CTL_PWD, socketType);
        }

        // accountManager must hold an account entry here, since its uuid is read directly.
        AccountEntry accountEntry = accountManager.getAccountEntry();
        socketAction.addParam(ParamsKeyConstant.KEY_CTRL_PWD, ctrlPwd);
        socketAction.addParam(ParamsKeyConstant.KEY_CTRL_PWD_NEW, ctrlPwd);
        socketAction.addParam(ParamsKeyConstant.KEY_CTRL_PWD_TYPE, ctrlPwdType);
        socketAction.addParam(ParamsKeyConstant.KEY_CAR_NUM, equipEntry.carNum);
        socketAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipEntry.equipId);
        socketAction.addParam(ParamsKeyConstant.KEY_UUID, accountEntry.uuid);
        protocolManager.submit(socketAction);
    }

    /**
     * 判断维修模式是否显示：有当前设备、非授权且设备ID不为空时显示
     *
     * @return {@code true}可显示，{@code false}不显示
     */
    private boolean ShowFix() {
        boolean canshow = false;
        EquipEntry e = equipManager.getWorkingEquip();
        if (e != null) {
            boolean auth = equipManager.getWorkingEquip().isAccredit();
            if (!auth && !TextUtils.isEmpty(equipManager.getWorkingEquip().equipId)) {
                canshow = true;
            }
        }
        return canshow;
    }

    /**
     * Sends SET_REPAIR_TYPE to switch repair mode to the opposite of checkFix, with the stored
     * phone code as serial number, the equipment id and the user uuid; the answer goes to
     * setFixListener.
     */
    private void setFix() {
        //手机唯一码首次获取后保存下来
        String code = configurationManager.getShareString(PHONE_UNIQUE_CODE, "");
        // The code is created only once: the TelephonyManager device id when it can be read, a
        // SecurityException being logged, and a random UUID when none was obtained; it is then
        // stored under PHONE_UNIQUE_CODE.
        if (TextUtils.isEmpty(code)) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                tm.getDeviceId();
                code = tm.getDeviceId();
            } catch (SecurityException e) {
                Logger.e(e);
            }
            if (TextUtils.isEmpty(code)) {
                code = UUID.randomUUID().toString();
            }
            configurationManager.putShareString(PHONE_UNIQUE_CODE, code);
        }
        // Example: checkFix false gives setStatusBybool(true), which is "1", so KEY_CTRL is sent
        // as 1 and the loading text says it is being turned on.
        String check = setStatusBybool(!checkFix);
        // 获取SocketType
        SocketType socketType = SocketType.CAR_WIFI_SOCKET;
        if (!protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
            socketType = SocketType.PLATFORM_SOCKET;
        }
        SocketAction getAllStatus = new SocketAction(this, CommandType.SET_REPAIR_TYPE, socketType);
        getAllStatus.addParam(ParamsKeyConstant.KEY_CTRL, Integer.parseInt(check));
        getAllStatus.addParam(ParamsKeyConstant.KEY_SERIAL_NO, code);
        getAllStatus.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipManager.getWorkingEquip().equipId);
        getAllStatus.addParam(ParamsKeyConstant.KEY_UUID, accountManager.getUuid());
        getAllStatus.setSocketActionListener(setFixListener);
        protocolManager.submit(getAllStatus);
        String msg = "请稍后";
        if (check.equals("1")) {
            msg = "[维修模式]开启中";
        }
        showLoading(msg, true);
    }

    /**
     * Maps true to "1" and false to "0"; the Boolean is unboxed, so it must not be null.
     */
    private String setStatusBybool(Boolean check) {
        String status = "1";
        if (!check) {
            status = "0";
        }
        return status;
    }

    /**
     * Only exactly "0" gives false; "1", "2" or any other text gives true.
     */
    private boolean setStatusByString(String check) {
        boolean status = true;
        if (check.equals("0")) {
            status = false;
        }
        return status;
    }

    /**
     * 允许进行设置
     *
     * @return 有当前设备且非授权设备时为{@code true}
     */
    private boolean checkCanSet() {

        EquipManager equipManager = (EquipManager) getManager(EquipManager.class);
        EquipEntry equipEntry = equipManager.getWorkingEquip();
        // Returns false and shows a hint toast when there is no working equipment or it is
        // authorized; otherwise returns true without a toast.
        boolean isCanClick = true;
        if (equipEntry == null) {
            isCanClick = false;
            AppUtils.showToastInfo(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.hint_guest_cannot_do_this));
        } else if (equipEntry.isAccredit()) {
            isCanClick = false;
            showToast(getString(R.string.hint_auth_cannot_set));
        }
        return isCanClick;
    }

    /**
     * Broadcast action sent by setFixListener after a successful repair-mode change; the "status"
     * extra holds the returned status as a string.
     */
    public static final String ACTION_FIX_MODE_RECEIVED = "action.fix_mode_received";
}
