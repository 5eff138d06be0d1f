package unnamed;

/**
 * The base of LayoutBehavior; it names no member its subclasses use.
 */
public class ListHelpers {
}
