/*
 * Uses the library as an app would, inside Robolectric. It initialises Utils and ILogger, writes
 * and reads the disk cache, then sends one GET through NetClient to a MockWebServer and waits for
 * the parsed reply. The order matters: Utils.init supplies the application that the other helpers
 * read. The response interceptor is set before the request because NetClientTest shows that bodies
 * do not parse without one.
 */
package com.dalvatra.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.net.NetClient;
import com.dalvatra.lib.net.enums.NetRequestEnum;
import com.dalvatra.lib.net.model.ErrorModel;
import com.dalvatra.lib.net.model.HttpInterface;
import com.dalvatra.lib.net.response.BaseResponse;
import com.dalvatra.lib.util.DeviceUtil;
import com.dalvatra.lib.util.DiskCacheUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The library as an app calls it, inside Robolectric. Run: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The text field has the same name as the key in the queued JSON body, and that match is how
     * onSuccess receives the server's words.
     */
    static class Greeting {
        String text;
    }

    @Test
    public void example() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        ILogger.init(app);
        ILogger.getLogger(ILogger.UTIL_MODULE).info("library ready");
        System.out.println("device id: " + DeviceUtil.getUniqueId());

        DiskCacheUtil.getInstance().putString("greeting", "hello from the disk cache");
        System.out.println(DiskCacheUtil.getInstance().getString("greeting"));

        MockWebServer server = new MockWebServer();
        // The body is queued before start, so the first request to reach the server gets it.
        server.enqueue(new MockResponse().setBody("{\"text\":\"hello from the server\"}"));
        server.start();
        // hostUrl ends in a slash, and the relative url greeting is resolved against it.
        NetClient.getInstance().init(NetClient.Builder.newBuilder().hostUrl(server.url("/").toString()));
        NetClient.getInstance().setmInterceptor(new com.dalvatra.lib.update.IResponseInterceptor());
        // A one-element array lets the anonymous callback store a result that the waiting loop can
        // read.
        final String[] answer = new String[1];
        NetClient.request(new HttpInterface() {
            public NetRequestEnum getRequestMethod() { return NetRequestEnum.GET; }
            public String getUrl() { return "greeting"; }
            public boolean isFullUrl() { return false; }
        }, Collections.singletonMap("lang", "zh"), new BaseResponse<Greeting>() {
            protected void onSuccess(Greeting greeting) { answer[0] = greeting.text; }
            protected void onFailed(ErrorModel errorModel, Throwable t) { answer[0] = "failed: " + t; }
        });
        // Callbacks are posted to the main looper, which Robolectric runs only when it is idled.
        // The loop therefore drains it every 10 ms, for at most 500 rounds, or about 5 s.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Prints the recorded path next to either the parsed text or the failure message.
        System.out.println(server.takeRequest().getPath() + " -> " + answer[0]);
        server.shutdown();
    }
}
