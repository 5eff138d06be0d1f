/*
 * Carries a list of tag strings and a list of TagEntry objects through a Parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ParcelableTagList implements Parcelable {
   public static final Creator<ParcelableTagList> CREATOR = new TagListCreator((byte)4);
   public final ArrayList entries;
   public final ArrayList tags;

   /**
    * Reads tags before entries, the same order writeToParcel writes them, and swapping either side
    * would misread the parcel.
    */
   public ParcelableTagList(Parcel parcel) {
      this.tags = parcel.createStringArrayList();
      this.entries = parcel.createTypedArrayList(TagEntry.CREATOR);
   }

   public final int describeContents() {
      return 0;
   }

   public final void writeToParcel(Parcel parcel, int flags) {
      parcel.writeStringList(this.tags);
      parcel.writeTypedList(this.entries);
   }
}
