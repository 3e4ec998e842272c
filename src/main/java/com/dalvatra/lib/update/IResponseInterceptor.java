/*
 * Treats a response body as an error only when it parses as ErrorResponse with a positive code and
 * a non-empty message. For an intercepted error it shows the message as a short toast and returns
 * the error unchanged.
 */
package com.dalvatra.lib.update;

import com.dalvatra.lib.net.model.ErrorModel;
import com.dalvatra.lib.net.response.IBaseResponse;
import com.dalvatra.lib.util.ParserUtil;
import com.dalvatra.lib.util.TextUtil;
import com.dalvatra.lib.util.ToastUtil;

import rx.Observable;

/**
 * 网络错误拦截器
 */

public class IResponseInterceptor implements com.dalvatra.lib.net.callback.IResponseInterceptor {

    /**
     * 判断是否是错误消息
     *
     * @param response 返回消息
     * @return 是否是错误信息
     */
    public static boolean isErrorResponse(String response) {
        // For example, code 0 with a message, or code 5 with an empty message, is not an error.
        ErrorModel model = ParserUtil.parse(response, ErrorResponse.class);
        return null != model && model.getErrorCode() > 0 && !TextUtil.isEmpty(model.getErrorMsg());
    }

    @Override
    public ErrorModel parseError(String response) {
        ErrorModel model = ParserUtil.parse(response, ErrorResponse.class);
        if (null != model && model.getErrorCode() > 0 && !TextUtil.isEmpty(model.getErrorMsg())) {
            return model;
        }
        return null;
    }

    @Override
    public <T, Model> ErrorModel intercept(Observable<T> call, IBaseResponse<Model, T> response,
                                           ErrorModel error) {
        ToastUtil.showShort(error.getErrorMsg());
        return error;
    }

    @Override
    public boolean intercept(String response) {
        // Returning false means no raw response is handled here.
        return false;
    }
}
