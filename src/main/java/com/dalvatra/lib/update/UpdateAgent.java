/*
 * Runs a one-time update check for the host app. start stores the Application, then sets up
 * utilities, the target path, logging and the network client in that order. It then sends a GET
 * with the device type, the app version code and the app id. A forced update opens GlobalActivity;
 * an optional one downloads the package to a fixed file through DownloadService with notifications
 * off. A single static listener stops the service however the download ends, and all steps share
 * the static application, target path and download intent.
 */
package com.dalvatra.lib.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.log.Log4jConfigure;
import com.dalvatra.lib.net.NetClient;
import com.dalvatra.lib.net.callback.FileDownloadListener;
import com.dalvatra.lib.net.enums.NetRequestEnum;
import com.dalvatra.lib.net.model.ErrorModel;
import com.dalvatra.lib.net.model.HttpInterface;
import com.dalvatra.lib.net.request.RequestParams;
import com.dalvatra.lib.net.response.BaseResponse;
import com.dalvatra.lib.service.download.DownloadService;
import com.dalvatra.lib.update.model.UpdateModel;
import com.dalvatra.lib.update.model.UpdateNetModel;
import com.dalvatra.lib.update.view.GlobalActivity;
import com.dalvatra.lib.util.ManifestUtil;
import com.dalvatra.lib.util.StorageUtil;

import java.io.File;

/**
 * 取新入口
 */
@SuppressLint("StaticFieldLeak")
public final class UpdateAgent {

    /**
     * Set by the first start call; it marks the agent as started and supplies the context for
     * every later step.
     */
    private static Application application;


    private static HttpInterface webInterface = new HttpInterface() {
        @Override
        public NetRequestEnum getRequestMethod() {
            return NetRequestEnum.GET;
        }

        @Override
        public String getUrl() {
            return "/configuration/checkUpdate";
        }

        @Override
        public boolean isFullUrl() {
            return false;
        }
    };

    private static String targetFilePath;
    private static Intent downloadIntent;

    public static void start(Activity activity, String app, boolean debug) {
        // A second call only logs a warning, even with a different app id or debug flag.
        if (application != null) {
            ILogger.getLogger(UpdateConstant.MODULE).warn("repeat invoke");
            return;
        }
        application = activity.getApplication();
        Utils.init(application);
        checkTargetPath();
        initLog(debug);
        new HttpHolder().initHttp();
        checkUpdate(application, app);
    }

    /**
     * Computed once and cached, so every download reuses the same target file.
     */
    private static String checkTargetPath() {
        if (targetFilePath == null) {
            targetFilePath = StorageUtil.getFilePath(application, UpdateConstant.TARGET_FILE_FOLDER)
                    + UpdateConstant.TARGET_FILE_NAME;
        }
        return targetFilePath;
    }

    private static void initLog(Boolean debug) {
        Log4jConfigure.Builder builder = Log4jConfigure.Builder.newBuilder();
        builder.useLogCat(debug)
                .fileFolder(StorageUtil.getFilePath("log"))
                .fileName(UpdateConstant.LOG_NAME)
                .fileSize(5 * 1024 * 1024); //日志大小5M
        ILogger.init(builder);
    }

    private static void checkUpdate(Application context, String appId) {
        RequestParams params = new RequestParams();
        params.put("deviceType", 1);
        params.put("androidVersion", ManifestUtil.getVersionCode(context));
        params.put("appId", appId);
        NetClient.request(webInterface, params, new BaseResponse<UpdateNetModel>() {
            @Override
            protected void onSuccess(UpdateNetModel model) {
                // A null result is ignored, and onFailed is empty, so a failed check ends without
                // any message.
                if (model.getResult() != null) handlerUpdateRes(model.getResult());

            }

            @Override
            protected void onFailed(@Nullable ErrorModel errorModel, @Nullable Throwable error) {

            }
        });
    }

    private static MListener listener = new MListener();

    private static void handlerUpdateRes(UpdateModel model) {

        // A forced update takes precedence over hasUpdate and starts no background download here.
        if (model.getForceUpdate()) {
            showUpdate(model);
            return;
        }

        if (model.getHasUpdate()) {
            downloadIntent = getDownloadIntent(model);
            listener.model = model;
            // The listener is registered under the same path that getDownloadIntent passes to the
            // service.
            DownloadService.setListeners(model.getPath(), listener);
            application.startService(downloadIntent);
        }

    }

    /**
     * Needs start to have run first, since it uses the static application.
     */
    public static Intent getDownloadIntent(UpdateModel model) {
        Intent intent = DownloadService.getDownloadIntent(application, model.getPath(), checkTargetPath());
        intent.putExtra(DownloadService.EXTRA_SHOW_NOTIFICATION, false);
        return intent;
    }

    private static void showUpdate(UpdateModel model) {
        application.startActivity(GlobalActivity.getStartIntent(application, model));
    }

    private static class MListener implements FileDownloadListener {

        /**
         * Replaced on every handlerUpdateRes call before the service starts.
         */
        UpdateModel model;

        @Override
        public void onFileDownLoadStart() {

        }

        @Override
        public void onFileDownLoadCancel() {
            // Cancel, failure and success all stop the service with the same stored intent.
            if (downloadIntent != null) application.stopService(downloadIntent);
        }

        @Override
        public void onFileDownLoadFailed(Throwable e) {
            if (downloadIntent != null) application.stopService(downloadIntent);
        }

        @Override
        public void onProgress(long completedLength, long totalLength, boolean done) {

        }

        @Override
        public void onFileDownLoadSuccess(File file) {
            if (downloadIntent != null) application.stopService(downloadIntent);
        }

        @Override
        public boolean isAutoCacheFile() {
            return false;
        }
    }

}
