package unnamed;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Translates part of a text: writes the replacement of what starts at a position and returns how many characters it consumed (0 for none).
 */
public abstract class CharSequenceTranslator {
    public abstract int translate(String input, int inputPos, StringWriter output) throws IOException;
}
