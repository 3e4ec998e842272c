package com.dalvatra.lib.update;

/**
 * 常量
 */

public final class UpdateConstant {

    /**
     * log使用的target
     */
    public static final String MODULE = "UPDATE_SDK";
    /**
     * 临时下载文件名
     */
    public static final String TARGET_FILE_NAME = "update_temp_download.apk";
    /**
     * 临时下载文件夹
     */
    public static final String TARGET_FILE_FOLDER = "download";
    /**
     * log4j日志文件名
     */
    public static final String LOG_NAME = "updatelog";
    /**
     * FileProvider的authority的定义模板
     */
    public static final String AUTHORITIES_FORMAT = "%s.download";


}
