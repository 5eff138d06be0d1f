/*
 * Tracks RecyclerView item changes in pending lists and then settles them without starting any
 * animation. animateMove and animateChange offset views so they stay where they were on screen and
 * queue the work. runPendingAnimations and endAnimation then reset translation or alpha and report
 * holders through dispatchFinished. endAnimation removes one holder from every list,
 * resetAnimation routes through it before a new offset is applied, and isRunning stays true while
 * any of the eleven holder lists is non-empty.
 */
package unnamed;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.ArrayList;
import androidx.recyclerview.widget.RecyclerView;

public final class TranslateItemAnimator extends ItemAnimatorBase {
    public boolean hasPendingChanges;
    /**
     * Per-holder work queued since the last runPendingAnimations: animateMove adds to pendingMoves
     * and animateChange adds to pendingChanges, and runPendingAnimations empties all four.
     */
    public ArrayList<RecyclerView.ViewHolder> pendingRemoves = new ArrayList<>();
    public ArrayList<RecyclerView.ViewHolder> pendingAdds = new ArrayList<>();
    public ArrayList<MoveInfo> pendingMoves = new ArrayList<>();
    public ArrayList<ChangeInfo> pendingChanges = new ArrayList<>();
    /**
     * Lists of batches; an inner list is dropped once endAnimation or runPendingAnimations removes
     * its last entry.
     */
    public ArrayList<ArrayList<RecyclerView.ViewHolder>> additionsLists = new ArrayList<>();
    public ArrayList<ArrayList<MoveInfo>> movesLists = new ArrayList<>();
    public ArrayList<ArrayList<ChangeInfo>> changesLists = new ArrayList<>();

    /**
     * Holders whose view animations cancelAll stops; endAnimation removes a holder from each of
     * these four lists.
     */
    public ArrayList<RecyclerView.ViewHolder> pendingRemoveHolders = new ArrayList<>();
    public ArrayList<RecyclerView.ViewHolder> pendingDispatch = new ArrayList<>();
    public ArrayList<RecyclerView.ViewHolder> pendingAlphaHolders = new ArrayList<>();
    public ArrayList<RecyclerView.ViewHolder> pendingChangeHolders = new ArrayList<>();

    @Override
    public final boolean isRunning() {
        // Checks all eleven lists but not pendingFinished, so a single queued move or a leftover
        // batch keeps this true.
        return !pendingRemoves.isEmpty() ||
                !pendingChanges.isEmpty() ||
                !pendingMoves.isEmpty() ||
                !pendingAdds.isEmpty() ||
                !pendingDispatch.isEmpty() ||
                !pendingRemoveHolders.isEmpty() ||
                !pendingAlphaHolders.isEmpty() ||
                !pendingChangeHolders.isEmpty() ||
                !movesLists.isEmpty() ||
                !additionsLists.isEmpty() ||
                !changesLists.isEmpty();
    }

    /**
     * Finishes one holder at once. Its view's property animation is cancelled, and every queued
     * move, change, add or remove naming it is removed, with translation reset to 0 or alpha to 1
     * and dispatchFinished called. Loops run backwards so that removing by index does not skip
     * entries.
     */
    @Override
    public final void endAnimation(RecyclerView.ViewHolder item) {
        ArrayList<ArrayList<RecyclerView.ViewHolder>> additionsList = additionsLists;
        ArrayList<ArrayList<MoveInfo>> movesList = movesLists;
        ArrayList<ArrayList<ChangeInfo>> changesList = changesLists;
        View view = item.itemView;
        view.animate().cancel();
        ArrayList<MoveInfo> pendingMoves = this.pendingMoves;
        for(int i = pendingMoves.size() - 1; i >= 0; i--) {
            MoveInfo moveInfo = pendingMoves.get(i);
            if (moveInfo.holder == item) {
                view.setTranslationY(0.0F);
                view.setTranslationX(0.0F);
                dispatchFinished(item);
                pendingMoves.remove(i);
            }
        }
        ArrayList<ChangeInfo> pendingChanges = this.pendingChanges;
        // Clears the holder from each change it belongs to; a ChangeInfo is dropped only once both
        // its old and new holders are cleared.
        endChangeAnimation(pendingChanges, item);
        if (pendingAdds.remove(item)) {
            view.setAlpha(1.0F);
            dispatchFinished(item);
        }
        if (pendingRemoves.remove(item)) {
            view.setAlpha(1.0F);
            dispatchFinished(item);
        }

        for(int i = changesList.size() - 1; i >= 0; i--) {
            ArrayList<ChangeInfo> changes = changesList.get(i);
            endChangeAnimation(changes, item);
            if (changes.isEmpty()) {
                changesList.remove(i);
            }
        }

        for(int i = movesList.size() - 1; i >= 0; i--) {
            ArrayList<MoveInfo> moves = movesList.get(i);
            // Only the first matching move in each batch is ended, and the batch is then dropped
            // if that left it empty.
            for (int j = moves.size() - 1; j >= 0; j--) {
                MoveInfo moveInfo = moves.get(j);
                if (moveInfo.holder == item) {
                    view.setTranslationY(0.0F);
                    view.setTranslationX(0.0F);
                    dispatchFinished(item);
                    moves.remove(j);
                    if (moves.isEmpty()) {
                        movesList.remove(i);
                    }
                    break;
                }
            }
        }

        for (int i = additionsList.size() - 1; i >= 0; i--) {
            ArrayList<RecyclerView.ViewHolder> additions = additionsList.get(i);
            if (additions.remove(item)) {
                view.setAlpha(1.0F);
                dispatchFinished(item);
                if (additions.isEmpty()) {
                    additionsList.remove(i);
                }
            }
        }

        // These lists only lose the holder; no dispatch is made for them.
        pendingRemoveHolders.remove(item);
        pendingAlphaHolders.remove(item);
        pendingChangeHolders.remove(item);
        pendingDispatch.remove(item);
        dispatchFinishedWhenDone();
    }

    /**
     * Nothing is animated. Queued moves return to translation 0, adds are reported as they are,
     * removes get alpha 1, and both sides of each change are cleared, each followed by
     * dispatchFinished. The staged batches and holder lists are flushed only if isRunning still
     * reports work.
     */
    @Override
    public final void runPendingAnimations() {
        ArrayList<ChangeInfo> pendingChanges = this.pendingChanges;
        ArrayList<ArrayList<ChangeInfo>> changesList = this.changesLists;
        ArrayList<ArrayList<RecyclerView.ViewHolder>> additionsList = this.additionsLists;
        ArrayList<ArrayList<MoveInfo>> movesList = this.movesLists;
        ArrayList<RecyclerView.ViewHolder> pendingRemoves = this.pendingRemoves;
        ArrayList<RecyclerView.ViewHolder> pendingAdds = this.pendingAdds;
        ArrayList<MoveInfo> pendingMoves = this.pendingMoves;
        for(int i = pendingMoves.size() - 1; i >= 0; i--) {
            MoveInfo moveInfo = pendingMoves.get(i);
            RecyclerView.ViewHolder item = moveInfo.holder;
            View view = item.itemView;
            view.setTranslationY(0.0F);
            view.setTranslationX(0.0F);
            dispatchFinished(item);
            pendingMoves.remove(i);
        }

        for(int i = pendingAdds.size() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder item = pendingAdds.get(i);
            dispatchFinished(item);
            pendingAdds.remove(i);
        }

        for(int i = pendingRemoves.size() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder item = pendingRemoves.get(i);
            item.itemView.setAlpha(1.0F);
            dispatchFinished(item);
            pendingRemoves.remove(i);
        }

        for(int i = pendingChanges.size() - 1; i >= 0; i--) {
            ChangeInfo changeInfo = pendingChanges.get(i);
            RecyclerView.ViewHolder oldHolder = changeInfo.oldHolder;
            // Only non-null sides are cleared, and clearChangeHolder also resets alpha and
            // translation and dispatches for that holder. The whole list is emptied afterwards,
            // including entries whose sides were both already null.
            if (oldHolder != null) clearChangeHolder(changeInfo, oldHolder);
            RecyclerView.ViewHolder newHolder = changeInfo.newHolder;
            if (newHolder != null) clearChangeHolder(changeInfo, newHolder);
        }

        pendingChanges.clear();
        if (!this.isRunning()) {
            return;
        } else {
            for(int i = movesList.size() - 1; i >= 0; i--) {
                ArrayList<MoveInfo> moveInfos = movesList.get(i);

                for(int j = moveInfos.size() - 1; j >= 0; j--) {
                    MoveInfo moveInfo = moveInfos.get(j);
                    RecyclerView.ViewHolder item = moveInfo.holder;
                    View view = item.itemView;
                    view.setTranslationY(0.0F);
                    view.setTranslationX(0.0F);
                    dispatchFinished(item);
                    moveInfos.remove(j);
                    if (moveInfos.isEmpty()) {
                        // Removal is by object, so the emptied batch is found regardless of the
                        // outer index.
                        movesList.remove(moveInfos);
                    }
                }
            }

            for(int i = additionsList.size() - 1; i >= 0; i--) {
                ArrayList<RecyclerView.ViewHolder> bvh = additionsList.get(i);

                for(int j = bvh.size() - 1; j >= 0; j--) {
                    RecyclerView.ViewHolder item = bvh.get(j);
                    View view = item.itemView;
                    view.setAlpha(1.0F);
                    dispatchFinished(item);
                    bvh.remove(j);
                    if (bvh.isEmpty()) {
                        additionsList.remove(bvh);
                    }
                }
            }

            for (int i = changesList.size() - 1; i >= 0; i--) {
                ArrayList<ChangeInfo> changes = changesList.get(i);

                for(int j = changes.size() - 1; j >= 0; j--) {
                    ChangeInfo changeInfo = changes.get(j);
                    RecyclerView.ViewHolder oldHolder = changeInfo.oldHolder;
                    if (oldHolder != null) clearChangeHolder(changeInfo, oldHolder);
                    RecyclerView.ViewHolder newHolder = changeInfo.newHolder;
                    if (newHolder != null) clearChangeHolder(changeInfo, newHolder);
                    changes.remove(j);
                    if (changes.isEmpty()) {
                        changesList.remove(changes);
                    }
                }
            }

            // These lists are only cancelled, not emptied, so their holders still count toward
            // isRunning.
            cancelAll(pendingRemoveHolders);
            cancelAll(pendingDispatch);
            cancelAll(pendingAlphaHolders);
            cancelAll(pendingChangeHolders);
            ArrayList animators = this.pendingFinished;
            if (animators.size() > 0) {
                throw StringFormat2.createError(0, animators);
            } else {
                animators.clear();
            }
        }
    }

    /**
     * Cancels the ViewPropertyAnimator of each holder's view, walking the list backwards; the list
     * itself is left unchanged.
     */
    public static void cancelAll(ArrayList<RecyclerView.ViewHolder> boxes) {
        for(int i = boxes.size() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder holder = boxes.get(i);
            View view = holder.itemView;
            view.animate().cancel();

        }
    }

    /**
     * Two cases: the same holder before and after is handed to animateMove, while distinct holders
     * queue a ChangeInfo. The target is the pre-layout position when newHolder is removed, and the
     * post-layout one otherwise.
     */
    @Override
    public final boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, PositionInfo preInfo, PositionInfo postInfo) {
        int fromX = preInfo.left;
        int fromY = preInfo.top;
        int toX;
        int toY;
        if (newHolder.isRemoved()) {
            toX = preInfo.left;
            toY = preInfo.top;
        } else {
            toX = postInfo.left;
            toY = postInfo.top;
        }

        if (oldHolder == newHolder) {
            return animateMove(oldHolder, fromX, fromY, toX, toY);
        } else {
            // resetAnimation ends any queued work for the old view, which can reset its
            // translation to 0 and alpha to 1, so the values read first are written back to keep
            // it where it is on screen.
            View view = oldHolder.itemView;
            float prevTranslationX = view.getTranslationX();
            float prevTranslationY = view.getTranslationY();
            float prevAlpha = view.getAlpha();
            resetAnimation(oldHolder);
            view.setTranslationX(prevTranslationX);
            view.setTranslationY(prevTranslationY);
            view.setAlpha(prevAlpha);
            view = newHolder.itemView;
            resetAnimation(newHolder);
            // The new view is offset back by the move minus the old view's offset and starts
            // invisible; for example, fromX 10, toX 40 and an old translation of 5 give -((int)(30
            // - 5)) = -25.
            view.setTranslationX(-((int)((float)(toX - fromX) - prevTranslationX)));
            view.setTranslationY(-((int)((float)(toY - fromY) - prevTranslationY)));
            view.setAlpha(0.0F);
            ArrayList<ChangeInfo> changes = this.pendingChanges;
            ChangeInfo changeInfo = new ChangeInfo();
            changeInfo.oldHolder = oldHolder;
            changeInfo.newHolder = newHolder;
            changeInfo.fromX = fromX;
            changeInfo.fromY = fromY;
            changeInfo.toX = toX;
            changeInfo.toY = toY;
            changes.add(changeInfo);
            return true;
        }
    }

    /**
     * The starting point includes the view's current translation, read before resetAnimation can
     * clear it. For example, x 100 with translation -20 starts at 80, and toX 120 then gives
     * deltaX 40 and translation -40, so the view stays visually at 80. With no offset on either
     * axis the holder is reported finished at once and false is returned; otherwise a MoveInfo is
     * queued and true is returned.
     */
    public final boolean animateMove(RecyclerView.ViewHolder holder, int x, int y, int toX, int toY) {
        View view = holder.itemView;
        x += (int) view.getTranslationX();
        y += (int) holder.itemView.getTranslationY();
        this.resetAnimation(holder);
        int deltaX = toX - x;
        int deltaY = toY - y;
        if (deltaX == 0 && deltaY == 0) {
            this.dispatchFinished(holder);
            return false;
        } else {
            if (deltaX != 0) view.setTranslationX(-deltaX);

            if (deltaY != 0) view.setTranslationY(-deltaY);

            ArrayList<MoveInfo> pendingMoves = this.pendingMoves;
            MoveInfo moveInfo = new MoveInfo();
            moveInfo.holder = holder;
            moveInfo.fromX = x;
            moveInfo.fromY = y;
            moveInfo.toX = toX;
            moveInfo.toY = toY;
            pendingMoves.add(moveInfo);
            return true;
        }
    }

    /**
     * Shared by all instances, and filled lazily with the default interpolator of a fresh
     * ValueAnimator.
     */
    public static TimeInterpolator sInterpolator;

    /**
     * Applies the shared interpolator to the view's property animator, then ends all queued work
     * for the holder through endAnimation.
     */
    public final void resetAnimation(RecyclerView.ViewHolder holder) {
        if (sInterpolator == null) {
            ValueAnimator valueAnimator = new ValueAnimator();
            sInterpolator = valueAnimator.getInterpolator();
        }
        holder.itemView.animate().setInterpolator(sInterpolator);
        this.endAnimation(holder);
    }


    /**
     * Acts only once isRunning reports every holder list empty, and then inspects pendingFinished.
     */
    public final void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            ArrayList animators = this.pendingFinished;
            if (animators.size() > 0) {
                throw StringFormat2.createError(0, animators);
            } else {
                animators.clear();
            }
        }
    }

    /**
     * Backwards scan over one change list. An entry is removed only when this call cleared a side
     * and both sides are now null, so a change whose other holder is still pending stays queued.
     */
    public final void endChangeAnimation(ArrayList<ChangeInfo> pendingChanges, RecyclerView.ViewHolder holder) {
        for(int i = pendingChanges.size() - 1; i >= 0; i--) {
            ChangeInfo changeInfo = pendingChanges.get(i);
            if (this.clearChangeHolder(changeInfo, holder) && changeInfo.oldHolder == null && changeInfo.newHolder == null) {
                pendingChanges.remove(changeInfo);
            }
        }
    }

        /**
         * newHolder is matched before oldHolder, so one call clears at most one side. When neither
         * side is the holder, false is returned and the view is untouched; otherwise the view gets
         * alpha 1 and zero translation, and dispatchFinished is called.
         */
        public final boolean clearChangeHolder(ChangeInfo changeInfo, RecyclerView.ViewHolder holder) {
        if (changeInfo.newHolder == holder) changeInfo.newHolder = null;
        else if (changeInfo.oldHolder == holder) changeInfo.oldHolder = null;
        else return false;

        View item = holder.itemView;
        View view = holder.itemView;
        item.setAlpha(1.0F);
        view.setTranslationX(0.0F);
        view.setTranslationY(0.0F);
        dispatchFinished(holder);
        return true;
    }
}
