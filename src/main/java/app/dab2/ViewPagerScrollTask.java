package app.dab2;

import androidx.emoji2.text.StationListHeightUpdater;

import app.viewpager.PageCallbackDispatcher;

public final class ViewPagerScrollTask implements Runnable {
    public final int mode;
    public final PageCallbackDispatcher dispatcher;

    public ViewPagerScrollTask(PageCallbackDispatcher dispatcher, int mode) {
        this.mode = mode;
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        // Both branches jump without animation because smoothScroll is false. Mode 0 moves to the
        // value from StationListHeightUpdater.pageCount minus 2; any other mode moves to item 1.
        switch (mode) {
            case 0: {
                StationListHeightUpdater updater = (StationListHeightUpdater) dispatcher.target;
                int pageCount = StationListHeightUpdater.pageCount(updater);
                updater.pager.setCurrentItem(pageCount - 2, false);
                return;
            }

            default:
                ((StationListHeightUpdater) dispatcher.target).pager.setCurrentItem(1, false);
                return;
        }
    }
}
