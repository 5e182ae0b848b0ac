/*
 * Keeps the signed-in user's vehicle devices (EquipEntry) in memory, mirrored from EquipDB, and
 * picks the working device: the one reached over the car Wi-Fi socket if set, otherwise the one
 * flagged as default. onCreate registers EventManager listeners for socket commands (Wi-Fi direct
 * connect, key build, authorization granted or revoked, unbind) and a broadcast receiver that
 * drops cached control passwords. Passwords typed on the password screens arrive through
 * GET_CONTROL_PASSWORD_EVENT, are encrypted, and are cached per device id in one of two maps
 * chosen by whichever socket is open. onCreate must run before the other methods because it
 * creates every collaborator and map, and most changes end with refreshEquips or a
 * CHANGE_DEFAULT_CAR broadcast so that screens reread the state.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.database.DatabaseHelper;
import com.velsabex.c1952d.chery.database.EquipDB;
import com.velsabex.c1952d.chery.entry.CtrlPasswordEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;
import com.velsabex.c1952d.chery.ui.password.ControlPwdGestureActivity;
import com.velsabex.c1952d.chery.ui.password.ControlPwdInputActivity;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.event.EventListener;
import com.velsabex.protocol.event.EventManager;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.thread.Callback;
import com.velsabex.protocol.utils.DateUtils;
import com.velsabex.protocol.utils.SaslClientUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.velsabex.protocol.socket.client.constant.ParamsKeyConstant.KEY_AUTH_CTRL_LEVEL;
import static com.velsabex.protocol.socket.client.constant.ParamsKeyConstant.KEY_AUTH_END_VALID_TIME;
import static com.velsabex.protocol.socket.client.constant.ParamsKeyConstant.KEY_AUTH_START_VALID_TIME;
import static com.velsabex.protocol.socket.client.constant.ParamsKeyConstant.KEY_CAR_NUM;
import static com.velsabex.protocol.socket.client.constant.ParamsKeyConstant.KEY_CODE;
import static com.velsabex.protocol.socket.client.constant.ParamsKeyConstant.KEY_CTRL_PWD;
import static com.velsabex.protocol.socket.client.constant.ParamsKeyConstant.KEY_EQUIP_ID;
import static com.velsabex.protocol.socket.client.constant.ParamsKeyConstant.KEY_SERIAL_NO;
import static com.velsabex.protocol.socket.client.constant.ParamsKeyConstant.KEY_TICKET;
import static com.velsabex.protocol.socket.client.constant.ParamsKeyConstant.KEY_UUID;

/**
 * Uses context, getManager and showToast from BaseManager; apart from what is written through
 * equipDB, all state below lives only in memory.
 */
public class EquipManager extends BaseManager {

    /**
     * Database access for device records, always queried with the current account's user name.
     */
    private EquipDB equipDB;
    /**
     * Working copy of the user's devices; several methods replace this reference with a new list
     * instead of changing it, so a list obtained earlier from getEquipEntries can go stale.
     */
    private ArrayList<EquipEntry> equipEntries = new ArrayList<>();
    private ProtocolManager protocolManager;
    private AccountManager accountManager;
    private EventManager eventManager;
    private ConfigurationManager configurationManager;
    private PwdManager pwdManager;
    private CommonStayManager commonStayManager;
    /**
     * Encrypted control passwords entered while the platform socket was open, keyed by equipId;
     * getDefaultPassword expires an entry once it has gone unused for longer than
     * CTRL_PWD_SAVE_LIME.
     */
    private HashMap<String, CtrlPasswordEntry> ctrlPwdMap;
    /**
     * Encrypted control passwords entered while the car Wi-Fi socket was open, keyed by equipId;
     * these have no age check and are removed only by the clear paths.
     */
    private HashMap<String, CtrlPasswordEntry> wifiCtrlPwdMap;
    /**
     * 120 * 1000 ms is two minutes; it is both the idle limit for platform passwords and the
     * window used when the Wi-Fi direct device reconnects soon after a disconnect.
     */
    public static final long CTRL_PWD_SAVE_LIME = 120 * 1000;

    /**
     * Set when the unbind handler sends a SET_DEFAULT_CAR request, so the loop stops after one
     * request; it is reset to false once the loop ends.
     */
    private boolean ifSetDefaultCar = false;

    /**
     * Event name that getPassword, getPasswordByInput and setAuthCtrlPwdHand listen on;
     * GET_CONTROL_PASSWORD_KEY is the parameter holding the plain password the user entered.
     */
    public static final String GET_CONTROL_PASSWORD_EVENT = "com.velsabex.c1952d.chery.logic.manager.GET_CONTROL_PASSWORD_EVENT";

    public static final String GET_CONTROL_PASSWORD_KEY = "com.velsabex.c1952d.chery.logic.manager.GET_CONTROL_PASSWORD_KEY";

    /**
     * Broadcast sent after the key-build command reports code 1.
     */
    public static final String BUILD_KEY = "com.velsabex.c1952d.chery.ui.wedget.CarStatusView.buildKey";

    public static final String UNBIND_DEVICE_COMPLETE = "com.velsabex.c1952d.chery.logic.manager.UNBIND_DEVICE_COMPLETE";

    /**
     * Device currently reached over Wi-Fi direct, or null; getWorkingEquip prefers it over the
     * default device.
     */
    private EquipEntry directEquip;

    /**
     * Activity captured by buildKey when it has to prompt, used later by the build-result handler
     * if that activity is still alive.
     */
    private BaseActivity currentActivity;

    /**
     * Broadcast sent whenever the working or default device may have changed, so listeners reread
     * getWorkingEquip.
     */
    public static final String CHANGE_DEFAULT_CAR = "com.velsabex.c1952d.chery.logic.manager.CHANGE_DEFAULT_CAR";

    @Override
    public void onCreate(Context context) {
        // Every collaborator is fetched here, so calling any other method before onCreate
        // dereferences null fields.
        equipDB = (EquipDB) DatabaseHelper.getHelper(context).getDatabase(context, EquipDB.class);
        equipEntries = new ArrayList<EquipEntry>();
        protocolManager = (ProtocolManager) getManager(context, ProtocolManager.class);
        accountManager = (AccountManager) getManager(context, AccountManager.class);
        eventManager = EventManager.getEventManager(context);
        configurationManager = (ConfigurationManager) getManager(context, ConfigurationManager.class);
        pwdManager = (PwdManager) getManager(context, PwdManager.class);
        commonStayManager = (CommonStayManager) getManager(context, CommonStayManager.class);
        // Both maps exist before the receiver is registered, because the receiver clears them as
        // soon as a broadcast arrives.
        ctrlPwdMap = new HashMap<>();
        wifiCtrlPwdMap = new HashMap<>();
        Logger.i("ctrlPwdMap new");
        // One receiver serves two actions: the password-clear request and the device-status notice
        // that initDirectWifiListener itself sends.
        IntentFilter intentFilter = new IntentFilter("com.velsabex.protocol.CLEAR_CTRL_PASSWORD");
        intentFilter.addAction("com.velsabex.c1952d.chery.network.Device");
        // From Android 13 (TIRAMISU) the registration passes RECEIVER_NOT_EXPORTED so only
        // broadcasts from this app are delivered; older releases use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BaseApplication.getApplication().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            BaseApplication.getApplication().registerReceiver(broadcastReceiver, intentFilter);
        }
        // The device list is loaded from the database before the listeners are attached, so the
        // handlers find the current devices.
        refreshEquips();
        initDirectWifiListener();
        initAuthFinderListener();
        initUnAuthFinderListener();
        initUnBindListener();
        initBuildKeyListener();
    }

    /**
     * Reacts to CLEAR_CTRL_PASSWORD by dropping cached passwords and to the device-status
     * broadcast by forgetting the direct device.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.velsabex.protocol.CLEAR_CTRL_PASSWORD".equals(intent.getAction())) {
                Logger.i("ctrlPwdMap = " + ctrlPwdMap);
                // A broadcast without a "type" extra reads as 0 and takes the clear-all branch;
                // the key-build handler and addEquipEntry send such broadcasts.
                int type = intent.getIntExtra("type", 0);
                // 1283: only the cache of the currently open channel is dropped
                if (type == 1283) {
                    if (protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
                        Logger.i("ctrlPwdMap broadcastReceiver clean wifiCtrlPwdMap");
                        wifiCtrlPwdMap.clear();
                    } else if (protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
                        Logger.i("ctrlPwdMap broadcastReceiver clean ctrlPwdMap");
                        ctrlPwdMap.clear();
                    }
                } else {
                    // Clears both caches; when a direct device is connected over the Wi-Fi socket
                    // and commonStayManager reports shake open for it, shake is closed as well and
                    // a toast is shown only if that close succeeds.
                    Logger.i("ctrlPwdMap broadcastReceiver clean all");
                    ctrlPwdMap.clear();
                    wifiCtrlPwdMap.clear();
                    if (directEquip != null && protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET) && commonStayManager.isOpenShake(accountManager.getUserName(), directEquip.equipId)) {
                        commonStayManager.closeShake(new Callback<Void>() {
                            @Override
                            protected void onSucceed(Void object) {
                                showToast(BaseApplication.getApplication().getString(R.string.hint_shake_close_by_error_password));
                            }

                            @Override
                            protected void onError(Object object) {

                            }
                        });
                    }
                }
            } else if ("com.velsabex.c1952d.chery.network.Device".equals(intent.getAction())) {
                // The extra defaults to 1 and only value 2 resets directEquip; the connect handler
                // below sends 1, which this receiver ignores.
                int type = intent.getIntExtra("type", 1);
                if (type == 2) {
                    directEquip = null;
                }
            }
        }
    };

    /**
     * Handles the reply to the plain key-build command sent by realBuildKey over the car Wi-Fi
     * socket.
     */
    private void initBuildKeyListener() {
        // Clearing the command's registration before adding keeps one handler per command when
        // onCreate runs again; every listener in this class follows the same pattern.
        eventManager.removeEvent(CommandType.WIFI_DIRECT_CONNECTED_BUILD.getValue());
        eventManager.addEventListener(CommandType.WIFI_DIRECT_CONNECTED_BUILD.getValue(), new EventListener() {
            @Override
            public void onEvent(Map<String, Object> params) {
                // KEY_CODE is unboxed directly, so the reply must carry an Integer there; code 1
                // takes the success path, which broadcasts BUILD_KEY and shows a toast.
                int result = (Integer) params.get(KEY_CODE);
                if (result == 1) {
                    context.sendBroadcast(new Intent(BUILD_KEY));
                    AppUtils.showToastInfo(context, "已建立感应钥匙");
                } else {
                    Logger.i("CLEAR_CTRL_PASSWORD");
                    // On any other code, all reply parameters are logged first.
                    if (params.size() > 0) {
                        final Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
                        while (iterator.hasNext()) {
                            final Map.Entry<String, Object> next = iterator.next();
                            if (next != null) {
                                Logger.i(next.getKey() + " - " + next.getValue());
                            }
                        }
                    }
                    // Every non-1 code except -108 sends CLEAR_CTRL_PASSWORD without a type extra,
                    // which reaches this class's receiver and empties both password caches.
                    if (result != -108) {
                        EventManager.getEventManager(null).getContext().sendBroadcast(new Intent("com.velsabex.protocol.CLEAR_CTRL_PASSWORD"));
                    }
                    if (params.containsKey("reason")) {
                        // When "reason" is present, "errorCount" is unboxed too, so both keys must
                        // come together; reason 1 with a direct device passes the error count to
                        // pwdManager.checkPwdWrong.
                        int reason = (Integer) params.get("reason");
                        final int errorCount = (Integer) params.get("errorCount");
                        if (reason == 1 && directEquip != null) {
                            wifiCtrlPwdMap.clear();
                            // If the activity captured in buildKey still exists it handles the
                            // wrong-password flow right away; otherwise the call waits one second
                            // and uses whichever activity is current then.
                            if (currentActivity != null && BaseApplication.getApplication().haveActivity(currentActivity.getClass())) {
                                pwdManager.checkPwdWrong(currentActivity, errorCount, directEquip.getCtrlPwdType(), directEquip.isAccredit());
                            } else {
                                // The device is copied into a local before the delay because
                                // directEquip can be set to null in the meantime, for example by a
                                // type 2 device-status broadcast.
                                final EquipEntry failedEquip = directEquip;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pwdManager.checkPwdWrong(BaseApplication.getApplication().getCurrentActivity(), errorCount, failedEquip.getCtrlPwdType(), failedEquip.isAccredit());
                                    }
                                }, 1 * 1000);
                            }
                        } else {
                            // Any reason other than 1, or reason 1 with no direct device, ends
                            // with a toast only.
                            AppUtils.showToastInfo(context, "建立感应钥匙失败");
                        }
                    } else {
                        AppUtils.showToastInfo(context, "建立感应钥匙失败");
                    }
                }
            }
        });
    }

    /**
     * Handles the CAR_UNBIND reply: on code 1 it removes the device locally, picks a new default
     * if needed, resyncs with the server and announces completion.
     */
    private void initUnBindListener() {
        eventManager.removeEvent(CommandType.CAR_UNBIND.getValue());
        eventManager.addEventListener(CommandType.CAR_UNBIND.getValue(), new EventListener() {
            @Override
            public void onEvent(Map<String, Object> params) {
                int result = (Integer) params.get(KEY_CODE);
                if (result == 1) {
                    // The working device is read before deleteEntry runs, because deleteEntry can
                    // change the default and directEquip.
                    EquipEntry oldWorkingEquip = getWorkingEquip();
                    deleteEntry((String) params.get(KEY_EQUIP_ID));
                    // A replacement is chosen only when the unbound device was the working one.
                    if (oldWorkingEquip != null && oldWorkingEquip.equipId.equals(params.get(KEY_EQUIP_ID))) {
                        for (int i = 0; i < getEquipEntries().size(); i++) {
                            EquipEntry equipEntry = getEquipEntries().get(i);
                            // Candidates are other devices that are owned or whose authorization
                            // has not ended; only an owned candidate triggers SET_DEFAULT_CAR,
                            // while a valid authorized one is passed over. For [A authorized and
                            // valid, B owned, C owned], A is skipped, B's request is sent and the
                            // loop breaks at C.
                            if (equipEntry.equipId != null && !equipEntry.equipId.equals(params.get(KEY_EQUIP_ID))
                                    && (!equipEntry.isAccredit() || equipEntry.authEndTime > System.currentTimeMillis())) {
                                // setWorkingEquip runs only in the HTTP success callback, so the
                                // new default appears asynchronously, after the refresh and
                                // broadcast below.
                                if (ifSetDefaultCar) {
                                    break;
                                } else if (!equipEntry.isAccredit()) {
                                    ifSetDefaultCar = true;
                                    HttpAction action = new HttpAction(HttpMethodType.SET_DEFAULT_CAR);
                                    action.putParam("cnum", equipEntry.carNum);
                                    action.setActionListener(new ActionListener<Void>() {
                                        @Override
                                        public void onSuccess(Void result) {
                                            setWorkingEquip(equipEntry.equipId);
                                        }

                                        @Override
                                        public void onFailure(int resultCode, String error) {

                                        }
                                    });
                                    protocolManager.submit(action);
                                }
                            }
                        }
                        // Reset so the next unbind event can send its own request.
                        ifSetDefaultCar = false;
                    }
                    // With a null callback, the server list refresh only updates the database,
                    // equipEntries and directEquip.
                    refreshEquipList(null);
                    context.sendBroadcast(new Intent(UNBIND_DEVICE_COMPLETE));
                    showToast("设备解绑成功");
                } else {
                    showToast("设备解绑失败");
                }
            }
        });
    }

    /**
     * Handles Wi-Fi direct connection: binds directEquip to the matching stored device and tells
     * the protocol layer whether the Wi-Fi link is authorized.
     */
    private void initDirectWifiListener() {
        this.eventManager.removeEvent(CommandType.WIFI_DIRECT_CONNECTED.getValue());
        this.eventManager.addEventListener(CommandType.WIFI_DIRECT_CONNECTED.getValue(),
                new EventListener() {
                    @Override
                    public void onEvent(Map<String, Object> params) {
                        // An event without an equip id is ignored, leaving directEquip and the
                        // Wi-Fi auth flag as they were.
                        String equip = (String) params.get(KEY_EQUIP_ID);
                        if (!TextUtils.isEmpty(equip)) {
                            // A device unknown to this user's database marks Wi-Fi auth false but
                            // does not clear an earlier directEquip.
                            EquipEntry directTemp = equipDB.getEquip(accountManager.getUserName(), equip);
                            if (directTemp == null) {
                                protocolManager.setWifiAuth(false);
                            } else {
                                protocolManager.setWifiAuth(true);
                                directEquip = directTemp;
                                // The "wait2BuildKey" preference is set only while "wifi_valid" is
                                // true.
                                if (configurationManager.getShareBoolean("wifi_valid", false)) {
                                    configurationManager.putShareBoolean("wait2BuildKey", true);
                                }
                                // If shake was left open for this device, it is reopened with the
                                // control password stored among the shake parameters; a JSON error
                                // is logged and the connect continues.
                                if (commonStayManager.isOpenShake(accountManager.getUserName(), directEquip.equipId)) {
                                    JSONObject jsonObject = commonStayManager.getShakeParams(accountManager.getUserName(), directEquip.equipId);
                                    try {
                                        commonStayManager.openShake(jsonObject.getString(KEY_CTRL_PWD), null);
                                    } catch (JSONException e) {
                                        Logger.e(e);
                                    }
                                }
                                // When the reconnect comes within CTRL_PWD_SAVE_LIME of the
                                // recorded disconnect, that time is reset to -1.
                                if (System.currentTimeMillis() - protocolManager.getLastDisconnectTime() < CTRL_PWD_SAVE_LIME) {
                                    protocolManager.setLastDisconnectTime(-1L);
                                }
                                // Type 1 tells other receivers that a device is connected; this
                                // class's own receiver acts only on type 2.
                                Intent intent = new Intent("com.velsabex.c1952d.chery.network.Device");
                                intent.putExtra("type", 1);
                                context.sendBroadcast(intent);
                            }
                        }
                    }
                });
    }

    /**
     * Sends the key-build command for the direct device, first reusing a cached password and
     * otherwise asking the user through a confirmation dialog and getPassword.
     */
    public void buildKey() {
        if (directEquip != null && !directEquip.isUnknown()) {
            // With directEquip set, getWorkingEquip normally returns it, so this reads the Wi-Fi
            // cache while the Wi-Fi socket is open, or the platform cache while only the platform
            // socket is open.
            final String password = getDefaultPassword();
            if (TextUtils.isEmpty(password)) {
                // Stored so the build-result handler can run the wrong-password flow on this same
                // screen.
                currentActivity = BaseApplication.getApplication().getCurrentActivity();
                final CtrlPasswordEntry ctrlPasswordEntry = wifiCtrlPwdMap.get(directEquip.equipId);
                // Confirming opens the password screen titled for key building, and the encrypted
                // password it yields goes straight to realBuildKey; getPassword also caches it.
                currentActivity.showAlterDialog("", "启用感应钥匙功能请先验证控制密码", "确定", "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getPassword("建立感应钥匙", directEquip, new Callback<String>() {
                            @Override
                            protected void onSucceed(String password) {
                                realBuildKey(password);
                            }

                            @Override
                            protected void onError(Object object) {
                                AppUtils.showToastInfo(context, object.toString());
                            }
                        });
                    }
                });
            } else {
                realBuildKey(password);
            }
        }
    }

    /**
     * Requires a non-null directEquip and an encrypted control password; both variants go out on
     * CAR_WIFI_SOCKET.
     */
    private void realBuildKey(String password) {
        SocketAction socketAction;
        // An authorized device also sends its validity window, formatted with PATTERN_NORMAL, and
        // its ticket; an owned device sends only id, uuid, password and car number.
        if (directEquip.isAccredit()) {
            socketAction = new SocketAction(context, CommandType.WIFI_DIRECT_CONNECTED_BUILD_AUTH, SocketType.CAR_WIFI_SOCKET);
            socketAction.addParam(KEY_EQUIP_ID, directEquip.equipId);
            socketAction.addParam(KEY_UUID, accountManager.getUuid());
            socketAction.addParam(KEY_CTRL_PWD, password);
            socketAction.addParam(KEY_CAR_NUM, directEquip.carNum);
            socketAction.addParam(KEY_AUTH_START_VALID_TIME, DateUtils.longToDateString(directEquip.authStartTime, DateUtils.PATTERN_NORMAL));
            socketAction.addParam(KEY_AUTH_END_VALID_TIME, DateUtils.longToDateString(directEquip.authEndTime, DateUtils.PATTERN_NORMAL));
            socketAction.addParam(KEY_TICKET, directEquip.authInstrument);
        } else {
            socketAction = new SocketAction(context, CommandType.WIFI_DIRECT_CONNECTED_BUILD, SocketType.CAR_WIFI_SOCKET);
            socketAction.addParam(KEY_EQUIP_ID, directEquip.equipId);
            socketAction.addParam(KEY_UUID, accountManager.getUuid());
            socketAction.addParam(KEY_CTRL_PWD, password);
            socketAction.addParam(KEY_CAR_NUM, directEquip.carNum);
        }
        // The reply to the plain command is handled by the listener set up in
        // initBuildKeyListener.
        protocolManager.submit(socketAction);
    }

    /**
     * Handles an authorization grant: after six seconds it checks freshness and expiry, then lets
     * the user accept or acknowledge.
     */
    private void initAuthFinderListener() {
        eventManager.removeEvent(CommandType.RECV_GET_AUTH.getValue());
        eventManager.addEventListener(CommandType.RECV_GET_AUTH.getValue(),
                new EventListener() {
                    @Override
                    public void onEvent(final Map<String, Object> params) {
                        // The event is processed six seconds later on a Handler, reading params
                        // from the captured map.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // KEY_SERIAL_NO holds the send time as a decimal string and is
                                // compared with the stored authSendTime.
                                String strSendTime = (String) params.get(KEY_SERIAL_NO);
                                long sendTime = Long.parseLong(strSendTime);
                                final String equipId = (String) params.get(KEY_EQUIP_ID);
                                EquipEntry oldEquipEntry = equipDB.getEquip(accountManager.getUserName(), equipId);
                                // Stale grants are dropped: with a stored authSendTime of 1000, an
                                // incoming 900 is ignored while 1000 or more goes on; a device not
                                // yet stored always goes on.
                                if (oldEquipEntry == null || (sendTime >= oldEquipEntry.authSendTime)) {
                                    // The end time is parsed from KEY_AUTH_END_VALID_TIME; a value
                                    // earlier than now marks the grant expired and removes any
                                    // stored record for that device.
                                    final long endTime = DateUtils.getDateFromString((String) params.get(KEY_AUTH_END_VALID_TIME), null).getTime();
                                    boolean isOverTime = false;
                                    if (endTime < System.currentTimeMillis()) {
                                        isOverTime = true;
                                    }
                                    if (isOverTime) {
                                        deleteEntry((String) params.get(KEY_EQUIP_ID));
                                    }
                                    // If the granted device is the working one, its cached
                                    // passwords in both maps are removed so the next command asks
                                    // for a password again.
                                    EquipEntry equipEntry = getWorkingEquip();
                                    if (equipEntry != null && equipId.equals(equipEntry.equipId)) {
                                        ctrlPwdMap.remove(equipId);
                                        wifiCtrlPwdMap.remove(equipId);
                                    }
                                    final boolean finalIsOverTime = isOverTime;
                                    // The expired case shows a single-button dialog; the same
                                    // click listener is passed in both cases but does nothing when
                                    // finalIsOverTime is true.
                                    BaseApplication.getApplication().getCurrentActivity().showAlterDialog("", isOverTime ? "您获得的授权已过期，请联系车主重新授权" : "您已获得车主的授权，是否确认接受授权 ", isOverTime ? "确定" : "接受", isOverTime ? "" : "拒绝", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Accepting builds a fresh entry from the event
                                            // parameters and saves it through addEquipEntry, which
                                            // keeps an existing row id and default flag for this
                                            // user.
                                            if (!finalIsOverTime) {
                                                EquipEntry equipEntry = new EquipEntry();
                                                equipEntry.carNum = (String) params.get(KEY_CAR_NUM);
                                                equipEntry.equipId = (String) params.get(KEY_EQUIP_ID);
                                                equipEntry.authStartTime = DateUtils.getDateFromString((String) params.get(KEY_AUTH_START_VALID_TIME), null).getTime();
                                                equipEntry.authEndTime = endTime;
                                                equipEntry.authSendTime = sendTime;
                                                equipEntry.ctrlItemStr = (String) params.get(KEY_AUTH_CTRL_LEVEL);
                                                equipEntry.authInstrument = (String) params.get(KEY_TICKET);
                                                equipEntry.plate = (String) params.get(ParamsKeyConstant.KEY_CAR_PLATE);
                                                equipEntry.serviceNum = (String) params.get(ParamsKeyConstant.KEY_CAR_SERVICE_NO);

                                                equipEntry.userName = accountManager.getUserName();
                                                // Type "1" makes getPassword open
                                                // ControlPwdInputActivity for this device.
                                                equipEntry.setCtrlPwdType("1");
                                                addEquipEntry(equipEntry);
                                                // Adds the car Wi-Fi socket to the protocol layer
                                                // for the newly authorized device.
                                                protocolManager.addSocket(SocketType.CAR_WIFI_SOCKET);

                                                // Gesture password setup is offered only when the
                                                // entry allows direct or 4G control.
                                                if(equipEntry.canDirectControl()||equipEntry.can4GControl()){
                                                    setAuthCtrlPwdHand(equipEntry);
                                                }

                                                // Any shake record for this device is deleted after
                                                // acceptance.
                                                commonStayManager.deleteShake(equipEntry.equipId);
                                            }
                                        }
                                    });
                                }
                            }
                        }, 6 * 1000);
                    }
                });
    }

    /**
     * Asks CarStatusManager for the device version, then offers gesture password setup: the input
     * screen collects the current password, and its event opens ControlPwdGestureActivity with
     * type 4, that password and the device returned by the version request. Errors are ignored.
     */
    private void setAuthCtrlPwdHand(final EquipEntry equipEntry) {
        CarStatusManager carStatusManager= (CarStatusManager)getManager(context,CarStatusManager.class);
        // The dialog is shown only from the version request's success callback.
        carStatusManager.requestEquipVersion(equipEntry,new Callback<EquipEntry>() {
            @Override
            protected void onSucceed(final EquipEntry object) {
                BaseApplication.getApplication().getCurrentActivity().showAlterDialog("", "授权成功，是否要设置手势控制密码？", "确定", "取消", false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseApplication.getApplication().getCurrentActivity().redirect(ControlPwdInputActivity.class);
                        eventManager.removeEvent(EquipManager.GET_CONTROL_PASSWORD_EVENT);
                        eventManager.addEventListener(EquipManager.GET_CONTROL_PASSWORD_EVENT, new EventListener() {
                            @Override
                            public void onEvent(Map<String, Object> params) {
                                String ctrlPwd = (String) params.get(EquipManager.GET_CONTROL_PASSWORD_KEY);
                                if (!TextUtils.isEmpty(ctrlPwd)) {
                                    BaseApplication.getApplication().getCurrentActivity().redirect(ControlPwdGestureActivity.class,
                                            "type", 4,
                                            "pwd", ctrlPwd,
                                            "setting_equip",object);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            protected void onError(Object object) {

            }
        });
    }

    /**
     * Handles an authorization revoke: six seconds later the device is removed locally and a toast
     * is shown.
     */
    private void initUnAuthFinderListener() {
        eventManager.removeEvent(CommandType.RECV_DELETE_AUTH.getValue());
        eventManager.addEventListener(CommandType.RECV_DELETE_AUTH.getValue(), new EventListener() {
            @Override
            public void onEvent(Map<String, Object> params) {
                // params is read inside the Runnable after the delay, as in the grant handler.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final String equipId = (String) params.get(KEY_EQUIP_ID);
                        deleteEntry(equipId);
                        AppUtils.showToastInfo(BaseApplication.getApplication(), "您有一辆授权车被收回");
                    }
                }, 6 * 1000);
            }
        });
    }

    /**
     * Removes one device for the current user from the database and memory; an id not stored for
     * this user leaves everything unchanged.
     */
    private void deleteEntry(final String equipId) {
        EquipEntry equipEntry = equipDB.getEquip(accountManager.getUserName(), equipId);
        if (equipEntry != null) {
            equipDB.delete(equipEntry.id);
            // A new list without the device replaces equipEntries; entries are matched by equipId.
            final Iterator<EquipEntry> itr = equipEntries.iterator();
            ArrayList<EquipEntry> tempEquipEntries = new ArrayList<>();
            while (itr.hasNext()) {
                final EquipEntry e = itr.next();
                if (!e.equipId.equals(equipEntry.equipId)) {
                    tempEquipEntries.add(e);
                }
            }
            // clear() empties the old list object itself, so any caller still holding it sees an
            // empty list.
            equipEntries.clear();
            equipEntries = tempEquipEntries;
            // A deleted direct device is forgotten so getWorkingEquip falls back to the default.
            if (directEquip != null && equipEntry.equipId.equals(directEquip.equipId)) {
                directEquip = null;
            }
            // With no working device left, the first remaining entry becomes default, and
            // setWorkingEquip sends CHANGE_DEFAULT_CAR; otherwise the broadcast is sent here.
            if (getWorkingEquip() == null && equipEntries.size() > 0) {
                setWorkingEquip(equipEntries.get(0).equipId);
            } else {
                context.sendBroadcast(new Intent(CHANGE_DEFAULT_CAR));
            }
            // refreshEquips reloads the list from the database, which can recurse into deleteEntry
            // for another expired authorized device.
            refreshEquips();
        }
    }

    /**
     * Resets the in-memory devices and both password caches without touching the database;
     * equipEntries is emptied in place.
     */
    public void clear() {
        directEquip = null;
        equipEntries.clear();
        Logger.i("ctrlPwdMap clear ctrlPwdMap = " + ctrlPwdMap);
        Logger.i("wifiCtrlPwdMap clear wifiCtrlPwdMap = " + wifiCtrlPwdMap);
        ctrlPwdMap.clear();
        wifiCtrlPwdMap.clear();
    }

    /**
     * Drops cached passwords only; the null checks let it run before onCreate.
     */
    public void clearPwd() {
        if (ctrlPwdMap != null) {
            Logger.i("ctrlPwdMap clearPwd ctrlPwdMap = " + ctrlPwdMap);
            ctrlPwdMap.clear();
        }
        if (wifiCtrlPwdMap != null) {
            Logger.i("wifiCtrlPwdMap clearPwd wifiCtrlPwdMap = " + wifiCtrlPwdMap);
            wifiCtrlPwdMap.clear();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so
     * any exception here is swallowed.
     */
    @Override
    public void onDestroy() {
        if (equipEntries != null) {
            equipEntries.clear();
        }
        try {
            BaseApplication.getApplication().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Saves an authorized device and, when it becomes or already is the working device, clears
     * cached passwords and closes shake.
     */
    public void addEquipEntry(EquipEntry equipEntry) {
        // Entries that are not authorized are ignored entirely: nothing is saved or refreshed.
        if (equipEntry.isAccredit()) {
            // An authorization that has already ended only shows a toast and is not saved.
            if (equipEntry.authEndTime < System.currentTimeMillis()) {
                showToast("授权结束时间小于当前时间");
            } else {
                // Copying the stored row id and default flag lets a repeated grant keep the same
                // record and default status.
                EquipEntry oldEquipEntry = equipDB.getEquip(accountManager.getUserName(), equipEntry.equipId);
                if (oldEquipEntry != null && accountManager.getUserName().equals(oldEquipEntry.userName)) {
                    equipEntry.id = oldEquipEntry.id;
                    equipEntry.defaultCar = oldEquipEntry.defaultCar;
                }
                equipDB.save(equipEntry);
                // With an empty list the new device is made default; the save above comes first,
                // so setWorkingEquip finds it when it rereads the database.
                if (equipEntries == null || equipEntries.size() == 0) {
                    setWorkingEquip(equipEntry.equipId);
                }
                refreshEquips();
                // Only when this device ended up as the working one are all passwords cleared
                // through the broadcast and shake closed.
                EquipEntry workingEquip = getWorkingEquip();
                if (workingEquip != null && workingEquip.equipId.equals(equipEntry.equipId)) {
                    Logger.i("CLEAR_CTRL_PASSWORD");
                    context.sendBroadcast(new Intent("com.velsabex.protocol.CLEAR_CTRL_PASSWORD"));
                    if (commonStayManager.isOpenShake(accountManager.getUserName(), equipEntry.equipId)) {
                        commonStayManager.closeShake(new Callback<Void>() {
                            @Override
                            protected void onSucceed(Void object) {
                                showToast(context.getString(R.string.hint_shake_close_by_error_password));
                            }

                            @Override
                            protected void onError(Object object) {

                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Reloads equipEntries from the database, carrying in-memory password types over and removing
     * an expired authorized device.
     */
    public void refreshEquips() {
        // Without a user name the current list is kept, or created empty if it is null.
        if (!TextUtils.isEmpty(accountManager.getUserName())) {
            ArrayList<EquipEntry> list = equipDB.getEquips(accountManager.getUserName());
            // An empty database result replaces the list at once, with no expiry check.
            if (list.size() == 0) {
                equipEntries = list;
            } else {
                if (equipEntries != null && equipEntries.size() > 0) {
                    // Walks the cached list before replacing it, since cached entries hold
                    // password types that only alterPasswordType sets in memory.
                    for (EquipEntry cachedEntry : equipEntries) {
                        // The first expired authorized entry is deleted, a dialog whose button
                        // refreshes again is shown, and the method returns without assigning list;
                        // deleteEntry has already refreshed the list.
                        if (cachedEntry != null && cachedEntry.isAccredit() && cachedEntry.authEndTime <= System.currentTimeMillis()) {
                            deleteEntry(cachedEntry.equipId);
                            BaseApplication.getApplication().getCurrentActivity().showAlterDialog("", "您获得的授权已过期，如需继续请联系车主重新授权", "确定", "", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    refreshEquips();
                                }
                            });
                            return;
                        }
                        // The password type of each known cached entry is copied onto the fresh
                        // database entry with the same id.
                        if (!cachedEntry.isUnknown()) {
                            for (EquipEntry listEntry : list) {
                                if (cachedEntry.equipId.equals(listEntry.equipId)) {
                                    listEntry.setCtrlPwdType(cachedEntry.getCtrlPwdType());
                                }
                            }
                        }
                        // directEquip is rebound to the cached object for its id after copying its
                        // default flag and password type onto it; that object comes from the old
                        // list, not from list.
                        if (directEquip != null && directEquip.equipId.equals(cachedEntry.equipId)) {
                            cachedEntry.defaultCar = directEquip.defaultCar;
                            cachedEntry.setCtrlPwdType(directEquip.getCtrlPwdType());
                            directEquip = cachedEntry;
                        }
                    }
                }
                // The database result becomes the working list.
                equipEntries = list;
            }
        } else {
            if (equipEntries == null) {
                equipEntries = new ArrayList<EquipEntry>();
            }
        }
    }

    /**
     * Returns directEquip if set, else the default device; an expired authorized result is
     * deleted, a dialog is scheduled, and the lookup repeats on what remains.
     */
    public EquipEntry getWorkingEquip() {
        EquipEntry equipEntry = null;
        if (directEquip != null) {
            equipEntry = directEquip;
        }
        if (equipEntry == null) {
            equipEntry = getDefaultEquip();
        }
        // For example, with no direct device and a default authorized device whose end time has
        // passed, that device is deleted and the next call returns the new default or null.
        if (equipEntry != null && equipEntry.isAccredit() && equipEntry.authEndTime <= System.currentTimeMillis()) {
            deleteEntry(equipEntry.equipId);
            showAuthOverTimeDialog();
            equipEntry = getWorkingEquip();
        }
        return equipEntry;
    }

    /**
     * Shows a single-button, no-action notice three seconds later on the activity that is current
     * at that moment.
     */
    private void showAuthOverTimeDialog() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseApplication.getApplication().getCurrentActivity().showAlterDialog("", "您获得的授权已过期，如需继续请联系车主重新授权", "确定", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }, 3 * 1000);
    }

    /**
     * Picks the default device: an authorized device flagged default wins at once; otherwise the
     * last default-flagged device found, or else the last authorized device, which is then made
     * default.
     */
    private EquipEntry getDefaultEquip() {
        EquipEntry result;
        EquipEntry entry = null;
        EquipEntry accreditEquip = null;
        Iterator<EquipEntry> iterator = equipEntries.iterator();
        while (iterator.hasNext()) {
            result = iterator.next();
            // accreditEquip and entry each keep the last match seen, so later entries override
            // earlier ones.
            if (result.isAccredit()) {
                accreditEquip = result;
            }
            if (result.isAccredit() && result.isDefaultEquip()) {
                return result;
            }
            if (result.isDefaultEquip()) {
                entry = result;
            }
        }

        // An expired default device is deleted, a notice is scheduled, and the search runs again
        // on the remaining list.
        if (entry != null && entry.isAccredit() && entry.authEndTime < System.currentTimeMillis()) {
            deleteEntry(entry.equipId);
            showAuthOverTimeDialog();
            result = getDefaultEquip();
        } else {
            // Only an authorized device is promoted when nothing is flagged default: for [A owned,
            // B authorized], neither flagged, setWorkingEquip(B) runs and B is returned; with only
            // owned devices and no flag, null is returned.
            if (entry == null && accreditEquip != null) {
                setWorkingEquip(accreditEquip.equipId);
                entry = accreditEquip;
            }
            result = entry;
        }
        return result;
    }

    /**
     * Sends the unbind request with the SMS code and phone number; the local record is then marked
     * locked rather than deleted.
     */
    public void unBindEquip(final EquipEntry equipEntry, String msg, String phoneNumber, final Callback<Void> callback) {
        HttpAction action = new HttpAction(HttpMethodType.UN_BIND_EQUIPMENT);
        action.putParam("sessionid", accountManager.getSessionId());
        action.putParam("equipid", equipEntry.equipId);
        action.putParam("cnum", equipEntry.carNum);
        action.putParam("phonenum", phoneNumber);
        action.putParam("unbindsmspwd", msg);
        // The control password parameter is sent as an empty string.
        action.putParam("ctlpwd", "");
        action.setActionListener(new ActionListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The server list refresh is asynchronous, so the locking below runs before its
                // response arrives.
                refreshEquipList(null);
                // The record is read back from the database, so the device must still be stored
                // for this user.
                EquipEntry unbindEquip = equipDB.getEquip(accountManager.getUserName(), equipEntry.equipId);
                unbindEquip.setLocked("1");
                equipDB.save(unbindEquip);
                refreshEquips();
                if (callback != null) {
                    callback.notify(result, true);
                }
            }

            @Override
            public void onFailure(int resultCode, String error) {
                if (callback != null) {
                    callback.notify(error, false);
                }
            }
        });
        protocolManager.submit(action);
    }

    /**
     * Makes equipId the only device flagged "1" as default, saves the changed flags and broadcasts
     * CHANGE_DEFAULT_CAR.
     */
    public void setWorkingEquip(String equipId) {
        // The list is reloaded from the database, so in-memory values such as password types set
        // by alterPasswordType are replaced by what the database holds.
        equipEntries = equipDB.getEquips(accountManager.getUserName());
        if (equipEntries == null || equipEntries.size() == 0) {
            return;
        }
        for (final EquipEntry e : equipEntries) {
            if (e.equipId.equals(equipId)) {
                // A device that is already default broadcasts and returns at once, leaving the
                // entries after it unvisited.
                if (e.isDefaultEquip()) {
                    context.sendBroadcast(new Intent(CHANGE_DEFAULT_CAR));
                    return;
                } else {
                    final EquipEntry equip = e;
                    equip.defaultCar = "1";
                    equipDB.save(equip);
                }
            } else if (e.isDefaultEquip()) {
                // Every other default-flagged entry visited is reset to "0" and saved; for an id
                // not in the list, all flags are cleared and the broadcast still goes out.
                e.defaultCar = "0";
                equipDB.save(e);
            }
        }
        context.sendBroadcast(new Intent(CHANGE_DEFAULT_CAR));
    }

    /**
     * Refreshes from the local database, then fetches CAR_EQUIP_LIST from the server and merges it
     * into the database and memory before reporting through the optional callback.
     */
    public void refreshEquipList(final Callback<ArrayList<EquipEntry>> callback) {
        refreshEquips();
        HttpAction action = new HttpAction(HttpMethodType.CAR_EQUIP_LIST);
        action.setActionListener(new ActionListener<ArrayList<com.velsabex.c1952d.chery.entry.EquipEntry>>() {
            @Override
            public void onSuccess(ArrayList<com.velsabex.c1952d.chery.entry.EquipEntry> result) {
                // Version fields known locally are copied onto the server entries with the same
                // id, so the database update keeps them.
                if (result != null && equipEntries != null) {
                    for (EquipEntry re : result) {
                        for (EquipEntry e : equipEntries) {
                            if (re.equipId.equals(e.equipId)) {
                                re.upVersion = e.upVersion;
                                re.softType = e.softType;
                                re.softVersion = e.softVersion;
                                break;
                            }
                        }
                    }
                }
                // The database is updated with the server list, and the merged rows are read back
                // below.
                equipDB.updateEquipList(accountManager.getUserName(), result);
                // Password types are copied again from the previous in-memory list, since they are
                // not read back from the database.
                ArrayList<com.velsabex.c1952d.chery.entry.EquipEntry> equips = equipDB.getEquips(accountManager.getUserName());
                if (equips != null && equips.size() > 0) {
                    for (EquipEntry re : equips) {
                        for (EquipEntry e : equipEntries) {
                            if (re.equipId.equals(e.equipId)) {
                                re.setCtrlPwdType(e.getCtrlPwdType());
                                break;
                            }
                        }
                    }
                }
                equipEntries = equips;
                // directEquip is rebound to the new object with its id; if the device is no longer
                // listed, it is dropped and Wi-Fi auth is turned off.
                if (directEquip != null && equipEntries != null) {
                    boolean containDirect = false;
                    for (EquipEntry e : equipEntries) {
                        if (e != null) {
                            if (e.equipId.equals(directEquip.equipId)) {
                                containDirect = true;
                                directEquip = e;
                            }
                        }
                    }
                    if (!containDirect) {
                        directEquip = null;
                        protocolManager.setWifiAuth(false);
                    }
                } else if (directEquip != null && equipEntries == null) {
                    directEquip = null;
                    protocolManager.setWifiAuth(false);
                }
                // When no working device is left, listeners are told to reread the state.
                if (getWorkingEquip() == null) {
                    context.sendBroadcast(new Intent(CHANGE_DEFAULT_CAR));
                }
                if (callback != null) {
                    callback.notify(equipEntries, true);
                }
            }

            @Override
            public void onFailure(int resultCode, String error) {
                if (callback != null) {
                    callback.notify(error, false);
                }
            }
        });
        protocolManager.submit(action);
    }

    /**
     * Changes the password type in memory only, on the list entry and on directEquip, which may be
     * a separate object; nothing is saved.
     */
    public void alterPasswordType(String equipId, String ctrlPwdType) {
        for (EquipEntry e : equipEntries) {
            if (equipId.equals(e.equipId)) {
                e.setCtrlPwdType(ctrlPwdType);
            }
        }
        if (directEquip != null && equipId.equals(directEquip.equipId)) {
            directEquip.setCtrlPwdType(ctrlPwdType);
        }
    }

    /**
     * Stores the running version on matching list entries, saving each, and mirrors it onto
     * directEquip, which is updated in memory only.
     */
    public void alterRealVersion(String equipId, long version) {
        for (EquipEntry e : equipEntries) {
            if (equipId.equals(e.equipId)) {
                e.softRealVersion = version;
                equipDB.save(e);
            }
        }
        if (directEquip != null && equipId.equals(directEquip.equipId)) {
            directEquip.softRealVersion = version;
        }
    }

    /**
     * Stores the program type and the new version on matching entries and mirrors them onto
     * directEquip without saving it.
     */
    public void alterNewVersion(String equipId, long type, long version) {
        for (EquipEntry e : equipEntries) {
            if (equipId.equals(e.equipId)) {
                e.programType = type;
                e.softNewRealVersion = version;
                equipDB.save(e);
            }
        }
        if (directEquip != null && equipId.equals(directEquip.equipId)) {
            directEquip.programType = type;
            directEquip.softNewRealVersion = version;
        }
    }

    /**
     * Stores the software type, version and upgrade version, saving list entries and updating
     * directEquip in memory.
     */
    public void alterVersion(String equipId, String softType, String softVersion, String upVersion) {
        for (EquipEntry e : equipEntries) {
            if (equipId.equals(e.equipId)) {
                e.softType = softType;
                e.softVersion = softVersion;
                e.upVersion = upVersion;
                equipDB.save(e);
            }
        }
        if (directEquip != null && equipId.equals(directEquip.equipId)) {
            directEquip.softType = softType;
            directEquip.softVersion = softVersion;
            directEquip.upVersion = upVersion;
        }
    }

    /**
     * Returns the cached encrypted password for the working device, or null when the user must be
     * asked.
     */
    public String getDefaultPassword() {
        EquipEntry equipEntry = getWorkingEquip();
        if (equipEntry != null) {
            // The Wi-Fi socket is checked first; its cache has no age limit, so an entry is
            // returned as long as it stays in the map.
            if (protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
                if (wifiCtrlPwdMap.containsKey(equipEntry.equipId)) {
                    Logger.i("wifiCtrlPwdMap getDefaultPassword wifiCtrlPwdMap = " + wifiCtrlPwdMap);
                    CtrlPasswordEntry ctrlPasswordEntry = wifiCtrlPwdMap.get(equipEntry.equipId);
                    return ctrlPasswordEntry.ctrlPwd;
                }
            } else if (protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
                // Platform entries use a sliding window: stored at 0 s and read at 100 s, the time
                // is reset to 100 s and stays valid until 220 s; read first at 130 s, the entry is
                // removed and null is returned.
                if (ctrlPwdMap.containsKey(equipEntry.equipId)) {
                    CtrlPasswordEntry ctrlPasswordEntry = ctrlPwdMap.get(equipEntry.equipId);
                    // platform passwords expire after CTRL_PWD_SAVE_LIME of inactivity
                    if (System.currentTimeMillis() - ctrlPasswordEntry.startTime <= CTRL_PWD_SAVE_LIME) {
                        // Reading a cached platform password restarts its idle window.
                        ctrlPasswordEntry.startTime = System.currentTimeMillis();
                        Logger.i("ctrlPwdMap getDefaultPassword ctrlPwdMap time = " + ctrlPasswordEntry.startTime);
                        return ctrlPasswordEntry.ctrlPwd;
                    } else {
                        Logger.i("ctrlPwdMap getDefaultPassword remove ctrlPasswordEntry.startTime = " + ctrlPasswordEntry.startTime);
                        Logger.i("ctrlPwdMap getDefaultPassword remove ctrlPwdMap time = " + System.currentTimeMillis());
                        ctrlPwdMap.remove(equipEntry.equipId);
                    }
                }
            }
        }
        // Also reached when no device exists or neither socket is open.
        return null;
    }

    /**
     * Same as the titled version with no title on the password screen.
     */
    public void getPassword(EquipEntry equipEntry, Callback<String> pwdCallback) {
        getPassword(null, equipEntry, pwdCallback);
    }

    /**
     * Opens the password screen that matches the device's password type, then encrypts the
     * returned password, hands it to the callback and caches it for the open socket.
     */
    public void getPassword(String title, final EquipEntry equipEntry, final Callback<String> pwdCallback) {
        if (equipEntry != null && !equipEntry.isUnknown()) {
            // A device without a control password goes to pwdManager.initCtrlPwd, and the callback
            // is never called.
            if (!equipEntry.hasCtrlPassword()) {
                pwdManager.initCtrlPwd(equipEntry);
            } else {
                // Type "1" uses the input screen and "2" the gesture screen; any other type opens
                // no screen, but the listener below is still registered.
                if ("1".equals(equipEntry.getCtrlPwdType())) {
                    if (TextUtils.isEmpty(title)) {
                        BaseApplication.getApplication().getCurrentActivity().redirect(ControlPwdInputActivity.class);
                    } else {
                        BaseApplication.getApplication().getCurrentActivity().redirect(ControlPwdInputActivity.class, "title", title);
                    }
                } else if ("2".equals(equipEntry.getCtrlPwdType())) {
                    if (TextUtils.isEmpty(title)) {
                        BaseApplication.getApplication().getCurrentActivity().redirect(ControlPwdGestureActivity.class);
                    } else {
                        BaseApplication.getApplication().getCurrentActivity().redirect(ControlPwdGestureActivity.class, "title", title);
                    }
                }
                // Only one listener for the password event exists at a time, so a later request
                // replaces an earlier pending one.
                eventManager.removeEvent(EquipManager.GET_CONTROL_PASSWORD_EVENT);
                eventManager.addEventListener(EquipManager.GET_CONTROL_PASSWORD_EVENT, new EventListener() {
                    @Override
                    public void onEvent(Map<String, Object> params) {
                        String ctrlPwd = (String) params.get(EquipManager.GET_CONTROL_PASSWORD_KEY);
                        // An empty password leaves the callback uncalled and nothing cached.
                        if (!TextUtils.isEmpty(ctrlPwd)) {
                            CtrlPasswordEntry ctrlPasswordEntry = new CtrlPasswordEntry();
                            ctrlPasswordEntry.startTime = System.currentTimeMillis();
                            ctrlPasswordEntry.pwdType = equipEntry.getCtrlPwdType();
                            // The password is encrypted with the account's user name, and that
                            // encrypted value is what callers and the caches hold.
                            ctrlPasswordEntry.ctrlPwd = SaslClientUtils.encryptCtrlPwd(accountManager.getAccountEntry().userName, ctrlPwd);
                            pwdCallback.notify(ctrlPasswordEntry.ctrlPwd, true);
                            // The callback is notified before caching; with neither socket open
                            // the password is not cached.
                            if (protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET)) {
                                Logger.i("wifiCtrlPwdMap = " + wifiCtrlPwdMap);
                                Logger.i("wifiCtrlPwdMap getPassword add equipEntry.equipId = " + equipEntry.equipId);
                                wifiCtrlPwdMap.put(equipEntry.equipId, ctrlPasswordEntry);
                            } else if (protocolManager.isOpen(SocketType.PLATFORM_SOCKET)) {
                                Logger.i("ctrlPwdMap = " + ctrlPwdMap);
                                Logger.i("ctrlPwdMap getPassword add equipEntry.equipId = " + equipEntry.equipId);
                                ctrlPwdMap.put(equipEntry.equipId, ctrlPasswordEntry);
                            }
                        }
                    }
                });
            }
        } else {
            AppUtils.showToastInfo(context, context.getString(R.string.hint_car_status_no_update));
        }
    }

    /**
     * Like getPassword, but shows screens on the given activity and never caches the password; a
     * device of unknown state first has its password type requested.
     */
    public void getPasswordManual(final BaseActivity context, EquipEntry equipEntry, final Callback<String> pwdCallback) {
        // The activity parameter shadows the inherited context field within this method.
        if (equipEntry.isUnknown()) {
            context.showLoading("请稍候");
            CarStatusManager carStatusManager = (CarStatusManager) getManager(context,
                    CarStatusManager.class);
            carStatusManager.requestEquipPasswordType(equipEntry, new Callback<EquipEntry>() {
                @Override
                protected void onSucceed(final EquipEntry object) {
                    context.dismissLoading();
                    getPasswordByInput(object, context, pwdCallback);
                }

                @Override
                protected void onError(Object object) {
                    context.dismissLoading();
                    // An empty error message falls back to the standard no-update hint.
                    String hint = TextUtils.isEmpty((String) object) ? context.getString(R.string.hint_car_status_no_update) : (String) object;
                    showToast(hint);
                }
            });
        } else {
            getPasswordByInput(equipEntry, context, pwdCallback);
        }
    }

    /**
     * Opens the screen for the device's password type and hands the encrypted password to the
     * callback without caching it.
     */
    private void getPasswordByInput(final EquipEntry object, final BaseActivity context, final Callback<String> pwdCallback) {
        if (("1").equals(object.getCtrlPwdType())) {
            context.redirect(ControlPwdInputActivity.class);
        } else if (("2").equals(object.getCtrlPwdType())) {
            context.redirect(ControlPwdGestureActivity.class);
        } else {
            // Any type other than "1" or "2" starts password setup instead, and no listener is
            // registered.
            pwdManager.initCtrlPwd(object);
            return;
        }
        // Replacing the event registration means only the latest password request receives the
        // result.
        eventManager.removeEvent(EquipManager.GET_CONTROL_PASSWORD_EVENT);
        eventManager.addEventListener(EquipManager.GET_CONTROL_PASSWORD_EVENT, new EventListener() {
            @Override
            public void onEvent(Map<String, Object> params) {
                String ctrlPwd = (String) params.get(EquipManager.GET_CONTROL_PASSWORD_KEY);
                if (!TextUtils.isEmpty(ctrlPwd)) {
                    String ctrlPwdEncrypt = SaslClientUtils.encryptCtrlPwd(
                            accountManager.getAccountEntry().userName, ctrlPwd);
                    pwdCallback.notify(ctrlPwdEncrypt, true);
                }
            }
        });
    }

    /**
     * False both when the list is null and when it is empty.
     */
    public boolean haveEquip() {
        return equipEntries != null && equipEntries.size() > 0;
    }

    /**
     * Creates an empty list on demand; the returned reference is the live list, which later
     * refreshes may replace.
     */
    public ArrayList<EquipEntry> getEquipEntries() {
        if (equipEntries == null) {
            equipEntries = new ArrayList<>();
        }
        return equipEntries;
    }


}
