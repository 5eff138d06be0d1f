/*
 * Each Collection method switches on kind. Kind 0 is read-only: every mutator throws with an
 * explanatory message, and reads scan the array directly. Any other kind works on the
 * ArrayMapCollections by index: membership through indexOf, removal through removeAt, reads
 * through valueAt and iteration through an IndexedIterator. add and addAll still throw for every
 * kind, and mutations change the backing structure itself.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Collection view backed either by a read-only array (kind 0) or by an {@link ArrayMapCollections}.
 */
public final class ViewCollection implements Collection {
    public final Object data;
    public final byte kind;

    public ViewCollection(Object data, byte kind) {
        this.kind = kind;
        this.data = data;
    }

    /**
     * Unsupported for every kind; only kind 0 gives a message.
     */
    public final boolean add(Object element) {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException();
        }
    }

    public final boolean addAll(Collection collection) {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException();
        }
    }

    public final void clear() {
        byte kind = this.kind;
        Object data = this.data;
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                ((ArrayMapCollections) data).clear();
                return;
        }
    }

    public final boolean contains(Object element) {
        byte kind = this.kind;
        Object data = this.data;
        switch (kind) {
            case 0:
                Object[] array = (Object[]) data;
                int index = -1;
                // Null is matched by identity and other elements by equals. The scan stops at the
                // first match, so contains(null) is true only when the array holds a null.
                if (element == null) {
                    int length = array.length;
                    for (int i = 0; i < length; i++) {
                        if (array[i] == null) {
                            index = i;
                            break;
                        }
                    }
                } else {
                    int length = array.length;
                    for (int i = 0; i < length; i++) {
                        if (element.equals(array[i])) {
                            index = i;
                            break;
                        }
                    }
                }
                return index >= 0;
            default:
                return ((ArrayMapCollections) data).indexOf(element) >= 0;
        }
    }

    public final boolean containsAll(Collection collection) {
        byte kind = this.kind;
        switch (kind) {
            case 0:
                boolean result = true;
                // An empty argument is contained vacuously, giving true without iterating.
                if (!collection.isEmpty()) {
                    Iterator it = collection.iterator();
                    while (it.hasNext()) {
                        if (!contains(it.next())) {
                            result = false;
                            break;
                        }
                    }
                }
                return result;
            default:
                // Returns false at the first element not found; an empty argument yields true.
                Iterator iterator = collection.iterator();
                while (iterator.hasNext()) {
                    if (!contains(iterator.next())) {
                        return false;
                    }
                }
                return true;
        }
    }

    public final boolean isEmpty() {
        byte kind = this.kind;
        Object data = this.data;
        switch (kind) {
            case 0:
                return ((Object[]) data).length == 0;
            default:
                return ((ArrayMapCollections) data).isEmpty();
        }
    }

    public final Iterator iterator() {
        byte kind = this.kind;
        Object data = this.data;
        switch (kind) {
            case 0:
                return new Transformer((Object[]) data, (byte) 0);
            default:
                return new IndexedIterator((ArrayMapCollections) data, (byte) 1);
        }
    }

    public final boolean remove(Object element) {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                ArrayMapCollections collections = (ArrayMapCollections) this.data;
                // Removes at most one occurrence, the one at the index indexOf returns; a negative
                // index means absent.
                int index = collections.indexOf(element);
                if (index < 0) {
                    return false;
                }
                collections.removeAt(index);
                return true;
        }
    }

    public final boolean removeAll(Collection collection) {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                ArrayMapCollections collections = (ArrayMapCollections) this.data;
                boolean changed = false;
                int i = 0;
                // count is read once and kept in step by hand.
                int count = collections.size;
                while (i < count) {
                    if (collection.contains(collections.valueAt(i))) {
                        collections.removeAt(i);
                        // After removeAt, later values shift down one place, so i is stepped back
                        // and count reduced to re-check the same slot. With values [a,b,c] and
                        // argument {a,b}, i=0 removes a, then b moves to slot 0 and is removed
                        // next, leaving [c].
                        i--;
                        count--;
                        changed = true;
                    }
                    i++;
                }
                return changed;
        }
    }

    public final boolean retainAll(Collection collection) {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                ArrayMapCollections collections = (ArrayMapCollections) this.data;
                boolean changed = false;
                int i = 0;
                int count = collections.size;
                while (i < count) {
                    // Mirrors removeAll with the test negated. With values [a,b,c] and argument
                    // {b}, a is removed, b stays at slot 0, and c is removed at slot 1, returning
                    // true.
                    if (!collection.contains(collections.valueAt(i))) {
                        collections.removeAt(i);
                        i--;
                        count--;
                        changed = true;
                    }
                    i++;
                }
                return changed;
        }
    }

    public final int size() {
        byte kind = this.kind;
        Object data = this.data;
        switch (kind) {
            case 0:
                return ((Object[]) data).length;
            default:
                return ((ArrayMapCollections) data).size;
        }
    }

    public final Object[] toArray() {
        byte kind = this.kind;
        Object data = this.data;
        switch (kind) {
            case 0:
                Object[] array = (Object[]) data;
                // Returns the backing array itself when its runtime type is exactly Object[]. A
                // subtype array such as String[] is copied into a new Object[], so the result can
                // store any object.
                if (!array.getClass().equals(Object[].class)) {
                    array = Arrays.copyOf(array, array.length, Object[].class);
                }
                return array;
            default:
                ArrayMapCollections collections = (ArrayMapCollections) data;
                int count = collections.size;
                // A fresh array of the values in index order, independent of the backing map.
                Object[] result = new Object[count];
                for (int i = 0; i < count; i++) {
                    result[i] = collections.valueAt(i);
                }
                return result;
        }
    }

    public final Object[] toArray(Object[] array) {
        switch (this.kind) {
            case 0:
                return ArrayConversions.toArray(this, array);
            default:
                ArrayMapCollections collections = (ArrayMapCollections) this.data;
                int count = collections.size;
                // A new array of the same component type is made only when the given one is too
                // short; otherwise the given array is filled in place.
                if (array.length < count) {
                    array = (Object[]) Array.newInstance(array.getClass().getComponentType(), count);
                }
                for (int i = 0; i < count; i++) {
                    array[i] = collections.valueAt(i);
                }
                // When there is room, the slot right after the last value is set to null. A
                // length-5 array given 3 values gets null at index 3 and keeps its index 4.
                if (array.length > count) {
                    array[count] = null;
                }
                return array;
        }
    }
}
