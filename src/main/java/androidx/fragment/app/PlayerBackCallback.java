package androidx.fragment.app;

import android.view.KeyEvent;

import androidx.activity.OnBackPressedCallback;

import com.privilia.garberel.activity.PlayerActivity;

/**
 * The player's back handling (kind 1): a back gesture or press does what the Back key does in
 * PlayerActivity.onKeyUp.
 */
public final class PlayerBackCallback extends OnBackPressedCallback {
    public final PlayerActivity activity;
    public final int kind;

    public PlayerBackCallback(PlayerActivity activity, int kind) {
        super(true);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
    }
}
