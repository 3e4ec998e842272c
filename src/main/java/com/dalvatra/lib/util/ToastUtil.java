/*
 * Shows short toasts with the application context from Utils, so no activity is needed but
 * Utils.init must run first.
 */
package com.dalvatra.lib.util;

import android.widget.Toast;

import com.blankj.utilcode.util.Utils;

/**
 * 短时 Toast 工具类
 */
public class ToastUtil {

  public static void showShort(int resId) {
    Toast.makeText(Utils.getApp(), resId, Toast.LENGTH_SHORT).show();
  }

  public static void showShort(CharSequence text) {
    Toast.makeText(Utils.getApp(), text, Toast.LENGTH_SHORT).show();
  }
}
