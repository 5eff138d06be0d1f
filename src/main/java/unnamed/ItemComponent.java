package unnamed;

/**
 * The item contract ExpandableItem extends; it names no member its callers use.
 */
public interface ItemComponent {
}
