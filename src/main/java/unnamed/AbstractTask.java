package unnamed;

/**
 * The base of NullCallable; it names no member its subclasses use.
 */
public abstract class AbstractTask {
}
