package callbacks;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.privilia.garberel.utils.ResizableViewPagerLayout;

import app.dab.ui.PlayerOverlayController;
import app.dab.ui.PresetPagerAdapter;

/**
 * Runs after each layout pass of a view tree. Kind 4 (target PlayerOverlayController) repeats the
 * overlay's aspect check. Kind 5 (target ResizableViewPagerLayout) sizes the preset pager once the
 * screen is laid out: it sets the drag limits, gives the pager its stored or default height and
 * passes the resulting preset row height to the pages and the prev/next buttons, as a drag does.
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

        ViewGroup.LayoutParams params = layout.viewPager.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            layout.viewPager.setLayoutParams(params);
        }

        int rowHeight = layout.getPresetRowHeight(height);
        int rows = ResizableViewPagerLayout.numPagerRowsOf(layout);
        PresetPagerAdapter adapter = (PresetPagerAdapter) layout.viewPager.getAdapter();
        if (adapter != null && (adapter.highlightedIndex != rowHeight || adapter.columns != rows)) {
            adapter.highlightedIndex = rowHeight;
            adapter.columns = rows;
            adapter.notifyDataSetChanged();
            if (layout.pagerResizeListener != null) {
                layout.pagerResizeListener.resizeNavButtons(rowHeight);
            }
            if (layout.stationListHeightUpdater != null) {
                layout.stationListHeightUpdater.b = height;
                layout.stationListHeightUpdater.d(layout.getStationListFillHeight());
            }
        }
    }
}
