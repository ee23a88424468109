package tasks;

import app.dab.ui.FloatingDialog;
import app.dab.ui.FloatingDialogHolder;

/**
 * Hides an overlay window when its timer runs out: kind 2 the DLS overlay
 * ({@link FloatingDialog#instance}), kind 3 the popup of the neighbouring stations
 * ({@link FloatingDialogHolder#instance}).
 */
public final class HideRunnable implements Runnable {
    public final int kind;

    public HideRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                FloatingDialog overlay = FloatingDialog.instance;
                if (overlay != null) {
                    overlay.hide(false);
                }
                return;
            }
            case 3: {
                FloatingDialogHolder popup = FloatingDialogHolder.instance;
                if (popup != null) {
                    popup.dismiss();
                }
                return;
            }
            default:
                return;
        }
    }
}
