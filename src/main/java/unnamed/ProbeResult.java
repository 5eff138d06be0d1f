package unnamed;

/**
 * What FFprobe.probeMedia reads from a media file: container format, codec, whether it has a video stream, and its duration.
 */
public final class ProbeResult {
    public final String format;
    public final String codec;
    public final boolean hasVideo;
    public final long duration;

    public ProbeResult(String format, String codec, boolean hasVideo, long duration) {
        this.format = format;
        this.codec = codec;
        this.hasVideo = hasVideo;
        this.duration = duration;
    }
}
