/*
 * Static pass-throughs to View.dispatchApplyWindowInsets and View.getStateDescription; the latter
 * needs API level 30 or higher.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class ViewCompatHelper {
    public static WindowInsets dispatchWindowInsets(View view, WindowInsets windowInsets) {
        return view.dispatchApplyWindowInsets(windowInsets);
    }

    public static CharSequence getStateDescriptionCompat(View view) {
        return view.getStateDescription();
    }
}
