/*
 * Gesture callback for the floating view held by FloatingDialogHolder: a tap dismisses the view
 * and brings PlayerActivity back to the front, and releases are ignored.
 */
package app.dab.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;

import com.privilia.garberel.activity.PlayerActivity;

import state.PresetState;

import input.GestureCallback;

import tasks.HideRunnable;

public final class PlayerTouchHandler implements GestureCallback {
    public final FloatingDialogHolder holder;

    public PlayerTouchHandler(FloatingDialogHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onRelease(MotionEvent ev) {}

    @Override
    public boolean onTap(MotionEvent ev) {
        PresetState ps = holder.hideTimer;
        if (ps != null) {
            HideRunnable pending = (HideRunnable) ps.content;
            if (pending != null) {
                ((Handler) ps.target).removeCallbacks(pending);
            }
        }
        // The static holder instance, which must be set, is the one dismissed, and its activity
        // starts the intent.
        FloatingDialogHolder current = FloatingDialogHolder.instance;
        current.dismiss();
        Intent intent = new Intent();
        Activity activity = current.activity;
        intent.setClass(activity, PlayerActivity.class);
        // SINGLE_TOP and REORDER_TO_FRONT reuse an existing PlayerActivity rather than stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        return true;
    }
}
