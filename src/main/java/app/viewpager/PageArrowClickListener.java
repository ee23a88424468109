package app.viewpager;

import android.view.View;

import androidx.emoji2.text.x_2;
import androidx.viewpager2.widget.ViewPager2;

import accessibility.ViewActionListener;

public final class PageArrowClickListener implements ViewActionListener {
    public final int kind;
    public final x_2 owner;

    public PageArrowClickListener(x_2 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * kind 0 moves one item forward and other kinds one item back. The index is computed from v
     * but applied to owner.d, and only when pager.r is set. The action always reports handled.
     */
    @Override
    public final boolean onViewAction(View v) {
        switch (kind) {
            case 0: {
                int nextItem = ((ViewPager2) v).getCurrentItem() + 1;
                ViewPager2 pager = (ViewPager2) owner.d;
                if (pager.r) {
                    pager.d(nextItem, true);
                }
                break;
            }
            default: {
                int prevItem = ((ViewPager2) v).getCurrentItem() - 1;
                ViewPager2 pager = (ViewPager2) owner.d;
                if (pager.r) {
                    pager.d(prevItem, true);
                }
                break;
            }
        }
        return true;
    }
}
