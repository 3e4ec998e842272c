/*
 * Puts a string, bytes and a copy of a file into DiskCacheUtil, then reads each back and deletes
 * one. Between writing and reading, it checks that no file descriptor of the process still points
 * at the bytes entry.
 */
package com.dalvatra.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.log.ILogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheUtilTest {
  @Test
  public void putsGetsAndDeletesStringsBytesAndFiles() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Utils.init(app);
    ILogger.init(app);
    DiskCacheUtil cache = DiskCacheUtil.getInstance();
    // The é checks that text comes back in the same encoding it was written in.
    cache.putString("text", "héllo");
    cache.putBytes("bytes", new byte[] {1, 2, 3});
    File source = new File(app.getFilesDir(), "source.bin");
    Files.write(source.toPath(), new byte[] {4, 5});
    cache.putFile("file", source);
    // no entry is left open once it is written
    List<String> open = new ArrayList<>();
    // /proc/self/fd holds one symbolic link per open descriptor of this process, naming the open
    // file, so this check works only on Linux.
    try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
      for (Path fd : fds) {
        try {
          // A descriptor may close between the listing and the reading of its link; such a
          // descriptor is skipped.
          open.add(Files.readSymbolicLink(fd).toString());
        } catch (IOException closedMeanwhile) {
        }
      }
    }
    // The canonical path is compared because the links name resolved paths.
    assertFalse(open.contains(cache.getFile("bytes").getCanonicalPath()));

    assertEquals("héllo", cache.getString("text"));
    assertArrayEquals(new byte[] {1, 2, 3}, cache.getBytes("bytes"));
    assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(cache.getFile("file").toPath()));
    // deleteFile reports true, after which getFile gives null, as it does for any key never put.
    assertTrue(cache.deleteFile("file"));
    assertNull(cache.getFile("file"));
    assertNull(cache.getString("unknown"));
  }
}
