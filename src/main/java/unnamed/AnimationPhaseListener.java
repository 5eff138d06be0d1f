/*
 * Animator listener that reports a panel's animation phases to its PanelController: the start of
 * an animation always moves it to state 3, and the end moves it to state 1 when mode is 0 or to
 * state 2 for any other mode. After the end state is set, a runnable the controller flagged as
 * pending is posted on the holder view and the flag is cleared, so it runs after the animation has
 * finished.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class AnimationPhaseListener
extends AnimatorListenerAdapter {
    public final PanelController owner;
    public final ControllerHolder view;
    /**
     * Picks the end state: 0 gives state 1, every other value gives state 2. The start callback
     * ignores it.
     */
    public final byte mode;

    public AnimationPhaseListener(PanelController panelController, ControllerHolder controllerHolder, byte by) {
        this.mode = by;
        this.owner = panelController;
        this.view = controllerHolder;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        byte by = this.mode;
        View view = this.view;
        PanelController panelController = this.owner;
        switch (by) {
            default: {
                panelController.setState(2);
                // The flag is cleared only after posting, so one setting of postPending leads to
                // one post, and a later animation end posts nothing unless the flag is set again.
                if (!panelController.postPending) return;
                view.post(panelController.postRunnable);
                panelController.postPending = false;
                return;
            }
            case 1: {
                panelController.setState(2);
                if (!panelController.postPending) return;
                view.post(panelController.postRunnable);
                panelController.postPending = false;
                return;
            }
            case 0: 
        }
        panelController.setState(1);
        if (!panelController.postPending) return;
        view.post(panelController.postRunnable);
        panelController.postPending = false;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        byte by = this.mode;
        PanelController panelController = this.owner;
        switch (by) {
            default: {
                panelController.setState(3);
                return;
            }
            case 1: {
                panelController.setState(3);
                return;
            }
            case 0: 
        }
        panelController.setState(3);
    }
}
