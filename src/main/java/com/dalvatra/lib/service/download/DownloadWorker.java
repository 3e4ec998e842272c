/*
 * Downloads one URL to the file path held by a DownloadModel and reports start, progress, success,
 * failure and cancel to the owning DownloadService. When enabled, it also reports them to a
 * notification with a custom layout. start builds a DownLoadResponse whose saveToFile is
 * redirected to customSaveFile, which streams the body to disk and pushes percentage updates. The
 * response then calls back through the FileDownloadListener methods, which set downloadStatus and
 * update the RemoteViews and builder that initNotification creates. setShowNotification must be
 * called before start, because showNotification defaults to false and every notification step
 * checks it.
 */
package com.dalvatra.lib.service.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.net.callback.FileDownloadListener;
import com.dalvatra.lib.net.response.DownLoadResponse;
import com.dalvatra.lib.notifacition.NotificationUtil;
import com.dalvatra.lib.service.R;
import com.dalvatra.lib.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.functions.Action1;

/**
 * 下载工作
 */

class DownloadWorker implements FileDownloadListener {

    /**
     * Package-visible so callers of getDownloadStatus can compare against it; the failed and
     * success codes are only set internally.
     */
    static final int DOWN_LOAD_START = 1;
    private static final int DOWN_LOAD_FAILED = 2;
    private static final int DOWN_LOAD_SUCCESS = 3;
    private String url;
    private int notificationId;
    private DownloadService service;
    private DownloadResource downloadResource;
    /*是否提现通知*/
    private boolean showNotification;
    DownLoadResponse downLoadResponse;
    /*通知所需*/
    private RemoteViews downloadView;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Shared with the service: it holds the target path and the completed and total sizes that
     * customSaveFile reads, updates and persists.
     */
    private DownloadModel downloadModel;
    /*下载状态*/
    private int downloadStatus;
    /**
     * Last percentage pushed; it starts at 0, so updates that round to 0% are never sent.
     */
    private int percentage;


    DownloadWorker(String url, int notificationId,
                   DownloadModel downloadModel, DownloadService service) {
        this(url, notificationId, downloadModel, service, DownloadResource.getDefault());
    }

    DownloadWorker(String url, int notificationId,
                   DownloadModel downloadModel, DownloadService service, DownloadResource downloadResource) {
        this.url = url;
        this.notificationId = notificationId;
        this.downloadModel = downloadModel;
        this.service = service;
        // A null resource falls back to the default, so the icon and text getters used later
        // always have an object to call.
        this.downloadResource = downloadResource == null ? DownloadResource.getDefault() : downloadResource;
        // Creates the parent folder of the target file so the FileOutputStream in customSaveFile
        // can open it.
        FileUtils.createOrExistsDir(new File(downloadModel.getFilePath()).getParent());
    }

    private PendingIntent getClickPendingIntent() {
        // The intent asks the service to download the same URL into the same path again; it backs
        // the resume button that only becomes visible after a failure, and FLAG_IMMUTABLE is added
        // from API 23.
        Intent intent = DownloadService.getReDownloadIntent(service, url, downloadModel.getFilePath());
        // 每个下载用自己的请求码，否则后一个下载的参数会覆盖前一个通知的PendingIntent
        return PendingIntent.getService(Utils.getApp(), notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /**
     * Each call builds a new builder and RemoteViews, replacing any earlier ones; with
     * notifications off both stay null, which is why every later use checks showNotification
     * first.
     */
    private void initNotification() {

        if (!showNotification) {
            ILogger.getLogger("Service").debug("notification was disabled");
            return;
        }

        notificationBuilder = NotificationUtil.getInstance().createBuilder(service);

        notificationBuilder.setSmallIcon(downloadResource.getSmallIcon());

        downloadView = new RemoteViews(Utils.getApp().getPackageName(),
                R.layout.notification_download);
        downloadView.setOnClickPendingIntent(R.id.download_resume, getClickPendingIntent());
        downloadView.setViewVisibility(R.id.download_resume, View.GONE);
        downloadView.setImageViewResource(R.id.download_icon, downloadResource.getDownloadIcon());
    }

    /**
     * Status becomes START before the request begins, and onFileDownLoadStart later calls
     * initNotification a second time.
     */
    void start() {
        initNotification();
        downloadStatus = DOWN_LOAD_START;
        // No file is passed because saving goes through the saveToFile override below.
        downLoadResponse = new DownLoadResponse(url, (File) null, this) {
            @Override
            public File saveToFile(ResponseBody responseBody) {
                return customSaveFile(responseBody);
            }
        };
        this.downLoadResponse.startDownload(downloadModel);
    }

    int getDownloadStatus() {
        return downloadStatus;
    }

    public DownloadModel getDownloadModel() {
        return downloadModel;
    }


    /**
     * Returns the written file, or null after an IOException; in both cases the model is saved
     * with the byte count actually written.
     */
    private File customSaveFile(ResponseBody body) {
        File file = new File(downloadModel.getFilePath());
        FileOutputStream fos = null;
        InputStream is = null;
        byte[] buf = new byte[8192];
        int len;
        long contentLength = body.contentLength();
        long totalReadLen = 0;
        long alreadySize = downloadModel.getCompletedSize();
        // 已有部分下载时追加写入
        boolean isRange = alreadySize > 0;
        // The total size is only taken on a fresh start, because on a resumed request
        // contentLength covers just the remaining bytes.
        if (alreadySize == 0 && contentLength > 0) {
            downloadModel.setContentSize(contentLength);
        }

        // Persists the size values before the first byte is written.
        downloadModel.saveModel();

        try {
            is = body.byteStream();
            fos = new FileOutputStream(file, isRange);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                totalReadLen = totalReadLen + len;
                // The count is cumulative across resumes: 1000 already saved plus 500 read gives
                // 1500.
                downloadModel.setCompletedSize(alreadySize + totalReadLen);
                //更新进度
                onProgress(url, downloadModel.getCompletedSize(), downloadModel.getContentSize());
            }
            fos.flush();
            return file;
        } catch (IOException exception) {
            ILogger.getLogger(ILogger.HTTP_MODULE).warn(exception.toString());
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            IOUtils.close(is);
            IOUtils.close(fos);
            // Saving in finally keeps the count of the bytes written even after a failure, so the
            // next run appends from there.
            downloadModel.saveModel();
        }
    }


    @Override
    public boolean isAutoCacheFile() {
        return false;
    }


    /**
     * Progress from the listener interface is ignored; progress comes only from the private
     * overload called by the read loop.
     */
    @Override
    public void onProgress(long completedLength, long totalLength, boolean done) {
    }

    /**
     * For example 1500 of 6000 gives 25; the notification and service are only updated when the
     * whole percent changes, and with totalLength 0 the float division gives Infinity or NaN,
     * which the int cast turns into Integer.MAX_VALUE or 0.
     */
    private void onProgress(String url, long completedLength, long totalLength) {
        int percentage = (int) (completedLength / (float) totalLength * 100);
        if (percentage == this.percentage) {
            return;
        }
        this.percentage = percentage;
        if (showNotification) {
            downloadView.setProgressBar(R.id.download_progressbar, 100, this.percentage, false);
            notificationBuilder.setContent(downloadView);
            NotificationUtil.getInstance().notify(notificationId, notificationBuilder.build());
        }
        // Runs on the thread doing the read loop, once per percent change.
        service.notifyProgress(url, completedLength, totalLength);
    }

    @Override
    public void onFileDownLoadStart() {
        // The service receives the built notification before it is posted, or null when
        // notifications are disabled.
        initNotification();
        if (showNotification) {
            downloadView.setTextViewText(R.id.download_title, downloadResource.getDownloadStart());
            notificationBuilder.setContent(downloadView);
            Notification notification = notificationBuilder.build();
            service.onFileDownLoadStart(url, notificationId, notification);
            NotificationUtil.getInstance().notify(notificationId, notification);
        } else {
            service.onFileDownLoadStart(url, notificationId, null);
        }

    }

    @Override
    public void onFileDownLoadCancel() {
        // Cancel is recorded with the same status as a failure, and the notification is left
        // unchanged.
        downloadStatus = DOWN_LOAD_FAILED;
        service.onFileDownLoadCancel(url);
    }

    @Override
    public void onFileDownLoadFailed(Throwable e) {
        downloadStatus = DOWN_LOAD_FAILED;
        if (showNotification) {
            // Rebuilds the views if they were never created, so the delayed update below has a
            // view to change.
            if (downloadView == null) {
                initNotification();
            }
            // The notification update runs after a 1000 ms timer on its scheduler, while
            // service.onFileDownLoadFailed below runs at once.
            Observable.timer(1000, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    downloadView.setViewVisibility(R.id.download_resume, View.VISIBLE);
                    downloadView.setTextViewText(R.id.download_title, downloadResource.getDownloadFailed());
                    downloadView.setTextViewText(R.id.download_resume, downloadResource.getDownloadResume());
                    notificationBuilder.setContent(downloadView);
                    NotificationUtil.getInstance().notify(notificationId, notificationBuilder.build());
                }
            });
        }

        service.onFileDownLoadFailed(url, e);
    }

    @Override
    public void onFileDownLoadSuccess(File file) {
        downloadStatus = DOWN_LOAD_SUCCESS;
        if (showNotification) {
            if (downloadView == null) {
                initNotification();
            }
            // After the same one-second delay, the progress bar and resume button are hidden and
            // the success title is shown.
            Observable.timer(1000, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    downloadView.setViewVisibility(R.id.download_progressbar, View.GONE);
                    downloadView.setViewVisibility(R.id.download_resume, View.GONE);
                    downloadView.setTextViewText(R.id.download_title, downloadResource.getDownloadSuccess());
                    notificationBuilder.setContent(downloadView);
                    NotificationUtil.getInstance().notify(notificationId, notificationBuilder.build());
                }
            });
        }
        service.onFileDownLoadSuccess(url, file);
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

}
