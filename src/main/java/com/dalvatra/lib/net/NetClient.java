/*
 * Keeps one shared instance that init configures from a Builder, building a Retrofit WebApi.
 * Static helpers then issue GET or POST calls whose String or raw Response results are subscribed
 * on the io scheduler and delivered on the Android main thread. Relative paths are prefixed by
 * getBaseUrl, which prefers a host from an optional VolatileHttpCallBack over the configured base.
 * Downloads use a separate FileApi client, built lazily, that resumes from a byte offset through a
 * Range header. init must run before any request, since webApi and baseUrl stay null until then.
 */
package com.dalvatra.lib.net;

import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.net.callback.IResponseInterceptor;
import com.dalvatra.lib.net.callback.ResponseInterceptor;
import com.dalvatra.lib.net.cookie.ClearableCookieJar;
import com.dalvatra.lib.net.cookie.PersistentCookieJar;
import com.dalvatra.lib.net.cookie.cache.SetCookieCache;
import com.dalvatra.lib.net.cookie.persistence.SharedPrefsCookiePersistor;
import com.dalvatra.lib.net.enums.NetRequestEnum;
import com.dalvatra.lib.net.interceptor.BasicHeaderInterceptor;
import com.dalvatra.lib.net.interceptor.DownloadInterceptor;
import com.dalvatra.lib.net.interceptor.LoggingInterceptor;
import com.dalvatra.lib.net.model.FileDownloadModel;
import com.dalvatra.lib.net.model.HttpInterface;
import com.dalvatra.lib.net.response.BaseRawResponse;
import com.dalvatra.lib.net.response.BaseResponse;
import com.dalvatra.lib.net.response.DownLoadResponse;
import com.dalvatra.lib.net.response.IBaseResponse;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 网络控制类
 */
public final class NetClient {
    /**
     * Created on the first getInstance call; the private constructor leaves getInstance as the
     * only way to obtain the instance.
     */
    private static NetClient instance;
    /**
     * Null until init; every static request helper reaches it through getWebApi.
     */
    private WebApi webApi;
    /**
     * Built on the first download and then reused, so later init calls do not change its timeout
     * or base URL.
     */
    private FileApi fileApi;

    /**
     * 超时时间（毫秒）
     */
    private long timeOut = DEFAULT;
    /**
     * The base set by init; getBaseUrl may replace it on each lookup.
     */
    private String baseUrl;

    /**
     * 20000 ms, the default shared by this class and Builder.
     */
    private static final int DEFAULT = 20000;

    private ClearableCookieJar cookieJar;
    private Builder.VolatileHttpCallBack volatileCallback;
    private ResponseInterceptor interceptor;
    private IResponseInterceptor mInterceptor;

    private NetClient() {
    }

    public static NetClient getInstance() {
        if (instance == null) {
            instance = new NetClient();
        }
        return instance;
    }

    public static WebApi getWebApi() {
        return getInstance().webApi;
    }

    public ResponseInterceptor getInterceptor() {
        return interceptor;
    }

    public void setInterceptor(ResponseInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public IResponseInterceptor getmInterceptor() {
        return mInterceptor;
    }

    public void setmInterceptor(IResponseInterceptor mInterceptor) {
        this.mInterceptor = mInterceptor;
    }

    /**
     * 初始化网络请求，需在发起请求前调用
     *
     * @param builder 建造者模式的配置参数
     */
    public void init(Builder builder) {
        // Each call overwrites these fields and rebuilds webApi, so calling init again replaces
        // the previous configuration for later requests.
        timeOut = builder.timeOut;
        baseUrl = builder.hostUrl;
        volatileCallback = builder.volatileCallback;
        // Without a jar from the builder, a PersistentCookieJar is used, backed by a
        // SetCookieCache and a SharedPrefsCookiePersistor on the application context from
        // Utils.getApp().
        if (builder.cookieJar == null) {
            cookieJar = new PersistentCookieJar(new SetCookieCache(),
                    new SharedPrefsCookiePersistor(Utils.getApp().getApplicationContext()));
        } else {
            cookieJar = builder.cookieJar;
        }
        // Starts from the builder's own OkHttp builder, so interceptors added through
        // Builder.interceptor and networkInterceptor come before the ones appended below; the
        // single timeOut applies to read, connect and write.
        OkHttpClient.Builder httpBuilder = builder.getOKHttpBuilder()
                .readTimeout(timeOut, TimeUnit.MILLISECONDS)
                .connectTimeout(timeOut, TimeUnit.MILLISECONDS)
                .writeTimeout(timeOut, TimeUnit.MILLISECONDS)
                .cookieJar(cookieJar);
        LoggingInterceptor logInterceptor = new LoggingInterceptor();
        logInterceptor.setLevel(builder.logLevel);
        // Registered as a network interceptor, so OkHttp runs it for each network call, including
        // redirects, after all application interceptors such as the logger.
        httpBuilder.addNetworkInterceptor(new BasicHeaderInterceptor());
        httpBuilder.addInterceptor(logInterceptor);
        OkHttpClient client = httpBuilder.build();
        // Retrofit uses the first converter that accepts a type, so Scalars handles the String
        // results that every WebApi method returns, while Gson handles other types such as a
        // non-String @Body object.
        webApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(WebApi.class);
    }

    /**
     * Changes only the jar used by clear and getCookies; the OkHttp client built in init keeps the
     * jar it was given.
     */
    public void setCookieJar(ClearableCookieJar cookieJar) {
        this.cookieJar = cookieJar;
    }

    private FileApi getFileApi() {
        // The download client has none of the Builder's interceptors and no cookie jar; it logs at
        // HEADERS level and adds DownloadInterceptor as a network interceptor.
        LoggingInterceptor logInterceptor = new LoggingInterceptor();
        logInterceptor.setLevel(LoggingInterceptor.Level.HEADERS);
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(timeOut, TimeUnit.MILLISECONDS)
                .connectTimeout(timeOut, TimeUnit.MILLISECONDS)
                .writeTimeout(timeOut, TimeUnit.MILLISECONDS)
                .addInterceptor(logInterceptor)
                .addNetworkInterceptor(new DownloadInterceptor())
                .build();
        // No Gson converter is needed, because Retrofit returns a ResponseBody result without
        // conversion. baseUrl is the init value rather than getBaseUrl; Retrofit rejects a null
        // base, so init must have run before the first download.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(FileApi.class);
    }

    /**
     * 带url格式化参数的请求
     *
     * @param httpInterface 设置请求类
     * @param params        参数
     * @param urlParams     用于格式化url的参数
     * @return 封装Observable
     */
    public static Observable<String> getObservable(HttpInterface httpInterface, Map<String, String> params, Object... urlParams) {
        // urlParams fill the format specifiers in the interface URL before the base is added; for
        // example, "user/%s/info" with "42" becomes "user/42/info".
        String url = String.format(Locale.getDefault(), httpInterface.getUrl(), urlParams);
        return getObservable(getFullUrl(url, httpInterface.isFullUrl()), httpInterface.getRequestMethod(), params);
    }

    public static Observable<String> getObservable(HttpInterface httpInterface, Map<String, String> params) {
        // No format step here, so the interface URL is used as written.
        return getObservable(getFullUrl(httpInterface), httpInterface.getRequestMethod(), params);
    }

    public static Observable<String> getObservable(HttpInterface httpInterface, Object body) {
        return getObservable(getFullUrl(httpInterface), httpInterface.getRequestMethod(), body);
    }

    /**
     * @param url         请求地址
     * @param requestEnum 请求方式，仅支持get/post
     * @param params      不支持自定义参数
     * @return rx可监听对象
     */
    public static Observable<String> getObservable(String url, NetRequestEnum requestEnum, Map<String, String> params) {
        // A null map selects the WebApi method without a map, because Retrofit rejects a null
        // @QueryMap or @FieldMap; a null requestEnum throws NullPointerException at the switch.
        switch (requestEnum) {
            case GET:
                if (params != null) {
                    return getWebApi().executeGet(url, params);
                } else {
                    return getWebApi().executeGet(url);
                }
            case POST:
                if (params != null) {
                    return getWebApi().executePost(url, params);
                } else {
                    return getWebApi().executePost(url);
                }
        }
        // Reached for every enum value other than GET and POST.
        throw new UnsupportedOperationException("only support get/post request!");
    }

    /**
     * @param url         请求地址
     * @param requestEnum 请求方式，仅支持post
     * @param body        仅支持使用post方式自定义参数
     * @return rx可监听对象
     */
    public static Observable<String> getObservable(String url, NetRequestEnum requestEnum, Object body) {
        // A String body is written as plain text by the scalars converter, and any other object is
        // written as JSON by Gson.
        if (requestEnum != NetRequestEnum.POST) {
            throw new IllegalArgumentException("custom body request only support post");
        }
        return getWebApi().executePost(url, body);
    }

    public static <T> Subscription request(HttpInterface httpInterface, Map<String, String> params, BaseResponse<T> response, Object... urlParams) {
        // The interface is attached before postRequest subscribes, so it is already set when the
        // request starts.
        response.setHttpInterface(httpInterface);
        return postRequest(getObservable(httpInterface, params, urlParams), response);
    }

    public static <T> Subscription request(HttpInterface httpInterface, Map<String, String> params, BaseResponse<T> response) {
        response.setHttpInterface(httpInterface);
        return postRequest(getObservable(httpInterface, params), response);
    }

    public static <T> Subscription requestWithBody(HttpInterface httpInterface, Object body, BaseResponse<T> response) {
        response.setHttpInterface(httpInterface);
        return postRequest(getObservable(httpInterface, body), response);
    }

    /**
     * Passes the observable to the response before subscribing. Network work then runs on the io
     * scheduler, and the response's subscriber receives results on the main thread; the returned
     * Subscription lets the caller cancel.
     */
    public static <T, SubscriberModel> Subscription postRequest(Observable<SubscriberModel> observable, IBaseResponse<T, SubscriberModel> response) {
        response.setRequest(observable);
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response.createSubscriber());
    }

    public static Subscription download(String url, DownLoadResponse response) {
        return download(url, response, null);
    }

    public static Subscription download(String url, DownLoadResponse response, FileDownloadModel fileDownloadModel) {
        // The header asks for bytes from the offset onward; for example, 1024 completed bytes
        // gives "bytes=1024-", and with no model it is "bytes=0-", the whole file.
        String rangeHeader = "bytes=";
        long completedSize = 0L;
        if (fileDownloadModel != null) {
            completedSize = fileDownloadModel.getCompletedSize();
        }
        rangeHeader += String.format(Locale.getDefault(), "%d-", completedSize);
        if (getInstance().fileApi == null) {
            getInstance().fileApi = getInstance().getFileApi();
        }
        // saveToFile runs inside map, after subscribeOn(io) and before observeOn, so writing the
        // file happens on the io thread; response is also the subscriber and receives the File on
        // the main thread.
        return getInstance().fileApi.download(rangeHeader, url)
                .subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, File>() {
                    @Override
                    public File call(ResponseBody responseBody) {
                        return response.saveToFile(responseBody);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response);
    }

    public void clear() {
        // Clears whichever jar is held now, which is the setCookieJar one if that was called after
        // init; it throws NullPointerException if neither init nor setCookieJar has run.
        cookieJar.clear();
    }

    /**
     * Always treats the path as relative and prefixes the current base.
     */
    public static String getFullUrl(String shortUrl) {
        return getFullUrl(shortUrl, false);
    }

    private static String getFullUrl(String shortUrl, boolean fullUrl) {
        if (fullUrl) {
            return shortUrl;
        }
        // Plain concatenation with no slash handling: a base ending in "api/" plus "user" gives
        // "...api/user", but a base ending in "api" gives "...apiuser".
        return String.format("%s%s", getInstance().getBaseUrl(), shortUrl);
    }

    public static String getFullUrl(HttpInterface httpInterface) {
        return getFullUrl(httpInterface.getUrl(), httpInterface.isFullUrl());
    }

    public List<Cookie> getCookies(HttpUrl httpUrl) {
        return cookieJar.loadForRequest(httpUrl);
    }

    public String getBaseUrl() {
        // Checked on every relative URL, so the host can change between requests without calling
        // init again. getHostUrl is called twice, and an empty or null result falls back to
        // baseUrl.
        if (volatileCallback != null && !TextUtils.isEmpty(volatileCallback.getHostUrl())) {
            String url = volatileCallback.getHostUrl();
            return TextUtils.isEmpty(url) ? baseUrl : url;
        } else {
            return baseUrl;
        }
    }

    /**
     * Collects the settings init reads. The defaults are a 20000 ms timeout, BODY log level and no
     * cookie jar. hostUrl has no default, and Retrofit requires a non-null base ending in "/".
     */
    public static class Builder {
        private String hostUrl;
        private long timeOut = DEFAULT;
        private VolatileHttpCallBack volatileCallback;
        private LoggingInterceptor.Level logLevel = LoggingInterceptor.Level.BODY;
        private ClearableCookieJar cookieJar;
        /**
         * OKHttp模型管理，初始化
         */
        private OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

        /**
         * Package-private, so code outside this package obtains one through newBuilder.
         */
        Builder() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder hostUrl(String hostUrl) {
            this.hostUrl = hostUrl;
            return this;
        }

        public Builder timeOut(long millisecond) {
            this.timeOut = millisecond;
            return this;
        }

        /**
         * 设置日志级别
         *
         * @param level 等级
         */
        public Builder logLevel(LoggingInterceptor.Level level) {
            this.logLevel = level;
            return this;
        }

        /**
         * Added at once to the shared OkHttp builder, so it runs before the logging interceptor
         * that init appends later.
         */
        public Builder interceptor(Interceptor interceptor) {
            httpBuilder.addInterceptor(interceptor);
            return this;
        }

        public Builder networkInterceptor(Interceptor interceptor) {
            httpBuilder.addNetworkInterceptor(interceptor);
            return this;
        }

        public Builder volatileHttpCallBack(VolatileHttpCallBack callBack) {
            volatileCallback = callBack;
            return this;
        }

        public Builder cookieJar(ClearableCookieJar cookieJar) {
            this.cookieJar = cookieJar;
            return this;
        }

        /**
         * Returns the same OkHttp builder that init extends, so settings made here are kept unless
         * init sets them too, which it always does for the timeouts and cookie jar.
         */
        public OkHttpClient.Builder getOKHttpBuilder() {
            return httpBuilder;
        }

        /**
         * Asked for a host on every getBaseUrl call, which lets the target host change at runtime.
         */
        public interface VolatileHttpCallBack {
            String getHostUrl();
        }
    }

    /**
     * Mirrors the outer helpers but calls the Raw WebApi methods, whose Retrofit Response<String>
     * carries the status code and headers along with the body. It reuses the outer getFullUrl and
     * getWebApi.
     */
    public static class RawRequest {

        /**
         * 带url格式化参数的请求
         *
         * @param httpInterface 设置请求类
         * @param params        参数
         * @param urlParams     用于格式化url的参数
         * @return 封装Observable
         */
        public static Observable<Response<String>> getObservable(HttpInterface httpInterface, Map<String, String> params, Object... urlParams) {
            String url = String.format(Locale.getDefault(), httpInterface.getUrl(), urlParams);
            String fullUrl = getFullUrl(url, httpInterface.isFullUrl());
            return getObservable(fullUrl, httpInterface.getRequestMethod(), params);
        }

        public static Observable<Response<String>> getObservable(HttpInterface httpInterface, Map<String, String> params) {
            return getObservable(getFullUrl(httpInterface), httpInterface.getRequestMethod(), params);
        }

        public static Observable<Response<String>> getObservable(HttpInterface httpInterface, Object body) {
            return getObservable(getFullUrl(httpInterface), httpInterface.getRequestMethod(), body);
        }

        /**
         * @param url         请求地址
         * @param requestEnum 请求方式，仅支持get/post
         * @param params      不支持自定义参数
         * @return rx可监听对象
         */
        public static Observable<Response<String>> getObservable(String url, NetRequestEnum requestEnum, Map<String, String> params) {
            // Same rules as the outer version: a null map picks the variant without a map, and
            // anything other than GET or POST throws.
            switch (requestEnum) {
                case GET:
                    if (params != null) {
                        return getWebApi().executeGetRaw(url, params);
                    } else {
                        return getWebApi().executeGetRaw(url);
                    }
                case POST:
                    if (params != null) {
                        return getWebApi().executePostRaw(url, params);
                    } else {
                        return getWebApi().executePostRaw(url);
                    }
            }
            throw new UnsupportedOperationException("only support get/post request!");
        }

        /**
         * @param url         请求地址
         * @param requestEnum 请求方式，仅支持post
         * @param body        仅支持使用post方式自定义参数
         * @return rx可监听对象
         */
        public static Observable<Response<String>> getObservable(String url, NetRequestEnum requestEnum, Object body) {
            if (requestEnum != NetRequestEnum.POST) {
                throw new IllegalArgumentException("custom body request only support post");
            }
            return getWebApi().executePostRaw(url, body);
        }

        public static <T> Subscription request(HttpInterface httpInterface, Map<String, String> params,
                                               BaseRawResponse<T> rawResponse, Object... urlParams) {
            rawResponse.setHttpInterface(httpInterface);
            return postRequest(getObservable(httpInterface, params, urlParams), rawResponse);
        }

        public static <T> Subscription request(HttpInterface httpInterface, Map<String, String> params, BaseRawResponse<T> rawResponse) {
            rawResponse.setHttpInterface(httpInterface);
            return postRequest(getObservable(httpInterface, params), rawResponse);
        }

        public static <T> Subscription requestWithBody(HttpInterface httpInterface, Object body, BaseRawResponse<T> response) {
            response.setHttpInterface(httpInterface);
            return postRequest(getObservable(httpInterface, body), response);
        }

        /**
         * Takes only a BaseRawResponse with a Response<String> observable, using the same
         * scheduling as the outer postRequest.
         */
        public static <T> Subscription postRequest(Observable<Response<String>> observable, BaseRawResponse<T> response) {
            response.setRequest(observable);
            return observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response.createSubscriber());
        }

    }
}
