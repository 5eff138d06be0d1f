package unnamed;

/**
 * An entry of LruCache2: the cached value (a) and the size it was counted with (b).
 */
public final class CacheEntry3 {
    public final Object a;
    public final int b;

    public CacheEntry3(int size, Object value) {
        this.b = size;
        this.a = value;
    }
}
