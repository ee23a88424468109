/*
 * Computes spacing for each grid item so gaps appear only between items. The first column has no
 * left gap, the last column no right gap and the first row no top gap; with a GridLayoutManager
 * the last row also has no bottom gap. spacing and spanCount are set from outside, and spanCount
 * must not be zero because it is used as a divisor.
 */
package app.dab.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration
{
    public int spacing;
    public int spanCount;

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        int position = RecyclerView.NO_POSITION;
        if(holder != null)
        {
            position = holder.getPosition();
        }

        final int spanCount = this.spanCount;
        // The column comes from the position in a row-by-row grid: with spanCount 3, position 4 is
        // column 1, so it gets spacing on both left and right.
        final int column = position % spanCount;

        outRect.right = column == spanCount - 1 ? 0 : spacing;
        outRect.left = column == 0 ? 0 : spacing;
        outRect.bottom = spacing;
        if(parent.getLayoutManager() instanceof GridLayoutManager) {
            final int itemCount = parent.getAdapter().getItemCount();
            // With spanCount 3 and 7 items, lastRow is 6 / 3 = 2, so positions 6 and up lose their
            // bottom spacing.
            final int lastRow = (itemCount - 1) / spanCount;
            if (position >= (lastRow * spanCount))
            {
                outRect.bottom = 0;
            }
        }
        // Positions 0 to spanCount - 1 form the first row and get no top spacing.
        outRect.top = position < spanCount ? 0 : spacing;
    }
}
