/*
 * Drives PlayMusicService in Robolectric through its start intents and checks the callbacks, the
 * notification and the broadcasts they cause. The service is only created, a listener is added
 * through its binder under PATH, and every later step is an intent delivered by send. A play
 * intent with a path starts the song, the same intent while it plays pauses it, and a play or
 * pause intent without a path resumes it. Previous, next and item click are sent once before any
 * song and once at the end, followed by stop.
 */
package com.dalvatra.lib.service.music;

import static com.dalvatra.lib.service.music.PlayMusicService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayMusicServiceTest {
    private static final String PATH = "/sdcard/music/song.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final StringBuilder heard = new StringBuilder();
    /**
     * Last percent given to onProgress; it is a share of the 5000 ms length.
     */
    private int progress;
    private ServiceController<PlayMusicService> controller;

    @Test
    public void intentsPlayPauseRestartAndStopTheMusic() {
        ILogger.init(app);
        Utils.init(app);
        // 5000 is the song's length in ms; the 6000 ms wait below outlasts it, so the song ends.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(5000, 100));
        Intent play = control(ACTION_PLAY_OR_PAUSE).putExtra(EXTRA_MUSIC_PATH, PATH)
                .putExtra(EXTRA_MUSIC_RESOURCE, new MusicResource("Song", "/missing/thumb.png", "Singer"));
        // create() runs onCreate only; the play intent given here reaches onStartCommand only when
        // send delivers it below.
        controller = Robolectric.buildService(PlayMusicService.class, play).create();
        ((PlayMusicService.MusicBinder) controller.get().onBind(new Intent())).getService().addListeners(PATH, new PlayMusicService.MusicPlayCallback() {
            public void onPlaying(MusicResource music) { heard.append("playing "); }
            public void onProgress(MusicResource music, int percent) { progress = percent; }
            public void onPaused(MusicResource music) { heard.append("paused "); }
            public void onStopped(MusicResource music) { heard.append("stopped "); }
        });
        // These previous, next and item click intents come before any song plays. The broadcast
        // list checked at the end holds each of them only once, so these first ones send nothing.
        send(control(ACTION_PREVIOUS), control(ACTION_NEXT), control(ACTION_ITEM_CLICK), play);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("playing ", heard.toString());
        View view = notificationView();
        assertEquals("Song", ((TextView) view.findViewById(R.id.music_title)).getText().toString());
        assertEquals("Singer", ((TextView) view.findViewById(R.id.music_singer)).getText().toString());

        // The same play intent while the song plays pauses it, and the play or pause intent
        // without a path then resumes it, giving "paused playing".
        send(play, control(ACTION_PLAY_OR_PAUSE));
        // 6000 ms passes the 5000 ms end, which gives "stopped"; the next play starts the song
        // again.
        ShadowLooper.idleMainLooper(6000, TimeUnit.MILLISECONDS);
        send(play);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // 20 percent of 5000 ms is a position of 1000 ms, the time idled just above.
        assertEquals(20, progress);
        ImageView button = notificationView().findViewById(R.id.music_play_pause);
        assertEquals(R.mipmap.widget_ic_play, shadowOf(button.getDrawable()).getCreatedFromResId());

        send(control(ACTION_PREVIOUS), control(ACTION_NEXT), control(ACTION_ITEM_CLICK), control(ACTION_STOP));
        // The final stop gives the second "stopped"; the previous, next and item click before it
        // add no callback.
        assertEquals("playing paused playing stopped playing stopped ", heard.toString());
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent.add(intent.getAction() + " " + intent.getStringExtra(EXTRA_MUSIC_PATH));
        }
        // Only playing, paused, previous, next and item click are broadcast, never stopped; PATH
        // is shortened to P to keep the expected text short.
        assertEquals("[action_playing P, action_paused P, action_playing P, action_playing P, action_previous P,"
                + " action_next P, action_item_click P]", sent.toString().replace(PATH, "P"));
        // Stop cancels the notification and has the service stop itself.
        assertNull(notificationView());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    private Intent control(String action) {
        return PlayMusicService.Companion.getServiceControlIntent(action);
    }

    private void send(Intent... intents) {
        for (Intent intent : intents) {
            // Every intent goes through startCommand with flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    private View notificationView() {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(MusicNotification.NOTIFICATION_ID);
        // Applying the notification's RemoteViews to a FrameLayout gives real views to read; the
        // result is null once the notification is cancelled.
        return notification == null ? null : notification.contentView.apply(app, new FrameLayout(app));
    }
}
