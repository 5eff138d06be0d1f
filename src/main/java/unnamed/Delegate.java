package unnamed;

/**
 * The contract DelegateWrapper fulfils; it names no member its callers use.
 */
public interface Delegate {
}
