/*
 * Binds to the main Looper whatever thread creates it, so the callback always runs on the main
 * thread; a null callback throws on each message.
 */
package com.dalvatra.lib.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalvatra.lib.util.callbacks.HandlerCallback;

/**
 * A main-thread Handler that hands each message to its callback.
 */
public class BaseHandler extends Handler {
  private final HandlerCallback callback;

  public BaseHandler(HandlerCallback callback) {
    super(Looper.getMainLooper());
    this.callback = callback;
  }

  @Override
  public void handleMessage(Message msg) {
    callback.handleMessage(msg);
  }
}
