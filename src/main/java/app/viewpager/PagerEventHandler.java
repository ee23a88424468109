/*
 * Acts as gesture, donation-key and choice callback in one class, with behaviour split on kind and
 * on what target holds. In the kind-5 choice path, on a positive answer, it builds a kind-4
 * handler that wraps this one and hands it to a new DonationDialog. onKeyResult expects exactly
 * that shape: target is a handler whose own target is a DonateActivity. onTap needs an ActivityRef
 * target, and onLongTap and onSwipeDown do nothing.
 */
package app.viewpager;

import android.support.v4.media.AppSettings;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.emoji2.viewsintegration.EmojiEditTextHelper;
import androidx.emoji2.viewsintegration.EmojiTextViewHelper;

import app.dab.ui.ActivityRef;
import app.dab.ui.DonationDialog;
import app.dab.ui.DonationKeyCallback;
import app.dab.ui.MainDialogCallback;
import app.dab.ui.SelectionListener;
import app.dab2.GestureCallback;
import com.privilia.garberel.R;
import com.privilia.garberel.activity.DonateActivity;
import com.privilia.garberel.activity.MainActivity;
import com.privilia.garberel.activity.PlayerActivity;
import util.AppLog;

/**
 * kind selects the role. onTap ignores kind and casts target
 * directly, so each instance must be built with the matching target.
 */
public final class PagerEventHandler implements GestureCallback, DonationKeyCallback, SelectionListener {
    public final int kind;

    public Object target;

    public PagerEventHandler(int kind, Object instance) {
        this.kind = kind;
        this.target = instance;
    }

    /**
     * Leaves target null; it is a mutable field, so it can be assigned after construction.
     */
    public PagerEventHandler() {
        this.kind = 8;
    }

    /**
     * Kinds 1 and 2 wrap the given view in the emoji2 helper that matches its type.
     */
    public PagerEventHandler(EditText editText) {
        this.kind = 1;
        this.target = new EmojiEditTextHelper(editText);
    }

    public PagerEventHandler(TextView textView) {
        this.kind = 2;
        this.target = new EmojiTextViewHelper(textView);
    }

    @Override
    public void onChoice(int id, boolean positive) {
        switch (this.kind) {
            // A positive answer opens the donation dialog and marks it checked, while a negative
            // answer just finishes the activity.
            case 5:
                DonateActivity activity = (DonateActivity) this.target;
                if (positive) {
                    // This handler becomes the new one's target, which is the wrapping that
                    // onKeyResult unwraps to reach the activity.
                    PagerEventHandler helper = new PagerEventHandler(4, this);
                    activity.dialog = new DonationDialog(activity, helper);
                    DonationDialog dialog = (DonationDialog) activity.dialog;
                    dialog.dialog.show();
                    dialog.checked = true;
                    return;
                }
                activity.finish();
                return;
            // Every other kind treats target as a MainDialogCallback. It shuts down that
            // activity's controller before finishing it, whatever id or positive are.
            default:
                MainActivity mainActivity = ((MainDialogCallback) this.target).activity;
                mainActivity.controller.shutdown();
                mainActivity.finish();
        }
    }

    @Override
    public void onLongTap(int position) {
    }

    @Override
    public void onSwipeDown() {
    }

    @Override
    public void onTap(int position) {
        // Clears playingPreset and highlights the tapped position before playing that station,
        // then schedules the player controls to hide.
        ActivityRef ref = (ActivityRef) this.target;
        ref.activity.playingPreset = 0;
        ref.activity.presetPagerAdapter.setHighlightedIndex(position);
        PlayerActivity activity = ref.activity;
        AppLog.log("PlayerActivity/onStationClicked: position=" + position);
        activity.playStation(position);
        ref.activity.playerControls.scheduleHide();
    }

    @Override
    public void onKeyResult(boolean success, String email, String receipt) {
        DonateActivity activity = (DonateActivity) ((PagerEventHandler) this.target).target;
        // Email and receipt are each stored only when non-null, and the activity finishes whether
        // or not the key succeeded.
        if (success) {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(activity, activity.activity.getString(R.string.Donated), duration).show();
            if (email != null)
                AppSettings.store.putString("email", email);
            if (receipt != null)
                AppSettings.store.putString("donationKey", receipt);
        }
        activity.finish();
    }
}
