package unnamed;

/**
 * The subscriber contract AbstractBinding joins to BaseHolder2; it names no member its callers use.
 */
public interface Subscriber {
}
