package h1;

import androidx.recyclerview.widget.RecyclerView;

import app.dab.ui.StationViewHolder;

/**
 * Kind 1 watches the all-stations grid of a preset pager page: while the grid scrolls it takes
 * the touches, so each change of its scroll state restarts the bars' auto-hide here.
 */
public final class GridScrollListener extends RecyclerView.OnScrollListener {
    public final int kind;
    public final Object target;

    public GridScrollListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (kind) {
            case 1:
                ((StationViewHolder) target).adapter.activity.playerControls.scheduleHide();
                return;
            default:
                return;
        }
    }
}
