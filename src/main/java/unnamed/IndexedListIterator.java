/*
 * Provides a read-only list iterator over an ImmutableList, with a cursor that sits between
 * elements and moves by one on each next or previous call; add and set always throw
 * UnsupportedOperationException.
 */
package unnamed;

import java.util.ListIterator;
import java.util.NoSuchElementException;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public final class IndexedListIterator extends AbstractIteratorBase implements ListIterator {

    public final int size;
    /**
     * Cursor in the range 0 to size: the index next() returns, and one past the index previous()
     * returns.
     */
    public int position;
    public final ImmutableList list;

    public IndexedListIterator(ImmutableList list, int start) {
        super((byte) 0);
        final int size = list.size();
        // Start may equal size, which places the cursor after the last element; anything outside 0
        // to size throws.
        Preconditions.checkPositionIndex(start, size);
        this.size = size;
        position = start;
        this.list = list;
    }

    public final Object elementAt(int i) {
        return list.get(i);
    }

    @Override
    public final void add(Object e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return position < size;
    }

    @Override
    public final boolean hasPrevious() {
        return position > 0;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return elementAt(position++);
    }

    @Override
    public final int nextIndex() {
        return position;
    }

    @Override
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        // Decrements before reading, so after next() returned index 2, previous() returns index 2
        // again.
        return elementAt(position = position - 1);
    }

    @Override
    public final int previousIndex() {
        // Yields -1 when the cursor is at the start.
        return position - 1;
    }

    @Override
    public final void set(Object element) {
        throw new UnsupportedOperationException();
    }
    
}
