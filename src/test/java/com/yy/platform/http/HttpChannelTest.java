/*
 * Runs the HTTP channel against a local HttpServer on a free port and checks requests, replies,
 * retries and logging. Before each test a fresh server starts and InitHttp.init points the channel
 * at it. The handler records every exchange and body, then answers with the next queued code, or
 * with a 200 echoing the body once the queue is empty. The send helper queues codes, sends through
 * the manager and idles the main looper until the shared callback stores a response or counts a
 * failure.
 */
package com.yy.platform.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.yy.platform.base.Callback;
import com.yy.platform.base.ChannelType;
import com.yy.platform.base.IBaseLog;
import com.yy.platform.base.IYYLoginLiteChannel;
import com.yy.platform.base.Response;
import com.yy.platform.base.YYLoginLiteManager;
import com.yy.platform.base.YYLoginStatus;
import com.yy.platform.base.error.HttpError;
import com.yy.platform.base.request.HttpRequest;
import com.yy.platform.base.request.Request;
import com.yy.platform.base.request.Retry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpChannelTest {
    private HttpServer server;
    private String url;
    /** Status codes the server answers with, in order (0: 200 after a pause); 200 (echoing the body) once they run out. */
    private final LinkedList<Integer> codes = new LinkedList<Integer>();
    /**
     * Synchronized because the server's handler thread adds while the test thread reads.
     */
    private final List<HttpExchange> hits = Collections.synchronizedList(new ArrayList<HttpExchange>());
    private final List<byte[]> bodies = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * Each line given to the log passed to init, as tag, space, message.
     */
    private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Written by the callback and read by tests after send returns; a test that sends twice must
     * reset what the wait loop checks.
     */
    private Response response;
    private HttpError error;
    private int fails;
    private List<YYLoginStatus> statuses;
    private boolean onMain;

    private final Callback callback = new Callback() {
        @Override
        public void onSuccess(Response r, List<YYLoginStatus> s) {
            response = r;
            // Copied, so later changes to the channel's list don't alter what a test checks.
            statuses = new ArrayList<YYLoginStatus>(s);
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onFail(ChannelType channel, Object extra, HttpError e, List<YYLoginStatus> s) {
            assertEquals(ChannelType.HTTP, channel);
            assertNull(extra);
            error = e;
            fails++;
            statuses = new ArrayList<YYLoginStatus>(s);
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; the one actually bound is read back for url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The exchange is recorded before a code is taken, so hits counts every attempt
                // whatever its answer.
                byte[] body = exchange.getRequestBody().readAllBytes();
                hits.add(exchange);
                bodies.add(body);
                Integer code;
                synchronized (codes) {
                    code = codes.poll();
                }
                // Code 0 holds the reply 500 ms, then answers as an empty queue would. Example:
                // queued 500, 0 give a 500, then a 200 echo after the pause.
                if (code != null && code == 0) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    code = null;
                }
                if (code == null) {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    // Length -1 sends the status with no body.
                    exchange.sendResponseHeaders(code, -1);
                }
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        init(url);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void init(String testUrl) {
        InitHttp.init(RuntimeEnvironment.getApplication(), testUrl, new IBaseLog() {
            @Override
            public void i(String tag, String msg) {
                logs.add(tag + " " + msg);
            }

            @Override
            public void e(String tag, String msg) {
                logs.add(tag + " " + msg);
            }
        });
    }

    /**
     * Posts "hello" to query login, with a 3000 ms timeout and header Appid set to demo.
     */
    private static Request request(Retry retry) {
        HttpRequest httpRequest = new HttpRequest("login", HttpRequest.Method.POST, 3000,
                Collections.singletonMap("Appid", "demo"));
        return new Request("hello".getBytes(StandardCharsets.UTF_8), httpRequest, retry);
    }

    /**
     * Answers are queued before sending, so even the first attempt sees them. A non-zero answer
     * from send returns at once; otherwise the main looper is idled until a response, a failure or
     * the 10 s deadline.
     */
    private int send(Retry retry, Integer... answers) {
        synchronized (codes) {
            Collections.addAll(codes, answers);
        }
        int sent = YYLoginLiteManager.getChannel(ChannelType.HTTP).send(request(retry), callback);
        long deadline = System.currentTimeMillis() + 10000;
        while (sent == 0 && response == null && fails == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return sent;
    }

    private boolean logged(String text) {
        synchronized (logs) {
            for (String line : logs) {
                // Only lines under InitHttp's tag count.
                if (line.startsWith(InitHttp.getTag() + " ") && line.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Closed before returning, so nothing listens and connecting is expected to be refused.
     */
    private static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    @Test
    public void initRegistersChannelWithTestAddressAndLogAndResetsChoice() {
        // A later init must bring the choice back to 0 and use the address given to init.
        InitHttp.useOfficialUrl();
        init(url);
        assertEquals(0, InitHttp.isSetTest());
        assertTrue(YYLoginLiteManager.getChannel(ChannelType.HTTP) instanceof HttpChannel);

        send(null);
        assertEquals(1, hits.size());
        assertTrue(logged("url: " + url + "/login"));
        assertTrue(logged("request success"));
    }

    @Test
    public void addressChoiceOverridesConstructorAddress() throws IOException {
        // init points at a closed port, so the single hit shows useTestUrl's address was used
        // instead.
        init("http://127.0.0.1:" + closedPort());
        InitHttp.useTestUrl(url);
        assertEquals(-1, InitHttp.isSetTest());
        send(null);
        assertEquals(1, hits.size());
        assertTrue(response != null);

        response = null;
        init(url);
        InitHttp.useOfficialUrl();
        assertEquals(1, InitHttp.isSetTest());
        send(null);
        // The official host is used, so the local server gets no new hit and the send fails once.
        assertTrue(logged("url: https://login-service.example/login"));
        assertEquals(1, hits.size());
        assertEquals(1, fails);
    }

    @Test
    public void sendDeliversRequestAndReplyOnMainThread() {
        assertEquals(0, send(new Retry(1)));

        HttpExchange hit = hits.get(0);
        assertEquals("POST", hit.getRequestMethod());
        assertEquals("/login", hit.getRequestURI().getPath());
        assertEquals("demo", hit.getRequestHeaders().getFirst("Appid"));
        // The channel adds ProtoType and TraceId headers; the reply's trace id must match the
        // header sent.
        assertEquals("http", hit.getRequestHeaders().getFirst("ProtoType"));
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), bodies.get(0));

        assertTrue(onMain);
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), response.getResponseData());
        assertEquals(ChannelType.HTTP, response.getChannelType());
        assertEquals(hit.getRequestHeaders().getFirst("TraceId"), response.getTraceId());
        assertTrue(response.getRequestId() > 0);
        assertEquals(1, statuses.size());
        assertTrue(statuses.get(0).isSuccess);
        assertEquals(0, fails);
    }

    @Test
    public void badCallIsRefused() {
        IYYLoginLiteChannel channel = YYLoginLiteManager.getChannel(ChannelType.HTTP);
        HttpRequest httpRequest = new HttpRequest("login", HttpRequest.Method.POST, 3000, null);
        // Null request, null callback and a missing HttpRequest each give -1; after idling, no
        // callback ran and nothing reached the server.
        assertEquals(-1, channel.send(null, callback));
        assertEquals(-1, channel.send(new Request(new byte[0], httpRequest, null), null));
        assertEquals(-1, channel.send(new Request(new byte[0], null, null), callback));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(logged("request or callback maybe is null"));
        assertTrue(hits.isEmpty());
        assertNull(response);
        assertEquals(0, fails);
    }

    @Test
    public void retryableFailureIsTriedAgainThenReportedOnce() {
        // Two attempts, both 500, then one onFail carrying the last code and one status per
        // attempt.
        send(new Retry(2), 500, 500);
        assertEquals(2, hits.size());
        assertEquals(1, fails);
        assertTrue(onMain);
        assertEquals(500, error.mErrCode);
        assertEquals(2, statuses.size());
        assertFalse(statuses.get(1).isSuccess);
        assertEquals(500, statuses.get(1).code);
    }

    @Test
    public void attemptCountFollowsRetry() {
        Retry[] retries = {null, new Retry(0), new Retry(5)};
        // Expected attempts: one for null and for 0, three for 5 even though five 503s are queued.
        int[] attempts = {1, 1, 3};
        for (int i = 0; i < retries.length; i++) {
            hits.clear();
            // The send loop stops once fails is non-zero, so it is reset; leftover 503s are
            // cleared so they don't answer the next round.
            fails = 0;
            send(retries[i], 503, 503, 503, 503, 503);
            synchronized (codes) {
                codes.clear();
            }
            assertEquals(attempts[i], hits.size());
            assertEquals(attempts[i], statuses.size());
            assertEquals(1, fails);
        }
    }

    @Test
    public void failedAttemptThenSuccess() {
        // One 502, then the echo 200: first status failed, second succeeded, no failure reported.
        send(new Retry(3), 502);
        assertEquals(2, hits.size());
        assertEquals(0, fails);
        assertEquals(2, statuses.size());
        assertFalse(statuses.get(0).isSuccess);
        assertTrue(statuses.get(1).isSuccess);
    }

    @Test
    public void sendWhileAnotherRunsKeepsItsStatuses() throws InterruptedException {
        synchronized (codes) {
            Collections.addAll(codes, 500, 0);
        }
        YYLoginLiteManager.getChannel(ChannelType.HTTP).send(request(new Retry(2)), callback);
        // Waits up to about 5 s for the second attempt to arrive, so the next send starts while
        // that reply is held.
        for (int i = 0; hits.size() < 2 && i < 500; i++) {
            Thread.sleep(10);
        }
        // Queues nothing; the callback ending the wait must still carry the first request's two
        // statuses, 500 then success.
        send(null);
        assertEquals(2, statuses.size());
        assertEquals(500, statuses.get(0).code);
        assertTrue(statuses.get(1).isSuccess);
    }

    @Test
    public void unreadableReplyIsNotTriedAgain() {
        // A 400 ends the request after one attempt though Retry(3) would allow more.
        send(new Retry(3), 400, 400, 400);
        assertEquals(1, hits.size());
        assertEquals(1, fails);
        assertEquals(400, error.mErrCode);
        assertEquals(1, statuses.size());
        assertEquals(400, statuses.get(0).code);
    }

    @Test
    public void connectionRefusedIsCodeMinusOne() throws IOException {
        init("http://127.0.0.1:" + closedPort());
        // A refused connection is code -1 and is retried: Retry(2) gives two statuses.
        send(new Retry(2));
        assertEquals(1, fails);
        assertEquals(-1, error.mErrCode);
        assertEquals(2, statuses.size());
        assertEquals(-1, statuses.get(0).code);
    }

    @Test
    public void silentServerFailsAfterTimeout() throws IOException {
        // Accepts connections but never answers, so the failure should come only after the 3000 ms
        // timeout; closed after the wait.
        ServerSocket silent = new ServerSocket(0);
        init("http://127.0.0.1:" + silent.getLocalPort());
        send(null);
        silent.close();
        assertEquals(1, fails);
        assertEquals(-1, error.mErrCode);
    }

    @Test
    public void answersTheManager() {
        IYYLoginLiteChannel channel = YYLoginLiteManager.getChannel(ChannelType.HTTP);
        assertEquals(ChannelType.HTTP, channel.getChannelType());
        assertEquals(-1, channel.getServerTimeStampDiff());
        assertEquals(0, channel.getNetOptimizeSwitch());
        // Only -1 and 401 are expected to switch channel; 400 and 200 are not.
        assertTrue(channel.isChangeChannel(-1));
        assertTrue(channel.isChangeChannel(401));
        assertFalse(channel.isChangeChannel(400));
        assertFalse(channel.isChangeChannel(200));
    }
}
