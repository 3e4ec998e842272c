/*
 * Older interceptor tied to BaseResponse and String calls: parse a body as error, choose the error
 * to report, or swallow a response.
 */
package com.dalvatra.lib.net.callback;

import com.dalvatra.lib.net.model.ErrorModel;
import com.dalvatra.lib.net.response.BaseResponse;

import rx.Observable;

/**
 * @deprecated use {@link IResponseInterceptor}
 */
@Deprecated
public interface ResponseInterceptor {
    ErrorModel parseError(String response);

    <T> ErrorModel intercept(Observable<String> call, BaseResponse<T> response, ErrorModel error);

    boolean intercept(String response);
}
