package unnamed;

/**
 * Steps through the matches of a pattern.
 */
public interface MatchIterator {
    boolean find();
}
