/*
 * A Map built on AbstractMapBase that hands out entry-set, key-set and values views. Each view is
 * created on its first request and the same instance is returned after that. It also adds bulk key
 * checks and removals, and a putAll that grows storage before inserting. The views and helpers all
 * read and change the same backing map.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ArrayMapCollections extends AbstractMapBase implements Map {
    /**
     * The three view fields stay null until their getter first runs. After that they hold the
     * cached instance for the life of the map.
     */
    public EntrySetView entrySetView;
    public KeySetView keySetView;
    public ViewCollection valuesView;

    public ArrayMapCollections(int i) {
        super(i);
    }

    public ArrayMapCollections(ArrayMapCollections simpleArrayMap) {
        super(simpleArrayMap);
    }

    @Override
    public final Set entrySet() {
        EntrySetView cached = this.entrySetView;
        if (cached != null) {
            return cached;
        }
        EntrySetView entrySetView = new EntrySetView(this, (byte)2);
        this.entrySetView = entrySetView;
        return entrySetView;
    }

    /**
     * Stops at the first key that is not present. An empty collection returns true.
     */
    public final boolean containsAllKeys(Collection collection) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (!super.containsKey(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final Set keySet() {
        KeySetView cached = this.keySetView;
        if (cached != null) {
            return cached;
        }
        KeySetView keySetView = new KeySetView(this);
        this.keySetView = keySetView;
        return keySetView;
    }

    /**
     * Returns true only if the size changed. Keys that are absent, or that repeat one already
     * removed, leave the size as it is and add nothing to the result.
     */
    public final boolean removeAllKeys(Collection collection) {
        int size = this.size;
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            super.remove(it.next());
        }
        return size != this.size;
    }

    @Override
    public final void putAll(Map map) {
        int size = this.size;
        // Reserves room for the case where no incoming key exists yet. For example, 3 existing and
        // 5 incoming entries ask for 8 slots before any put runs.
        ensureCapacity(map.size() + size);
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final Collection values() {
        ViewCollection valuesView = this.valuesView;
        if (valuesView != null) {
            return valuesView;
        }
        ViewCollection viewCollection = new ViewCollection(this, (byte)1);
        this.valuesView = viewCollection;
        return viewCollection;
    }
}
