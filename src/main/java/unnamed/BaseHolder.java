/*
 * Abstract subclass of BaseAdapterBase that adds no members of its own.
 */
package unnamed;

public abstract class BaseHolder extends BaseAdapterBase {
}
