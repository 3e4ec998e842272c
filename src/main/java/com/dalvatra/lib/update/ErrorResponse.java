/*
 * Gson fills both fields by reflection from errorCode and errorMsg; absent fields stay 0 and null.
 */
package com.dalvatra.lib.update;

import com.dalvatra.lib.net.model.ErrorModel;

/**
 * 服务器返回的错误消息：{"errorCode": …, "errorMsg": …}
 */
public class ErrorResponse implements ErrorModel {
    private int errorCode;
    private String errorMsg;

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMsg() {
        return errorMsg;
    }
}
