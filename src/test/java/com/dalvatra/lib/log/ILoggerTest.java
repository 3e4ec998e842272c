/*
 * Checks that ILogger refuses use before init, and that module and named loggers both write to one
 * file, which a second configuration reopens. Also checks that LogFileFinder keeps one matching
 * log and deletes the other matching logs.
 */
package com.dalvatra.lib.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A plain JVM test: the Robolectric sandboxes keep their own ILogger, so init may not have run here. */
public class ILoggerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void loggerWritesToTheFileTheNextConfigurationFindsAgain() throws Exception {
    // Another test in the same JVM may already have configured ILogger, so the refusal is checked
    // only on a fresh start.
    boolean fresh = !ILogger.isConfigured();
    if (fresh) {
      assertThrows(IllegalStateException.class, () -> ILogger.getLogger(ILogger.IM_MODULE));
    }
    File dir = tmp.newFolder();
    Log4jConfigure.Builder builder = Log4jConfigure.Builder.newBuilder()
        .useLogCat(false).fileFolder(dir.getPath()).fileName("game").fileSize(64 * 1024);
    ILogger.init(builder);
    // If ILogger was already configured, the builder is applied directly, so logs still go to the
    // temporary folder.
    if (!fresh) {
      Log4jConfigure.configure(builder);
    }
    ILogger.getLogger(ILogger.HTTP_MODULE).info("first run");
    // Configuring again with the same builder must find the existing file and not start a second
    // one, which the one-file assertion checks.
    Log4jConfigure.configure(builder);
    ILogger.getLogger("named").info("second run");

    File[] files = dir.listFiles();
    assertEquals(1, files.length);
    // Fourteen digits, an underscore, then the configured name with .log.
    assertTrue(files[0].getName().matches("\\d{14}_game\\.log"));
    String text = new String(Files.readAllBytes(files[0].toPath()));
    assertTrue(text, text.contains("first run") && text.contains("second run"));
    // An unknown module number is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> ILogger.getLogger(6));
  }

  @Test
  public void finderKeepsOneLogFileAndDeletesTheRest() throws Exception {
    File dir = tmp.newFolder();
    for (String name : new String[] {"1_game.log", "2_game.log", "notes.txt"}) {
      assertTrue(new File(dir, name).createNewFile());
    }
    File kept = new LogFileFinder("game", dir.getPath()).findOrCreate("game.log");
    assertTrue(kept.exists());
    // Two entries remain: the kept log and notes.txt, which does not match the name and is left
    // alone.
    assertEquals(2, dir.list().length);
  }
}
