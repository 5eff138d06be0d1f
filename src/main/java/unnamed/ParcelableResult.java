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
        int beginHeader = SupportHelper.beginHeader(parcel, 20293);
        SupportHelper.writeBundle(parcel, 1, this.extras);
        SupportHelper.writeParcelableArray(parcel, 2, this.items, flags);
        int status = this.status;
        SupportHelper.writeHeader(parcel, 3, 4);
        parcel.writeInt(status);
        SupportHelper.writeParcelable(parcel, 4, this.payload, flags);
        SupportHelper.finishHeader(parcel, beginHeader);
    }
}
