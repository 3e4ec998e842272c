/*
 * Receives read progress: bytes so far, expected length and whether reading has ended.
 */
package com.dalvatra.lib.net.callback;

public interface ProgressListener {
    void onProgress(long currentByte, long contentLength, boolean done);
}
