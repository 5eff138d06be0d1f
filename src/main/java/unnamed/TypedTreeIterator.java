/*
 * Walks a jsoup subtree depth-first in document order, starting at and including the start node,
 * and yields only nodes of the requested class. hasNext and next both call findNext, which caches
 * the next match in nextMatch, so repeated hasNext calls don't move the walk. next records the
 * last two yielded nodes, so after remove() detaches the current node the walk resumes from the
 * previous one.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jsoup.nodes.Node;

public final class TypedTreeIterator implements Iterator {
    public final Class elementClass;
    public Node current;
    public Node root;
    public Node nextMatch;
    public Node successor;
    public Node previous;

    public TypedTreeIterator(Node start, Class interestedType) {
        this.elementClass = interestedType;
        if (interestedType.isInstance(start)) {
            this.nextMatch = (Node) interestedType.cast(start);
        }
        this.current = start;
        this.previous = start;
        this.root = start;
        // Holds the parent of the node last yielded. findNext uses it to tell a removed node from
        // one that never had a parent.
        this.successor = start.parent();
    }

    public final void findNext() {
        // A cached match is kept, so the walk advances only after next consumes it.
        if (this.nextMatch != null) return;

        // current was detached by remove() and its position is lost, so the walk resumes from the
        // node yielded before it.
        if (this.successor != null && this.current.parentNode() == null) {
            this.current = this.previous;
        }

        Node traverser = this.current;
        Node foundMatch = null;

        while (true) {
            Node nextTraverser;
            // Visit order is first child, then next sibling, else the next sibling of the nearest
            // ancestor below root. For example, root A holding B (with child C) and then D yields
            // A, B, C, D.
            if (traverser.childNodeSize() > 0) {
                nextTraverser = traverser.childNode(0);
            } else if (this.root == traverser) {
                nextTraverser = null;
            } else if (traverser.nextSibling() == null) { // no next sibling: climb to an ancestor below the root that has one
                do {
                    traverser = traverser.parent();
                    // Reaching the root or a node with no parent means the subtree is exhausted,
                    // and the walk ends with no match.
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
                foundMatch = (Node) this.elementClass.cast(nextTraverser);
                break;
            }

            // Continue traversal
            traverser = nextTraverser;
        }

        this.nextMatch = foundMatch;
    }

    @Override
    public final Node next() {
        this.findNext();
        if (this.nextMatch == null) {
            throw new NoSuchElementException();
        }

        this.previous = this.current;
        this.current = this.nextMatch;
        this.successor = this.nextMatch.parent();
        Node result = this.nextMatch;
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
        // Detaches the node last returned by next without advancing. The following findNext
        // restarts from the node yielded before it.
        this.current.remove();
    }
}
