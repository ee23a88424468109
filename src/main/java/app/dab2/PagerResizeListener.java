package app.dab2;

/**
 * Told by ResizableViewPagerLayout when a drag has given the preset pager a new height, so the
 * buttons beside the pager can follow the new preset row height.
 */
public interface PagerResizeListener {
    /** rowHeight: the height in px of one preset row at the new pager height. */
    void resizeNavButtons(int rowHeight);
}
