/*
 * Abstract horizontal scroll view that also receives adapter selection events; it passes a null
 * context to its superclass.
 */
package unnamed;

import android.widget.AdapterView;
import android.widget.HorizontalScrollView;

public abstract class SpinnerScrollView extends HorizontalScrollView implements AdapterView.OnItemSelectedListener {
    protected SpinnerScrollView() {
        super(null);
    }
}
