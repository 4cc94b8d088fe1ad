/*
 * Declares a single callback for code that processes Android Message objects.
 */
package com.veltazo.wheellauncher.queue;

import android.os.Message;

public interface MessageHandler {
    void handleMessage(Message msg);
}
