/*
 * Follows the same subscriber flow as BaseRawResponse, but for a plain String body, and it still
 * supports the older ResponseInterceptor. When NetClient holds an old-style interceptor, onNext
 * takes dealWithJsonBodyOld and returns. Otherwise it falls through to the shared
 * dealWithJsonBody, which fails with "missing ResponseInterceptor" if the newer interceptor is
 * also absent. responseCode moves from NONE to SUCCESS or FAILED, so onCompleted calls onNone only
 * for a stream that ended with no value and no error.
 */
package com.dalvatra.lib.net.response;

import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.net.NetClient;
import com.dalvatra.lib.net.callback.ResponseInterceptor;
import com.dalvatra.lib.net.model.ErrorModel;

import rx.Observable;
import rx.Subscriber;

/**
 * BaseResponse of no-header
 */

public abstract class BaseResponse<T> extends IBaseResponse<T, String> {
    public BaseResponse() {
        this(null, true);
    }

    public BaseResponse(boolean showToast) {
        this(null, showToast);
    }

    public BaseResponse(Observable<String> request) {
        this(request, true);
    }

    public BaseResponse(Observable<String> request, boolean showToast) {
        super(request, showToast);
    }

    @Override public Subscriber<String> createSubscriber() {
        return new Subscriber<String>() {
            @Override
            public void onCompleted() {
                if (responseCode == NONE) {
                    ILogger.getLogger(ILogger.HTTP_MODULE)
                            .debug("not success and failed callback!");
                    onNone();
                }
                done();
            }

            @Override
            public void onError(Throwable e) {
                responseCode = FAILED;
                debugThrowable(e);
                onFailed(null, e);
                done();
            }

            @Override
            public void onNext(String result) {
                // Marking SUCCESS first means onCompleted skips onNone even when parsing later
                // reports a failure.
                responseCode = SUCCESS;
                onOrigin(result);
                ResponseInterceptor interceptor = NetClient.getInstance().getInterceptor();
                if (interceptor != null) {
                    ILogger.getLogger(ILogger.HTTP_MODULE).warn("ResponseInterceptor was deprecated,use IResponseInterceptor instead");
                    dealWithJsonBodyOld(result);
                    // The return keeps the body from being handled twice when both interceptor
                    // kinds are set.
                    return;
                }
                dealWithJsonBody(result);
            }

            private void done() {
                if (!isUnsubscribed()) {
                    unsubscribe();
                }
            }
        };
    }

    /**
     * Mirrors dealWithJsonBody, but with the old interceptor. If intercept(jsonBody) returns true,
     * the body is swallowed with no callback. A non-null parseError result becomes onFailed only
     * when the three-argument intercept returns non-null; otherwise no callback runs. A null error
     * leads to parse, where a null model becomes onFailed.
     */
    private void dealWithJsonBodyOld(String jsonBody) {
        ResponseInterceptor interceptor = NetClient.getInstance().getInterceptor();
        if (interceptor != null) {
            if (interceptor.intercept(jsonBody)) {
                ILogger.getLogger(ILogger.HTTP_MODULE).warn("intercept all response");
                return;
            }
            ErrorModel errorModel = interceptor.parseError(jsonBody);
            if (errorModel != null) {
                if (interceptor.intercept(request, this, errorModel) != null) {
                    onFailed(errorModel, new Throwable(errorModel.getErrorMsg()));
                }
            } else {
                T model = parse(jsonBody);
                if (model != null) {
                    onSuccess(model);
                } else {
                    onFailed(null, new Exception("parse model null"));
                }
            }
        } else {
            // Reached only if the interceptor is cleared between onNext and this call; unlike the
            // shared path, no onFailed follows, so the caller gets no result callback.
            ILogger.getLogger(ILogger.HTTP_MODULE).warn("missing ResponseInterceptor,cannot parse error message");
        }
    }
}
