/*
 * Grows an Object array as elements are appended. Single and bulk adds both go through
 * ensureCapacity, which sizes the array with calculateNewCapacity and copies it when it must grow
 * or when forceCopy is set. addAll reserves room for a Collection up front, and an
 * ImmutableCollectionView writes itself straight into contents and returns the new size.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;

public abstract class ArrayBasedBuilder {
    public Object[] contents;
    public boolean forceCopy;
    public int size;

    public ArrayBasedBuilder(int capacity) {
        // A negative capacity is rejected here, before any array is allocated.
        Checks2.checkNonnegative(capacity, "initialCapacity");
        this.contents = new Object[capacity];
        this.size = 0;
    }

    public ArrayBasedBuilder add(Object element) {
        appendElement(element);
        return this;
    }

    public final void addAll(Iterable elements) {
        if (elements instanceof Collection) {
            Collection collection = (Collection) elements;
            ensureCapacity(collection.size());
            if (collection instanceof ImmutableCollectionView) {
                ImmutableCollectionView view = (ImmutableCollectionView) collection;
                // The view reports the resulting size, so size is taken from its return value
                // instead of being counted.
                this.size = view.copyInto(size, this.contents);
                return;
            }
        }
        for (Object element : elements) {
            add(element);
        }
    }

    public final void appendElement(Object element) {
        // getClass() throws NullPointerException for a null element, so nulls are rejected before
        // capacity or size change.
        element.getClass();
        this.ensureCapacity(1);
        this.contents[this.size++] = element;
    }

    public final void ensureCapacity(int extra) {
        int currentLength = this.contents.length;
        int newCapacity = size + extra;
        int newSize = calculateNewCapacity(currentLength, newCapacity);

        // forceCopy makes the array be copied even when it is already large enough, and the flag
        // is cleared after that one copy.
        if (newSize > currentLength || forceCopy) {
            this.contents = Arrays.copyOf(this.contents, newSize);
            this.forceCopy = false;
        }
    }

    public static int calculateNewCapacity(int currentLength, int newCapacity) {
        // A negative sum means size plus extra overflowed int.
        if (newCapacity < 0) {
            Platform.fail("cannot store more than MAX_VALUE elements");
            return 0;
        }
        if (newCapacity <= currentLength) {
            return currentLength;
        }
        // Grows by half plus one, so length 10 needing 12 gives 16. If that is still short, the
        // need is rounded up to a power of two: length 4 needing 20 gives 7, then
        // highestOneBit(19) << 1 = 32.
        int grown = currentLength + (currentLength >> 1) + 1;
        if (grown < newCapacity) {
            grown = Integer.highestOneBit(newCapacity - 1) << 1;
        }
        // Growth that overflowed is capped at Integer.MAX_VALUE.
        return grown < 0 ? Integer.MAX_VALUE : grown;
    }
}
