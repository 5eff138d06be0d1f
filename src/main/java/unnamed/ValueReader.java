package unnamed;

/**
 * The base of EmptyValueReader; it names no member its subclasses use.
 */
public abstract class ValueReader {
}
