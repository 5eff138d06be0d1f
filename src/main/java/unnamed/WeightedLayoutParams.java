/*
 * A LinearLayout.LayoutParams subtype with no behaviour of its own. Each constructor passes
 * straight to the matching superclass constructor: from a width and height, from XML attributes,
 * or by copying generic, margin or linear layout params.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class WeightedLayoutParams extends LinearLayout.LayoutParams {
    public WeightedLayoutParams(final int n, final int n2) {
        super(n, n2);
    }
    
    public WeightedLayoutParams(final Context context, final AttributeSet set) {
        super(context, set);
    }
    
    public WeightedLayoutParams(final ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
    }
    
    public WeightedLayoutParams(final ViewGroup.MarginLayoutParams marginLayoutParams) {
        super(marginLayoutParams);
    }
    
    public WeightedLayoutParams(final LinearLayout.LayoutParams layoutParams) {
        super(layoutParams);
    }
}
