/*
 * Checks DeviceUtil on a Robolectric device at hdpi density: the unique id, the dip and px
 * conversions, the airplane mode flag and the look-up of an app that is not installed.
 */
package com.dalvatra.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.log.ILogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class DeviceUtilTest {
  @Test
  public void reportsTheDevice() {
    Application app = RuntimeEnvironment.getApplication();
    Utils.init(app);
    ILogger.init(app);
    String id = DeviceUtil.getUniqueId();
    // The id is kept in the jmconfig preferences, Base64 encoded, under the hashed key, and a
    // second call must return the same id.
    String stored = SPUtils.getInstance("jmconfig").getString(DataUtil.getHashed("deviceid"));
    assertEquals(id, new String(EncodeUtils.base64Decode(stored)));
    assertEquals(id, DeviceUtil.getUniqueId());

    // hdpi is density 1.5: 3 dip is 4.5 px, expected as 5, and 5 px is about 3.33 dip, expected as
    // 3.
    assertEquals(5, DeviceUtil.dip2px(app, 3));
    assertEquals(3, DeviceUtil.px2dip(app, 5));

    assertFalse(DeviceUtil.isAirplaneModeOn(app));
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
    assertTrue(DeviceUtil.isAirplaneModeOn(app));

    assertFalse(DeviceUtil.checkAppInstalled(app, "com.example.absent"));
  }
}
