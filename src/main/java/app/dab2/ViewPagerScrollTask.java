package app.dab2;

import androidx.emoji2.text.s_2;
import androidx.viewpager2.widget.ViewPager2;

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
        // value from s_2.a minus 2; any other mode moves to item 1.
        switch (mode) {
            case 0: {
                s_2 updater = (s_2) holder.target;
                int lastIndex = s_2.a(updater);
                ((ViewPager2) updater.d).setCurrentItem(lastIndex - 2, false);
                return;
            }

            default:
                ((ViewPager2) ((s_2) holder.target).d).setCurrentItem(1, false);
                return;
        }
    }
}
