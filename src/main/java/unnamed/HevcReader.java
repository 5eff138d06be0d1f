/*
 * Splits an HEVC transport-stream payload into NAL units and groups them into samples written to a
 * TrackOutput. consume hands each chunk to the output, then scans it for start codes. Bytes
 * between start codes go through feedData into the parameter-set and SEI buffers. Each start code
 * triggers outputPicture for the unit that just ended and processNalHeader for the new one. The
 * VPS, SPS and PPS yield the track format once, after which only the SEI buffers keep collecting.
 * createTracks must run before consume or packetFinished, because both need output and
 * sampleWriter.
 */
package unnamed;

import java.util.Collections;
import java.util.Objects;

public final class HevcReader implements ElementaryStreamReader {

    public final RequestState timestampAdjuster;

    // Per packet state that gets reset at the start of each packet.
    public long pesTimeUs;

    /**
     * Passed to every findNalUnit call and cleared only in reset, so it is kept across consume
     * calls rather than per chunk.
     */
    public final boolean[] prefixFlags;
    public final NalUnitBuffer vps;
    public final NalUnitBuffer sps;
    public final NalUnitBuffer pps;
    public final NalUnitBuffer seiPrefix;
    public final NalUnitBuffer seiSuffix;

    public PendingSampleWriter sampleWriter;

    /**
     * Running count of bytes handed to consume; absolute NAL unit positions are measured against
     * it.
     */
    public long totalBytes;

    public boolean hasOutputFormat;
    public String trackId;
    public TrackOutput output;

    public final ByteBufferReader2 scratch;

    public HevcReader(RequestState timestampAdjuster) {
        this.timestampAdjuster = timestampAdjuster;
        prefixFlags = new boolean[3];
        // Each buffer is keyed by an HEVC NAL unit type: 32 VPS, 33 SPS, 34 PPS, 39 prefix SEI and
        // 40 suffix SEI.
        vps = new NalUnitBuffer(32);
        sps = new NalUnitBuffer(33);
        pps = new NalUnitBuffer(34);
        seiPrefix = new NalUnitBuffer(39);
        seiSuffix = new NalUnitBuffer(40);
        // Starts at Long.MIN_VALUE + 1, the same value reset restores, until packetStarted
        // supplies a packet time.
        pesTimeUs = -9223372036854775807L;
        scratch = new ByteBufferReader2();
    }

    @Override
    public final void reset() {
        // sampleWriter is null until createTracks runs, so reset may be called earlier and only
        // clears the writer's flags when it exists.
        totalBytes = 0;
        pesTimeUs = -9223372036854775807L;
        Checks2.clearPrefixFlags(prefixFlags);
        vps.reset();
        sps.reset();
        pps.reset();
        seiPrefix.reset();
        seiSuffix.reset();
        timestampAdjuster.seiQueue.flush(0);
        // Clear sample writer state.
        if (sampleWriter != null) {
            sampleWriter.hasAudio = false;
            sampleWriter.hasVideo = false;
            sampleWriter.isEnabled = false;
            sampleWriter.isPaused = false;
            sampleWriter.isLooping = false;
        }
    }

    @Override
    public final void consume(ByteBufferReader2 wb) {
        // Fails unless createTracks has already set output.
        Objects.requireNonNull(output);
        while (wb.bytesLeft() > 0) {
            int offset = wb.position;
            final int limit = wb.limit;
            final byte[] data = wb.data;

            // Append the data to the buffer.
            totalBytes += wb.bytesLeft();
            // The whole chunk goes to the output before scanning; the scan only decides where
            // sample boundaries fall, using positions counted from totalBytes.
            output.sampleData(wb.bytesLeft(), wb);

            while (offset < limit) {
                int nalUnitOffset = Checks2.findNalUnit(data, offset, limit, prefixFlags);
                // findNalUnit returns limit when the range holds no start code, so the trailing
                // bytes still belong to the current NAL unit.
                if (nalUnitOffset == limit) {
                    // No further NAL unit start in this data; keep what is left.
                    feedData(data, offset, limit);
                    return;
                }

                // The type sits in bits 1–6 of the header byte after the three-byte start code;
                // for example header byte 0x42 gives (0x42 & 0x7E) >> 1 = 33, an SPS.
                int nalUnitType = (data[nalUnitOffset + 3] & 0x7E) >> 1;
                int nalUnitLengthFieldLength;
                // A zero just before the three-byte start code makes a four-byte start code, so
                // the unit begins one byte earlier and that zero is not fed as data of the
                // previous unit.
                if (nalUnitOffset > offset && data[nalUnitOffset - 1] == 0) {
                    nalUnitOffset--;
                    nalUnitLengthFieldLength = 4;
                } else {
                    nalUnitLengthFieldLength = 3;
                }
                int lengthToNalUnit = nalUnitOffset - offset;

                // Feed any remaining data into the parser.
                if (lengthToNalUnit > 0) {
                    feedData(data, offset, nalUnitOffset);
                }
                // With totalBytes 1000 after this chunk, limit 200 and nalUnitOffset 150, 50 bytes
                // lie past the start code and the new unit begins at absolute position 950.
                int bytesWrittenPastPosition = limit - nalUnitOffset;
                long absolutePosition = totalBytes - bytesWrittenPastPosition;
                // Output the sample with the NAL unit just ended.
                int bytesWrittenBeforePosition = lengthToNalUnit < 0 ? -lengthToNalUnit : 0;
                // A negative lengthToNalUnit means the start code began in earlier data. That many
                // bytes, already fed to the NAL buffers, become outputPicture's length argument,
                // which every endNalUnit call receives.
                outputPicture(bytesWrittenPastPosition, bytesWrittenBeforePosition,
                        absolutePosition, pesTimeUs);
                // Indicate the start of the next NAL unit.
                processNalHeader(bytesWrittenPastPosition, nalUnitType, absolutePosition, pesTimeUs);
                // Continue scanning the data.
                offset = nalUnitOffset + nalUnitLengthFieldLength;
            }
        }
    }

    @Override
    public final void packetStarted(int pesType, long pesTimeUs) {
        this.pesTimeUs = pesTimeUs;
    }

    @Override
    public final void packetFinished() {
        Objects.requireNonNull(output);
        // Treat the end of the stream as an implicit start of a new NAL unit or sample.
        timestampAdjuster.seiQueue.flush(0);
        // The end of a packet acts as a unit starting at totalBytes: outputPicture closes the last
        // unit. Type 48 is at least 32 and not 40, so processNalHeader writes any pending sample
        // while matching none of the prefix, sync or slice ranges.
        long nalUnitPosition = totalBytes;
        outputPicture(0, 0, nalUnitPosition, pesTimeUs);
        processNalHeader(0, 48,
                nalUnitPosition, pesTimeUs);
    }

    @Override
    public final void createTracks(ExtractorOutput extractorOutput, TrackIdGenerator idGenerator) {
        // Takes the track id from the generator and creates the output track and its sample
        // writer. timestampAdjuster then creates its own tracks from the same generator.
        idGenerator.generateNewId();
        idGenerator.checkInitialized();
        trackId = idGenerator.formatId;
        idGenerator.checkInitialized();
        output = extractorOutput.track(idGenerator.trackId, 2);
        sampleWriter = new PendingSampleWriter(output);
        timestampAdjuster.createTracks(extractorOutput, idGenerator);
    }

    // Internal methods.

    public final void outputPicture(int offset, int length, long nalUnitPosition, long pesTimeUs) {
        SeiMessageQueue seiQueue = timestampAdjuster.seiQueue;
        // Output any pending sample.
        int actualLengthToPosition = (int) (nalUnitPosition - sampleWriter.bufferedEnd);
        // actualLengthToPosition is the size of the unit just ended, because bufferedEnd holds
        // that unit's start from processNalHeader. With isLooping and hasVideo both set, only the
        // key-frame flag is copied and isLooping cleared. Otherwise isEnabled or hasVideo writes
        // any pending sample with offset plus that size, then starts a new sample at this unit's
        // position and time.
        if (sampleWriter.isLooping && sampleWriter.hasVideo) {
            sampleWriter.isKeyFrame = sampleWriter.isSyncFrame;
            sampleWriter.isLooping = false;
        } else if (sampleWriter.isEnabled || sampleWriter.hasVideo) {
            if (hasOutputFormat && sampleWriter.isPaused) {
                sampleWriter.writePendingSample(offset + actualLengthToPosition);
            }
            // Mark start and time of the new sample.
            sampleWriter.bufferedStart = sampleWriter.bufferedEnd;
            sampleWriter.pendingTimeUs = sampleWriter.durationUs;
            sampleWriter.isKeyFrame = sampleWriter.isSyncFrame;
            sampleWriter.isPaused = true;
        }

        // Parameter sets are gathered only until the format is output, which happens the first
        // time all three report completion.
        if (!hasOutputFormat) {
            vps.endNalUnit(length);
            sps.endNalUnit(length);
            pps.endNalUnit(length);
            if (vps.isCompleted && sps.isCompleted && pps.isCompleted) {
                // Construct and output the format.

                String id = trackId;
                // Initialization data is the VPS, SPS and PPS back to back; for example lengths
                // 20, 40 and 10 give a 70-byte array with the SPS at offset 20 and the PPS at 60.
                byte[] csdInfo = new byte[vps.nalLength + sps.nalLength + pps.nalLength];
                System.arraycopy(vps.nalData, 0, csdInfo, 0, vps.nalLength);
                System.arraycopy(sps.nalData, 0, csdInfo, vps.nalLength, sps.nalLength);
                System.arraycopy(pps.nalData, 0, csdInfo, vps.nalLength + sps.nalLength, pps.nalLength);
                // The SPS is parsed from offset 3 of its buffer; without profile info the codecs
                // string stays null.
                SpsData spsData = Checks2.parseSps(sps.nalData, 3, sps.nalLength, null);
                ColorInfo colorInfo = spsData.profileInfo;
                String codecs = colorInfo != null
                        ? CodecsParser.buildHevcCodecString(
                        colorInfo.profileSpace, colorInfo.tierFlag, colorInfo.profileIdc,
                        colorInfo.profileCompatibilityFlags, colorInfo.constraintBytes, colorInfo.levelIdc)
                        : null;
                TrackFormatBuilder formatBuilder = new TrackFormatBuilder();
                formatBuilder.id = id;
                formatBuilder.containerMimeType = MimeTypeUtils.normalize("video/mp2t");
                formatBuilder.sampleMimeType = MimeTypeUtils.normalize("video/hevc");
                formatBuilder.codecs = codecs;
                formatBuilder.width = spsData.width;
                formatBuilder.height = spsData.height;
                formatBuilder.decodedWidth = spsData.decodedWidth;
                formatBuilder.decodedHeight = spsData.decodedHeight;
                // The SPS stores bit depths minus 8 and the sub-layer count minus 1, hence the
                // additions here and below.
                formatBuilder.colorSettings =
                        new ColorSettings(
                                spsData.colorSpace,
                                spsData.colorRange,
                                spsData.colorTransfer,
                                null,
                                spsData.bitDepthLumaMinus8 + 8,
                                spsData.bitDepthChromaMinus8 + 8);
                formatBuilder.pixelWidthHeightRatio = spsData.pixelWidthHeightRatio;
                formatBuilder.maxNumReorderSamples = spsData.maxNumReorderPics;
                formatBuilder.maxSubLayers = spsData.maxSubLayersMinus1 + 1;
                formatBuilder.initializationData = Collections.singletonList(csdInfo);
                TrackFormat format = new TrackFormat(formatBuilder);
                output.format(format);
                int maxNumReorderSamples = format.maxNumReorderSamples;
                // A reorder depth of -1 fails this check before the SEI queue is sized from it.
                StateChecks.checkState(maxNumReorderSamples != -1);
                seiQueue.setMaxSize(maxNumReorderSamples);
                hasOutputFormat = true;
            }
        }
        // When a prefix or suffix SEI unit completes, its buffer is unescaped in place, the first
        // 5 bytes are skipped and the rest is queued with the current packet time.
        if (seiPrefix.endNalUnit(length)) {
            int unescapedLength =
                    Checks2.unescapeStream(seiPrefix.nalData, seiPrefix.nalLength);
            scratch.reset(seiPrefix.nalData, unescapedLength);
            scratch.skipBytes(5);
            seiQueue.add(pesTimeUs, scratch);
        }
        if (seiSuffix.endNalUnit(length)) {
            int unescapedLength =
                    Checks2.unescapeStream(seiSuffix.nalData, seiSuffix.nalLength);
            scratch.reset(seiSuffix.nalData, unescapedLength);
            scratch.skipBytes(5);
            seiQueue.add(pesTimeUs, scratch);
        }
    }

    /**
     * Called when there is data to append to the current NAL unit.
     *
     * @param data The data buffer.
     * @param offset The offset in {@code data} at which new data begins.
     * @param limit The limit (exclusive) in {@code data}.
     */
    public final void feedData(byte[] data, int offset, int limit) {
        // processNalHeader sets hasAudio for types 0–9 and 16–21. While it is set, the byte two
        // past the unit's start, the first byte after the two-byte HEVC NAL header, gives hasVideo
        // from its top bit. sampleCount counts bytes already seen in earlier chunks: with 1 seen
        // and a new chunk at offset 0, index 2 - 1 = 1 is read.
        if (sampleWriter.hasAudio) {
            int lengthToNextByte = offset + 2 - sampleWriter.sampleCount;
            if (lengthToNextByte < limit) {
                sampleWriter.hasVideo = (data[lengthToNextByte] & 0x80) != 0;
                sampleWriter.hasAudio = false;
            } else {
                sampleWriter.sampleCount += limit - offset;
            }
        }

        // After the format is output the parameter-set buffers are no longer fed, ended or
        // started.
        if (!hasOutputFormat) {
            vps.appendToNalUnit(data, offset, limit);
            sps.appendToNalUnit(data, offset, limit);
            pps.appendToNalUnit(data, offset, limit);
        }
        seiPrefix.appendToNalUnit(data, offset, limit);
        seiSuffix.appendToNalUnit(data, offset, limit);
    }

    public final void processNalHeader(
            int offset, int length, long nalUnitPosition, long pesTimeUs) {
        // Start a new sample.
        boolean lookingTime;
        // Every new unit clears the per-unit flags and records its start position and packet time;
        // the length parameter carries the NAL unit type.
        sampleWriter.hasVideo = false;
        sampleWriter.isEnabled = false;
        sampleWriter.durationUs = pesTimeUs;
        sampleWriter.sampleCount = 0;
        sampleWriter.bufferedEnd = nalUnitPosition;

        // Types 32 and up, except suffix SEI 40, end a sample being written unless a prefix run is
        // open. For example, type 34 with isPaused set and isLooping clear writes the pending
        // sample at offset.
        if (length >= 32 && length != 40) {
            if (sampleWriter.isPaused && !sampleWriter.isLooping) {
                if (hasOutputFormat) {
                    sampleWriter.writePendingSample(offset);
                }
                sampleWriter.isPaused = false;
            }
            // VPS, SPS, PPS, type 35 and prefix SEI open a prefix run; only the run's first unit
            // gets isEnabled, because later ones find isLooping already true.
            if (32 <= length && length <= 35 || length == 39) {
                sampleWriter.isEnabled = !sampleWriter.isLooping;
                sampleWriter.isLooping = true;
            }
        }

        // Types 16–21 are the HEVC random-access picture types and mark a sync frame; together
        // with types 0–9 they request the slice-flag read in feedData.
        sampleWriter.isSyncFrame =
                lookingTime =
                        16 <= length && length <= 21;

        sampleWriter.hasAudio = lookingTime || length <= 9;

        if (!hasOutputFormat) {
            vps.startNalUnit(length);
            sps.startNalUnit(length);
            pps.startNalUnit(length);
        }
        seiPrefix.startNalUnit(length);
        seiSuffix.startNalUnit(length);
    }

}
