/*
 * Runs NetClient against a MockWebServer inside Robolectric. The first test checks the whole
 * request path: GET query and POST form parameters, the platform and versionCode headers, JSON
 * parsed into a model, error bodies turned into an ErrorModel with a toast, and cookies kept
 * across client instances. The second test covers HTTP errors, timeouts, refused connections, a
 * missing response interceptor and rejected argument types. Callbacks add their results to a list,
 * and await drains the main looper until one arrives.
 */
package com.dalvatra.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.MainLooper;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.net.enums.NetRequestEnum;
import com.dalvatra.lib.net.model.ErrorModel;
import com.dalvatra.lib.net.model.HttpInterface;
import com.dalvatra.lib.net.request.RequestParams;
import com.dalvatra.lib.net.response.BaseRawResponse;
import com.dalvatra.lib.net.response.BaseResponse;
import com.dalvatra.lib.update.IResponseInterceptor;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class NetClientTest {
    /**
     * As a rule, the server is started before each test and shut down after it.
     */
    @Rule
    public MockWebServer server = new MockWebServer();
    /**
     * Callbacks append here, and await takes the oldest entry, so each request uses up exactly one
     * result.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Shared by every request, so each test sends k=1.
     */
    private final RequestParams params = new RequestParams();

    public static class Model {
        String name;
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ILogger.init(app);
        Utils.init(app);
        params.put("k", 1);
        init(server.url("").toString().replaceAll("/$", ""), 20000);
    }

    private static void init(String host, long timeOut) {
        // Calling init again replaces the client, which the tests use to change host or timeout
        // mid-test. The interceptor is therefore set again after every init.
        NetClient.getInstance().init(NetClient.Builder.newBuilder().hostUrl(host).timeOut(timeOut));
        NetClient.getInstance().setmInterceptor(new IResponseInterceptor());
    }

    private static HttpInterface api(final NetRequestEnum method, final String url) {
        return new HttpInterface() {
            public NetRequestEnum getRequestMethod() { return method; }
            public String getUrl() { return url; }
            // false makes getUrl relative to the configured host.
            public boolean isFullUrl() { return false; }
        };
    }

    private Object request(NetRequestEnum method) throws Exception {
        NetClient.request(api(method, "/api"), params, new BaseResponse<Model>() {
            protected void onSuccess(Model model) { results.add(model.name); }
            // An ErrorModel is recorded in preference to the throwable, so server-declared errors
            // and transport failures can be told apart by type.
            protected void onFailed(ErrorModel error, Throwable t) { results.add(error != null ? error : t); }
        });
        return await();
    }

    private Object await() throws Exception {
        MainLooper.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void requestsReachServerParseAndKeepCookies() throws Exception {
        // A Max-Age of 3600 s keeps the cookie alive for the whole test, so later requests send it
        // back.
        server.enqueue(new MockResponse().setBody("{\"name\":\"a\"}").addHeader("Set-Cookie", "sid=7; Max-Age=3600"));
        assertEquals("a", request(NetRequestEnum.GET));
        RecordedRequest get = server.takeRequest();
        // For a GET, the parameters travel in the query string.
        assertEquals("GET /api?k=1", get.getMethod() + " " + get.getPath());
        assertEquals("android", get.getHeader("platform"));
        assertEquals("1", get.getHeader("versionCode"));

        // A 200 response whose body carries errorCode and errorMsg ends in onFailed, not
        // onSuccess.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":3,\"errorMsg\":\"bad\"}"));
        ErrorModel error = (ErrorModel) request(NetRequestEnum.POST);
        // Concatenation lets one assertion check both fields: 3 and bad give 3bad.
        assertEquals(3 + "bad", error.getErrorCode() + error.getErrorMsg());
        // The server's error message is shown as a toast.
        assertEquals("bad", ShadowToast.getTextOfLatestToast());
        RecordedRequest post = server.takeRequest();
        // For a POST, the same parameters go in a form body, and the path has no query.
        assertEquals("POST k=1", post.getMethod() + " " + post.getBody().readUtf8());
        // Only the name=value pair comes back; the Max-Age attribute is not sent.
        assertEquals("sid=7", post.getHeader("Cookie"));

        // a new client has a new jar over the same preferences
        init(server.url("").toString().replaceAll("/$", ""), 20000);
        // A 202 with a plain-text body goes through RawRequest, whose onOrigin sees the untouched
        // status and body: 202 and raw give 202raw.
        server.enqueue(new MockResponse().setResponseCode(202).setBody("raw"));
        // RawRequest accepts null parameters.
        NetClient.RawRequest.request(api(NetRequestEnum.GET, "/raw"), null, new BaseRawResponse<String>() {
            protected void onOrigin(Response<String> response) { results.add(response.code() + response.body()); }
            protected void onSuccess(String response) { }
            protected void onFailed(ErrorModel error, Throwable t) { }
        });
        assertEquals("202raw", await());
        // The cookie reaches the server from a client built after it was set.
        assertEquals("sid=7", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void failuresEndInOnFailedWithTheirToast() throws Exception {
        // A 503 reaches onFailed as a throwable, and the toast includes the status code.
        server.enqueue(new MockResponse().setResponseCode(503));
        assertTrue(request(NetRequestEnum.GET) instanceof Throwable);
        assertEquals("服务器错误（503）", ShadowToast.getTextOfLatestToast());

        // NO_RESPONSE holds the connection open without replying, so the 300 ms timeout set next
        // gives the timeout toast. Queuing it before init is fine, because init does not touch the
        // server.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        init(server.url("").toString().replaceAll("/$", ""), 300);
        assertTrue(request(NetRequestEnum.GET) instanceof Throwable);
        assertEquals("网络连接超时", ShadowToast.getTextOfLatestToast());

        // Port 0 picks a free port. Closing the socket at once leaves a port that nothing listens
        // on, so the connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        init("http://127.0.0.1:" + closed.getLocalPort(), 20000);
        assertTrue(request(NetRequestEnum.POST) instanceof Throwable);
        // Each failure cause gets its own toast: status code, timeout, or no connection.
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());

        // without a response interceptor neither kind of response can parse the body, and says so
        init(server.url("").toString().replaceAll("/$", ""), 20000);
        // Cleared after init, because init installs an interceptor.
        NetClient.getInstance().setmInterceptor(null);
        server.enqueue(new MockResponse().setBody("{\"name\":\"a\"}"));
        assertTrue(request(NetRequestEnum.GET) instanceof Throwable);
        server.enqueue(new MockResponse().setBody("{\"name\":\"a\"}"));
        // The raw path fails in the same way without an interceptor, even though the body is valid
        // JSON.
        NetClient.RawRequest.request(api(NetRequestEnum.GET, "/raw"), null, new BaseRawResponse<Model>() {
            protected void onSuccess(Model model) { results.add(model); }
            protected void onFailed(ErrorModel error, Throwable t) { results.add(t); }
        });
        assertTrue(await() instanceof Throwable);

        // A parameter object that NetClient cannot encode is rejected before any request is sent.
        assertThrows(IllegalArgumentException.class, () -> NetClient.getObservable(api(NetRequestEnum.GET, "/api"), new Object()));
        // PUT has no request mapping and throws.
        assertThrows(UnsupportedOperationException.class, () -> NetClient.getObservable(api(NetRequestEnum.PUT, "/api"), params));
    }
}
