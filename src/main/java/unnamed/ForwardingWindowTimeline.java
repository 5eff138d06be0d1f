/*
 * Wraps a timeline so that every window filled by m, after the superclass call, carries the
 * mediaItem given at construction.
 */
package unnamed;

public final class ForwardingWindowTimeline extends ld0 {
    public final f21 mediaItem;

    public ForwardingWindowTimeline(d72 timeline, f21 mediaItem) {
        super(timeline);
        this.mediaItem = mediaItem;
    }

    @Override
    public final WindowHolder m(int i, WindowHolder windowHolder, long j) {
        super.m(i, windowHolder, j);
        windowHolder.mediaItem = this.mediaItem;
        MediaItemProperties mediaItemProperties = this.mediaItem.b;
        return windowHolder;
    }
}
