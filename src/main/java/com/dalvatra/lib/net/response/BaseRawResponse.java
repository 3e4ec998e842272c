/*
 * Adapts a Retrofit Response<String> stream to the shared callbacks of IBaseResponse.
 * createSubscriber builds the Rx subscriber: its onNext hands the whole Response to onOrigin, then
 * runs the body string through dealWithJsonBody, which needs the IResponseInterceptor held by
 * NetClient. The responseCode field starts at NONE and records which terminal path ran, so
 * onCompleted calls onNone only when neither onNext nor onError arrived.
 */
package com.dalvatra.lib.net.response;

import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.net.NetClient;
import com.dalvatra.lib.net.callback.IResponseInterceptor;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;

/**
 * BaseResponse of header
 */
public abstract class BaseRawResponse<T> extends IBaseResponse<T, Response<String>> {
    public BaseRawResponse() {
        this(null, true);
    }

    public BaseRawResponse(boolean showToast) {
        this(null, showToast);
    }

    public BaseRawResponse(Observable<Response<String>> request) {
        this(request, true);
    }

    public BaseRawResponse(Observable<Response<String>> request, boolean showToast) {
        super(request, showToast);
    }

    @Override public Subscriber<Response<String>> createSubscriber() {
        return new Subscriber<Response<String>>() {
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
            public void onNext(Response<String> stringResponse) {
                // This is set before parsing, so a body that later fails to parse still keeps
                // onCompleted from calling onNone.
                responseCode = SUCCESS;
                String jsonBody = stringResponse.body();
                onOrigin(stringResponse);
                IResponseInterceptor interceptor = NetClient.getInstance().getmInterceptor();
                if (interceptor != null) {
                    dealWithJsonBody(jsonBody);
                } else {
                    ILogger.getLogger(ILogger.HTTP_MODULE)
                            .error("deprecated ResponseInterceptor was not useable in BaseRawResponse");
                    // Without an interceptor no parsing is attempted, and the body reaches only
                    // onOrigin.
                    onFailed(null, new Exception("missing ResponseInterceptor"));
                }
            }

            // Unsubscribing after a terminal event releases the upstream request, and the guard
            // avoids a second unsubscribe.
            private void done() {
                if (!isUnsubscribed()) {
                    unsubscribe();
                }
            }
        };
    }
}
