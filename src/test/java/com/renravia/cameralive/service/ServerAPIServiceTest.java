/*
 * Runs ServerApiController against a local HttpServer and checks how a call ends. A NoLogin reply
 * triggers a login, then one retry that carries the new validcode and the session cookie. A
 * refused re-login ends in LoginFailed, and a port with nothing listening ends in ErrorWithMsg.
 * Handlers record their calls in order. Result turns the asynchronous callback into a latch the
 * test waits on, and counts completions so a call that completes twice is caught.
 */
package com.renravia.cameralive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renravia.cameralive.ServerApiController;
import com.renravia.cameralive.cameraliveapp.AppTestSupport;
import com.renravia.cameralive.service.ServerAPIService.ServerAPICallback.CallbackStatus;
import com.renravia.cameralive.service.model.server.LiveRoomGetResponse;
import com.renravia.cameralive.service.model.server.base.Const;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServerAPIServiceTest extends AppTestSupport {
    /**
     * Created per test on a free port and stopped after each, so tests do not share handlers.
     */
    HttpServer server;
    /**
     * Handlers append here from the server's threads; the test reads it only after the callback
     * has come.
     */
    final List<String> calls = new ArrayList<String>();

    @After
    public void stop() {
        if (server != null)
            server.stop(0);
    }

    /**
     * Parses a URL-encoded form body into a map; pairs without an equals sign are skipped and a
     * repeated key keeps its last value, so a=1&b&a=2 gives {a=2}.
     */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Stops at end of stream, where read returns -1.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : out.toString("UTF-8").split("&")) {
            // Limit 2 keeps any equals sign inside the value.
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                map.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }

    static void reply(HttpExchange ex, String json) throws IOException {
        byte[] data = json.getBytes("UTF-8");
        // Sending the exact length first gives a fixed-length body, and closing the stream ends
        // the exchange.
        ex.sendResponseHeaders(200, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    static class Result<T> {
        /**
         * Released by the first completion; any later completion still raises count.
         */
        final CountDownLatch done = new CountDownLatch(1);
        T data;
        CallbackStatus status;
        String msg;
        int count;

        ServerAPIService.ServerAPICallback<T> callback() {
            return new ServerAPIService.ServerAPICallback<T>() {
                @Override
                public void complete(T d, CallbackStatus s, String m) {
                    data = d;
                    status = s;
                    msg = m;
                    count++;
                    done.countDown();
                }
            };
        }

        /**
         * Waits up to 20 s for the first callback, then 100 ms more so that a second, unwanted
         * completion would show in count.
         */
        void await() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
            Thread.sleep(100);
        }
    }

    @Test
    public void noLoginReplyLogsInAndRetriesWithTheSessionAndCookie() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/login.action", ex -> {
            Map<String, String> f = form(ex);
            calls.add("login");
            // The cookie set here is required back on the retried room request.
            ex.getResponseHeaders().add("Set-Cookie", "S=kept; Path=/");
            reply(ex, "u1".equals(f.get("userCode")) && "pw".equals(f.get("userPasswd"))
                    ? "{\"result\":0,\"validcode\":\"token-1\"}" : "{\"result\":2}");
        });
        server.createContext("/api/liveRoom/getLiveRoom.action", ex -> {
            Map<String, String> f = form(ex);
            calls.add("get:" + f.get("roomID"));
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            // Only a request with the token from login, the user code and the cookie succeeds; any
            // other, such as the first call, gets NoLogin.
            reply(ex, "token-1".equals(f.get("validcode")) && "u1".equals(f.get("userCode")) && "S=kept".equals(cookie)
                    ? "{\"result\":0,\"roomID\":" + f.get("roomID") + ",\"roomTitle\":\"Room A\"}"
                    : "{\"result\":" + Const.ServiceResult.NoLogin.ordinal() + "}");
        });
        server.start();
        ServerApiController api = new ServerApiController(
                new ServerAPI("http://127.0.0.1:" + server.getAddress().getPort()), "u1", "pw",
                RuntimeEnvironment.getApplication());

        Result<LiveRoomGetResponse> r = new Result<LiveRoomGetResponse>();
        api.getLiveRoom(42, r.callback());
        r.await();

        assertEquals(CallbackStatus.Success, r.status);
        assertEquals("Room A", r.data.getRoomTitle());
        assertEquals(Long.valueOf(42), r.data.getRoomID());
        assertEquals(1, r.count);
        // The first get fails with NoLogin, login follows, and the same room is fetched once more.
        assertEquals("[get:42, login, get:42]", calls.toString());
    }

    @Test
    public void aRefusedReLoginEndsInLoginFailedWithTheReply() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Login is refused, so the room request is never retried.
        server.createContext("/api/login.action", ex -> reply(ex, "{\"result\":" + Const.ServiceResult.DataNotFound.ordinal() + "}"));
        server.createContext("/api/liveRoom/getLiveRoom.action", ex -> reply(ex, "{\"result\":" + Const.ServiceResult.NoLogin.ordinal() + "}"));
        server.start();
        ServerApiController api = new ServerApiController(
                new ServerAPI("http://127.0.0.1:" + server.getAddress().getPort()), "u1", "pw", RuntimeEnvironment.getApplication());
        Result<LiveRoomGetResponse> r = new Result<LiveRoomGetResponse>();
        api.getLiveRoom(7, r.callback());
        r.await();
        assertEquals(CallbackStatus.LoginFailed, r.status);
        // The data passed with LoginFailed is the original NoLogin reply, not the login reply.
        assertEquals(Const.ServiceResult.NoLogin.ordinal(), r.data.getResult());
        assertEquals(1, r.count);
    }

    @Test
    public void refusedConnectionEndsInErrorWithMessage() throws Exception {
        int port;
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ServerApiController api = new ServerApiController(new ServerAPI("http://127.0.0.1:" + port), "u1", "pw",
                RuntimeEnvironment.getApplication());
        Result<LiveRoomGetResponse> r = new Result<LiveRoomGetResponse>();
        api.getLiveRoom(1, r.callback());
        r.await();
        assertNull(r.data);
        assertEquals(CallbackStatus.ErrorWithMsg, r.status);
        // The message is shown if the assert fails, and it must mention the refusal.
        assertTrue(r.msg, r.msg.contains("refused"));
        assertEquals(1, r.count);
    }
}
