/*
 * Base for read-only collections: every mutator throws UnsupportedOperationException. Subclasses
 * supply size, `unmodifiableIterator` and `copyInto`, which fills an array from index 0. `toArray`
 * either copies a slice of a backing array reported by `getInternalArray`, `getStartIndex` and
 * `getEndIndex`, or makes a right-sized array of the caller's component type for `copyInto` to
 * fill.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;

public abstract class FixedCollection extends AbstractCollection implements Serializable {
    public static final Object[] EMPTY_ARRAY = {};
    
    @Override
    public final boolean add(Object element) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public final boolean addAll(Collection elementsToAdd) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public final void clear() {
        throw new UnsupportedOperationException();
    }
    
    public abstract int copyInto(Object[] dest);
    
    public int getEndIndex() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Subclasses backed by a plain array return it here, with the start and end indices, so
     * `toArray` can copy that range directly. Null means there is no such array.
     */
    public Object[] getInternalArray() {
        return null;
    }
    
    public int getStartIndex() {
        throw new UnsupportedOperationException();
    }
    
    public abstract boolean isPartialView();
    
    public abstract FixedIterator unmodifiableIterator();
    
    @Override
    public final boolean remove(Object object) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public final boolean removeAll(Collection collection) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public final boolean retainAll(Collection collection) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public final Spliterator spliterator() {
        // 0x510 is IMMUTABLE, NONNULL and ORDERED (0x400, 0x100 and 0x10);
        // `Spliterators.spliterator` adds SIZED and SUBSIZED from `size()`.
        return Spliterators.spliterator(this, 0x510);
    }
    
    @Override
    public final Object[] toArray() {
        return toArray(EMPTY_ARRAY);
    }
    
    @Override
    public final Object[] toArray(Object[] other) {
        Objects.requireNonNull(other);
        int size = this.size();
        int otherSize = other.length;
        Object[] result;
        // For example, with size 3 and an empty String[] and no backing array, a new String[3] is
        // made and filled.
        if (otherSize < size) {
            Object[] internal = this.getInternalArray();
            if (internal != null) {
                return Arrays.copyOfRange(internal, this.getStartIndex(), this.getEndIndex(), other.getClass());
            }
            // Keep the component type of the given array.
            if (otherSize != 0) {
                other = Arrays.copyOf(other, 0);
            }
            result = Arrays.copyOf(other, size);
        } else {
            result = other;
            // When the given array is longer, the slot right after the last element is set to
            // null, as the Collection contract asks.
            if (otherSize > size) {
                result[size] = null;
            }
        }
        
        this.copyInto(result);
        
        return result;
    }
}
