/*
 * Every field is static and nothing here resets it, so the counts and the calls list add up over
 * all uses within one class loader.
 */
package com.soulgame.sgsdk.tgsdklib;

import android.app.Activity;
import android.content.Intent;

import com.soulgame.sgsdk.tgsdklib.ad.ITGADListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGPreloadListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad SDK (not rebuilt): it keeps the app id, the listeners and the lifecycle
 * calls it is given, shows no ads and fires no callback by itself.
 */
public final class TGSDK {
    public static String appId;
    public static int initCount;
    public static int preloadCount;
    public static ITGADListener adListener;
    public static ITGPreloadListener preloadListener;
    public static final List<String> calls = new ArrayList<>();

    private TGSDK() {
    }

    public static void initialize(Activity activity, String appId, Object callback) {
        TGSDK.appId = appId;
        initCount++;
    }

    public static void setADListener(ITGADListener listener) {
        adListener = listener;
    }

    public static void preloadAd(Activity activity, ITGPreloadListener listener) {
        preloadListener = listener;
        preloadCount++;
    }

    public static void onStart(Activity activity) { calls.add("onStart"); }

    public static void onStop(Activity activity) { calls.add("onStop"); }

    public static void onPause(Activity activity) { calls.add("onPause"); }

    public static void onResume(Activity activity) { calls.add("onResume"); }

    public static void onDestroy(Activity activity) { calls.add("onDestroy"); }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        calls.add("onActivityResult " + requestCode);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grants) {
        calls.add("onRequestPermissionsResult " + requestCode);
    }
}
