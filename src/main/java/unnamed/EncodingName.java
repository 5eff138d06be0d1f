/*
 * Value object wrapping an encoding name, compared and hashed by that name alone.
 */
package unnamed;

public final class EncodingName {
    public final String name;

    public EncodingName(String str) {
        if (str == null) {
            // A null name is rejected; the throw null after fail ends the constructor even if fail
            // returns.
            Preconditions.fail("name is null");
            throw null;
        }
        this.name = str;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EncodingName)) {
            return false;
        }
        String str = ((EncodingName) obj).name;
        String str2 = this.name;
        return str2.equals(str);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // XOR with 1000003 mixes the name's hash, and equal names still give equal hashes.
        return this.name.hashCode() ^ 1000003;
    }

    @Override // java.lang.Object
    public final String toString() {
        // For example, the name gzip prints as Encoding{name="gzip"}.
        return StringFormat.concat(new StringBuilder("Encoding{name=\""), this.name, "\"}");
    }
}
