/*
 * Keeps one ongoing music-control notification posted under a fixed id, drawn from a custom
 * RemoteViews layout. The layout's play/pause, previous and next buttons, and a tap on the
 * notification itself, each send a control intent to PlayMusicService. showNotification fills in
 * the text and the play/pause icon and posts at once. It then starts an asynchronous thumbnail
 * load that posts again when the load finishes. currentThumb is shared with the load callbacks so
 * that results from older loads are dropped, and hideNotification clears it before cancelling.
 */
package com.dalvatra.lib.service.music

import android.app.PendingIntent
import android.graphics.Bitmap
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.dalvatra.lib.notifacition.NotificationUtil
import com.dalvatra.lib.service.R

class MusicNotification(private val notificationRes: MusicNotificationRes) {
    companion object {
        /**
         * Every post uses this one id, so each post replaces the last and clearnNotify removes it.
         */
        const val NOTIFICATION_ID = 4224
    }

    /**
     * Ongoing and not auto-cancelled, so the notification stays after a tap; flushNotification
     * sets the content view on this builder before each post.
     */
    private var builder: NotificationCompat.Builder =
        NotificationUtil.getInstance().createBuilder(Utils.getApp())
            .setAutoCancel(false)
            .setOngoing(true)
            .setContentIntent(
                getClickPendingIntent(
                    PlayMusicService.ACTION_ITEM_CLICK
                )
            )
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(notificationRes.smallIcon)
    /**
     * A single instance is changed by every call, so a field a call leaves unset keeps its old
     * value; the previous thumbnail stays shown until the new load returns.
     */
    private var remoteViews: RemoteViews =
        RemoteViews(Utils.getApp().packageName, R.layout.music_play_notification).apply {
            setOnClickPendingIntent(
                R.id.music_play_pause,
                getClickPendingIntent(PlayMusicService.ACTION_PLAY_OR_PAUSE)
            )
            setOnClickPendingIntent(
                R.id.music_previous,
                getClickPendingIntent(PlayMusicService.ACTION_PREVIOUS)
            )
            setOnClickPendingIntent(
                R.id.music_next,
                getClickPendingIntent(PlayMusicService.ACTION_NEXT)
            )
        }
    private var currentModel: MusicResource? = null
    /**
     * The thumb from the latest showNotification, or null after hideNotification; each load's
     * callbacks compare their own URL against it.
     */
    private var currentThumb: String? = null

    fun showNotification(music: MusicResource, isPlay: Boolean) {
        currentModel = music
        currentThumb = music.thumb
        remoteViews.setTextViewText(R.id.music_title, music.name)
        remoteViews.setTextViewText(R.id.music_singer, music.singer)
        remoteViews.setImageViewResource(
            R.id.music_play_pause,
            if (isPlay) notificationRes.playIcon else notificationRes.pauseIcon
        )
        // Each call captures its own URL. Example: show song A, then song B before A's image
        // arrives; A's bitmap then sees currentThumb equal to B and is ignored.
        val loadUrl = music.thumb
        Glide.with(Utils.getApp())
            .asBitmap()
            .load(loadUrl)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean
                ): Boolean {
                    // Ignore results for a thumbnail that is no longer current
                    if (loadUrl == currentThumb) {
                        remoteViews.setImageViewResource(
                            R.id.music_image,
                            notificationRes.defaultIcon
                        )
                        flushNotification(remoteViews)
                    }
                    // Returning true tells Glide the listener has handled the result, so Glide
                    // does not pass it on to the target.
                    return true
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any?,
                    target: Target<Bitmap>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    if (loadUrl == currentThumb) {
                        remoteViews.setImageViewBitmap(R.id.music_image, resource)
                        flushNotification(remoteViews)
                    }
                    return true
                }
            })
            .submit()
        // Posts the new title, singer and button icon right away, without waiting for the
        // thumbnail.
        flushNotification(remoteViews)
    }

    fun hideNotification() {
        // A thumbnail load still running must not post the notification again
        currentThumb = null
        NotificationUtil.getInstance().clearnNotify(NOTIFICATION_ID)
    }

    /**
     * Sets the shared view on the builder and builds a fresh Notification, which replaces the one
     * posted under the same id.
     */
    private fun flushNotification(notificationView: RemoteViews) {
        builder.setContent(notificationView)
        NotificationUtil.getInstance()
            .notify(NOTIFICATION_ID, builder.build())
    }

    private fun getClickPendingIntent(action: String): PendingIntent {
        // FLAG_IMMUTABLE is added only from API 23, where it exists; FLAG_UPDATE_CURRENT updates
        // the extras of a matching PendingIntent that already exists.
        return PendingIntent.getService(
            Utils.getApp(),
            4097,
            PlayMusicService.getServiceControlIntent(action),
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        )
    }
}
