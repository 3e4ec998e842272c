/*
 * Checks NotificationUtil's channels, posting, download progress updates, the swap of the content
 * intent, clearing, and detection of a blocked channel, all against Robolectric's
 * ShadowNotificationManager. Every step shares one manager, so ids 1 and 2 must differ and each
 * count includes the earlier steps.
 */
package com.dalvatra.lib.notifacition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.RemoteViews;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.service.R;
import com.dalvatra.lib.update.view.GlobalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * NotificationUtil creates its channels once per process, in its first getInstance(). This class
 * runs in its own Robolectric sandbox (a fresh class loader, as a fresh process), which naming a
 * package it never loads (the ad plug-in) in instrumentedPackages selects without changing anything.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalretro.sxyomob")
public class NotificationUtilTest {
  @Test
  public void channelsPostReplaceClearAndBlockedChannel() {
    Application app = RuntimeEnvironment.getApplication();
    Utils.init(app);
    ILogger.init(app);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    ShadowNotificationManager shadow = shadowOf(manager);
    // getInstance is what creates the channels, so the importance checks must come after it.
    NotificationUtil util = NotificationUtil.getInstance();
    assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(NotificationUtil.DEFAULT_CHANNEL).getImportance());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(NotificationUtil.IMPORTANT_CHANNEL).getImportance());
    // Reports enabled while no channel is blocked.
    assertTrue(util.checkNotificationsEnable(app));

    NotificationModel model = new NotificationModel();
    model.setId(1);
    model.setTitle("title");
    model.setContentText("text");
    model.setAppIcon(R.drawable.ic_download_small);
    model.setIntent(new Intent(app, GlobalActivity.class));
    util.sendNotifyDispatch(model);
    Notification notification = shadow.getNotification(1);
    assertEquals("title", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("text", notification.extras.getString(Notification.EXTRA_TEXT));
    // Equal components show that tapping the notification opens GlobalActivity.
    assertEquals(model.getIntent().getComponent(), shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    // A notification posted through sendNotifyDispatch uses the default channel.
    assertEquals(NotificationUtil.DEFAULT_CHANNEL, notification.getChannelId());

    model.setId(2);
    RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.notification_download);
    // downLoadNotify posts at once under the model's id and returns the builder, which is used for
    // the later updates.
    Notification.Builder builder = util.downLoadNotify(model, views);
    assertEquals(NotificationUtil.DEFAULT_CHANNEL, shadow.getNotification(2).getChannelId());
    // setProgress(100, 40, false) makes a determinate bar at 40 of 100, read back through
    // EXTRA_PROGRESS.
    util.updateProgress(2, builder.setProgress(100, 40, false));
    assertEquals(40, shadow.getNotification(2).extras.getInt(Notification.EXTRA_PROGRESS));
    PendingIntent open = PendingIntent.getActivity(app, 2, model.getIntent(), 0);
    // endProgress posts the given PendingIntent itself, which the identity check confirms.
    util.endProgress(2, open, views, builder);
    assertSame(open, shadow.getNotification(2).contentIntent);
    // Two notifications are posted, ids 1 and 2; the updates to id 2 replaced it and did not add
    // new ones.
    assertEquals(2, shadow.size());
    util.clearnNotify(2);
    assertNull(shadow.getNotification(2));
    // Only id 1 is left, so clearing removes just the given id.
    assertEquals(1, shadow.size());

    NotificationChannel blocked = manager.getNotificationChannel(NotificationUtil.IMPORTANT_CHANNEL);
    blocked.setImportance(NotificationManager.IMPORTANCE_NONE);
    // Registering the channel again with IMPORTANCE_NONE imitates a user blocking it.
    manager.createNotificationChannel(blocked);
    // Blocking the important channel alone makes the check report false.
    assertFalse(util.checkNotificationsEnable(app));
  }
}
