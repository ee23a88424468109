package ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import app.dab.ui.FloatingDialogHolder;
import app.dab.ui.PlayerTouchHandler;
import input.GestureCallback;

/**
 * Touches on the neighbour-station popup's list: a tap goes to the popup's gesture callback
 * (which brings the player to the front), the end of a touch is reported to it too.
 */
public final class PopupTouchListener implements RecyclerView.OnItemTouchListener {
    public final GestureCallback callback;
    private final GestureDetector detector;

    public PopupTouchListener(FloatingDialogHolder holder) {
        callback = new PlayerTouchHandler(holder);
        detector = new GestureDetector(holder.activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
        if (detector.onTouchEvent(event)) {
            return callback.onTap(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            callback.onRelease(event);
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
    }
}
