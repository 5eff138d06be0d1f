package unnamed;

/**
 * The base of NamedValue; it names no member its subclasses use.
 */
public abstract class BaseValue {
}
