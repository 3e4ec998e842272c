/*
 * writeEntity turns an object into bytes with Java serialisation and then into one-line Base64,
 * and readEntity reverses both steps. Any failure either way returns null instead of throwing, so
 * callers must treat null as nothing stored. Both sides use NO_WRAP, and the class read back must
 * still match the one that was written.
 */
package com.dalvatra.lib.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stores a Serializable object as text (serialised, then Base64) and reads it back.
 */
public class EntityUtil {

  public static String writeEntity(Serializable entity) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(entity);
      // Closing flushes ObjectOutputStream's buffer; reading bos before that could miss the last
      // bytes.
      oos.close();
      return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    } catch (Exception e) {
      // For example, an object with a field that is not Serializable ends here with null.
      return null;
    }
  }

  /**
   * Null for null or unreadable text.
   */
  public static Object readEntity(String text) {
    if (TextUtil.isEmpty(text)) {
      return null;
    }
    try {
      ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
      try {
        return ois.readObject();
      } finally {
        // Closed in finally, so a failing readObject still closes the stream before the outer
        // catch returns null.
        IOUtils.close(ois);
      }
    } catch (Exception e) {
      return null;
    }
  }
}
