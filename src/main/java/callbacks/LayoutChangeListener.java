package callbacks;

import android.view.ViewTreeObserver;

import androidx.emoji2.text.StationListHeightUpdater;

import com.privilia.garberel.utils.ResizableViewPagerLayout;

import app.dab.ui.PlayerOverlayController;
import app.dab.ui.PresetPagerAdapter;
import app.viewpager.PageCallbackDispatcher;

/**
 * Runs after each layout pass of a view tree. Kind 4 (target PlayerOverlayController) repeats the
 * overlay's aspect check. Kind 5 (target ResizableViewPagerLayout) sizes the preset pager once the
 * screen is laid out: it sets the drag limits, gives the pager its stored or default height (the
 * station list page more, through the layout's height helper) and passes the resulting preset row
 * height to the pages and the prev/next buttons, as a drag does.
 */
public final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onGlobalLayout() {
        switch (kind) {
            case 4:
                ((PlayerOverlayController) target).updateAspectRatio();
                return;
            case 5:
                sizePager((ResizableViewPagerLayout) target);
                return;
            default:
                return;
        }
    }

    /**
     * Kind 5. Does nothing before the content has a height; afterwards only changed values are
     * applied, so the relayout that a new height causes ends here.
     */
    private static void sizePager(ResizableViewPagerLayout layout) {
        int maxHeight = ResizableViewPagerLayout.viewPagerMaxHeightOf(layout);
        if (maxHeight == 0) {
            return;
        }
        int minHeight = ResizableViewPagerLayout.viewPagerMinHeightOf(layout);
        ResizableViewPagerLayout.minPagerHeight = minHeight;
        ResizableViewPagerLayout.maxPagerHeight = maxHeight;
        int height = Math.max(minHeight, Math.min(maxHeight, ResizableViewPagerLayout.viewPagerHeightOf(layout)));

        // The pager's height goes through the height helper: the station list page (position 1)
        // fills the room between the bars, the other pages get the preset height. The first
        // sizing builds the helper and lets it follow the pages, which also wraps the pager round
        // at its two fake end pages; later passes only hand it a changed preset height, so that
        // the heights it sets while the pages scroll are not undone here.
        StationListHeightUpdater updater = layout.stationListHeightUpdater;
        if (updater == null) {
            updater = new StationListHeightUpdater(layout.viewPager, layout.getStationListFillHeight(), height);
            layout.stationListHeightUpdater = updater;
            layout.viewPager.registerOnPageChangeCallback(new PageCallbackDispatcher(2, updater));
            updater.setPagerHeight(layout.viewPager.getCurrentItem() == 1 ? updater.stationListHeight : height);
        } else if (updater.presetHeight != height) {
            updater.presetHeight = height;
            if (layout.viewPager.getCurrentItem() != 1) {
                updater.setPagerHeight(height);
            }
        }

        int rowHeight = layout.getPresetRowHeight(height);
        int rows = ResizableViewPagerLayout.numPagerRowsOf(layout);
        PresetPagerAdapter adapter = (PresetPagerAdapter) layout.viewPager.getAdapter();
        if (adapter != null && (adapter.presetHeight != rowHeight || adapter.rows != rows)) {
            adapter.presetHeight = rowHeight;
            adapter.rows = rows;
            adapter.notifyDataSetChanged();
            if (layout.pagerResizeListener != null) {
                layout.pagerResizeListener.resizeNavButtons(rowHeight);
            }
            updater.setStationListHeight(layout.getStationListFillHeight());
        }
    }
}
