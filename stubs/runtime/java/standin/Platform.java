/*
 * Stands in for the car platform and the cars the app talks to: the HTTP API (every HttpMethodType),
 * the platform end of the TSP socket (commands relayed to the car), the car's own Wi-Fi socket, the
 * SMS gateway (codes printed on standard output), the load balancers and the log upload host.
 * One state behind all of them, seeded from standin/seed.json: what one request stores, the next
 * one reads. Everything listens on 127.0.0.1 inside this JVM.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velsabex.protocol.http.client.HttpMethodType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Platform {

    static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** 短信验证码有效期 */
    private static final long SMS_VALID = 10 * 60 * 1000L;
    /** 平台SOCKET连上后，库按这个路径向负载均衡要服务器列表 */
    private static final String LB_PATH = "server/list?apptype=8";
    /** 状态查询之外，车机每次都带上的仪表数据（首页读里程、油量、温度等） */
    private static final List<String> DASHBOARD = Arrays.asList("0004", "0008", "0028", "0050", "0051", "010F", "0113", "0115");

    private static HttpServer api, fixed;
    private static String base;

    private static Map<String, Object> seed;
    private static Map<String, User> users;
    private static Map<String, Device> devices;
    /** 手机号 -> {验证码, 发送时间} */
    private static Map<String, String[]> smsCodes;
    /** sessionid -> 手机号 */
    private static Map<String, String> sessions;
    private static List<String> uploads;
    /** 80端口上停机的服务：master-lb、slave-lb、upload */
    private static List<String> hostsDown;
    /** 收到的HTTP请求：接口名 -> 每次的参数，按到达顺序 */
    private static Map<String, List<Map<String, String>>> requests;
    /** 平台SOCKET上已登录的手机号、车机SOCKET连着的车 */
    private static String socketUser, wifiCar;
    /** HTTP线程上产生、待放开锁后经库下发的消息 */
    private static final List<Object> outbox = new ArrayList<>();

    private Platform() {
    }

    static final class User {
        String phone, pwd, uuid, token, session;
        final Map<String, Object> info = new LinkedHashMap<>();
        final Map<String, Object> settings = new LinkedHashMap<>();
        final Map<String, Object> push = new LinkedHashMap<>();
        final List<Map<String, Object>> msgs = new ArrayList<>();
        final List<Map<String, Object>> feedback = new ArrayList<>();
        /** 用户不在线时留给他的平台消息，登录时下发 */
        final List<Map<String, Object>> inbox = new ArrayList<>();
    }

    static final class Device {
        String id, carNum, make, ssid, wifiPwd, owner, lowVoltage = "";
        Map<String, Object> info;
        boolean isDefault;
        /** 每个用户的控制密码（密文）与类型、连续输错次数 */
        final Map<String, String> pwds = new HashMap<>(), pwdTypes = new HashMap<>();
        final Map<String, Integer> wrong = new HashMap<>();
        /** 被授权人手机号 -> 授权记录 */
        final Map<String, Map<String, Object>> shares = new LinkedHashMap<>();
        final Map<String, String> config = new HashMap<>();
        List<Map<String, Object>> trips, ecus;
        /** 行驶中车机报上来、尚未归入行程的GPS点：[纬度, 经度, 时间] */
        final List<Object> track = new ArrayList<>();
        boolean locked = true, doorsClosed = true, trunkClosed = true, windowsClosed = true;
        boolean power, antiTheft, aircon, repair;
        /** 车不在线（例如车机断电）：经平台转给它的指令都回-102 */
        boolean offline;
        /** 为这台车收到的各条指令，按指令名记最近一次的参数 */
        final Map<String, Map<String, Object>> received = new HashMap<>();
        long engineSince, engineUntil, pwdResetUntil, realVersion;
        int switches;
        double lat, lng, mileage, fuel, range, maint, inTemp, outTemp;

        boolean engineOn() {
            return engineUntil > now();
        }
    }

    // ------------------------------------------------------------------ start

    /**
     * 启动（每个JVM/类加载器一次）：载入种子数据，在127.0.0.1的空闲端口上开HTTP接口，并把
     * 系统属性chery.http.base指向它；必须在HttpMethodType第一次使用前调用。80端口另开固定域名
     * （负载均衡、日志上传）的服务，绑定不了就跳过，下次调用时再试。
     */
    public static synchronized void start() {
        if (api != null) {
            if (fixed == null) {
                startFixed();
            }
            return;
        }
        reset();
        try {
            api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            api.createContext("/", Platform::onApi);
            api.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        base = "http://127.0.0.1:" + api.getAddress().getPort() + "/";
        System.setProperty("chery.http.base", base);
        startFixed();
    }

    /** 80端口的固定域名服务；别的进程占着时跳过，下次start再试 */
    private static void startFixed() {
        try {
            fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            fixed.createContext("/", Platform::onFixed);
            fixed.start();
        } catch (IOException e) {
            System.out.println("[standin] 127.0.0.1:80 不可用，负载均衡与日志上传服务未启动: " + e);
        }
    }

    /** HTTP接口的服务地址（以"/"结尾） */
    public static String baseUrl() {
        return base;
    }

    /** 状态回到种子数据（服务不停） */
    @SuppressWarnings("unchecked")
    public static synchronized void reset() {
        try (InputStream in = Platform.class.getResourceAsStream("/standin/seed.json")) {
            seed = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, Object>>() {
            }.getType());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        users = new LinkedHashMap<>();
        devices = new LinkedHashMap<>();
        smsCodes = new HashMap<>();
        sessions = new HashMap<>();
        uploads = new ArrayList<>();
        hostsDown = new ArrayList<>();
        requests = new HashMap<>();
        socketUser = wifiCar = null;
        outbox.clear();
        for (Map<String, Object> d : (List<Map<String, Object>>) seed.get("devices")) {
            Device dev = new Device();
            dev.info = new LinkedHashMap<>(d);
            Map<String, Object> st = (Map<String, Object>) dev.info.remove("state");
            dev.trips = (List<Map<String, Object>>) dev.info.remove("trips");
            dev.ecus = (List<Map<String, Object>>) dev.info.remove("ecus");
            dev.id = s(d.get("equipid"));
            dev.carNum = s(d.get("cnum"));
            dev.make = s(d.get("brand"));
            dev.ssid = s(dev.info.remove("wifiSSID"));
            dev.wifiPwd = s(dev.info.remove("wifiPwd"));
            dev.realVersion = Long.parseLong(s(dev.info.remove("realVersion")), 16);
            dev.lat = dbl(st, "lat");
            dev.lng = dbl(st, "lng");
            dev.mileage = dbl(st, "mileage");
            dev.fuel = dbl(st, "fuel");
            dev.range = dbl(st, "range");
            dev.maint = dbl(st, "maint");
            dev.inTemp = dbl(st, "inTemp");
            dev.outTemp = dbl(st, "outTemp");
            devices.put(dev.id, dev);
        }
        for (Map<String, Object> u : (List<Map<String, Object>>) seed.get("users")) {
            String phone = s(u.get("phone"));
            User user = newUser(phone, ShadowJniClient.digest(phone, s(u.get("password"))));
            user.info.put("username", s(u.get("nickname")));
            user.info.put("gender", s(u.get("gender")));
            for (Map<String, Object> c : (List<Map<String, Object>>) u.get("cars")) {
                Device d = devices.get(s(c.get("equipid")));
                d.owner = phone;
                d.isDefault = true;
                d.info.put("plate", s(c.get("plate")));
                d.pwds.put(phone, ShadowJniClient.digest(phone, s(c.get("ctrlPwd"))));
                d.pwdTypes.put(phone, s(c.get("ctrlPwdType")));
            }
            int id = 1;
            for (Map<String, Object> msg : (List<Map<String, Object>>) u.get("messages")) {
                Map<String, Object> copy = new LinkedHashMap<>(msg);
                copy.put("msgid", String.valueOf(id++));
                user.msgs.add(copy);
            }
            for (Object f : list(u.get("feedback"))) {
                user.feedback.add(new LinkedHashMap<>(map(f)));
            }
        }
    }

    private static User newUser(String phone, String pwd) {
        User u = new User();
        u.phone = phone;
        u.pwd = pwd;
        u.uuid = UUID.randomUUID().toString().replace("-", "");
        u.info.put("phonenum", phone);
        u.settings.putAll(map(seed.get("settings")));
        users.put(phone, u);
        return u;
    }

    // ------------------------------------------------------------------ for tests

    /** 最近发给这个手机号的短信验证码（短信网关的替身） */
    public static synchronized String lastSmsCode(String phone) {
        String[] c = smsCodes.get(phone);
        return c == null ? null : c[0];
    }

    /** 让平台或车向应用下发一条消息，例如 {"CMD":"LOGOUT","code":1,"ST":"2"} */
    public static void push(String json) {
        ShadowJniClient.push(json);
    }

    /** 这个接口（HttpMethodType的名字）收到的各次请求的参数，按到达顺序 */
    public static synchronized List<Map<String, String>> requests(String name) {
        return new ArrayList<>(requests.getOrDefault(name, new ArrayList<>()));
    }

    /** 日志上传服务收到的文件：devid:extdata:字节数 */
    public static synchronized List<String> uploads() {
        return new ArrayList<>(uploads);
    }

    /** 让80端口上的一台服务（"master-lb"、"slave-lb"或"upload"）停机：对请求答503，直到reset */
    public static synchronized void stopHost(String name) {
        hostsDown.add(name);
    }

    /** 让停机的服务重新上线 */
    public static synchronized void startHost(String name) {
        hostsDown.remove(name);
    }

    /** 用户在平台上有没有有效的会话（LOGIN建立，LOGOUT结束） */
    public static synchronized boolean online(String phone) {
        return sessions.containsValue(phone);
    }

    /** 平台给用户记下一条未读消息（如车辆报警），消息中心随后能查到 */
    public static synchronized void message(String phone, String type, String content) {
        User u = users.get(phone);
        int id = 0;
        for (Map<String, Object> msg : u.msgs) {
            id = Math.max(id, i(msg, "msgid", 0));
        }
        Device d = owned(phone).isEmpty() ? null : owned(phone).get(0);
        u.msgs.add(m("type", type, "source", "平台", "cnum", d == null ? "" : d.carNum, "occurtime", fmt(now()),
                "content", content, "isread", "0", "msgid", String.valueOf(id + 1)));
    }

    /**
     * 车主在别的手机上收回给phone的授权（同DELETE_DEVICE_AUTH、DELETE_FRIEND_AUTH）：平台向phone
     * 下发RECV_DELETE_AUTH，在线即刻下发，否则留到他下次登录
     */
    public static void revoke(String equipId, String phone) {
        List<Map<String, Object>> now = new ArrayList<>();
        synchronized (Platform.class) {
            Device d = devices.get(equipId);
            d.pwds.remove(phone);
            d.pwdTypes.remove(phone);
            if (d.shares.remove(phone) != null) {
                send(users.get(phone), m("CMD", "RECV_DELETE_AUTH", "code", 1, "MSG", "", "equipId", d.id), now);
            }
        }
        ShadowJniClient.push(now.toArray());
    }

    /** 平台上phone对这辆车的授权记录（controlLevel、startValidTime、endValidTime等），没有则为null */
    public static synchronized Map<String, Object> share(String equipId, String phone) {
        Map<String, Object> share = devices.get(equipId).shares.get(phone);
        return share == null ? null : new LinkedHashMap<>(share);
    }

    /** 车的当前状态值，同CAR_STATUS_REQUEST里的值，例如 carStatus("E10000001", "0101") */
    public static synchronized long carStatus(String equipId, String statusId) {
        Device d = devices.get(equipId);
        return status(d, statusId, d.owner);
    }

    /** 车上线或下线，例如 carOnline("E10000001", false) 后经平台发给它的指令都回"车辆不在线" */
    public static synchronized void carOnline(String equipId, boolean online) {
        devices.get(equipId).offline = !online;
    }

    /** 为这台车收到的这条指令最近一次的参数，例如 lastCommand("E10000001", "IGNITE_CAR").get("ignition_type") */
    public static synchronized Map<String, Object> lastCommand(String equipId, String cmd) {
        return devices.get(equipId).received.get(cmd);
    }

    /** 有人开着这辆车到了(lat, lng)：发动机运转（直到熄火指令），车机报上这个GPS点 */
    public static synchronized void drive(String equipId, double lat, double lng) {
        Device d = devices.get(equipId);
        if (!d.engineOn()) {
            d.engineSince = now();
        }
        d.engineUntil = Long.MAX_VALUE;
        d.lat = lat;
        d.lng = lng;
        d.track.add(Arrays.asList(lat, lng, fmt(now())));
    }

    // ------------------------------------------------------------------ socket side

    static synchronized Map<String, Object> platformConnected() {
        return m("CMD", "LOAD_BALANCE", "code", 1, "MSG", LB_PATH);
    }

    /** 手机连着名为ssid的热点时，192.168.6.1上的那台车 */
    static synchronized String carOnWifi(String ssid) {
        for (Device d : devices.values()) {
            if (d.ssid.equals(ssid)) {
                return wifiCar = d.id;
            }
        }
        return null;
    }

    static synchronized boolean carAccepts(String equipId, String phone) {
        return role(devices.get(equipId), phone) != null;
    }

    static synchronized Map<String, Object> carConnected(String equipId) {
        return m("CMD", "WIFI_DIRECT_CONNECTED", "code", 1, "equipId", equipId);
    }

    static synchronized void socketClosed(int type) {
        if (type == 1) {
            socketUser = null;
        } else {
            wifiCar = null;
        }
    }

    /**
     * 一条SOCKET指令的全部回复（含随后的平台消息），按下发顺序。type 1 经平台转给车，2 直接到车。
     */
    static synchronized List<Map<String, Object>> socket(int type, String cmd, Map<String, Object> req, String libUser) {
        List<Map<String, Object>> out = new ArrayList<>();
        if ("LOGIN".equals(cmd)) {
            out.add(login(req));
            User u = users.get(socketUser);
            if (u != null && "0".equals(out.get(0).get("ST"))) {
                out.addAll(u.inbox);
                u.inbox.clear();
            }
            return out;
        }
        String phone = type == 1 ? socketUser : libUser;
        if ("LOGOUT".equals(cmd)) {
            if (users.containsKey(socketUser)) {
                sessions.remove(users.get(socketUser).session);
            }
            socketUser = null;
            out.add(reply(cmd, req, 1, "", "ST", "0"));
            return out;
        }
        Device d = type == 2 ? devices.get(wifiCar) : devices.get(s(req.get("equipId")));
        if (d == null) {
            d = byCarNum(s(req.get("carNum")));
        }
        if ("BIND_EQUIPMENT".equals(cmd)) {
            out.add(bind(cmd, req, d, phone));
            return out;
        }
        if (d == null) {
            out.add(reply(cmd, req, 0, "设备不存在"));
            return out;
        }
        d.received.put(cmd, req);
        String role = role(d, phone);
        if (role == null) {
            out.add(reply(cmd, req, 1281, "您无权控制该车辆"));
            return out;
        }
        String base = cmd.endsWith("_AUTH") ? cmd.substring(0, cmd.length() - 5) : cmd;
        switch (base) {
            case "UNBIND_EQUIPMENT":
            case "AUTH_TO_DEVICE":
            case "AUTH_TO_FRIEND":
            case "DELETE_DEVICE":
            case "DELETE_FRIEND":
            case "GET_AUTH_LIST":
                return owner(cmd, base, req, d, phone, role);
            default:
                out.add(type == 1 && d.offline ? reply(cmd, req, -102, "车辆不在线") : car(cmd, base, req, d, phone, role));
                return out;
        }
    }

    private static Map<String, Object> login(Map<String, Object> req) {
        User u = users.get(s(req.get("UNAME")));
        String pw = s(req.get("PW"));
        String token = s(req.get("MSG"));
        if (u == null || !pw.isEmpty() && !pw.equals(u.pwd) || pw.isEmpty() && token.isEmpty()) {
            return reply("LOGIN", req, 0, "用户名或密码错误", "ST", "1");
        }
        if (pw.isEmpty() && !token.equals(u.token)) {
            return reply("LOGIN", req, 0, "登录校验失败", "ST", "4");
        }
        if (!pw.isEmpty()) {
            u.token = random(32);
        }
        sessions.remove(u.session);
        u.session = random(32);
        sessions.put(u.session, u.phone);
        socketUser = u.phone;
        return reply("LOGIN", req, 1, u.token, "ST", "0", "UNAME", u.phone, "KS", u.token, "UUID", u.uuid, "SESSION", u.session);
    }

    private static Map<String, Object> bind(String cmd, Map<String, Object> req, Device d, String phone) {
        List<Map<String, Object>> errors = new ArrayList<>();
        if (d == null || !d.id.equals(s(req.get("equipId")))) {
            errors.add(m("seq", "1", "success", "0", "content", "M05060101"));
        }
        if (d != null && !d.carNum.equals(s(req.get("carNum")))) {
            errors.add(m("seq", String.valueOf(errors.size() + 1), "success", "0", "content", "M05060103"));
        }
        if (d != null && d.owner != null && !d.owner.equals(phone)) {
            errors.add(m("seq", String.valueOf(errors.size() + 1), "success", "0", "content", "M05060102"));
        }
        if (!errors.isEmpty()) {
            return reply(cmd, req, 0, "绑定失败", "checkList", errors);
        }
        d.owner = phone;
        d.info.put("plate", s(req.get("carPlate")));
        d.isDefault = owned(phone).stream().noneMatch(o -> o.isDefault);
        d.pwds.clear();
        d.pwdTypes.clear();
        d.wrong.clear();
        return reply(cmd, req, 1, "绑定成功");
    }

    /** 只有车主能做的：解绑与授权 */
    private static List<Map<String, Object>> owner(String cmd, String base, Map<String, Object> req, Device d, String phone, String role) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (!"owner".equals(role)) {
            out.add(reply(cmd, req, 1281, "只有车主可以进行该操作"));
            return out;
        }
        if (base.startsWith("AUTH_TO") || base.startsWith("DELETE_")) {
            Map<String, Object> wrong = checkPwd(cmd, req, d, phone, false);
            if (wrong != null) {
                out.add(wrong);
                return out;
            }
        }
        User grantee = users.get(s(req.get("authPhone")));
        if (grantee == null) {
            grantee = users.values().stream().filter(u -> u.uuid.equals(s(req.get("authUUID")))).findFirst().orElse(null);
        }
        switch (base) {
            case "UNBIND_EQUIPMENT":
                out.add(reply(cmd, req, 1, "解绑成功"));
                out.addAll(unbind(d));
                out.add(m("CMD", "CAR_UNBIND", "code", 1, "MSG", "设备解绑成功", "equipId", d.id));
                return out;
            case "GET_AUTH_LIST":
                int n = d.shares.size(), i = 0;
                for (Map<String, Object> sh : d.shares.values()) {
                    out.add(reply(cmd, req, 1, "", "authPhone", sh.get("authPhone"), "authUUID", sh.get("authUUID"),
                            "controlLevel", sh.get("controlLevel"), "startValidTime", sh.get("startValidTime"),
                            "endValidTime", sh.get("endValidTime"), "currentNumber", ++i, "totalNumber", n));
                }
                if (n == 0) {
                    out.add(reply(cmd, req, 1, "", "currentNumber", 0, "totalNumber", 0));
                }
                return out;
            default:
                break;
        }
        if (grantee == null) {
            out.add(reply(cmd, req, 0, "被授权用户不存在"));
            return out;
        }
        if ("AUTH_TO_DEVICE".equals(base)) {
            // 车上记下被授权人的临时控制密码
            d.pwds.put(grantee.phone, s(req.get("authTempCtrlPwd")));
            d.pwdTypes.put(grantee.phone, "1");
            d.wrong.remove(grantee.phone);
        } else if ("AUTH_TO_FRIEND".equals(base)) {
            String serial = String.valueOf(now());
            Map<String, Object> share = m("authPhone", grantee.phone, "authUUID", grantee.uuid,
                    "controlLevel", s(req.get("controlLevel")), "startValidTime", s(req.get("startValidTime")),
                    "endValidTime", s(req.get("endValidTime")), "ticket", random(16));
            d.shares.put(grantee.phone, share);
            send(grantee, m("CMD", "RECV_GET_AUTH", "code", 1, "MSG", "", "serialNo", serial, "equipId", d.id,
                    "carNum", d.carNum, "startValidTime", share.get("startValidTime"), "endValidTime", share.get("endValidTime"),
                    "controlLevel", share.get("controlLevel"), "ticket", share.get("ticket"),
                    "carPlate", s(d.info.get("plate")), "carServiceNo", s(d.info.get("serviceno"))), out);
        } else if ("DELETE_DEVICE".equals(base)) {
            d.pwds.remove(grantee.phone);
            d.pwdTypes.remove(grantee.phone);
        } else if (d.shares.remove(grantee.phone) != null) {
            send(grantee, m("CMD", "RECV_DELETE_AUTH", "code", 1, "MSG", "", "equipId", d.id), out);
        }
        out.add(0, reply(cmd, req, 1, ""));
        return out;
    }

    private static List<Map<String, Object>> unbind(Device d) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String phone : new ArrayList<>(d.shares.keySet())) {
            send(users.get(phone), m("CMD", "RECV_DELETE_AUTH", "code", 1, "MSG", "", "equipId", d.id), out);
        }
        d.shares.clear();
        d.pwds.clear();
        d.pwdTypes.clear();
        d.wrong.clear();
        d.owner = null;
        d.isDefault = false;
        d.info.put("plate", "");
        return out;
    }

    /** 给某用户的平台消息：在线就随本次回复下发，否则留到他下次登录 */
    private static void send(User u, Map<String, Object> event, List<Map<String, Object>> now) {
        if (u.phone.equals(socketUser)) {
            now.add(event);
        } else {
            u.inbox.add(event);
        }
    }

    /** 车（经平台转发或在热点上直连）执行的指令 */
    private static Map<String, Object> car(String cmd, String base, Map<String, Object> req, Device d, String phone, String role) {
        boolean owner = "owner".equals(role);
        String ctrl = s(req.get("ctrl"));
        switch (base) {
            case "CAR_STATUS_REQUEST": {
                List<String> ids = new ArrayList<>();
                for (Object id : list(req.get("carStatusReqList"))) {
                    ids.add(s(id).toUpperCase());
                }
                for (String id : DASHBOARD) {
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
                return reply(cmd, req, 1, "", "carStatusReqList", statusList(d, phone, ids.toArray(new String[0])));
            }
            case "GET_WIFI_SSID":
                return reply(cmd, req, 1, "", "wifiSSID", d.ssid, "wifiPwd", d.wifiPwd);
            case "RESET_MIFI":
                return reply(cmd, req, 1, "WIFI重启指令已执行");
            case "GET_CONFIG_INFO":
                return reply(cmd, req, 1, d.config.getOrDefault(s(req.get("TYPE")), ""), "TYPE", i(req, "TYPE", 0));
            case "UPLOAD_CONFIG_INFO":
                d.config.put(s(req.get("TYPE")), s(req.get("MSG")));
                return reply(cmd, req, 1, "");
            case "IGNITE_WITH_LOW_VOLTAGE":
                d.lowVoltage = s(req.get("carTime")) + "," + s(req.get("ignition_duration"));
                return reply(cmd, req, 1, "");
            case "SEARCH_SET": {
                int action = Integer.parseInt(s(req.get("carAction")));
                int bits = d.switches | (d.antiTheft ? 1 : 0);
                int value = action == 0 ? bits : action == 7 ? (d.repair ? 1 : 0) : bits >> (action - 1) & 1;
                return reply(cmd, req, 1, "", "carAction", action, "ctrlStatus", value);
            }
            case "SET_CAR": {
                int action = Integer.parseInt(s(req.get("carAction")));
                boolean on = "1".equals(s(req.get("ctrlStatus")));
                if (action == 1) {
                    if (!owner) {
                        return reply(cmd, req, 1281, "对不起，授权车不能操作防盗锁");
                    }
                    d.antiTheft = on;
                } else {
                    d.switches = on ? d.switches | 1 << (action - 1) : d.switches & ~(1 << (action - 1));
                }
                return reply(cmd, req, 1, "", "carAction", action, "ctrlStatus", on ? 1 : 0,
                        "carStatusReqList", statusList(d, phone, "0110"));
            }
            case "SET_REPAIR_TYPE":
                d.repair = !"0".equals(ctrl);
                return reply(cmd, req, 1, "", "ctrlStatus", d.repair ? 1 : 0, "carStatusReqList", statusList(d, phone, "0113"));
            case "FAULT_CODE_CLEAR":
                if (!d.engineOn()) {
                    return reply(cmd, req, 1, "请先启动车辆", "optimizeStatus", 4);
                }
                for (Map<String, Object> ecu : d.ecus) {
                    if (list(req.get("ctrl")).contains(ecu.get("ecuid"))) {
                        ecu.put("fault", "0");
                    }
                }
                return reply(cmd, req, 1, "故障码清除成功", "optimizeStatus", 6);
            case "SET_CTL_PWD":
                if (!owner) {
                    return reply(cmd, req, 1281, "只有车主可以设置控制密码");
                }
                if (d.pwds.containsKey(phone) && d.pwdResetUntil < now()) {
                    return reply(cmd, req, 0, "控制密码已设置，请先通过短信验证");
                }
                d.pwds.put(phone, s(req.get("ctrlNewPwd")));
                d.pwdTypes.put(phone, s(req.get("ctrlPwdType")));
                d.wrong.remove(phone);
                d.pwdResetUntil = 0;
                return reply(cmd, req, 1, "控制密码设置成功");
            default:
                break;
        }
        // 以下指令都要控制密码
        Map<String, Object> wrong = checkPwd(cmd, req, d, phone, base.startsWith("SET_WIFI") || base.startsWith("WIFI_DIRECT"));
        if (wrong != null) {
            return wrong;
        }
        if (d.antiTheft && (Arrays.asList("IGNITE_CAR", "ONE_KEY_START", "CAR_TRUNK_DATA", "WORM_CAR", "CAR_POWER_ON").contains(base)
                || base.equals("CAR_DOOR_LOCK_DATA") && "1".equals(ctrl))) {
            return reply(cmd, req, 272, "防盗锁功能已开启，无法执行该操作");
        }
        switch (base) {
            case "CHANGE_CTL_PWD":
                d.pwds.put(phone, s(req.get("ctrlNewPwd")));
                d.pwdTypes.put(phone, s(req.get("ctrlPwdType")));
                return reply(cmd, req, 1, "控制密码修改成功");
            case "WIFI_DIRECT_CONNECTED_BUILD":
                return reply(cmd, req, 1, "感应钥匙已建立");
            case "SET_WIFI_SSID_PWD":
                if (!owner) {
                    return reply(cmd, req, 1281, "只有车主可以修改车内WIFI", "reason", 0, "errorCount", 0);
                }
                d.ssid = s(req.get("wifiSSID"));
                d.wifiPwd = s(req.get("wifiPwd"));
                return reply(cmd, req, 1, "", "wifiSSID", d.ssid, "wifiPwd", d.wifiPwd, "reason", 0, "errorCount", 0);
            case "SET_WIFI_SSID":
                // 不能自定名称的车机（更换WiFi）：车机自己换一个新的热点名称
                d.ssid = "RL_" + random(6).toUpperCase();
                return reply(cmd, req, 1, "", "wifiSSID", d.ssid, "wifiPwd", d.wifiPwd, "reason", 0, "errorCount", 0);
            case "IGNITE_CAR":
            case "ONE_KEY_START":
                if (d.engineOn()) {
                    return reply(cmd, req, 267, "车辆已启动", "carStatusReqList", statusList(d, phone, "010B"));
                }
                d.engineSince = now();
                d.engineUntil = d.engineSince + 60_000L * Math.max(1, i(req, "ignition_duration", 15));
                if ("03".equals(s(req.get("ignition_type")))) {
                    d.locked = false;
                }
                return reply(cmd, req, 1, "车辆远程启动成功", "carStatusReqList", statusList(d, phone, "010B", "0101"));
            case "FLAME_CAR":
            case "ONE_KEY_GO_HOME":
                if (!d.engineOn()) {
                    return reply(cmd, req, 267, "车辆已熄火", "carStatusReqList", statusList(d, phone, "010B"));
                }
                if ("04".equals(s(req.get("flame_type")))) {
                    if (!d.doorsClosed) {
                        return reply(cmd, req, 268, "车门未关");
                    }
                    d.locked = true;
                }
                d.engineUntil = 0;
                d.aircon = false;
                return reply(cmd, req, 1, "车辆远程熄火成功", "carStatusReqList", statusList(d, phone, "010B", "0101", "0115"));
            case "CAR_DOOR_LOCK_DATA":
                // ctrl为当前显示的状态：0(未锁)则上锁，1(已锁)则解锁
                d.locked = "0".equals(ctrl);
                return reply(cmd, req, 1, "", "ctrlStatus", String.valueOf(status(d, "0101", phone)),
                        "carStatusReqList", statusList(d, phone, "0101"));
            case "CAR_WINDOWS_DATA":
                d.windowsClosed = !"1".equals(ctrl);
                return reply(cmd, req, 1, "", "ctrlStatus", String.valueOf(status(d, "0102", phone)));
            case "CAR_TRUNK_DATA":
                if ("1".equals(ctrl)) {
                    d.trunkClosed = false;
                }
                return reply(cmd, req, 1, "", "ctrlStatus", String.valueOf(status(d, "0103", phone)));
            case "SEARCH_MY_CAR":
                return reply(cmd, req, 1, "声光寻车已执行");
            case "WORM_CAR":
                if (!d.engineOn()) {
                    return reply(cmd, req, 277, "车辆已熄火");
                }
                d.aircon = "1".equals(ctrl);
                return reply(cmd, req, 1, "", "ctrlStatus", d.aircon ? "01" : "00", "carStatusReqList", statusList(d, phone, "0115"));
            case "CAR_POWER_ON":
            case "CAR_POWER_OFF":
                boolean on = base.endsWith("ON");
                if (d.power == on) {
                    return reply(cmd, req, 271, on ? "车辆已上电" : "车辆已下电");
                }
                d.power = on;
                return reply(cmd, req, 1, "", "carStatusReqList", statusList(d, phone, "010F"));
            default:
                return reply(cmd, req, -110, "设备不支持该指令");
        }
    }

    /**
     * 控制密码校验，错了返回失败回复。车控指令用1283加errList "0503_<次数>"，授权、WIFI、感应钥匙类
     * 用code 0加errorCount（reason 1），与各自的监听器一致；连错5次后当天锁定。
     */
    private static Map<String, Object> checkPwd(String cmd, Map<String, Object> req, Device d, String phone, boolean zeroStyle) {
        zeroStyle |= cmd.startsWith("AUTH_TO") || cmd.startsWith("DELETE_");
        int n = d.wrong.getOrDefault(phone, 0);
        if (n < 5 && s(req.get("ctrlPwd")).equals(d.pwds.get(phone))) {
            d.wrong.remove(phone);
            return null;
        }
        n = Math.min(5, n + 1);
        d.wrong.put(phone, n);
        String msg = n >= 5 ? "控制密码已连续输错5次，请明天再试" : "您输入的控制密码有误，还可输入" + (5 - n) + "次";
        if (zeroStyle) {
            return reply(cmd, req, 0, msg, "reason", 1, "errorCount", n);
        }
        return reply(cmd, req, 1283, msg, "errList", Arrays.asList(String.format("0503_%02X", n)), "errorCount", n);
    }

    /** "ID_十六进制值"列表 */
    private static List<String> statusList(Device d, String phone, String... ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            if ("0117".equals(id) || "0118".equals(id)) {
                byte[] text = s(d.info.get("0117".equals(id) ? "softtype" : "softversion")).getBytes(StandardCharsets.US_ASCII);
                StringBuilder hex = new StringBuilder(id + "_");
                for (byte b : text) {
                    hex.append(String.format("%02X", b));
                }
                out.add(hex.toString());
            } else {
                long v = status(d, id, phone);
                if (v != Long.MIN_VALUE) {
                    out.add(String.format("%s_%08X", id, v & 0xFFFFFFFFL));
                }
            }
        }
        return out;
    }

    /** 车机状态值；温度、里程、油量为千分之一单位 */
    private static long status(Device d, String id, String phone) {
        switch (id) {
            case "0101": return d.locked ? 0x01010101L : 0;
            case "0102": return d.windowsClosed ? 0x01010101L : 0x64646464L;
            case "0103": return d.trunkClosed ? 1 : 0;
            case "010B": return d.engineOn() ? 1 : 0;
            case "010C": return d.doorsClosed ? 0x01010101L : 0;
            case "010F": return d.power ? 1 : 0;
            case "0110": return d.antiTheft ? 1 : 0;
            case "0111": return Long.parseLong(d.pwdTypes.getOrDefault(phone, "0"));
            case "0112": return d.realVersion;
            case "0113": return d.repair ? 1 : 0;
            case "0114": return 0;
            case "0115": return d.aircon && d.engineOn() ? 1 : 0;
            case "0004": return Math.round(d.mileage * 1000);
            case "0008": return Math.round(d.fuel * 1000);
            case "0028": return Math.round(d.range * 1000);
            case "0050": return Math.round(d.inTemp * 1000);
            case "0051": return Math.round(d.outTemp * 1000);
            default: return Long.MIN_VALUE;
        }
    }

    /** "owner"、"guest"（授权期内的被授权人）或null */
    private static String role(Device d, String phone) {
        if (d == null || phone == null) {
            return null;
        }
        if (phone.equals(d.owner)) {
            return "owner";
        }
        Map<String, Object> share = d.shares.get(phone);
        String t = fmt(now());
        return share != null && s(share.get("startValidTime")).compareTo(t) <= 0
                && s(share.get("endValidTime")).compareTo(t) >= 0 ? "guest" : null;
    }

    static Map<String, Object> reply(String cmd, Map<String, Object> req, int code, String msg, Object... kv) {
        Map<String, Object> r = m("CMD", cmd, "code", code, "MSG", msg);
        if (req.get("eventAction") != null) {
            r.put("eventAction", req.get("eventAction"));
        }
        for (int k = 0; k < kv.length; k += 2) {
            r.put((String) kv[k], kv[k + 1]);
        }
        return r;
    }

    // ------------------------------------------------------------------ HTTP API

    private static void onApi(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String path = ex.getRequestURI().getPath();
        HttpMethodType type = null;
        for (HttpMethodType t : HttpMethodType.values()) {
            if (URI.create(t.URL).getPath().equals(path)) {
                type = t;
            }
        }
        if (type == null) {
            // In this stub, any path ending in .apk gets the same small zip built by apk()
            // whatever file name is asked for, and every other unknown path gets an empty 404.
            answer(ex, path.endsWith(".apk") ? 200 : 404, path.endsWith(".apk") ? apk() : new byte[0]);
            return;
        }
        Object body;
        synchronized (Platform.class) {
            try {
                requests.computeIfAbsent(type.name(), k -> new ArrayList<>()).add(p);
                body = http(type.name(), p);
            } catch (RuntimeException e) {
                e.printStackTrace();
                body = fail(0, "服务器内部错误: " + e);
            }
        }
        flush();
        answer(ex, 200, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void flush() {
        List<Object> out;
        synchronized (Platform.class) {
            out = new ArrayList<>(outbox);
            outbox.clear();
        }
        ShadowJniClient.push(out.toArray());
    }

    private static Map<String, Object> ok(Object data) {
        return m("result", 1, "message", "", "data", data);
    }

    private static Map<String, Object> fail(int code, String msg) {
        return m("result", code, "message", msg);
    }

    private static Object http(String name, Map<String, String> p) {
        String phone = p.get("phonenum");
        switch (name) {
            case "GET_SMS_PASSWORD":
                return users.containsKey(phone) ? fail(2, "该手机号已注册") : sms(phone);
            case "GET_SMS_VERIFY_CODE":
                return users.containsKey(phone) ? sms(phone) : fail(4, "该手机号未注册");
            case "CHECK_LOGIN_SMS":
                return checkSms(phone, p.get("loginsmspwd"), false);
            case "REGISTER_USER": {
                if (users.containsKey(phone)) {
                    return fail(2, "该手机号已注册");
                }
                Map<String, Object> r = checkSms(phone, p.get("smspwd"), true);
                if (r.get("result").equals(1)) {
                    newUser(phone, p.get("pwd"));
                }
                return r;
            }
            case "RESET_LOGIN_PWD": {
                User u = users.get(phone);
                if (u == null) {
                    return fail(4, "该手机号未注册");
                }
                Map<String, Object> r = checkSms(phone, p.get("loginsmspwd"), true);
                if (r.get("result").equals(1)) {
                    u.pwd = p.get("pwd");
                    u.token = null;
                    if (phone.equals(socketUser)) {
                        socketUser = null;
                        outbox.add(m("CMD", "LOGOUT", "code", 1, "ST", "2", "MSG", "登录密码已重置，请重新登录"));
                    }
                }
                return r;
            }
            case "GET_APP_VERSION": {
                Map<String, Object> app = new LinkedHashMap<>(map(seed.get("app")));
                app.put("url", base + app.remove("file"));
                return app.get("version").equals(p.get("v")) ? fail(9, "已是最新版本") : ok(app);
            }
            case "GET_ADV": {
                // 广告只投给投放区域（南、西、北、东边界）内的手机
                List<Map<String, Object>> ads = new ArrayList<>();
                for (Object o : list(seed.get("ads"))) {
                    Map<String, Object> ad = new LinkedHashMap<>(map(o));
                    List<?> area = list(ad.remove("area"));
                    ad.put("imageurl", base + ad.remove("image"));
                    if (inArea(area, p.get("lat"), p.get("lng"))) {
                        ads.add(ad);
                    }
                }
                return ok(ads);
            }
            case "GET_CAR_INFO": {
                Device d = byCarNum(p.get("cnum"));
                return d == null ? m("code", 404, "message", "车辆不存在") : m("code", 200, "message", "", "data", m("COMPANY", d.make));
            }
            case "UPLOADUSERINFO": {
                User u = users.get(sessions.get(p.get("sessionid")));
                if (u != null) {
                    u.push.putAll(p);
                }
                return ok(null);
            }
            default:
                break;
        }
        User u = users.get(sessions.get(p.get("sessionid")));
        if (u == null) {
            return fail(5, "登录已失效，请重新登录");
        }
        switch (name) {
            case "VALID_USER": {
                User o = users.get(p.get("otherphonenum"));
                return ok(m("uaid", o == null ? "" : o.uuid, "authorized", o == null ? "0" : "1"));
            }
            case "GET_USER_INFO":
                return ok(u.info);
            case "SET_USER_INFO":
                for (String k : Arrays.asList("idcard", "username", "gender", "birthday", "email", "weixin", "qq")) {
                    if (p.containsKey(k)) {
                        u.info.put(k, p.get(k));
                    }
                }
                return ok(null);
            case "GET_USER_SETTING": {
                Map<String, Object> r = new LinkedHashMap<>();
                for (String k : p.getOrDefault("settings", "").split(",")) {
                    if (u.settings.containsKey(k)) {
                        r.put(k, u.settings.get(k));
                    }
                }
                return ok(r);
            }
            case "UPDATE_USER_SETTING":
                for (String k : u.settings.keySet()) {
                    if (p.containsKey(k)) {
                        u.settings.put(k, p.get(k));
                    }
                }
                return ok(null);
            case "CAR_EQUIP_LIST": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Device d : owned(u.phone)) {
                    list.add(equip(d));
                }
                return ok(list);
            }
            case "GET_MSG_LIST": {
                List<Map<String, Object>> msgs = new ArrayList<>(u.msgs);
                // 新的在前；同一时刻的，后记下的（编号大的）在前
                msgs.sort((a, b) -> s(b.get("occurtime")).compareTo(s(a.get("occurtime"))) != 0
                        ? s(b.get("occurtime")).compareTo(s(a.get("occurtime"))) : i(b, "msgid", 0) - i(a, "msgid", 0));
                int size = Integer.parseInt(p.getOrDefault("size", "10")), from = Integer.parseInt(p.getOrDefault("page", "0")) * size;
                return ok(msgs.subList(Math.min(from, msgs.size()), Math.min(from + size, msgs.size())));
            }
            case "GET_MSG_COUNT":
                return ok(m("count", String.valueOf(u.msgs.stream().filter(x -> "0".equals(x.get("isread"))).count())));
            case "SET_MSG_READ":
            case "DELETE_MSG": {
                List<String> ids = Arrays.asList(p.getOrDefault("msgids", "").split(","));
                if (name.equals("DELETE_MSG")) {
                    u.msgs.removeIf(x -> ids.contains(s(x.get("msgid"))));
                } else {
                    u.msgs.stream().filter(x -> ids.contains(s(x.get("msgid")))).forEach(x -> x.put("isread", "1"));
                }
                return ok(null);
            }
            case "FEEDBACK": {
                String t = fmt(now());
                u.feedback.add(m("type", "0", "content", p.get("content"), "timestamp", t, "read", true));
                Map<String, Object> answer = m("type", "1", "content", "您的反馈已收到，客服会尽快处理，感谢您的支持！", "timestamp", t, "read", false);
                u.feedback.add(answer);
                return ok(answer);
            }
            case "GET_FEEDBACK_INFOS": {
                String before = p.getOrDefault("timestamp", "");
                List<Map<String, Object>> older = new ArrayList<>();
                for (Map<String, Object> f : u.feedback) {
                    if (before.isEmpty() || s(f.get("timestamp")).compareTo(before) < 0) {
                        older.add(f);
                    }
                }
                List<Map<String, Object>> page = older.subList(Math.max(0, older.size() - Integer.parseInt(p.getOrDefault("pagesize", "10"))), older.size());
                page.forEach(f -> f.put("read", true));
                return ok(new ArrayList<>(page));
            }
            case "HAS_NEW_FEEDBACK":
                return ok(m("count", String.valueOf(u.feedback.stream().filter(f -> Boolean.FALSE.equals(f.get("read"))).count())));
            default:
                break;
        }
        // 以下接口针对一辆车：车主或授权期内的被授权人
        Device d = p.containsKey("eid") ? devices.get(p.get("eid")) : p.containsKey("equipid") ? devices.get(p.get("equipid")) : byCarNum(p.get("cnum"));
        String role = role(d, u.phone);
        if (role == null) {
            return fail(12, "该设备已被锁定或您无权访问");
        }
        boolean owner = "owner".equals(role);
        switch (name) {
            case "GET_EQUIP_INFO":
                return ok(equip(d));
            case "SET_DEFAULT_CAR":
                if (!owner) {
                    return fail(0, "只有车主可以设置默认车辆");
                }
                owned(u.phone).forEach(o -> o.isDefault = o == d);
                return ok(null);
            case "SET_CAR_PLATE":
                if (!owner) {
                    return fail(0, "只有车主可以修改车牌");
                }
                d.info.put("plate", p.get("plate"));
                return ok(null);
            case "UN_BIND_EQUIPMENT": {
                Map<String, Object> r = owner ? checkSms(u.phone, p.get("unbindsmspwd"), true) : fail(0, "只有车主可以解绑");
                if (r.get("result").equals(1)) {
                    outbox.addAll(unbind(d));
                }
                return r;
            }
            case "FORGET_REMOTE_CTRL_PWD": {
                Map<String, Object> r = owner ? checkSms(u.phone, p.get("ctlsmspwd"), true) : fail(0, "只有车主可以重置控制密码");
                if (r.get("result").equals(1)) {
                    d.pwdResetUntil = now() + SMS_VALID;
                }
                return r;
            }
            case "GET_RTS_STATUS":
                return ok(rts(d, p.get("analogs")));
            case "GET_CAR_SNAP_SHOT":
                return ok(m("currenttime", fmt(now()), "analogs", rts(d, p.get("analogs"))));
            case "GET_CARTESTREPORT": {
                long faults = d.ecus.stream().filter(e -> "1".equals(e.get("fault"))).count();
                List<Map<String, Object>> parts = new ArrayList<>(), items = new ArrayList<>();
                list(seed.get("checkParts")).forEach(n -> parts.add(m("name", n)));
                list(seed.get("checkItems")).forEach(n -> items.add(m("name", n)));
                return ok(m("cnum", d.carNum, "updatetime", fmt(now()), "score", String.valueOf(100 - 10 * faults),
                        "message", faults == 0 ? "车况良好" : "发现" + faults + "个故障", "partlist", parts, "itemlist", items, "errorcodelist", d.ecus));
            }
            case "GET_DRIVING_DATE": {
                String before = p.getOrDefault("date", "");
                List<String> days = new ArrayList<>();
                for (Map<String, Object> t : d.trips) {
                    String day = s(t.get("starttime")).substring(0, 10);
                    if (!days.contains(day) && (before.isEmpty() || day.compareTo(before) < 0)) {
                        days.add(day);
                    }
                }
                days.sort((a, b) -> b.compareTo(a));
                return ok(days.subList(0, Math.min(days.size(), Integer.parseInt(p.getOrDefault("count", "10")))));
            }
            case "GET_DRIVING_SEGMENTS": {
                List<Map<String, Object>> segs = new ArrayList<>();
                for (Map<String, Object> t : d.trips) {
                    if (s(t.get("starttime")).startsWith(p.getOrDefault("date", ""))) {
                        segs.add(segment(d, t));
                    }
                }
                segs.sort((a, b) -> s(b.get("starttime")).compareTo(s(a.get("starttime"))));
                return ok(segs);
            }
            case "GET_DRIVING_GPS": {
                String from = p.getOrDefault("starttime", ""), to = p.getOrDefault("endtime", "");
                List<Map<String, Object>> pts = new ArrayList<>();
                List<Object> all = new ArrayList<>(d.track);
                d.trips.forEach(t -> all.addAll(list(t.get("gps"))));
                for (Object o : all) {
                    List<?> g = list(o);
                    String at = s(g.get(2));
                    if (at.compareTo(from) >= 0 && (to.isEmpty() || at.compareTo(to) <= 0)) {
                        pts.add(m("lat", s(g.get(0)), "lng", s(g.get(1)), "collecttime", at));
                    }
                }
                pts.sort((a, b) -> s(a.get("collecttime")).compareTo(s(b.get("collecttime"))));
                return ok(pts);
            }
            case "DELETE_DRIVING_SEGMENTS": {
                if (!owner) {
                    return fail(0, "只有车主可以删除轨迹");
                }
                String from = p.getOrDefault("starttime", ""), to = p.getOrDefault("endtime", "");
                d.trips.removeIf(t -> s(t.get("starttime")).compareTo(from) >= 0 && s(t.get("endtime")).compareTo(to) <= 0);
                return ok(null);
            }
            default:
                return fail(0, "不支持的接口");
        }
    }

    private static Map<String, Object> sms(String phone) {
        String code = String.format("%04d", RANDOM.nextInt(10000));
        smsCodes.put(phone, new String[]{code, String.valueOf(now())});
        // In this stub no text message leaves the machine: the code is only printed on standard
        // output and kept in smsCodes, where lastSmsCode reads it. A real SMS gateway delivers it
        // to the phone.
        System.out.println("[standin SMS] " + phone + " 验证码 " + code);
        return ok(null);
    }

    private static Map<String, Object> checkSms(String phone, String code, boolean use) {
        String[] c = smsCodes.get(phone);
        if (c == null || !c[0].equals(code)) {
            return fail(3, "验证码错误");
        }
        if (now() - Long.parseLong(c[1]) > SMS_VALID) {
            return fail(6, "验证码已过期");
        }
        if (use) {
            smsCodes.remove(phone);
        }
        return ok(null);
    }

    private static Map<String, Object> equip(Device d) {
        Map<String, Object> e = new LinkedHashMap<>(d.info);
        e.put("defaultvalue", d.isDefault ? "1" : "0");
        e.put("hasctlpwd", d.pwds.containsKey(d.owner) ? "1" : "0");
        e.put("isauthorization", "0");
        e.put("unbindstatus", "0");
        return e;
    }

    private static Map<String, Object> segment(Device d, Map<String, Object> t) {
        Map<String, Object> seg = new LinkedHashMap<>(t);
        List<?> gps = list(seg.remove("gps"));
        List<?> first = list(gps.get(0)), last = list(gps.get(gps.size() - 1));
        double km = dbl(t, "mileage") / 1000, oil = dbl(t, "oil");
        seg.put("cnum", d.carNum);
        seg.put("startlat", s(first.get(0)));
        seg.put("startlng", s(first.get(1)));
        seg.put("startgpstime", s(first.get(2)));
        seg.put("endlat", s(last.get(0)));
        seg.put("endlng", s(last.get(1)));
        seg.put("endgpstime", s(last.get(2)));
        seg.put("avgoil", String.format("%.1f", oil / km * 100));
        seg.put("oilcost", String.format("%.2f", oil * dbl(seed, "fuelPrice")));
        seg.put("updatetime", seg.get("endtime"));
        return seg;
    }

    /** 实时工况：0003纬度、0002经度、4013点火，0005本次里程（米），其余为显示用的十进制值 */
    private static List<Map<String, Object>> rts(Device d, String analogs) {
        List<Map<String, Object>> out = new ArrayList<>();
        boolean on = d.engineOn();
        String t = fmt(now());
        for (String key : (analogs == null ? "" : analogs).split(",")) {
            String v;
            switch (key) {
                case "0002": v = num(d.lng); break;
                case "0003": v = num(d.lat); break;
                case "0004": v = num(Math.round(d.mileage * 1000)); break;
                case "0005": v = on ? num(Math.round((now() - d.engineSince) / 120.0)) : "0"; break;
                case "0006": v = "0"; break;
                case "0007": v = on ? "88" : num(d.outTemp); break;
                case "0008": v = num(d.fuel); break;
                case "0009": v = on ? "780" : "0"; break;
                case "0010": v = on ? "14.1" : "12.6"; break;
                case "0024": v = num(d.maint); break;
                case "0028": v = num(d.range); break;
                case "4013": v = on ? "1" : "0"; break;
                default: continue;
            }
            out.add(m("key", key, "value", v, "collecttime", "4013".equals(key) && on ? fmt(d.engineSince) : t));
        }
        return out;
    }

    // ------------------------------------------------------------------ fixed hosts on port 80

    /** 负载均衡主备（返回服务器列表，库交给SetServerList）与日志上传（upload_file.cgi） */
    private static void onFixed(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        synchronized (Platform.class) {
            if (hostsDown.contains(host.substring(0, Math.max(0, host.indexOf('.'))))) {
                answer(ex, 503, new byte[0]);
                return;
            }
        }
        String text;
        if (ex.getRequestURI().getPath().endsWith("upload_file.cgi")) {
            text = upload(ex);
        } else if (host.startsWith("master-lb") || host.startsWith("slave-lb")) {
            synchronized (Platform.class) {
                // Both load balancers answer with the same fixed server list from seed.json,
                // whatever the query asks for, so the list never changes between calls or after a
                // reset.
                text = GSON.toJson(seed.get("servers"));
            }
        } else {
            answer(ex, 404, new byte[0]);
            return;
        }
        answer(ex, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    /** multipart：devid、extdata、filesize、uploadfile；大小对得上返回"Result=0;<编号>" */
    private static String upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + type.replaceAll(".*boundary=([^;]+).*", "$1")))) {
            int head = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
            if (head > 0 && name > 0 && name < head) {
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(head + 4, Math.max(head + 4, part.length() - 2)));
            }
        }
        String file = parts.getOrDefault("uploadfile", "");
        if (!String.valueOf(file.length()).equals(parts.get("filesize"))) {
            return "Result=1;filesize";
        }
        synchronized (Platform.class) {
            uploads.add(parts.get("devid") + ":" + parts.get("extdata") + ":" + file.length());
            return "Result=0;" + uploads.size();
        }
    }

    /** 升级包下载：一个写着版本号的压缩包 */
    private static byte[] apk() throws IOException {
        // In this stub the upgrade download is a zip that holds only version.txt with the seed's
        // version number, not an installable Android package as a real upgrade file would be.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(s(map(seed.get("app")).get("version")).getBytes(StandardCharsets.UTF_8));
        }
        return buf.toByteArray();
    }

    // ------------------------------------------------------------------ helpers

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String text : new String[]{query, body}) {
            if (text != null && !text.isEmpty()) {
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
        }
        return p;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toByteArray();
    }

    private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static List<Device> owned(String phone) {
        List<Device> out = new ArrayList<>();
        for (Device d : devices.values()) {
            if (phone.equals(d.owner)) {
                out.add(d);
            }
        }
        return out;
    }

    /** 位置(lat, lng)在区域[南, 西, 北, 东]内；没有位置时不在 */
    private static boolean inArea(List<?> area, String lat, String lng) {
        try {
            double la = Double.parseDouble(lat), ln = Double.parseDouble(lng);
            return la >= (Double) area.get(0) && ln >= (Double) area.get(1) && la <= (Double) area.get(2) && ln <= (Double) area.get(3);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Device byCarNum(String carNum) {
        for (Device d : devices.values()) {
            if (d.carNum.equals(carNum) || carNum != null && carNum.length() == 6 && d.carNum.endsWith(carNum)) {
                return d;
            }
        }
        return null;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) {
            r.put((String) kv[k], kv[k + 1]);
        }
        return r;
    }

    static Map<String, Object> parse(String json) {
        return GSON.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    private static List<?> list(Object o) {
        return o instanceof List ? (List<?>) o : new ArrayList<>();
    }

    /** 文本值；JSON数字按整数或原样写出 */
    static String s(Object v) {
        return v == null ? "" : v instanceof Double ? num((Double) v) : String.valueOf(v);
    }

    static int i(Map<String, Object> r, String key, int def) {
        try {
            return Integer.parseInt(s(r.get(key)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double dbl(Map<String, Object> r, String key) {
        return Double.parseDouble(s(r.get(key)));
    }

    private static String num(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    private static String random(int hexChars) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < hexChars) {
            sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String fmt(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
