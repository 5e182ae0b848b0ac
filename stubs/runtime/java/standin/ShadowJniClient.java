/*
 * Stands in for the native library libVelsabex_TSP behind com.velsabex.tsp.JniClient's native methods.
 * Only the natives are shadowed, so JniClient's own Java lines run as written (Robolectric makes
 * System.loadLibrary a no-op in a shadowed class). The library's two sockets are not dialled: the
 * platform socket and the car's Wi-Fi socket both end in standin.Platform, and every reply comes back
 * later, on the library's own thread, through SocketReturnMsg.onReturnMsg. Like the library it keeps
 * a log per user (SetLogPath's folder + user name): one line per command sent.
 */
package standin;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.tsp.JniClient;
import com.velsabex.tsp.SocketReturnMsg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniClient.class)
public class ShadowJniClient {

    /** 库的回调线程：所有返回都从这里交给SocketReturnMsg */
    private static final ExecutorService CALLBACK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TSP-callback");
        t.setDaemon(true);
        return t;
    });

    private static boolean alive;
    /** 下标为SocketType的值（1平台，2车机）；hosts只记录，从不连接 */
    private static final String[] hosts = new String[3];
    private static final int[] status = new int[3];
    private static String user, pwd, ks, appType, serverList, logPath;

    @Implementation
    protected static void StartSocketManage() {
        Platform.start();
        alive = true;
    }

    @Implementation
    protected static boolean GetSmIsAlive() {
        return alive;
    }

    @Implementation
    protected static synchronized void SetHost(int type, String host, int port) {
        hosts[type] = host + ":" + port;
    }

    @Implementation
    protected static synchronized void SetUser(String name, String password, String key, String apptype) {
        user = name;
        pwd = password;
        ks = key;
        appType = apptype;
        autoLogin();
    }

    @Implementation
    protected static synchronized void SetLogPath(String path, String name) {
        logPath = path + name;
        log("打开日志 " + name);
    }

    /** 库的日志：SetLogPath给了用户名后，每行追加到 路径+用户名 这个文件（不存在就新建） */
    private static void log(String line) {
        if (logPath == null || logPath.endsWith("/")) {
            return;
        }
        File file = new File(logPath);
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line + "\n");
        } catch (IOException e) {
            // 写不了日志不影响通信
        }
    }

    @Implementation
    protected static void SetServerList(int ret, String msg) {
        // ret 1: msg是负载均衡返回的服务器列表；0: 主备都失败，沿用原列表
        if (ret == 1) {
            serverList = msg;
        }
    }

    /** 交给库的登录用户 */
    public static synchronized String user() {
        return user;
    }

    /** 平台SOCKET连上后下发的服务器列表 */
    public static synchronized String serverList() {
        return serverList;
    }

    /** 忘掉已下发的服务器列表，好看出下一次负载均衡有没有交来新的 */
    public static synchronized void forgetServerList() {
        serverList = null;
    }

    @Implementation
    protected static synchronized void SetWifiAuth(boolean auth) {
        if (status[2] >= JniClient.SOCKET_CONNECTED) {
            status[2] = auth ? JniClient.SOCKET_LOGIN : JniClient.SOCKET_CONNECTED;
        }
    }

    @Implementation
    protected static synchronized int getSocketStatus(int type) {
        return type == 1 || type == 2 ? status[type] : JniClient.SOCKET_DISCONNECT;
    }

    @Implementation
    protected static synchronized void addSocket(int type, String host, int port) {
        // 已连上的不重连；车机SOCKET连不上时（手机不在车的热点上）每次添加都再试
        if (type != 1 && type != 2 || status[type] > JniClient.SOCKET_CONNECTING) {
            return;
        }
        hosts[type] = host + ":" + port;
        if (type == 1) {
            status[1] = JniClient.SOCKET_CONNECTED;
            deliver(Platform.platformConnected());
            autoLogin();
        } else {
            // 192.168.6.1 是手机所连热点的那台车：按当前Wi-Fi名找车，找不到就一直连不上
            status[2] = JniClient.SOCKET_CONNECTING;
            String car = Platform.carOnWifi(currentSsid());
            if (car != null) {
                boolean accepted = Platform.carAccepts(car, user);
                status[2] = accepted ? JniClient.SOCKET_LOGIN : JniClient.SOCKET_CONNECTED;
                deliver(Platform.carConnected(car));
            }
        }
    }

    @Implementation
    protected static synchronized void removeSocket(int type) {
        if ((type == 1 || type == 2) && status[type] != JniClient.SOCKET_DISCONNECT) {
            close(type);
        }
    }

    @Implementation
    protected static synchronized void releaseAllSocket() {
        for (int type = 1; type <= 2; type++) {
            removeSocket(type);
        }
    }

    private static void close(int type) {
        status[type] = JniClient.SOCKET_DISCONNECT;
        Platform.socketClosed(type);
        deliver(Platform.m("CMD", CommandType.SOCKET_CLOSE.name(), "TYPE", type));
    }

    @Implementation
    protected static String EncryptPwd(String id, String password) {
        return digest(id, password);
    }

    @Implementation
    protected static String EncryptCtrlPwd(String id, String password) {
        return digest(id, password);
    }

    /** 十六进制SHA-256(id + ":" + pwd)，登录密码与控制密码同一算法 */
    public static String digest(String id, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((id + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 发送指令：json里的socketType决定走哪条SOCKET。返回0表示已受理，结果稍后回调
     */
    @Implementation
    protected static synchronized int SocketAction(CommandType cmd, String json) {
        Map<String, Object> req = Platform.parse(json);
        int type = Platform.i(req, "socketType", 1);
        log("发送 " + cmd.name() + " socketType=" + type);
        List<Map<String, Object>> replies;
        if (type != 1 && type != 2 || status[type] < JniClient.SOCKET_CONNECTED
                || type == 1 && status[1] < JniClient.SOCKET_LOGIN && cmd != CommandType.LOGIN) {
            replies = List.of(Platform.reply(cmd.name(), req, -101,
                    type == 2 ? "未连接车机" : status[1] < JniClient.SOCKET_CONNECTED ? "未连接平台" : "未登录平台"));
        } else {
            replies = Platform.socket(type, cmd.name(), req, user);
        }
        for (Map<String, Object> r : replies) {
            track(r);
            if ("LOGIN".equals(r.get("CMD")) && "0".equals(r.get("ST"))) {
                // 库记下这次登录所带的密码或令牌，平台SOCKET重连后用它自动登录
                pwd = Platform.s(req.get("PW"));
                ks = Platform.s(req.get("MSG"));
            }
        }
        deliver(replies.toArray());
        return 0;
    }

    /** 库自己看登录、登出结果，维护平台SOCKET的状态 */
    private static void track(Map<String, Object> r) {
        Object cmd = r.get("CMD");
        if ("LOGIN".equals(cmd) && "0".equals(r.get("ST"))) {
            status[1] = JniClient.SOCKET_LOGIN;
            user = Platform.s(r.get("UNAME"));
        } else if (("LOGIN".equals(cmd) || "LOGOUT".equals(cmd)) && status[1] > JniClient.SOCKET_CONNECTED) {
            status[1] = JniClient.SOCKET_CONNECTED;
        }
        if ("LOGOUT".equals(cmd)) {
            // 登出后不再用原来的密码或令牌自动登录
            pwd = ks = null;
        }
    }

    /** 平台或车主动下发的消息（Map或JSON文本）：库照常记下状态，再交给应用 */
    @SuppressWarnings("unchecked")
    public static synchronized void push(Object... messages) {
        for (Object m : messages) {
            track(m instanceof Map ? (Map<String, Object>) m : Platform.parse(m.toString()));
        }
        deliver(messages);
    }

    /** 平台SOCKET已连上、已设置用户且尚未登录时，用SetUser或上次成功LOGIN所带的密码或KS自动登录 */
    private static void autoLogin() {
        if (status[1] == JniClient.SOCKET_CONNECTED && user != null && !user.isEmpty()
                && (pwd != null && !pwd.isEmpty() || ks != null && !ks.isEmpty())) {
            Map<String, Object> req = Platform.m("UNAME", user, "ENT", appType == null ? "8" : appType);
            req.put(pwd != null && !pwd.isEmpty() ? "PW" : "MSG", pwd != null && !pwd.isEmpty() ? pwd : ks);
            List<Map<String, Object>> replies = Platform.socket(1, CommandType.LOGIN.name(), req, user);
            replies.forEach(ShadowJniClient::track);
            deliver(replies.toArray());
        }
    }

    /** 经库的回调线程交给应用，从不在调用者线程上 */
    /** Replies are delivered only while a test runs: StandInReset closes, reset opens again. */
    private static final Object DELIVERY = new Object();
    private static boolean open = true;

    /** Drops every reply not yet delivered, and all later ones until reset. */
    static void endDeliveries() {
        synchronized (DELIVERY) {
            open = false;
        }
    }

    /** Waits until every reply handed to the callback thread so far has been delivered. */
    public static void drain() throws Exception {
        CALLBACK.submit(() -> { }).get();
    }

    private static void deliver(Object... messages) {
        for (Object m : messages) {
            String text = m instanceof String ? (String) m : Platform.GSON.toJson(m);
            CALLBACK.execute(() -> {
                synchronized (DELIVERY) {
                    if (open) {
                        SocketReturnMsg.onReturnMsg(text);
                    }
                }
            });
        }
    }

    private static String currentSsid() {
        try {
            WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            return wm.isWifiEnabled() ? wm.getConnectionInfo().getSSID().replace("\"", "") : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 关闭两条SOCKET（不下发SOCKET_CLOSE）、清掉用户，并让平台回到种子数据。Robolectric不会替
     * 配置里的自定义影子类调用@Resetter，所以由测试在每个用例前调用。
     */
    public static synchronized void reset() {
        for (int type = 1; type <= 2; type++) {
            status[type] = JniClient.SOCKET_DISCONNECT;
        }
        user = pwd = ks = serverList = logPath = null;
        Platform.reset();
        synchronized (DELIVERY) {
            open = true;
        }
    }
}
