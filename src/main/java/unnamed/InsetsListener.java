package unnamed;

import android.view.View;

/**
 * Receives a view's window insets and returns the insets to continue with.
 */
public interface InsetsListener {
    WindowInsetsData onApplyWindowInsets(View view, WindowInsetsData insets);
}
