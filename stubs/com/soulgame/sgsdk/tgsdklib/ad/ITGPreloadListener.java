package com.soulgame.sgsdk.tgsdklib.ad;

/** Stand-in for the ad SDK's preload callbacks (not rebuilt): the callbacks YomobSDK overrides. */
public interface ITGPreloadListener {
    void onPreloadSuccess(String adPosID);

    void onPreloadFailed(String adPosID, String errorMessage);

    void onCPADLoaded(String adPosID);

    void onVideoADLoaded(String adPosID);

    void onAwardVideoLoaded(String adPosID);

    void onInterstitialLoaded(String adPosID);

    void onInterstitialVideoLoaded(String adPosID);
}
