/*
 * Models an ID3 chapter table-of-contents frame and passes the frame id CTOC to Id3Frame. It holds
 * an element id, a top-level flag, an ordered flag, the child element ids and the nested frames.
 * Equality compares every field, and compares the two arrays by content.
 */
package unnamed;

import java.util.Arrays;
import androidx.media3.extractor.metadata.id3.Id3Frame;

public final class ChapterTocFrame extends Id3Frame {
    public final String elementId;
    public final boolean isTopLevel;
    public final boolean isOrdered;
    public final String[] childElementIds;
    public final Id3Frame[] subFrames;

    public ChapterTocFrame(String elementId, boolean isTopLevel, boolean isOrdered, String[] childElementIds, Id3Frame[] subFrames) {
        super("CTOC");
        this.elementId = elementId;
        this.isTopLevel = isTopLevel;
        this.isOrdered = isOrdered;
        this.childElementIds = childElementIds;
        this.subFrames = subFrames;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null) {
            Class otherClass = obj.getClass();
            Class ownClass = ChapterTocFrame.class;
            if (ownClass == otherClass) {
                ChapterTocFrame other = (ChapterTocFrame)obj;
                return this.isTopLevel == other.isTopLevel && this.isOrdered == other.isOrdered && this.elementId.equals(other.elementId) && Arrays.equals(this.childElementIds, other.childElementIds) && Arrays.equals(this.subFrames, other.subFrames);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Hashes only the two flags and elementId and leaves the arrays out, so equal frames still get
     * equal hashes; with top level true and ordered false it computes (528·31 + 0)·31 = 507408
     * plus elementId's hash.
     */
    @Override
    public final int hashCode() {
        return (((this.isTopLevel ? 1 : 0) + 527) * 31 + (this.isOrdered ? 1 : 0)) * 31 + this.elementId.hashCode();
    }
}
