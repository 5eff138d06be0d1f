package unnamed;

/**
 * The base of ExtendedBase; it names no member its subclasses use.
 */
public abstract class DrawableConverter {
}
