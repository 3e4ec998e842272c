package com.dalvatra.lib.net.callback;

import com.dalvatra.lib.net.model.ErrorModel;
import com.dalvatra.lib.net.response.IBaseResponse;

import rx.Observable;

/**
 * 网络返回拦截器：先把每个返回体当作错误解析，再决定如何处理
 */
public interface IResponseInterceptor {
    /**
     * @return the error the body carries, or null when it is no error
     */
    ErrorModel parseError(String response);

    /**
     * @return the error to report through onFailed, or null to report nothing
     */
    <T, Model> ErrorModel intercept(Observable<T> call, IBaseResponse<Model, T> response, ErrorModel error);

    /**
     * @return true to swallow the whole response
     */
    boolean intercept(String response);
}
