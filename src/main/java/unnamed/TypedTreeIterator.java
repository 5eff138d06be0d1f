package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Pre-order walk of the subtree under the start node that yields only instances of elementClass.
 * The start node itself is yielded first if it matches.
 */
public final class TypedTreeIterator implements Iterator {
    public final Class elementClass;
    public Context2 current;
    public Context2 root;
    public Context2 nextMatch;
    public Context2 successor;
    public Context2 previous;

    public TypedTreeIterator(Context2 start, Class interestedType) {
        this.elementClass = interestedType;
        if (interestedType.isInstance(start)) {
            this.nextMatch = (Context2) interestedType.cast(start);
        }
        this.current = start;
        this.previous = start;
        this.root = start;
        this.successor = start.parent();
    }

    public final void findNext() {
        // A pending match is kept, so repeated hasNext() calls do not skip nodes.
        if (this.nextMatch != null) return;

        // If the current node has lost its parent, for example after remove(), the walk resumes
        // from the node before it.
        if (this.successor != null && this.current.parentNode == null) {
            this.current = this.previous;
        }

        Context2 traverser = this.current;
        Context2 foundMatch = null;

        while (true) {
            Context2 nextTraverser;
            if (traverser.childCount() > 0) {
                nextTraverser = traverser.childAt(0);
            } else if (this.root == traverser) {
                nextTraverser = null;
            } else if (traverser.nextSibling() == null) { // no next sibling: climb to an ancestor below the root that has one
                do {
                    traverser = traverser.parent();
                    // Climbing up to the root, or past the top, means the subtree is exhausted.
                    if (traverser == null || this.root == traverser) {
                        this.nextMatch = foundMatch;
                        return;
                    }
                } while (traverser.nextSibling() == null);
                nextTraverser = traverser.nextSibling();
            } else { // go to next sibling
                nextTraverser = traverser.nextSibling();
            }

            if (nextTraverser == null) {
                break;
            }

            // Check if the class matches
            if (this.elementClass.isInstance(nextTraverser)) {
                foundMatch = (Context2) this.elementClass.cast(nextTraverser);
                break;
            }

            // Continue traversal
            traverser = nextTraverser;
        }

        this.nextMatch = foundMatch;
    }

    @Override
    public final Context2 next() {
        this.findNext();
        if (this.nextMatch == null) {
            throw new NoSuchElementException();
        }

        this.previous = this.current;
        this.current = this.nextMatch;
        this.successor = this.nextMatch.parent();
        Context2 result = this.nextMatch;
        // Clearing the match makes the next hasNext() or next() search onward from the returned
        // node.
        this.nextMatch = null;
        return result;
    }

    @Override
    public final boolean hasNext() {
        this.findNext();
        return this.nextMatch != null;
    }

    @Override
    public final void remove() {
        this.current.remove();
    }
}
