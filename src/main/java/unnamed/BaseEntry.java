package unnamed;

/**
 * An entry known by its id.
 */
public abstract class BaseEntry {
    public final int id;

    public BaseEntry(int id) {
        this.id = id;
    }
}
