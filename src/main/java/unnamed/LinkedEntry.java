/*
 * Immutable key/value pair that carries previous and next links, so entries can form a doubly
 * linked chain and still serve as Map.Entry values.
 */
package unnamed;

import java.util.Map;

public final class LinkedEntry implements Map.Entry {
    public final Object key;
    public LinkedEntry next;
    public LinkedEntry previous;
    public final Object value;

    public LinkedEntry(Object k, Object v) {
        this.key = k;
        this.value = v;
    }

    /**
     * Key and value must both be non-null, since equals and hashCode call methods on them;
     * identical references short-circuit to true.
     */
    @Override
    public boolean equals(Object other) {
        if (other != this) {
            if (other instanceof LinkedEntry) {
                LinkedEntry entry = (LinkedEntry) other;
                return this.key.equals(entry.key) && this.value.equals(entry.value);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public Object getKey() {
        return this.key;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public int hashCode() {
        return this.key.hashCode() ^ this.value.hashCode();
    }

    /**
     * Entries cannot be updated in place because the value is final.
     */
    @Override
    public Object setValue(Object obj) {
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    public String toString() {
        return this.key + "=" + this.value;
    }
}
