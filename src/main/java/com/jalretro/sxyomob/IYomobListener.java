/*
 * Callbacks for the outcome of an ad display, each naming the scene and the result; onADClose also
 * carries couldReward.
 */
package com.jalretro.sxyomob;

/**
 * The game side's ad listener, added through YomobSDK.AddListener.
 */
public interface IYomobListener {
    void onShowSuccess(String scene, String result);

    void onShowFailed(String scene, String result, String error);

    void onADClick(String scene, String result);

    void onADClose(String scene, String result, boolean couldReward);
}
