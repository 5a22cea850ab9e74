/*
 * Sends one request through the HTTP channel that InitHttp.init registers, using the url, query,
 * data and retry system properties, and prints the outcome. The log handed to init writes info and
 * error lines to standard output. Either callback prints the reply or error and each attempt's
 * status, then sets done. The test idles the Robolectric main looper until done is set, so the
 * callbacks posted there get run.
 */
package com.yy.platform.http;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.platform.base.Callback;
import com.yy.platform.base.ChannelType;
import com.yy.platform.base.IBaseLog;
import com.yy.platform.base.Response;
import com.yy.platform.base.YYLoginLiteManager;
import com.yy.platform.base.YYLoginStatus;
import com.yy.platform.base.error.HttpError;
import com.yy.platform.base.request.HttpRequest;
import com.yy.platform.base.request.Request;
import com.yy.platform.base.request.Retry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The host's part: init the channel, send once through it, print the result.
 * mvn -q test -Dtest=HttpChannelExample -Durl=http://127.0.0.1:8090 -Dquery=login -Ddata=hello -Dretry=2
 */
@RunWith(RobolectricTestRunner.class)
public class HttpChannelExample {
    /**
     * Set by print on both callback paths; the wait loop reads it to stop early.
     */
    private volatile boolean done;

    @Test
    public void sendOnce() {
        InitHttp.init(RuntimeEnvironment.getApplication(), System.getProperty("url"), new IBaseLog() {
            @Override
            public void i(String tag, String msg) {
                System.out.println(tag + ": " + msg);
            }

            @Override
            public void e(String tag, String msg) {
                System.out.println(tag + ": " + msg);
            }
        });
        // 3000 is the request's timeout; null means no extra headers.
        HttpRequest httpRequest = new HttpRequest(System.getProperty("query"), HttpRequest.Method.POST, 3000, null);
        // Without -Ddata the body is empty and without -Dretry the count is 1; a retry value that
        // is not an integer makes parseInt throw before anything is sent.
        Request request = new Request(System.getProperty("data", "").getBytes(StandardCharsets.UTF_8), httpRequest,
                new Retry(Integer.parseInt(System.getProperty("retry", "1"))));
        int sent = YYLoginLiteManager.getChannel(ChannelType.HTTP).send(request, new Callback() {
            @Override
            public void onSuccess(Response response, List<YYLoginStatus> statuses) {
                System.out.println("success: " + new String(response.getResponseData(), StandardCharsets.UTF_8)
                        + " (request id " + response.getRequestId() + ", trace id " + response.getTraceId() + ")");
                print(statuses);
            }

            @Override
            public void onFail(ChannelType channel, Object extra, HttpError error, List<YYLoginStatus> statuses) {
                System.out.println("fail: code " + error.mErrCode + ", " + error.mErrDesc);
                print(statuses);
            }
        });
        System.out.println("send answered " + sent);
        long deadline = System.currentTimeMillis() + 30000;
        // Waits only when send answered 0, since a refused send (-1 in the tests) posts no
        // callback; it gives up after 30 s even if no callback came.
        while (sent == 0 && !done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    private void print(List<YYLoginStatus> statuses) {
        for (YYLoginStatus status : statuses) {
            System.out.println("status: success " + status.isSuccess + ", code " + status.code + ", message "
                    + status.message + ", " + (status.endTime - status.startTime) + " ms");
        }
        done = true;
    }
}
