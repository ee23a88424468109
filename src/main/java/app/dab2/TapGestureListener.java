/*
 * Turns GestureDetector callbacks into calls on the owning GestureTouchListener and on its
 * optional GestureCallback. Each callback first clears the pressed view's state when the owner
 * uses press reset. Taps and long presses report the owner's fixed position. Flings are sorted
 * into four directional swipes, and only a downward swipe also reaches the GestureCallback. A long
 * press plays a click vibration on Android Q and later.
 */
package app.dab2;

import android.os.Build;
import android.os.VibrationEffect;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final GestureTouchListener owner;

    public TapGestureListener(GestureTouchListener touchListener)
    {
        owner = touchListener;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event)
    {
        if (owner.resetPressOnGesture)
        {
            // pressedView is set in onTouch before the detector runs, so it already refers to the
            // touched view here.
            owner.pressedView.setPressed(false);
        }
        return super.onDoubleTap(event);
    }

    @Override
    public boolean onDown(MotionEvent event)
    {
        // GestureDetector delivers later tap, fling and long-press callbacks only when onDown
        // returns true.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        if (owner.resetPressOnGesture)
        {
            owner.pressedView.setPressed(false);
        }
        try
        {
            float deltaY = e2.getY() - e1.getY();
            float deltaX = e2.getX() - e1.getX();

            // The axis with the larger movement wins, and a tie goes to the vertical axis.
            // Distance and velocity on that axis must both exceed 100. For example, deltaX=150,
            // deltaY=-40 and velocityX=300 give a right swipe, while deltaX=80 gives nothing.
            if (Math.abs(deltaX) > Math.abs(deltaY))
            {
                if (Math.abs(deltaX) > 100F && Math.abs(velocityX) > 100F)
                {
                    if (deltaX > 0.0F)
                    {
                        owner.onSwipeRight();
                    } else
                    {
                        owner.onSwipeLeft();
                    }
                }
            } else
            if (Math.abs(deltaY) > 100F && Math.abs(velocityY) > 100F)
            {
                if (deltaY > 0.0F)
                {
                    // The callback is told before the owner's own hook runs.
                    if (owner.listener != null)
                    {
                        owner.listener.onSwipeDown();
                    }
                    owner.onSwipeDown();
                } else
                {
                    owner.onSwipeUp();
                }
            }
        } catch (Exception exception)
        {
            // An exception here, for example from a missing first event, is printed and the fling
            // is dropped.
            exception.printStackTrace();
        }
        // Returns false, so the fling is not reported as consumed.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event)
    {
        if (owner.resetPressOnGesture)
        {
            owner.pressedView.setPressed(false);
        }
        try
        {
            // Predefined effects need API 29 (Q). Older versions get no vibration. The catch also
            // covers a null vibrator, so the callbacks below still run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                VibrationEffect effect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK);
                owner.vibrator.vibrate(effect);
            }
        }
        catch (Exception e)
        {
        }
        if (owner.listener != null)
        {
            owner.listener.onLongTap(owner.position);
        }
        owner.onLongPressView(owner.pressedView);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        if (owner.resetPressOnGesture)
        {
            owner.pressedView.setPressed(false);
        }
        if (owner.listener != null)
        {
            owner.listener.onTap(owner.position);
        }
        owner.onTapView(owner.pressedView);
        // The superclass returns false, so the tap is not reported as consumed.
        return super.onSingleTapUp(event);
    }
}
