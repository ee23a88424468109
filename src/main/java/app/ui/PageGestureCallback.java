package app.ui;

import android.os.Message;

import com.privilia.garberel.activity.PlayerActivity;

import app.dab.ui.PresetPagerAdapter;
import app.dab2.GestureCallback;

/**
 * Gestures on the preset slots of one memory page of the preset pager. Slot position p on page
 * pageIdx holds preset number presetsPerPage * (pageIdx - 2) + p + 1, since the memory pages
 * follow the two leading pages.
 */
public final class PageGestureCallback implements GestureCallback {
    public final int pageIdx;
    public final PresetPagerAdapter adapter;

    public PageGestureCallback(int pageIdx, PresetPagerAdapter adapter) {
        this.pageIdx = pageIdx;
        this.adapter = adapter;
    }

    /** The preset number of the slot at the given position of this page. */
    private int presetNumber(int position) {
        return adapter.presetsPerPage * (pageIdx - 2) + position + 1;
    }

    /**
     * A tap plays the preset of the slot; an empty slot makes the player show its hint on how to
     * store a preset. The bars' auto-hide restarts.
     */
    @Override
    public void onTap(int position) {
        PlayerActivity activity = adapter.activity;
        activity.playPreset(presetNumber(position));
        activity.playerControls.scheduleHide();
    }

    /**
     * A long press stores the station now playing as the preset of the slot (DAB message 30,
     * obj the station, arg1 the preset number); the DAB thread answers with the new favourites.
     * Nothing is stored while no station plays.
     */
    @Override
    public void onLongTap(int position) {
        PlayerActivity activity = adapter.activity;
        if (activity.stations == null || activity.currentIndex < 0 || activity.currentIndex >= activity.stations.size()
                || activity.dabHandler == null) {
            return;
        }
        Message msg = activity.dabHandler.obtainMessage();
        msg.what = 30;
        msg.obj = activity.stations.get(activity.currentIndex);
        msg.arg1 = presetNumber(position);
        activity.dabHandler.sendMessage(msg);
    }

    /** A swipe down hides the bars. */
    @Override
    public void onSwipeDown() {
        adapter.activity.playerControls.animateBars(true);
    }
}
