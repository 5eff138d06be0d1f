package unnamed;

import java.util.Comparator;

/**
 * Orders the ids of AppGlobals.populateDisplayRows (rooms, group members and group keys; kinds
 * 22, 20 and 21) by the titles of their entries in AppGlobals.itemsById, ignoring case; an id
 * without an entry is ordered by its own text.
 */
public final class ItemComparator implements Comparator<Object> {
    public final byte kind;

    public ItemComparator(byte kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        return titleOf(a).compareToIgnoreCase(titleOf(b));
    }

    private static String titleOf(Object id) {
        MediaEntry entry = (MediaEntry) AppGlobals.itemsById.get(id);
        return entry != null && entry.title != null ? entry.title : String.valueOf(id);
    }
}
