package unnamed;

/**
 * A room entry of AppGlobals.itemsById, known by its title.
 */
public final class MediaEntry {
    public String title;
}
