/*
 * An immutable set holding one non-null element. Size is always 1; membership, hash code and
 * string form all come from that element. Iteration and list conversion wrap the element in
 * single-element helpers.
 */
package unnamed;

import java.util.Iterator;

public final class SingletonImmutableSet extends ImmutableSet {
    public final transient Object element;

    public SingletonImmutableSet(Object obj) {
        // getClass throws a NullPointerException for null, so the set never holds null.
        obj.getClass();
        this.element = obj;
    }

    @Override
    public final AbstractIteratorBase createIterator() {
        return new SingletonIterator(this.element);
    }

    @Override
    public final ImmutableListFactory asImmutableList() {
        return ImmutableListFactory.of(this.element);
    }

    @Override
    public final int size() {
        return 1;
    }

    @Override
    public final boolean contains(Object obj) {
        // The element's equals decides membership, so null or unequal objects give false.
        return this.element.equals(obj);
    }

    @Override
    public final int copyIntoArray(int i, Object[] objArr) {
        // Writes the element at index i and returns the next free index, i + 1; the array must
        // have room at i.
        objArr[i] = this.element;
        return i + 1;
    }

    @Override
    public final boolean isPartialView() {
        return false;
    }

    @Override
    public final int hashCode() {
        // Equal to the element's hash, which matches the Set rule that a set's hash is the sum of
        // its elements' hashes.
        return this.element.hashCode();
    }

    @Override
    public final Iterator iterator() {
        return createIterator();
    }

    @Override
    public final String toString() {
        // Example: an element whose toString is a gives [a].
        return "[" + this.element.toString() + "]";
    }
}
