/*
 * Mutable rectangle whose four public int edges start at zero.
 */
package unnamed;

public final class IntRect {
    public int top;
    public int left;
    public int bottom;
    public int right;
}
