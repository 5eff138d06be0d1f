/*
 * Starts a pending scene transition on its root just before the next draw, or tidies up if the
 * root leaves the window first. onPreDraw unregisters both listeners and goes on only if the root
 * was still in TransitionRunner.pendingRoots. It then records the transition among the root's
 * running ones, captures values and pairs start and end view states. Last, it cancels animators
 * whose targets changed and creates and runs new ones. onViewDetachedFromWindow unregisters, drops
 * the pending entry, resumes the root's running transitions and clears the transition's captured
 * values.
 */
package unnamed;

import android.animation.Animator;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowId;

import java.util.ArrayList;
import java.util.Iterator;

public final class TransitionStarter implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
    /**
     * The transition to run and the root it animates; both must be set before either callback
     * fires.
     */
    public SceneTransition transition;
    public ViewGroup sceneRoot;

    @Override
    public final boolean onPreDraw() {
        final SceneTransition transition = this.transition;
        final ViewGroup sceneRoot = this.sceneRoot;
        // Both listeners are removed first, so this start runs once and not again on later frames.
        sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
        sceneRoot.removeOnAttachStateChangeListener(this);
        // A false result means the root is no longer pending, so nothing starts and the frame
        // draws as normal.
        if (!TransitionRunner.pendingRoots.remove(sceneRoot)) {
            return true;
        }
        IndexedMap runningTransitions = TransitionRunner.runningTransitions();
        // The root's list of running transitions. It is created on first use, and a non-empty list
        // is copied so those earlier transitions can be resumed after this capture.
        ArrayList currentTransitions = (ArrayList) runningTransitions.get(sceneRoot);
        ArrayList previousRunningTransitions;
        if (currentTransitions == null) {
            currentTransitions = new ArrayList();
            runningTransitions.put(sceneRoot, currentTransitions);
            previousRunningTransitions = null;
        } else if (currentTransitions.size() > 0) {
            previousRunningTransitions = new ArrayList(currentTransitions);
        } else {
            previousRunningTransitions = null;
        }
        currentTransitions.add(transition);
        transition.addListener(new RunningTransitionCleanup(this, runningTransitions));
        // Values are captured before the earlier transitions on this root are resumed below.
        transition.captureValues(sceneRoot, false);
        if (previousRunningTransitions != null) {
            Iterator iterator = previousRunningTransitions.iterator();

            while (iterator.hasNext()) {
                SceneTransition previous = (SceneTransition) iterator.next();
                previous.resume(sceneRoot);
            }
        }

        // Both lists start empty for this run and always grow together, so index i pairs one start
        // state with one end state, and either of the two may be null.
        transition.startValuesList = new ArrayList();
        transition.endValuesList = new ArrayList();
        FeedHolder startValues = transition.startValues;
        FeedHolder endValues = transition.endValues;
        // Working copies of the view-keyed maps, so matching can remove entries without touching
        // the captured values.
        IndexedMapBase unmatchedStart = new IndexedMap((IndexedMap) startValues.first);
        IndexedMapBase unmatchedEnd = new IndexedMap((IndexedMap) endValues.first);
        int orderIndex = 0;

        // Pair start and end states in the order given by the transition's match order
        while (true) {
            int[] matchOrder = transition.matchOrder;
            if (orderIndex >= matchOrder.length) {
                break;
            }

            // Algorithm 1 pairs the same view object. Algorithms 2, 3 and 4 pair views that share
            // a key in the fourth, second and third captured maps. Each successful pair is removed
            // from both unmatched maps, so later algorithms cannot pair it again.
            int algorithm = matchOrder[orderIndex];
            switch (algorithm) {
                case 1:
                    // Runs backwards because removeAt shifts later entries down.
                    for (int i = unmatchedStart.size - 1; i >= 0; --i) {
                        View startView = (View) unmatchedStart.keyAt(i);
                        if (startView != null && transition.isValidTarget(startView)) {
                            ViewState endState = (ViewState) unmatchedEnd.remove(startView);
                            if (endState != null && transition.isValidTarget(endState.view)) {
                                ViewState startState = (ViewState) unmatchedStart.removeAt(i);
                                transition.startValuesList.add(startState);
                                transition.endValuesList.add(endState);
                            }
                        }
                    }
                    break;
                case 2: {
                    IndexedMapBase startNames = (IndexedMap) startValues.fourth;
                    IndexedMapBase endNames = (IndexedMap) endValues.fourth;
                    int count = startNames.size;

                    for (int i = 0; i < count; ++i) {
                        View startView = (View) startNames.valueAt(i);
                        if (startView != null && transition.isValidTarget(startView)) {
                            View endView = (View) endNames.get(startNames.keyAt(i));
                            if (endView != null && transition.isValidTarget(endView)) {
                                ViewState startState = (ViewState) unmatchedStart.get(startView);
                                ViewState endState = (ViewState) unmatchedEnd.get(endView);
                                // Both states must still be unmatched; a view already paired by an
                                // earlier algorithm is skipped.
                                if (startState != null && endState != null) {
                                    transition.startValuesList.add(startState);
                                    transition.endValuesList.add(endState);
                                    unmatchedStart.remove(startView);
                                    unmatchedEnd.remove(endView);
                                }
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    SparseArray startIds = (SparseArray) startValues.second;
                    SparseArray endIds = (SparseArray) endValues.second;
                    int count = startIds.size();

                    for (int i = 0; i < count; ++i) {
                        View startView = (View) startIds.valueAt(i);
                        if (startView != null && transition.isValidTarget(startView)) {
                            View endView = (View) endIds.get(startIds.keyAt(i));
                            if (endView != null && transition.isValidTarget(endView)) {
                                ViewState startState = (ViewState) unmatchedStart.get(startView);
                                ViewState endState = (ViewState) unmatchedEnd.get(endView);
                                if (startState != null && endState != null) {
                                    transition.startValuesList.add(startState);
                                    transition.endValuesList.add(endState);
                                    unmatchedStart.remove(startView);
                                    unmatchedEnd.remove(endView);
                                }
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    LongKeyedArray startItemIds = (LongKeyedArray) startValues.third;
                    LongKeyedArray endItemIds = (LongKeyedArray) endValues.third;
                    int count = startItemIds.count();

                    for (int i = 0; i < count; ++i) {
                        View startView = (View) startItemIds.valueAt(i);
                        if (startView != null && transition.isValidTarget(startView)) {
                            View endView = (View) endItemIds.get(startItemIds.keyAt(i));
                            if (endView != null && transition.isValidTarget(endView)) {
                                ViewState startState = (ViewState) unmatchedStart.get(startView);
                                ViewState endState = (ViewState) unmatchedEnd.get(endView);
                                if (startState != null && endState != null) {
                                    transition.startValuesList.add(startState);
                                    transition.endValuesList.add(endState);
                                    unmatchedStart.remove(startView);
                                    unmatchedEnd.remove(endView);
                                }
                            }
                        }
                    }
                    break;
                }
                // Algorithm numbers outside 1 to 4 are ignored.
                default:
            }

            ++orderIndex;
        }

        // Leftover states are added with null on the other side, so the two lists keep equal
        // length: unmatched starts first, then unmatched ends.
        for (int i = 0; i < unmatchedStart.size; ++i) {
            ViewState startState = (ViewState) unmatchedStart.valueAt(i);
            if (transition.isValidTarget(startState.view)) {
                transition.startValuesList.add(startState);
                transition.endValuesList.add((ViewState) null);
            }
        }

        for (int i = 0; i < unmatchedEnd.size; ++i) {
            ViewState endState = (ViewState) unmatchedEnd.valueAt(i);
            if (transition.isValidTarget(endState.view)) {
                transition.endValuesList.add(endState);
                transition.startValuesList.add((ViewState) null);
            }
        }

        // Checks every running animator in this window whose view appears in the new capture. If
        // the animator's own transition finds that its old values differ from the new end state,
        // the animator is cancelled when started, or otherwise just removed from the map.
        IndexedMapBase runningAnimators = SceneTransition.runningAnimators();
        int animatorCount = runningAnimators.size;
        WindowId windowId = sceneRoot.getWindowId();

        // Runs backwards because remove can shrink the map during the loop.
        for (int i = animatorCount - 1; i >= 0; --i) {
            Animator animator = (Animator) runningAnimators.keyAt(i);
            if (animator != null) {
                AnimationRecord info = (AnimationRecord) runningAnimators.get(animator);
                if (info != null) {
                    SceneTransition animatingTransition = info.pendingState;
                    View animatingView = info.view;
                    // Only animators whose view is in the same window as the scene root are
                    // considered.
                    if (animatingView != null && windowId.equals(info.windowId)) {
                        ViewState oldValues = info.state;
                        ViewState startState = transition.getTransitionValues(animatingView, true);
                        ViewState endState = transition.getMatchedTransitionValues(animatingView, true);
                        // When neither lookup finds the view, the captured end map is searched
                        // directly as a fallback.
                        if (startState == null && endState == null) {
                            endState = (ViewState) ((IndexedMap) transition.endValues.first).get(animatingView);
                        }

                        if (startState != null || endState != null) {
                            if (animatingTransition.isTransitionRequired(oldValues, endState)) {
                                animatingTransition.getRootTransition();
                                if (animator.isRunning() || animator.isStarted()) {
                                    animator.cancel();
                                } else {
                                    runningAnimators.remove(animator);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Animators are built from the paired lists and the full captures, then started.
        transition.createAnimators(sceneRoot, transition.startValues, transition.endValues, transition.startValuesList, transition.endValuesList);
        transition.runAnimators();
        // Returning true lets the current frame draw.
        return true;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {

    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        View sceneRoot = this.sceneRoot;
        sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
        sceneRoot.removeOnAttachStateChangeListener(this);
        TransitionRunner.pendingRoots.remove(sceneRoot);
        ArrayList runningTransitions = (ArrayList) TransitionRunner.runningTransitions().get(sceneRoot);
        // resume is called on each transition still listed for this root.
        if (runningTransitions != null && runningTransitions.size() > 0) {
            Iterator iterator = runningTransitions.iterator();

            while (iterator.hasNext()) {
                SceneTransition running = (SceneTransition) iterator.next();
                running.resume(sceneRoot);
            }
        }

        // Captured values are cleared, since this transition is not started from this root.
        transition.clearValues(true);
    }
}
