/*
 * Size-bounded cache backed by an access-ordered LinkedHashMap, so iteration starts at the least
 * recently used entry. put adds each entry's sizeOf weight to a running size, and trimToSize
 * evicts from the front until the total fits, passing every eviction to entryRemoved. Subclasses
 * may override sizeOf and entryRemoved. get, put and trimToSize are synchronized on the cache.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache2 {

    public final long maxSize;
    public long size;
    /**
     * The third constructor argument, true, selects access order, so each get moves the entry to
     * the end and away from eviction.
     */
    public final LinkedHashMap map = new LinkedHashMap(100, 0.75f, true);

    public LruCache2(long maxSize) {
        this.maxSize = maxSize;
    }

    public final synchronized Object get(Object key) {
        CacheEntry3 cacheEntry3 = (CacheEntry3) map.get(key);
        return cacheEntry3 != null ? cacheEntry3.a : null;
    }

    public int sizeOf(Object object) {
        return 1;
    }

    public void entryRemoved(Object key, Object object) {}

    public final synchronized Object put(Object key, Object object) {
        int elementSize = sizeOf(object);
        long entrySize = elementSize;
        // A value whose weight alone reaches maxSize is never stored: entryRemoved is called for
        // it and null is returned, and any older value under the key stays. With the default
        // weight of 1 and a maxSize of 1, nothing can be stored.
        if (entrySize >= maxSize) {
            entryRemoved(key, object);
            return null;
        }
        if (object != null) {
            size += entrySize;
        }
        CacheEntry3 prev = (CacheEntry3) map.put(key, object == null ? null : new CacheEntry3(elementSize, object));
        if (prev != null) {
            // The replaced entry's own recorded weight is subtracted, so size stays the sum of the
            // stored weights.
            size -= prev.b;
            if (!prev.a.equals(object)) {
                entryRemoved(key, prev.a);
            }
        }
        trimToSize(maxSize);
        return prev != null ? prev.a : null;
    }

    public final synchronized void trimToSize(long targetSize) {
        while (size > targetSize) {
            // Each pass takes the first entry of a fresh iterator, which is the least recently
            // accessed entry.
            Iterator iterator = map.entrySet().iterator();
            Map.Entry element = (Map.Entry) iterator.next();
            CacheEntry3 mEntry = (CacheEntry3) element.getValue();
            size -= mEntry.b;
            Object key = element.getKey();
            iterator.remove();
            entryRemoved(key, mEntry.a);
        }
    }
}
