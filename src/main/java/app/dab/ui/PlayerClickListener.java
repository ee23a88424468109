/*
 * Routes player gestures to PlayerActivity, with kind choosing which ones act. Every touch first
 * passes through onTouch, which delays the controls' auto-hide, and then reaches
 * GestureTouchListener, which calls back the tap, long-press and swipe hooks below. Kind 1 handles
 * taps and long presses on buttons: a long press on prev or next jumps a whole preset page when a
 * preset is playing, and steps through station indices otherwise. Kind 0 turns horizontal swipes
 * into pager moves and vertical swipes into bar animations.
 */
package app.dab.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.privilia.garberel.R;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.dab.DabSubChannelInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.dab2.GestureTouchListener;

import state.PresetState;

public final class PlayerClickListener extends GestureTouchListener {
    public final PlayerActivity activity;
    /**
     * Time of the last auto-hide reschedule, used to throttle it.
     */
    public long lastTapTime;
    public final int kind;

    public PlayerClickListener(PlayerActivity activity, Context context, int kind) {
        super(context, 0);
        this.kind = kind;
        this.activity = activity;
        this.lastTapTime = 0L;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (kind) {
            case 1: {
                long currentTime = System.currentTimeMillis();
                // The hide timer restarts on every down, but at most once
                // per 500 ms for other events, so a drag does not reschedule on every move. super
                // always sees the event for gesture detection.
                if (event.getAction() == MotionEvent.ACTION_DOWN || currentTime - lastTapTime > 500) {
                    activity.playerControls.scheduleHide();
                    lastTapTime = currentTime;
                }
                return super.onTouch(v, event);
            }
            // Every other kind behaves the same here, so swipes on the pager also restart the hide
            // timer.
            default: {
                long currentTime = System.currentTimeMillis();
                if (event.getAction() == MotionEvent.ACTION_DOWN || currentTime - lastTapTime > 500) {
                    activity.playerControls.scheduleHide();
                    lastTapTime = currentTime;
                }
                return super.onTouch(v, event);
            }
        }
    }

    @Override
    public void onTapView(View view) {
        switch (kind) {
            case 1:
                // A tap is forwarded to the activity's click handler with the tapped view.
                activity.onClick(view);
                return;
            default:
                return;
        }
    }

    @Override
    public void onLongPressView(View view) {
        switch (kind) {
            case 1:
                // Long presses do nothing until the activity is ready, while the connecting dialog
                // shows, or when there are no stations.
                if (activity.ready) {
                    if (view.getId() != R.id.bt_prev) {
                        if (view.getId() == R.id.bt_next) {
                            // A non-zero playingPreset means a preset is playing, so next jumps by
                            // preset page; zero means plain station stepping.
                            if (activity.playingPreset != 0) {
                                PlayerActivity player = activity;
                                if (!player.connectingDialog.isShowing() && player.stationCount > 0) {
                                    PresetState nav = activity.stationNav;
                                    int playingPreset = activity.playingPreset;
                                    List<DabSubChannelInfo> playingPresetList = activity.presetList;
                                    ActivityRef ref = (ActivityRef) nav.target;
                                    if (playingPreset != 0 && playingPresetList != null && !playingPresetList.isEmpty()) {
                                        // nav.value is the page size and must be non-zero.
                                        // Example: page size 6 with preset 8 playing gives page
                                        // start 6 × (7 / 6) + 1 = 7 and next page 13, so the first
                                        // listed preset numbered 13 or more plays.
                                        int pageSize = nav.value;
                                        int pageStart = (pageSize * ((playingPreset - 1) / pageSize)) + 1;
                                        int nextPage = pageStart + pageSize;
                                        for (DabSubChannelInfo info : playingPresetList) {
                                            int favorite = info.mFavorite;
                                            if (favorite >= nextPage) {
                                                ref.activity.playPreset(favorite);
                                                return;
                                            }
                                        }
                                        // No preset lies past the current page, so wrap to the
                                        // first listed preset unless it is already playing.
                                        int firstFavorite = playingPresetList.get(0).mFavorite;
                                        if (firstFavorite != playingPreset) {
                                            ref.activity.playPreset(firstFavorite);
                                            return;
                                        }
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            PlayerActivity player = activity;
                            if (!player.connectingDialog.isShowing() && player.stationCount > 0) {
                                PresetState nav = activity.stationNav;
                                int playingIndex = activity.currentIndex;
                                // nav.content holds station indices; the first index above
                                // currentIndex plays, or else it wraps to the first. Example:
                                // indices [2, 5, 9] give 9 with 5 playing and 2 with 9 playing.
                                if (nav.content != null && !((ArrayList) nav.content).isEmpty()) {
                                    ArrayList indices = (ArrayList) nav.content;
                                    int nextStation = ((Integer) indices.get(0)).intValue();
                                    Iterator it = indices.iterator();
                                    while (it.hasNext()) {
                                        int stationIndex = ((Integer) it.next()).intValue();
                                        if (stationIndex > playingIndex) {
                                            nextStation = stationIndex;
                                            break;
                                        }
                                    }
                                    ((ActivityRef) nav.target).activity.playStation(nextStation);
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    } else if (activity.playingPreset != 0) {
                        // Here the view is bt_prev with a preset playing, so jump back to the
                        // previous occupied page.
                        PlayerActivity player = activity;
                        if (!player.connectingDialog.isShowing() && player.stationCount > 0) {
                            PresetState nav = activity.stationNav;
                            int playingPreset = activity.playingPreset;
                            List<DabSubChannelInfo> playingPresetList = activity.presetList;
                            int pageSize = nav.value;
                            if (playingPreset != 0 && playingPresetList != null && !playingPresetList.isEmpty()) {
                                // Example: page size 6, preset 14 playing and favorites [1, 3, 8,
                                // 14] in list order give page start 13. The backward search finds
                                // 8, the jump page is 6 × (7 / 6) + 1 = 7, and 8, the first listed
                                // preset from 7 on, plays.
                                int pageStart = 1 + (pageSize * ((playingPreset - 1) / pageSize));
                                List<DabSubChannelInfo> list = playingPresetList;
                                DabSubChannelInfo prevPreset = null;
                                // search backwards for the last preset before the current page
                                for (int index = list.size() - 1; index >= 0; index--) {
                                    DabSubChannelInfo info = list.get(index);
                                    if (info.mFavorite < pageStart) {
                                        prevPreset = info;
                                        break;
                                    }
                                }
                                // Nothing lies before the current page, so wrap to the page of the
                                // last listed preset. With the list above and preset 3 playing,
                                // this gives page start 13 and plays 14; when that page is page 1
                                // there is nowhere to go, so nothing plays.
                                if (prevPreset == null) {
                                    DabSubChannelInfo lastPreset = playingPresetList.get(list.size() - 1);
                                    prevPreset = lastPreset;
                                    int prevPage = ((lastPreset.mFavorite - 1) / pageSize) + 1;
                                    if (prevPage == 1) {
                                        return;
                                    }
                                }
                                // jumpPage is the first preset number on the target page; the loop
                                // plays the first listed preset at or past it.
                                int jumpPage = (pageSize * ((prevPreset.mFavorite - 1) / pageSize)) + 1;
                                Iterator<DabSubChannelInfo> it = list.iterator();
                                while (true) {
                                    if (!it.hasNext()) {
                                        break;
                                    }
                                    DabSubChannelInfo preset = it.next();
                                    int favorite = preset.mFavorite;
                                    if (favorite >= jumpPage) {
                                        ((ActivityRef) nav.target).activity.playPreset(preset.mFavorite);
                                        return;
                                    }
                                }
                            }
                        }
                    } else if (view.getId() == R.id.bt_prev) {
                        // Here the view is bt_prev with no preset playing, so step back to the
                        // previous station index.
                        PlayerActivity player = activity;
                        if (!player.connectingDialog.isShowing() && player.stationCount > 0) {
                            PresetState nav = activity.stationNav;
                            int playingIndex = activity.currentIndex;
                            if (nav.content != null && !((ArrayList) nav.content).isEmpty()) {
                                ArrayList indices = (ArrayList) nav.content;
                                // The search starts from the last index so it can wrap; scanning
                                // up to the first index at or above currentIndex keeps the one
                                // just below it. Example: [2, 5, 9] give 2 with 5 playing and 9
                                // with 2 playing.
                                int prevStation = ((Integer) indices.get(indices.size() - 1)).intValue();
                                Iterator it = indices.iterator();
                                while (true) {
                                    if (it.hasNext()) {
                                        int stationIndex = ((Integer) it.next()).intValue();
                                        if (stationIndex >= playingIndex) {
                                            break;
                                        }
                                        prevStation = stationIndex;
                                    } else {
                                        break;
                                    }
                                }
                                ((ActivityRef) nav.target).activity.playStation(prevStation);
                                return;
                            }
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onSwipeLeft() {
        switch (kind) {
            case 0: {
                // Swipe left shows the next detail page and swipe right the previous one, both
                // with smooth scrolling.
                ViewPager2 viewPager2 = activity.detailPager;
                viewPager2.setCurrentItem(viewPager2.getCurrentItem() + 1, true);
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void onSwipeRight() {
        switch (kind) {
            case 0: {
                ViewPager2 viewPager2 = activity.detailPager;
                viewPager2.setCurrentItem(viewPager2.getCurrentItem() - 1, true);
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void onSwipeUp() {
        switch (kind) {
            case 0:
                // Vertical swipes drive the bars' animation: up passes false, down passes true.
                activity.playerControls.animateBars(false);
                return;
            default:
                return;
        }
    }

    @Override
    public void onSwipeDown() {
        switch (kind) {
            case 0:
                activity.playerControls.animateBars(true);
                return;
            default:
                return;
        }
    }
}
