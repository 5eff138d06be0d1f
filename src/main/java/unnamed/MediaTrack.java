/*
 * Binds a track type to one entry of a SampleTable. The constructor caches formats[index] as
 * timeline, so index must lie within that array. Subclasses report the sample count.
 */
package unnamed;

public abstract class MediaTrack {
    public final int trackType;
    public final SampleTable table;
    public final int index;
    public final Format timeline;

    public MediaTrack(int trackType, SampleTable sampleTable, int index) {
        this.trackType = trackType;
        table = sampleTable;
        this.index = index;
        timeline = sampleTable.formats[index];
    }

    public abstract int getSampleCount();

    public boolean isSameTrack(MediaTrack mediaTrack) {
        TrackSample trackSample = (TrackSample) mediaTrack;
        return false;
    }
}
