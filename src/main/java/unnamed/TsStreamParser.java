/*
 * Decodes one SCTE-35 splice information section from a ByteBuffer into a ParseResult with at most
 * one entry. A BitStream reads the fixed header fields, then a ByteBufferReader2 walks the command
 * body. A TimestampAdjuster kept across calls converts splice times, and it is rebuilt whenever
 * the TimedEntry's timestamp differs from the adjuster's timestampBase.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TsStreamParser extends ArrayUtilBase {
    public TimestampAdjuster timestampAdjuster;
    public final ByteBufferReader2 packetBuffer = new ByteBufferReader2();
    public final BitStream bitReader = new BitStream();

    @Override
    public final ParseResult parse(TimedEntry timedEntry, ByteBuffer byteBuffer) {
        ByteBufferReader2 byteBufferReader = this.packetBuffer;
        BitStream bitStream = this.bitReader;
        TimestampAdjuster timestampAdjuster = this.timestampAdjuster;
        long timestampBase = 0L;
        if (timestampAdjuster != null) {
            // timestampBase is read while holding the adjuster's monitor.
            synchronized (timestampAdjuster) {
                timestampBase = timestampAdjuster.timestampBase;
            }
        }
        // A missing adjuster or a changed timestamp builds a new one from baseTime, initialised
        // with baseTime - timestamp.
        if (timestampAdjuster == null || timedEntry.timestamp != timestampBase) {
            this.timestampAdjuster = new TimestampAdjuster(timedEntry.baseTime);
            this.timestampAdjuster.init(timedEntry.baseTime - timedEntry.timestamp);
        }
        // array() needs a buffer with an accessible backing array. Both readers see that array
        // from index 0 up to limit(), so position is not applied.
        byte[] data = byteBuffer.array();
        int limit = byteBuffer.limit();
        byteBufferReader.reset(data, limit);
        bitStream.setBuffer(data, limit);
        bitStream.skipBits(39);
        // pts_adjustment is 33 bits, read as 1 + 32 because readBits returns an int. The low part
        // is masked so sign extension cannot set the upper bits.
        long ptsAdjustment = (((long) bitStream.readBits(1)) << 32) | (((long) bitStream.readBits(32)) & 0xFFFFFFFFL);
        bitStream.skipBits(20);
        int sectionLength = bitStream.readBits(12);
        int commandType = bitStream.readBits(8);
        // The bit reads cover 39 + 33 + 20 + 12 + 8 = 112 bits, which is 14 bytes, so the byte
        // reader skips 14 to reach the command body.
        byteBufferReader.skip(14);
        SpliceCommandBase spliceCommand = null;
        // Command types not handled here leave spliceCommand null, which yields an empty
        // ParseResult.
        switch (commandType) {
            case 0:
                spliceCommand = new QuickLayout();
                break;
            // Each scheduled event's fields are read to advance the reader. The returned command
            // is a QuickLayout, as for type 0.
            case 4: {
                int eventCount = byteBufferReader.readUnsignedByte();
                List<NullMediaCallbacks> events = new ArrayList<>(eventCount);
                for (int i = 0; i < eventCount; i++) {
                    byteBufferReader.readUnsignedInt();
                    // Bit 0x80 is the cancel flag, and a cancelled event carries no further
                    // fields.
                    boolean cancelled = (byteBufferReader.readUnsignedByte() & 128) != 0;
                    List<ExecutionContext> components = new ArrayList<>();
                    if (!cancelled) {
                        int flags = byteBufferReader.readUnsignedByte();
                        // 0x40 selects a program-wide splice with a single 4-byte time instead of
                        // a component list. 0x20 adds a 5-byte duration.
                        boolean hasDuration = (flags & 32) != 0;
                        boolean programSplice = (flags & 64) != 0;
                        if (programSplice) {
                            byteBufferReader.readUnsignedInt();
                        } else {
                            int componentCount = byteBufferReader.readUnsignedByte();
                            components = new ArrayList<>(componentCount);
                            for (int j = 0; j < componentCount; j++) {
                                byteBufferReader.readUnsignedByte();
                                byteBufferReader.readUnsignedInt();
                                components.add(new ExecutionContext((byte) 14));
                            }
                        }
                        if (hasDuration) {
                            byteBufferReader.readUnsignedByte();
                            byteBufferReader.readUnsignedInt();
                        }
                        byteBufferReader.readUnsignedShort();
                        byteBufferReader.readUnsignedByte();
                        byteBufferReader.readUnsignedByte();
                    }
                    NullMediaCallbacks event = new NullMediaCallbacks((byte) 15);
                    Collections.unmodifiableList(components);
                    events.add(event);
                }
                spliceCommand = new QuickLayout();
                Collections.unmodifiableList(events);
                break;
            }
            case 5: {
                TimestampAdjuster adjuster = this.timestampAdjuster;
                byteBufferReader.readUnsignedInt();
                boolean cancelled = (byteBufferReader.readUnsignedByte() & 128) != 0;
                List<SpliceComponent> components = Collections.emptyList();
                long spliceTime;
                if (!cancelled) {
                    int flags = byteBufferReader.readUnsignedByte();
                    boolean programSplice = (flags & 64) != 0;
                    boolean hasDuration = (flags & 32) != 0;
                    // 0x10 marks an immediate splice, which has no time field.
                    boolean immediate = (flags & 16) != 0;
                    // -9223372036854775807L, which is Long.MIN_VALUE + 1, is used whenever no
                    // splice time is read: for component splices, immediate splices and cancelled
                    // events. adjustTimestamp then receives that value as well.
                    spliceTime = programSplice && !immediate
                            ? SpliceEvent.parseSpliceTime(ptsAdjustment, byteBufferReader) : -9223372036854775807L;
                    if (!programSplice) {
                        int componentCount = byteBufferReader.readUnsignedByte();
                        List<SpliceComponent> componentList = new ArrayList<>(componentCount);
                        for (int j = 0; j < componentCount; j++) {
                            byteBufferReader.readUnsignedByte();
                            // Each component's tag byte is skipped, and its time, when present,
                            // goes through the adjuster before the next field is read.
                            adjuster.adjustTimestamp(!immediate
                                    ? SpliceEvent.parseSpliceTime(ptsAdjustment, byteBufferReader) : -9223372036854775807L);
                            componentList.add(new SpliceComponent((byte) 14));
                        }
                        components = componentList;
                    }
                    if (hasDuration) {
                        byteBufferReader.readUnsignedByte();
                        byteBufferReader.readUnsignedInt();
                    }
                    byteBufferReader.readUnsignedShort();
                    byteBufferReader.readUnsignedByte();
                    byteBufferReader.readUnsignedByte();
                } else {
                    spliceTime = -9223372036854775807L;
                }
                long adjustedTime = adjuster.adjustTimestamp(spliceTime);
                spliceCommand = new SpliceEvent(spliceTime, adjustedTime, components);
                break;
            }
            case 6: {
                TimestampAdjuster adjuster = this.timestampAdjuster;
                long spliceTime = SpliceEvent.parseSpliceTime(ptsAdjustment, byteBufferReader);
                long adjustedTime = adjuster.adjustTimestamp(spliceTime);
                spliceCommand = new SpliceEvent((byte) 2, spliceTime, adjustedTime);
                break;
            }
            case 255: {
                long identifier = byteBufferReader.readUnsignedInt();
                // The 4-byte identifier has already been read, so the remaining sectionLength - 4
                // bytes are read into a local array only to advance the reader.
                int commandLength = sectionLength - 4;
                byteBufferReader.readBytes(new byte[commandLength], 0, commandLength);
                spliceCommand = new SpliceEvent((byte) 0, identifier, ptsAdjustment);
                break;
            }
        }
        return spliceCommand == null ? new ParseResult(new MetadataEntry[0]) : new ParseResult(new MetadataEntry[]{spliceCommand});
    }
}
