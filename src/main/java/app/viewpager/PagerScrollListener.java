package app.viewpager;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public final class PagerScrollListener extends PageChangeCallback {
    public final int kind;
    public final ViewPager2 pager;

    public PagerScrollListener(ViewPager2 pager, int kind) {
        this.kind = kind;
        this.pager = pager;
    }

    @Override
    public final void onPageSelected(int position) {
        switch (kind) {
            case 0: {
                ViewPager2 pager = this.pager;
                // Runs only on a real change. pager.d is updated before pager.t.p() is called.
                if (pager.d != position) {
                    pager.d = position;
                    pager.t.p();
                }
                break;
            }
            default: {
                ViewPager2 pager = this.pager;
                // If focus stays inside the pager after clearing, it moves forward from pager.j.
                pager.clearFocus();
                if (pager.hasFocus()) {
                    pager.j.requestFocus(View.FOCUS_FORWARD);
                }
                break;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (kind) {
            case 0: {
                // kind 0 calls pager.e() only once scrolling has settled to idle.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    pager.e();
                }
                break;
            }
            default:
                break;
        }
    }
}
