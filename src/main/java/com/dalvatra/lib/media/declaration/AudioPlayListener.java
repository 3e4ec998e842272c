/*
 * Callbacks MediaPlayImpl makes as playback changes; onPlayStatus carries the STATUS_ERROR ordinal
 * with either the path and exception or MediaPlayer's what and extra codes.
 */
package com.dalvatra.lib.media.declaration;

/**
 * 媒体播放核心的状态回调
 */
public interface AudioPlayListener {
    void onPlayStart();

    void onPlayPause();

    void onPlayStop();

    /**
     * The track played to its end.
     */
    void onPlayFinish();

    /**
     * Once a second while playing.
     */
    void onPlayTick();

    /**
     * @param progress the share played, from 0 to 1
     */
    void onPlayProgress(double progress);

    /**
     * Any other state of the core, such as an error, with its details.
     *
     * @return true when handled
     */
    boolean onPlayStatus(int statusCode, Object... params);
}
