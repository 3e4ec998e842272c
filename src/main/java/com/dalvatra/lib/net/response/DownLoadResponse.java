/*
 * Downloads one URL into a local file and relays lifecycle and progress events to a
 * FileDownloadListener. startDownload passes this object as the Rx subscriber to
 * NetClient.download and keeps the returned Subscription so cancelDownload can stop it. onStart
 * registers the object with DownloadInterceptor under the URL, and every ending path (complete,
 * error, cancel) removes that entry. Start and progress events are posted through a BaseHandler to
 * handleMessage; success, failure and cancel call the listener directly on whatever thread runs
 * the callback. saveToFile writes the response body to the target file, and the inDownload flag
 * tracks whether a run is active.
 */
package com.dalvatra.lib.net.response;

import android.content.Context;
import android.os.Message;

import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.net.NetClient;
import com.dalvatra.lib.net.callback.FileDownloadListener;
import com.dalvatra.lib.net.callback.ProgressListener;
import com.dalvatra.lib.net.interceptor.DownloadInterceptor;
import com.dalvatra.lib.net.model.FileDownloadModel;
import com.dalvatra.lib.util.BaseHandler;
import com.dalvatra.lib.util.DiskCacheUtil;
import com.dalvatra.lib.util.IOUtils;
import com.dalvatra.lib.util.StorageUtil;
import com.dalvatra.lib.util.callbacks.HandlerCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import rx.Subscriber;
import rx.Subscription;

/**
 * 文件下载
 *
 */

public class DownLoadResponse extends Subscriber<File> implements
        HandlerCallback, ProgressListener {
    /**
     * Every instance built with the two-argument constructor writes to this same path under the
     * cache directory.
     */
    private static final String defaultTarget =
            StorageUtil.getCachePath() + "temp_file";
    private static final int MSG_START = 0;
    private static final int MSG_PROGRESS = 1;

    private String url;
    private File mFile;
    /**
     * When true, saveToFile opens the target in append mode, keeping existing bytes instead of
     * replacing them.
     */
    private boolean isAppend;

    private Subscription downloadSubscription;

    private BaseHandler mHandler = new BaseHandler(this);

    private FileDownloadListener downLoadListener;
    private boolean inDownload;

    public DownLoadResponse(String url, FileDownloadListener downLoadListener) {
        this(url, new File(defaultTarget), downLoadListener);
    }

    public DownLoadResponse(String url, Context context, FileDownloadListener downLoadListener) {
        // getTemporaryFile returns null if the file can't be created, which leaves mFile null for
        // saveToFile.
        mFile = getTemporaryFile(context);
        this.url = url;
        this.downLoadListener = downLoadListener;
    }

    public DownLoadResponse(String url, File file, FileDownloadListener downLoadListener) {
        this.mFile = file;
        this.url = url;
        this.downLoadListener = downLoadListener;
    }


    /**
     *
     * @param url 文件地址
     * @param file 本地文件
     * @param downLoadListener downLoadListener
     * @param isAppend 是否以追加模式写
     */
    public DownLoadResponse(String url, File file, FileDownloadListener downLoadListener, boolean isAppend) {
        this.mFile = file;
        this.url = url;
        this.downLoadListener = downLoadListener;
        this.isAppend = isAppend;
    }

    /**
     * Each call creates a new, uniquely named, empty file in the app cache directory, with the
     * "temp_" prefix and "_handled" suffix.
     */
    private File getTemporaryFile(Context context) {
        try {
            return File.createTempFile("temp_", "_handled",
                    context.getCacheDir());
        } catch (IOException e) {
            ILogger.getLogger(ILogger.HTTP_MODULE).error("Cannot create temporary file", e);
        }
        return null;
    }

    public void startDownload() {
        startDownload(null);
    }

    public void startDownload(FileDownloadModel fileDownloadModel) {
        // A second start first cancels the running one, which also fires onFileDownLoadCancel on
        // the listener before the new request begins.
        if (inDownload) {
            cancelDownload();
        }
        inDownload = true;
        // The model is null when called through the no-argument overload, and it is passed to
        // NetClient.download unchanged.
        downloadSubscription = NetClient.download(url, DownLoadResponse.this, fileDownloadModel);
    }

    public void cancelDownload() {
        inDownload = false;
        DownloadInterceptor.forget(url);
        if (isUnsubscribed()) {
            unsubscribe();
        }
        if (downloadSubscription != null) {
            downloadSubscription.unsubscribe();
        }
        ILogger.getLogger(ILogger.HTTP_MODULE).warn("file down load canceled");
        // This runs unconditionally, so the listener hears a cancel even when no download was in
        // progress.
        downLoadListener.onFileDownLoadCancel();
    }

    /**
     * @param body the http body
     * @return the target file
     */
    public File saveToFile(ResponseBody body) {
        InputStream is = null;
        OutputStream os = null;
        try {
            // Copies in 8 KB chunks until read returns -1. An IOException is logged and yields
            // null, and both streams are closed in either case.
            byte[] buf = new byte[8192];
            int len;
            is = body.byteStream();
            os = new FileOutputStream(mFile, isAppend);
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            os.flush();
            return mFile;
        } catch (IOException e) {
            ILogger.getLogger(ILogger.HTTP_MODULE).warn(e.toString());
        } finally {
            IOUtils.close(is);
            IOUtils.close(os);
        }
        return null;
    }

    @Override public void onStart() {
        // Registers this object under the URL when the subscription starts, before any data
        // arrives; forget removes it on every ending path.
        DownloadInterceptor.expect(url, this);
        mHandler.sendEmptyMessage(MSG_START);
    }

    @Override public void onCompleted() {
        ILogger.getLogger(ILogger.HTTP_MODULE).info("download completed!");
        DownloadInterceptor.forget(url);
        inDownload = false;
        if (!isUnsubscribed()) {
            unsubscribe();
        }
    }

    @Override public void onError(Throwable e) {
        ILogger.getLogger(ILogger.HTTP_MODULE).error("file down load failed", e);
        DownloadInterceptor.forget(url);
        inDownload = false;
        downLoadListener.onFileDownLoadFailed(e);
        if (!isUnsubscribed()) {
            unsubscribe();
        }
    }

    @Override public void onNext(File file) {
        // A null file, such as saveToFile returns after an IOException, is turned into a failure
        // callback with no Throwable.
        if (file != null) {
            ILogger.getLogger(ILogger.HTTP_MODULE).debug("file down load succeed");
            // Caching, keyed by the URL, happens before the success callback runs.
            if (downLoadListener.isAutoCacheFile()) {
                cacheFile(file);
            }
            downLoadListener.onFileDownLoadSuccess(file);
        } else {
            ILogger.getLogger(ILogger.HTTP_MODULE).error("file down load failed");
            // This path clears inDownload itself; on success the flag stays true until
            // onCompleted.
            inDownload = false;
            downLoadListener.onFileDownLoadFailed(null);
        }
    }

    private void cacheFile(File file) {
        DiskCacheUtil.getInstance().putFile(url, file);
    }

    @Override public void handleMessage(Message msg) {
        // Both message kinds arrive from mHandler, so the listener's start and progress callbacks
        // run wherever that handler dispatches.
        switch (msg.what) {
            case MSG_START:
                ILogger.getLogger(ILogger.HTTP_MODULE).debug("file down load started");
                downLoadListener.onFileDownLoadStart();
                break;
            case MSG_PROGRESS:
                Progress progress = (Progress) msg.obj;
                downLoadListener.onProgress(progress.current, progress.total,
                        progress.done);
                break;
            default:
                break;
        }
    }

    @Override public void onProgress(long currentByte, long contentLength,
                                     boolean done) {
        // The three values are wrapped in one object because a Message carries a single obj, which
        // handleMessage casts back to Progress.
        Progress p = new Progress(currentByte, contentLength, done);
        Message m = mHandler.obtainMessage();
        m.what = MSG_PROGRESS;
        m.obj = p;
        mHandler.sendMessage(m);
    }

    public boolean isInDownload() {
        return inDownload;
    }

    private class Progress {
        long current;
        long total;
        boolean done;

        Progress(long current, long total, boolean done) {
            this.current = current;
            this.total = total;
            this.done = done;
        }
    }
}
