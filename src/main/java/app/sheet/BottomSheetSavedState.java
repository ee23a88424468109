/*
 * Saves and restores a BottomSheetBehavior's peek height, state, and its hideable, skip-collapsed
 * and fit-to-contents flags through a Parcel. Booleans are written as the ints 1 and 0. The Parcel
 * constructor must read the fields in the same order that writeToParcel writes them: peekHeight,
 * state, hideable, skipCollapsed, fitToContents.
 */
package app.sheet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import androidx.customview.view.AbsSavedState;

public final class BottomSheetSavedState extends AbsSavedState {

    public final int peekHeight;

    public final boolean fitToContents;

    public final boolean hideable;

    public final int state;

    public final boolean skipCollapsed;

    public BottomSheetSavedState(Parcel parcel, ClassLoader classLoader) {
        // The superclass reads its own part first, which matches writeToParcel calling super
        // before writing the fields.
        super(parcel, classLoader);
        peekHeight = parcel.readInt();
        state = parcel.readInt();
        // Any value other than 1 reads as false.
        hideable = parcel.readInt() == 1;
        skipCollapsed = parcel.readInt() == 1;
        fitToContents = parcel.readInt() == 1;
    }

    public BottomSheetSavedState(BottomSheetBehavior<?> bottomSheetBehavior ) {
        // EMPTY_STATE is passed because this snapshot wraps no parent view state.
        super(AbsSavedState.EMPTY_STATE);
        peekHeight = bottomSheetBehavior.getPeekHeight();
        state = bottomSheetBehavior.getState();
        hideable = bottomSheetBehavior.isHideable();
        skipCollapsed = bottomSheetBehavior.getSkipCollapsed();
        fitToContents = bottomSheetBehavior.isFitToContents();
    }
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(peekHeight);
        parcel.writeInt(state);
        parcel.writeInt(hideable ? 1 : 0);
        parcel.writeInt(skipCollapsed ? 1 : 0);
        parcel.writeInt(fitToContents ? 1 : 0);
    }
}
