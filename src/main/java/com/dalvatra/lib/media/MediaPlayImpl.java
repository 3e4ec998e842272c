/*
 * Wraps one Android MediaPlayer behind a PlayStatus state machine. play creates or resets the
 * player and prepares it asynchronously, onPrepared starts it, and start posts a tick on a
 * main-thread Handler that reports progress each second until the state leaves PLAYING. startPlay,
 * pausePlay and stopPlay act only from the states that allow them, and the listener hears each
 * change, so it must be set before any of these calls. Users hold the core through
 * registerReference and release, and the MediaPlayer is freed once the last reference goes.
 */
package com.dalvatra.lib.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.dalvatra.lib.media.declaration.AudioPlayListener;
import com.dalvatra.lib.media.enums.PlayStatus;

import java.util.HashSet;
import java.util.Set;

/**
 * 基于 MediaPlayer 的播放核心。每个使用者登记一个引用，最后一个引用释放时播放器随之释放
 */
public class MediaPlayImpl implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private static final long TICK_MILLIS = 1000;

    /**
     * A set, so registering the same object twice counts once and one release drops it.
     */
    private final Set<Object> references = new HashSet<>();
    /**
     * Bound to the main Looper, so the tick and its listener calls run on the main thread
     * whichever thread started playback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private AudioPlayListener listener;
    private PlayStatus playStatus = PlayStatus.STATUS_IDLE;

    /**
     * While playing, the listener hears a tick and the progress once a second.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick posted before a pause, stop or error ends the cycle here instead of reporting
            // again.
            if (playStatus != PlayStatus.STATUS_PLAYING) {
                return;
            }
            listener.onPlayTick();
            int duration = mediaPlayer.getDuration();
            if (duration > 0) {
                // Example: at 30,000 ms of a 120,000 ms track the listener gets 0.25; a duration
                // of 0 or less sends no progress, avoiding a division by zero.
                listener.onPlayProgress(mediaPlayer.getCurrentPosition() / (double) duration);
            }
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    /**
     * Package-private, so outside this package instances come from AudioFactory.
     */
    MediaPlayImpl() {
    }

    public void registerReference(Object reference) {
        references.add(reference);
    }

    public void release(Object reference) {
        references.remove(reference);
        // Only when no reference is left and a player exists is it freed; the state goes back to
        // IDLE, so the next play builds a new MediaPlayer.
        if (references.isEmpty() && mediaPlayer != null) {
            handler.removeCallbacks(tick);
            mediaPlayer.release();
            mediaPlayer = null;
            playStatus = PlayStatus.STATUS_IDLE;
        }
    }

    public void setAudioPlayListener(AudioPlayListener listener) {
        this.listener = listener;
    }

    public PlayStatus getPlayStatus() {
        return playStatus;
    }

    /**
     * Plays the path from its start; whatever played before is dropped.
     */
    public void play(String path) {
        // Cancels the tick of the track being replaced so it does not report on the new one.
        handler.removeCallbacks(tick);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else {
            // reset returns the player to its idle state, which setDataSource requires.
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(path);
            playStatus = PlayStatus.STATUS_PREPARING;
            // Preparation finishes asynchronously in onPrepared, which starts playback; until then
            // the state stays PREPARING and startPlay ignores it.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // setDataSource can throw, for example on an unreadable path; the listener then gets
            // the ERROR ordinal with the path and the exception.
            playStatus = PlayStatus.STATUS_ERROR;
            listener.onPlayStatus(PlayStatus.STATUS_ERROR.ordinal(), path, e);
        }
    }

    /**
     * Resumes a pause, plays again from the start after completion, or prepares again after a
     * stop.
     */
    public void startPlay() {
        switch (playStatus) {
            case STATUS_COMPLETED:
                // Falls through to PAUSED on purpose: a completed track seeks to 0 and then starts
                // like a paused one.
                mediaPlayer.seekTo(0);
            case STATUS_PAUSED:
                start();
                break;
            case STATUS_STOPPED:
                playStatus = PlayStatus.STATUS_PREPARING;
                // A stopped MediaPlayer must be prepared again before it can start, so this goes
                // through onPrepared as play does.
                mediaPlayer.prepareAsync();
                break;
            default:
                break;
        }
    }

    public void pausePlay() {
        if (playStatus == PlayStatus.STATUS_PLAYING) {
            mediaPlayer.pause();
            playStatus = PlayStatus.STATUS_PAUSED;
            handler.removeCallbacks(tick);
            listener.onPlayPause();
        }
    }

    public void stopPlay() {
        if (playStatus == PlayStatus.STATUS_PLAYING || playStatus == PlayStatus.STATUS_PAUSED
                || playStatus == PlayStatus.STATUS_COMPLETED) {
            mediaPlayer.stop();
            playStatus = PlayStatus.STATUS_STOPPED;
            handler.removeCallbacks(tick);
            listener.onPlayStop();
        }
    }

    private void start() {
        mediaPlayer.start();
        playStatus = PlayStatus.STATUS_PLAYING;
        listener.onPlayStart();
        // The first tick comes one second after starting, not at once.
        handler.postDelayed(tick, TICK_MILLIS);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playStatus = PlayStatus.STATUS_COMPLETED;
        handler.removeCallbacks(tick);
        // Reports 1 explicitly, since the last tick may have come up to a second before the end.
        listener.onPlayProgress(1);
        listener.onPlayFinish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playStatus = PlayStatus.STATUS_ERROR;
        handler.removeCallbacks(tick);
        listener.onPlayStatus(PlayStatus.STATUS_ERROR.ordinal(), what, extra);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }
}
