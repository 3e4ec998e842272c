/*
 * Serializable progress record; completedSize is the bytes already written, where resuming starts.
 */
package com.dalvatra.lib.net.model;

import java.io.Serializable;

/**
 * 断点下载记录：已下载的字节数即续传的起点
 */
public class FileDownloadModel implements Serializable {
    private long completedSize;

    public long getCompletedSize() {
        return completedSize;
    }

    public void setCompletedSize(long completedSize) {
        this.completedSize = completedSize;
    }
}
