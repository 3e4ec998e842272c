/*
 * Checks that YomobSDK, once UnityPlayerActivity is set up, is a single instance that initializes
 * TGSDK once with its app id and preloads ads only once. It must also pass each ad callback to
 * every added listener, newest first, and pass pause and resume on to TGSDK. The TGSDK stub
 * records these calls in static fields, and the test fires the stub's stored ad listener itself.
 */
package com.jalretro.sxyomob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.soulgame.sgsdk.tgsdklib.TGSDK;
import com.tellero.xiaodongzuo.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YomobSDKTest {
    private final List<String> heard = new ArrayList<>();

    /**
     * Each entry names its listener, so the order of the heard list shows which listener was
     * called first.
     */
    private IYomobListener listener(final String name) {
        return new IYomobListener() {
            public void onShowSuccess(String scene, String result) { heard.add(name + " show " + scene); }
            public void onShowFailed(String scene, String result, String error) { heard.add(name + " failed " + error); }
            public void onADClick(String scene, String result) { heard.add(name + " click " + scene); }
            public void onADClose(String scene, String result, boolean couldReward) { heard.add(name + " close " + couldReward); }
        };
    }

    @Test
    public void joinsTheActivityAndPassesAdCallbacksLastAddedFirst() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        YomobSDK sdk = YomobSDK.SP();
        assertSame(sdk, YomobSDK.SP());
        assertEquals(1, TGSDK.initCount);
        assertEquals("xiaodongzuo-cn", TGSDK.appId);
        sdk.PreLoad();
        // The second PreLoad must not reach preloadAd again.
        sdk.PreLoad();
        assertEquals(1, TGSDK.preloadCount);

        sdk.AddListener(listener("first"));
        sdk.AddListener(listener("second"));
        TGSDK.adListener.onShowSuccess("a", "r");
        TGSDK.adListener.onShowFailed("b", "r", "e");
        TGSDK.adListener.onADClick("c", "r");
        TGSDK.adListener.onADClose("d", "r", true);
        assertEquals(List.of("second show a", "first show a", "second failed e", "first failed e",
                "second click c", "first click c", "second close true", "first close true"), heard);

        controller.pause().resume();
        // The list must hold exactly these two, so nothing from setup's start or resume may have
        // reached TGSDK's lifecycle calls.
        assertEquals(List.of("onPause", "onResume"), TGSDK.calls);
    }
}
