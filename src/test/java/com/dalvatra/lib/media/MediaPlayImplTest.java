/*
 * Drives MediaPlayImpl against Robolectric's ShadowMediaPlayer. It checks that a failed load and a
 * player error both set STATUS_ERROR, and that the player is released only after every registered
 * reference is released. The listener is a dynamic proxy that records each callback's method name,
 * so the exact order of calls is compared as one string.
 */
package com.dalvatra.lib.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalvatra.lib.media.declaration.AudioPlayListener;
import com.dalvatra.lib.media.enums.PlayStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayImplTest {

    @Test
    public void errorsReachTheListenerAndOnlyTheLastReferenceReleasesThePlayer() {
        String path = "/sdcard/music/song.mp3";
        // Only this path gets media info, with a 5000 ms duration and no preparation delay; the
        // unknown path has none and ends in STATUS_ERROR.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every player created, so the test can fire a player's error
        // listener.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        List<String> heard = new ArrayList<>();
        MediaPlayImpl core = new MediaPlayImpl();
        core.setAudioPlayListener((AudioPlayListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AudioPlayListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName());
                    // Boolean methods must get false, because a null return cannot be unboxed.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        // Two references mean the player outlives the first release.
        core.registerReference("service");
        core.registerReference("widget");

        core.play("/sdcard/music/unknown.mp3");
        assertEquals(PlayStatus.STATUS_ERROR, core.getPlayStatus());
        core.play(path);
        // Idling lets the shadow finish preparing on the main looper, so playback starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Fires the error listener with what 1 and extra 2, as a player error would.
        players.get(0).invokeErrorListener(1, 2);
        assertEquals(PlayStatus.STATUS_ERROR, core.getPlayStatus());
        assertEquals("[onPlayStatus, onPlayStart, onPlayStatus]", heard.toString());

        core.play(path);
        shadowOf(Looper.getMainLooper()).idle();
        core.release("service");
        // One reference is still held, so playback goes on.
        assertEquals(PlayStatus.STATUS_PLAYING, core.getPlayStatus());
        core.release("widget");
        assertEquals(PlayStatus.STATUS_IDLE, core.getPlayStatus());
        // players.get(0) shows that both plays used the same player, and END shows it was
        // released.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
