/*
 * BaseValue with a mutable name, which toString returns as is, possibly null.
 */
package unnamed;

public final class NamedValue extends BaseValue {
    public String name;

    @Override
    public final String toString() {
        return this.name;
    }
}
