/*
 * Hands out one shared MediaPlayImpl, created on first request; every FileType, MP3 or not,
 * reaches the same case, and synchronized keeps two threads from each creating one.
 */
package com.dalvatra.lib.media;

import com.dalvatra.lib.util.enums.FileType;

/**
 * 按文件类型取得播放核心，同一类型共用一个实例
 */
public class AudioFactory {
    private static MediaPlayImpl mediaPlay;

    public static synchronized MediaPlayImpl getAudioPlayInstance(FileType fileType) {
        switch (fileType) {
            case FILE_MP3:
            default:
                if (mediaPlay == null) {
                    mediaPlay = new MediaPlayImpl();
                }
                return mediaPlay;
        }
    }
}
