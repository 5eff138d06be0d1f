package unnamed;

import java.nio.charset.Charset;

/**
 * Holds the charset a LineTrimmingOutputStream decodes its bytes with.
 */
public final class TextOwner {
    public Charset charset;
}
