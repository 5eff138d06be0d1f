package unnamed;

import androidx.media3.common.util.ParsableByteArray;

/**
 * A leaf of the MP4 box tree: its type and the data it was read with.
 */
public final class RecyclerSectionItem extends SwipeCallbackBase {
    public final ParsableByteArray adapter;

    public RecyclerSectionItem(int i, ParsableByteArray adapter) {
        super(i);
        this.adapter = adapter;
    }
}
