package unnamed;

import android.animation.Animator;
import android.view.View;
import android.view.WindowId;

/**
 * A plain mutable record: every field stays null until assigned.
 */
public final class TransitionHolder {
   public View view;
   public mc2 pendingState;
   public String tag;
   public uc2 state;
   public Animator animator;
   public WindowId windowId;
}
