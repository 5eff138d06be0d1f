/*
 * Timeline that describes a single placeholder window and period built from a fixed MediaItem,
 * writing into the holder the caller passes and returning that same holder.
 */
package unnamed;

public final class SingleWindowTimeline extends Timeline {
    public final MediaItem mediaItem;

    public SingleWindowTimeline(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    @Override
    public final PeriodHolder getPeriod(int periodIndex, PeriodHolder periodHolder, boolean setIds) {
        Object id;
        Object uid;
        // With setIds the period gets id 0 and DefaultUid.UID, otherwise both are null;
        // periodIndex is ignored, so every index yields the same period in window 0.
        if (setIds) {
            id = 0;
            uid = DefaultUid.UID;
        } else {
            id = null;
            uid = null;
        }
        TimelineDefaults timelineDefaults = TimelineDefaults.DEFAULT;
        periodHolder.id = id;
        periodHolder.uid = uid;
        periodHolder.windowIndex = 0;
        // The duration uses the same -9223372036854775807L value that getWindow passes for its
        // time fields.
        periodHolder.durationUs = -9223372036854775807L;
        periodHolder.positionInWindowUs = 0L;
        periodHolder.isPlaceholder = true;
        return periodHolder;
    }

    @Override
    public final WindowHolder getWindow(int windowIndex, WindowHolder windowHolder, long positionProjectionUs) {
        Object tag = WindowHolder.TAG;
        // windowIndex and positionProjectionUs are ignored, so every call fills the holder with
        // the same values.
        windowHolder.set(this.mediaItem, null, -9223372036854775807L, -9223372036854775807L, -9223372036854775807L, false, true, null, 0L, -9223372036854775807L, 0L);
        windowHolder.isPlaceholder = true;
        return windowHolder;
    }
}
