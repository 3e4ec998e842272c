/*
 * Holds the shared state and callbacks for one HTTP call: the request Observable, the showToast
 * flag, the HttpInterface used in logs, and responseCode. responseCode starts at NONE and is
 * updated by the subscriber a subclass builds in createSubscriber. Results reach the subclass
 * through onSuccess or onFailed, called either from dealWithJsonBody or through the public
 * delegate methods. parse turns a body into the model type read from the subclass's generic
 * superclass. debugThrowable logs a failure and picks a toast message from the error's class name
 * or HTTP status.
 */
package com.dalvatra.lib.net.response;

import androidx.annotation.Nullable;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.net.NetClient;
import com.dalvatra.lib.net.R;
import com.dalvatra.lib.net.callback.IResponseInterceptor;
import com.dalvatra.lib.net.model.ErrorModel;
import com.dalvatra.lib.net.model.HttpInterface;
import com.dalvatra.lib.util.ParserUtil;
import com.dalvatra.lib.util.ToastUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Locale;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

public abstract class IBaseResponse<Model, SubscriberModel> {
    /**
     * Static, so every construction overwrites it and all instances share the name of the most
     * recently built one.
     */
    protected static String TAG;
    protected HttpInterface httpInterface;
    protected static final int SUCCESS = 1;
    protected static final int FAILED = 2;
    protected static final int NONE = 3;
    protected int responseCode;//responseCode =1 success,=2 failed, =3 none
    protected Observable<SubscriberModel> request;
    /**
     * Reads the first type argument of the concrete class's direct superclass, for example User
     * for new BaseResponse<User>(){}. If that superclass is not parameterized, the cast throws
     * ClassCastException during construction.
     */
    private Type type = ((ParameterizedType) getClass()
            .getGenericSuperclass()).getActualTypeArguments()[0];
    protected boolean showToast;//if show system error toast

    /**
     * success parsed
     *
     * @param response model set by you
     */
    protected abstract void onSuccess(Model response);

    /**
     * These public entry points let code outside the subclass hierarchy deliver results to the
     * protected callbacks.
     */
    public void onSuccessDelegate(Model model) {
        onSuccess(model);
    }

    protected abstract void onFailed(@Nullable ErrorModel errorModel, @Nullable Throwable t
    );

    public void onFailedDelegate(ErrorModel errorModel, Throwable t) {
        onFailed(errorModel, t);
    }

    /**
     * raw subscriber result before parsing
     *
     * @param string the raw result
     */
    protected void onOrigin(SubscriberModel string) {
    }

    /**
     * no message return , null
     */
    protected void onNone() {
    }

    public Observable<SubscriberModel> getRequest() {
        return request;
    }

    public void setRequest(Observable<SubscriberModel> request) {
        this.request = request;
    }

    /**
     * @param jsonBody the body string to parse
     * @return the model you expected
     */
    @SuppressWarnings("unchecked")
    public Model parse(String jsonBody) {
        if (type == null) return null;
        // A String model skips ParserUtil and returns the body as it is, including a null body.
        if (type == String.class) {
            return (Model) jsonBody;
        }
        return ParserUtil.parse(jsonBody, type);
    }

    public void setHttpInterface(HttpInterface httpInterface) {
        this.httpInterface = httpInterface;
    }

    public HttpInterface getHttpInterface() {
        return httpInterface;
    }

    public abstract Subscriber<SubscriberModel> createSubscriber();

    public boolean isShowToast() {
        return showToast;
    }

    public IBaseResponse() {
        this(null,true);
    }

    public IBaseResponse(Observable<SubscriberModel> request, boolean showToast) {
        TAG = getClass().getSimpleName();
        // Starting at NONE lets a subscriber tell, at completion, whether any value or error was
        // seen.
        this.responseCode = NONE;
        this.request = request;//subscriber model
        this.showToast = showToast;
    }

    /**
     * Decisions run in order. A true intercept(jsonBody) consumes the body with no callback.
     * Otherwise, a non-null parseError result goes to onFailed only if intercept(request, this,
     * errorModel) returns non-null. A null error means the body is parsed, and a null model
     * becomes onFailed with "parse model null".
     */
    protected void dealWithJsonBody(String jsonBody) {
        IResponseInterceptor interceptor = NetClient.getInstance().getmInterceptor();
        if (interceptor != null) {
            if (interceptor.intercept(jsonBody)) {
                ILogger.getLogger(ILogger.HTTP_MODULE).warn("intercept all response");
                return;
            }
            ErrorModel errorModel = interceptor.parseError(jsonBody);
            if (errorModel != null) {
                if(interceptor.intercept(request, this, errorModel) != null) {
                    onFailed(errorModel, new Throwable(errorModel.getErrorMsg()));
                }
            } else {
                Model model = parse(jsonBody);
                if (model != null) {
                    onSuccess(model);
                } else {
                    onFailed(null, new Exception("parse model null"));
                }
            }
        } else {
            ILogger.getLogger(ILogger.HTTP_MODULE).warn("missing ResponseInterceptor,cannot parse message");
            onFailed(null, new Exception("missing ResponseInterceptor"));
        }
    }

    protected void debugThrowable(Throwable t) {
        String message =
                httpInterface == null ? "http failed!"
                        : "http failed: " + httpInterface.getUrl() + " | "
                                + httpInterface.getRequestMethod().name();
        // A null Throwable still shows the generic no_error toast and logs the message, but skips
        // classification.
        if (t == null) {
            ToastUtil.showShort(R.string.no_error);
            ILogger.getLogger(ILogger.HTTP_MODULE).warn(message);
            return;
        } else {
            ILogger.getLogger(ILogger.HTTP_MODULE).warn(message + "\n" + t.toString(), t);
        }
        // Matching is on substrings of the fully qualified class name, checked in order, so the
        // first match wins. For example, java.net.SocketTimeoutException contains
        // "TimeoutException" and gets the timeout toast, and java.net.UnknownHostException gets
        // the connection toast.
        String errorName = t.getClass()
                .getName();
        if (errorName.contains("TimeoutException")) {
            ToastUtil.showShort(R.string.timeout_error);
        } else if (errorName.contains("NetworkError") || errorName.contains("ConnectException") || errorName.contains("UnknownHostException")) {
            ToastUtil.showShort(R.string.connect_error);
        } else if (errorName.contains("HttpResponseException")) {
            ToastUtil.showShort(R.string.server_error);
        } else if (t instanceof HttpException) {
            HttpException httpException = (HttpException) t;
            parseHttpException(httpException);
        } else {
            ToastUtil.showShort(R.string.unknow_error);
        }
    }

    private void parseHttpException(HttpException httpException) {
        // The ranges are half-open. A 404 gives the 4xx message formatted with 404, and a 503
        // gives the 5xx one. Any other code, such as 304, falls to the unknown message, which is
        // formatted with the exception's text instead of the code.
        int code = httpException.code();
        if (code >= 400 && code < 500) {
            ToastUtil.showShort(String.format(Locale.getDefault(),Utils.getApp().getString(R.string.code_4xx_error), code));
        } else if (code >= 500 && code < 600) {
            ToastUtil.showShort(String.format(Locale.getDefault(),Utils.getApp().getString(R.string.code_5xx_error), code));
        } else {
            ToastUtil.showShort(String.format(Utils.getApp().getString(R.string.code_unknow_error), httpException.getMessage()));
        }
    }
}
