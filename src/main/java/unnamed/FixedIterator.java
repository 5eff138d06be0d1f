package unnamed;

import java.util.Iterator;

/**
 * The iterator type FixedCollection.unmodifiableIterator returns.
 */
public abstract class FixedIterator implements Iterator {
}
