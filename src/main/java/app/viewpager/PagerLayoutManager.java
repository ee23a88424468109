package app.viewpager;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import accessibility.NodeInfo;
import app.dab.ui.FloatingDialogHolder;
import info.ItemInfo;
import recycler.ItemLayoutParams;
import recycler.LayoutManagerBase;
import recycler.LayoutState;
import recycler.ViewRecycler;

import util.AppLog;

/**
 * kind 0 serves a ViewPager2 and passes 1 to the superclass. kind 1 serves a FloatingDialogHolder
 * and passes 0.
 */
public final class PagerLayoutManager extends LinearLayoutManager {
    public final int kind;

    public final Object target;

    public PagerLayoutManager(ViewPager2 viewPager2) {
        super(1);
        this.kind = 0;
        this.target = viewPager2;
    }

    public PagerLayoutManager(FloatingDialogHolder floatingDialogHolder) {
        super(0);
        this.kind = 1;
        this.target = floatingDialogHolder;
    }

    @Override // recycler.LayoutManagerBase
    public final boolean f(ItemLayoutParams params) {
        switch (this.kind) {
            case 0:
                return super.f(params);
            default:
                // kind 1 always accepts the params and sets the width to n / 3 with integer
                // division: 900 gives 300, and 100 gives 33.
                params.width = n / 3;
                return true;
        }
    }

    @Override // androidx.recyclerview.widget.LinearLayoutManager, recycler.LayoutManagerBase
    public final boolean j0(RecyclerView recyclerView, View view, Rect rect, boolean immediate, boolean focusedChildVisible) {
        switch (this.kind) {
            case 0:
                // kind 0 returns false without consulting the superclass.
                return false;
            default:
                return super.j0(recyclerView, view, rect, immediate, focusedChildVisible);
        }
    }

    @Override // androidx.recyclerview.widget.LinearLayoutManager, recycler.LayoutManagerBase
    public final void z0(LayoutState state, int[] extraSpace) {
        switch (this.kind) {
            case 0:
                ViewPager2 viewPager2 = (ViewPager2) this.target;
                int offscreenPageLimit = viewPager2.getOffscreenPageLimit();
                // -1 falls back to the superclass. Any other limit reserves the page size times
                // the limit on both sides: page 1080 with limit 2 gives 2160 each.
                if (offscreenPageLimit == -1) {
                    super.z0(state, extraSpace);
                    return;
                }
                int pageSize = viewPager2.getPageSize() * offscreenPageLimit;
                extraSpace[0] = pageSize;
                extraSpace[1] = pageSize;
                return;
            default:
                super.z0(state, extraSpace);
                return;
        }
    }

    @Override // recycler.LayoutManagerBase
    public final void a0(LayoutState state) {
        switch (this.kind) {
            case 1:
                super.a0(state);
                ((FloatingDialogHolder) this.target).getClass();
                return;
            default:
                super.a0(state);
                return;
        }
    }

    @Override // androidx.recyclerview.widget.LinearLayoutManager, recycler.LayoutManagerBase
    public final void Z(ViewRecycler recycler, LayoutState state) {
        switch (this.kind) {
            case 1:
                try {
                    super.Z(recycler, state);
                    return;
                } catch (IndexOutOfBoundsException unused) {
                    AppLog.log("meet a IOOBE in RecyclerView");
                    return;
                }
            default:
                super.Z(recycler, state);
                return;
        }
    }

    @Override // androidx.recyclerview.widget.LinearLayoutManager, recycler.LayoutManagerBase
    public final void R(ViewRecycler recycler, LayoutState state, NodeInfo nodeInfo) {
        switch (this.kind) {
            case 0:
                super.R(recycler, state, nodeInfo);
                ((ViewPager2) this.target).t.getClass();
                return;
            default:
                super.R(recycler, state, nodeInfo);
                return;
        }
    }

    @Override // recycler.LayoutManagerBase
    public final void T(ViewRecycler recycler, LayoutState state, View view, NodeInfo nodeInfo) {
        switch (this.kind) {
            case 0:
                ViewPager2 viewPager2 = (ViewPager2) ((ViewPager2) this.target).t.d;
                int columnIndex = 0;
                // Orientation 1 puts the adapter position in the row index, and 0 puts it in the
                // column index. Each item spans one row and one column and is not a heading.
                int rowIndex = viewPager2.getOrientation() == 1 ? LayoutManagerBase.getPosition(view) : 0;
                if (viewPager2.getOrientation() == 0) {
                    columnIndex = LayoutManagerBase.getPosition(view);
                }
                nodeInfo.setCollectionItemInfo(ItemInfo.create(false, rowIndex, 1, columnIndex, 1));
                return;
            default:
                return;
        }
    }

    @Override // recycler.LayoutManagerBase
    public final boolean e0(ViewRecycler recycler, LayoutState state, int action, Bundle bundle) {
        switch (this.kind) {
            case 0:
                ((ViewPager2) this.target).t.getClass();
                return super.e0(recycler, state, action, bundle);
            default:
                return super.e0(recycler, state, action, bundle);
        }
    }
}
