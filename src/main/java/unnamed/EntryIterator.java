/*
 * Walks every value of a MultiMap whose map holds one collection per key, flattening the buckets
 * in map order. next moves to the next map entry only after the current bucket runs out. remove
 * deletes the last value returned from its bucket and drops the whole map entry once that bucket
 * is empty.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Collections;

public final class EntryIterator implements Iterator {
    public final MultiMap owner;
    public final Iterator entries;
    public Object currentKey;
    public Collection currentBucket;
    public Iterator bucketIterator;

    public EntryIterator(MultiMap owner) {
        this.owner = owner;
        this.entries = owner.map.entrySet().iterator();
        this.currentKey = null;
        this.currentBucket = null;
        // Starting with an empty iterator makes the first next call load the first entry's bucket.
        this.bucketIterator = Collections.emptyIterator();
    }

    @Override
    public final boolean hasNext() {
        return (this.entries.hasNext() || this.bucketIterator.hasNext());
    }

    @Override
    public final Object next() {
        if (!this.bucketIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) this.entries.next();
            this.currentKey = entry.getKey();
            Collection collection = (Collection) entry.getValue();
            this.currentBucket = collection;
            this.bucketIterator = collection.iterator();
        }
        return this.bucketIterator.next();
    }

    @Override
    public final void remove() {
        this.bucketIterator.remove();
        Collection bucket = this.currentBucket;
        Objects.requireNonNull(bucket);
        if (bucket.isEmpty()) {
            this.entries.remove();
        }
        // Keeps the owner's stored value count in step with removals made through this iterator.
        this.owner.size--;
    }
}
