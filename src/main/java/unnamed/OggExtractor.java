/*
 * Extracts Ogg streams. detectCodec reads the first page and up to 8 payload bytes to choose a
 * Vorbis, Theora or Flac StreamReader. init must run before read. read then runs a state machine
 * kept in the reader's mode byte: 0 reads header pages, 1 skips to the start position, 2 reads
 * packets and emits samples, and 3 is end of input. read returns 0 to continue, 1 when
 * positionHolder holds a seek position, and -1 at end. seek clears the page state and either
 * resets the reader or sets a target granule.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

public final class OggExtractor implements Extractor
{
    public ExtractorOutput output;
    public StreamReader reader;
    public boolean outputInitialized;

    @Override
    public final int read(final PeekableInput peekableInput, PositionHolder positionHolder) throws IOException {
        // getClass serves as a null check, so calling read before init throws a
        // NullPointerException.
        this.output.getClass();
        DataReader dataReader;
        // Codec detection happens only on the first read; afterwards peekPosition is put back to
        // 0.
        if (this.reader == null) {
            dataReader = (DataReader)peekableInput;
            if (!this.detectCodec(dataReader)) {
                throw BitstreamException.create("Failed to determine bitstream type", null);
            }
            dataReader.peekPosition = 0;
        }
        if (!this.outputInitialized) {
            // Only one track (id 0) is opened, so the tracks are ended right away, and the reader
            // is reset with its state cleared before use.
            final TrackOutput track = this.output.track(0, 1);
            this.output.endTracks();
            this.reader.output = this.output;
            this.reader.trackOutput = track;
            this.reader.reset(true);
            this.outputInitialized = true;
        }
        final StreamReader reader2 = this.reader;
        final OggState reader3 = reader2.state;
        final BufferSlice buffer = reader3.buffer;
        reader2.trackOutput.getClass();
        byte b2 = reader2.mode;
        int n;
        if (b2 != 0) {
            if (b2 != 1) {
                if (b2 != 2) {
                    if (b2 == 3) {
                        n = -1;
                    }
                    else {
                        TaskDispatcher.throwIllegalStateEmpty();
                        n = 0;
                    }
                }
                else {
                    dataReader = (DataReader)peekableInput;
                    // findTarget returns a position to seek to when it is 0 or more; -1 means
                    // none; lower values encode a skip of -(target + 2) bytes, so -7 skips 5.
                    final long target = reader2.payloadReader.findTarget(dataReader);
                    if (target >= 0L) {
                        positionHolder.value = target;
                        return 1;
                    }
                    if (target < -1L) {
                        reader2.skipTo(-(target + 2L));
                    }
                    // The seek map and duration are sent to the output only once.
                    if (!reader2.outputSeekMap) {
                        final SeekMap seekMap = reader2.payloadReader.getSeekMap();
                        seekMap.getClass();
                        reader2.output.seekMap(seekMap);
                        reader2.trackOutput.setDuration(seekMap.getDurationUs());
                        reader2.outputSeekMap = true;
                    }
                    // pendingBytes above 0 means the header loop already read the page holding the
                    // first audio packet, so it is used before a new page is read.
                    if (reader2.pendingBytes > 0L || reader3.readPage(dataReader)) {
                        reader2.pendingBytes = 0L;
                        final long n2 = reader2.readPacket(buffer);
                        if (n2 >= 0L) {
                            final long granule = reader2.granule;
                            // Packets ending before targetGranule are dropped after a seek. For
                            // example, granule 88200 at 44100 Hz gives a timestamp of 2,000,000
                            // µs. Resetting targetGranule to -1 lets every later packet through.
                            if (granule + n2 >= reader2.targetGranule) {
                                final long n3 = granule * 1000000L / reader2.sampleRate;
                                reader2.trackOutput.sampleData(buffer.limit, buffer);
                                reader2.trackOutput.sampleMetadata(n3, 1, buffer.limit, 0, null);
                                reader2.targetGranule = -1L;
                            }
                        }
                        reader2.granule += n2;
                        n = 0;
                    }
                    else {
                        reader2.mode = 3;
                        n = -1;
                    }
                }
            }
            else {
                // Mode 1 skips startPosition bytes, cast to int, and then moves to packet reading.
                final int n4 = (int)reader2.startPosition;
                dataReader = (DataReader)peekableInput;
                dataReader.skipFully(n4, false);
                reader2.mode = 2;
                n = 0;
            }
        }
        else {
            // Read header packets until the first audio packet is reached
            while (true) {
                dataReader = (DataReader)peekableInput;
                if (!reader3.readPage(dataReader)) {
                    reader2.mode = 3;
                    return -1;
                }
                final long position = dataReader.position;
                final long startPosition = reader2.startPosition;
                // Records how far the current page reaches past the last header start, which the
                // packet phase later uses.
                reader2.pendingBytes = position - startPosition;
                // readHeaders returns false at the first non-header packet; until then
                // startPosition moves past each header page.
                if (!reader2.readHeaders(buffer, startPosition, reader2.setup)) {
                    break;
                }
                reader2.startPosition = ((DataReader)peekableInput).position;
            }
            final Format format = (Format)reader2.setup.format;
            reader2.sampleRate = format.sampleRate;
            if (!reader2.formatSet) {
                reader2.trackOutput.setFormat(format);
                reader2.formatSet = true;
            }
            // A seek map supplied by the headers takes priority. With no length,
            // UnknownLengthSeeker is used. Otherwise OggSeeker gets the stream bounds, the first
            // audio page's size and granule, and the page's end-of-stream flag (0x04).
            final VorbisInfo i = (VorbisInfo)reader2.setup.seekMap;
            if (i != null) {
                reader2.payloadReader = i;
            }
            else {
                final long length = ((DataReader)peekableInput).length;
                if (length == -1L) {
                    reader2.payloadReader = new UnknownLengthSeeker((byte) 16);
                }
                else {
                    final OggPageHeader header = reader3.header;
                    reader2.payloadReader = new OggSeeker(reader2, reader2.startPosition, length, header.headerSize + header.payloadSize, header.granulePosition, (header.version & 0x4) != 0x0);
                }
            }
            reader2.mode = 2;
            final byte[] data = buffer.data;
            // 65025 is 255 × 255, the largest Ogg page payload, so the buffer grows to at least
            // that size and keeps its limit.
            if (data.length != 65025) {
                buffer.setData(Arrays.copyOf(data, Math.max(65025, buffer.limit)), buffer.limit);
            }
            return 0;
        }
        return n;
    }

    @Override
    public final void seek(long n, long n2) {
        final StreamReader reader = this.reader;
        if (reader != null) {
            final OggState state = reader.state;
            final OggPageHeader header = state.header;
            header.version = 0;
            header.granulePosition = 0L;
            header.segmentCount = 0;
            header.headerSize = 0;
            header.payloadSize = 0;
            state.buffer.reset(0);
            state.pageIndex = -1;
            state.pageReady = false;
            // Seeking to position 0 resets the reader fully, and also clears its header state when
            // no seek map has been sent yet.
            if (n == 0L) {
                reader.reset(!reader.outputSeekMap);
            }
            else if (reader.mode != 0) {
                // Converts time in µs to a granule: 2,000,000 µs at 44100 Hz gives 88200. In mode
                // 0 only the page state is cleared.
                n2 *= reader.sampleRate;
                n = n2 / 1000000L;
                reader.targetGranule = n;
                final PayloadReader payloadReader = reader.payloadReader;
                payloadReader.startSeek(n);
                reader.mode = 2;
            }
        }
    }

    @Override
    public final boolean sniff(final PeekableInput peekableInput) throws IOException {
        try {
            return this.detectCodec((DataReader)peekableInput);
        }
        catch (BitstreamException ex) {
            return false;
        }
    }

    @Override
    public final void init(final ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public final void release() {
    }

    public final boolean detectCodec(final DataReader dataReader) throws IOException {
        final OggPageHeader header = new OggPageHeader();
        // The first page must have the beginning-of-stream flag (0x02); the checks then run in
        // order, each starting again from position 0.
        if (header.populateHeader(dataReader, true) && (header.version & 0x2) == 0x2) {
            final int min = Math.min(header.payloadSize, 8);
            final BufferSlice buffer = new BufferSlice(min);
            dataReader.readFully(buffer.data, 0, min, false);
            buffer.setPosition(0);
            // Needs at least 5 bytes, a first byte of 127 and an unsigned int equal to the
            // constant.
            if (buffer.bytesLeft() >= 5 && buffer.readUnsignedByte() == 127 && buffer.readUnsignedInt() == 1179402563L) {
                this.reader = new VorbisReader();
                return true;
            }
            buffer.setPosition(0);
            boolean headerPacketResult = false;
            try {
                headerPacketResult = HttpClient2.isTheoraHeader(1, buffer, true);
            }
            catch (BitstreamException ignoredException) {
            }
            if (headerPacketResult) {
                this.reader = new TheoraReader();
                return true;
            }
            buffer.setPosition(0);
            if (FlacReader.matchesSignature(buffer, FlacReader.SIGNATURE)) {
                this.reader = new FlacReader();
                return true;
            }
        }
        return false;
    }
}
