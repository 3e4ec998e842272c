/*
 * Runs file downloads keyed by URL. A start or bind intent carries an action, and parseIntent
 * sends it to downLoad for a new or repeated download, or to resumeAll to restart every idle
 * worker. downLoad checks a DownloadModel, taken from a live worker or from a preferences record
 * under the URL's MD5, against the file on disk, then reuses or creates a DownloadWorker and
 * starts it. Workers report through the package-private callbacks, which call the URL's listener
 * on the main thread or else send a broadcast.
 */
package com.dalvatra.lib.service.download;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.net.callback.FileDownloadListener;
import com.dalvatra.lib.service.receiver.NetworkReceiver;
import com.dalvatra.lib.util.EntityUtil;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 文件下载Service
 */

public class DownloadService extends Service {

    //打开具体下载链接
    public static final String ACTION_DOWNLOAD = "com.dalvatra.lib.download";
    //重新下载
    public static final String ACTION_RE_DOWNLOAD = "com.dalvatra.lib.redownload";
    //继续下载
    public static final String ACTION_RESUME_ALL = "com.dalvatra.lib.resume_all_download";

    /**
     * Sent only when no listener is registered for the URL; the URL travels in EXTRA_FILE_URL.
     */
    public static final String ACTION_DOWNLOAD_START = "com.dalvatra.lib.download_start";
    public static final String ACTION_DOWNLOAD_FAILED = "com.dalvatra.lib.download_failed";
    public static final String ACTION_DOWNLOAD_SUCCESS = "com.dalvatra.lib.download_success";

    public static final String EXTRA_FILE_URL = "EXTRA_FILE_URL";
    public static final String EXTRA_FILE_PATH = "EXTRA_FILE_PATH";
    public static final String EXTRA_DOWNLOAD_RESOURCE = "EXTRA_DOWNLOAD_RESOURCE";

    /**
     * Must hold a BroadcastReceiver Class with a public no-argument constructor, because
     * instantiate creates it by reflection.
     */
    public static final String EXTRA_RECEIVER_CLASS = "EXTRA_RECEIVER_CLASS";
    /**
     * Read with a default of true, so notifications show unless the intent passes false.
     */
    public static final String EXTRA_SHOW_NOTIFICATION = "EXTRA_SHOW_NOTIFICATION";

    /**
     * Name of the preferences file that holds saved DownloadModel records, one per URL hash.
     */
    public static final String PREF_DOWNLOAD_SP = "download";

    //文件下载监听器列表
    private static Map<String, FileDownloadListener> listeners = new HashMap<>();

    //把所有下载任务添加到这个池中维护
    private Map<String, DownloadWorker> workerMap;
    //原子整形用于生成下载任务id
    private AtomicInteger atomicInteger;
    //广播接收处理器
    private BroadcastReceiver receiver;
    //广播接收器Class
    private Class<BroadcastReceiver> receiverClass;

    /**
     * Registered in onCreate for connectivity changes and unregistered in onDestroy.
     */
    private NetworkReceiver networkReceiver;

    /**
     * Holds the first notification passed to onFileDownLoadStart while showNotification is on;
     * once set, later downloads do not call startForeground again.
     */
    private Notification foregroundNotification;

    /**
     * Overwritten by every download intent, so the latest downLoad call sets the value for the
     * whole service.
     */
    private boolean showNotification = false;

    private SPUtils spUtils;
    /**
     * Bound to the main looper, so queued listener callbacks run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    /**
     * 获取下载Intent
     *
     * @param context     上下文
     * @param fileUrl     下载文件url
     * @param downloadDir 下载文件保存路径
     * @return Intent
     */
    public static Intent getDownloadIntent(Context context, String fileUrl, String downloadDir) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_FILE_URL, fileUrl);
        intent.putExtra(EXTRA_FILE_PATH, downloadDir);
        return intent;
    }


    /**
     * 需要重新下载或者下载失败后继续下载
     *
     * @param context     上下文
     * @param fileUrl     下载文件url
     * @param downloadDir 下载文件保存路径
     * @return Intent
     */
    public static Intent getReDownloadIntent(Context context, String fileUrl, String downloadDir) {
        // Carries the same extras as getDownloadIntent, and parseIntent handles both actions
        // through downLoad.
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_RE_DOWNLOAD);
        intent.putExtra(EXTRA_FILE_URL, fileUrl);
        intent.putExtra(EXTRA_FILE_PATH, downloadDir);
        return intent;
    }

    /**
     * 继续所有未在下载中的任务
     *
     * @param context 上下文
     * @return Intent
     */
    public static Intent getResumeDownloadIntent(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_RESUME_ALL);
        return intent;
    }

    /**
     * 设置下载状态回调监听
     *
     * @param url      下载文件url
     * @param listener 下载进度回调
     */
    public static void setListeners(String url, FileDownloadListener listener) {
        // Replaces any listener already set for this URL. The map is static, so an entry stays
        // until success, cancel or onDestroy removes it.
        listeners.put(url, listener);
    }


    @Override
    public void onCreate() {
        spUtils = SPUtils.getInstance(PREF_DOWNLOAD_SP);
        // Worker ids start at 11, because incrementAndGet adds one before the first value is
        // returned.
        atomicInteger = new AtomicInteger(10);
        workerMap = new HashMap<>();
        registerNetReceiver();
    }


    /**
     * 解析传递过来的参数
     */
    public void parseIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The receiver class is read before the action check, so an intent with only this extra
        // still sets it.
        Serializable receiverClass = intent.getSerializableExtra(EXTRA_RECEIVER_CLASS);
        if (receiverClass != null) {
            // Kept for later starts; an intent without the extra leaves the earlier class in
            // place.
            this.receiverClass = (Class<BroadcastReceiver>) receiverClass;
        }
        if (intent.getAction() == null) {
            return;
        }
        ILogger.getLogger("Service").info("action: " + intent.getAction());
        if (ACTION_DOWNLOAD.equals(intent.getAction())) {
            //开始新的下载任务
            downLoad(intent);
            return;
        }
        if (ACTION_RE_DOWNLOAD.equals(intent.getAction())) {
            //重新开始下载
            downLoad(intent);
            return;
        }
        if(ACTION_RESUME_ALL.equals(intent.getAction())){
            //开启所有下载
            resumeAll();
        }
    }

    private void resumeAll(){
        Collection<DownloadWorker> downloadWorkers = workerMap.values();
        for(DownloadWorker worker:downloadWorkers){
            // Only workers whose response reports a running download are skipped; every other
            // worker in the map is started again.
            if(!worker.downLoadResponse.isInDownload()){
                ILogger.getLogger("Service").info("resume download");
                worker.start();
            }else{
                ILogger.getLogger("Service").warn("current in download,no need resume");
            }
        }
    }

    /**
     * 文件下载
     */
    private void downLoad(Intent intent) {
        String downLoadUrl = intent.getStringExtra(EXTRA_FILE_URL);
        String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        showNotification = intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, true);

        // Both extras are required; a missing or empty value drops the request, leaving only a log
        // line.
        if (TextUtils.isEmpty(downLoadUrl) || TextUtils.isEmpty(filePath)) {
            ILogger.getLogger("Service").warn("file url or file path name not set");
            return;
        }

        //如果已经存在下载列表
        DownloadWorker downloadWorker =null;
        DownloadModel downloadModel = null;
        // An existing worker is reused unless its status is DOWN_LOAD_START. Its in-memory model
        // takes priority over the stored record.
        if (workerMap.containsKey(downLoadUrl)) {
             downloadWorker= workerMap.get(downLoadUrl);
            //状态1：正在下载
            if (downloadWorker.getDownloadStatus() == DownloadWorker.DOWN_LOAD_START) {
                ILogger.getLogger("Service").warn("current download in list: " + downLoadUrl);
                return;
            }
            downloadModel = downloadWorker.getDownloadModel();
        }


        //读取本地下载缓存记录
        File file = new File(filePath);
        // The MD5 of the URL is the preferences key for the saved model.
        String saveKey = EncryptUtils.encryptMD5ToString(downLoadUrl);
        if (downloadModel == null) {
            String cache = spUtils.getString(saveKey);
            // A null result here is handled by the else branch below, which starts from a fresh
            // model.
            downloadModel = (DownloadModel) EntityUtil.readEntity(cache); //保存在本地的DownloadModel
        }

        //校验本地文件和记录是否匹配，或者是否已经下载完成
        if (downloadModel != null) {
            // Record and disk disagree when the file length differs from completedSize, or
            // completedSize exceeds contentSize. For example, a 400-byte file against a record of
            // 500 resets progress to 0 and deletes the file, so the worker starts over.
            if (file.length() != downloadModel.getCompletedSize() || downloadModel.getCompletedSize() > downloadModel.getContentSize()) {
                ILogger.getLogger("Service").warn(String.format(Locale.getDefault(), "download with url:%s mismatch\ndownload size: %d | record size: %d", downLoadUrl, file.length(), downloadModel.getCompletedSize()));
                downloadModel.setCompletedSize(0);
                FileUtils.delete(file);
            } else if (file.length() == downloadModel.getCompletedSize() && downloadModel.getCompletedSize() == downloadModel.getContentSize() && file.getAbsolutePath().equals(downloadModel.getFilePath())) {
                ILogger.getLogger("Service").warn("file already downloaded: " + downLoadUrl);
                onFileDownLoadSuccess(downLoadUrl, file);
                return;
            }

            // Makes the worker start from zero whenever nothing is on disk, for example after the
            // deletion just above.
            if (!file.exists() || file.length() == 0) {
                downloadModel.setCompletedSize(0);
            }
        } else {
            // With no record, any leftover file at the path is removed and a fresh model keyed by
            // the URL hash is created.
            FileUtils.delete(file);
            downloadModel = new DownloadModel();
            downloadModel.setSaveKey(saveKey);
            downloadModel.setFilePath(filePath);
        }

        if (downloadWorker == null) {
            // The id comes from the shared counter, and the resource extra is passed on as it is.
            downloadWorker = new DownloadWorker(downLoadUrl, atomicInteger.incrementAndGet(), downloadModel, this,
                    (DownloadResource) intent.getSerializableExtra(EXTRA_DOWNLOAD_RESOURCE));
            // Keyed by URL so a repeat request or resumeAll finds this worker.
            workerMap.put(downLoadUrl, downloadWorker);
        }

        // Applied to reused workers too, so the latest intent's setting wins.
        downloadWorker.setShowNotification(showNotification);
        downloadWorker.start();

    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent is parsed just like a start intent, so binding can also start a download.
        if (intent != null) {
            parseIntent(intent);
        }
        return myBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            parseIntent(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onRebind(Intent intent) {
        if (intent != null) {
            parseIntent(intent);
        }
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again, so that intent
        // is parsed too.
        return true;
    }

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private IBinder myBinder = new DownloadBinder();

    private void registerNetReceiver() {
        // Drops any earlier instance first, so the field never refers to a receiver that is still
        // registered but no longer tracked.
        unRegisterNetReceiver();
        networkReceiver = new NetworkReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    private void unRegisterNetReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    /**
     * Implicit broadcast carrying only the action and the URL, which the receiver registered in
     * registerReceiver listens for.
     */
    private void sendBroadcast(String action, String url) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_FILE_URL, url);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ILogger.getLogger("Service").warn("download service destroyed");
        // Clears listeners for every URL, since the static map would otherwise keep callbacks
        // beyond this service.
        listeners.clear();
        unRegisterNetReceiver();
        unregisterReceiver();
    }

    void onFileDownLoadStart(String downloadUrl, int notificationId, Notification notification) {
        ILogger.getLogger("Service").info("file start download: " + downloadUrl);
        // Only the first notification in the service's life makes it foreground; later starts keep
        // that earlier notification.
        if (showNotification && foregroundNotification == null) {
            foregroundNotification = notification;
            startForeground(notificationId, notification);
        }

        // Called on every start; registerReceiver returns early once a receiver is registered.
        registerReceiver();
        final FileDownloadListener listener = listeners.get(downloadUrl);
        // Listener and broadcast are exclusive: the broadcast is sent only when no listener exists
        // for the URL.
        if (listener != null) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFileDownLoadStart();
                }
            });
        } else {
            sendBroadcast(ACTION_DOWNLOAD_START, downloadUrl);
        }
    }

    void onFileDownLoadCancel(String downloadUrl) {
        ILogger.getLogger("Service").warn("file download canceled: " + downloadUrl);
        // Uses remove, so the listener is dropped after a cancel; no broadcast is sent in either
        // case.
        final FileDownloadListener listener = listeners.remove(downloadUrl);
        if (listener != null) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFileDownLoadCancel();
                }
            });
        }
    }


    void onFileDownLoadFailed(String downloadUrl, final Throwable throwable) {
        ILogger.getLogger("Service").warn("file download failed: " + downloadUrl);
        // Uses get, so the listener stays registered and a retry for the same URL still reports to
        // it.
        final FileDownloadListener listener = listeners.get(downloadUrl);
        if (listener != null) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFileDownLoadFailed(throwable);
                }
            });
        } else {
            sendBroadcast(ACTION_DOWNLOAD_FAILED, downloadUrl);
        }
    }

    void onFileDownLoadSuccess(String downloadUrl, final File file) {
        ILogger.getLogger("Service").info("file download success: " + downloadUrl);
        // The listener is removed on success. The 500 ms delay applies only off the main thread,
        // because postToMainThread runs the task at once on the main thread.
        final FileDownloadListener listener = listeners.remove(downloadUrl);
        if (listener != null) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onFileDownLoadSuccess(file);
                }
            }, 500);
        } else {
            sendBroadcast(ACTION_DOWNLOAD_SUCCESS, downloadUrl);
        }
        // A finished worker leaves the map. When the map is empty the receiver is unregistered,
        // and the next start registers a new one.
        workerMap.remove(downloadUrl);
        if (workerMap.size() <= 0) {
            unregisterReceiver();
        }
    }

    void notifyProgress(String downloadUrl, final long cachedSize, final long contentSize) {
        final FileDownloadListener listener = listeners.get(downloadUrl);
        if (listener != null) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    // The completion flag is true only when the cached size equals the content
                    // size, for example 1024 of 1024.
                    listener.onProgress(cachedSize, contentSize, cachedSize == contentSize);
                }
            });
        }
    }

    private BroadcastReceiver instantiate() {
        try {
            // Any reflective failure is logged and null is returned instead of throwing.
            return receiverClass.getConstructor().newInstance();
        } catch (java.lang.InstantiationException e) {
            ILogger.getLogger("Service").error("InstantiationException", e);
        } catch (IllegalAccessException e) {
            ILogger.getLogger("Service").error("IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            ILogger.getLogger("Service").error("InvocationTargetException", e);
        } catch (NoSuchMethodException e) {
            ILogger.getLogger("Service").error("NoSuchMethodException", e);
        }
        return null;
    }


    private void registerReceiver() {
        // With no receiver class set, broadcasts are still sent, but this service registers
        // nothing for them.
        if (receiverClass != null) {
            if (receiver == null) {
                receiver = instantiate();
            } else {
                return;
            }
            // Instantiation failed; receiver stays null, so the next start tries again.
            if (receiver == null) {
                ILogger.getLogger("Service").warn("no broadcast receiver available");
                return;
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_DOWNLOAD_START);
            filter.addAction(ACTION_DOWNLOAD_FAILED);
            filter.addAction(ACTION_DOWNLOAD_SUCCESS);
            Utils.getApp().registerReceiver(receiver, filter);
        }
    }

    private void unregisterReceiver() {
        if(receiver!=null) {
            //注册时使用的是Application上下文，注销时需保持一致
            Utils.getApp().unregisterReceiver(receiver);
            // Reset so the next registerReceiver call creates a new instance.
            receiver = null;
        }
    }

    private void postToMainThread(final Runnable runnable) {
        postToMainThread(runnable,0);
    }

    private void postToMainThread(final Runnable runnable,long postDelay) {
        // Off the main thread the runnable is queued with its delay; on the main thread it runs at
        // once and the delay is ignored.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            handler.postDelayed(runnable,postDelay);
        } else {
            runnable.run();
        }
    }

}
