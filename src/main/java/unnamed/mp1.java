package unnamed;

/**
 * The reverse of a ReversibleComparator: compares its arguments the other way round.
 */
public final class mp1 extends ReversibleComparator {
    public final ReversibleComparator forward;

    public mp1(ReversibleComparator forward) {
        this.forward = forward;
    }

    @Override
    public final int compare(Object a, Object b) {
        return this.forward.compare(b, a);
    }
}
