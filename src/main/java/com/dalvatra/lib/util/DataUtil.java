/*
 * getHashed gives a 32-character lowercase MD5 hex; byteToString decodes bytes as UTF-8.
 */
package com.dalvatra.lib.util;

import com.blankj.utilcode.util.EncryptUtils;

import java.nio.charset.StandardCharsets;

/**
 * 数据转换工具类
 */
public class DataUtil {

  /**
   * The lowercase MD5 hex of the text.
   */
  public static String getHashed(String text) {
    // Lowercasing gives the same form whatever case EncryptUtils returns.
    return EncryptUtils.encryptMD5ToString(text).toLowerCase();
  }

  public static String byteToString(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
