package unnamed;

/**
 * One row of the AppGlobals version's room list (AppGlobals.displayRows): type 1 a room, 2 the separator before the ungrouped rooms, 3 a group header.
 */
public final class ListRow {
    public final int type;
    /** The room's position among the ungrouped rooms; -1 for a grouped room or a header. */
    public final int groupIndex;
    public final String groupId;
    public final String roomId;
    public final String label;

    public ListRow(int type, int groupIndex, String groupId, String roomId, String label) {
        this.type = type;
        this.groupIndex = groupIndex;
        this.groupId = groupId;
        this.roomId = roomId;
        this.label = label;
    }
}
