/*
 * Mutable holder for a page position with its float and pixel offsets.
 */
package app.viewpager;

public final class PageScrollState {
    public int position;
    public float positionOffset;
    public int positionOffsetPixels;
}
