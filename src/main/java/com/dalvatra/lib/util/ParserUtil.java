/*
 * One shared Gson; any RuntimeException from fromJson, such as JsonSyntaxException on malformed
 * text, gives null, and Gson itself returns null for null or empty input.
 */
package com.dalvatra.lib.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Json 解析工具类
 */
public class ParserUtil {
  private static final Gson GSON = new Gson();

  /**
   * Null where the text is not json of that type, since every response body is first tried as an
   * error.
   */
  public static <T> T parse(String json, Type type) {
    try {
      return GSON.fromJson(json, type);
    } catch (RuntimeException e) {
      return null;
    }
  }
}
