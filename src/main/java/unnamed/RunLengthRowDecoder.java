package unnamed;

import android.graphics.Rect;

import java.util.Arrays;

/**
 * Decodes 2-bit colour runs into ARGB pixels through a four-entry palette.
 */
public final class RunLengthRowDecoder {
    public Rect clipRect;
    public boolean isPending;
    public boolean isSuspended;
    public int[] rowBuffer;
    public int rowHeight;
    public int rowWidth;
    public final int[] palette = new int[4];
    public long startTimeUs = -9223372036854775807L;
    public long lastTimeUs = -9223372036854775807L;
    public int lastRunIndex = -1;
    public int lastColorIndex = -1;

    public static int paletteAt(int[] colors, int index) {
        // An out-of-range index falls back to the first colour. An empty array throws.
        return (index < 0 || index >= colors.length) ? colors[0] : colors[index];
    }

    public static int packColor(int color, int alpha) {
        // Keeps the RGB bits and scales a 4-bit alpha to 8 bits, e.g. 15 × 17 = 255 and 8 × 17 =
        // 136.
        return (color & 16777215) | ((alpha * 17) << 24);
    }

    public final void decodeRuns(BitStream stream, boolean evenLines, Rect rect, int[] pixels) {
        int width = rect.width();
        int height = rect.height();
        int line = !evenLines ? 1 : 0;
        int offset = line * width;
        while (true) {
            int column = 0;
            while (true) {
                int limit = 1;
                int code = 0;
                int colorIndex;
                int runLength;
                // Read nibbles until the code is complete: the low two bits pick the color, the rest is the run length.
                while (true) {
                    // Each nibble multiplies limit by 4. A code of 5 gives colour 1 with a run of
                    // 1, and 0x12 gives colour 2 with a run of 4. A code below 4 after four
                    // nibbles fills the rest of the line.
                    if (code >= limit || limit > 64) {
                        colorIndex = code & 3;
                        runLength = code < 4 ? width : code >> 2;
                        break;
                    }
                    if (stream.bitsRemaining() < 4) {
                        // With fewer than 4 bits left, the run data has ended, so decoding stops
                        // here and palette[-1] is never read.
                        return;
                    }
                    code = code << 4 | stream.readBits(4);
                    limit <<= 2;
                }
                // Runs are clipped to the columns left, so a run never spills into the next line.
                int min = Math.min(runLength, width - column);
                if (min > 0) {
                    int end = offset + min;
                    Arrays.fill(pixels, offset, end, this.palette[colorIndex]);
                    column += min;
                    offset = end;
                }
                if (column >= width) {
                    // Lines are interlaced, so only every other line belongs to this pass.
                    line += 2;
                    if (line >= height) {
                        return;
                    }
                    offset = line * width;
                    // Each line starts on a byte boundary, so unused bits at the end of a line are
                    // skipped.
                    stream.alignToByte();
                    break;
                }
            }
        }
    }
}
