package app.dab.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The player's handler for delayed steps: message 1 runs the Runnable in obj (a
 * {@link SearchDabTask} for the next or previous station), so that a newer press can cancel a
 * pending one with removeMessages(1).
 */
public final class UiMessageHandler extends Handler {
    public UiMessageHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            ((Runnable) msg.obj).run();
        }
    }
}
