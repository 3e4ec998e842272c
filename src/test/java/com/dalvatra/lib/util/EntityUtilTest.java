/*
 * Writes a DownloadModel to text with EntityUtil.writeEntity, reads it back with readEntity and
 * checks two fields, then checks that junk or null text gives null.
 */
package com.dalvatra.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalvatra.lib.service.download.DownloadModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download record is kept as text: it must come back, and junk or no text must give null. */
@RunWith(RobolectricTestRunner.class)
public class EntityUtilTest {
  @Test
  public void readsBackWhatWasWrittenAndNullForJunk() {
    DownloadModel record = new DownloadModel();
    record.setFilePath("/data/a.apk");
    record.setCompletedSize(500);
    // readEntity's result must be cast back to DownloadModel.
    DownloadModel back = (DownloadModel) EntityUtil.readEntity(EntityUtil.writeEntity(record));
    assertEquals("/data/a.apk", back.getFilePath());
    assertEquals(500, back.getCompletedSize());
    assertNull(EntityUtil.readEntity("junk"));
    assertNull(EntityUtil.readEntity(null));
  }
}
