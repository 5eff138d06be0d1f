/*
 * Presents the keys of a SortedMap, held as the inherited backingMap, as a SortedSet. Ordering
 * queries forward to the map, and headSet, subSet and tailSet wrap the map's range views in new
 * instances that share the same owner.
 */
package unnamed;

import java.util.Comparator;
import java.util.SortedMap;
import java.util.SortedSet;

public class WrappedSortedSet extends WrappedCollection implements SortedSet {

    public final MapOwner owner;

    public WrappedSortedSet(MapOwner ownerMultimap, SortedMap map) {
        super(ownerMultimap, map);
        this.owner = ownerMultimap;
    }

    public SortedMap sortedMap() {
        return (SortedMap) backingMap;
    }

    @Override
    public final Comparator comparator() {
        return sortedMap().comparator();
    }

    /**
     * Throws NoSuchElementException on an empty map, as SortedMap.firstKey and lastKey do.
     */
    @Override
    public final Object first() {
        return sortedMap().firstKey();
    }

    @Override
    public SortedSet headSet(Object toElement) {
        // The map's range view is backed by the map, so the new set reflects later changes to it.
        return new WrappedSortedSet(owner, sortedMap().headMap(toElement));
    }

    @Override
    public final Object last() {
        return sortedMap().lastKey();
    }

    @Override
    public SortedSet subSet(Object fromElement, Object toElement) {
        return new WrappedSortedSet(owner, sortedMap().subMap(fromElement, toElement));
    }

    @Override
    public SortedSet tailSet(Object fromElement) {
        return new WrappedSortedSet(owner, sortedMap().tailMap(fromElement));
    }

}
