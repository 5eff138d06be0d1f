/*
 * Collects MPEG-4 VOP state and writes one sample's metadata to a TrackOutput. Callers set the
 * public fields directly. readVopCodingType finds the coding-type byte, which may arrive in a
 * later chunk, and emitFrame reports the sample.
 */
package unnamed;

import androidx.media3.common.util.Assertions;
import androidx.media3.extractor.TrackOutput;

public final class Mpeg4FrameTimestamper {
    public final TrackOutput sampleOutput;
    public boolean keyFrameSeen;
    public long curTimestampUs;
    public long lastImgDataPt;
    public boolean nonReferenceFrame;
    public int lastStartCode;
    public boolean awaitingVopType;
    public int storedByteOffset;

    public Mpeg4FrameTimestamper(TrackOutput sampleOutput) {
        this.sampleOutput = sampleOutput;
    }

    public final void readVopCodingType(byte[] sourceBuffer, int newDataOffset, int newDataLimit) {
        if (this.awaitingVopType) {
            // storedByteOffset shifts the index of the byte after the start code so it stays
            // correct across chunks.
            int trueDataStart = (newDataOffset + 1) - this.storedByteOffset;
            if (trueDataStart < newDataLimit) {
                // the top two bits of this byte hold the VOP coding type
                this.nonReferenceFrame = ((sourceBuffer[trueDataStart] & 0xc0) >> 6) == 0;
                this.awaitingVopType = false;
            } else {
                // The byte is not in this chunk, so the bytes just scanned are added and the check
                // repeats on the next call.
                this.storedByteOffset = (this.storedByteOffset + newDataLimit) - newDataOffset;
            }
        }
    }

    public final void emitFrame(int offset, long pesTimeUs, boolean lastOfPes) {
        // Fails while curTimestampUs is still C.TIME_UNSET.
        Assertions.checkState(this.curTimestampUs != -9223372036854775807L);
        // 182 (0xB6) is the VOP start code, 179 (0xB3) the group-of-VOP start code
        if (this.lastStartCode == 182 && lastOfPes && this.keyFrameSeen) {
            // Flag value 1 is set when the coding-type bits were zero. The size argument is
            // pesTimeUs minus lastImgDataPt, so 1500 and 1000 give 500.
            this.sampleOutput.sampleMetadata(this.curTimestampUs, this.nonReferenceFrame ? 1 : 0, (int) (pesTimeUs - this.lastImgDataPt), offset, null);
        }
        // A group-of-VOP start code leaves the previous position in place.
        if (this.lastStartCode != 179) {
            this.lastImgDataPt = pesTimeUs;
        }
    }
}
