/*
 * Tracks the signed-in account: it sends login and logout commands over the platform socket,
 * reacts to the server's LOGIN, LOGOUT and error-stop events, and keeps the account record both in
 * AccountDB and in memory. onCreate must run first, because it looks up the other managers, loads
 * the last logged-in account and the cached settings, and registers the event listeners. A login
 * call parks the user name, password and callback in fields. The LOGIN event then fills and saves
 * the account entry, opens or closes the car Wi-Fi socket, and chains an equipment refresh and a
 * settings load before it reports success to that callback. Every logout, whether requested or
 * forced by the server, goes through logoutLocal, which clears session, equipment and car status,
 * broadcasts ACTION_LOGOUT and closes the socket.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.baidu.android.pushservice.PushManager;
import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.database.AccountDB;
import com.velsabex.c1952d.chery.database.DatabaseHelper;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.entry.SettingsEntry;
import com.velsabex.c1952d.chery.entry.UserInfoEntry;
import com.velsabex.c1952d.chery.ui.LoginActivity;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.c1952d.chery.utils.FileUtils;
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
import com.velsabex.protocol.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AccountManager extends BaseManager {

    /**
     * Broadcast by logoutLocal after local state is cleared, so receivers see an already
     * logged-out manager.
     */
    public static final String ACTION_LOGOUT = "com.velsabex.c1952d.chery.ACTION_LOGOUT";

    private AccountDB accountDB;
    private AccountEntry accountEntry;
    protected CarStatusManager carStatusManager;
    private EquipManager equipManager;
    private UserInfoEntry userInfoEntry;
    private SettingsEntry settingsEntry;
    protected ConfigurationManager configurationManager = null;

    private Context mContext;

    /**
     * Holds the user name from login() until the LOGIN event arrives; the event handler clears it
     * on both success and failure.
     */
    private String tmpUserName;

    /**
     * Set only when login() sends a password rather than MSG, so a MSG login never overwrites the
     * stored pwdMD5.
     */
    private String tmpPwd;

    private ProtocolManager protocolManager;

    private EventManager eventManager;

    /**
     * Becomes true only on a LOGIN event with status "0"; onCreate and logoutLocal reset it to
     * false.
     */
    private boolean isLogin;

    /**
     * The pending caller of login(); each path that reports to it sets it to null afterwards, so
     * it is notified at most once per login.
     */
    private Callback<Void> loginCallback;

    /**
     * Notified on every successful LOGIN event, before the equipment and settings loads, and never
     * cleared here.
     */
    private Callback<Void> waitForLoginCallback;

    @Override
    public void onCreate(Context context) {
        isLogin = false;
        mContext = context;
        protocolManager = (ProtocolManager) getManager(context,
                ProtocolManager.class);
        carStatusManager = (CarStatusManager) ManagerFactory.getInstance()
                .getManager(context, CarStatusManager.class);
        eventManager = EventManager.getEventManager(context);
        accountDB = (AccountDB) DatabaseHelper.getHelper(context).getDatabase(
                context, AccountDB.class);
        configurationManager = (ConfigurationManager) super.getManager(context, ConfigurationManager.class);
        accountEntry = accountDB.getLoginAccountEntry();
        equipManager = (EquipManager) getManager(context, EquipManager.class);
        // Reads the copy that loadSettings writes under the same "settingsEntry" key, so settings
        // are available before the first network load; a fresh entry is used when nothing is
        // cached.
        settingsEntry = (SettingsEntry) FileUtils.readToObject(context, "settingsEntry");
        if (settingsEntry == null) {
            settingsEntry = new SettingsEntry();
        }

        // Listeners are registered last because their handlers use accountDB, protocolManager and
        // equipManager set above.
        initLoginListener();
        initLogoutListener();
    }

    private void initLoginListener() {
        // Removing the LOGIN event first keeps a repeated onCreate from adding a second LOGIN
        // handler.
        eventManager.removeEvent(CommandType.LOGIN.getValue());
        eventManager.addEventListener(CommandType.LOGIN.getValue(),
                new EventListener() {

                    @Override
                    public void onEvent(Map<String, Object> params) {
                        // Status "0" is the success branch. isLogin and waitForLoginCallback are
                        // updated before the account is saved, so waiters run before the session
                        // is stored.
                        if ("0".equals(params.get(ParamsKeyConstant.KEY_ST))) {
                            isLogin = true;
                            if (waitForLoginCallback != null) {
                                waitForLoginCallback.notify(null, true);
                            }
                            Intent intent = new Intent("com.velsabex.c1952d.chery.network");
                            intent.putExtra("type",1);
                            context.sendBroadcast(intent);
                            // No account is stored on a first login, so an empty entry is created
                            // to receive the new values.
                            if (accountEntry == null) {
                                accountEntry = new AccountEntry();
                            }
                            // Only non-empty temporary values overwrite the entry, which keeps the
                            // stored name and password on a login that did not go through login().
                            if (!TextUtils.isEmpty(tmpUserName)) {
                                accountEntry.userName = tmpUserName;
                            }
                            // The token is replaced only when MSG is present and non-empty;
                            // otherwise the previous token stays.
                            if (params.containsKey(ParamsKeyConstant.KEY_MSG)
                                    && !TextUtils.isEmpty(params
                                    .get(ParamsKeyConstant.KEY_MSG).toString())) {
                                accountEntry.token = (String) params
                                        .get(ParamsKeyConstant.KEY_MSG);
                            }
                            if (!TextUtils.isEmpty(tmpPwd)) {
                                accountEntry.pwdMD5 = tmpPwd;
                            }

                            // uuid and sessionId are always overwritten, with null if the event
                            // lacks them.
                            accountEntry.uuid = (String) params
                                    .get(ParamsKeyConstant.KEY_UUID);
                            accountEntry.sessionId = (String) params
                                    .get(ParamsKeyConstant.KEY_SESSION);
                            accountEntry.time = System.currentTimeMillis();
                            // The entry is saved before it is handed to the protocol manager, so
                            // the socket layer and the database hold the same session.
                            accountDB.saveOrUpdate(accountEntry);
                            protocolManager
                                    .setSocketAccountEntry(accountEntry);
                            // The car Wi-Fi socket is kept only while the device is on Wi-Fi and
                            // is removed otherwise.
                            if (CheckUtils.isDeviceWifiConnected(context)) {
                                protocolManager.addSocket(SocketType.CAR_WIFI_SOCKET);
                            } else {
                                protocolManager.removeSocket(SocketType.CAR_WIFI_SOCKET);
                            }
                            // loadEquipList finishes loginCallback asynchronously, while the log
                            // upload below starts at once without waiting for it.
                            loadEquipList();
                            LogManager logManager = (LogManager) getManager(
                                    context, LogManager.class);
                            logManager.uploadLog();

                        } else {
                            // With a login pending, the error text comes from
                            // protocolManager.getError for a non-empty status, or from MSG when
                            // the status is empty. For status "1" the raw "1" is passed instead of
                            // text, so the caller can tell that case apart.
                            if (loginCallback != null) {
                                String st = (String) params
                                        .get(ParamsKeyConstant.KEY_ST);
                                String err = null;
                                if (!TextUtils.isEmpty(st)) {
                                    err = protocolManager.getError(
                                            "LOGIN", st);

                                } else {
                                    err = (String) params
                                            .get(ParamsKeyConstant.KEY_MSG);
                                }
                                // Without a pending login, status "1" or "4" forces a logout and a
                                // dialog asking the user to log in again; other failure statuses
                                // are ignored.
                                if ("1".equals(st))
                                    loginCallback.notify(st, false);
                                else
                                    loginCallback.notify(err, false);
                            } else if ("1".equals(params
                                    .get(ParamsKeyConstant.KEY_ST))
                                    || "4".equals(params
                                    .get(ParamsKeyConstant.KEY_ST))) {
                                showLogoutDialog("您的账号登录校验失败，请重新登录");
                            }
                            // Cleared so that a later LOGIN event cannot report to a caller that
                            // has already been answered.
                            loginCallback = null;
                        }
                        // The temporary credentials are dropped on both branches, so each LOGIN
                        // event consumes only the values from the login() call just before it.
                        tmpUserName = tmpPwd = null;
                    }

                });

        // 错误返回时，控制命令对应的执行状态改为不执行
        eventManager.addEventListener(CommandType.ERR_STOP.getValue(),
                errStopActionListener);
        eventManager.addEventListener(CommandType.ERR_STOP_AUTH.getValue(),
                errStopActionListener);
    }

    public void setWaitForLoginCallback(Callback<Void> waitForLoginCallback) {
        this.waitForLoginCallback = waitForLoginCallback;
    }

    /**
     * Each entry of the error-code list has the form "KEY_HEX". It is split at "_" into a key and
     * a value converted with ConvertUtils.hexStringToHexNum; for example, "0509_1A" puts key
     * "0509" with the value converted from "1A". Only the presence of key "0509" is acted on. It
     * shows the server MSG as a toast, sets IGNITE_STATUS to 0 and refreshes the local car status.
     */
    private EventListener errStopActionListener = new EventListener() {
        public void onEvent(Map<String, Object> params) {
            JSONArray statusList = (JSONArray) params
                    .get(ParamsKeyConstant.KEY_ERROR_CODE_LIST);
            String code = null;
            HashMap<String, Long> fieldAndValueList = new HashMap<String, Long>();
            if (statusList != null && statusList.length() > 0) {
                for (int i = 0; i < statusList.length(); i++) {
                    try {
                        code = statusList.getString(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(code)) {
                        String[] Items = code.split("_");
                        fieldAndValueList.put(Items[0], ConvertUtils.hexStringToHexNum(Items[1]));
                    }
                }
            }
            if (fieldAndValueList.containsKey("0509")){
                if (params.get("MSG") != null){
                    AppUtils.showToastInfo(BaseApplication.getApplication(), params.get("MSG").toString());
                }
                carStatusManager.setStatusMap(ParamsKeyConstant.IGNITE_STATUS, 0L);
                carStatusManager.refreshLocalStatus();
            }
        }
    };

    /**
     * A LOGOUT event with status "2" clears the SMS verify code for the current user name and
     * forces the logout dialog. The name is read before showLogoutDialog nulls the account.
     */
    private void initLogoutListener() {
        eventManager.removeEvent(CommandType.LOGOUT.getValue());
        eventManager.addEventListener(CommandType.LOGOUT.getValue(),
                new EventListener() {

                    @Override
                    public void onEvent(Map<String, Object> params) {
                        if (params.containsKey(ParamsKeyConstant.KEY_ST)
                                && "2".equals(params
                                .get(ParamsKeyConstant.KEY_ST))) {
                            SmsVerifyManager smsVerifyManager = (SmsVerifyManager) getManager(
                                    context, SmsVerifyManager.class);
                            smsVerifyManager.clearVerifyCode(getUserName());
                            showLogoutDialog(context.getString(R.string.dlg_account_be_logout));
                        }
                    }

                });

    }

    /**
     * Replaces the in-memory account with the database match, without network. If checkAccount
     * finds nothing, the current account becomes null. An empty name or password returns null and
     * leaves the current account unchanged.
     */
    public AccountEntry offlineLoginByPassword(String userName, String password) {
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            this.accountEntry = accountDB.checkAccount(userName, password);
            return this.accountEntry;
        }
        return null;
    }

    /**
     * The user name is captured first because logoutLocal nulls accountEntry. Push work stops and
     * local logout happens at once, and the dialog appears 3000 ms later on the current activity.
     * new Handler() binds to the calling thread, so this method must be called on a thread that
     * has a Looper.
     */
    public void showLogoutDialog(final String content) {
        final String userName = getUserName();
        PushManager.stopWork(BaseApplication.getApplication());
        logoutLocal();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseApplication.getApplication()
                        .getCurrentActivity()
                        .showLogoutDlg(
                                "",
                                content,
                                "重新登录",
                                "",
                                false,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The LoginActivity is prefilled with the old user name
                                        // through the "user" extra. FLAG_ACTIVITY_NEW_TASK is
                                        // required when startActivity is called from a context
                                        // that is not an Activity. All other activities are then
                                        // finished.
                                        Intent intent = new Intent(context,
                                                LoginActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("user", userName);
                                        context.startActivity(intent);
                                        BaseApplication.getApplication()
                                                .finishAllActivity();
                                    }
                                });
            }
        }, 3000);

    }

    /**
     * Chains the equipment refresh, then the settings load, then a success report to
     * loginCallback. A failure at either step passes its error object to loginCallback, and each
     * report nulls the callback so it fires once.
     */
    private void loadEquipList() {
        equipManager.refreshEquipList(new Callback<ArrayList<EquipEntry>>() {

            @Override
            protected void onSucceed(ArrayList<EquipEntry> object) {
                loadSettings(new Callback<SettingsEntry>() {

                    @Override
                    protected void onSucceed(SettingsEntry object) {
                        if (loginCallback != null) {
                            loginCallback.notify(null, true);
                            loginCallback = null;
                        }
                    }

                    @Override
                    protected void onError(Object object) {
                        if (loginCallback != null) {
                            loginCallback.notify(object, false);
                            loginCallback = null;
                        }
                    }

                });

            }

            @Override
            protected void onError(Object object) {
                if (loginCallback != null) {
                    loginCallback.notify(object, false);
                    loginCallback = null;
                }
            }
        });
    }

    /**
     * A non-empty msg is sent as MSG in place of the password and leaves tmpPwd unset; otherwise
     * pwd is sent and remembered for storing as pwdMD5. With no network nothing is submitted, and
     * the callback stays stored without being called here. Exceptions are only logged.
     */
    public void login(String userName, String pwd, String msg,
                      Callback<Void> callback) {

        loginCallback = callback;
        try {
            tmpUserName = userName;
            if (CheckUtils.isNetAvaliable(context)) {
                SocketAction action = new SocketAction(
                        BaseApplication.getApplication(), CommandType.LOGIN,
                        SocketType.PLATFORM_SOCKET);
                action.addParam(ParamsKeyConstant.KEY_USER_NAME, tmpUserName);
                if (!TextUtils.isEmpty(msg))
                    action.addParam(ParamsKeyConstant.KEY_MSG, msg);
                else if (!TextUtils.isEmpty(pwd)) {
                    tmpPwd = pwd;
                    action.addParam(ParamsKeyConstant.KEY_PDW, pwd);
                }
                action.addParam(ParamsKeyConstant.KEY_ENT, "8");
                protocolManager.submit(action);

            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }


    public boolean isLogin() {
        return isLogin;
    }

    /**
     * The LOGOUT command is sent only when an account is loaded, but local logout runs in every
     * case.
     */
    public void logout() {
        if (accountEntry != null) {
            SocketAction action = new SocketAction(
                    BaseApplication.getApplication(), CommandType.LOGOUT,
                    SocketType.PLATFORM_SOCKET);
            action.addParam(ParamsKeyConstant.KEY_USER_NAME,
                    accountEntry.userName);
            protocolManager.submit(action);
        }

        logoutLocal();
    }

    /**
     * The account stays in the database with a null sessionId, so its name and password remain for
     * offline login while the session is gone. login_flag is set to 0, and the socket is closed
     * only after the ACTION_LOGOUT broadcast.
     */
    private void logoutLocal() {
        isLogin = false;
        ((ConfigurationManager) getManager(context, ConfigurationManager.class))
                .putShareInt("login_flag", 0);
        equipManager.clear();
        CarStatusManager carStatusManager = (CarStatusManager) getManager(
                context, CarStatusManager.class);
        carStatusManager.setRunningControl(null);
        carStatusManager.getStatus().clear();
        if (accountEntry != null) {
            accountEntry.sessionId = null;
            accountDB.save(accountEntry);
            accountEntry = null;
        }
        BaseApplication.getApplication().sendBroadcast(new Intent(ACTION_LOGOUT));
        protocolManager.closeSocket();
    }

    public AccountEntry getAccountEntry() {
        return this.accountEntry;
    }

    public SettingsEntry getSettingsEntry() {
        return this.settingsEntry;
    }

    /**
     * On success the nickname is copied into accountEntry, so an account must be loaded. A null
     * result calls no callback, and a failure passes the int result code.
     */
    public void loadUserInfo(final Callback<UserInfoEntry> callback) {
        HttpAction action = new HttpAction(HttpMethodType.GET_USER_INFO);
        action.setActionListener(new ActionListener<UserInfoEntry>() {

            @Override
            public void onSuccess(UserInfoEntry result) {
                if (result != null) {
                    accountEntry.nickName = result.nickname;
                    userInfoEntry = result;
                    if (callback != null) {
                        callback.notify(result, true);
                    }
                }
            }

            @Override
            public void onFailure(int resultCode, String error) {
                if (callback != null) {
                    callback.notify(resultCode, false);
                }
            }
        });
        protocolManager.submit(action);
    }

    /**
     * Requests the listed setting fields as one comma-separated "settings" parameter.
     */
    public void loadSettings(final Callback<SettingsEntry> callback) {
        HttpAction action = new HttpAction(HttpMethodType.GET_USER_SETTING);
        StringBuilder em = new StringBuilder();
        em.append("saferemind,");
        em.append("warningremind,");
        em.append("accidentremind,");
        em.append("ignitionduration,");
        em.append("parkingstatusremind,");
        em.append("burglaralarmremind,");
        em.append("keyalarmremind,");
        em.append("temperature,");
        em.append("profilephoto");
        action.putParam("settings", em.toString());
        action.setActionListener(new ActionListener<SettingsEntry>() {

            @Override
            public void onSuccess(SettingsEntry result) {
                if (result != null) {
                    settingsEntry = result;
                    Logger.i("devtag 远程熄火时长：" + settingsEntry.ignitionDuration);
                    // An empty ignition duration is stored as the default "15"; otherwise the
                    // server value is stored.
                    if(settingsEntry.ignitionDuration.isEmpty()){
                        configurationManager.putShareString("ignitionduration", "15");
                    }else{
                        configurationManager.putShareString("ignitionduration", settingsEntry.ignitionDuration);
                    }

                    // Caching the settings under "settingsEntry" lets onCreate restore them on the
                    // next start. The profile photo also updates the saved account, so an account
                    // must be loaded. A null result calls no callback.
                    FileUtils.objectToSave(context, settingsEntry, "settingsEntry");
                    accountEntry.icon = result.profilePhoto;
                    accountDB.save(accountEntry);
                    if (callback != null) {
                        callback.notify(result, true);
                    }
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
     * params are read as alternating key and value: ("a", "1", "b", "2") puts a=1 and b=2. Empty
     * or null params returns without submitting or notifying. Success shows a toast and passes
     * null; failure passes the error string.
     */
    public void setUserSettings(final Callback<Void> callback,
                                String... params) {
        HttpAction action = new HttpAction(HttpMethodType.UPDATE_USER_SETTING);
        if (params == null || params.length == 0) {
            return;
        }
        for (int i = 0; i < params.length; i += 2) {
            action.putParam(params[i], params[i + 1]);
        }
        action.setActionListener(new ActionListener<Void>() {

            @Override
            public void onSuccess(Void result) {
                showToast("设置成功");
                if (callback != null) {
                    callback.notify(null, true);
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
     * Returns an empty string when no account is loaded.
     */
    public String getUserName() {
        return accountEntry == null ? "" : accountEntry.userName;
    }

    /**
     * Returns an empty string when no account is loaded.
     */
    public String getPassword() {
        return accountEntry == null ? "" : accountEntry.pwdMD5;
    }

    /**
     * Returns null when no account is loaded, like the session and token getters.
     */
    public String getUuid() {
        return accountEntry == null ? null
                : accountEntry.uuid;
    }

    public String getSessionId() {
        return accountEntry == null ? null : accountEntry.sessionId;
    }

    public String getToken() {
        return accountEntry == null ? null : accountEntry.token;
    }

    @Override
    public void onDestroy() {
    }

}
