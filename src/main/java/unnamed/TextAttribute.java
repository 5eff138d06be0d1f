package unnamed;

public final class TextAttribute extends BitstreamException {
    public TextAttribute(String str) {
        // Only the message varies; the other three super arguments are fixed.
        super(str, null, false, 1);
    }
}
