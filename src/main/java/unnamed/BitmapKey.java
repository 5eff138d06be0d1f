/*
 * A reusable lookup key made of a bitmap width and config. Two keys are equal when the widths
 * match and the configs are equal or both null. recycle hands the key back to the StrategyFactory
 * that created it.
 */
package unnamed;

import android.graphics.Bitmap;

public final class BitmapKey implements CacheEntry {
    public final StrategyFactory pool;
    public Bitmap.Config config;
    public int width;

    public BitmapKey(StrategyFactory pool) {
        this.pool = pool;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof BitmapKey) {
            BitmapKey key = (BitmapKey) obj;
            return (this.width == key.width && ArrayUtilBase.equalOrNull(this.config, key.config));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash is width times 31 plus the config hash, with 0 for a null config; for example,
        // width 100 with a null config hashes to 3100.
        int result = this.width * 31;
        Bitmap.Config config = this.config;
        return result + (config != null ? config.hashCode() : 0);
    }

    @Override
    public final void recycle() {
        this.pool.enqueueBounded(this);
    }

    @Override
    public final String toString() {
        return BitmapFormatter.format(this.width, this.config);
    }
}
