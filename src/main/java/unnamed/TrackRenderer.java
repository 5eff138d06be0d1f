/*
 * Per-track state over a SampleSink: frame and sample counters, output and end-of-stream flags,
 * and two readers, one built from Checks2.INITIAL_DATA and one from 4.
 */
package unnamed;

public final class TrackRenderer extends MemoryAccessor
{
    public int frameCount;
    public int sampleCount;
    public boolean hasOutput;
    public final ByteBufferReader2 audioBuffer;
    public final ByteBufferReader2 scratchBuffer;
    public boolean endOfStream;
    
    public TrackRenderer(final SampleSink sink) {
        super(sink);
        this.audioBuffer = new ByteBufferReader2(Checks2.INITIAL_DATA);
        this.scratchBuffer = new ByteBufferReader2(4);
    }
}
