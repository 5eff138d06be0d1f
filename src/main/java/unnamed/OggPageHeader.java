/*
 * Reads Ogg page headers by peeking at input rather than consuming it. populateHeader checks the
 * capture pattern and revision and reads the granule position and segment table. It sums the
 * lacing values into payloadSize, leaving results in public fields and segmentSizes.
 * skipToPageHeader scans forward one byte at a time for the capture pattern, up to a limit or the
 * end of input.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

public final class OggPageHeader {

  private static final int MAX_SEGMENT_COUNT = 255;
  private static final int MAX_PAGE_HEADER_SIZE = 27;
  // "OggS"
  private static final long CAPTURE_PATTERN = 1332176723L;
  private static final int RESULT_END_OF_INPUT = -1;

  /**
   * Sized 255 because the segment count is a single unsigned byte.
   */
  public final int[] segmentSizes = new int[MAX_SEGMENT_COUNT];

  public final ByteBufferReader2 scratch = new ByteBufferReader2(MAX_SEGMENT_COUNT);

  public int headerSize;
  public int payloadSize;
  public short version;
  public short segmentCount;
  public long granulePosition;

  /**
   * In quiet mode, end of input or an unsupported revision returns false instead of throwing.
   */
  public boolean populateHeader(PeekableExtractorInput input, boolean quiet) throws IOException {
    // Fields are cleared first so values from an earlier page do not survive.
    version = 0;
    granulePosition = 0;
    segmentCount = 0;
    headerSize = 0;
    payloadSize = 0;
    scratch.reset(MAX_PAGE_HEADER_SIZE);
    boolean peeked;
    try {
      peeked = input.peekFully(scratch.data, 0, MAX_PAGE_HEADER_SIZE, quiet);
    } catch (EOFException e) {
      if (!quiet) {
        throw e;
      }
      peeked = false;
    }
    if (!peeked
        || scratch.readUnsignedInt() != CAPTURE_PATTERN) {
      return false;
    }

    int revision = scratch.readUnsignedByte();
    if (revision != 0) {
      if (quiet) {
        return false;
      }
      throw BitstreamException.createMalformed("unsupported bit stream revision");
    }
    // Holds the byte after the revision, the header type byte.
    version = (short) scratch.readUnsignedByte();
    granulePosition = scratch.readLittleEndianLong();
    scratch.readLittleEndianUnsignedInt(); // Bitstream serial number
    scratch.readLittleEndianUnsignedInt(); // Page sequence number
    scratch.readLittleEndianUnsignedInt(); // Checksum
    segmentCount = (short) scratch.readUnsignedByte();
    // For example 3 segments give a header of 27 + 3 = 30 bytes.
    headerSize = MAX_PAGE_HEADER_SIZE + segmentCount;


    scratch.reset(segmentCount);
    boolean segmentsPeeked;
    try {
      segmentsPeeked = input.peekFully(scratch.data, 0, segmentCount, quiet);
    } catch (EOFException e) {
      if (!quiet) {
        throw e;
      }
      segmentsPeeked = false;
    }
    if (!segmentsPeeked) {
      return false;
    }

    for (var i = 0; i < segmentCount; i++) {
      int segmentSize = scratch.readUnsignedByte();
      segmentSizes[i] = segmentSize;
      // Lacing values 255, 255 and 10 give a payloadSize of 520.
      payloadSize += segmentSize;
    }

    return true;
  }

  public boolean skipToPageHeader(PeekableExtractorInput input, long limit) throws IOException {
    // Requires that nothing has been peeked ahead of the read position.
    Assertions.checkState(input.position == input.getPeekPosition());
    scratch.reset(4);
    // Leaves this loop once fewer than four bytes remain before the limit, since a full pattern
    // could not fit there.
    while (limit == -1 || input.position + 4 < limit) {
      boolean peeked = false;
      try {
        peeked = input.peekFully(scratch.data, 0, 4, true);
      } catch (EOFException e) {
      }
      if (!peeked) {
        break;
      }
      scratch.setPosition(0);
      if (scratch.readUnsignedInt() == CAPTURE_PATTERN) {
        // Rewinds the peek so the next read starts at the capture pattern.
        input.peekBufferPosition = 0;
        return true;
      }
      // No match at this byte, so it advances one byte and tries again.
      input.skipFully(1, false);
    }

    // Skip one byte at a time until the limit or the end of input
    while (limit == -1 || input.position < limit) {
      // Takes one byte from already peeked data if any, otherwise reads one byte from upstream.
      int peekedAmount = Math.min(input.peekBufferLength, 1);
      input.updatePeekBuffer(peekedAmount);
      if (peekedAmount == 0) {
        peekedAmount =
            input.readFromUpstream(
                input.scratchSpace, 0, Math.min(1, input.scratchSpace.length), 0, true);
      }
      if (peekedAmount == RESULT_END_OF_INPUT) {
        break;
      }
      input.position += peekedAmount;
    }

    return false;
  }
}
