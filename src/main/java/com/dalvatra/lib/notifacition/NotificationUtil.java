/*
 * Wraps the system NotificationManager in a lazily created singleton. On API 26 and later, the
 * first getInstance call registers a low-importance default channel and a high-importance channel,
 * and every later post, update or cancel goes through one manager cached from the application
 * context. Progress notifications follow a fixed sequence: downLoadNotify posts the first
 * notification and returns its builder, the caller changes that builder and hands it to
 * updateProgress, and endProgress puts in the final views and a tap intent. sendNotifyDispatch
 * posts a one-shot notification from a NotificationModel, and the other methods build compat
 * builders, check notification permission and open the settings page.
 */
package com.dalvatra.lib.notifacition;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.log.ILogger;

/**
 * Notification 工具
 */
public class NotificationUtil {

    /**
     * Set by the first getInstance call, whose constructor registers the channels as a side
     * effect.
     */
    private static NotificationUtil instance;

    //普通推送
    public static final String DEFAULT_CHANNEL = "default";
    //重要推送
    public static final String IMPORTANT_CHANNEL = "important";

    /**
     * Null until getNotificationManager first runs, then reused for every call.
     */
    private NotificationManager notificationManager;

    /**
     * Channels exist only from API 26 on. The default channel uses IMPORTANCE_LOW and private
     * lock-screen visibility, while the important one uses IMPORTANCE_HIGH, public visibility,
     * blue light and vibration.
     */
    private NotificationUtil() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL, "普通通知", NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationChannel channelImportant = new NotificationChannel(IMPORTANT_CHANNEL, "重要通知", NotificationManager.IMPORTANCE_HIGH);
            channelImportant.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channelImportant.enableLights(true);
            channelImportant.enableVibration(true);
            channelImportant.setLightColor(Color.BLUE);

            // Both channel ids must be registered before any notification uses them, since
            // newBuilder and createBuilder fall back to DEFAULT_CHANNEL.
            getNotificationManager().createNotificationChannel(channel);
            getNotificationManager().createNotificationChannel(channelImportant);
        }
    }


    public static NotificationUtil getInstance() {
        if (instance == null) {
            instance = new NotificationUtil();
        }
        return instance;
    }

    /**
     * From API 26 a notification without a channel is not shown, so it goes to the default one.
     */
    private Notification.Builder newBuilder() {
        Notification.Builder builder = new Notification.Builder(Utils.getApp());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(DEFAULT_CHANNEL);
        }
        return builder;
    }

    /**
     * 发送一个通知栏通知
     *
     * @param model 通知栏参数
     */
    public Notification.Builder downLoadNotify(NotificationModel model, RemoteViews views) {
        Notification.Builder builder = newBuilder();
        builder.setContentTitle(model.getTitle());
        builder.setSmallIcon(model.getAppIcon());
        builder.setTicker(model.getTicker());
        builder.setOngoing(model.getOngoing());
        // Starts a determinate bar at 0 of 100; callers move it by changing the returned builder
        // before calling updateProgress.
        builder.setProgress(100, 0, false);
        // The caller's RemoteViews replace the standard layout, so what the user sees depends on
        // those views.
        builder.setContent(views);
        Notification notification = builder.build();
        // model.getId() is the key; updateProgress and endProgress must get the same id to replace
        // this notification instead of adding a second one.
        getNotificationManager().notify(model.getId(), notification);
        return builder;
    }

    /**
     * 更新进度条
     */
    public void updateProgress(int notificationId, Notification.Builder builder) {
        // Rebuilds from the same builder, so whatever the caller changed on it since the last post
        // is shown under the same id.
        getNotificationManager().notify(notificationId, builder.build());
        ILogger.getLogger("Notification").warn("进度条更新");

    }

    /**
     * 结束进度条
     */
    public void endProgress(int notificationId, PendingIntent contentIntent, RemoteViews remoteViews, Notification.Builder builder) {
        // The finished views replace the progress views, and the pending intent gives the
        // notification a tap action.
        Notification notification = builder.setContent(remoteViews).setContentIntent(contentIntent).build();
        getNotificationManager().notify(notificationId, notification);
        ILogger.getLogger("Notification").warn("进度条结束");

    }

    /**
     * 清除通知
     *
     * @param notificationId 通知id
     */
    public void clearnNotify(int notificationId) {
        getNotificationManager().cancel(notificationId);
    }

    /**
     * 发送一个通知
     *
     * @param model 通知参数
     */
    public void sendNotifyDispatch(NotificationModel model) {
        // The large icon is decoded from the same drawable resource that is used as the small
        // icon.
        Notification.Builder builder = newBuilder()
                .setLargeIcon(BitmapFactory.decodeResource(Utils.getApp().getResources(), model.getAppIcon()))
                .setSmallIcon(model.getAppIcon())
                .setTicker(model.getTicker())
                .setContentTitle(model.getTitle())
                .setContentText(model.getContentText())
                .setWhen(model.getWhen())
                .setPriority(model.getPriority())
                .setAutoCancel(model.getAutoCancel())
                .setOngoing(model.getOngoing())
                .setDefaults(model.getDefaults());

        Notification notification = null;
        if (model.getIntent() != null) {
            // Every call uses request code 1, and FLAG_CANCEL_CURRENT cancels an earlier
            // PendingIntent for an equal intent and code before making the new one. FLAG_IMMUTABLE
            // is added only from API 23, where the constant exists.
            PendingIntent pendingIntent = PendingIntent.getActivity(Utils.getApp(), 1, model.getIntent(),
                    PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            notification = builder.setContentIntent(pendingIntent).build();
        } else {

            notification = builder.build();
        }
        ILogger.getLogger("Notification").warn("发起通知");
        getNotificationManager().notify(model.getId(), notification);
    }


    public NotificationCompat.Builder createBuilder(Context context) {
        // Goes to the default channel; NotificationCompat ignores the channel id below API 26.
        return createBuilder(context, DEFAULT_CHANNEL);
    }

    public NotificationCompat.Builder createBuilder(Context context, String channelId) {
        return new NotificationCompat.Builder(context, channelId);
    }

    public void notify(int id, Notification notification) {
        getNotificationManager().notify(id, notification);
    }


    /**
     * 检测通知权限
     *
     * @return 是否有通知权限
     */

    public boolean checkNotificationsEnable(Context context) {
        // The app-wide switch is checked first; channel state is only added on API 26 and later.
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        boolean isOpened = manager.areNotificationsEnabled();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Looks both channels up through the cached manager, relying on the constructor having
            // created them.
            NotificationChannel channelDefault = getNotificationManager().getNotificationChannel(DEFAULT_CHANNEL);
            NotificationChannel channelImportant = getNotificationManager().getNotificationChannel(IMPORTANT_CHANNEL);
            int defaultImportance = channelDefault.getImportance();
            int importantImportance = channelImportant.getImportance();

            // True only when the app switch is on and neither channel is set to IMPORTANCE_NONE.
            // For example, with the app enabled but the important channel blocked, the result is
            // false.
            return isOpened && (defaultImportance > NotificationManager.IMPORTANCE_NONE) &&
                    (importantImportance > NotificationManager.IMPORTANCE_NONE);
        } else {
            return isOpened;
        }
    }

    /**
     * 意图跳转至通知设置
     */
    public void intentToOpenNotification(Context context) {
        Intent intent;
        // API 26 and later open the app's notification page directly; older versions open the app
        // details page, addressed by a package URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        context.startActivity(intent);
    }

    /**
     * The context matters only on the first call; after that the cached manager is returned
     * whatever context is passed.
     */
    private NotificationManager getNotificationManager(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private NotificationManager getNotificationManager() {
        // Always resolves through the application context.
        return getNotificationManager(Utils.getApp());
    }
}
