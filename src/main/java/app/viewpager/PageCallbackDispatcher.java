package app.viewpager;

import android.os.Handler;

import androidx.emoji2.text.s_2;
import androidx.viewpager2.widget.ViewPager2;

import app.dab2.ViewPagerScrollTask;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.musicviz.TextureViewViz;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * kind picks the behaviour. 0 fans events out to an ArrayList of callbacks, 1 forwards selection
 * to a PlayerActivity, and 2 sizes the pager through an s_2 target.
 */
public final class PageCallbackDispatcher extends PageChangeCallback {
    public final int kind;
    public final Object target;

    public PageCallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Builds a kind-0 dispatcher with an empty list of initial capacity 3.
     */
    public PageCallbackDispatcher() {
        this.kind = 0;
        this.target = new ArrayList<>(3);
    }

    @Override
    public void onPageScrollStateChanged(int scrollState) {
        switch (kind) {
            case 0: {
                try {
                    ArrayList<PageChangeCallback> callbacks = (ArrayList<PageChangeCallback>) target;
                    // Callbacks run in list order, and size is read once before the loop.
                    int size = callbacks.size();
                    for (int i = 0; i < size; i++) {
                        PageChangeCallback callback = callbacks.get(i);
                        callback.onPageScrollStateChanged(scrollState);
                    }
                } catch (ConcurrentModificationException e) {
                    throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e);
                }
                break;
            }
            case 2: {
                s_2 updater = (s_2) target;
                Handler handler = (Handler) updater.e;
                // Only at idle or dragging, and only on the first item (0) or the last
                // (s_2.a(updater) - 1). The task is posted to the handler with 0 or 1, so it runs
                // later instead of inside this callback.
                if (scrollState == ViewPager2.SCROLL_STATE_IDLE || scrollState == ViewPager2.SCROLL_STATE_DRAGGING) {
                    if (((ViewPager2) updater.d).getCurrentItem() == 0) {
                        handler.post(new app.dab2.ViewPagerScrollTask(this, 0));
                    } else if (((ViewPager2) updater.d).getCurrentItem() == s_2.a(updater) - 1) {
                        handler.post(new app.dab2.ViewPagerScrollTask(this, 1));
                    }
                }
                break;
            }
            case 1: {
                break;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
        switch (kind) {
            case 0: {
                try {
                    ArrayList<PageChangeCallback> callbacks = (ArrayList<PageChangeCallback>) target;
                    int size = callbacks.size();
                    for (int i = 0; i < size; i++) {
                        PageChangeCallback callback = callbacks.get(i);
                        callback.onPageScrolled(position, positionOffset, positionOffsetPx);
                    }
                } catch (ConcurrentModificationException e) {
                    throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e);
                }
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                s_2 updater = (s_2) target;
                final int MIN_HEIGHT = updater.b;
                final int MAX_HEIGHT = updater.a;
                // Leaving position 1, the height falls from MAX at offset 0 to MIN at offset 1.
                // With MIN 100, MAX 300 and offset 0.25: 200 * 0.75 + 100 = 250.
                if (position == 1) {
                    final float HEIGHT_PER_OFFSET = (MAX_HEIGHT - MIN_HEIGHT);
                    int totalHeight = (int) (HEIGHT_PER_OFFSET * (1 - positionOffset) + MIN_HEIGHT);
                    updater.c(totalHeight);
                } else if (position == s_2.a(updater) - 2 && (updater.c == s_2.a(updater) - 2 || updater.c == s_2.a(updater) - 1)) {
                    final float HEIGHT_PER_OFFSET = (MAX_HEIGHT - MIN_HEIGHT);
                    int totalHeight = (int) (HEIGHT_PER_OFFSET * (positionOffset) + MIN_HEIGHT);
                    updater.c(totalHeight);
                } else if (position == s_2.a(updater) - 1) {
                } else {
                    // The target is MAX - (MAX - MIN) * (1 - offset); offset 0.5 gives 200 for MIN
                    // 100 and MAX 300. It is applied only when it is not above the current height,
                    // so this branch never grows the pager.
                    final float HEIGHT_PER_OFFSET = (MAX_HEIGHT - MIN_HEIGHT);
                    int targetHeight = (int) (MAX_HEIGHT - HEIGHT_PER_OFFSET * (1 - positionOffset));
                    if (((ViewPager2) updater.d).getLayoutParams().height >= targetHeight) {
                        updater.c(targetHeight);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        switch (kind) {
            case 0: {
                try {
                    ArrayList<PageChangeCallback> callbacks = (ArrayList<PageChangeCallback>) target;
                    int size = callbacks.size();
                    for (int i = 0; i < size; i++) {
                        PageChangeCallback callback = callbacks.get(i);
                        callback.onPageSelected(position);
                    }
                } catch (ConcurrentModificationException e) {
                    throw new IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", e);
                }
                break;
            }
            case 1: {
                PlayerActivity activity = (PlayerActivity) target;
                TextureViewViz visualView = PlayerActivity.visualView;
                activity.updateStationVisibility(position);
                break;
            }
            // Stores the position in updater.c. Page 1 uses updater.a and every other page
            // updater.b, and it is set only when the current height differs.
            default: {
                s_2 updater = (s_2) target;
                updater.c = position;
                if (position == 1 && ((ViewPager2) updater.d).getLayoutParams().height != updater.a) {
                    updater.c(updater.a);
                } else if (position != 1 && ((ViewPager2) updater.d).getLayoutParams().height != updater.b) {
                    updater.c(updater.b);
                }
                break;
            }
        }
    }
}
