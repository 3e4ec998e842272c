/*
 * Wraps DiskLruCache to store files, strings and byte arrays under hashed keys, with one instance
 * per cache directory kept in a static map. Before the lookup, getInstance replaces a blank
 * directory, a non-positive size and a non-positive version with defaults. The defaults are the
 * internal cache path plus "file", 250 MiB and version 100. Later calls for the same directory
 * return the first instance and ignore their own size and version. Each entry uses a single value
 * slot, index 0. Writers abort the edit on any exception, and readers return null on a miss or an
 * I/O failure.
 */
package com.dalvatra.lib.util;

import androidx.collection.SimpleArrayMap;

import com.blankj.utilcode.util.StringUtils;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.util.disklrucache.DiskLruCache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class DiskCacheUtil {
  // DiskLruCache 文件夹,最大容量,版本
  private static final long MAX_CACHE_SIZE = 1024 * 1024 * 250;// 250M
  private static final int CACHE_VERSION = 100;
  private static final SimpleArrayMap<String, DiskCacheUtil> CACHE_MAP = new SimpleArrayMap<>();
  private DiskLruCache diskCache;

  public static DiskCacheUtil getInstance() {
    return getInstance(StorageUtil.getCachePathInternal() + "file", MAX_CACHE_SIZE,
      CACHE_VERSION);
  }

  public static DiskCacheUtil getInstance(String cacheDir) {
    return getInstance(cacheDir, MAX_CACHE_SIZE, CACHE_VERSION);
  }

  public static DiskCacheUtil getInstance(String cacheDir, long cacheSize) {
    return getInstance(cacheDir, cacheSize, CACHE_VERSION);
  }

  public static DiskCacheUtil getInstance(String cacheDir, long cacheSize, int cacheVersion) {
    if (StringUtils.isSpace(cacheDir)) {
      cacheDir = StorageUtil.getCachePathInternal() + "file";
    }
    if (cacheSize <= 0) {
      cacheSize = MAX_CACHE_SIZE;
    }
    if (cacheVersion <= 0) {
      cacheVersion = CACHE_VERSION;
    }
    DiskCacheUtil diskCacheUtil = CACHE_MAP.get(cacheDir);
    if (diskCacheUtil == null) {
      diskCacheUtil = new DiskCacheUtil(cacheDir, cacheSize, cacheVersion);
      CACHE_MAP.put(cacheDir, diskCacheUtil);
    }
    return diskCacheUtil;
  }

  private String getKey(String key) {
    return DataUtil.getHashed(key);
  }

  /**
   * If the cache cannot be opened, a toast is shown and the whole process exits with status 1.
   */
  private DiskCacheUtil(String cacheDir, long cacheSize, int cacheVersion) {
    try {
      diskCache = DiskLruCache.open(new File(cacheDir),
        cacheVersion, 1, cacheSize);
    } catch (IOException e) {
      ToastUtil.showShort(R.string.disk_cache_not_enough);
      ILogger.getLogger(ILogger.UTIL_MODULE).error("DiskCacheLib", e);
      System.exit(1);
    }
  }

  /**
   * Errors from abort are only printed, so the caller's own handling of the original failure
   * carries on.
   */
  private void abort(DiskLruCache.Editor editor) {
    if (editor != null) {
      try {
        editor.abort();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void putFile(String key, File file) {
    if (diskCache.isClosed()) {
      ILogger.getLogger(ILogger.UTIL_MODULE).warn("disk cache was closed");
      return;
    }
    DiskLruCache.Editor editor = null;
    try {
      // A null editor fails at newOutputStream and ends up in the catch, where abort ignores null.
      // putString and putBytes return early on null instead.
      editor = diskCache.edit(getKey(key));
      OutputStream outputStream = editor.newOutputStream(0);
      IOUtils.copy(file, outputStream);
      editor.commit();
      // The flush writes the cache journal after each file put, so the entry is recorded on disk
      // at once.
      diskCache.flush();
    } catch (Exception e) {
      abort(editor);
      ILogger.getLogger(ILogger.UTIL_MODULE).warn("put file failed", e);
    }
  }

  public File getFile(String key) {
    if (diskCache.isClosed()) {
      ILogger.getLogger(ILogger.UTIL_MODULE).warn("disk cache was closed");
      return null;
    }
    try {
      DiskLruCache.Value value = diskCache.get(getKey(key));
      if (value == null) {
        return null;
      }
      return value.getFile(0);
    } catch (IOException e) {
      ILogger.getLogger(ILogger.UTIL_MODULE).warn("get file failed", e);
      return null;
    }
  }

  public boolean deleteFile(String key) {
    if (diskCache.isClosed()) {
      ILogger.getLogger(ILogger.UTIL_MODULE).warn("disk cache was closed");
      return false;
    }
    try {
      return diskCache.remove(getKey(key));
    } catch (IOException e) {
      ILogger.getLogger(ILogger.UTIL_MODULE).warn("get file failed", e);
      return false;
    }
  }

  public FileInputStream getFileInputStream(String key) {
    if (diskCache.isClosed()) {
      ILogger.getLogger(ILogger.UTIL_MODULE).warn("disk cache was closed");
      return null;
    }
    try {
      DiskLruCache.Value value = diskCache.get(getKey(key));
      if (value == null) {
        return null;
      }
      // The caller owns the returned stream and must close it.
      return new FileInputStream(value.getFile(0));
    } catch (IOException e) {
      ILogger.getLogger(ILogger.UTIL_MODULE).warn("get file failed", e);
      return null;
    }
  }

  public void putString(String key, String value) {
    DiskLruCache.Editor editor = null;
    BufferedWriter bfw = null;
    try {
      editor = diskCache.edit(getKey(key));
      // A null editor means no edit could be opened for this key, and the value is silently not
      // stored.
      if (editor == null) {
        return;
      }
      OutputStream os = editor.newOutputStream(0);
      bfw = new BufferedWriter(new OutputStreamWriter(os));
      bfw.write(value);
      bfw.flush();
      editor.commit();
    } catch (Exception e) {
      abort(editor);
    } finally {
      // The writer is closed only after commit, and closing it also closes the editor's stream.
      IOUtils.close(bfw);
    }
  }

  public String getString(String key) {
    try {
      DiskLruCache.Value value = diskCache.get(getKey(key));
      if (value == null) {
        return null;
      }
      return value.getString(0);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  public void putBytes(String key, byte[] bytes) {
    DiskLruCache.Editor editor = null;
    try {
      editor = diskCache.edit(getKey(key));
      if (editor == null) {
        return;
      }
      OutputStream os = editor.newOutputStream(0);
      os.write(bytes);
      os.flush();
      // The stream is closed before commit, so all bytes are on disk when the entry is published.
      os.close();
      editor.commit();
    } catch (Exception e) {
      abort(editor);
    }
  }

  public byte[] getBytes(String key) {
    try {
      DiskLruCache.Value value = diskCache.get(getKey(key));
      if (value == null) {
        return null;
      }
      return IOUtils.readByte(new FileInputStream(value.getFile(0)));
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }
}
