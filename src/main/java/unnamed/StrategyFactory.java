/*
 * Creates poolable cache keys: type 0 yields CacheKey instances and any other type BitmapKey
 * instances, each holding this factory as its pool.
 */
package unnamed;

public final class StrategyFactory extends MemoryAccessor {
    public final byte type;

    public StrategyFactory(byte type) {
        super((byte) 0);
        this.type = type;
    }

    public final CacheEntry createStrategy() {
        switch (this.type) {
            case 0:
                return new CacheKey(this);
            default:
                return new BitmapKey(this);
        }
    }
}
