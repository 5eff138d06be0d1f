/*
 * A predicate whose test is chosen by its kind byte. Kind 0 accepts a Map.Entry with a non-null
 * key. Kind 1 accepts any non-null input. Any other kind accepts an ID3 InternalFrame whose domain
 * and description equal fixed strings.
 */
package unnamed;

import java.util.Map;
import androidx.media3.extractor.metadata.id3.InternalFrame;

public final class KindPredicate implements Predicate {
    public final byte kind;

    public KindPredicate(byte b) {
        this.kind = b;
    }

    @Override
    public final boolean apply(Object input) {
        boolean matches = false;
        switch (this.kind) {
            case 0:
                // A null input throws a NullPointerException here instead of returning false.
                if (((Map.Entry) input).getKey() != null) {
                    matches = true;
                }
                return matches;
            case 1:
                if (input != null) {
                    matches = true;
                }
                return matches;
            default:
                // Input of any other type throws a ClassCastException at this cast.
                InternalFrame metadataEntry = (InternalFrame) input;
                if (metadataEntry.domain.equals("com.apple.iTunes") &&
                        metadataEntry.description.equals("")) {
                    matches = true;
                }
                return matches;
        }
    }
}
