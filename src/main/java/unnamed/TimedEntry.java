/*
 * BaseEntry subclass that adds a mutable timestamp; callers set it after constructing the entry
 * with its id.
 */
package unnamed;

public final class TimedEntry extends BaseEntry {

    public long timestamp;

    public TimedEntry(int id) {
        super(id);
    }
}
