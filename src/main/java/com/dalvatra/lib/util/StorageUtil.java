/*
 * Builds absolute cache and files-directory paths from the application that the utility library's
 * Utils holds, so Utils.init must run before any call. Every path ends in a separator, so callers
 * can append a file name straight away.
 */
package com.dalvatra.lib.util;

import android.content.Context;

import com.blankj.utilcode.util.Utils;

import java.io.File;

/**
 * 存储路径工具类，返回的路径都以分隔符结尾
 */
public class StorageUtil {

  public static String getCachePathInternal() {
    return Utils.getApp().getCacheDir().getAbsolutePath() + File.separator;
  }

  /**
   * The external cache folder, or the internal one when there is no external storage.
   */
  public static String getCachePath() {
    File dir = Utils.getApp().getExternalCacheDir();
    // getExternalCacheDir gives null when there is no external storage, and that null picks the
    // internal branch.
    return dir == null ? getCachePathInternal() : dir.getAbsolutePath() + File.separator;
  }

  /**
   * The folder under the app's files directory, created if missing.
   */
  public static String getFilePath(Context context, String folder) {
    // mkdirs returns false both when the folder already exists and when it cannot be created, so
    // its result cannot tell those two apart.
    File dir = new File(context.getFilesDir(), folder);
    //noinspection ResultOfMethodCallIgnored
    dir.mkdirs();
    return dir.getAbsolutePath() + File.separator;
  }

  /**
   * Uses the application context from Utils, so Utils.init must have run.
   */
  public static String getFilePath(String folder) {
    return getFilePath(Utils.getApp(), folder);
  }
}
