/*
 * Parses a floating-point literal held in the first length characters of a CharSequence and hands
 * its parts to subclass hooks that build the long result. After skipping whitespace and an
 * optional sign, parseDecimal takes one of three paths: the words NaN or Infinity, a hexadecimal
 * literal starting 0x with a required p exponent, or a decimal literal with an optional point and
 * e exponent. Both numeric paths build a significand and a power and accept one trailing d, D, f
 * or F and trailing whitespace. When there are too many digits for a long, they rescan to keep a
 * bounded prefix and flag it as truncated.
 */
package unnamed;

public abstract class FloatingDecimalParser extends NumberParserBase {
    /**
     * parseDecimal passes the sign, the significand, and the power of ten set by the point and the
     * e exponent. When digits were dropped, it also passes truncated and the power that applies to
     * the kept prefix.
     */
    public abstract long buildDecimal(CharSequence charSequence, int length, boolean negative, long significand, int exponent, boolean truncated, int truncatedExponent);

    /**
     * Gets the same arguments for hexadecimal input, but here exponent counts powers of two: minus
     * four per fraction digit, plus the p exponent.
     */
    public abstract long buildHexadecimal(CharSequence charSequence, int length, boolean negative, long significand, int exponent, boolean truncated, int truncatedExponent);

    public abstract long nanValue();

    public abstract long negativeInfinityValue();

    public abstract long positiveInfinityValue();

    /**
     * Any char at or below U+0020, including control characters, counts as whitespace. Returns end
     * when nothing else comes before it.
     */
    public static int skipWhitespace(CharSequence charSequence, int index, int end) {
        while (index < end && charSequence.charAt(index) <= ' ') {
            index++;
        }
        return index;
    }

    public final long parseDecimal(CharSequence charSequence, int length) {
        // Lengths outside 0..charSequence.length() or above Integer.MAX_VALUE - 4 go to
        // ErrorUtils.fail, and the method returns 0 if that call returns.
        if (length < 0 || length > charSequence.length() || length > Integer.MAX_VALUE - 4) {
            ErrorUtils.fail("offset < 0 or length > str.length");
            return 0L;
        }
        int index = skipWhitespace(charSequence, 0, length);
        // Empty or all-whitespace input is a syntax error.
        if (index == length) {
            throw new NumberFormatException("illegal syntax");
        }
        char charAt = charSequence.charAt(index);
        boolean negative = charAt == '-';
        if (negative || charAt == '+') {
            index++;
            charAt = NumberParserBase.charOrZero(charSequence, index, length);
            // A sign with nothing after it is rejected. A zero char from charOrZero is taken as
            // the end of input.
            if (charAt == 0) {
                throw new NumberFormatException("illegal syntax");
            }
        }
        // Digits and '.' sort below 'I', so only letters and other high chars reach the NaN and
        // Infinity checks. Any other word at or above 'I' throws.
        if (charAt >= 'I') {
            if (charSequence.charAt(index) == 'N') {
                int lastIndex = index + 2;
                // The sign is not consulted here, so -NaN also gives nanValue().
                if (lastIndex < length && charSequence.charAt(index + 1) == 'a' && charSequence.charAt(lastIndex) == 'N') {
                    int afterNaN = skipWhitespace(charSequence, index + 3, length);
                    if (afterNaN == length) {
                        return nanValue();
                    }
                    throw new NumberFormatException("illegal syntax");
                }
                throw new NumberFormatException("illegal syntax");
            }
            int lastIndex = index + 7;
            // Infinity needs all eight letters followed only by whitespace. The sign chooses which
            // infinity hook is returned.
            if (lastIndex < length && charSequence.charAt(index) == 'I' && charSequence.charAt(index + 1) == 'n' && charSequence.charAt(index + 2) == 'f' && charSequence.charAt(index + 3) == 'i' && charSequence.charAt(index + 4) == 'n' && charSequence.charAt(index + 5) == 'i' && charSequence.charAt(index + 6) == 't' && charSequence.charAt(lastIndex) == 'y') {
                int afterInfinity = skipWhitespace(charSequence, index + 8, length);
                if (afterInfinity == length) {
                    return negative ? negativeInfinityValue() : positiveInfinityValue();
                }
                throw new NumberFormatException("illegal syntax");
            }
            throw new NumberFormatException("illegal syntax");
        }
        // A leading '0' either starts 0x or is skipped. leadingZero then keeps a bare 0 valid even
        // though digitCount stays 0.
        boolean leadingZero = charAt == '0';
        if (leadingZero) {
            int afterZero = index + 1;
            char prefix = NumberParserBase.charOrZero(charSequence, afterZero, length);
            if (prefix == 'x' || prefix == 'X') {
                // hexadecimal significand with a mandatory binary exponent
                index += 2;
                int pos = index;
                long significand = 0L;
                char c = 0;
                int pointIndex = -1;
                boolean illegal = false;
                // Each hex digit shifts four bits into significand. A digitValue of -4 is taken as
                // the point: its position is recorded in pointIndex, and a second one sets
                // illegal.
                for (; pos < length; pos++) {
                    c = charSequence.charAt(pos);
                    int digitValue = NumberParserBase.digitValue(c);
                    if (digitValue < 0) {
                        if (digitValue == -4) {
                            illegal |= pointIndex >= 0;
                            int blockPos;
                            // After the point, runs of eight chars are combined through
                            // BaseHolder2.packNibbles and added 32 bits at a time. A negative
                            // block ends the run, and the char loop finishes the rest. pos is left
                            // on the last consumed char because the outer loop increments it.
                            for (blockPos = pos; blockPos < length - 8; blockPos += 8) {
                                long high = (((long) charSequence.charAt(blockPos + 1)) << 48)
                                        | (((long) charSequence.charAt(blockPos + 2)) << 32)
                                        | (((long) charSequence.charAt(blockPos + 3)) << 16) | charSequence.charAt(blockPos + 4);
                                long low = (((long) charSequence.charAt(blockPos + 5)) << 48)
                                        | (((long) charSequence.charAt(blockPos + 6)) << 32)
                                        | (((long) charSequence.charAt(blockPos + 7)) << 16) | charSequence.charAt(blockPos + 8);
                                long eightDigits = BaseHolder2.packNibbles(high) << 16 | BaseHolder2.packNibbles(low);
                                if (eightDigits < 0L) {
                                    break;
                                }
                                significand = (significand << 32) + eightDigits;
                            }
                            pointIndex = pos;
                            pos = blockPos;
                            continue;
                        }
                        break;
                    }
                    significand = (significand << 4) | digitValue;
                }
                int digitCount = pos - index;
                int exponent;
                if (pointIndex < 0) {
                    pointIndex = pos;
                    exponent = 0;
                } else {
                    digitCount--;
                    // Each fraction digit lowers the binary exponent by four. For 0x1.8p1 the
                    // point is at 3 and the loop stops at 5, giving (3 - 5 + 1) << 2 = -4 with
                    // significand 0x18 = 24. Adding p1 makes it -3, and 24 × 2^-3 = 3.
                    exponent = Math.min(pointIndex - pos + 1, 1024) << 2;
                }
                // ORing with a space folds P onto p.
                boolean hasExponent = (c | ' ') == 'p';
                int expPos;
                int expNumber;
                if (hasExponent) {
                    expPos = pos + 1;
                    c = NumberParserBase.charOrZero(charSequence, expPos, length);
                    boolean negativeExponent = c == '-';
                    if (negativeExponent || c == '+') {
                        expPos = pos + 2;
                        c = NumberParserBase.charOrZero(charSequence, expPos, length);
                    }
                    // At least one digit must follow p and its optional sign.
                    illegal |= !BaseHolder2.isDigit(c);
                    expNumber = 0;
                    do {
                        // Exponent digits stop adding once the value reaches 1024, so it stays
                        // below 10240 and cannot overflow an int. Every remaining digit is still
                        // consumed.
                        if (expNumber < 1024) {
                            expNumber = expNumber * 10 + (c - '0');
                        }
                        expPos++;
                        c = NumberParserBase.charOrZero(charSequence, expPos, length);
                    } while (BaseHolder2.isDigit(c));
                    if (negativeExponent) {
                        expNumber = -expNumber;
                    }
                    exponent += expNumber;
                } else {
                    expPos = pos;
                    expNumber = 0;
                }
                boolean typeSuffix = c == 'd' || c == 'D' || c == 'f' || c == 'F';
                int endIndex = skipWhitespace(charSequence, typeSuffix ? expPos + 1 : expPos, length);
                // Leftover text, a repeated point, no digits or a missing p exponent all reject
                // hex input.
                if (illegal || endIndex < length || digitCount == 0 || !hasExponent) {
                    throw new NumberFormatException("illegal syntax");
                }
                int skippedPoints;
                boolean truncated;
                // More than 16 hex digits cannot fit in 64 bits. The digits are rescanned from the
                // start, and accumulation stops once significand reaches 10^18 unsigned. Points
                // met on the way are counted so the truncated exponent can allow for them.
                if (digitCount > 16) {
                    significand = 0L;
                    skippedPoints = 0;
                    while (true) {
                        if (index >= pos) {
                            truncated = false;
                            break;
                        }
                        int digitValue = NumberParserBase.digitValue(charSequence.charAt(index));
                        if (digitValue >= 0) {
                            if (Long.compareUnsigned(significand, 1000000000000000000L) >= 0) {
                                truncated = true;
                                break;
                            }
                            significand = (significand << 4) | digitValue;
                        } else {
                            skippedPoints++;
                        }
                        index++;
                    }
                    endIndex = index;
                } else {
                    skippedPoints = 0;
                    truncated = false;
                }
                // The last argument is four bits for each position between the point and endIndex,
                // corrected for skipped points, plus the raw p exponent.
                return buildHexadecimal(charSequence, length, negative, significand, exponent, truncated, ((pointIndex - endIndex + skippedPoints) << 2) + expNumber);
            }
            // A plain leading zero is consumed, so the decimal loop starts after it.
            index = afterZero;
        }
        int pos = index;
        long significand = 0L;
        char c = 0;
        boolean illegal = false;
        int pointIndex = -1;
        for (; pos < length; pos++) {
            c = charSequence.charAt(pos);
            if (BaseHolder2.isDigit(c)) {
                // Beyond 19 digits this multiply can wrap, and the rescan below replaces the value
                // in that case.
                significand = significand * 10L + c - '0';
            } else {
                if (c != '.') {
                    break;
                }
                // A second point marks the input illegal, but parsing goes on so the error is
                // raised once at the end.
                illegal |= pointIndex >= 0;
                pointIndex = pos;
            }
        }
        int digitCount = pos - index;
        int exponent;
        if (pointIndex < 0) {
            pointIndex = pos;
            exponent = 0;
        } else {
            digitCount--;
            // For 0.5 the scan starts at index 1 on the point and stops at pos 3. digitCount is 1,
            // exponent is 1 - 3 + 1 = -1, and significand 5 gives 5 × 10^-1.
            exponent = pointIndex - pos + 1;
        }
        int expNumber;
        int expPos;
        if ((c | ' ') == 'e') {
            expPos = pos + 1;
            c = NumberParserBase.charOrZero(charSequence, expPos, length);
            boolean negativeExponent = c == '-';
            if (negativeExponent || c == '+') {
                expPos = pos + 2;
                c = NumberParserBase.charOrZero(charSequence, expPos, length);
            }
            illegal |= !BaseHolder2.isDigit(c);
            expNumber = 0;
            do {
                if (expNumber < 1024) {
                    expNumber = expNumber * 10 + (c - '0');
                }
                expPos++;
                c = NumberParserBase.charOrZero(charSequence, expPos, length);
            } while (BaseHolder2.isDigit(c));
            if (negativeExponent) {
                expNumber = -expNumber;
            }
            exponent += expNumber;
        } else {
            expPos = pos;
            expNumber = 0;
        }
        boolean typeSuffix = c == 'd' || c == 'D' || c == 'f' || c == 'F';
        int endIndex = skipWhitespace(charSequence, typeSuffix ? expPos + 1 : expPos, length);
        // A bare 0 passes with zero counted digits, while a lone point fails.
        if (illegal || endIndex < length || (!leadingZero && digitCount == 0)) {
            throw new NumberFormatException("illegal syntax");
        }
        boolean truncated;
        int truncatedExponent;
        // The rescan keeps at most 19 digits. Digits are added only while significand is below
        // 10^18, so the value stays under 10^19, within the unsigned long range. For the 23 digits
        // 12345678901234567890123 it stops at index 19 holding 1234567890123456789.
        if (digitCount > 19) {
            significand = 0L;
            int skippedPoints = 0;
            while (true) {
                if (index >= pos) {
                    truncated = false;
                    break;
                }
                char digit = charSequence.charAt(index);
                if (digit == '.') {
                    skippedPoints++;
                } else {
                    if (Long.compareUnsigned(significand, 1000000000000000000L) >= 0) {
                        truncated = true;
                        break;
                    }
                    significand = significand * 10L + digit - '0';
                }
                index++;
            }
            // This is the power of ten that turns the kept prefix back into the full value,
            // counting skipped points and the e exponent. In the 23-digit case it is 23 - 19 = 4.
            truncatedExponent = pointIndex - index + skippedPoints + expNumber;
        } else {
            truncated = false;
            truncatedExponent = 0;
        }
        return buildDecimal(charSequence, length, negative, significand, exponent, truncated, truncatedExponent);
    }
}
