package unnamed;

import android.graphics.Insets;

/**
 * An immutable data class holding four integer values: {@link #top top}, {@link #bottom bottom},
 * {@link #left left}, {@link #right right}.
 */
public final class EdgeInsets {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    /**
     * Shared all-zero instance handed out by of() and the factories built on it.
     */
    public static final EdgeInsets ZERO = new EdgeInsets(0, 0, 0, 0);
    public EdgeInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Result contains the maximum of each component of {@code a} and {@code b}.
     *
     * @param a First {@link EdgeInsets}
     * @param b Second {@link EdgeInsets}
     * @return Maximum of {@code a} and {@code b}
     */
    public static EdgeInsets maxOf(EdgeInsets a, EdgeInsets b) {
        // Each component is taken on its own: maxOf((1,5,0,2), (3,4,0,2)) is (3,5,0,2).
        return of(Math.max(a.left, b.left),
                Math.max(a.top, b.top),
                Math.max(a.right, b.right),
                Math.max(a.bottom, b.bottom));
    }

    /**
     * Result contains the minimum of each component of {@code a} and {@code b}.
     *
     * @param a First {@link EdgeInsets}
     * @param b Second {@link EdgeInsets}
     * @return Minimum of {@code a} and {@code b}
     */
    public static EdgeInsets minOf(EdgeInsets a, EdgeInsets b) {
        // Each component is taken on its own: minOf((1,5,0,2), (3,4,0,2)) is (1,4,0,2).
        return of(Math.min(a.left, b.left),
                Math.min(a.top, b.top),
                Math.min(a.right, b.right),
                Math.min(a.bottom, b.bottom));
    }

    /**
     * Returns a new {@link EdgeInsets} with values of {@code left, top, right, bottom}.
     * All-zero values return the shared {@link #ZERO} instance.
     *
     * @param left the left edge inset
     * @param top the top edge inset
     * @param right the right edge inset
     * @param bottom the bottom edge inset
     * @return The {@link EdgeInsets} instance representing the insets.
     */
    public static EdgeInsets of(int left, int top, int right, int bottom) {
        // The public constructor skips this check, so a zero value is not always ZERO. Compare
        // with equals, not ==.
        if (left == 0 && top == 0 && right == 0 && bottom == 0) return ZERO;
        return new EdgeInsets(left, top, right, bottom);
    }

    /**
     * A utility method to convert {@link Insets}
     * to {@link EdgeInsets}.
     *
     * @param insets Insets to be converted to EdgeInsets
     * @return EdgeInsets representing the same insets
     */
    public static EdgeInsets fromInsets(Insets insets) {
        // Goes through of(), so all-zero platform insets map to ZERO.
        return of(insets.left, insets.top, insets.right, insets.bottom);
    }

    public Insets toInsets() {
        return Insets.of(left, top, right, bottom);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EdgeInsets that = (EdgeInsets) o;
        return this.bottom == that.bottom
                && this.left == that.left
                && this.right == that.right
                && this.top == that.top;
    }

    @Override
    public int hashCode() {
        // Example: (1,2,3,4) hashes to ((1*31+2)*31+3)*31+4 = 31810.
        int result = left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;
        return result;
    }

    /**
     * A {@link String} representation of this {@link EdgeInsets}.
     *
     * @return A {@link String} representation of the format {@code "Insets{left=..., top=..., right=..., bottom=...}"}
     */
    @Override
    public String toString() {
        return "Insets{" + "left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom
                + '}';
    }
}
