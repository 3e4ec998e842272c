/*
 * On each broadcast it checks the active network and, when one is connected, starts
 * DownloadService with its resume intent so unfinished downloads continue.
 */
package com.dalvatra.lib.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalvatra.lib.service.download.DownloadService;

/**
 * 网络恢复后继续未完成的下载
 */
public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null and getActiveNetworkInfo returns null with no active
        // network; either way nothing starts.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            context.startService(DownloadService.getResumeDownloadIntent(context));
        }
    }
}
