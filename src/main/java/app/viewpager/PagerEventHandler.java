package app.viewpager;

import android.support.v4.media.d_2;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import accessibility.ViewActionListener;
import app.dab.ui.ActivityRef;
import app.dab.ui.DonationDialog;
import app.dab.ui.DonationKeyCallback;
import app.dab.ui.MainDialogCallback;
import app.dab.ui.SelectionListener;
import app.dab2.GestureCallback;
import button.DismissListener;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.privilia.garberel.R;
import com.privilia.garberel.activity.DonateActivity;
import com.privilia.garberel.activity.MainActivity;
import com.privilia.garberel.activity.PlayerActivity;
import coordinator.ChildLayoutParams;
import util.AppLog;
import core.InsetsImpl;
import core.InsetsWrapper;
import core.SlideshowAdapter;
import core.ValueCallback;
import text.TextViewHelper;

import java.util.Objects;
import java.util.WeakHashMap;

/**
 * kind selects the role. onViewAction, onTap and onApplyWindowInsets ignore kind and cast target
 * directly, so each instance must be built with the matching target.
 */
public final class PagerEventHandler implements GestureCallback, DonationKeyCallback, SelectionListener, ViewActionListener, DismissListener, ValueCallback {
    public final int kind;

    public Object target;

    public PagerEventHandler(int kind, Object instance) {
        this.kind = kind;
        this.target = instance;
    }

    /**
     * kind 8 leaves target null.
     */
    public PagerEventHandler() {
        this.kind = 8;
    }

    public PagerEventHandler(EditText editText) {
        this.kind = 1;
        this.target = new d_2(editText);
    }

    public PagerEventHandler(TextView textView) {
        this.kind = 2;
        this.target = new TextViewHelper(textView);
    }

    @Override
    public boolean onViewAction(View view) {
        SwipeDismissBehavior behavior = (SwipeDismissBehavior) this.target;
        if (behavior.r(view)) {
            WeakHashMap weakHashMap = SlideshowAdapter.viewMap;
            boolean rtl = view.getLayoutDirection() == 1;
            int direction = behavior.d;
            // Layout direction 1 is RTL. The view moves left by its width for direction 0 in RTL
            // or direction 1 in LTR, and right otherwise.
            boolean shouldOffsetLeft = (direction == 0 && rtl) || (direction == 1 && !rtl);
            int width = view.getWidth();
            if (shouldOffsetLeft) {
                width = -width;
            }
            view.offsetLeftAndRight(width);
            view.setAlpha(0.0f);
            return true;
        }
        return false;
    }

    @Override
    public void onChoice(int id, boolean positive) {
        switch (this.kind) {
            // kind 5 expects a DonateActivity. Positive opens a DonationDialog with a kind-4
            // handler wrapping this one. Otherwise the activity just finishes.
            case 5:
                DonateActivity activity = (DonateActivity) this.target;
                if (positive) {
                    PagerEventHandler helper = new PagerEventHandler(4, this);
                    activity.dialog = new DonationDialog(activity, helper);
                    DonationDialog dialog = (DonationDialog) activity.dialog;
                    dialog.dialog.show();
                    dialog.checked = true;
                    return;
                }
                activity.finish();
                return;
            // Any other kind expects a MainDialogCallback. The controller is shut down before the
            // activity finishes.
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
        ActivityRef ref = (ActivityRef) this.target;
        // playingPreset is reset and the row selected before playback starts. The controls refresh
        // last.
        ref.activity.playingPreset = 0;
        ref.activity.stationAdapter.setSelectedPosition(position);
        PlayerActivity activity = ref.activity;
        AppLog.log("PlayerActivity/onStationClicked: position=" + position);
        activity.playStation(position);
        ref.activity.playerControls.refresh();
    }

    @Override
    public InsetsWrapper onApplyWindowInsets(View view, InsetsWrapper n) {
        InsetsImpl insets = n.impl;
        CoordinatorLayout layout = (CoordinatorLayout) this.target;
        // Acts only when the insets differ from those stored in layout.n. Otherwise they are
        // returned without a relayout.
        if (!Objects.equals(layout.n, n)) {
            layout.n = n;
            boolean willNotDraw = false;
            boolean hasTopInset = n.getTopInset() > 0;
            layout.o = hasTopInset;
            // The layout skips drawing only when there is no top inset and no background.
            if (!hasTopInset && layout.getBackground() == null) {
                willNotDraw = true;
            }
            layout.setWillNotDraw(willNotDraw);
            if (!insets.isConsumed()) {
                int childCount = layout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = layout.getChildAt(i);
                    WeakHashMap weakHashMap = SlideshowAdapter.viewMap;
                    if (child.getFitsSystemWindows() && ((ChildLayoutParams) child.getLayoutParams()).behavior != null && insets.isConsumed()) {
                        break;
                    }
                }
            }
            layout.requestLayout();
        }
        return n;
    }

    @Override
    public void onKeyResult(boolean success, String email, String receipt) {
        // target must be the kind-4 handler built in onChoice, whose own target is the
        // DonateActivity.
        DonateActivity activity = (DonateActivity) ((PagerEventHandler) this.target).target;
        // Non-null email and receipt are stored under fixed keys. The activity finishes whether or
        // not the key check succeeded.
        if (success) {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(activity, activity.activity.getString(R.string.Donated), duration).show();
            if (email != null)
                d_2.d.P("email", email);
            if (receipt != null)
                d_2.d.P("donationKey", receipt);
        }
        activity.finish();
    }
}
