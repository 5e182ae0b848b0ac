/*
 * Tests HttpClientRequest.submit against a com.sun HttpServer bound to 127.0.0.1. The single
 * context handler records each request's method and URI, its access_token and version headers and
 * its body into seen, then replies with status and a JSON body that echoes the method. submit()
 * collects the listener's success body or "code:msg" failure into a two-slot array that the tests
 * read right after it returns, so they rely on the listener having been called by then. The last
 * test exercises HttpAction's URL handling without any request.
 */
package com.velsabex.protocol.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.listener.HttpResponse;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HttpClientRequest.submit against a loopback server: what goes on the wire for each method, and
 * what the listener is told.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientRequestTest {

    private HttpServer server;
    private String base;
    /** method, path and query, the two GET headers, body of each request the server saw */
    private final List<String[]> seen = new ArrayList<>();
    /**
     * Read by the handler on every exchange, so a test can change the reply status between two
     * submits.
     */
    private int status = 200;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            seen.add(new String[]{exchange.getRequestMethod() + " " + exchange.getRequestURI(),
                    exchange.getRequestHeaders().getFirst("access_token"),
                    exchange.getRequestHeaders().getFirst("version"), body});
            // Echoing the method in the reply lets a test check from the body alone which method
            // reached the server.
            byte[] reply = ("{\"result\":1,\"echo\":\"" + exchange.getRequestMethod() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String[] submit(HttpAction action) {
        // Slot 0 receives the success body and slot 1 the failure as "code:msg"; the slot not used
        // stays null.
        final String[] answer = new String[2];
        HttpClientRequest.getInstance().submit(action, new HttpResponse() {
            @Override
            public void success(String jsonString) {
                answer[0] = jsonString;
            }

            @Override
            public void failed(int resultCode, String msg) {
                answer[1] = resultCode + ":" + msg;
            }
        });
        return answer;
    }

    @Test
    public void postSendsTheParamsAsAFormBody() {
        HttpAction action = new HttpAction(base + "user/login", HttpAction.POST);
        action.putParam("phone", "13800000000");
        action.putParam("nick", "小明");
        // A null value must be left out of the body entirely, which the last body assertion
        // checks.
        action.putParam("skipped", null);

        String[] answer = submit(action);

        assertEquals("{\"result\":1,\"echo\":\"POST\"}", answer[0]);
        assertEquals("POST /user/login", seen.get(0)[0]);
        String body = seen.get(0)[3];
        assertTrue(body, body.contains("phone=13800000000"));
        // 小明 must arrive as its UTF-8 form-encoding.
        assertTrue(body, body.contains("nick=%E5%B0%8F%E6%98%8E"));
        assertTrue(body, !body.contains("skipped"));
    }

    @Test
    public void getPutsTheParamsInTheUrlAndSendsTokenAndVersionAsHeaders() {
        HttpAction action = new HttpAction(base + "equip/getCarInfo", HttpAction.GET);
        // For GET these two params are expected both in the query string and as request headers.
        action.putParam("access_token", "tok");
        action.putParam("version", "2");

        String[] answer = submit(action);

        assertEquals("{\"result\":1,\"echo\":\"GET\"}", answer[0]);
        String request = seen.get(0)[0];
        assertTrue(request, request.startsWith("GET /equip/getCarInfo?"));
        assertTrue(request, request.contains("access_token=tok") && request.contains("version=2"));
        assertEquals("tok", seen.get(0)[1]);
        assertEquals("2", seen.get(0)[2]);
    }

    @Test
    public void deleteSendsTheParamsAsAJsonBody() {
        HttpAction action = new HttpAction(base + "msg/5", HttpAction.DELETE);
        action.putParam("id", "5");

        String[] answer = submit(action);

        assertEquals("{\"result\":1,\"echo\":\"DELETE\"}", answer[0]);
        assertEquals("DELETE /msg/5", seen.get(0)[0]);
        // For DELETE the params go as a JSON object body, {"id":"5"}.
        assertEquals("{\"id\":\"5\"}", seen.get(0)[3]);
    }

    @Test
    public void aStatusOtherThan200OrAnUnknownMethodIsReportedAsNoResponse() {
        // A 500 reply becomes failed(0, 服务器无响应) and success is never called.
        status = 500;
        String[] answer = submit(new HttpAction(base + "user/login", HttpAction.POST));
        assertNull(answer[0]);
        assertEquals("0:服务器无响应", answer[1]);

        status = 200;
        // 9 matches none of HttpAction's method constants; seen.size() staying at 1 proves no
        // request went out for it.
        answer = submit(new HttpAction(base + "user/login", 9));
        assertEquals("0:服务器无响应", answer[1]);
        assertEquals(1, seen.size());
    }

    @Test
    public void addUrlParamReplacesTheQueryAndAnEmptyMapLeavesNone() {
        HttpAction action = new HttpAction(base + "a", HttpAction.POST);
        HashMap<String, String> one = new HashMap<>();
        one.put("sessionid", "s1");
        // addUrlParam replaces any query with the map's pairs; an empty map removes the query, so
        // getUrl equals getUrlNoParams.
        action.addUrlParam(one);
        assertEquals(base + "a?sessionid=s1", action.getUrl());

        action.addUrlParam(new HashMap<String, String>());
        assertEquals(base + "a", action.getUrl());
        assertEquals(base + "a", action.getUrlNoParams());
    }
}
