/*
 * Static registry that keeps the activity given to Init and the plug-ins given to AddSDK, then
 * fans each activity callback out to all the plug-ins. A LinkedHashMap keyed by plug-in id keeps
 * the loops in registration order. All state is static, so it lasts for the whole process. Init
 * must run before GetActivity or GetAppInfo can return anything useful.
 */
package com.jalretro.sxpluginsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the game activity and the registered plug-ins, and passes the activity's lifecycle on to
 * every plug-in, in the order they were added.
 */
public class SXPluginSDK {
    /**
     * Stays null until Init runs, and GetAppInfo dereferences it without a check.
     */
    private static Activity m_Activity;
    private static final Map<Integer, SXInterfaceSDK> m_SDKMap = new LinkedHashMap<>();

    public static void Init(Activity activity, UnityPlayer unityPlayer) {
        m_Activity = activity;
    }

    public static Activity GetActivity() {
        return m_Activity;
    }

    /**
     * The app's ApplicationInfo with its manifest meta-data, or null if the package cannot be read.
     */
    public static ApplicationInfo GetAppInfo() {
        try {
            // GET_META_DATA is needed for the returned info's metaData to hold the manifest's
            // meta-data entries.
            return m_Activity.getPackageManager().getApplicationInfo(m_Activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SXPluginSDK", "GetAppInfo", e);
            return null;
        }
    }

    /**
     * A plug-in with the same id replaces the earlier one.
     */
    public static void AddSDK(SXInterfaceSDK sdk) {
        // When an id already exists, put keeps that id's original place in the iteration order, so
        // the replacement runs where the first plug-in ran.
        m_SDKMap.put(sdk.GetSDKID(), sdk);
    }

    public static void onStart() {
        // Plug-ins run on the caller's thread in map order. If one throws, the loop stops and the
        // plug-ins after it are not called.
        for (SXInterfaceSDK sdk : m_SDKMap.values()) sdk.onStart();
    }

    public static void onStop() {
        for (SXInterfaceSDK sdk : m_SDKMap.values()) sdk.onStop();
    }

    public static void onPause() {
        for (SXInterfaceSDK sdk : m_SDKMap.values()) sdk.onPause();
    }

    public static void onResume() {
        for (SXInterfaceSDK sdk : m_SDKMap.values()) sdk.onResume();
    }

    public static void onDestroy() {
        for (SXInterfaceSDK sdk : m_SDKMap.values()) sdk.onDestroy();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (SXInterfaceSDK sdk : m_SDKMap.values()) sdk.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        for (SXInterfaceSDK sdk : m_SDKMap.values()) sdk.onRequestPermissionsResult(requestCode, permissions, grants);
    }

    /**
     * True as soon as one plug-in consumed the press; the plug-ins after it are not asked.
     */
    public static boolean onBackPressed() {
        for (SXInterfaceSDK sdk : m_SDKMap.values()) {
            // For example, with plug-ins A then B, when A returns true, B is never asked and the
            // activity gets true.
            if (sdk.onBackPressed()) return true;
        }
        return false;
    }
}
