/*
 * Test helper that polls a condition while draining Robolectric's paused main looper, so that
 * callbacks posted to the main thread get to run.
 */
package com.dalvatra.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until the condition holds, for at most about 10 s. */
public final class MainLooper {
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            // The condition is checked before each idle, so one that already holds returns at
            // once; the 1000th failed check fails the test.
            assertTrue("timed out", i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
