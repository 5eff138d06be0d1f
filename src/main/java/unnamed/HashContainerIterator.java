/*
 * Walks a HashContainer slot by slot, from index 0 up to capacity - 1, returning keys, entry views
 * or values according to kind. It fails fast by comparing the container's modCount with a snapshot
 * taken at construction. remove deletes the last returned key through the container and then
 * adjusts both the snapshot and the cursor.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class HashContainerIterator implements Iterator {
    public final byte kind;
    public final HashContainer source;
    public final HashContainer collection;
    public int nextIndex;
    public int lastIndex;
    public int expectedModCount;

    public HashContainerIterator(HashContainer container, byte kind) {
        this.kind = kind;
        this.source = container;
        this.collection = container;
        this.expectedModCount = container.modCount;
        // An empty container starts exhausted; otherwise iteration starts at slot 0.
        this.nextIndex = container.isEmpty() ? -1 : 0;
        this.lastIndex = -1;
    }

    @Override
    public final boolean hasNext() {
        return this.nextIndex >= 0;
    }

    @Override
    public final Object next() {
        Object object;

        if (this.collection.modCount != this.expectedModCount) {
            throw new ConcurrentModificationException();
        }
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int i = this.nextIndex;
        this.lastIndex = i;

        int n;
        // kind 0 yields keys, 1 yields HashEntryView objects, and any other value yields values.
        switch (this.kind) {
            case 0:
                object = this.source.keyAt(i);
                break;
            case 1:
                object = new HashEntryView(this.source, i);
                break;
            default:
                object = this.source.valueAt(i);
                break;
        }
        n = this.nextIndex + 1;
        // Past the last slot, nextIndex becomes -1, which hasNext reads as the end.
        this.nextIndex = n >= this.collection.capacity ? -1 : n;
        return object;
    }

    @Override
    public final void remove() {
        if (this.collection.modCount != this.expectedModCount) {
            throw new ConcurrentModificationException();
        }
        Assertions.checkState("no calls to next() since the last call to remove()", this.lastIndex >= 0);
        // The snapshot rises by 32 before the container's remove, so later calls pass the modCount
        // check only if that remove changes modCount by exactly 32.
        this.expectedModCount += 32;
        HashContainer collection = this.collection;
        Object object = collection.keyAt(this.lastIndex);
        collection.remove(object);
        // Steps back one slot so the removed entry's slot is read again; from -1 this gives -2,
        // which hasNext still treats as finished.
        --this.nextIndex;
        this.lastIndex = -1;
    }
}
