package unnamed;

/**
 * The base of BaseHolder; it names no member its subclasses use.
 */
public abstract class BaseAdapterBase {
}
