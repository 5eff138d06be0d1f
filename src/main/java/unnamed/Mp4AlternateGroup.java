/*
 * Metadata entry carrying an MP4 alternate group id. Equality, hashing and text form depend only
 * on that id, so two entries with the same id compare equal.
 */
package unnamed;

import androidx.media3.common.Metadata;

public final class Mp4AlternateGroup implements Metadata.Entry {

    public final int groupId;

    public Mp4AlternateGroup(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof Mp4AlternateGroup) {
            Mp4AlternateGroup other = (Mp4AlternateGroup) obj;
            return this.groupId == other.groupId;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash is the id itself, which stays consistent with equals.
        return this.groupId;
    }

    @Override
    public final String toString() {
        return "Mp4AlternateGroup: " + this.groupId;
    }
}
