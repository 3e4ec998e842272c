/*
 * Describes one endpoint: its method, its url, and whether the url is complete.
 */
package com.dalvatra.lib.net.model;

import com.dalvatra.lib.net.enums.NetRequestEnum;

/**
 * 一个接口的请求方式与地址
 */
public interface HttpInterface {
    NetRequestEnum getRequestMethod();

    String getUrl();

    /**
     * false when the url is appended to the client's base url
     */
    boolean isFullUrl();
}
