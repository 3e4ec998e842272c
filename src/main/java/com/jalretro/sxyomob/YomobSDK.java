/*
 * A lazily created singleton that starts the TGSDK ad library and relays its ad events to the
 * game's listeners. The constructor reads an app id from the application's manifest meta-data and
 * initializes TGSDK with the activity that SXPluginSDK.GetActivity returns at the first SP call;
 * every later TGSDK call reuses that activity. It registers itself as TGSDK's ad listener and adds
 * itself to SXPluginSDK. The SXInterfaceSDK lifecycle methods forward to TGSDK. The richer ad
 * callback overloads fan out to every IYomobListener, while preload results are only logged.
 */
package com.jalretro.sxyomob;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.soulgame.sgsdk.tgsdklib.TGSDK;
import com.soulgame.sgsdk.tgsdklib.ad.ITGADListener;
import com.soulgame.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.jalretro.sxpluginsdk.SXInterfaceSDK;
import com.jalretro.sxpluginsdk.SXPluginSDK;

import java.util.ArrayList;

public class YomobSDK implements SXInterfaceSDK, ITGPreloadListener, ITGADListener {
    private static YomobSDK  m_instance;
    private Activity m_Activity;
    private ArrayList<IYomobListener> m_ListenerList;
    /**
     * Set on the first PreLoad call and never cleared, so preloadAd is requested at most once per
     * instance, even if that preload later fails.
     */
    private boolean                   m_IsPreLoad;

    /**
     * The first call builds the instance, which also initializes TGSDK; every later call returns
     * that same object.
     */
    public static YomobSDK SP(){
        if (m_instance == null)
            m_instance = new YomobSDK();
        return m_instance;
    }

    private YomobSDK(){
        m_ListenerList = new ArrayList<>();
        m_Activity = SXPluginSDK.GetActivity();
        TGSDK.initialize(m_Activity, SXPluginSDK.GetAppInfo().metaData.getString("YomobADS_APP_ID"), null);
        // Routes TGSDK ad events into the onShow/onAD callbacks below.
        TGSDK.setADListener(this);
        SXPluginSDK.AddSDK(this);
    }

    public void PreLoad(){
        if (m_IsPreLoad) return;
        m_IsPreLoad = true;
        TGSDK.preloadAd(m_Activity, this);
    }

    /**
     * Duplicates are not checked, so a listener added twice receives each event twice.
     */
    public void AddListener(IYomobListener target){
        m_ListenerList.add(target);
    }

    @Override
    public Integer GetSDKID() {
        return 50;
    }

    @Override
    public void onStart() {
        TGSDK.onStart(m_Activity);
    }

    @Override
    public void onStop() {
        TGSDK.onStop(m_Activity);
    }

    @Override
    public void onPause() {
        TGSDK.onPause(m_Activity);
    }

    @Override
    public void onResume() {
        TGSDK.onResume(m_Activity);
    }

    @Override
    public void onDestroy() {
        TGSDK.onDestroy(m_Activity);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        TGSDK.onActivityResult(m_Activity, requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grants) {
        TGSDK.onRequestPermissionsResult(m_Activity, requestCode, permissions, grants);
    }

    @Override
    public boolean onBackPressed() {
        // Never consumes the back press, so it is left to the activity's default handling.
        return false;
    }

    @Override
    public boolean IsPermission() {
        return true;
    }

    @Override
    public void onShowSuccess(String s, String s1) {
        // Counts down from size, so with three listeners i takes the values 2, 1 and 0, and the
        // most recently added listener is notified first.
        int i = m_ListenerList.size();
        while (--i >= 0){
            m_ListenerList.get(i).onShowSuccess(s, s1);
        }

    }

    @Override
    public void onShowFailed(String s, String s1, String s2) {
        int i = m_ListenerList.size();
        while (--i >= 0){
            m_ListenerList.get(i).onShowFailed(s, s1, s2);
        }
    }

    @Override
    public void onADClick(String s, String s1) {
        int i = m_ListenerList.size();
        while (--i >= 0){
            m_ListenerList.get(i).onADClick(s, s1);
        }
    }

    @Override
    public void onADClick(String s) {
        //无用的调用
    }

    @Override
    public void onADClose(String s, String s1, boolean b) {
        int i = m_ListenerList.size();
        while (--i >= 0){
            m_ListenerList.get(i).onADClose(s, s1, b);
        }
    }

    @Override
    public void onADClose(String s) {
        //无用的调用
    }

    @Override
    public void onADComplete(String s) {
        //无用的调用
    }

    @Override
    public void onCPADLoaded(String s) {
        //无用的调用
    }

    @Override
    public void onShowSuccess(String s) {
        //无用的调用
    }

    @Override
    public void onShowFailed(String s, String s1) {
        //无用的调用
    }

    /**
     * Preload outcomes are only logged; listeners are not told, and m_IsPreLoad stays true after a
     * failure.
     */
    @Override
    public void onPreloadSuccess(String adPosID) {
        Log.d("SXYomob", "预加载回调 onPreloadSuccess 参数1： " + adPosID);
    }

    @Override
    public void onPreloadFailed(String adPosID, String errorMessage) {
        Log.d("SXYomob", "预加载回调 onPreloadFailed 参数1： " + adPosID + "  参数2： " + errorMessage);
    }

    @Override
    public void onVideoADLoaded(String adPosID) {
        Log.d("SXYomob", "预加载回调 onAwardVideoLoaded 参数1： " + adPosID);
    }

    @Override
    public void onAwardVideoLoaded(String adPosID) {
        Log.d("SXYomob", "预加载回调 onInterstitialLoaded 参数1： " + adPosID);
    }

    @Override
    public void onInterstitialLoaded(String adPosID) {
        Log.d("SXYomob", "预加载回调 onInterstitialLoaded 参数1： " + adPosID);
    }

    @Override
    public void onInterstitialVideoLoaded(String adPosID) {
        Log.d("SXYomob", "预加载回调 onInterstitialVideoLoaded 参数1： " + adPosID);
    }
}
