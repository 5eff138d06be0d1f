package unnamed;

/**
 * The static helper base ArrayCopyUtil extends.
 */
public abstract class ArrayUtilBase {
}
