/*
 * A page-change callback whose three handlers all have empty bodies, so every event is ignored.
 */
package app.viewpager;

public final class NoOpPageCallback extends PageChangeCallback {
    @Override
    public void onPageScrollStateChanged(int scrollState) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {}

    @Override
    public void onPageSelected(int position) {}
}
