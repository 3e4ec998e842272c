/*
 * States of MediaPlayImpl; errors are reported by ordinal, so constant order matters.
 */
package com.dalvatra.lib.media.enums;

/**
 * 播放核心的状态
 */
public enum PlayStatus {
    STATUS_IDLE,
    STATUS_PREPARING,
    STATUS_PLAYING,
    STATUS_PAUSED,
    STATUS_STOPPED,
    STATUS_COMPLETED,
    STATUS_ERROR
}
