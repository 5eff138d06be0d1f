/*
 * Value wrapper around a platform DisplayCutout whose equality, hash code and string form all
 * follow the wrapped cutout.
 */
package unnamed;

import android.view.DisplayCutout;

public final class DisplayCutoutCompat {
   public final DisplayCutout cutout;

   public DisplayCutoutCompat(DisplayCutout displayCutout) {
      this.cutout = displayCutout;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj == null) {
         return false;
      } else if (DisplayCutoutCompat.class != obj.getClass()) {
         return false;
      } else {
         DisplayCutout cutout = this.cutout;
         DisplayCutout otherCutout = ((DisplayCutoutCompat) obj).cutout;
         // The wrapped cutout must be non-null, because equals and hashCode dereference it
         // directly.
         return cutout.equals(otherCutout);
      }
   }

   @Override
   public int hashCode() {
      DisplayCutout cutout = this.cutout;
      return cutout.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("DisplayCutoutCompat{");
      sb.append(this.cutout);
      sb.append("}");
      return sb.toString();
   }
}
