package runnable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Kind 2 scrolls a station list to the highlighted station once the list has done its pending
 * work; index -1 (no highlight) leaves the list where it is.
 */
public final class ScrollRunnable implements Runnable {
    public final int index;
    public final int kind;
    public final RecyclerView view;

    public ScrollRunnable(int index, int kind, RecyclerView view) {
        this.index = index;
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                if (index >= 0) {
                    view.scrollToPosition(index);
                }
                return;
            default:
                return;
        }
    }
}
