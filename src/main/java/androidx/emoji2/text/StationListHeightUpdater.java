package androidx.emoji2.text;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Sizes the preset pager page by page: the station list page (position 1, "s") gets the tall
 * height {@link #stationListHeight}, every other page the preset height {@link #presetHeight}.
 * PageCallbackDispatcher kind 2 moves the height between the two while the pages scroll and wraps
 * the pager round at its two "fake" end pages through {@link #handler}; ResizableViewPagerLayout
 * and PlayerActivity hand in new heights.
 */
public final class StationListHeightUpdater {
    /** Height of the station list page (position 1), in px. */
    public int stationListHeight;
    /** Height of every other page (the preset pages), in px. */
    public int presetHeight;
    /** The position last selected. */
    public int lastPosition;
    /** The pager sized here. */
    public ViewPager2 pager;
    /** The main-thread Handler the wrap-round jumps are posted to. */
    public Handler handler;

    /**
     * Sizes the given pager: stationListHeight for its station list page, presetHeight for the
     * other pages, starting from the page it shows now.
     */
    public StationListHeightUpdater(ViewPager2 pager, int stationListHeight, int presetHeight) {
        this.pager = pager;
        this.stationListHeight = stationListHeight;
        this.presetHeight = presetHeight;
        this.lastPosition = pager.getCurrentItem();
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** The number of pages of the pager's adapter, 0 without one. */
    public static int pageCount(StationListHeightUpdater updater) {
        ViewPager2 pager = updater.pager;
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getItemCount();
    }

    /** Gives the pager the height in px and lays it out again. */
    public void setPagerHeight(int height) {
        ViewGroup.LayoutParams params = pager.getLayoutParams();
        params.height = height;
        pager.setLayoutParams(params);
    }

    /**
     * Takes a new height for the station list page (the room it can fill) and applies it at once
     * when that page is the one shown.
     */
    public void setStationListHeight(int stationListHeight) {
        this.stationListHeight = stationListHeight;
        if (pager.getCurrentItem() == 1) {
            setPagerHeight(stationListHeight);
        }
    }
}
