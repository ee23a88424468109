/*
 * Drives the player overlay: it animates the top and bottom bars, schedules their delayed hiding,
 * places the DLS text panel, dims the screen and picks the signal icon. scheduleHide posts a
 * delayed task on a main-thread handler, and animateBars calls it whenever it shows the bars, so
 * they auto-hide unless hideDelayMs is 0. updateAspectRatio sets aspectOk, which animateBars reads
 * to decide whether hiding is allowed in portrait. updateSignalIcon does nothing until
 * signalLevelView is bound, which setupBars does; the quality and lock fields carry icon state
 * between calls.
 */
package app.dab.ui;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.privilia.garberel.R;
import com.privilia.garberel.activity.PlayerActivity;

import callbacks.LayoutChangeListener;

import util.AppLog;

import org.omri.tuner.ReceptionQuality;

import android.support.v4.media.AppSettings;

/**
 * Controller for the player overlay UI (top/bottom bars, DLS panels, dim overlay).
 * Holds the overlay's view references and handles bar animation, visibility and the signal icon.
 */
public final class PlayerOverlayController {

    public final PlayerActivity activity;

    public final ConstraintLayout root;
    public final LinearLayout topLayout;
    public final LinearLayout bottomLayout;
    public final LinearLayout dlsTopLayout;
    public final LinearLayout dlsLayout;
    /**
     * Receives clicks from the controls bound in setupBars; passed separately from activity
     * although both are PlayerActivity.
     */
    public final PlayerActivity clickHandler;

    public TextView dlsScrollView;
    public Button scanButton;
    public Button exitButton;
    public Button settingsButton;
    public TextClock clockView;
    public ImageView signalLevelView;

    /**
     * Pixels taken off the root height before the aspect check.
     */
    public int bottomInset = 0;
    /**
     * Set by animateBars; scheduleHide posts nothing while it is true, and kind-3 swipes show the
     * bars instead of paging.
     */
    public boolean barsHidden = false;
    public boolean aspectOk = false;
    /**
     * Delay before the hide task runs; 0 stops scheduleHide from posting.
     */
    public long hideDelayMs = 5000L;
    /**
     * Last posted hide task, kept so the next scheduleHide can cancel it.
     */
    public OverlayTask hideTask;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Thread workerThread;
    /**
     * Last quality given to updateSignalIcon; it picks the icon for every signal without a special
     * case.
     */
    public ReceptionQuality signalQuality = ReceptionQuality.NO_SIGNAL;
    /**
     * Set by a signal of -100 or below and cleared by -99; while set, non-negative signals leave
     * the icon alone.
     */
    public boolean iconLocked = false;

    /**
     * Record what applyBrightness last applied; left unchanged when the dim view is missing.
     */
    public boolean dimVisible = false;
    public float dimAlpha = 0f;

    public PlayerOverlayController(PlayerActivity activity, View rootLayout, PlayerActivity clickHandler) {
        this.activity = activity;
        this.root = (ConstraintLayout) rootLayout;
        this.clickHandler = clickHandler;
        // These four layouts are used later without null checks, so the layout must contain them.
        topLayout = root.findViewById(R.id.toplayout);
        bottomLayout = root.findViewById(R.id.bottomlayout);
        dlsTopLayout = root.findViewById(R.id.layDlsTop);
        dlsLayout = root.findViewById(R.id.layDls);

        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new LayoutChangeListener(4, this));
    }

    public final void applyBrightness(float alpha, boolean enabled) {
        View dim = root.findViewById(R.id.dim_shape);
        if (dim == null)
            return;
        dimVisible = enabled;
        dimAlpha = alpha;
        // Alpha is only applied when enabling; disabling uses INVISIBLE, so the dim view keeps its
        // place in the layout.
        if (enabled) {
            dim.setAlpha(alpha);
            dim.setVisibility(View.VISIBLE);
        } else {
            dim.setVisibility(View.INVISIBLE);
        }
    }

    public final void updateAspectRatio() {
        // Example: a portrait root of 1080 by 1500 with bottomInset 0 gives about 1.39, so
        // aspectOk becomes true; 1080 by 2200 gives about 2.04, so it becomes false.
        int parentHeight = root.getHeight() - bottomInset;
        int parentWidth = root.getWidth();

        // Only evaluated once the view has a width and in portrait; otherwise the last result stays
        if (parentWidth > 0) {
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                float aspectRatio = (float) parentHeight / (float) parentWidth;
                if (aspectRatio < 1.5F) {
                    aspectOk = true;
                    AppLog.debug("UIController: Aspect check passed. Ratio: " + aspectRatio);
                    return;
                }
                aspectOk = false;
            }
        }
    }

    public final void animateBars(boolean hide) {
        boolean shouldAnimate = false;
        
        // Landscape and every show request animate; a portrait hide runs only when aspectOk,
        // otherwise the method returns before barsHidden changes, so the bars stay up and no hide
        // is rescheduled.
        if (aspectOk) {
            shouldAnimate = true;
        } else {
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                shouldAnimate = true;
            } else if (!hide) {
                shouldAnimate = true;
            }
        }

        if (!shouldAnimate) {
            return;
        }

        // Both transitions run together: the top layout fades over 800 ms while the bottom layout
        // slides over 500 ms.
        TransitionSet set = new TransitionSet();
        set.setOrdering(TransitionSet.ORDERING_TOGETHER);

        Slide slide = new Slide();
        slide.addTarget(bottomLayout);
        slide.setDuration(500L);

        Transition fade = new Fade();
        fade.addTarget(topLayout);
        fade.setDuration(800L);
        set.addTransition(fade);
        set.addTransition(slide);

        ConstraintSet cs = new ConstraintSet();
        cs.clone(root);
        // End visibility of the bottom layout in the constraint set
        cs.setVisibility(bottomLayout.getId(), hide ? View.GONE : View.VISIBLE);
        // Start the transition before the layout changes
        TransitionManager.beginDelayedTransition(root, set);

        // Apply the constraints
        cs.applyTo(root);
        root.setConstraintSet(null);
        root.requestLayout();

        // Set before scheduleHide below, which posts only while the bars are shown.
        this.barsHidden = hide;
        // The top layout (faded above) goes with the bars: PlayerActivity.updateStationVisibility
        // hides it while they are hidden and on the station-list pages.
        activity.updateStationVisibility(activity.detailPager.getCurrentItem());
        if (!hide) {
            scheduleHide();
        }
    }

    public final void updateDlsView(boolean dlsTop) {
        // The top panel is used only in landscape with dlsTop set; every other case uses the lower
        // panel, and the other one is set to GONE so one shows.
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (dlsTop && landscape) {
            dlsTopLayout.setVisibility(View.VISIBLE);
            dlsLayout.setVisibility(View.GONE);
            // Rebinding dlsScrollView to the shown panel's dls_scroll makes later uses reach the
            // visible copy.
            dlsScrollView = dlsTopLayout.findViewById(R.id.dls_scroll);
        } else {
            dlsLayout.setVisibility(View.VISIBLE);
            dlsTopLayout.setVisibility(View.GONE);
            dlsScrollView = dlsLayout.findViewById(R.id.dls_scroll);
        }
        if (dlsScrollView != null) {
            dlsScrollView.setSelected(true); // Restart text scroll
        }
    }

    /*
     * Shows one of the two bars (top bar when useTopBar is set, bottom bar otherwise),
     * hides the other one and binds the controls of the shown bar.
     */
    public final void setupBars(boolean useTopBar) {
        // The bottom bar is the default; useTopBar swaps the references so one code path serves
        // both.
        LinearLayout hiddenBar = root.findViewById(R.id.topbar);
        LinearLayout shownBar = root.findViewById(R.id.bottombar);
        if (useTopBar) {
            LinearLayout tmpBar = hiddenBar;
            hiddenBar = shownBar;
            shownBar = tmpBar;
        }
        if (hiddenBar != null) {
            hiddenBar.setVisibility(View.GONE);
        }
        if (shownBar != null) {
            shownBar.setVisibility(View.VISIBLE);
            // Control fields are overwritten from the shown bar, so any it lacks become null and
            // get no listener.
            scanButton = shownBar.findViewById(R.id.layScan);
            exitButton = shownBar.findViewById(R.id.layExit);
            settingsButton = shownBar.findViewById(R.id.bt_settings);
            signalLevelView = shownBar.findViewById(R.id.signal_level);
            clockView = shownBar.findViewById(R.id.textClock);
            if (scanButton != null) {
                scanButton.setOnClickListener(clickHandler);
            }
            if (exitButton != null) {
                exitButton.setOnClickListener(clickHandler);
            }
            if (settingsButton != null) {
                settingsButton.setOnClickListener(clickHandler);
            }
            if (signalLevelView != null) {
                signalLevelView.setOnClickListener(clickHandler);
            }
            if (clockView != null) {
                // Clock visibility follows the showClock setting each time the bars are set up.
                boolean showTime = AppSettings.store.getBoolean("showClock");
                clockView.setVisibility(showTime ? View.VISIBLE : View.GONE);
            }
        }
        // Refresh the signal icon of the newly bound view
        updateSignalIcon(9999, null);
    }

    public final void scheduleHide() {
        // The pending task is removed first, so repeated calls push the hide back instead of
        // stacking tasks; with 5000 ms, touches at 0 s and 3 s hide the bars at about 8 s.
        if (hideTask != null) {
            handler.removeCallbacks(hideTask);
        }

        // Hide the bars after the delay unless disabled or already hidden
        if (hideDelayMs != 0 && !barsHidden) {
            hideTask = new OverlayTask(this, 0);
            handler.postDelayed(hideTask, hideDelayMs);
        }
    }

    public final void updateSignalIcon(int signal, ReceptionQuality quality) {
        // Without a bound view the call returns before storing anything, including the quality.
        if (signalLevelView == null) {
            return;
        }

        // A null quality keeps the stored one, which lets setupBars refresh the icon without new
        // data.
        if (quality != null) {
            signalQuality = quality;
        }

        // Negative states of -100 and below lock the icon against quality updates until -99
        if (signal >= 0 && iconLocked) {
            return;
        }
        // Trace: -100 locks and shows the mute icon; a later 3 returns above unchanged; -99
        // unlocks and shows the stored quality's icon. The lock never blocks -1 or -2.
        if (signal == -99) {
            iconLocked = false;
        } else if (signal <= -100) {
            iconLocked = true;
        }
        int iconRes = 0;
        if (signal == -100) {
            iconRes = R.drawable.signal_mute;
        } else if (signal == -101) {
            iconRes = R.drawable.signal_clip;
        } else if (signal == -1) {
            iconRes = R.drawable.signal_scan;
        } else if (signal == -2) {
            iconRes = R.drawable.signal_play;
        } else {
            // Any signal other than -100, -101, -1 and -2, including setupBars' 9999, maps the
            // stored quality to one of six bar icons, with STATION_NOT_FOUND sharing the scan
            // icon.
            if (signalQuality == ReceptionQuality.NO_SIGNAL) {
              iconRes = R.drawable.signal_0;
            } else if (signalQuality == ReceptionQuality.BAD) {
                iconRes = R.drawable.signal_1;
            }
            else if (signalQuality == ReceptionQuality.POOR) {
                iconRes =  R.drawable.signal_2;
            }
            else if (signalQuality == ReceptionQuality.OKAY) {
                iconRes =  R.drawable.signal_3;
            }
            else if (signalQuality == ReceptionQuality.GOOD) {
                iconRes =  R.drawable.signal_4;
            }
            else if (signalQuality == ReceptionQuality.BEST) {
                iconRes =  R.drawable.signal_5;
            } else if (signalQuality == ReceptionQuality.STATION_NOT_FOUND){
                iconRes = R.drawable.signal_scan;
            }
        }

        // iconRes stays 0 only when the stored quality matches none of the listed values, and the
        // current icon is then kept.
        if (iconRes != 0) {
            signalLevelView.setImageDrawable(activity.getDrawable(iconRes));
        }
    }

}
