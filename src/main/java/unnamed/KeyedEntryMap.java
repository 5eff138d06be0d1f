/*
 * Adds a HashMap index to BaseEntryMap, so getEntry is a hash lookup. remove drops the key from
 * both the base and the index.
 */
package unnamed;

import java.util.HashMap;

public final class KeyedEntryMap extends BaseEntryMap {
    public final HashMap map = new HashMap();

    @Override
    public final LinkedEntry getEntry(Object key) {
        return (LinkedEntry) this.map.get(key);
    }

    @Override
    public final Object remove(Object key) {
        Object removed = super.remove(key);
        this.map.remove(key);
        return removed;
    }
}
