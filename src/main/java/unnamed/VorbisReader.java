/*
 * Parses Vorbis header packets for StreamReader, which calls readHeaders once per packet until it
 * returns false. The first call builds a VorbisSetup and publishes a Format. A packet of type 3
 * rebuilds the setup with the parsed comments and prepares a pending seek map. A packet starting
 * with 0xFF ends the header stage and hands that seek map over. reset(true) clears both fields so
 * the next stream starts with no setup.
 */
package unnamed;

import java.util.Arrays;

public final class VorbisReader extends StreamReader
{
    public VorbisSetup vorbisSetup;
    public VorbisInfo pendingSeekMap;

    @Override
    public final boolean readHeaders(final BufferSlice bufferSlice, final long n, final DropboxRemote dropboxRemote) {
        final byte[] data = bufferSlice.data;
        final VorbisSetup setup = this.vorbisSetup;
        if (setup == null) {
            final FormatBuilder formatBuilder = (this.vorbisSetup = new VorbisSetup(data, 17)).setHeader(Arrays.copyOfRange(data, 9, bufferSlice.limit), null).build();
            formatBuilder.containerMimeType = MimeTypes2.normalize("audio/ogg");
            dropboxRemote.format = new Format(formatBuilder);
            return true;
        }
        // Masking with 0x7F ignores the top bit, so any first byte whose low seven bits equal 3
        // counts.
        if ((data[0] & 0x7F) == 0x3) {
            final TaggedHolder comments = ListHelpers.parseComments(bufferSlice);
            final VorbisSetup vorbisSetup2 = new VorbisSetup(setup.header, setup.channels, setup.sampleRate, setup.bitrateMax, setup.bitrateNominal, setup.blockSizes, setup.modes, setup.codebooks, comments, setup.setupHeader);
            this.vorbisSetup = vorbisSetup2;
            final VorbisInfo pendingSeekMap = new VorbisInfo();
            pendingSeekMap.setup = vorbisSetup2;
            pendingSeekMap.comments = comments;
            pendingSeekMap.granule = -1L;
            pendingSeekMap.lastGranule = -1L;
            this.pendingSeekMap = pendingSeekMap;
            return true;
        }
        // A first byte of 0xFF ends the headers; the pending seek map gets granule n, the page
        // start passed in by the caller.
        if (data[0] == -1) {
            final VorbisInfo pendingSeekMap2 = this.pendingSeekMap;
            if (pendingSeekMap2 != null) {
                pendingSeekMap2.granule = n;
                dropboxRemote.seekMap = pendingSeekMap2;
            }
            ((Format) dropboxRemote.format).getClass();
            return false;
        }
        // Any other packet keeps header reading going.
        return true;
    }

    @Override
    public final void reset(final boolean b) {
        super.reset(b);
        if (b) {
            this.vorbisSetup = null;
            this.pendingSeekMap = null;
        }
    }
}
