/*
 * Parses an SSA/ASS "Format:" line into the column positions of layer, start, end, style and text,
 * together with the total column count. Callers get null when a required column is missing.
 */
package unnamed;

import android.text.TextUtils;
import androidx.media3.common.util.Assertions;
import com.google.common.base.Ascii;

public final class SsaFormat {
    public final int endIndex;
    public final int formatCount;
    public final int layerIndex;
    public final int startIndex;
    public final int styleIndex;
    public final int textIndex;

    public SsaFormat(int layerIndex, int startIndex, int endIndex, int styleIndex, int textIndex, int formatCount) {
        this.layerIndex = layerIndex;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.styleIndex = styleIndex;
        this.textIndex = textIndex;
        this.formatCount = formatCount;
    }

    public static SsaFormat parse(String str) {
        // Precondition: the line must start with "Format:"; otherwise checkArgument throws
        // IllegalArgumentException.
        Assertions.checkArgument(str.startsWith("Format:"));
        // Drops the 7-character "Format:" prefix and splits the rest on commas.
        String[] split = TextUtils.split(str.substring(7), ",");
        int layerIndex = -1;
        int startIndex = -1;
        int endIndex = -1;
        int styleIndex = -1;
        int textIndex = -1;
        for (int index = 0; index < split.length; index++) {
            // Names are trimmed and lowercased, so " Start" matches "start". Unknown names are
            // skipped, and a repeated name keeps its last position.
            String key = Ascii.toLowerCase(split[index].trim());
            key.getClass();
            switch (key) {
                case "layer":
                    layerIndex = index;
                    continue;
                case "start":
                    startIndex = index;
                    continue;
                case "end":
                    endIndex = index;
                    continue;
                case "style":
                    styleIndex = index;
                    continue;
                case "text":
                    textIndex = index;
                    continue;
            }
        }
        // Start, end and text are required; layer and style stay -1 when absent. Example: "Format:
        // Layer, Start, End, Style, Text" gives 0, 1, 2, 3, 4 with a count of 5.
        if (startIndex == -1 || endIndex == -1 || textIndex == -1) {
            return null;
        }
        return new SsaFormat(layerIndex, startIndex, endIndex, styleIndex, textIndex, split.length);
    }
}
