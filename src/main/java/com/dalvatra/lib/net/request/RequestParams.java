/*
 * A map of text parameters; a Number is stored as its text, 3 as "3", 2.5 as "2.5", null as
 * "null".
 */
package com.dalvatra.lib.net.request;

import java.util.HashMap;

/**
 * 请求参数，数字以文本保存
 */
public class RequestParams extends HashMap<String, String> {

    public String put(String key, Number value) {
        return put(key, String.valueOf(value));
    }
}
