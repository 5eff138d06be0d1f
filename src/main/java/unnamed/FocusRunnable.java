package unnamed;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Posted by KeyboardFocusHelper: shows the soft keyboard for the view that has focus (kind 0).
 */
public final class FocusRunnable implements Runnable {
    public final View view;
    public final byte kind;

    public FocusRunnable(View view, byte kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public final void run() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.view.getContext().getSystemService("input_method");
        inputMethodManager.showSoftInput(this.view, 0);
    }
}
