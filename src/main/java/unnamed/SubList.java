/*
 * Presents a window of length elements, starting at offset, over a parent immutable collection
 * without copying. Reads and index bounds shift by offset into the parent and share its backing
 * array. Taking a sub-list of this one asks the parent directly, so windows do not stack.
 */
package unnamed;

public final class SubList extends ImmutableCollection {
    public final transient int length;
    public final transient int offset;
    public final ImmutableCollection parentList;

    public SubList(ImmutableCollection immutableCollection, int i, int i2) {
        this.parentList = immutableCollection;
        this.offset = i;
        this.length = i2;
    }

    @Override // unnamed.ImmutableCollection
    public final int getStartIndex() {
        // Bounds are in the shared array's coordinates. With a parent starting at 2 and offset 3,
        // index 0 here is array index 5.
        return this.parentList.getStartIndex() + this.offset;
    }

    @Override // unnamed.ImmutableCollection
    public final int getEndIndex() {
        return this.parentList.getStartIndex() + this.offset + this.length;
    }

    @Override // unnamed.ImmutableCollection
    public final Object get(int i) {
        // Index 0 ≤ i < length is checked against this window, not against the parent's larger
        // range.
        SafeParcelWriter.checkElementIndex(i, this.length);
        return this.parentList.get(i + this.offset);
    }

    @Override // unnamed.ImmutableCollection
    public final ImmutableCollection subList(int i, int i2) {
        // Positions are validated against this window, then shifted. For example, offset 3 with
        // (1, 4) becomes (4, 7) on the parent.
        SafeParcelWriter.checkPositionIndexes(i, i2, this.length);
        ImmutableCollection immutableCollection = this.parentList;
        int i3 = this.offset;
        return immutableCollection.subList(i + i3, i2 + i3);
    }

    @Override // unnamed.ImmutableCollection
    public final Object[] internalArray() {
        // Returns the parent's array, so callers need the start and end indexes to find this
        // window in it.
        return this.parentList.internalArray();
    }

    @Override // java.util.Collection, java.util.List
    public final int size() {
        return this.length;
    }
}
