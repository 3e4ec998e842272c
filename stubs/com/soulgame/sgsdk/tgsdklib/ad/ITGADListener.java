package com.soulgame.sgsdk.tgsdklib.ad;

/** Stand-in for the ad SDK's ad callbacks (not rebuilt): the callbacks YomobSDK overrides. */
public interface ITGADListener {
    void onShowSuccess(String scene);

    void onShowSuccess(String scene, String result);

    void onShowFailed(String scene, String error);

    void onShowFailed(String scene, String result, String error);

    void onADClick(String scene);

    void onADClick(String scene, String result);

    void onADClose(String scene);

    void onADClose(String scene, String result, boolean couldReward);

    void onADComplete(String scene);
}
