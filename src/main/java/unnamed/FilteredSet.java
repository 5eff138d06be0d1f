/*
 * Presents a live view of a delegate Set holding only the elements its predicate accepts. Reads go
 * through the delegate's iterator and filter on each call, so size and isEmpty rescan the
 * delegate. Writes also change the delegate and only act on accepted elements. Nothing is cached,
 * so later changes to the delegate show up in the view at once.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

public class FilteredSet extends AbstractCollection implements Set {

	/**
	 * Copies through iterator() so that only accepted elements reach the array.
	 */
	@Override
	public final Object[] toArray(Object[] array) {
		Iterator it = iterator();
		ArrayList list = new ArrayList();
		while (it.hasNext()) {
			list.add(it.next());
		}
		return list.toArray(array);
	}

	@Override
	public final Object[] toArray() {
		Iterator it = iterator();
		ArrayList list = new ArrayList();
		while (it.hasNext()) {
			list.add(it.next());
		}
		return list.toArray();
	}

    public final Set delegate;

    public final Predicate predicate;

    public FilteredSet(Set delegate, Predicate predicate) {
        this.delegate = delegate;
        this.predicate = predicate;
    }

    @Override
    public final boolean add(Object obj) {
        // The element reaches the delegate only after ContentHelpers.checkArgument has received
        // the predicate's verdict on it.
        ContentHelpers.checkArgument(predicate.apply(obj));
        return delegate.add(obj);
    }

    @Override
    public final boolean addAll(Collection collection) {
        // Every element is checked before the delegate's addAll runs, so the delegate is untouched
        // until all checks have been made.
        for (Object obj : collection) {
            ContentHelpers.checkArgument(predicate.apply(obj));
        }
        return delegate.addAll(collection);
    }

    @Override
    public final void clear() {
        Iterable iterable = delegate;
        // On a random-access list, matching elements are dropped by compacting the kept ones
        // forward and then cutting the tail. For example, with [x, m, y] where only m matches, y
        // is set at index 1, size ends at 2, and subList(2, 3) is cleared, leaving [x, y].
        if (iterable instanceof RandomAccess && iterable instanceof List) {
            List list = (List) iterable;
            Predicate predicate = this.predicate;
            // getClass() acts as a null check, so a null predicate throws before the list is
            // touched.
            predicate.getClass();
            int size = 0;
            int i = 0;
            while (i < list.size()) {
                Object item = list.get(i);
                if (predicate.apply(item)) {
                    i++;
                    continue;
                }
                if (i > size) {
                    try {
                        list.set(size, item);
                    } catch (UnsupportedOperationException | IllegalArgumentException unused) {
                        // If set is refused partway through, the fallback gets the compaction
                        // state reached so far (size and i).
                        ListHelpers.clearFallback(list, predicate, size, i);
                        return;
                    }
                }
                size += 1;
                i++;
            }
            list.subList(size, list.size()).clear();
            return;
        }
        // Other delegates remove matching elements one by one through the iterator.
        Iterator iterator = iterable.iterator();
        Predicate predicate2 = this.predicate;
        predicate2.getClass();
        while (iterator.hasNext()) {
            if (predicate2.apply(iterator.next())) {
                iterator.remove();
            }
        }
    }

    @Override
    public final boolean contains(Object obj) {
        Collection collection = this.delegate;
        collection.getClass();
        boolean z = false;
        try {
            z = collection.contains(obj);
        } catch (ClassCastException | NullPointerException unused) {
        }
        if (z) {
            // An element the delegate holds is still reported absent unless the predicate accepts
            // it.
            return this.predicate.apply(obj);
        }
        return false;
    }

    @Override
    public final boolean containsAll(Collection collection) {
        for (Object obj : collection) {
            if (!contains(obj)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean equals(Object obj) {
        return SetHelpers.equalsImpl(this, obj);
    }

    @Override
    public final int hashCode() {
        return SetHelpers.hashCodeImpl(this);
    }

    @Override
    public final boolean isEmpty() {
        Iterator it = delegate.iterator();
        Predicate p = predicate;
        ContentHelpers.checkNotNull("predicate", p);
        boolean anyMatched = false;

        // Stops at the first accepted element instead of counting them all.
        if (it.hasNext()) {
            do {
                if (p.apply(it.next())) {
                    anyMatched = true;
                    break;
                }
            } while (it.hasNext());
        }

        return !anyMatched;
    }

    @Override
    public final Iterator iterator() {
        Iterator it = delegate.iterator();
        it.getClass();
        Predicate p = predicate;
        p.getClass();
        return new FilteredIterator(it, p);
    }

    @Override
    public final boolean remove(Object obj) {
        // Checking contains first keeps remove from deleting delegate elements the predicate
        // hides.
        return contains(obj) && delegate.remove(obj);
    }

    @Override
    public final boolean removeAll(Collection collection) {
        Iterator it = delegate.iterator();
        boolean changed = false;
        while (it.hasNext()) {
            Object obj = it.next();
            // Delegate elements the predicate rejects stay, even when they appear in the
            // collection.
            if (predicate.apply(obj) && collection.contains(obj)) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        Iterator it = delegate.iterator();
        boolean changed = false;
        while (it.hasNext()) {
            Object obj = it.next();
            // Only accepted elements can be removed here, so hidden elements survive retainAll.
            if (predicate.apply(obj) && !collection.contains(obj)) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public final int size() {
        Iterator it = delegate.iterator();
        int count = 0;
        while (it.hasNext()) {
            Object obj = it.next();
            if (predicate.apply(obj)) {
                count++;
            }
        }
        return count;
    }
}
