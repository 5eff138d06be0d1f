/*
 * Turns raw PCM bytes from a WAV data chunk into timed samples on one track. The constructor
 * checks the block size and builds the Format. seek publishes the seek map, format and duration,
 * and start resets the time base. write then buffers bytes and emits whole blocks.
 */
package unnamed;

import java.io.IOException;
import java.math.RoundingMode;

public final class PcmWriter implements ChunkWriter {
    public final ExtractorOutput eventSink;
    public final Format format;
    public final TrackOutput trackOutput;
    public final WavFormat wavFormat;
    public final int maxInputSize;
    public int pendingBytes;
    public long framesWritten;
    public long startOffsetUs;

    public PcmWriter(ExtractorOutput extractorOutput, TrackOutput trackOutput, WavFormat wavFormat, String mimeType, int encoding) throws BitstreamException {
        this.eventSink = extractorOutput;
        this.trackOutput = trackOutput;
        this.wavFormat = wavFormat;
        int childAtomSize = wavFormat.numChannels;
        int sampleRate = wavFormat.sampleRate;
        int frameSize = childAtomSize * wavFormat.bitsPerSample / 8;
        // Block size must equal channels × bits per sample / 8; with 2 channels at 16 bits that is
        // 4 bytes.
        if (wavFormat.blockSize != frameSize) {
            throw BitstreamException.create("Expected block size: " + frameSize + "; got: " + wavFormat.blockSize, (Throwable)null);
        } else {
            int byteRate = frameSize * sampleRate;
            int bitrate = byteRate * 8;
            // A sample holds about a tenth of a second but never less than one frame: 4-byte
            // frames at 44100 Hz give byteRate 176400 and maxInputSize 17640.
            this.maxInputSize = Math.max(frameSize, byteRate / 10);
            FormatBuilder formatBuilder = new FormatBuilder();
            formatBuilder.containerMimeType = MimeTypes2.normalize("audio/wav");
            formatBuilder.sampleMimeType = MimeTypes2.normalize(mimeType);
            formatBuilder.averageBitrate = bitrate;
            formatBuilder.peakBitrate = bitrate;
            formatBuilder.maxInputSize = this.maxInputSize;
            formatBuilder.channelCount = childAtomSize;
            // A zero wordCount leaves byteCount at -1; otherwise byteCount is wordCount times
            // four.
            formatBuilder.byteCount = wavFormat.wordCount == 0 ? -1 : wavFormat.wordCount << 2;
            formatBuilder.sampleRate = sampleRate;
            formatBuilder.pcmEncoding = encoding;
            this.format = new Format(formatBuilder);
        }
    }

    @Override
    public final boolean write(DataReader reader, long bytesLeft) throws IOException {
        // Fills until maxInputSize bytes are pending; a -1 from sampleData ends the input, so
        // write returns true.
        while(bytesLeft > 0L && this.pendingBytes < this.maxInputSize) {
            int bytesRead = this.trackOutput.sampleData(reader, (int)Math.min((long)(this.maxInputSize - this.pendingBytes), bytesLeft), true);
            if (bytesRead == -1) {
                bytesLeft = 0L;
            } else {
                this.pendingBytes += bytesRead;
                bytesLeft -= (long)bytesRead;
            }
        }

        int blockSize = this.wavFormat.blockSize;
        int blockCount = this.pendingBytes / blockSize;
        // Only whole blocks go out: 17642 pending bytes with blockSize 4 send 4410 blocks (17640
        // bytes) and keep 2 bytes pending.
        if (blockCount > 0) {
            // Blocks count as frames because blockSize equals the frame size; 44100 frames at
            // 44100 Hz add 1000000 µs, rounded down.
            long sampleOffsetUs = this.startOffsetUs + ArrayUtils.scale(this.framesWritten, 1000000L, (long)this.wavFormat.sampleRate, RoundingMode.DOWN);
            int size = blockCount * blockSize;
            this.pendingBytes -= size;
            this.trackOutput.sampleMetadata(sampleOffsetUs, 1, size, this.pendingBytes, null);
            this.framesWritten += (long)blockCount;
        }

        return bytesLeft <= 0L;
    }

    @Override
    public final void seek(int unit, long unitCount) {
        SeekResult result = new SeekResult(this.wavFormat, 1, unit, unitCount);
        this.eventSink.seekMap(result);
        this.trackOutput.format(this.format);
        this.trackOutput.durationUs(result.durationUs);
    }

    @Override
    public final void start(long startOffsetUs) {
        this.startOffsetUs = startOffsetUs;
        this.pendingBytes = 0;
        this.framesWritten = 0L;
    }
}
