package unnamed;

/**
 * The callback LayoutListener extends; it names no member its callers use.
 */
public interface LayoutCallback {
}
