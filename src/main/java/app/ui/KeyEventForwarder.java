package app.ui;

import android.view.KeyEvent;

import app.util.KeyEventHandler;

/**
 * Adapts an ActivityKeyHandler to KeyEventHandler. The result tells whether the host consumed the
 * event.
 */
public final class KeyEventForwarder implements KeyEventHandler {
    public final ActivityKeyHandler host;

    public KeyEventForwarder(ActivityKeyHandler activityKeyHandler) {
        this.host = activityKeyHandler;
    }

    @Override
    public boolean onKeyEvent(KeyEvent keyEvent) {
        return host.handleKeyEvent(keyEvent);
    }
}
