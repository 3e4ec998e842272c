/*
 * A base service that gives each instance its own background thread: onCreate starts a
 * HandlerThread and binds a handler to its looper, and onDestroy quits that looper. The handler's
 * handleMessage does nothing, and onBind returns null, so the service cannot be bound.
 */
package com.dalvatra.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/**
 * 前台Service通用封装
 */

public class ForegroundService extends Service {

    private Looper looper;
    protected WorkerThreadHandler workerHandler;

    /**
     * Left for subclasses; nothing in this class sets it.
     */
    protected NotificationCompat.Builder builder;//通知适配builder


    @Override
    public void onCreate() {
        //Service单独开启一条线程
        HandlerThread thread = new HandlerThread("ForeGroundThread");
        // The thread must be started before getLooper, which waits until the looper exists.
        thread.start();
        looper = thread.getLooper();
        workerHandler = new WorkerThreadHandler(looper);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        //释放时一定要记得退出线程
        looper.quit();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    //运行在工作线程上的handler
    private static class WorkerThreadHandler extends Handler {
        private WorkerThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

        }
    }

}
