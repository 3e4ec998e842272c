/*
 * Wraps Glide's DiskLruCache behind types of the same names, so callers depend only on this
 * package. Each method forwards to the wrapped cache and rewraps any Editor or Value it returns.
 * Editor adds newOutputStream, which opens a stream on the file that the wrapped editor assigns to
 * a value index. A write goes edit, then one stream per index written and closed, then commit or
 * abort. A read goes get, then the Value's file or string for an index.
 */
package com.dalvatra.lib.util.disklrucache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A thin hand-on to Glide's DiskLruCache, with output streams for its editors.
 */
public final class DiskLruCache {
  private final com.bumptech.glide.disklrucache.DiskLruCache cache;

  private DiskLruCache(com.bumptech.glide.disklrucache.DiskLruCache cache) {
    this.cache = cache;
  }

  /**
   * open is the only way to get an instance, because the constructor is private and takes an
   * already opened Glide cache.
   */
  public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
    return new DiskLruCache(com.bumptech.glide.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize));
  }

  /**
   * Null while another edit of the key is in progress.
   */
  public Editor edit(String key) throws IOException {
    // A null from the wrapped cache is passed on as null, so callers must check for it before
    // writing.
    com.bumptech.glide.disklrucache.DiskLruCache.Editor editor = cache.edit(key);
    return editor == null ? null : new Editor(editor);
  }

  public Value get(String key) throws IOException {
    // When the wrapped cache has no readable entry for the key, the result is null and is not
    // wrapped.
    com.bumptech.glide.disklrucache.DiskLruCache.Value value = cache.get(key);
    return value == null ? null : new Value(value);
  }

  public boolean remove(String key) throws IOException {
    return cache.remove(key);
  }

  public void flush() throws IOException {
    cache.flush();
  }

  public boolean isClosed() {
    return cache.isClosed();
  }

  public static final class Editor {
    private final com.bumptech.glide.disklrucache.DiskLruCache.Editor editor;

    private Editor(com.bumptech.glide.disklrucache.DiskLruCache.Editor editor) {
      this.editor = editor;
    }

    public OutputStream newOutputStream(int index) throws IOException {
      // Each call opens a new FileOutputStream, which truncates the index's file; the caller owns
      // the stream and closes it.
      return new FileOutputStream(editor.getFile(index));
    }

    public void commit() throws IOException {
      editor.commit();
    }

    public void abort() throws IOException {
      editor.abort();
    }
  }

  public static final class Value {
    private final com.bumptech.glide.disklrucache.DiskLruCache.Value value;

    private Value(com.bumptech.glide.disklrucache.DiskLruCache.Value value) {
      this.value = value;
    }

    public File getFile(int index) {
      return value.getFile(index);
    }

    public String getString(int index) throws IOException {
      return value.getString(index);
    }
  }
}
