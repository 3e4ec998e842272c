/*
 * Checks that ForegroundService starts its worker thread in onCreate and that onDestroy makes that
 * thread end.
 */
package com.dalvatra.lib.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
  @Test
  public void workerThreadRunsFromCreateToDestroy() throws Exception {
    ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class).create();
    // The worker is the thread that runs workerHandler's looper.
    Thread worker = ((Handler) controller.get().workerHandler).getLooper().getThread();
    assertTrue(worker.isAlive());
    controller.destroy();
    // join waits at most 5 s, so a thread that never quits fails the next assertion and does not
    // hang the test.
    worker.join(5000);
    assertFalse(worker.isAlive());
  }
}
