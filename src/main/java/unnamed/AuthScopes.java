package unnamed;

/**
 * The base of SecondaryBase; it names no member its subclasses use.
 */
public abstract class AuthScopes {
}
