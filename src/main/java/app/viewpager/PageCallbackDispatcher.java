/*
 * Adapts ViewPager2 page events to one of three behaviours fixed at construction, and each branch
 * casts target to the type its kind expects. For kind 2, onPageSelected records the selected page
 * in updater.lastPosition and snaps the height. onPageScrolled reads that lastPosition and
 * interpolates the pager height between updater.presetHeight and updater.stationListHeight as the
 * offset changes. onPageScrollStateChanged posts ViewPagerScrollTask work at either end of the
 * list. Kind 1 reacts only to selection, and kind 0 relays every event unchanged to each listed
 * callback.
 */
package app.viewpager;

import android.os.Handler;

import androidx.emoji2.text.StationListHeightUpdater;
import androidx.viewpager2.widget.ViewPager2;

import app.dab2.ViewPagerScrollTask;
import com.privilia.garberel.activity.PlayerActivity;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * kind picks the behaviour. 0 fans events out to an ArrayList of callbacks, 1 forwards selection
 * to a PlayerActivity, and 2 sizes the pager through a StationListHeightUpdater target.
 */
public final class PageCallbackDispatcher extends PageChangeCallback {
    public final int kind;
    public final Object target;

    public PageCallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Builds a kind-0 dispatcher whose target is an empty list, with room for 3, of the callbacks
     * that receive each event.
     */
    public PageCallbackDispatcher() {
        this.kind = 0;
        this.target = new ArrayList<>(3);
    }

    @Override
    public void onPageScrollStateChanged(int scrollState) {
        switch (kind) {
            case 0: {
                try {
                    ArrayList<PageChangeCallback> callbacks = (ArrayList<PageChangeCallback>) target;
                    // The size is read once before the loop, so a callback added to the list
                    // during dispatch is not called until the next event.
                    int size = callbacks.size();
                    for (int i = 0; i < size; i++) {
                        PageChangeCallback callback = callbacks.get(i);
                        callback.onPageScrollStateChanged(scrollState);
                    }
                } catch (ConcurrentModificationException e) {
                    // A ConcurrentModificationException thrown from a callback is rethrown as
                    // IllegalStateException, with the original kept as its cause.
                    throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e);
                }
                break;
            }
            case 2: {
                StationListHeightUpdater updater = (StationListHeightUpdater) target;
                Handler handler = updater.handler;
                // Only at idle or dragging, and only on the first item (0) or the last
                // (StationListHeightUpdater.pageCount(updater) - 1). The task is posted to the handler with 0 or 1, so it runs
                // later instead of inside this callback.
                if (scrollState == ViewPager2.SCROLL_STATE_IDLE || scrollState == ViewPager2.SCROLL_STATE_DRAGGING) {
                    if (updater.pager.getCurrentItem() == 0) {
                        handler.post(new ViewPagerScrollTask(this, 0));
                    } else if (updater.pager.getCurrentItem() == StationListHeightUpdater.pageCount(updater) - 1) {
                        handler.post(new ViewPagerScrollTask(this, 1));
                    }
                }
                break;
            }
            case 1: {
                break;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
        switch (kind) {
            case 0: {
                try {
                    ArrayList<PageChangeCallback> callbacks = (ArrayList<PageChangeCallback>) target;
                    int size = callbacks.size();
                    for (int i = 0; i < size; i++) {
                        PageChangeCallback callback = callbacks.get(i);
                        callback.onPageScrolled(position, positionOffset, positionOffsetPx);
                    }
                } catch (ConcurrentModificationException e) {
                    throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e);
                }
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                StationListHeightUpdater updater = (StationListHeightUpdater) target;
                // The updater supplies both heights: presetHeight is the low end and
                // stationListHeight the high end of every interpolation below, and float results
                // are truncated to int.
                final int minHeight = updater.presetHeight;
                final int maxHeight = updater.stationListHeight;
                // Page 1 is tested first, so it wins even when it is also the second-to-last page.
                // The height shrinks from stationListHeight at offset 0 towards presetHeight as
                // the offset nears 1. With heights 100 and 400 at offset 0.25 it is 300 * 0.75 +
                // 100 = 325.
                if (position == 1) {
                    final float heightRange = (maxHeight - minHeight);
                    int totalHeight = (int) (heightRange * (1 - positionOffset) + minHeight);
                    updater.setPagerHeight(totalHeight);
                } else if (position == StationListHeightUpdater.pageCount(updater) - 2 && (updater.lastPosition == StationListHeightUpdater.pageCount(updater) - 2 || updater.lastPosition == StationListHeightUpdater.pageCount(updater) - 1)) {
                    // Reached only when the previous selection was one of the last two pages. The
                    // height grows with the offset from presetHeight towards stationListHeight, so
                    // heights 100 and 400 at offset 0.5 give 250.
                    final float heightRange = (maxHeight - minHeight);
                    int totalHeight = (int) (heightRange * (positionOffset) + minHeight);
                    updater.setPagerHeight(totalHeight);
                } else if (position == StationListHeightUpdater.pageCount(updater) - 1) {
                } else {
                    // Covers every remaining page except the last, which the empty branch above
                    // leaves alone. The target runs from presetHeight at offset 0 to
                    // stationListHeight at offset 1, for example 400 - 300 * 0.5 = 250 for heights
                    // 100 and 400.
                    final float heightRange = (maxHeight - minHeight);
                    int targetHeight = (int) (maxHeight - heightRange * (1 - positionOffset));
                    // Applied only when it does not raise the current height, so this branch can
                    // only shrink the pager.
                    if (updater.pager.getLayoutParams().height >= targetHeight) {
                        updater.setPagerHeight(targetHeight);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        switch (kind) {
            case 0: {
                try {
                    ArrayList<PageChangeCallback> callbacks = (ArrayList<PageChangeCallback>) target;
                    int size = callbacks.size();
                    for (int i = 0; i < size; i++) {
                        PageChangeCallback callback = callbacks.get(i);
                        callback.onPageSelected(position);
                    }
                } catch (ConcurrentModificationException e) {
                    throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e);
                }
                break;
            }
            case 1: {
                // Only selection reaches the activity, because this kind ignores scroll and state
                // events.
                PlayerActivity activity = (PlayerActivity) target;
                activity.updateStationVisibility(position);
                break;
            }
            // Stores the position in updater.lastPosition. Page 1 uses updater.stationListHeight and every other page
            // updater.presetHeight, and it is set only when the current height differs.
            default: {
                // Every kind other than 0 and 1 ends up here, so target must be a
                // StationListHeightUpdater.
                StationListHeightUpdater updater = (StationListHeightUpdater) target;
                updater.lastPosition = position;
                if (position == 1 && updater.pager.getLayoutParams().height != updater.stationListHeight) {
                    updater.setPagerHeight(updater.stationListHeight);
                } else if (position != 1 && updater.pager.getLayoutParams().height != updater.presetHeight) {
                    updater.setPagerHeight(updater.presetHeight);
                }
                break;
            }
        }
    }
}
