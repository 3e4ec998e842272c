/*
 * The contract each plug-in implements so that SXPluginSDK can forward the host activity's
 * callbacks to it, keyed by the id that GetSDKID returns.
 */
package com.jalretro.sxpluginsdk;

import android.content.Intent;

/**
 * A plug-in of the game activity. SXPluginSDK hands it each of the activity's lifecycle calls.
 */
public interface SXInterfaceSDK {
    /** One plug-in is kept per id. */
    Integer GetSDKID();

    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent intent);

    /**
     * Every plug-in receives every request code, including codes that other plug-ins issued.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants);

    /** True when the plug-in consumed the back press. */
    boolean onBackPressed();

    boolean IsPermission();
}
