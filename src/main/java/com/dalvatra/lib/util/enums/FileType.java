/*
 * Enumerates file types; FILE_MP3 is its only constant.
 */
package com.dalvatra.lib.util.enums;

public enum FileType {
  FILE_MP3
}
