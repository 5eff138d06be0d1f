/*
 * Moves focus to a view and posts a FocusRunnable to it, or hides the soft keyboard for the view's
 * window; a null view makes both methods do nothing.
 */
package unnamed;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardFocusHelper {
   public final View view;

   public KeyboardFocusHelper(View view) {
      this.view = view;
   }

   public void focusAndShowKeyboard() {
      if (this.view != null) {
         View focusedView;
         // A view that is not a text editor keeps whatever already has focus, falling back to the
         // content root. The runnable is posted only when the chosen view has window focus.
         if (!this.view.isInEditMode() && !this.view.onCheckIsTextEditor()) {
            focusedView = this.view.getRootView().findFocus();
         } else {
            this.view.requestFocus();
            focusedView = this.view;
         }
         if (focusedView == null) {
            focusedView = this.view.getRootView().findViewById(android.R.id.content);
         }
         if (focusedView != null && focusedView.hasWindowFocus()) {
            focusedView.post(new FocusRunnable(focusedView, (byte)0));
         }
      }
   }

   public void hideKeyboard() {
      if (this.view != null) {
         InputMethodManager inputMethodManager = (InputMethodManager)this.view.getContext().getSystemService("input_method");
         inputMethodManager.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
      }
   }
}
