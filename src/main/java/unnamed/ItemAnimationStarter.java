/*
 * Runnable that starts one batch of a TranslateItemAnimator's pending animations. Mode 0 reads the
 * list as move records and animates each holder's view back to zero translation. Any other mode
 * reads it as holders and fades each view to full alpha. Each holder is added to the animator's
 * tracking list before its animation starts. After the loop, the batch list is cleared and removed
 * from the animator's list of batches, so the animator no longer holds it.
 */
package unnamed;

import android.view.View;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;

public final class ItemAnimationStarter implements Runnable {
    public final byte mode;
    public final TranslateItemAnimator owner;
    public final ArrayList items;

    public ItemAnimationStarter(TranslateItemAnimator owner, ArrayList items, byte mode) {
        this.mode = mode;
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ArrayList moves = this.items;
                TranslateItemAnimator itemAnimator = this.owner;
                int moveCount = moves.size();
                for (int index = 0; index < moveCount; index++) {
                    zx moveInfo = (zx) moves.get(index);
                    nm1 holder = moveInfo.a;
                    int fromX = moveInfo.b;
                    int fromY = moveInfo.c;
                    int toX = moveInfo.d;
                    int toY = moveInfo.e;
                    itemAnimator.getClass();
                    View view = holder.g;
                    // Deltas are end minus start. For example, moving from x 10 to x 40 gives
                    // deltaX 30. An axis whose delta is 0, such as y 20 to y 20, gets no
                    // translation target, so its translation is left as it is.
                    int deltaX = toX - fromX;
                    int deltaY = toY - fromY;
                    if (deltaX != 0) {
                        view.animate().translationX(0.0f);
                    }
                    if (deltaY != 0) {
                        view.animate().translationY(0.0f);
                    }
                    ViewPropertyAnimator animate = view.animate();
                    // The holder is recorded in pendingDispatch before start, and both deltas are
                    // passed to the wx listener together with the animator, view and animator
                    // instance.
                    itemAnimator.pendingDispatch.add(holder);
                    animate.setDuration(itemAnimator.e).setListener(new wx(itemAnimator, holder, deltaX, view, deltaY, animate)).start();
                }
                moves.clear();
                itemAnimator.movesLists.remove(moves);
                return;
            default:
                ArrayList arrayList = this.items;
                TranslateItemAnimator itemAnimator2 = this.owner;
                int addCount = arrayList.size();
                for (int index = 0; index < addCount; index++) {
                    nm1 holder2 = (nm1) arrayList.get(index);
                    itemAnimator2.getClass();
                    View view2 = holder2.g;
                    ViewPropertyAnimator animate2 = view2.animate();
                    itemAnimator2.pendingAlphaHolders.add(holder2);
                    // Additions take their duration from the animator's c, while moves above use
                    // its e.
                    animate2.alpha(1.0f).setDuration(itemAnimator2.c).setListener(new vx(itemAnimator2, holder2, view2, animate2)).start();
                }
                // The batch is emptied before it is removed, so any other reference to this list
                // also sees it empty.
                arrayList.clear();
                itemAnimator2.additionsLists.remove(arrayList);
                return;
        }
    }
}
