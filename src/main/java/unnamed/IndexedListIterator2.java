/*
 * Read-only ListIterator over a ReadOnlyList. Its cursor sits between elements, from 0 up to the
 * size captured at construction. next reads at the cursor and then advances, previous steps back
 * and then reads, and add and set always throw.
 */
package unnamed;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class IndexedListIterator2 extends AbstractIteratorBase implements ListIterator {
    public final int size;
    public int cursor;
    public final ReadOnlyList list;

    public IndexedListIterator2(ReadOnlyList list, int index) {
        super((byte)1);
        int size = list.size();
        // index may equal size, which places the cursor after the last element: size 3 allows 0 to
        // 3.
        if(index < 0 || index > size) {
            throw new IndexOutOfBoundsException(SafeParcelWriter.badPositionIndex(index, size, "index"));
        }

        // hasNext compares against this stored size, not against list.size().
        this.size = size;
        this.cursor = index;
        this.list = list;
    }

    public final Object elementAt(int index) {
        return list.get(index);
    }

    @Override
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return cursor < size;
    }

    @Override
    public final boolean hasPrevious() {
        return cursor > 0;
    }

    @Override
    public final Object next() {
        if(!hasNext()) {
            throw new NoSuchElementException();
        }
        return elementAt(cursor++);
    }

    @Override
    public final int nextIndex() {
        return cursor;
    }

    @Override
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        return elementAt(--cursor);
    }

    @Override
    public final int previousIndex() {
        // Gives -1 when the cursor is at the start.
        return cursor - 1;
    }

    @Override
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
