package androidx.emoji2.text;

import app.dab.ui.DialogDragListener;
import app.dab.ui.FloatingDialog;

/**
 * Kind 9 ends a "hidden by the user" pause of the DLS overlay: a tap on the overlay hides it for
 * 6 s, then this task shows it again with the latest text and restarts its hide timer.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 9: {
                FloatingDialog overlay = ((DialogDragListener) target).owner;
                overlay.hideRunnable = null;
                overlay.show();
                if (overlay.hideTimer != null) {
                    overlay.hideTimer.start();
                }
                return;
            }
            default:
                return;
        }
    }
}
