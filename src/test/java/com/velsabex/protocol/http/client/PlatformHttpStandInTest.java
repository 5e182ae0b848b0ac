/*
 * Checks that the HTTP side of the Platform server shares state with its socket side.
 * startPlatform runs once before any HttpMethodType is used, and each test then connects the
 * socket through SocketManagerStandInTest. post() builds an HttpAction for a HttpMethodType from
 * name/value pairs, submits it and parses the success body as JSON. Results written over HTTP are
 * then seen through a socket login, and a session from a socket login is accepted by HTTP calls.
 */
package com.velsabex.protocol.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.listener.HttpResponse;
import static com.velsabex.protocol.socket.client.SocketManagerStandInTest.CAR;
import static com.velsabex.protocol.socket.client.SocketManagerStandInTest.PHONE;
import static com.velsabex.protocol.socket.client.SocketManagerStandInTest.login;

import com.velsabex.protocol.socket.client.SocketManagerStandInTest;
import com.velsabex.tsp.JniClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Platform;

/**
 * HttpMethodType requests through HttpClientRequest, answered by the platform stand-in from the
 * same state its socket side uses.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformHttpStandInTest {

    /** 在HttpMethodType第一次使用前把服务地址指向平台替身 */
    @BeforeClass
    public static void startPlatform() {
        Platform.start();
    }

    @Before
    public void setUp() throws Exception {
        // Each test opens its own socket connection before the HTTP calls that depend on socket
        // state.
        SocketManagerStandInTest.connect();
    }

    /**
     * params are alternating names and values, so an odd count throws on params[i + 1]; a failed
     * reply throws AssertionError naming the type, so any HTTP failure fails the test.
     */
    private static JSONObject post(HttpMethodType type, String... params) throws Exception {
        HttpAction action = new HttpAction(type);
        for (int i = 0; i < params.length; i += 2) {
            action.putParam(params[i], params[i + 1]);
        }
        final String[] body = new String[1];
        HttpClientRequest.getInstance().submit(action, new HttpResponse() {
            @Override
            public void success(String json) {
                body[0] = json;
            }

            @Override
            public void failed(int code, String msg) {
                throw new AssertionError(type + " failed: " + msg);
            }
        });
        return new JSONObject(body[0]);
    }

    @Test
    public void userRegisteredOverHttpLogsInOverTheSocket() throws Exception {
        String phone = "13900000002";
        // A result of 1 is success; the code the Platform sent is then read back with lastSmsCode.
        assertEquals(1, post(HttpMethodType.GET_SMS_PASSWORD, "phonenum", phone, "type", "1").getInt("result"));
        String code = Platform.lastSmsCode(phone);
        assertNotNull(code);
        // The password is sent encrypted with JniClient.encryptCtrlPwd keyed by the phone number.
        JSONObject reg = post(HttpMethodType.REGISTER_USER, "phonenum", phone,
                "pwd", JniClient.encryptCtrlPwd(phone, "pass1234"), "smspwd", code);
        assertEquals(1, reg.getInt("result"));
        // Registering the same phone a second time answers result 2.
        assertEquals(2, post(HttpMethodType.REGISTER_USER, "phonenum", phone, "pwd", "x", "smspwd", code).getInt("result"));

        // A socket login with the plain password answering ST "0" shows the HTTP registration
        // reached the socket side.
        assertEquals("0", login(phone, "pass1234").ok.get("ST"));
    }

    @Test
    public void equipListAndPlateComeFromTheState() throws Exception {
        // The SESSION from a socket login is what the HTTP calls take as sessionid.
        String session = (String) login(PHONE, "abc12345").ok.get("SESSION");
        JSONArray cars = post(HttpMethodType.CAR_EQUIP_LIST, "sessionid", session).getJSONArray("data");
        assertEquals(1, cars.length());
        assertEquals(CAR, cars.getJSONObject(0).getString("equipid"));
        assertEquals("沪A12345", cars.getJSONObject(0).getString("plate"));

        String cnum = cars.getJSONObject(0).getString("cnum");
        // cnum from the equipment list identifies the car whose plate is set; the next list
        // reflects the new plate.
        assertEquals(1, post(HttpMethodType.SET_CAR_PLATE, "sessionid", session, "cnum", cnum, "plate", "沪B54321").getInt("result"));
        assertEquals("沪B54321", post(HttpMethodType.CAR_EQUIP_LIST, "sessionid", session)
                .getJSONArray("data").getJSONObject(0).getString("plate"));
        // A session the Platform never issued answers result 5.
        assertEquals(5, post(HttpMethodType.CAR_EQUIP_LIST, "sessionid", "no-such-session").getInt("result"));
    }
}
