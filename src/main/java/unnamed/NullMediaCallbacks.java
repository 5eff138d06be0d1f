/*
 * Implements many callback and factory interfaces in one class, mostly as no-ops, with a mode byte
 * that changes behaviour in one place. Byte-buffer sources are wrapped in a BufferDataSource
 * before being handed to a MediaMetadataRetriever or MediaExtractor. The clock reads elapsed
 * realtime, the subtitle factory rejects every format, and the result factory it returns depends
 * on mode.
 */
package unnamed;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

public final class NullMediaCallbacks implements ExtractorOutput, DataSourceSetter, SubtitleFactory, MediaSourceFactory, ClockProvider, ValueHolder, LifecycleMarker {
    /**
     * Set once in the constructor; in this class only createResultFactory reads it, where 17 picks
     * the URI file-descriptor path.
     */
    public final byte mode;

    /**
     * The ComponentHub argument is ignored; only mode is kept.
     */
    public NullMediaCallbacks(ComponentHub c, byte mode) {
        this.mode = mode;
    }

    public NullMediaCallbacks(byte mode) {
        this.mode = mode;
    }

    @Override
    public final void finish() {}

    @Override
    public final void putValue(int index, Serializable value) {}

    @Override
    public final long now() {
        // Milliseconds since boot, including deep sleep, so changes to the wall clock do not
        // affect it.
        return SystemClock.elapsedRealtime();
    }

    @Override
    public final SubtitleDecoder createSubtitleParser(Format format) {
        throw new IllegalStateException("This SubtitleParser.Factory doesn't support any formats.");
    }

    @Override
    public final void setDataSourceRetriever(MediaMetadataRetriever retriever, Object source) {
        // source must be a ByteBuffer; any other type throws ClassCastException.
        retriever.setDataSource(new BufferDataSource((ByteBuffer) source));
    }

    @Override
    public final void setDataSourceExtractor(MediaExtractor extractor, Object source) throws IOException {
        extractor.setDataSource(new BufferDataSource((ByteBuffer) source));
    }

    @Override
    public final ResultFactory createResultFactory(Allocator residence) {
        // Mode 17 builds a UriFileFactory over a Uri-to-ParcelFileDescriptor loader; every other
        // mode builds a StreamFactory over a StreamModel-to-InputStream loader.
        switch (mode) {
            case 17:
                return new UriFileFactory(residence.loaderFor(Uri.class, ParcelFileDescriptor.class), (byte) 0);
            default:
                return new StreamFactory(residence.loaderFor(StreamModel.class, InputStream.class));
        }
    }

    @Override
    public final boolean supportsFormat(Format format) {
        return false;
    }

    @Override
    public final void reset() {}

    @Override
    public final void onScrollLimit(
            int view, int position, int totalItemCount, boolean transform) {}

    @Override
    public final void onScrollProgress(
            int holder, int itemType, int widthMeasured, int heightMeasured) {}

    @Override
    public final TrackOutput track(int id, int type) {
        // Returns a fresh TrackBuffer on each call, whatever the id and type.
        return new TrackBuffer();
    }

    @Override
    public final int getSupportLevel(Format format) {
        return 1;
    }

    @Override
    public final void onSeekMap(SeekMap seekMap) {}
}
