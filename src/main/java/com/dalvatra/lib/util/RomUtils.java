/*
 * Delegates to the same-named RomUtils of the utility library, which is why that class is written
 * out in full.
 */
package com.dalvatra.lib.util;

/**
 * 系统 ROM 判断
 */
public class RomUtils {

  public static boolean checkIsMiuiRom() {
    return com.blankj.utilcode.util.RomUtils.isXiaomi();
  }
}
