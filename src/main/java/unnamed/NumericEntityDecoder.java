/*
 * Decodes one numeric character reference such as "&#65;" or "&#x41;" at a given index. It writes
 * the decoded character and returns how many input chars were consumed, or returns 0 to leave the
 * input as it is. A CharSequenceTranslator driver calls translate at successive positions. The
 * constructor's options decide whether a missing semicolon rejects the reference, reports an
 * error, or is accepted; with no options, a semicolon is required.
 */
package unnamed;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;

import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.NumericEntityUnescaper;

public final class NumericEntityDecoder extends CharSequenceTranslator {
    /**
     * Used when the constructor is given no options: only semiColonRequired is set.
     */
    public static final EnumSet DEFAULT_OPTIONS = EnumSet.copyOf(Collections.singletonList(NumericEntityUnescaper.OPTION.semiColonRequired));
    public final EnumSet options;

    public NumericEntityDecoder(NumericEntityUnescaper.OPTION... optionsArray) {
        if (Array.getLength(optionsArray) == 0) {
            options = DEFAULT_OPTIONS;
        } else {
            options = EnumSet.copyOf(Arrays.asList(optionsArray));
        }
    }

    @Override
    public final int translate(CharSequence input, int index, Writer writer) throws IOException {
        int seqEnd = input.length();
        // Requires '&', then '#', then at least one more char. charAt(index) runs before the
        // length test, so index must already be inside the input.
        if (input.charAt(index) == '&' && index < seqEnd - 2 && input.charAt(index + 1) == '#') {
            int startIndex = index + 2;
            char firstChar = input.charAt(startIndex);
            boolean hex = false;
            if (firstChar == 'x' || firstChar == 'X') {
                startIndex = index + 3;
                // A bare "&#x" at the very end of the input is not decoded.
                if (startIndex == seqEnd) {
                    return 0;
                }
                hex = true;
            }

            // Digits 0-9 and a-f/A-F are scanned in both modes; parseInt rejects invalid decimal input
            int end = startIndex;
            while (end < seqEnd) {
                char digit = input.charAt(end);
                if (digit < '0' || digit > '9') {
                    if (digit < 'a' || digit > 'f') {
                        if (digit < 'A' || digit > 'F') {
                            break;
                        }
                    }
                }
                end++;
            }

            {
                boolean semiNext;
                if (end != seqEnd && input.charAt(end) == ';') {
                    semiNext = true;
                } else {
                    semiNext = false;
                }

                if (!semiNext) {
                    // semiColonRequired is tested first, so when both options are set a missing
                    // semicolon returns 0 without reporting an error.
                    if (options.contains(NumericEntityUnescaper.OPTION.semiColonRequired)) {
                        return 0;
                    }

                    if (options.contains(NumericEntityUnescaper.OPTION.errorIfNoSemiColon)) {
                        Platform.reportError("Semi-colon required at end of numeric entity");
                        return 0;
                    }
                }

                int entityValue;
                try {
                    if (hex) {
                        entityValue = Integer.parseInt(input.subSequence(startIndex, end).toString(), 16);
                    } else {
                        // An empty digit run, as in "&#;", or a number beyond int range also makes
                        // parseInt throw, and the text is left undecoded.
                        entityValue = Integer.parseInt(input.subSequence(startIndex, end).toString(), 10);
                    }
                } catch (NumberFormatException e) {
                    return 0;
                }

                // Values above 0x10FFFF are not valid code points, so they are left undecoded.
                if (entityValue > Character.MAX_CODE_POINT) {
                    return 0;
                }

                // Code points above 0xFFFF need a surrogate pair, so "&#128512;" writes two chars.
                if (entityValue > 65535) {
                    char[] chars = Character.toChars(entityValue);
                    writer.write(chars[0]);
                    writer.write(chars[1]);
                } else {
                    writer.write(entityValue);
                }

                // Counts "&#", the digits, and the "x" and ";" when present. For example, "&#x41;"
                // gives 2 + 2 + 1 + 1 = 6.
                return 2 + (end - startIndex) + (hex ? 1 : 0) + (semiNext ? 1 : 0);
            }
        } else {
            return 0;
        }
    }
}
