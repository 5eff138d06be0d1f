/*
 * Immutable list backed by an array in which only the first length slots count as elements, so the
 * array may be longer. EMPTY is one shared zero-length instance.
 */
package unnamed;

import java.util.Objects;

public final class RegularImmutableList extends ImmutableCollection {
    public static final RegularImmutableList EMPTY = new RegularImmutableList(0, new Object[0]);
    public final transient Object[] array;
    public final transient int length;

    /**
     * The array is kept as given, not copied, so the caller must not change it afterwards.
     */
    public RegularImmutableList(int length, Object[] elements) {
        this.array = elements;
        this.length = length;
    }

    @Override public Object[] internalArray() {
        return this.array;
    }

    @Override public int internalArrayStart() {
        return 0;
    }

    @Override
    public int internalArrayEnd() {
        return this.length;
    }

    @Override
    public int copyIntoArray(Object[] target) {
        // Copies the first length elements into target starting at index 0 and returns that count;
        // target must hold at least length slots.
        int i = this.length;
        System.arraycopy(this.array, 0, target, 0, i);
        return i;
    }

    @Override
    public Object get(int i) {
        // Bounds are checked against length rather than the array's size, so slots past length
        // cannot be reached; a null slot throws NullPointerException.
        IndexChecks.checkElementIndex(i, this.length);
        Object obj = this.array[i];
        Objects.requireNonNull(obj);
        return obj;
    }

    @Override
    public int size() {
        return this.length;
    }
}
