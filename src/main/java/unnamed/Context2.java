package unnamed;

/**
 * The context a ResultListener2 is told about.
 */
public final class Context2 {
}
