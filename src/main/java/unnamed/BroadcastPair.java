/*
 * A final Pair2 of two objects that adds no behaviour of its own.
 */
package unnamed;

public final class BroadcastPair extends Pair2 {
    public BroadcastPair(Object first, Object second) {
        super(first, second);
    }
}
