package unnamed;

import java.util.Map;

/**
 * A map of keys to collections of values that counts its values (EntryIterator walks it).
 */
public final class MultiMap {
    public Map map;
    public int size;
}
