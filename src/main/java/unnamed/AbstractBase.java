package unnamed;

/**
 * The base of AbstractSyncBase; it names no member its subclasses use.
 */
public abstract class AbstractBase {
}
