/*
 * Mutable holder of the settings for one notification, read back through its getters. Defaults:
 * when is the model's creation time, priority PRIORITY_DEFAULT, autoCancel true, ongoing false and
 * defaults DEFAULT_ALL, while id, title, text, ticker, icon and intent start at 0 or null.
 */
package com.dalvatra.lib.notifacition;

import android.app.Notification;
import android.content.Intent;

/**
 * 通知参数
 */
public class NotificationModel {
    private int id;
    private String title;
    private String contentText;
    private String ticker;
    private int appIcon;
    /**
     * Taken once at construction, so a model built early and shown later carries the earlier time
     * unless setWhen is called.
     */
    private long when = System.currentTimeMillis();
    /**
     * PRIORITY_DEFAULT is 0 on the Notification scale from PRIORITY_MIN (-2) to PRIORITY_MAX (2).
     */
    private int priority = Notification.PRIORITY_DEFAULT;
    private boolean autoCancel = true;
    private boolean ongoing;
    /**
     * DEFAULT_ALL switches on the default sound, vibration and lights together; 0 turns all off,
     * or combine DEFAULT_SOUND, DEFAULT_VIBRATE and DEFAULT_LIGHTS.
     */
    private int defaults = Notification.DEFAULT_ALL;
    /**
     * The activity opened when the notification is tapped; null for none.
     */
    private Intent intent;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getTicker() {
        return ticker;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public int getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(int appIcon) {
        this.appIcon = appIcon;
    }

    public long getWhen() {
        return when;
    }

    public void setWhen(long when) {
        this.when = when;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean getAutoCancel() {
        return autoCancel;
    }

    public void setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public boolean getOngoing() {
        return ongoing;
    }

    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    public int getDefaults() {
        return defaults;
    }

    public void setDefaults(int defaults) {
        this.defaults = defaults;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
