/*
 * Plain record tying a view to a transition, its tag, captured values, animator and window id; it
 * has no behaviour of its own.
 */
package unnamed;

import android.animation.Animator;
import android.view.View;
import android.view.WindowId;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

public final class TransitionHolder {
   public View view;
   public Transition pendingState;
   public String tag;
   public TransitionValues state;
   public Animator animator;
   public WindowId windowId;
}
