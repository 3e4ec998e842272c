/*
 * Sets up UnityPlayerActivity and prints its component, the class of its player view and whether
 * that view has a parent. It also prints the calls the player heard and the activity the plug-in
 * SDK holds. It asserts nothing, so it fails only if setup or a print throws.
 */
package com.tellero.xiaodongzuo;

import com.jalretro.sxpluginsdk.SXPluginSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start: Robolectric, the host, launches UnityPlayerActivity from the manifest through
 * create, start and resume, and this prints what came up. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ActivityController<UnityPlayerActivity> controller =
                Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        System.out.println("started: " + activity.getComponentName().flattenToShortString());
        System.out.println("content view: " + activity.mUnityPlayer.getClass().getName()
                + ", attached " + (activity.mUnityPlayer.getParent() != null));
        System.out.println("player heard: " + activity.mUnityPlayer.calls);
        System.out.println("plug-in SDK activity: " + SXPluginSDK.GetActivity());
    }
}
