package app.viewpager;

/**
 * The scroll hooks default to doing nothing. Subclasses must implement only onPageSelected.
 */
public abstract class PageChangeCallback {
    public void onPageScrollStateChanged(int scrollState) {}

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {}

    public abstract void onPageSelected(int position);
}
