/*
 * Replaces substrings with values from a fixed table while text is translated. The constructor
 * stores each key and value as a String and records each key's first character and the shortest
 * and longest key length. translate uses the first-character set to reject positions cheaply. It
 * then tries keys from longest to shortest, writes the first replacement found and returns how
 * many code points were consumed.
 */
package unnamed;

import java.io.IOException;
import java.io.StringWriter;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class LookupTranslator extends CharSequenceTranslator {
    public final int maxLength;
    public final int minLength;
    public final BitSet firstChars;
    public final HashMap replacements;

    /**
     * Each key must be non-empty, since charAt(0) throws on an empty key. Keys whose strings are
     * equal collapse to one entry, the later value winning. An empty map leaves minLength at
     * Integer.MAX_VALUE and maxLength at 0, so translate never matches.
     */
    public LookupTranslator(Map map) {
        Objects.requireNonNull(map, "lookupMap");
        this.replacements = new HashMap();
        this.firstChars = new BitSet();
        int maxKeyLength = 0;
        int minKeyLength = Integer.MAX_VALUE;
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            this.replacements.put(
                    ((CharSequence) entry.getKey()).toString(),
                    ((CharSequence) entry.getValue()).toString());
            this.firstChars.set(((CharSequence) entry.getKey()).charAt(0));
            int keyLength = ((CharSequence) entry.getKey()).length();
            if (keyLength < minKeyLength) minKeyLength = keyLength;
            if (keyLength > maxKeyLength) maxKeyLength = keyLength;
        }
        this.minLength = minKeyLength;
        this.maxLength = maxKeyLength;
    }

    @Override
    public final int translate(String input, int inputPos, StringWriter output) throws IOException {
        // Positions where no key can start return 0, meaning nothing was consumed, without
        // building any substring.
        if (!this.firstChars.get(input.charAt(inputPos))) return 0;
        int remaining = input.length() - inputPos;
        // Example: with maxLength 6, minLength 2 and 4 characters left, lengths 4, 3 and 2 are
        // tried in that order, so a 4-character key wins over its 2-character prefix.
        int candidateLength = this.maxLength;
        if (remaining < candidateLength) candidateLength = remaining;
        // Try the longest matching key first
        for (int n = candidateLength; n >= this.minLength; n--) {
            String key = input.subSequence(inputPos, inputPos + n).toString();
            String replacement = (String) this.replacements.get(key);
            if (replacement != null) {
                output.write(replacement);
                // The count is in code points, not chars, so a key made of one surrogate pair (2
                // chars) returns 1.
                return Character.codePointCount(key, 0, key.length());
            }
        }
        return 0;
    }
}
