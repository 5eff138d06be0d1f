package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class WindowInsetsHelper {
   public static InsetsHolder getRootInsetsCompat(View view) {
      WindowInsets rootInsets = view.getRootWindowInsets();
      // Root insets are null when the view is not attached to a window. Callers then get null.
      if (rootInsets == null) {
         return null;
      }
      InsetsHolder insets = InsetsHolder.wrap(null, rootInsets);
      WindowInsets2 impl = insets.mImpl;
      // The wrapper's implementation is linked to the wrapper and the root view before it is
      // returned.
      impl.attachCompat(insets);
      impl.attachRootView(view.getRootView());
      return insets;
   }

   public static void setScrollIndicatorsCompat(View view, int indicators, int mask) {
      view.setScrollIndicators(indicators, mask);
   }
}
