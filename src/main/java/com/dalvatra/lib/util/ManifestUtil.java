/*
 * Reads the app's own package info; on NameNotFoundException it logs a warning to the util module
 * logger before returning the 0 fallback.
 */
package com.dalvatra.lib.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dalvatra.lib.log.ILogger;

/**
 * 读取应用清单信息
 */
public class ManifestUtil {

  /**
   * The app's version code, or 0 when the package cannot be read.
   */
  public static int getVersionCode(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      ILogger.getLogger(ILogger.UTIL_MODULE).warn(e.toString());
      return 0;
    }
  }
}
