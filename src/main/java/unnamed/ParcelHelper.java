package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class ParcelHelper {

    /**
     * Reads a nullable Bundle from a parcel. The value is preceded by an int flag indicating whether the object
     * was present. If the value was present, it is followed by the object encoded in the parcel.
     */
    public static Parcelable readNullable(Parcel p) {
        Parcelable.Creator<Bundle> c = Bundle.CREATOR;
        // A flag of 0 means null. Any other value means a Bundle follows in the parcel.
        return p.readInt() == NULL_FLAG ? null : c.createFromParcel(p);
    }

    public static final int NULL_FLAG = 0;

    static {
        ParcelHelper.class.getClassLoader();
    }

}
