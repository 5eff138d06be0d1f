package unnamed;

/**
 * The state of a text join: the builder, the separator, and whether nothing was appended yet.
 */
public final class AppendState {
    public StringBuilder builder;
    public CharSequence separator;
    public boolean first = true;
}
