package unnamed;

import java.util.Iterator;

/**
 * Base of the read-only iterators of the Guava copies; kind tells them apart (0: IndexedListIterator,
 * 1: IndexedListIterator2). remove() is not supported.
 */
public abstract class AbstractIteratorBase implements Iterator {
    public final byte kind;

    public AbstractIteratorBase(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
