/*
 * Advances an RE2J matcher, turning an OutOfMemoryError or StackOverflowError raised during a
 * search into a RegexComplexityException.
 */
package unnamed;

import com.google.re2j.Matcher;

public final class RegexMatchIterator implements MatchIterator {
    public final Matcher matcher;

    public RegexMatchIterator(Matcher matcher) {
        this.matcher = matcher;
    }

    @Override
    public final boolean find() {
        try {
            return this.matcher.find();
        } catch (OutOfMemoryError | StackOverflowError e) {
            throw new RegexComplexityException("Pattern complexity error");
        }
    }
}
