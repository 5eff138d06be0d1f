package unnamed;

import androidx.media3.container.Mp4Box;

/**
 * Base of the MP4 box tree (ContainerNode and its RecyclerSectionItem leaves): the box type, four characters
 * packed into an int. media3's own Mp4Box has no public constructor, so the copies keep this base.
 */
public abstract class SwipeCallbackBase {
    public final int type;

    public SwipeCallbackBase(int type) {
        this.type = type;
    }

    /** The type's four characters, e.g. "moov". */
    public static String typeName(int type) {
        return Mp4Box.getBoxTypeString(type);
    }
}
