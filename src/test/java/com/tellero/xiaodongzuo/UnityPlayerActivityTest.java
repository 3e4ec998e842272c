/*
 * Checks that UnityPlayerActivity passes each lifecycle call, result and back press to the
 * registered plug-ins, and passes lifecycle and input to the player view. A plug-in is added
 * before the activity is built. Each call the plug-in hears is recorded with the player's last
 * call at that moment, so the final list shows that plug-ins hear start, resume, pause, stop and
 * destroy before the player does. Results and permissions reach only the plug-in, and a back press
 * finishes the activity only when the plug-in does not consume it.
 */
package com.tellero.xiaodongzuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.jalretro.sxpluginsdk.SXInterfaceSDK;
import com.jalretro.sxpluginsdk.SXPluginSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private ActivityController<UnityPlayerActivity> controller;
    /** What the plug-in heard, each with the player's last call at that moment. */
    private final List<String> heard = new ArrayList<>();
    /**
     * What the plug-in's onBackPressed returns; true consumes the back press.
     */
    private boolean consumeBack;

    private void hear(String call) {
        List<String> playerCalls = controller.get().mUnityPlayer.calls;
        // An empty player list gives an empty mark, as it does for the first start.
        heard.add(call + "<" + (playerCalls.isEmpty() ? "" : playerCalls.get(playerCalls.size() - 1)));
    }

    @Test
    public void passesLifecycleAndInputToPluginsThenPlayer() {
        SXPluginSDK.AddSDK(new SXInterfaceSDK() {
            public Integer GetSDKID() { return 1; }
            public void onStart() { hear("start"); }
            public void onStop() { hear("stop"); }
            public void onPause() { hear("pause"); }
            public void onResume() { hear("resume"); }
            public void onDestroy() { hear("destroy"); }
            public void onActivityResult(int requestCode, int resultCode, Intent intent) { hear("result " + requestCode); }
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) { hear("permissions " + requestCode); }
            public boolean onBackPressed() { return consumeBack; }
            public boolean IsPermission() { return true; }
        });
        controller = Robolectric.buildActivity(UnityPlayerActivity.class);
        controller.setup();
        UnityPlayerActivity activity = controller.get();
        // The player view is the first child of the content view, and the plug-in SDK holds the
        // activity once setup is done.
        assertSame(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(activity, SXPluginSDK.GetActivity());

        activity.onActivityResult(7, 0, null);
        activity.onRequestPermissionsResult(8, new String[0], new int[0]);
        consumeBack = true;
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Two trim levels are passed, but the player's calls hold only one lowMemory, so only one
        // of the two levels reaches it.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        long now = SystemClock.uptimeMillis();
        // This constructor builds an ACTION_MULTIPLE event carrying the text "ab".
        KeyEvent multiple = new KeyEvent(now, "ab", 0, 0);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        activity.dispatchKeyEvent(multiple);
        activity.dispatchKeyEvent(down);
        activity.onTouchEvent(touch);
        // Key and touch events reach the player as the same objects, in the order given.
        assertEquals(List.of(multiple, down, touch), activity.mUnityPlayer.events);

        consumeBack = false;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Each entry reads as the plug-in call, then "<", then the player's last call. For
        // example, "pause<lowMemory" means the plug-in heard pause while the player's last call
        // was still lowMemory, so the plug-in is told first.
        assertEquals(List.of("start<", "resume<start", "result 7<resume", "permissions 8<resume",
                "pause<lowMemory", "stop<pause", "destroy<stop"), heard);
        // The activity's destroy reaches the player as quit.
        assertEquals(List.of("start", "resume", "lowMemory", "pause", "stop", "quit"), activity.mUnityPlayer.calls);
    }
}
