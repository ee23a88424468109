/*
 * Mutable holder for a PlayerActivity, which may stay null until set later.
 */
package app.dab.ui;

import com.privilia.garberel.activity.PlayerActivity;

public final class ActivityRef {
    public PlayerActivity activity;

    public ActivityRef(PlayerActivity activity) {
        this.activity = activity;
    }

    public ActivityRef() {}
}
