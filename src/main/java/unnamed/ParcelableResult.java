/*
 * Parcelable result written in the SafeParcel layout: one header wraps four numbered fields, the
 * extras bundle, the items array, the int status and the payload, and CREATOR rebuilds the object.
 * Reader and writer must agree on these field numbers.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableResult extends ParcelableBase {
    public static final Parcelable.Creator<ParcelableResult> CREATOR = new ParcelableResultCreator((byte) 12);
    public Bundle extras;
    public ScopeType[] items;
    public ParcelableRef payload;
    public int status;

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int beginHeader = SafeParcelWriter.beginHeader(parcel, 20293);
        SafeParcelWriter.writeBundle(parcel, 1, this.extras);
        SafeParcelWriter.writeParcelableArray(parcel, 2, this.items, flags);
        int status = this.status;
        // The status int gets a hand-written field header with size 4 before its raw value.
        SafeParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(status);
        SafeParcelWriter.writeParcelable(parcel, 4, this.payload, flags);
        SafeParcelWriter.finishHeader(parcel, beginHeader);
    }
}
