package androidx.emoji2.text;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Sizes the preset pager page by page: the station list page (position 1, "s") gets the tall
 * height {@link #a}, every other page the preset height {@link #b}. PageCallbackDispatcher kind 2
 * moves the height between the two while the pages scroll and wraps the pager round at its two
 * "fake" end pages through {@link #e}; ResizableViewPagerLayout and PlayerActivity hand in new
 * heights.
 */
public final class s_2 {
    /** Height of the station list page (position 1), in px. */
    public int a;
    /** Height of every other page (the preset pages), in px. */
    public int b;
    /** The position last selected. */
    public int c;
    /** The pager sized here (a ViewPager2). */
    public Object d;
    /** The main-thread Handler the wrap-round jumps are posted to. */
    public Object e;

    /**
     * Sizes the given pager: stationListHeight for its station list page, presetHeight for the
     * other pages, starting from the page it shows now.
     */
    public s_2(ViewPager2 pager, int stationListHeight, int presetHeight) {
        this.d = pager;
        this.a = stationListHeight;
        this.b = presetHeight;
        this.c = pager.getCurrentItem();
        this.e = new Handler(Looper.getMainLooper());
    }

    /** The number of pages of the pager's adapter, 0 without one. */
    public static int a(s_2 updater) {
        ViewPager2 pager = (ViewPager2) updater.d;
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getItemCount();
    }

    /** Gives the pager the height in px and lays it out again. */
    public void c(int height) {
        ViewPager2 pager = (ViewPager2) d;
        ViewGroup.LayoutParams params = pager.getLayoutParams();
        params.height = height;
        pager.setLayoutParams(params);
    }

    /**
     * Takes a new height for the station list page (the room it can fill) and applies it at once
     * when that page is the one shown.
     */
    public void d(int stationListHeight) {
        a = stationListHeight;
        if (((ViewPager2) d).getCurrentItem() == 1) {
            c(stationListHeight);
        }
    }
}
