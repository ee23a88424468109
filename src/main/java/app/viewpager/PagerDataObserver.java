package app.viewpager;

import androidx.emoji2.text.x_2;
import androidx.viewpager2.widget.ViewPager2;

import recycler.AdapterObserver;

/**
 * kind 0 targets a ViewPager2, and every other kind an x_2.
 */
public final class PagerDataObserver extends AdapterObserver {
    public final int kind;

    public final Object target;

    public PagerDataObserver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChanged() {
        switch(kind) {
            case 0: {
                ViewPager2 pager = (ViewPager2) this.target;
                pager.e = true;
                pager.l.l = true;
                return;
            }
            default:
                ((x_2) this.target).p();
                return;
        }
    }

    /**
     * Range changes are handled as a full change. Range and payload are ignored.
     */
    @Override
    public final void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        onChanged();
    }
}
