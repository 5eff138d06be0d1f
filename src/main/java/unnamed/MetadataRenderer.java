/*
 * Reads metadata samples from a source, decodes them with decoders from ByteCodec.DEFAULT and
 * flattens nested entries. Each result goes to the player's dispatcher once playback reaches its
 * timestamp. render reads at most one sample into pendingMetadata and publishes it when due.
 * onStreamChanged sets the decoder and the stream offset that adjustTimestamp subtracts, so it
 * must run before samples are decoded. Publishing runs on the given looper's handler when one
 * exists, otherwise inline inside render.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public final class MetadataRenderer extends RendererBase implements Handler.Callback {
    /**
     * Holds at most one decoded item, its time already relative to streamOffsetUs; no new sample
     * is read while it is set.
     */
    public TimedMetadata pendingMetadata;
    public final ByteCodec decoderFactory;
    public final ServiceBinding playerOutput;
    public final Handler handler;
    public final TimedEntry inputBuffer;
    /**
     * Holds the sentinel -9223372036854775807 until onStreamChanged runs and again after
     * onDisabled; adjustTimestamp requires a different value.
     */
    public long streamOffsetUs;
    /**
     * Taken from the last format read and stamped onto each buffer before decoding.
     */
    public long subsampleOffsetUs;
    public ArrayUtilBase decoder;
    public boolean inputStreamEnded;
    public boolean outputStreamEnded;

    public MetadataRenderer(ServiceBinding serviceBinding, Looper looper) {
        super(5);
        ByteCodec defaultFactory = ByteCodec.DEFAULT;
        Handler createHandler;
        this.playerOutput = serviceBinding;
        // Without a looper no handler is created, and render publishes inline on its own thread.
        if (looper == null) {
            createHandler = null;
        } else {
            String str = ArrayUtils.INFO;
            createHandler = new Handler(looper, this);
        }
        this.handler = createHandler;
        this.decoderFactory = defaultFactory;
        this.inputBuffer = new TimedEntry(1);
        this.streamOffsetUs = -9223372036854775807L;
    }

    @Override
    public final int supportsFormat(TrackFormat format) {
        if (this.decoderFactory.supports(format)) {
            // A format with a non-zero cryptoType gets support level 2 instead of 4; unsupported
            // formats report 0.
            return RendererBase.createCapabilities(format.cryptoType == 0 ? 4 : 2, 0, 0, 0);
        }
        return RendererBase.createCapabilities(0, 0, 0, 0);
    }

    /**
     * Appends every entry to arrayList in order. An entry whose wrapped format the factory
     * supports is replaced by the entries decoded from its wrapped bytes, recursively; a payload
     * that decodes to null adds nothing.
     */
    public final void decodeMetadata(TimedMetadata metadata, ArrayList arrayList) {
        TrackFormat format;
        boolean supported;
        int i = 0;
        while (true) {
            SpliceCommandBase[] spliceCommandBaseArr = metadata.entries;
            if (i < spliceCommandBaseArr.length) {
                format = spliceCommandBaseArr[i].getWrappedFormat();
                if (format == null) {
                    arrayList.add(spliceCommandBaseArr[i]);
                } else {
                    supported = this.decoderFactory.supports(format);
                    if (!supported) {
                        arrayList.add(spliceCommandBaseArr[i]);
                    } else {
                        // Entries wrapping another metadata format are decoded recursively
                        ArrayUtilBase wrappedDecoder = this.decoderFactory.createDecoder(format);
                        byte[] c = spliceCommandBaseArr[i].getWrappedBytes();
                        c.getClass();
                        // Overwrites the shared inputBuffer, so callers must have finished
                        // decoding it; render calls this only after its own decode.
                        TimedEntry timedEntry = this.inputBuffer;
                        timedEntry.clear();
                        timedEntry.ensureSpaceForWrite(c.length);
                        String str = ArrayUtils.INFO;
                        timedEntry.data.put(c);
                        timedEntry.flip();
                        TimedMetadata decoded = wrappedDecoder.decode(this.inputBuffer);
                        if (decoded != null) {
                            decodeMetadata(decoded, arrayList);
                        }
                    }
                }
                i++;
            } else {
                return;
            }
        }
    }

    public final long adjustTimestamp(long j) {
        // Makes an absolute sample time relative to the current stream; e.g. offset 1,000,000 and
        // time 1,500,000 give 500,000.
        Checks.checkState(j != -9223372036854775807L);
        Checks.checkState(this.streamOffsetUs != -9223372036854775807L);
        return j - this.streamOffsetUs;
    }

    public final void publishMetadata(TimedMetadata metadata) {
        MetadataBuilder builder;
        MetadataSnapshot snapshot;
        // Starts from the dispatcher's stored snapshot, so new entries accumulate onto earlier
        // metadata.
        builder = this.playerOutput.dispatcher.metadataSnapshot.buildUpon();
        for (SpliceCommandBase spliceCommandBase : metadata.entries) {
            spliceCommandBase.populate(builder);
        }
        TaskDispatcher taskDispatcher = this.playerOutput.dispatcher;
        taskDispatcher.metadataSnapshot = new MetadataSnapshot(builder);
        snapshot = taskDispatcher.buildMetadata();
        // Event 14 is queued only when the rebuilt metadata differs from the current one; event
        // 28, carrying the raw metadata, is always queued, then the queue drains.
        if (!snapshot.equals(taskDispatcher.currentMetadata)) {
            taskDispatcher.currentMetadata = snapshot;
            taskDispatcher.listeners.enqueueEvent(14, new ChunkWriter2(this.playerOutput, (byte) 20));
        }
        ServiceBinding serviceBinding = this.playerOutput;
        taskDispatcher = serviceBinding.dispatcher;
        taskDispatcher.listeners.enqueueEvent(28, new ChunkWriter2(metadata, (byte) 21));
        taskDispatcher.listeners.drain();
    }

    @Override
    public final boolean handleMessage(Message message) {
        // Only code 1, the one render posts, is handled; any other code goes to
        // Failures.throwIllegalStateEmpty.
        if (message.what != 1) {
            Failures.throwIllegalStateEmpty();
            return false;
        }
        publishMetadata((TimedMetadata) message.obj);
        return true;
    }

    @Override
    public final String getName() {
        return "MetadataRenderer";
    }

    @Override
    public final boolean isEnded() {
        return this.outputStreamEnded;
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final void onDisabled() {
        // Drops the decoder, the pending item and the offset, so onStreamChanged must run again
        // before render decodes anything.
        this.pendingMetadata = null;
        this.decoder = null;
        this.streamOffsetUs = -9223372036854775807L;
    }

    @Override
    public final void onPositionReset(long j, boolean z, boolean z2) {
        // Keeps the decoder and the offset; clearing only the pending item and end flags lets
        // reading resume from the new position.
        this.pendingMetadata = null;
        this.inputStreamEnded = false;
        this.outputStreamEnded = false;
    }

    @Override
    public final void onStreamChanged(TrackFormat[] formatArr, long j, long j2, PeriodId periodId) {
        ArrayUtilBase created;
        // Only the first format of the array creates the decoder.
        created = this.decoderFactory.createDecoder(formatArr[0]);
        this.decoder = created;
        TimedMetadata pending = this.pendingMetadata;
        if (pending != null) {
            // Rebase the pending timestamp onto the new stream offset
            long j3 = pending.presentationTimeUs;
            // Keeps the same absolute time under the new offset; e.g. old offset 0, pending at
            // 2,000,000, new offset 1,500,000 gives 500,000. A new object is made only when the
            // time changes.
            long j4 = (this.streamOffsetUs + j3) - j2;
            this.pendingMetadata = j3 != j4 ? new TimedMetadata(j4, pending.entries) : pending;
        }
        this.streamOffsetUs = j2;
    }

    @Override
    public final void render(long j, long j2) {
        // The loop repeats only after a pending item is published, so each pass may read one more
        // sample; it stops once nothing is due.
        boolean z = true;
        while (z) {
            if (!this.inputStreamEnded && this.pendingMetadata == null) {
                this.inputBuffer.clear();
                TaggedHolder taggedHolder = this.formatHolder;
                taggedHolder.clear();
                // As the handling of the second read shows, -4 means the buffer was filled and -5
                // means a format was placed in the holder.
                int y = readSource(taggedHolder, this.inputBuffer, 5);
                // A peek returning -3 without the end flag reads nothing this pass.
                if (y != -3 || this.inputBuffer.hasFlag(4)) {
                    // A peeked sample is only read once it is due within one second
                    boolean readNow;
                    if (y == -4 && !this.inputBuffer.hasFlag(4)) {
                        readNow = j >= this.inputBuffer.timeUs - 1000000L;
                    } else if (y == -4 || y == -3) {
                        long readingPositionUs = this.readingPositionUs;
                        readNow = readingPositionUs != -9223372036854775807L
                                && j - this.rendererOffsetUs >= readingPositionUs - 1000000L;
                    } else {
                        readNow = true;
                    }
                    if (readNow) {
                        int result = readSource(taggedHolder, this.inputBuffer, 0);
                        if (result == -4) {
                            if (this.inputBuffer.hasFlag(4)) {
                                this.inputStreamEnded = true;
                            } else if (this.inputBuffer.timeUs >= this.lastResetPositionUs) {
                                this.inputBuffer.timestamp = this.subsampleOffsetUs;
                                this.inputBuffer.flip();
                                ArrayUtilBase arrayUtilBase = this.decoder;
                                String str = ArrayUtils.INFO;
                                TimedMetadata decoded = arrayUtilBase.decode(this.inputBuffer);
                                if (decoded != null) {
                                    ArrayList arrayList = new ArrayList(decoded.entries.length);
                                    decodeMetadata(decoded, arrayList);
                                    // If every entry resolves to nothing, pendingMetadata stays
                                    // null.
                                    if (!arrayList.isEmpty()) {
                                        this.pendingMetadata = new TimedMetadata(adjustTimestamp(this.inputBuffer.timeUs), (SpliceCommandBase[]) arrayList.toArray(new SpliceCommandBase[0]));
                                    }
                                }
                            }
                        } else if (result == -5) {
                            TrackFormat format = (TrackFormat) taggedHolder.format;
                            this.subsampleOffsetUs = format.subsampleOffsetUs;
                        }
                    }
                }
            }
            TimedMetadata pending = this.pendingMetadata;
            // Example: offset 1,000,000, pending at 500,000 and j at 1,600,000 give 600,000, so
            // the item is due and is published.
            z = pending != null && pending.presentationTimeUs <= adjustTimestamp(j);
            if (z) {
                Handler handler = this.handler;
                if (handler != null) {
                    handler.obtainMessage(1, this.pendingMetadata).sendToTarget();
                } else {
                    publishMetadata(this.pendingMetadata);
                }
                // Cleared right after posting; in the handler case publishing happens later on
                // that looper.
                this.pendingMetadata = null;
                z = true;
            }
            // Output ends only after the end flag has been read and the last pending item has gone
            // out.
            if (this.inputStreamEnded && this.pendingMetadata == null) {
                this.outputStreamEnded = true;
            }
        }
    }
}
