package app.dab2;

import androidx.emoji2.text.StationListHeightUpdater;

import app.viewpager.PageCallbackDispatcher;

public final class ViewPagerScrollTask implements Runnable {
    public final int mode;
    public final PageCallbackDispatcher holder;

    public ViewPagerScrollTask(PageCallbackDispatcher holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void run() {
        // Both branches jump without animation because smoothScroll is false. Mode 0 moves to the
        // value from StationListHeightUpdater.pageCount minus 2; any other mode moves to item 1.
        switch (mode) {
            case 0: {
                StationListHeightUpdater updater = (StationListHeightUpdater) holder.target;
                int lastIndex = StationListHeightUpdater.pageCount(updater);
                updater.pager.setCurrentItem(lastIndex - 2, false);
                return;
            }

            default:
                ((StationListHeightUpdater) holder.target).pager.setCurrentItem(1, false);
                return;
        }
    }
}
