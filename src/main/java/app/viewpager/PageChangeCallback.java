/*
 * Base page-change callback: the scroll-state and scroll handlers default to doing nothing, and
 * subclasses must implement onPageSelected.
 */
package app.viewpager;

import androidx.viewpager2.widget.ViewPager2;

public abstract class PageChangeCallback extends ViewPager2.OnPageChangeCallback {
    public void onPageScrollStateChanged(int scrollState) {}

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {}

    public abstract void onPageSelected(int position);
}
