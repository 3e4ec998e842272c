/*
 * Callbacks for one file download: start, cancel or failure, progress in bytes with a done flag,
 * and success with the file, plus whether to cache it.
 */
package com.dalvatra.lib.net.callback;

import java.io.File;

/**
 * 文件下载回调
 */
public interface FileDownloadListener {
    void onFileDownLoadStart();

    void onFileDownLoadCancel();

    void onFileDownLoadFailed(Throwable e);

    void onProgress(long completedLength, long totalLength, boolean done);

    void onFileDownLoadSuccess(File file);

    /**
     * true to keep the downloaded file in DiskCacheUtil under its url
     */
    boolean isAutoCacheFile();
}
