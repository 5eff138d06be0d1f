/*
 * Supplies raw-audio silence of a given length as a media source. Preparing publishes a
 * single-period timeline of that duration, and each period request gets a new SilenceMediaPeriod
 * of the same length. The format and default media item are static values built once at class
 * load. The current media item can be swapped under the object's lock.
 */
package unnamed;

import android.net.Uri;

public final class SilenceMediaSource extends MediaSource {
    public static final Format SILENCE_FORMAT;
    public static final MediaItem SILENCE_MEDIA_ITEM;
    /**
     * 4096 bytes of zeros, since Java fills new arrays with zero.
     */
    public static final byte[] SILENCE_DATA = new byte[4096];

    static {
        FormatBuilder formatBuilder = new FormatBuilder();
        // Raw audio with PCM encoding 2, 44100 samples per second and two channels.
        formatBuilder.sampleMimeType = MimeTypes2.normalizeMimeType("audio/raw");
        formatBuilder.pcmEncoding = 2;
        formatBuilder.sampleRate = 44100;
        formatBuilder.channelCount = 2;
        SILENCE_FORMAT = new Format(formatBuilder);
        // The default media item uses an empty Uri and the silence format's title.
        SILENCE_MEDIA_ITEM = new MediaItem("SilenceMediaSource",
                new MediaItemParams(), new MediaItemProperties(Uri.EMPTY, SILENCE_FORMAT.title, DeviceFilter.DEFAULT),
                new ListHolder(new ListBuilder()), PlaylistMetadata.EMPTY, DefaultFactory.INSTANCE);
    }

    public final long durationUs;
    public MediaItem mediaItem;

    public SilenceMediaSource(long j) {
        // Rejects a negative duration; zero is accepted.
        Assertions.checkArgument(j >= 0);
        this.durationUs = j;
        this.mediaItem = SILENCE_MEDIA_ITEM;
    }

    @Override
    public final void prepareSourceInternal(TransferListener transferListener) {
        // Both the period and window durations equal durationUs, with zero offsets; the timeline
        // takes whichever media item is current at prepare time.
        refreshSourceInfo(new SinglePeriodTimeline(-9223372036854775807L, -9223372036854775807L, this.durationUs, this.durationUs, 0L, 0L, true, false, false, null, getMediaItem(), null));
    }

    @Override
    public final void maybeThrowSourceInfoRefreshError() {
    }

    @Override
    public final MediaPeriod2 createPeriod(MediaPeriodId mediaPeriodId, Allocator allocator, long j) {
        // Every call returns a new period covering the full duration; the allocator and start
        // position are not consulted here.
        return new SilenceMediaPeriod(this.durationUs);
    }

    @Override
    public final void releasePeriod(MediaPeriod2 mediaPeriod2) {
    }

    /**
     * Synchronized together with getMediaItem, so a reader on another thread sees the latest item.
     */
    @Override
    public final synchronized void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    @Override
    public final synchronized MediaItem getMediaItem() {
        return this.mediaItem;
    }
}
