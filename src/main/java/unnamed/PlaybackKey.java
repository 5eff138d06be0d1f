/*
 * A TimestampedKey that adds a duration. It compares item id, category, timestamp and duration
 * null-safely, and only against the exact PlaybackKey class. describe and toString both go through
 * DescriptorFormatter, with the flag set to true and false respectively.
 */
package unnamed;

import java.util.Arrays;
import java.util.Date;

public final class PlaybackKey extends TimestampedKey {
    public final Long durationMs;

    public PlaybackKey(ItemId itemId, Category category, Date startTimeMs, Long durationMs) {
        super(itemId, category, startTimeMs);
        this.durationMs = durationMs;
    }

    @Override
    public final String describe() {
        return DescriptorFormatter.INSTANCE.serialize(this, true);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (obj.getClass().equals(PlaybackKey.class)) {
            PlaybackKey other = (PlaybackKey)obj;
            // Each field matches when both sides hold the same reference, including both null, or
            // when equals agrees.
            return (other.itemId == this.itemId || this.itemId != null && this.itemId.equals(other.itemId)) && (other.category == this.category || this.category != null && this.category.equals(other.category)) && (other.timestamp == this.timestamp || this.timestamp != null && this.timestamp.equals(other.timestamp)) && (other.durationMs == this.durationMs || this.durationMs != null && this.durationMs.equals(other.durationMs));
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode on one element gives 31 plus that element's hash, so a null duration
        // adds 31 to 31 times the parent hash.
        return 31 * super.hashCode() + Arrays.hashCode(new Object[]{this.durationMs});
    }

    @Override
    public final String toString() {
        return DescriptorFormatter.INSTANCE.serialize(this, false);
    }
}
