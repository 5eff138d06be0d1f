/*
 * Comparator base whose inverse wraps this comparator in a new mp1 on every call; the int
 * constructor ignores its argument.
 */
package unnamed;

import java.util.Comparator;

public abstract class ReversibleComparator implements Comparator {
    public ReversibleComparator() {
    }

    public ReversibleComparator inverse() {
        return new mp1(this);
    }

    public ReversibleComparator(int i) {
    }
}
