/*
 * Lays out RecyclerView children in a line, with one of two behaviours chosen by the constructor
 * and kept in kind. Kind 0 backs a ViewPager2: it ignores requests to scroll a child on screen and
 * lays out offscreenPageLimit pages of extra space on each side. It also reports each child's row
 * or column to accessibility. Kind 1 lays out a FloatingDialogHolder's items horizontally, forces
 * each child to a third of the current width, and logs rather than throws an
 * IndexOutOfBoundsException during layout.
 */
package app.viewpager;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.dab.ui.FloatingDialogHolder;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import util.AppLog;

public final class PagerLayoutManager extends LinearLayoutManager {
    public final int kind;

    public final Object target;

    /**
     * Uses the pager's context and LinearLayoutManager's default orientation.
     */
    public PagerLayoutManager(ViewPager2 viewPager2) {
        super(viewPager2.getContext());
        this.kind = 0;
        this.target = viewPager2;
    }

    public PagerLayoutManager(FloatingDialogHolder floatingDialogHolder) {
        // Horizontal and not reversed, in the holder's activity context.
        super(floatingDialogHolder.activity, LinearLayoutManager.HORIZONTAL, false);
        this.kind = 1;
        this.target = floatingDialogHolder;
    }

    @Override // RecyclerView.LayoutManager
    public final boolean checkLayoutParams(RecyclerView.LayoutParams params) {
        switch (this.kind) {
            case 0:
                return super.checkLayoutParams(params);
            default:
                // Rewrites the width every time params are checked, so a width of 900 makes each
                // child 300 wide; integer division drops any remainder.
                params.width = getWidth() / 3;
                return true;
        }
    }

    @Override // androidx.recyclerview.widget.LinearLayoutManager, RecyclerView.LayoutManager
    public final boolean requestChildRectangleOnScreen(RecyclerView recyclerView, View view, Rect rect, boolean immediate, boolean focusedChildVisible) {
        switch (this.kind) {
            case 0:
                // Returning false means a child asking to be brought on screen, for example on
                // focus, does not scroll the pager.
                return false;
            default:
                return super.requestChildRectangleOnScreen(recyclerView, view, rect, immediate, focusedChildVisible);
        }
    }

    @Override // androidx.recyclerview.widget.LinearLayoutManager, RecyclerView.LayoutManager
    public final void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraSpace) {
        switch (this.kind) {
            case 0:
                ViewPager2 viewPager2 = (ViewPager2) this.target;
                int offscreenPageLimit = viewPager2.getOffscreenPageLimit();
                // With the default limit value the superclass calculation is used unchanged.
                if (offscreenPageLimit == ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT) {
                    super.calculateExtraLayoutSpace(state, extraSpace);
                    return;
                }
                // Otherwise each side gets one page extent, measured along the orientation with
                // padding removed, times the limit. Width 1080 with no padding and a limit of 2
                // gives 2160 pixels both before and after.
                int pageSize = (viewPager2.getOrientation() == ViewPager2.ORIENTATION_HORIZONTAL ? getWidth() - getPaddingLeft() - getPaddingRight() : getHeight() - getPaddingTop() - getPaddingBottom()) * offscreenPageLimit;
                extraSpace[0] = pageSize;
                extraSpace[1] = pageSize;
                return;
            default:
                super.calculateExtraLayoutSpace(state, extraSpace);
                return;
        }
    }

    @Override // RecyclerView.LayoutManager
    public final void onLayoutCompleted(RecyclerView.State state) {
        switch (this.kind) {
            case 1:
                super.onLayoutCompleted(state);
                ((FloatingDialogHolder) this.target).getClass();
                return;
            default:
                super.onLayoutCompleted(state);
                return;
        }
    }

    @Override // androidx.recyclerview.widget.LinearLayoutManager, RecyclerView.LayoutManager
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        switch (this.kind) {
            case 1:
                try {
                    super.onLayoutChildren(recycler, state);
                    return;
                } catch (IndexOutOfBoundsException unused) {
                    // The exception from the superclass layout is logged and ends this layout pass
                    // instead of propagating.
                    AppLog.log("meet a IOOBE in RecyclerView");
                    return;
                }
            default:
                super.onLayoutChildren(recycler, state);
                return;
        }
    }

    @Override // androidx.recyclerview.widget.LinearLayoutManager, RecyclerView.LayoutManager
    public final void onInitializeAccessibilityNodeInfo(RecyclerView.Recycler recycler, RecyclerView.State state, AccessibilityNodeInfoCompat nodeInfo) {
        switch (this.kind) {
            case 0:
                super.onInitializeAccessibilityNodeInfo(recycler, state, nodeInfo);
                return;
            default:
                super.onInitializeAccessibilityNodeInfo(recycler, state, nodeInfo);
                return;
        }
    }

    @Override // RecyclerView.LayoutManager
    public final void onInitializeAccessibilityNodeInfoForItem(RecyclerView.Recycler recycler, RecyclerView.State state, View view, AccessibilityNodeInfoCompat nodeInfo) {
        switch (this.kind) {
            case 0:
                ViewPager2 viewPager2 = (ViewPager2) this.target;
                int columnIndex = 0;
                // A vertical pager reports the adapter position as the row and a horizontal one as
                // the column, with the other index left at 0. Each item spans one row and one
                // column and is marked neither heading nor selected.
                int rowIndex = viewPager2.getOrientation() == ViewPager2.ORIENTATION_VERTICAL ? getPosition(view) : 0;
                if (viewPager2.getOrientation() == ViewPager2.ORIENTATION_HORIZONTAL) {
                    columnIndex = getPosition(view);
                }
                nodeInfo.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(rowIndex, 1, columnIndex, 1, false, false));
                return;
            default:
                // Kind 1 adds no collection-item info.
                return;
        }
    }

    @Override // RecyclerView.LayoutManager
    public final boolean performAccessibilityAction(RecyclerView.Recycler recycler, RecyclerView.State state, int action, Bundle bundle) {
        switch (this.kind) {
            case 0:
                return super.performAccessibilityAction(recycler, state, action, bundle);
            default:
                return super.performAccessibilityAction(recycler, state, action, bundle);
        }
    }
}
