/*
 * Extends LinkedHashMap with a separate key list, so keys can be read by index, swapped or renamed
 * in place. Each method first rebuilds the list from keySet when its length no longer matches the
 * map's size, then works on the list and the map together.
 */
package frontier.sonostube.Model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class OrderedHashMap<K, V> extends LinkedHashMap<K, V> {

    /**
     * Key order used by getKey, swap and rename; after those calls it may differ from the map's
     * own iteration order.
     */
    public LinkedList<K> list;

    public OrderedHashMap() {
        super();
        this.list = new LinkedList<>();
    }

    public OrderedHashMap(LinkedHashMap<K, V> initial) {
        super(initial);
        this.list = new LinkedList<>(initial.keySet());
    }

    @Override
    public V remove(Object key) {
        // Removing from both keeps their sizes equal, so the next call does not rebuild the list.
        list.remove(key);
        return super.remove(key);
    }

    @Override
    public V put(K key, V value) {
        // The list is rebuilt from keySet whenever its size differs from the map's. That rebuild
        // discards any order set by swap or rename. A key already present keeps its place.
        if (list == null || list.size() != size()) {
            list = new LinkedList<>(this.keySet());
        }
        if (!containsKey(key)) list.add(key);
        return super.put(key, value);
    }

    public void putAll(OrderedHashMap<K, V> map) {
        if (list == null || list.size() != size()) {
            list = new LinkedList<>(this.keySet());
        }
        // New keys are appended in the other map's list order; keys already present keep their
        // position and only take the new value.
        for (K key : map.list) {
            if (!containsKey(key)) list.add(key);
        }
        super.putAll(map);
    }

    public K getKey(int index) {
        if (list == null || list.size() != size()) {
            list = new LinkedList<>(this.keySet());
        }
        if (index < 0 || index >= list.size()) {
            return null;
        }

        return list.get(index);
    }

    public boolean rename(K oldKey, K newKey) {
        if (list == null || list.size() != size()) {
            list = new LinkedList<>(this.keySet());
        }
        // The new key takes the old key's index, so for [a, b, c], rename(b, x) gives [a, x, c].
        // It returns false if the old key is absent or the new key already exists.
        if (list.contains(oldKey) && !list.contains(newKey)) {
            int index = list.indexOf(oldKey);
            list.remove(oldKey);
            list.add(index, newKey);
            super.put(newKey, super.remove(oldKey));

            return true;
        }

        return false;
    }

    public boolean swap(int firstIndex, int secondIndex) {
        if (list == null || list.size() != size()) {
            list = new LinkedList<>(this.keySet());
        }
        if (firstIndex >= 0 && firstIndex < list.size() && secondIndex >= 0 && secondIndex < list.size()) {
            // Only the list order changes; the map entries are untouched.
            Collections.swap(list, firstIndex, secondIndex);

            return true;
        }

        return false;
    }
}
