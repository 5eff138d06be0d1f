package unnamed;

import androidx.media3.common.ParserException;

/**
 * Media3 ParserException carrying only a message and a null cause.
 */
public final class TextAttribute extends ParserException {
    public TextAttribute(String str) {
        super(str, null, false, 1);
    }
}
