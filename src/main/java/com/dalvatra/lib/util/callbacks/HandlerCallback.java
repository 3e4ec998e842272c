/*
 * Callback contract that receives android.os.Message objects, one call per message.
 */
package com.dalvatra.lib.util.callbacks;

import android.os.Message;

public interface HandlerCallback {
  void handleMessage(Message msg);
}
