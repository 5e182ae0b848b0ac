/*
 * Runs SocketManager commands end to end against the Platform and JniClient shadows from the
 * standin package, on an account and car those shadows already hold. Before each test, connect
 * starts the socket layer and adds the platform socket. send turns key/value pairs into a
 * SocketAction, registers a Reply under an event-action name of its own, sends it, and spins the
 * main looper until a callback lands. Each test logs in first, so the car commands and pushed
 * events are checked on a logged-in session.
 */
package com.velsabex.protocol.socket.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsabex.protocol.event.EventListener;
import com.velsabex.protocol.event.EventManager;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.SocketActionListener;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.SocketType;
import com.velsabex.tsp.JniClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import com.velsabex.c1952d.chery.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Platform;
import standin.ShadowJniClient;

/**
 * Socket commands through SocketManager.sendMessage → native library stand-in → platform/car
 * stand-in → SocketReturnMsg → EventManager → SocketActionListener, on the seeded account.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketManagerStandInTest {

    public static final String PHONE = "13800000001";
    public static final String CAR = "E10000001";

    /**
     * Static so the static helpers can reach it; each connect replaces it.
     */
    private static SocketManager socketManager;
    /**
     * Counts sends across every test in the class, so each send's event-action name differs and an
     * earlier Reply cannot pick up a later answer.
     */
    private static int tag;

    /** 记下一条回复：成功时的参数，或失败的code、次数与MSG */
    public static class Reply extends SocketActionListener {
        public Map<String, Object> ok;
        /**
         * Boxed so that null means no failure yet; a wrong password fails with code 0, which an
         * int could not tell apart from no failure.
         */
        public Integer code;
        public int count;
        public String msg;

        @Override
        public void onSuccess(CommandType type, Map<String, Object> params) {
            ok = params;
        }

        @Override
        public void onFailed(int code, int errorCount, String msg) {
            this.code = code;
            this.count = errorCount;
            this.msg = msg;
        }

        /**
         * True once either callback has run, without saying which one.
         */
        public boolean done() {
            return ok != null || code != null;
        }
    }

    /** 每个用例前：库与平台回到初始状态，启动库并连上平台SOCKET */
    @Before
    public void setUp() throws Exception {
        connect();
    }

    public static void connect() throws Exception {
        Screens.install();
        EventManager.getEventManager(RuntimeEnvironment.getApplication());
        SocketManager.startSocket();
        socketManager = SocketManager.getSocketManager(RuntimeEnvironment.getApplication(), "");
        socketManager.addSocket(SocketType.PLATFORM_SOCKET);
    }

    /** 像ProtocolManager.submit那样登记监听器后发出，等到回复 */
    public static Reply send(CommandType cmd, Object... params) {
        SocketAction action = new SocketAction(RuntimeEnvironment.getApplication(), cmd, SocketType.PLATFORM_SOCKET);
        // Params must come as key, value pairs: an odd count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            action.addParam((String) params[i], params[i + 1]);
        }
        Reply reply = new Reply();
        String eventAction = "standin-test-" + (++tag);
        action.setSocketActionListener(eventAction, reply);
        // The answer is routed by this name, so the listener is registered before sendMessage and
        // a quick reply is not missed.
        EventManager.getEventManager(null).addEventListener(eventAction, reply);
        socketManager.sendMessage(action);
        await(reply::done);
        return reply;
    }

    public static void await(BooleanSupplier done) {
        // Ten seconds; after that, fail throws and ends the loop.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("no reply in time");
            }
            // Runs the work posted to the main looper on this test thread each round, then sleeps
            // 10 ms so other threads get time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Reply login(String phone, String pwd) {
        // Only JniClient.encryptPwd of phone and password is sent, not the plain password.
        return send(CommandType.LOGIN, "UNAME", phone, "PW", JniClient.encryptPwd(phone, pwd), "ENT", "8");
    }

    @Test
    public void loginOfSeededAccountSucceedsAndWrongPasswordFails() {
        // The wrong password is tried first, so isLogin is checked while the fresh connection has
        // not yet logged in.
        Reply wrong = login(PHONE, "wrong-password");
        assertEquals(Integer.valueOf(0), wrong.code);
        assertNotNull(wrong.msg);
        assertFalse(socketManager.isLogin());

        Reply ok = login(PHONE, "abc12345");
        assertEquals("0", ok.ok.get("ST"));
        assertNotNull(ok.ok.get("SESSION"));
        assertNotNull(ok.ok.get("UUID"));
        assertTrue(socketManager.isLogin());
    }

    @Test
    public void lockCommandChangesWhatStatusRequestReports() throws Exception {
        login(PHONE, "abc12345");
        String pwd = JniClient.encryptCtrlPwd(PHONE, "123456");
        // Start state: item 0101 reads 01010101.
        assertEquals(Arrays.asList("0101_01010101"), doorLock());

        // 显示为已锁(1)时点击即解锁
        Reply unlock = send(CommandType.CAR_DOOR_LOCK_DATA, "equipId", CAR, "ctrl", "1", "ctrlPwd", pwd);
        assertEquals("0", unlock.ok.get("ctrlStatus"));
        assertEquals(Arrays.asList("0101_00000000"), doorLock());

        Reply lock = send(CommandType.CAR_DOOR_LOCK_DATA, "equipId", CAR, "ctrl", "0", "ctrlPwd", pwd);
        // A lock answers ctrlStatus with 0x01010101 written in decimal, that is "16843009"; the
        // unlock above answers "0".
        assertEquals(String.valueOf(0x01010101), lock.ok.get("ctrlStatus"));
        assertEquals(Arrays.asList("0101_01010101"), doorLock());
    }

    private static List<String> doorLock() throws Exception {
        // Asks only for item 0101 and keeps the entries with that prefix, so the list equality
        // checks also prove exactly one such entry came back.
        Reply status = send(CommandType.CAR_STATUS_REQUEST, "equipId", CAR, "carStatusReqList", Arrays.asList("0101"));
        JSONArray list = (JSONArray) status.ok.get("carStatusReqList");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            if (list.getString(i).startsWith("0101_")) {
                out.add(list.getString(i));
            }
        }
        return out;
    }

    @Test
    public void platformEventsReachTheirListeners() {
        login(PHONE, "abc12345");
        // A one-element array lets the anonymous listener store what it gets, since a captured
        // local must be effectively final.
        final Map<?, ?>[] logout = new Map<?, ?>[1];
        EventManager.getEventManager(null).addEventListener(CommandType.LOGOUT.getValue(), new EventListener() {
            @Override
            public void onEvent(Map<String, Object> params) {
                logout[0] = params;
            }
        });
        // Injects a LOGOUT that the platform pushes unasked; it must still reach the listener and
        // clear the login state.
        Platform.push("{\"CMD\":\"LOGOUT\",\"code\":1,\"ST\":\"2\",\"MSG\":\"账号在其他设备登录\"}");
        await(() -> logout[0] != null);
        assertEquals("2", logout[0].get("ST"));
        assertFalse(socketManager.isLogin());

        final Map<?, ?>[] closed = new Map<?, ?>[1];
        EventManager.getEventManager(null).addEventListener(CommandType.SOCKET_CLOSE.getValue(), new EventListener() {
            @Override
            public void onEvent(Map<String, Object> params) {
                closed[0] = params;
            }
        });
        socketManager.removeSocket(SocketType.PLATFORM_SOCKET);
        await(() -> closed[0] != null);
        // assertEquals compares Objects here, so TYPE must be an Integer 1; a Long or the string
        // "1" would fail.
        assertEquals(1, closed[0].get("TYPE"));
    }
}
