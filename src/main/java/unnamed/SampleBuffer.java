package unnamed;

/**
 * The sample data PlaybackSink.queueBuffer takes.
 */
public final class SampleBuffer {
}
