/*
 * Stream helpers that close what they are given: copy pumps a file into an output stream and
 * closes both, readByte gathers a stream into a byte array and closes it, and close swallows
 * IOException. Both loops move up to 8192 bytes per read until read returns -1.
 */
package com.dalvatra.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流读写工具类
 */
public class IOUtils {

  /**
   * Writes the whole file to the stream, then closes both.
   */
  public static void copy(File file, OutputStream outputStream) throws IOException {
    InputStream is = new FileInputStream(file);
    try {
      byte[] buf = new byte[8192];
      int len;
      while ((len = is.read(buf)) != -1) {
        // Only len bytes are written, as the last read usually fills part of the buffer; a
        // 10,000-byte file is read as 8192 then 1808.
        outputStream.write(buf, 0, len);
      }
      // Flushing before the finally lets a write failure surface as IOException; close would
      // swallow it.
      outputStream.flush();
    } finally {
      close(is);
      close(outputStream);
    }
  }

  /**
   * Reads the stream to its end and closes it.
   */
  public static byte[] readByte(InputStream inputStream) throws IOException {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int len;
      while ((len = inputStream.read(buf)) != -1) {
        bos.write(buf, 0, len);
      }
      return bos.toByteArray();
    } finally {
      close(inputStream);
    }
  }

  /**
   * Closes quietly; null is ignored.
   */
  public static void close(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException ignored) {
      }
    }
  }
}
