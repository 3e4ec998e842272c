/*
 * Loads a properties file from the classpath under /assets/ and answers key lookups from it,
 * keeping one instance per file name in a static map. A blank name falls back to
 * config.properties. The instance is created and cached on first use. A load failure is only
 * logged, which leaves the instance with an empty Properties.
 */
package com.dalvatra.lib.util;

import androidx.collection.SimpleArrayMap;

import com.blankj.utilcode.util.StringUtils;
import com.dalvatra.lib.log.ILogger;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取 assets 下 properties 配置文件的工具类
 */
public class ConfigUtil {
  private static final SimpleArrayMap<String, ConfigUtil> CONFIG_MAP = new SimpleArrayMap<>();
  private Properties properties;

  private ConfigUtil(String fileName) {
    this.init(fileName);
  }

  public static ConfigUtil getInstance() {
    return getInstance("config.properties");
  }

  public static ConfigUtil getInstance(String fileName) {
    if (StringUtils.isSpace(fileName)) {
      fileName = "config.properties";
    }
    ConfigUtil configUtil = CONFIG_MAP.get(fileName);
    if (configUtil == null) {
      configUtil = new ConfigUtil(fileName);
      CONFIG_MAP.put(fileName, configUtil);
    }
    return configUtil;
  }

  private void init(String fileName) {
    properties = new Properties();
    // A missing resource yields a null stream, which Properties.load rejects. That exception is
    // caught and logged below.
    try (InputStream is = ConfigUtil.class.getResourceAsStream("/assets/" + fileName)) {
      properties.load(is);
    } catch (Exception e) {
      ILogger.getLogger(ILogger.UTIL_MODULE).warn(e.toString());
    }
  }

  /**
   * Returns null for an absent key. A found value is logged at info level before it is returned.
   */
  public String getProp(String key) {
    if (properties.containsKey(key)) {
      String value = properties.getProperty(key);
      ILogger.getLogger(ILogger.UTIL_MODULE).info(value);
      return value;
    }
    return null;
  }
}
