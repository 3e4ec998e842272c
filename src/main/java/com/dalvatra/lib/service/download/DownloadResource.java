/*
 * An immutable, Serializable set of two icon ids and four texts for download notifications: start,
 * failure, success and resume. getDefault builds one from the library's drawables and strings
 * through the Application that Utils.getApp() returns, so the texts are resolved once, in the
 * locale current at that call, and a stored copy keeps them.
 */
package com.dalvatra.lib.service.download;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.service.R;

import java.io.Serializable;

/**
 * 下载通知的图标与文字
 */
public class DownloadResource implements Serializable {
    private final int smallIcon;
    private final int downloadIcon;
    private final String downloadStart;
    private final String downloadFailed;
    private final String downloadSuccess;
    private final String downloadResume;

    /**
     * The order is small icon, download icon, then start, failed, success and resume texts;
     * swapping two strings still compiles but shows the wrong text.
     */
    public DownloadResource(int smallIcon, int downloadIcon, String downloadStart, String downloadFailed,
                            String downloadSuccess, String downloadResume) {
        this.smallIcon = smallIcon;
        this.downloadIcon = downloadIcon;
        this.downloadStart = downloadStart;
        this.downloadFailed = downloadFailed;
        this.downloadSuccess = downloadSuccess;
        this.downloadResume = downloadResume;
    }

    /**
     * The library's own icons and texts.
     */
    public static DownloadResource getDefault() {
        // Utils.getApp() must be able to return the Application here, since it supplies the
        // Context for every getString.
        return new DownloadResource(R.drawable.ic_download_small, R.drawable.ic_download,
                Utils.getApp().getString(R.string.download_start),
                Utils.getApp().getString(R.string.download_failed),
                Utils.getApp().getString(R.string.download_success),
                Utils.getApp().getString(R.string.download_resume));
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public int getDownloadIcon() {
        return downloadIcon;
    }

    public String getDownloadStart() {
        return downloadStart;
    }

    public String getDownloadFailed() {
        return downloadFailed;
    }

    public String getDownloadSuccess() {
        return downloadSuccess;
    }

    public String getDownloadResume() {
        return downloadResume;
    }
}
