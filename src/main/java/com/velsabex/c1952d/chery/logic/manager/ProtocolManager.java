/*
 * Manages the app's socket and HTTP traffic, registering listeners with the event bus and
 * reporting results back to callers. onCreate must run first: it builds the Gson parser, the
 * Handler, the socket manager and the listener for socket-close events, and opens the platform
 * socket. Socket requests go through submit(SocketAction), which tracks each listener per Context
 * so removeByContextHash can drop them later. HTTP requests run on a thread pool, then their JSON
 * replies are posted back to the Handler's thread and parsed into the listener's generic type.
 * Error texts come lazily from an error.properties asset.
 */
package com.velsabex.c1952d.chery.logic.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.BaseEntry;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.entry.JsonEntry;
import com.velsabex.c1952d.chery.logic.broadcast.LoadBalanceBroadcast;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.c1952d.chery.utils.FileUtils;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.event.EventListener;
import com.velsabex.protocol.event.EventManager;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpClientRequest;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.http.client.listener.HttpResponse;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.SocketManager;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.protocol.thread.Executable;
import com.velsabex.protocol.thread.ThreadHelper;
import com.velsabex.c1952d.chery.utils.PhoneUtils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ProtocolManager extends BaseManager {
    public static final String NETWORK_CONNECT_ACTION = "com.velsabex.c1952d.chery.network";
    public static final int NETWORK_CONNECTED = 1;
    public static final int NETWORK_CLOSED = 2;
    public static final String NETWORK_DEVICE_CONNECT_ACTION = "com.velsabex.c1952d.chery.network.Device";
    /**
     * 用来存储车机断开连接的时间
     */
    private long lastDisconnectTime;
    /**
     * Holds the application context rather than the one passed in, so the manager does not keep an
     * Activity alive.
     */
    private Context mContext;
    /**
     * socket管理
     */
    private SocketManager socketManager;
    /**
     * 访问Http
     */
    private HttpClientRequest mClient;
    /**
     * 事件回调处理类
     */
    private EventManager eventManager;
    /**
     * 需要移除的监听器
     */
    private HashMap<Context, Vector<SocketActionListener>> needRemoveListener;
    /**
     * gson
     */
    private Gson gson;
    /**
     * 登陆后的信息读取
     */
    private AccountManager accountManager;
    /**
     * 设备信息
     */
    private EquipManager equipManager;
    /**
     * Handler
     */
    private Handler mHandler;
    /**
     * Stays null until the first getError call loads error.properties; keys have the form
     * "CMD_CODE", such as "-1_500".
     */
    private Properties errorMap;

    /**
     * 系统初始化
     */
    @Override
    public void onCreate(Context context) {
        // Order matters here: the Handler, client and Gson must exist before any request, and the
        // event listeners are added before the socket starts so no close or load-balance event is
        // missed.
        mContext = context.getApplicationContext();
        // A Handler created with no Looper argument binds to the calling thread's Looper, so every
        // HTTP callback later runs on whichever thread called onCreate.
        mHandler = new Handler();
        mClient = HttpClientRequest.getInstance();
        // -1 means no disconnect time is recorded; socketCloseListener records a time only while
        // the value is -1.
        lastDisconnectTime = -1;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.generateNonExecutableJson();
        gson = gsonBuilder.create();
        equipManager = getManager(context, EquipManager.class);
        eventManager = EventManager.getEventManager(context);
        // 监听socket关闭,关闭时发送网络断开广播
        eventManager.addEventListener(CommandType.SOCKET_CLOSE.getValue(),
                socketCloseListener);
        // 平台socket连上后库发出负载均衡事件，由负载均衡监听器取服务器列表
        eventManager.addEventListener(CommandType.LOAD_BALANCE.getValue(),
                new LoadBalanceBroadcast());

        socketManager = SocketManager.getSocketManager(context, FileUtils.getFileSaveRoot() + "log/");
        //设置so保存路径
        File filesDir = context.getDir("libs", 0);
        socketManager.setLibPath(filesDir.getAbsolutePath());
        // 判断是否是主进程，如果是启动socket ,不是不启动socket
        String mainProcessName = context.getPackageName();
        String currentProcessName = getCurProcessName(context);
        // Only the main process starts the native socket; other processes that create this manager
        // share its setup but open no connection.
        if (currentProcessName.equals(mainProcessName)) {
            SocketManager.startSocket();
        }
        //Log存放目录
        socketManager.setLogPath(FileUtils.getFileSaveRoot() + "log/", "");
        accountManager = getManager(context, AccountManager.class);
        needRemoveListener = new HashMap<Context, Vector<SocketActionListener>>();
        // 默认打开平台socket
        addSocket(SocketType.PLATFORM_SOCKET);
        // The car Wi-Fi socket is added at start-up only when the device Wi-Fi check already
        // passes; otherwise it has to be added later through addSocket.
        if (CheckUtils.isDeviceWifiConnected(this.context)) {
            addSocket(SocketType.CAR_WIFI_SOCKET);
        }
    }

    /**
     * Turns a socket-close event into a broadcast: the car Wi-Fi socket maps to
     * NETWORK_DEVICE_CONNECT_ACTION and the platform socket to NETWORK_CONNECT_ACTION. Any other
     * type sends an intent with no action, still carrying type NETWORK_CLOSED.
     */
    private EventListener socketCloseListener = new EventListener() {
        @Override
        public void onEvent(Map<String, Object> map) {
            int type = (Integer) map.get(ParamsKeyConstant.KEY_TYPE);
            Intent intnet = new Intent();
            if (SocketType.CAR_WIFI_SOCKET.getValue() == type) {
                intnet.setAction(NETWORK_DEVICE_CONNECT_ACTION);
            } else if (SocketType.PLATFORM_SOCKET.getValue() == type) {
                intnet.setAction(NETWORK_CONNECT_ACTION);
            }
            // Records the moment of the first disconnect while the car Wi-Fi socket is not
            // authenticated; later closes keep the earlier time until closeSocket or
            // setLastDisconnectTime resets it.
            if (!isOpen(SocketType.CAR_WIFI_SOCKET) && lastDisconnectTime == -1) {
                lastDisconnectTime = System.currentTimeMillis();
                Logger.i("ctrlPwdMap socketCloseListener setLastDisconnectTime= " + lastDisconnectTime);
            }
            intnet.putExtra("type", NETWORK_CLOSED);
            context.sendBroadcast(intnet);
        }
    };


    /**
     * Turns the map into a JSON string through JSONObject, then lets Gson map it onto class c;
     * each call builds its own Gson, so it needs no instance state.
     */
    public static Object json2Object(Map<String, Object> map, Class<?> c) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.generateNonExecutableJson();
        Gson gson = gsonBuilder.create();
        JSONObject obj = new JSONObject(map);
        return gson.fromJson(obj.toString(), c);
    }

    /**
     * The string form of the map-based json2Object above, parsing the text straight into class c.
     */
    public static Object json2Object(String result, Class<?> c) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.generateNonExecutableJson();
        Gson gson = gsonBuilder.create();
        return gson.fromJson(result, c);
    }

    public long getLastDisconnectTime() {
        Logger.i("ctrlPwdMap getLastDisconnectTime= " + lastDisconnectTime);
        return lastDisconnectTime;
    }

    public void setLastDisconnectTime(long mLastDisconnectTime) {
        lastDisconnectTime = mLastDisconnectTime;
        Logger.i("ctrlPwdMap setLastDisconnectTime= " + mLastDisconnectTime);
    }

    /**
     * 成功返回json字符串，解析后回调处理
     *
     * @param action     行为
     * @param jsonString 返回的json字符串
     */
    private void onSuccess(final HttpAction action, final String jsonString) {
        @SuppressWarnings("unchecked")
        ActionListener<Object> liseter = (ActionListener<Object>) action.getActionListener();
        if (liseter != null) {
            // Reads the type argument of the listener's generic superclass, such as Foo in new
            // ActionListener<Foo>(){...}; that type decides what the reply is parsed into.
            Type[] types = ((ParameterizedType) liseter.getClass().getGenericSuperclass()).getActualTypeArguments();
            try {
                if (types == null) {
                    Logger.e("数据转换类型错误！");
                    liseter.onFailure(-2, "数据转换类型错误！");
                } else {
                    // With getNeedParase set, the listener's type must be a BaseEntry subclass
                    // with a no-arg constructor, and it parses the raw JSON itself.
                    if (action.getNeedParase()) {
                        @SuppressWarnings("unchecked")
                        BaseEntry entry = ((Class<BaseEntry>) types[0]).newInstance();
                        entry.parseJson(jsonString);
                        liseter.onSuccess(entry);
                    } else {
                        JsonEntry jsonEntry = new JsonEntry();

                        // Method 2 replies count as success only with result 200; every other
                        // method takes result 1 or 9 as success. For example, result 9 on a non-2
                        // method still calls onSuccess with the data.
                        if (action.getMethod() == 2) {
                            jsonEntry.parseGetJson(gson, jsonString, types[0]);
                            if (jsonEntry.result == 200) {
                                liseter.onSuccess(jsonEntry.data);
                            } else {
                                // When the server sends no message, the text comes from the
                                // generic "-1_" entry for the result code; for result 404 the key
                                // is "-1_404".
                                if (TextUtils.isEmpty(jsonEntry.message)) {
                                    jsonEntry.message = getError("-1",
                                            jsonEntry.result + "");
                                }
                                liseter.onFailure(jsonEntry.result,
                                        jsonEntry.message);
                            }
                        } else {
                            jsonEntry.parseJson(gson, jsonString, types[0]);
                            if (jsonEntry.result == 1 || jsonEntry.result == 9) {
                                liseter.onSuccess(jsonEntry.data);
                            } else {
                                if (TextUtils.isEmpty(jsonEntry.message)) {
                                    jsonEntry.message = getError("-1",
                                            jsonEntry.result + "");
                                }
                                liseter.onFailure(jsonEntry.result,
                                        jsonEntry.message);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (liseter != null) {
                    liseter.onFailure(-3, "参数解析错误");
                }
            }
        }
    }


    /**
     * 添加context对应的socketlistener，以备移除事件监听器
     */
    public void addByContextHash(Context context, SocketActionListener socketActionListener) {
        // Returns early when the listener is already registered, so the caller's order matters:
        // submit tracks the listener before adding it to the event manager.
        if (socketActionListener == null) {
            return;
        }
        if (eventManager.hasListener(socketActionListener)) {
            return;
        }
        if (!needRemoveListener.containsKey(context)) {
            needRemoveListener.put(context, new Vector<SocketActionListener>());
        }
        // Drops listeners the event manager no longer holds, so a Context's list does not grow
        // without bound across repeated requests.
        Iterator<SocketActionListener> itr = needRemoveListener.get(context).iterator();
        while (itr.hasNext()) {
            if (!eventManager.hasListener(itr.next())) {
                itr.remove();
            }
        }
        needRemoveListener.get(context).add(socketActionListener);
    }

    /**
     * 移除指定context的事件监听器
     */
    public void removeByContextHash(Context context) {
        // Removing the entry before unregistering means a second call for the same Context finds
        // nothing and does no work.
        Vector<SocketActionListener> socketActionListeners = needRemoveListener.remove(context);
        if (socketActionListeners != null) {
            for (SocketActionListener socketActionListener : socketActionListeners) {
                eventManager.removeEvent(socketActionListener);
            }
        }
    }

    /**
     * 提交socket请求
     */
    public boolean submit(SocketAction action) {
        // Attaches the working device's software version to every socket request that has one;
        // requests made with no working device go out without it.
        EquipEntry entry = equipManager.getWorkingEquip();
        if (entry != null && !TextUtils.isEmpty(entry.softVersion)) {
            action.addParam(ParamsKeyConstant.KEY_EQUIP_VERSION, entry.softVersion);
        }
        addByContextHash(action.getContext(), action.getSocketActionListener());
        // The listener is keyed by the custom event action when set, otherwise by the command's
        // value, so replies must be sent under that same key to reach it.
        String cmd_str =
                TextUtils.isEmpty(action.getEventAction()) ? (action.getCommand().getValue())
                        : action.getEventAction();
        eventManager.addEventListener(cmd_str, action.getSocketActionListener());

        // Adds the target socket before sending, so a request for a socket that was not yet opened
        // opens it first.
        socketManager.addSocket(action.getType());
        socketManager.sendMessage(action);


        Gson mGson = new Gson();
        Logger.i("socket请求" + " CMD->" + action.getCommand() + "  Param->" + mGson.toJson(action.getParams()));
        // Always returns true; send failures are not reported through this value.
        return true;
    }


    /**
     * Loads the error table on first use, then tries the command-specific key and falls back to
     * the "-1_" key for the same code. getError("login", "e1") tries "LOGIN_E1", then "-1_E1"; it
     * returns null when neither exists.
     */
    public String getError(String cmd, String code) {
        if (errorMap == null) {
            loadErrorData();
        }
        String error = errorMap.getProperty(cmd.toUpperCase() + "_" + code.toUpperCase());
        if (TextUtils.isEmpty(error)) {
            error = errorMap.getProperty("-1_" + code.toUpperCase());
        }
        return error;
    }

    public Context getContext() {
        return context;
    }


    /**
     * 加载错误信息文件
     */
    private void loadErrorData() {
        // Assigned before the load, so if the asset is missing or unreadable the table stays empty
        // and later lookups return null instead of retrying.
        errorMap = new Properties();
        InputStream in = null;
        InputStreamReader reader = null;
        try {
            in = context.getResources().getAssets().open("error.properties");
            reader = new InputStreamReader(in, "UTF-8");
            errorMap.load(reader);
        } catch (Exception e) {
            com.velsabex.protocol.utils.Logger.e(e);
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * 推送错误信息
     */
    public void sendError(String eventAction, CommandType cmd, int res) {
        // Sends a failure to listeners through the event bus in the same shape as a socket reply:
        // the command name, a message from the "-1_" error entries, and the numeric code.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(ParamsKeyConstant.KEY_CMD, cmd.name());
        String msg = getError("-1", res + "");
        map.put(ParamsKeyConstant.KEY_MSG, msg);
        map.put(ParamsKeyConstant.KEY_CODE, res);
        eventManager.sendEvent(TextUtils.isEmpty(eventAction) ? cmd.getValue() : eventAction, map);
    }

    /**
     * 判断是否打开了socket
     */
    public boolean isOpen(SocketType type) {
        boolean isOpen = false;
        // The platform socket counts as open once logged in, the car Wi-Fi socket once
        // authenticated; any other type reports false.
        switch (type) {
            case PLATFORM_SOCKET:
                isOpen = socketManager.isLogin();
                break;

            case CAR_WIFI_SOCKET:
                isOpen = socketManager.isAuth();
                break;

        }
        return isOpen;
    }

    /**
     *  Submit RestFul action
     */
    public void submit(HttpAction action) {
        submitWithRestful(action);
    }

    /**
     * Adds session and app name to the URL, then hands the request to a pool thread, so this
     * method returns before any network work starts.
     */
    public void submitWithRestful(final HttpAction action) {
        //加sessionid和appname这两个参数
        HashMap<String, String> urlParams = new HashMap<String, String>();
        // The session id goes on the URL only when present, but the body parameters below add it
        // even when it is empty.
        if (!TextUtils.isEmpty(accountManager.getSessionId())) {
            urlParams.put("sessionid", accountManager.getSessionId());
        }
        urlParams.put("appname", "cloudrive");
        action.addUrlParam(urlParams);
        //非获取广告的接口的都加这几个参数
        if (!action.getUrlNoParams().equals(HttpMethodType.GET_ADV.URL)) {
            action.putParam("v", PhoneUtils.getAppVersion());
            action.putParam("apptype", "8");
            action.putParam("sessionid", accountManager.getSessionId());
            action.putParam("appname", "cloudrive");
        }
        ThreadHelper.executeInQThreadPool(new Executable<Object>() {
            @Override
            public Object execute() throws Exception {
                Logger.i("HTTP请求: http url-> " + action.getUrlNoParams());
                synSubmit(action);
                return null;
            }
        }, null);
    }

    /**
     * Runs on a pool thread and blocks in the client call; both outcomes are posted to mHandler so
     * onSuccess and onFailed run on the Handler's thread, never on the pool thread.
     */
    private void synSubmit(final HttpAction action) {
        try {
            mClient.submit(action, new HttpResponse() {
                @Override
                public void success(final String jsonString) {
                    Logger.i("HTTP回应 Sucess: http url-> " + action.getUrlNoParams() + " http json->" + jsonString);
                    // 回到Handler所在线程回调
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess(action, jsonString);
                        }
                    });
                }

                @Override
                public void failed(final int resultCode, final String msg) {
                    Logger.i("HTTP回应 Fail: http url-> " + action.getUrlNoParams() + " failed->resultCode:" + resultCode + ",msg:" + msg);
                    // 回到Handler所在线程回调
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onFailed(action, resultCode, msg);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // An exception thrown by the client here is only logged, so the listener gets no
            // callback for that request.
            Logger.e(e);
        }
    }

    /**
     * 网络访问失败返回
     *
     * @param action    action对象
     * @param resultCode 结果码
     * @param errorMessage 失败信息
     */
    @SuppressWarnings("unchecked")
    private void onFailed(HttpAction action, int resultCode, String errorMessage) {
        // Passes the transport code and message straight through, unlike onSuccess, which may look
        // up an error text.
        @SuppressWarnings("rawtypes")
        ActionListener liseter = action.getActionListener();
        if (liseter != null) {
            liseter.onFailure(resultCode, errorMessage);
        }
    }

    @Override
    public void onDestroy() {
        // The client is nulled first; a request submitted after onDestroy would fail on the null
        // client.
        mClient = null;
        removeSocket(SocketType.CAR_WIFI_SOCKET);
        removeSocket(SocketType.PLATFORM_SOCKET);
    }

    public void closeSocket() {
        socketManager.stopSockets();
        // Resets the disconnect marker so the next socket close can record a fresh time.
        lastDisconnectTime = -1;
    }

    /**
     * Only the platform and car Wi-Fi types reach the socket manager; any other type is ignored.
     */
    public void addSocket(SocketType socketType) {
        if (socketType == SocketType.PLATFORM_SOCKET) {
            socketManager.addSocket(socketType);
        } else if (socketType == SocketType.CAR_WIFI_SOCKET) {
            socketManager.addSocket(socketType);
        }
    }

    /**
     * Accepts the same two types as addSocket and ignores others.
     */
    public void removeSocket(SocketType socketType) {
        if (socketType == SocketType.PLATFORM_SOCKET) {
            socketManager.removeSocket(socketType);
        } else if (socketType == SocketType.CAR_WIFI_SOCKET) {
            socketManager.removeSocket(socketType);
        }
    }

    /**
     * 设置登录用户信息
     */
    public void setLoginUser(String name, String pwd, String ks,
                             String apptype) {
        socketManager.setLoginUser(name, pwd, ks, apptype);
    }

    /**
     * Runs the upload on the calling thread and returns its response text, or an empty string if
     * the upload throws.
     */
    public String uploadFiles(String remark, File uploadFile, String userName) {
        String uploadRsp = "";
        try {
            uploadRsp = mClient.uploadFies(remark, uploadFile, userName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uploadRsp;
    }

    public void setSocketAccountEntry(AccountEntry usereEntry) {
        // Passes the user name on only when the entry and its name are both non-null; otherwise
        // the socket manager keeps its previous name.
        if (usereEntry != null && usereEntry.userName != null) {
            socketManager.setUserName(usereEntry.userName);
        }
    }

    // 设置车机是否已认证
    public void setWifiAuth(boolean wifiAuth) {
        // Feeds isOpen(CAR_WIFI_SOCKET), which reads this same authenticated state back from the
        // socket manager.
        socketManager.setWifiAuth(wifiAuth);
    }

}
