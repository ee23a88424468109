package app.sheet;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.parcel.SavedStateCreator;
import app.state.SavedStateBase;

/**
 * Saved bottom-sheet settings; the parcel holds the parent state followed by five ints.
 */
public final class BottomSheetSavedState extends SavedStateBase {

    public static final Parcelable.Creator<BottomSheetSavedState> CREATOR = new SavedStateCreator(7);
    public final int peekHeight;

    public final boolean fitToContents;

    public final boolean hideable;

    public final int state;

    public final boolean skipCollapsed;

    public BottomSheetSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        peekHeight = parcel.readInt();
        state = parcel.readInt();
        hideable = parcel.readInt() == 1;
        skipCollapsed = parcel.readInt() == 1;
        fitToContents = parcel.readInt() == 1;
    }

    public BottomSheetSavedState(BottomSheetBehavior<?> bottomSheetBehavior ) {
        // No parent view state is kept for this snapshot.
        super(AbsSavedState.EMPTY_STATE);
        peekHeight = bottomSheetBehavior.L;
        state = bottomSheetBehavior.e;
        hideable = bottomSheetBehavior.b;
        skipCollapsed = bottomSheetBehavior.I;
        fitToContents = bottomSheetBehavior.J;
    }
    /**
     * Write order must match the parcel constructor: peekHeight, state, hideable, skipCollapsed,
     * fitToContents. Booleans go out as 1 or 0, and on read only 1 counts as true.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(peekHeight);
        parcel.writeInt(state);
        parcel.writeInt(hideable ? 1 : 0);
        parcel.writeInt(skipCollapsed ? 1 : 0);
        parcel.writeInt(fitToContents ? 1 : 0);
    }
}
