package input;

import android.view.MotionEvent;

/**
 * Receives the taps on the station popup's list: onTap for a tap (true when handled) and
 * onRelease when the finger lifts.
 */
public interface GestureCallback {
    boolean onTap(MotionEvent event);

    void onRelease(MotionEvent event);
}
