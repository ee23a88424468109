package ui;

import com.privilia.garberel.activity.PlayerActivity;

import app.dab.ui.PlayerOverlayController;

/**
 * The player's delayed re-tune (after clipping or stuttering): waits, then frees the signal icon
 * and plays the current station again. An interrupt, from a newer request, cancels it.
 */
public final class TuneRunnable implements Runnable {
    public final PlayerOverlayController controls;
    public final long delayMs;

    public TuneRunnable(PlayerOverlayController controls, long delayMs) {
        this.controls = controls;
        this.delayMs = delayMs;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            return;
        }
        PlayerActivity activity = controls.activity;
        activity.runOnUiThread(() -> {
            controls.updateSignalIcon(-99, null);
            activity.playStation(activity.currentIndex);
        });
    }
}
