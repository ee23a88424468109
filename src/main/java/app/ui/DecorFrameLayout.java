package app.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.ContentFrameLayout;

import app.res.AesUtils;
import app.view.ThemedContext;

public final class DecorFrameLayout extends ContentFrameLayout {
    public final DialogController delegate;

    public DecorFrameLayout(DialogController delegate, ThemedContext context) {
        super(context, null);
        this.delegate = delegate;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // The delegate sees each key event first. Normal dispatch only gets events the delegate
        // did not consume.
        return delegate.handleKeyEvent(keyEvent) || super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN. A press more than 5 px outside the view's bounds closes panel 0
        // and is consumed, so children never see that gesture.
        if (motionEvent.getAction() == 0) {
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            if (x < -5 || y < -5 || x > getWidth() + 5 || y > getHeight() + 5) {
                delegate.closePanel(delegate.getPanel(0), true);
                return true;
            }
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public void setBackgroundResource(int resId) {
        // Backgrounds set by resource id are always resolved through AesUtils.getDrawable rather
        // than the framework lookup.
        setBackgroundDrawable(AesUtils.getDrawable(getContext(), resId));
    }

}
