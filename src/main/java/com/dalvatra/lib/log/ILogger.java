/*
 * Maps the five built-in module ids to log4j logger names and hands out log4j Logger instances,
 * but only after one of the two init overloads has run Log4jConfigure once. A static flag records
 * that configuration happened. Later init calls are ignored, and every getLogger call throws
 * IllegalStateException until the flag is set.
 */
package com.dalvatra.lib.log;

import android.content.Context;

import org.apache.log4j.Logger;

/**
 * 用法说明：
 * 在Application的onCreate方法中，调用init方法完成初始化，然后调用getLogger方法获取logger类
 */
public class ILogger {

    /**
     * Set only by the init overloads and never reset, so configuration runs at most once while the
     * class is loaded.
     */
    private static boolean isConfigured = false;

    /** 内置的模块定义 */
    public static final int IM_MODULE = 1;
    public static final int HTTP_MODULE = 2;
    public static final int UTIL_MODULE = 3;
    public static final int FRAME_WORK_MODULE = 4;
    public static final int FETCH_PIC = 5;

    /** 对外暴露的获取内置模块log实例的接口 */
    public static Logger getLogger(int moduleType) {
        // Translates the id into a name; for example FETCH_PIC (5) resolves to "FETCH_IMG", and
        // any id outside 1..5 throws before a logger is looked up.
        String loggerName;
        switch (moduleType) {
            case IM_MODULE:
                loggerName = IM;
                break;
            case HTTP_MODULE:
                loggerName = HTTP;
                break;
            case UTIL_MODULE:
                loggerName = UTIL;
                break;
            case FRAME_WORK_MODULE:
                loggerName = FRAME_WORK;
                break;
            case FETCH_PIC:
                loggerName = FETCH_PIC_MODULE;
                break;
            default:
                throw new IllegalArgumentException("unsupported module type: " + moduleType + ",please use build-in module type!");
        }
        // Delegates so that the configured check also applies to module loggers.
        return getLogger(loggerName);
    }

    //内置模块定义
    private static final String IM = "IM";
    private static final String HTTP = "HTTP";
    private static final String UTIL = "UTIL";
    private static final String FRAME_WORK = "FRAME_WORK";
    private static final String FETCH_PIC_MODULE = "FETCH_IMG";


    /** 获取logger
     *
     * @param loggerName 想要获取的logger名字
     * @return Logger实例
     */
    public static Logger getLogger(String loggerName) {
        if (isConfigured) {
            return Logger.getLogger(loggerName);
        } else {
            throw new IllegalStateException("must call init(context) before!," +
                    "recommend in application's onCreate function");
        }
    }

    /** 初始化log框架
     *
     * @param context 用于日志配置的上下文
     */
    public static void init(Context context) {
        // Makes repeated init calls no-ops, including a later call with a different context or
        // builder; the first configuration stays in effect.
        if (!isConfigured) {
            Log4jConfigure.configure(context);
            // Set only after configure returns, so if configure throws, the flag stays false and
            // init can be tried again.
            isConfigured = true;
        }
    }

    /** 初始化Log框架
     *
     * @param builder 用于建造的建造者模型
     */
    public static void init(Log4jConfigure.Builder builder) {
        if (!isConfigured) {
            Log4jConfigure.configure(builder);
            isConfigured = true;
        }
    }

    public static boolean isConfigured(){
        return isConfigured;
    }

}
