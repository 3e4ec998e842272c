/*
 * The four HTTP methods an HttpInterface can name.
 */
package com.dalvatra.lib.net.enums;

/**
 * 请求方式，NetClient 只支持 GET 与 POST
 */
public enum NetRequestEnum {
    GET, POST, PUT, DELETE
}
