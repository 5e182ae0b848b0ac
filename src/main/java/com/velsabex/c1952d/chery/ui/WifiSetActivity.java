/*
 * Shows and changes a vehicle's in-car WiFi name and password by sending socket commands for the
 * working equipment. onCreate runs initView first, which decides from the equipment's
 * authorisation and stored type values whether name and password may be edited. It then runs
 * loadSetting, which fills the fields from a cached "name,pwd" string, and last initWifiAndPwd,
 * which asks the platform for the current values. A change follows the chain onClick →
 * makePassword → changeWifi → changeWifiListener, which updates the fields and the cache.
 * WifiChangedListener adds a title-bar save item once the user has touched a field and really
 * changed its text.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.ConfigurationManager;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.logic.manager.PwdManager;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TextButtonItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.thread.Callback;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A single onClick serves every button on the screen, including the title-bar save item, because
 * that item is created with this activity as its listener; onTouch only marks that the user began
 * editing.
 */
public class WifiSetActivity extends TemplateActivity implements View.OnClickListener, View.OnTouchListener {
    private static final String SP_FILE_WIFI = "wifi_config";

    private EquipManager equipManager;
    private ProtocolManager protocolManager;
    private AccountManager accountManager;
    private ConfigurationManager configurationManager;

    private EditText txtWifiName;
    private EditText txtWifiPwd;
    private CheckBox cbEyeSet;
    /**
     * Created in initView on the thread running onCreate, so Runnables posted from
     * changeWifiListener run on that thread's looper.
     */
    private Handler mHandler;
    /**
     * Set to 1 in initView, and each eye tap increments it before the parity test: the first tap
     * gives 2, even, so the password shows; the second gives 3, odd, so it is masked again.
     */
    private int clickTimes;
    /**
     * Stays true when there is no working equipment, so the editable layout is shown in that case.
     */
    private boolean ifSupportChangeWifi = true;
    /**
     * Set only from onTouch, so setText calls from the cache or a server reply change the text
     * without adding the save item.
     */
    private boolean editMode = false;
    /**
     * Keeps WifiChangedListener from adding more than one save item; it is cleared after a
     * successful change so a later edit can add the item again.
     */
    private boolean ifHasSaveBtn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: configurationManager must exist before initView reads stored type
        // values, and loadSetting must follow initView because it uses the fields and
        // ifSupportChangeWifi.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_set);
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);

        configurationManager = (ConfigurationManager) getManager(ConfigurationManager.class);
        initView();
        loadSetting();
        initWifiAndPwd();
    }

    private void initView() {
        protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
        equipManager = (EquipManager) getManager(EquipManager.class);
        accountManager = (AccountManager) getManager(AccountManager.class);


        // For an unauthorised vehicle, the keys are equipId plus a fixed suffix, and "-1" is the
        // default when nothing is stored; the equipment entry decides from both values.
        if (equipManager.getWorkingEquip() != null) {
            if (equipManager.getWorkingEquip().isAccredit()) {
                // 当前是授权用户
                ifSupportChangeWifi = false;
            } else {
                String pt = configurationManager.getShareString(equipManager.getWorkingEquip().equipId + "_programe_type", "-1");
                String st = configurationManager.getShareString(equipManager.getWorkingEquip().equipId + "_software_type", "-1");
                ifSupportChangeWifi = equipManager.getWorkingEquip().ifSupportWifiChange(pt, st);
            }
        }

        txtWifiName = (EditText) findViewById(R.id.wifi_name);
        txtWifiPwd = (EditText) findViewById(R.id.wifi_pwd);
        cbEyeSet = (CheckBox) findViewById(R.id.pwd_eye_set);
        cbEyeSet.setOnClickListener(this);



        // Editable mode: name is limited to 12 characters, which matches the 6-12 rule checked
        // before saving, and the separate change button is hidden because changes go through the
        // save item.
        if (ifSupportChangeWifi) {
            mTitleBar.setTitle("车内wifi修改");
            // 支持修改wifi名称和密码
            findViewById(R.id.txt_wifi_name_pwd_rules).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_wifi_name_RL_).setVisibility(View.VISIBLE);
            // 限制输入框最大长度为12
            InputFilter[] filters = {new InputFilter.LengthFilter(12)};
            ((EditText) findViewById(R.id.wifi_name)).setFilters(filters);
            // 将wifi名称和密码的输入框设置为可用
            txtWifiName.setEnabled(true);
            txtWifiPwd.setEnabled(true);
            // 设置编辑状态变化的监听
            txtWifiName.addTextChangedListener(new WifiChangedListener(txtWifiName));
            txtWifiPwd.addTextChangedListener(new WifiChangedListener(txtWifiPwd));
            // Touch marks editMode; programmatic text changes never trigger this.
            txtWifiName.setOnTouchListener(this);
            txtWifiPwd.setOnTouchListener(this);
            findViewById(R.id.change_wifi).setVisibility(View.GONE);
        } else {
            // Read-only mode allows 15 characters, disables both fields, sets the name field's
            // width and height to wrap content and gives it a 15 dp left margin converted to
            // pixels (density 2.0 gives 30 px).
            mTitleBar.setTitle("车内wifi设置");
            findViewById(R.id.txt_wifi_name_pwd_rules).setVisibility(View.GONE);
            findViewById(R.id.tv_wifi_name_RL_).setVisibility(View.GONE);
            // 限制输入框最大长度为15
            InputFilter[] filters = {new InputFilter.LengthFilter(15)};
            ((EditText) findViewById(R.id.wifi_name)).setFilters(filters);
            txtWifiPwd.setEnabled(false);
            txtWifiName.setEnabled(false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMargins((int) (getResources().getDisplayMetrics().density * 15), 0, 0, 0);
            txtWifiName.setLayoutParams(lp);

            //如果是授权用户的车辆，修改显示的方式
            if (equipManager.getWorkingEquip()!=null && equipManager.getWorkingEquip().isAccredit()) {
                //不显示修改按钮
                findViewById(R.id.change_wifi).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.change_wifi).setVisibility(View.VISIBLE);
            }
        }
        // These listeners are set in both modes, so rl_pwd and change_wifi check the mode or the
        // vehicle state themselves when clicked.
        findViewById(R.id.change_wifi).setOnClickListener(this);
        findViewById(R.id.rl_pwd).setOnClickListener(this);
        findViewById(R.id.restart_wifi).setOnClickListener(this);
        findViewById(R.id.tv_intent_system_wifi_set).setOnClickListener(this);
        mHandler = new Handler();
        clickTimes = 1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_pwd:
                // Copying is offered only in read-only mode and only when the password is not
                // empty.
                if (!ifSupportChangeWifi) {
                    //不支持修改时可以复制wifi密码
                    String pwd = txtWifiPwd.getText().toString();
                    if (!TextUtils.isEmpty(pwd)) {
                        ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clip.getPrimaryClip();
                        clip.setPrimaryClip(ClipData.newPlainText("pwd", pwd));
                        showToast("密码已复制到剪贴板");
                    }
                }
                break;

            case R.id.pwd_eye_set:
                clickTimes++;
                if (clickTimes % 2 == 0) {
                    // 密码可见
                    txtWifiPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    txtWifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                break;

            case R.id.change_wifi:
                // The checks run in this order: platform socket open, then not authorised, then no
                // direct car-WiFi connection; only then is a control password requested. Without
                // working equipment the click does nothing.
                if (equipManager.getWorkingEquip() != null) {
                    if(!protocolManager.isOpen(SocketType.PLATFORM_SOCKET)){
                        showToast("服务器未连接");
                        return;
                    }
                    // 首先检查车辆的授权信息
                    if (equipManager.getWorkingEquip().isAccredit()) {
                        // 授权用户
                        showToast("授权用户无法更换wifi信息");
                    } else {
                        if (protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
                            //直连时无法修改的提示
                            showToast("直连情况下无法更换wifi信息");
                        } else {
                            makePassword();
                        }

                    }
                }
                break;
            case R.id.restart_wifi:
                if (equipManager.getWorkingEquip() != null) {
                    // Confirming runs restartWifi before closing the dialog; cancelling only
                    // closes it.
                    showAlterDialog("", "重启过程大约需要2分钟，您确认要重启吗？", "确认", "取消", new View.OnClickListener[]{
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    restartWifi();
                                    dismissAlterDialog();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissAlterDialog();
                                }
                            }
                    });
                }
                break;
            case R.id.tv_intent_system_wifi_set:
                intentWifiSetting();
                break;

            // The save item path first blocks direct connection, then checks name and password
            // with CheckUtils, and returns early on the first rule broken so no password request
            // is made.
            case R.id.tb_text_btn:
                // 修改wifi名称和密码
                if (protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
                    //直连时无法修改的提示
                    showToast("WIFI直连下无法修改");
                } else {
                    // 先验证WIFI名称和密码是否符合规则
                    if (!CheckUtils.isWifiNameValid(txtWifiName.getText().toString())) {
                        showToast("wifi名称必须为6-12位数字或字母");
                        return;
                    }
                    if (!CheckUtils.isWifiPwdValid(txtWifiPwd.getText().toString())) {
                        showToast("wifi密码必须为8-12位数字或字母");
                        return;
                    }
                    makePassword();
                }
                break;
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the touch go on to the EditText, so focus and cursor still work.
        switch (v.getId()) {
            case R.id.wifi_name:
            case R.id.wifi_pwd:
                editMode = true;
                break;
        }
        return false;
    }

    /**
     * 生成密码,并发修改wifi信息的请求
     */
    private void makePassword() {
        // 生成车辆密码
        equipManager.getPasswordManual(this, equipManager.getWorkingEquip(), new Callback<String>() {
            @Override
            protected void onSucceed(String password) {
                changeWifi(password);
            }

            @Override
            protected void onError(Object object) {
                showToast(object.toString());
            }
        });
    }


    /**
     * 第一次进入页面时，先获取wifi信息
     */
    private void initWifiAndPwd() {
        // With no working equipment only a toast appears; if the platform socket is closed nothing
        // is sent and the fields keep what loadSetting put there.
        if (equipManager.getWorkingEquip() == null) {
            showToast("游客无使用权限");
        } else {
            if (protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
                showLoading(getString(R.string.wifi_setting_loading));
                // The request carries the equipment id and the account uuid, and its reply goes to
                // getWifiListener.
                SocketAction getWifiAction = new SocketAction(this, CommandType.GET_WIFI_SSID, SocketType.PLATFORM_SOCKET);
                getWifiAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipManager.getWorkingEquip().equipId);
                getWifiAction.addParam(ParamsKeyConstant.KEY_UUID, accountManager.getUuid());
                getWifiAction.setSocketActionListener(getWifiListener);
                protocolManager.submit(getWifiAction);
            }

        }
    }

    /**
     * 更改wifi信息
     */
    private void changeWifi(String password) {
        // In editable mode SET_WIFI_SSID_PWD is sent with "RL_" put before the typed name (typed
        // "abc123" sends "RL_abc123") and the typed password; in read-only mode SET_WIFI_SSID is
        // sent without name or password. Both carry car number, equipment id, control password and
        // uuid.
        showLoading("正在更改wifi名称和密码");
        SocketAction changeWifiAction;
        if (ifSupportChangeWifi) {
            // 变更wifi名称和密码
            changeWifiAction = new SocketAction(this, CommandType.SET_WIFI_SSID_PWD, SocketType.PLATFORM_SOCKET);
            changeWifiAction.addParam(ParamsKeyConstant.KEY_WIFI_SSID, "RL_" + txtWifiName.getText().toString());
            changeWifiAction.addParam(ParamsKeyConstant.KEY_WIFI_PWD, txtWifiPwd.getText().toString());
        } else {
            changeWifiAction = new SocketAction(this, CommandType.SET_WIFI_SSID, SocketType.PLATFORM_SOCKET);
        }
        changeWifiAction.addParam(ParamsKeyConstant.KEY_CAR_NUM, equipManager.getWorkingEquip().carNum);
        changeWifiAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipManager.getWorkingEquip().equipId);
        changeWifiAction.addParam(ParamsKeyConstant.KEY_CTRL_PWD, password);
        changeWifiAction.addParam(ParamsKeyConstant.KEY_UUID, accountManager.getUuid());
        changeWifiAction.setSocketActionListener(changeWifiListener);
        protocolManager.submit(changeWifiAction);

    }

    /**
     * 重启wifi
     */
    private void restartWifi() {
        // The direct car-WiFi socket is used when open, otherwise the platform socket.
        SocketType socketType;
        if (protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
            socketType = SocketType.CAR_WIFI_SOCKET;
        } else {
            socketType = SocketType.PLATFORM_SOCKET;
        }
        if (equipManager.getWorkingEquip() != null) {
            showLoading("正在重启wifi");
            SocketAction restartWifiAction = new SocketAction(this, CommandType.RESET_MIFI, socketType);
            restartWifiAction.addParam(ParamsKeyConstant.KEY_EQUIP_ID, equipManager.getWorkingEquip().equipId);
            restartWifiAction.addParam(ParamsKeyConstant.KEY_UUID, accountManager.getUuid());
            restartWifiAction.setSocketActionListener(restartWifiListener);
            protocolManager.submit(restartWifiAction);
        }
    }

    /**
     * Both outcomes clear the loading view; on failure the server message is shown when it is not
     * empty, otherwise a default text.
     */
    private SocketActionListener restartWifiListener = new SocketActionListener() {
        @Override
        public void onSuccess(CommandType commandType, Map<String, Object> result) {
            dismissLoading();
            showToast("WIFI重启指令发送完成");
        }

        @Override
        public void onFailed(int errCode, int errorCount, String msg) {
            dismissLoading();
            String s = TextUtils.isEmpty(msg) ? "WIFI重启指令发送失败" : msg;
            showToast(s);
        }
    };

    // 获取wifi信息
    private SocketActionListener getWifiListener = new SocketActionListener() {
        @Override
        public void onSuccess(CommandType commandType, Map<String, Object> rusult) {
            dismissLoading();
            // In editable mode the name field gets focus and the soft keyboard is requested after
            // a 200 ms delay run on a Timer.
            if (ifSupportChangeWifi) {
                txtWifiName.setFocusable(true);
                txtWifiName.setFocusableInTouchMode(true);
                txtWifiName.requestFocus();
                // 延迟弹出软键盘
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        InputMethodManager inputManager =
                                (InputMethodManager) txtWifiName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(txtWifiName, 0);
                    }

                }, 200);
            }
            final String ssidName = (String) rusult.get(ParamsKeyConstant.KEY_WIFI_SSID);
            final String ssidPwd = (String) rusult.get(ParamsKeyConstant.KEY_WIFI_PWD);
            // The code is unboxed from the reply map: 0 shows the fail hint, 1 fills the fields,
            // and any other value leaves the fields as they were.
            final int result = (Integer) rusult.get(ParamsKeyConstant.KEY_CODE);
            if (result == 0) {
                showToast(getString(R.string.hint_wifi_get_fail));
            } else if (result == 1) {
                // 获取成功
                if (ifSupportChangeWifi) {
                    // Every "RL_" is removed for display, so "RL_abc123" shows as "abc123", while
                    // the cache keeps the full name from the reply.
                    txtWifiName.setText(ssidName.replace("RL_", ""));
                } else {
                    txtWifiName.setText(ssidName);
                }
                txtWifiPwd.setText(ssidPwd);
                // 先保存wifi名称和密码
                saveSetting(ssidName, ssidPwd);
            }
        }

        @Override
        public void onFailed(int errCode, int errorCount, String msg) {
            dismissLoading();
            String s = TextUtils.isEmpty(msg) ? getString(R.string.hint_wifi_get_fail) : msg;
            showToast(s);
        }
    };

    // 修改车辆wifi信息的监听
    private SocketActionListener changeWifiListener = new SocketActionListener() {
        @Override
        public void onSuccess(CommandType commandType, Map<String, Object> rusult) {
            dismissLoading();
            final String ssidName = (String) rusult.get(ParamsKeyConstant.KEY_WIFI_SSID);
            final String ssidPwd = (String) rusult.get(ParamsKeyConstant.KEY_WIFI_PWD);
            final int result = (Integer) rusult.get(ParamsKeyConstant.KEY_CODE);
            int reason = (Integer) rusult.get("reason");
            int errorCount = (Integer) rusult.get("errorCount");
            // The field updates are posted through mHandler so they run on the looper it was
            // created on.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // On success in editable mode the right-side title item is removed and the
                    // flag cleared; on any other code loadSetting puts back the cached values,
                    // discarding the user's edits.
                    if (result == 1) {
                        // 设置成功
                        if (ifSupportChangeWifi) {
                            txtWifiName.setText(ssidName.replace("RL_", ""));
                            mTitleBar.removeBySide(TitleBar.SIDE_TYPE.RIGHT);
                            ifHasSaveBtn = false;
                        } else {
                            txtWifiName.setText(ssidName);
                        }
                        txtWifiPwd.setText(ssidPwd);
                        showToast(getString(R.string.hint_wifi_set_success));
                        // 先保存wifi名称和密码
                        saveSetting(ssidName, ssidPwd);
                    } else {
                        loadSetting();
                    }
                }
            });
        }

        @Override
        public void onFailed(int errCode, int errorCount, String msg) {
            dismissLoading();
            // Error code 0 with a positive error count is passed to PwdManager together with the
            // password type and authorisation flag; every other failure, or no working equipment,
            // shows the timeout text.
            if (errCode == 0 && errorCount > 0) {
                EquipEntry equipEntry = equipManager.getWorkingEquip();
                if (equipEntry == null) {
                    showToast("设置SSID名称和密码操作失败超时");
                } else {
                    PwdManager pwdManager = (PwdManager) WifiSetActivity.this.getManager(PwdManager.class);
                    pwdManager.checkPwdWrong(WifiSetActivity.this, errorCount, equipEntry.getCtrlPwdType(), equipEntry.isAccredit());
                }
            } else {
                showToast("设置SSID名称和密码操作失败超时");
            }
        }
    };


    /**
     * The value is stored under the car number as name and password joined by a comma, e.g.
     * "RL_abc123,pass1234".
     */
    private void saveSetting(String name, String pwd) {
        configurationManager.putShareString(equipManager.getWorkingEquip().carNum, name + "," + pwd);

    }

    private void loadSetting() {
        if (equipManager.getWorkingEquip() != null) {
            String wifiString = configurationManager.getShareString(equipManager.getWorkingEquip().carNum, "");
            if (!TextUtils.isEmpty(wifiString)) {
                // A limit of -1 keeps trailing empty parts, so "RL_abc," splits into "RL_abc" and
                // "", and index 1 is the password.
                final String[] wifi = wifiString.split(",", -1);
                if (ifSupportChangeWifi) {
                    txtWifiName.setText(wifi[0].replace("RL_", ""));
                } else {
                    txtWifiName.setText(wifi[0]);
                }
                txtWifiPwd.setText(wifi[1]);
            }
        }
    }

    // 设置wifi
    private void intentWifiSetting() {
        // Only a non-empty password is copied, and only then are the system WiFi settings opened;
        // an empty field does nothing.
        String pwd = txtWifiPwd.getText().toString();
        if (!TextUtils.isEmpty(pwd)) {
            ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clip.getPrimaryClip();
            clip.setPrimaryClip(ClipData.newPlainText("pwd", pwd));
            showToast("密码已复制到剪贴板");
            final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);

        }
    }

    /**
     * 定义EditText文本变化的监听
     */
    class WifiChangedListener implements TextWatcher {
        private CharSequence temp;
        /**
         * Holds the text from just before each change, so afterTextChanged can tell whether
         * anything really changed.
         */
        private String temps;//监听前的文本
        private EditText editText;

        WifiChangedListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temps = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The save item is added only when none exists yet, the user has touched a field, and
            // the text now differs from before the change; it is created with this activity as its
            // click listener.
            if (!ifHasSaveBtn && editMode && !s.toString().equals(temps)) {
                // 编辑状态，有编辑内容
                TextButtonItem editItem = new TextButtonItem(WifiSetActivity.this, "保存", WifiSetActivity.this);
                mTitleBar.addItem(editItem, TitleBar.SIDE_TYPE.RIGHT);
                ifHasSaveBtn = true;
            }
        }
    }

}
