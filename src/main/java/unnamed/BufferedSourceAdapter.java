/*
 * Passes the given source to AdapterBase and adds no behaviour of its own.
 */
package unnamed;

public final class BufferedSourceAdapter extends AdapterBase {
    public BufferedSourceAdapter(zl2 source) {
        super(source);
    }
}
