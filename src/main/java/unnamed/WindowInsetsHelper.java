package unnamed;

import android.view.View;
import android.view.WindowInsets;

import androidx.core.view.WindowInsetsCompat;

public abstract class WindowInsetsHelper {
   public static WindowInsetsCompat getRootInsetsCompat(View view) {
      WindowInsets rootInsets = view.getRootWindowInsets();
      // Root insets are null when the view is not attached to a window. Callers then get null.
      if (rootInsets == null) {
         return null;
      }
      // The wrapper is linked to the root insets and the root view before it is returned.
      return WindowInsetsCompat.toWindowInsetsCompat(rootInsets, view);
   }

   public static void setScrollIndicatorsCompat(View view, int indicators, int mask) {
      view.setScrollIndicators(indicators, mask);
   }
}
