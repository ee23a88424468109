/*
 * Holds the window, view, hide timer, adapter and activity that PlayerTouchHandler uses to dismiss
 * the overlay and return to the player.
 */
package app.dab.ui;

import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.privilia.garberel.activity.PlayerActivity;

import state.PresetState;

import tasks.HideRunnable;

/** Wrapper that keeps the static singleton and the minimal view-state together. */
public final class FloatingDialogHolder {
    public static FloatingDialogHolder instance;

    public WindowManager windowManager;
    public View view;
    public PresetState hideTimer;
    public SwitchItemAdapter adapter;
    public PlayerActivity activity;

    /**
     * Cancels the timer's pending HideRunnable, then removes the view only if it is still
     * attached, so calling this twice does nothing more the second time.
     */
    public void dismiss() {
        View v = view;
        PresetState ps = hideTimer;
        if (ps != null) {
            HideRunnable pending = (HideRunnable) ps.content;
            if (pending != null) {
                ((Handler) ps.target).removeCallbacks(pending);
            }
        }
        if (v != null && v.getParent() != null) {
            windowManager.removeView(v);
        }
    }
}
