/*
 * Extends LayoutCallback with layoutChild, which takes a view, several ints and an int array.
 */
package unnamed;

import android.view.View;

public interface LayoutListener extends LayoutCallback {
    void layoutChild(View view, int state, int index, int left, int top, int right, int[] bottom);
}
