/*
 * Loads util_test.properties from the test class path through ConfigUtil and reads one key that is
 * in it and one that is not.
 */
package com.dalvatra.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dalvatra.lib.log.ILogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilTest {
  @Test
  public void readsPropertiesFromAssetsOnTheClassPath() {
    ILogger.init(RuntimeEnvironment.getApplication());
    ConfigUtil config = ConfigUtil.getInstance("util_test.properties");
    assertEquals("http://127.0.0.1/api", config.getProp("host"));
    assertNull(config.getProp("port"));
    // A blank name gives the very same instance as the no-argument getInstance.
    assertSame(ConfigUtil.getInstance(), ConfigUtil.getInstance(" "));
  }
}
