/*
 * Mutable pair of float components that both constructors leave at zero.
 */
package unnamed;

public final class Vector2 {
    public float horizontal, vertical;

    public Vector2() {}

    public Vector2(int unused) {}
}
