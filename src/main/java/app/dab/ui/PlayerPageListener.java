/*
 * Starts playback of the station at a pager page only when the user drags the pager to that page,
 * by tracking scroll state changes.
 */
package app.dab.ui;

import com.privilia.garberel.activity.PlayerActivity;

import androidx.viewpager2.widget.ViewPager2;

import util.AppLog;

public final class PlayerPageListener extends ViewPager2.OnPageChangeCallback {
    /**
     * True from the settling that follows a drag until the pager goes idle.
     */
    public boolean settling;
    public int lastState = ViewPager2.SCROLL_STATE_IDLE;
    public final PlayerActivity activity;

    public PlayerPageListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        int previousState = lastState;
        // Settling counts only
        // after a drag, so a programmatic setCurrentItem, which goes idle to settling, does not
        // start playback.
        if (previousState == ViewPager2.SCROLL_STATE_DRAGGING && state == ViewPager2.SCROLL_STATE_SETTLING) {
            settling = true;
        } else if (previousState == ViewPager2.SCROLL_STATE_SETTLING && state == ViewPager2.SCROLL_STATE_IDLE) {
            settling = false;
        }
        lastState = state;
    }

    @Override
    public final void onPageSelected(int position) {
        if (settling) {
            // Clearing playingPreset puts the player in station mode, where prev and next long
            // presses step by station index.
            activity.playingPreset = 0;
            AppLog.debug("PlayerActivity/onStationClicked: position=" + position);
            activity.playStation(position);
        }
    }
}
