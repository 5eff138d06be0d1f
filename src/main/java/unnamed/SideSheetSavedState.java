/*
 * Saves a side sheet's state as a Parcelable. One constructor copies the int field h from a
 * SideSheetBehavior. writeToParcel writes that int after the superclass data, and the parcel
 * constructor reads it back in the same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetSavedState extends ParcelableState {
    public static final Parcelable.Creator<SideSheetSavedState> CREATOR = new StateCreator((byte) 8);
    public final int sheetState;

    public SideSheetSavedState(SideSheetBehavior sideSheetBehavior) {
        super(AbsSavedState.EMPTY_STATE);
        this.sheetState = sideSheetBehavior.h;
    }

    public SideSheetSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        // The int must be read after the superclass data, matching the order used in
        // writeToParcel.
        this.sheetState = parcel.readInt();
    }

    @Override // unnamed.ParcelableState, android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(this.sheetState);
    }
}
