/*
 * Collects device facts for the library. These include model, brand and OS version from Build, a
 * persistent device id, CPU and Wi-Fi MAC strings read from /proc and /sys, airplane mode, status
 * bar height and dp/px conversions. getUniqueId is the main composed path. It looks up a hashed
 * key in the "jmconfig" preferences and, on a miss, builds a UUID from Build fields and
 * getCPUIdentity, stores it Base64-encoded and returns it in plain form. On later calls it decodes
 * the stored value, so every call yields the same id.
 */
package com.dalvatra.lib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.SPUtils;
import com.dalvatra.lib.log.ILogger;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Locale;
import java.util.UUID;

/**
 * 手机（安卓版本的指定）相关的硬件信息工具类
 */
public class DeviceUtil {

  private static DisplayMetrics dm;
  private static String TAG = "DeviceUtil";

  /**
   * Returns true when the package manager resolves the name. An unknown package is logged and
   * gives false.
   */
  public static boolean checkAppInstalled(Context context, String pname) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(pname, 0);
      return info != null;
    } catch (PackageManager.NameNotFoundException e) {
      ILogger.getLogger(ILogger.UTIL_MODULE).warn(String.format(Locale.getDefault(), "%s not installed!", pname));
      return false;
    }
  }

  public static String getUniqueId() {
    // The preference key is derived from a fixed label, so the same key is used on every call.
    String key = DataUtil.getHashed("deviceid");
    String uniqueId = SPUtils.getInstance("jmconfig").getString(key);
    if (TextUtils.isEmpty(uniqueId)) {
      ILogger.getLogger(ILogger.UTIL_MODULE).info("generate device identity");
      uniqueId = getDeviceIdentity();
      // Only the Base64 form is stored. The freshly generated id is returned as is, which matches
      // what the decode branch returns on later calls.
      SPUtils.getInstance("jmconfig").put(key, EncodeUtils.base64Encode2String(uniqueId.getBytes()));
    } else {
      ILogger.getLogger(ILogger.UTIL_MODULE).info("get device from storage");
      uniqueId = DataUtil.byteToString(EncodeUtils.base64Decode(uniqueId));
    }
    return uniqueId;
  }

  /**
   * Because of how the clauses are grouped, any non-empty model on Lollipop or later matches.
   * Below Lollipop, only the listed model substrings match. An empty model matches none of them.
   */
  public static boolean isNeedInitVoiceCallSound() {
    String deviceModel = getDevice();
    return (!TextUtils.isEmpty(deviceModel) && checkVersion(Build.VERSION_CODES.LOLLIPOP))
        || deviceModel.contains("Hol-U10")
        || deviceModel.contains("2014")
        || deviceModel.contains("MI 3")
        || deviceModel.contains("GT-I9500")
        || deviceModel.contains("SM-G9006")
        || deviceModel.contains("SM-G9008")
        || deviceModel.contains("SM-G9009")
        || deviceModel.contains("SM-G9098")
        || deviceModel.contains("H60-L01")
        || deviceModel.contains("H60-L02")
        || deviceModel.contains("H60-L11")
        || deviceModel.contains("H60-L12")
        || deviceModel.contains("H60-L21");
  }

  /**
   * 由 Build 中的硬件信息与 CPU 标识生成设备 UUID
   */
  private static String getDeviceIdentity() {
    // Joins five Build fields into one string. Its hashCode becomes the UUID's high half and the
    // CPU string's hashCode the low half. Each int hashCode is widened to a long, so each half
    // varies in only 32 bits.
    String hardwareIdentity = String.format("%s%s%s%s%s",
      Build.HARDWARE,
      Build.BOARD,
      Build.SERIAL,
      Build.FINGERPRINT,
      Build.ID);
    String cpuIdentity = getCPUIdentity();
    // If /proc/cpuinfo yields neither a Hardware nor a Serial line, Build.SERIAL is hashed in
    // place of the CPU string.
    if (cpuIdentity == null) {
      cpuIdentity = Build.SERIAL;
    }
    UUID uuid = new UUID(hardwareIdentity.hashCode(), cpuIdentity.hashCode());
    return uuid.toString();
  }

  public static String getCPUIdentity() {
    String str = null;
    String hardware = null;
    String serial = null;
    Reader cpuinfoReader = null;
    LineNumberReader lineNumberReader = null;
    try {
      // Runs cat as a child process and reads its output line by line.
      Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
      cpuinfoReader = new InputStreamReader(process.getInputStream());
      lineNumberReader = new LineNumberReader(cpuinfoReader);
      boolean isFindHardware = false;
      boolean isFindSerial = false;
      while ((str = lineNumberReader.readLine()) != null) {
        // A line like "Serial : abcd" splits into two parts and yields "abcd". A value that itself
        // contains a colon splits into more than two parts and is skipped, though the line still
        // counts as found.
        if (str.contains("Serial")) {
          isFindSerial = true;
          String[] items = str.split(":");
          if (items.length == 2) {
            serial = items[1].trim();
          }
        } else if (str.contains("Hardware")) {
          isFindHardware = true;
          String[] items = str.split(":");
          if (items.length == 2) {
            hardware = items[1].trim();
          }
        }
        // The loop stops as soon as both kinds of line have been seen.
        if (isFindHardware && isFindSerial) {
          break;
        }
      }
    } catch (Exception ex) {
      ILogger.getLogger(ILogger.UTIL_MODULE).warn(ex.toString());
      ex.printStackTrace();
    } finally {
      IOUtils.close(cpuinfoReader);
      IOUtils.close(lineNumberReader);
    }
    // The result is "hardware:serial", whichever one was found alone, or null when neither was
    // found.
    if (hardware != null && serial != null) {
      return hardware + ":" + serial;
    } else if (hardware != null) {
      return hardware;
    } else {
      return serial;
    }
  }

  public static String getMACIdentity() {
    String macSerial = null;
    String str = null;
    InputStreamReader ins = null;
    LineNumberReader input = null;
    try {
      Process process = Runtime.getRuntime().exec(
        "cat /sys/class/net/wlan0/address");
      ins = new InputStreamReader(process.getInputStream());
      input = new LineNumberReader(ins);
      // Only the first line is kept, with surrounding spaces trimmed. If the file cannot be read,
      // the result is null.
      while ((str = input.readLine()) != null) {
        macSerial = str.trim();// 去空格
        break;
      }
    } catch (Exception ex) {
      ILogger.getLogger(ILogger.UTIL_MODULE).warn(ex.toString());
      ex.printStackTrace();
    } finally {
      IOUtils.close(ins);
      IOUtils.close(input);
    }
    return macSerial;
  }

  /**
   * 手机是否为飞行模式
   */
  public static boolean isAirplaneModeOn(Context context) {
    boolean isAirplaneMode = false;
    // From JELLY_BEAN_MR1 the setting lives in Settings.Global. A missing setting counts as off.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      // A missing setting counts as off because of the default of 0.
      isAirplaneMode =
          Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    } else {
      isAirplaneMode =
          Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }
    return isAirplaneMode;
  }

  /**
   * 获取手机硬件型号
   */
  public static String getDevice() {
    return Build.MODEL;
  }

  /**
   * 获取手机厂商
   */
  public static String getVendor() {
    return Build.BRAND;
  }

  /**
   * 获取安卓系统版本
   */
  public static int getSDKVersion() {
    return Build.VERSION.SDK_INT;
  }

  /**
   * 获取系统版本，可用于开发者调试
   */
  public static String getOSVersion() {
    return Build.VERSION.RELEASE;
  }

  public static float getDensity(Context context) {
    return context.getResources().getDisplayMetrics().density;
  }

  /**
   * Returns the top of the window's visible display frame, which is the space the status bar
   * takes. A null window or decor view gives 0.
   */
  public static int getStatusBarHeight(Window window) {
    if (window == null) {
      return 0;
    }
    View decorView = window.getDecorView();
    if (decorView == null) {
      return 0;
    }
    final Rect rect = new Rect();
    decorView.getWindowVisibleDisplayFrame(rect);
    return rect.top;
  }

  public static void keepScreenOn(final AppCompatActivity activity) {
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  public static void cancelScreenOn(final AppCompatActivity activity) {
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * 检查系统版本, 需要不低于某一版本
   *
   * @param versionCode 系统版本号
   * @return boolean 该系统版本是否可用
   */
  public static boolean checkVersion(final int versionCode) {
    int currentVersion = Build.VERSION.SDK_INT;
    return currentVersion >= versionCode;
  }

  public static void checkCompatWebViewAnim(View webView) {
    // The software layer is applied only on MIUI below Lollipop. Every other ROM or version leaves
    // the view unchanged.
    if (RomUtils.checkIsMiuiRom()) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        ILogger.getLogger(ILogger.UTIL_MODULE).info("兼容" + getVendor() + " " + getDevice() + "机型的动画播放");
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        webView.jumpDrawablesToCurrentState();
      }
    }
  }

  public static int dip2px(Context context, float dpValue) {
    return (int) dip2pxFloat(context, dpValue);
  }

  public static float dip2pxFloat(Context context, float dpValue) {
    // Adding 0.5 lets the int cast in dip2px round to the nearest pixel. For example, 10dp at
    // density 2.75 gives 27.5 + 0.5 = 28.
    return (dpValue * getDensity(context)) + 0.5f;
  }

  public static int px2dip(Context context, float pxValue) {
    // For example, 100px at density 3 gives 33.33 + 0.5, which truncates to 33dp.
    return (int) ((pxValue / getDensity(context)) + 0.5f);
  }
}
