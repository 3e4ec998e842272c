/*
 * Null-safe emptiness check: null and zero-length text count as empty, while whitespace does not.
 */
package com.dalvatra.lib.util;

/**
 * 文本工具类
 */
public class TextUtil {

  public static boolean isEmpty(CharSequence text) {
    return text == null || text.length() == 0;
  }
}
