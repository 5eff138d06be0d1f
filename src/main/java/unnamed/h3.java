/*
 * Holds parallel arrays with an int a, storing each given array as it is, without copying. It
 * derives b from c: each element of b is the Uri at c[i].b.a, or null where c[i] is null. Equality
 * and hashing compare a and the arrays c, d, e, f and g by content; b is left out.
 */
package unnamed;

import android.net.Uri;

import java.util.Arrays;

public final class h3 {
    public final int a;
    public final int[] d;
    public final f21[] c;
    public final long[] e;
    public final Uri[] b;
    public final String[] f;
    public final AdProvider[] g;

    static {
        String value = LibraryStrings.value;
    }

    /**
     * The length of d is compared with the lengths of c and of g, and each result is passed to
     * mg0.f.
     */
    public h3(int a, int[] d, f21[] c, long[] e, String[] f, AdProvider[] g) {
        mg0.f(d.length == c.length);
        mg0.f(d.length == g.length);
        this.a = a;
        this.d = d;
        this.c = c;
        this.e = e;
        b = new Uri[c.length];
        for (int i = 0; i < b.length; i++) {
            f21 item = c[i];
            Uri uri;
            if (item == null) {
                uri = null;
            } else {
                c21 source = item.b;
                uri = source.a;
            }
            b[i] = uri;
        }
        this.f = f;
        this.g = g;
    }

    // The index of the next entry after i whose state is 0 or 1, or the length when there is none.
    public final int a(int i) {
        // With d = {2, 0, 3, 1}, a(0) returns 1, a(1) returns 3, and a(3) returns 4, the length.
        int next = i + 1;
        while (next < d.length) {
            int state = d[next];
            if (state == 0 || state == 1) {
                break;
            }
            next++;
        }
        return next;
    }

    @Override
    public final boolean equals(Object o) {
        h3 other;
        if (this == o) {
            return true;
        }

        if (o == null || h3.class != o.getClass()) {
            return false;
        } else {
            other = (h3) o;
            return a == other.a && Arrays.equals(c, other.c) && Arrays.equals(d, other.d) && Arrays.equals(e, other.e) && Arrays.equals(f, other.f) && Arrays.equals(g, other.g);
        }
    }

    @Override
    public final int hashCode() {
        // The multipliers 961 and 29791 are 31 squared and 31 cubed.
        int result = (a * 31 - 1) * 961;
        result = (Arrays.hashCode(c) + result) * 31;
        result = (Arrays.hashCode(d) + result) * 31;
        result = ((Arrays.hashCode(e) + result) * 29791 + Arrays.hashCode(f)) * 31;
        return (Arrays.hashCode(g) + result) * 31;
    }
}
