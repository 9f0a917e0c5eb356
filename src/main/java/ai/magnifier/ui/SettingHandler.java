/*
 * Handler bound to the given looper that keeps a reference to the HandlerThread owning that
 * looper; messages go to the base Handler handling.
 */
package ai.magnifier.ui;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public final class SettingHandler extends Handler {
    final HandlerThread handlerThread;

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
    }

    SettingHandler(HandlerThread thread, Looper looper) {
        super(looper);
        this.handlerThread = thread;
    }
}
