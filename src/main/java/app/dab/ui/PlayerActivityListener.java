/*
 * Bundles several PlayerActivity callbacks in one class: activity results that start logo tasks,
 * resizing of the prev and next buttons, window insets handling and tab setup for the preset
 * pager. Only onActivityResult reads mode; mode 2 works on the current station, and any other mode
 * works on the whole station list.
 */
package app.dab.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.privilia.garberel.R;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.dab.DabSubChannelInfo;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import state.PresetState;

import app.dab2.PagerResizeListener;

import garberel.logo.LogoTask;

public final class PlayerActivityListener implements OnApplyWindowInsetsListener, PagerResizeListener, ActivityResultCallback<ActivityResult>, TabLayoutMediator.TabConfigurationStrategy {
    public final PlayerActivity activity;
    public final int mode;

    public PlayerActivityListener(PlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult data) {
        int mode = this.mode;
        PlayerActivity activity = this.activity;
        switch (mode) {
            case 2: {
                // Both branches need RESULT_OK and a returned Intent; the picked item is passed on
                // as that Intent's data URI.
                int resultCode = data.getResultCode();
                Intent intent = data.getData();
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    List<DabSubChannelInfo> stations = activity.stations;
                    // currentIndex must index into stations, e.g. 3 stations allow indices 0 to 2;
                    // otherwise the result is dropped.
                    if (stations != null && stations.size() > activity.currentIndex) {
                        // LogoTask runs on a new thread with its own PresetState built from the
                        // application context, so onActivityResult returns at once.
                        PresetState presetState = new PresetState(activity.appContext);
                        Thread logoTask = new Thread(new LogoTask(presetState, (DabSubChannelInfo) activity.stations.get(activity.currentIndex), intent.getData(), 4));
                        logoTask.start();
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                int resultCode = data.getResultCode();
                Intent intent = data.getData();
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    List<DabSubChannelInfo> stations = activity.stations;
                    // A null or empty list drops the result; otherwise the task gets the whole
                    // list.
                    if (stations != null && !stations.isEmpty()) {
                        PresetState presetState = new PresetState(activity.appContext);
                        Thread logoTask = new Thread(new LogoTask(presetState, activity.stations, intent.getData(), 5));
                        logoTask.start();
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    @Override
    public void resizeNavButtons(int presetH) {
        // Buttons are 1.3 times the preset height, truncated, but never below the
        // player_next_prev_size dimension; e.g. a preset height of 101 px gives 131 px, raised to
        // the minimum if that is larger.
        int navSize = (int) (presetH * 1.3);
        int minSize = activity.appContext.getResources().getDimensionPixelSize(R.dimen.player_next_prev_size);
        if (navSize < minSize) {
            navSize = minSize;
        }
        // Both buttons are square and share one size; setLayoutParams is what makes the new size
        // take effect.
        ViewGroup.LayoutParams prevParams = activity.prevButton.getLayoutParams();
        prevParams.height = navSize;
        prevParams.width = navSize;
        activity.prevButton.setLayoutParams(prevParams);

        ViewGroup.LayoutParams nextParams = activity.nextButton.getLayoutParams();
        nextParams.height = navSize;
        nextParams.width = navSize;
        activity.nextButton.setLayoutParams(nextParams);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // systemBarsHeight receives the top plus bottom bar height, for example 24 + 48 = 72, and the
        // controller reads it as its bottom inset.
        int barsHeight = systemBars.top + systemBars.bottom;
        activity.systemBarsHeight = barsHeight;
        // The root is padded by all four system bar insets so content stays clear of the bars.
        activity.rootLayout.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        PlayerOverlayController controller = activity.playerControls;
        // The controller is optional here; when present, it gets the new bottom inset before
        // recomputing its aspect ratio.
        if (controller != null) {
            controller.bottomInset = activity.systemBarsHeight;
            controller.updateAspectRatio();
        }
        // Returning CONSUMED stops the insets from reaching child views, which is why the padding
        // is applied here.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Mode 4: one tab per page of the preset pager. The tabs are only page indicators drawn by the
     * tab layout itself, so a tab needs no text or icon here.
     */
    @Override
    public void onConfigureTab(TabLayout.Tab tab, int position) {
    }
}
