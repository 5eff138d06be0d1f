package unnamed;

import android.view.ViewGroup;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the children of a view group in order (kind 1, as ViewTreeIterator uses it).
 */
public final class ArrayIterator implements Iterator {
    public final ViewGroup group;
    public final byte kind;
    public int index;

    public ArrayIterator(ViewGroup group, byte kind) {
        this.group = group;
        this.kind = kind;
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.group.getChildCount();
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return this.group.getChildAt(this.index++);
    }
}
