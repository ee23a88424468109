package app.viewpager;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import androidx.core.view.accessibility.AccessibilityViewCommand;

public final class PageArrowClickListener implements AccessibilityViewCommand {
    public final int kind;
    public final ViewPager2 owner;

    public PageArrowClickListener(ViewPager2 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * kind 0 moves one item forward and other kinds one item back. The index is computed from v
     * but applied to owner, and only while its user input is enabled. The action always reports handled.
     */
    @Override
    public final boolean perform(View v, CommandArguments arguments) {
        switch (kind) {
            case 0: {
                int nextItem = ((ViewPager2) v).getCurrentItem() + 1;
                ViewPager2 pager = owner;
                if (pager.isUserInputEnabled()) {
                    pager.setCurrentItem(nextItem, true);
                }
                break;
            }
            default: {
                int prevItem = ((ViewPager2) v).getCurrentItem() - 1;
                ViewPager2 pager = owner;
                if (pager.isUserInputEnabled()) {
                    pager.setCurrentItem(prevItem, true);
                }
                break;
            }
        }
        return true;
    }
}
