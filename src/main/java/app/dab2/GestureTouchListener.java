/*
 * Forwards each touch event to a GestureDetector whose TapGestureListener calls back into this
 * object and into its optional GestureCallback. The view being touched is stored in pressedView so
 * those callbacks can reach it. When resetPressOnGesture is set, the view's pressed state is
 * cleared when a touch ends. The tap and swipe hook methods here are empty, and subclasses can
 * override them.
 */
package app.dab2;

import android.content.Context;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * GestureTouchListener to handle all touch gestures. It uses a GestureDetector to detect swipe, longpress etc.
 */
public class GestureTouchListener implements View.OnTouchListener {

    public final GestureDetector detector;
    public Vibrator vibrator;
    public View pressedView;
    public final boolean resetPressOnGesture;

    public final GestureCallback listener;
    public final int position;

    public GestureTouchListener(Context context)
    {
        this(context, false, null, -1);
    }

    /**
     * The int argument is not used. The only difference from the one-argument constructor is that
     * press reset is turned on.
     */
    public GestureTouchListener(Context context, int ignored) {
        this(context, true, null, -1);
    }


    public GestureTouchListener(Context context, boolean pressReset, GestureCallback callback, int itemPosition)
    {
        resetPressOnGesture = pressReset;
        listener = callback;
        position = itemPosition;
        detector = new GestureDetector(context, new TapGestureListener(this));

        try
        {
            // If the lookup throws, vibrator stays null. The long-press handler catches the
            // exception that vibrating then raises.
            vibrator = context.getSystemService(Vibrator.class);
        }
        catch (Exception e)
        {
            vibrator = null;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Set before the detector runs, so every gesture callback fired for this event sees the
        // current view.
        pressedView = view;
        detector.onTouchEvent(motionEvent);
        // Clears the pressed state only in press-reset mode, and only when the touch lifts or is
        // cancelled.
        if ((motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL) && resetPressOnGesture)
        {
            pressedView.setPressed(false);
        }
        // claim the gesture on ACTION_DOWN so the detector receives the following events
        return motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    public void onLongPressView(View view)
    {
        // do nothing
    }

    public void onTapView(View view)
    {
        // do nothing
    }

    public void onSwipeUp()
    {
        // do nothing
    }

    public void onSwipeDown()
    {
        // do nothing
    }

    public void onSwipeLeft()
    {
        // do nothing
    }

    public void onSwipeRight()
    {
        // do nothing
    }

}
