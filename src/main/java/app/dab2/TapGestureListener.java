package app.dab2;

import android.os.Build;
import android.os.VibrationEffect;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Forwards detected gestures to its owner. When resetPressOnGesture is set, each gesture first
 * clears the pressed state of the last touched view.
 */
public final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final GestureTouchListener owner;

    public TapGestureListener(GestureTouchListener owner0)
    {
        owner = owner0;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionevent)
    {
        if (owner.resetPressOnGesture)
        {
            owner.pressedView.setPressed(false);
        }
        return super.onDoubleTap(motionevent);
    }

    @Override
    public boolean onDown(MotionEvent motionevent)
    {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1)
    {
        if (owner.resetPressOnGesture)
        {
            owner.pressedView.setPressed(false);
        }
        // Any exception is printed, and the fling is never reported as consumed.
        try
        {
            float f2 = motionevent1.getY() - motionevent.getY();
            float f3 = motionevent1.getX() - motionevent.getX();

            // The larger axis wins. A swipe needs over 100 px of travel and a velocity over 100 on
            // that axis, and positive y travel is downward.
            if (Math.abs(f3) > Math.abs(f2))
            {
                if (Math.abs(f3) > 100F && Math.abs(f) > 100F)
                {
                    if (f3 > 0.0F)
                    {
                        owner.onSwipeRight();
                    } else
                    {
                        owner.onSwipeLeft();
                    }
                }
            } else
            if (Math.abs(f2) > 100F && Math.abs(f1) > 100F)
            {
                if (f2 > 0.0F)
                {
                    // On a swipe down the callback runs before the owner's hook.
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
            exception.printStackTrace();
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionevent)
    {
        if (owner.resetPressOnGesture)
        {
            owner.pressedView.setPressed(false);
        }
        try
        {
            // Vibration happens only on API 29+. Any failure there, including a missing vibrator,
            // is ignored so the long press still reaches the callbacks.
            int i = Build.VERSION.SDK_INT;
            if (i>= 29)
            {
                VibrationEffect vibrationeffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK);
                owner.vibrator.vibrate(vibrationeffect);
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
    public boolean onSingleTapUp(MotionEvent motionevent)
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
        return super.onSingleTapUp(motionevent);
    }
}
