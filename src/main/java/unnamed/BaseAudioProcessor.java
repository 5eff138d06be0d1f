/*
 * Base class for Media3 audio processors. configure records the input format and asks the
 * onConfigure hook for an output format. A subclass then fills output through replaceOutputBuffer,
 * and getOutput hands that buffer over once. The format fields and the pending output buffer are
 * shared by every lifecycle call. flush, reset and queueEndOfStream are final: each updates that
 * state before calling its overridable hook.
 */
package unnamed;

import androidx.media3.common.audio.AudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseAudioProcessor implements AudioProcessor {
    public AudioProcessor.AudioFormat outputFormat;
    public AudioProcessor.AudioFormat inputFormat;
    public boolean inputEnded;
    public AudioProcessor.AudioFormat pendingOutputFormat;
    public AudioProcessor.AudioFormat pendingInputFormat;
    public ByteBuffer pendingOutput;
    public ByteBuffer outputBuffer;

    /**
     * Any encoding other than 2 throws. A sample rate of -1 yields NOT_SET, which leaves isActive
     * false after configure.
     */
    public AudioProcessor.AudioFormat onConfigure(final AudioProcessor.AudioFormat format) throws AudioProcessor.UnhandledAudioFormatException {
        if (format.encoding != 2) {
            throw new AudioProcessor.UnhandledAudioFormatException(format);
        }

        if (format.sampleRate == -1) {
            return AudioProcessor.AudioFormat.NOT_SET;
        } else {
            return format;
        }
    }

    @Override
    public boolean isActive() {
        return outputFormat != AudioProcessor.AudioFormat.NOT_SET;
    }

    /**
     * True only after queueEndOfStream, and only once getOutput has drained the last buffer,
     * because getOutput swaps pendingOutput back to EMPTY_BUFFER.
     */
    @Override
    public boolean isEnded() {
        return inputEnded && pendingOutput == AudioProcessor.EMPTY_BUFFER;
    }

    @Override
    public ByteBuffer getOutput() {
        // Hands over the pending buffer and clears the field, so a second call with no new output
        // returns EMPTY_BUFFER.
        final ByteBuffer pendingOutput = this.pendingOutput;
        this.pendingOutput = AudioProcessor.EMPTY_BUFFER;
        return pendingOutput;
    }

    @Override
    public final void queueEndOfStream() {
        inputEnded = true;
        onQueueEndOfStream();
    }

    /**
     * The input format is stored before onConfigure runs, so the hook can read it. NOT_SET is
     * returned whenever the hook's result leaves the processor inactive.
     */
    @Override
    public final AudioProcessor.AudioFormat configure(final AudioProcessor.AudioFormat inputFormat) throws AudioProcessor.UnhandledAudioFormatException {
        this.inputFormat = inputFormat;
        outputFormat = onConfigure(inputFormat);
        return isActive() ? outputFormat : AudioProcessor.AudioFormat.NOT_SET;
    }

    /**
     * Configured formats are kept and copied to the pending fields, while queued output and the
     * end flag are dropped.
     */
    @Override public final void flush() {
        pendingOutput = AudioProcessor.EMPTY_BUFFER;
        inputEnded = false;
        pendingInputFormat = inputFormat;
        pendingOutputFormat = outputFormat;
        onFlush();
    }

    /**
     * Returns to the unconfigured state set up by the constructor and also drops the reusable
     * buffer, so the next replaceOutputBuffer allocates a new one.
     */
    @Override
    public final void reset() {
        pendingOutput = AudioProcessor.EMPTY_BUFFER;
        inputEnded = false;
        outputBuffer = AudioProcessor.EMPTY_BUFFER;
        inputFormat = AudioProcessor.AudioFormat.NOT_SET;
        outputFormat = AudioProcessor.AudioFormat.NOT_SET;
        pendingInputFormat = AudioProcessor.AudioFormat.NOT_SET;
        pendingOutputFormat = AudioProcessor.AudioFormat.NOT_SET;
        onReset();
    }

    public void onFlush() {
    }

    public void onQueueEndOfStream() {
    }

    public void onReset() {
    }

    public BaseAudioProcessor() {
        pendingOutput = outputBuffer = AudioProcessor.EMPTY_BUFFER;
        inputFormat = AudioProcessor.AudioFormat.NOT_SET;
        outputFormat = AudioProcessor.AudioFormat.NOT_SET;
        pendingInputFormat = AudioProcessor.AudioFormat.NOT_SET;
        pendingOutputFormat = AudioProcessor.AudioFormat.NOT_SET;
    }

    /**
     * Reuses the current buffer when its capacity covers limit; otherwise it allocates a direct,
     * native-order buffer. The result also becomes pendingOutput. Example: with capacity 4096,
     * limit 1024 clears and reuses the buffer, whose limit is back at 4096; limit 8192 allocates a
     * new 8192-byte buffer.
     */
    public final ByteBuffer replaceOutputBuffer(final int limit) {
        final ByteBuffer buffer = this.outputBuffer;
        if (buffer.capacity() < limit) {
            this.outputBuffer = ByteBuffer.allocateDirect(limit).order(ByteOrder.nativeOrder());
        } else {
            ((Buffer) buffer).clear();
        }
        return pendingOutput = this.outputBuffer;
    }
}
