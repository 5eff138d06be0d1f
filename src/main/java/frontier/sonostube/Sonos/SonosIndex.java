/*
 * Describes one row of the Sonos list: its kind (controller, single room or group) plus its index,
 * group and device identifiers; the only constructor overwrites every field default.
 */
package frontier.sonostube.Sonos;

public class SonosIndex {
    public enum SonosRow { Controller, Single, Group };

    public SonosRow sonosRow = SonosRow.Controller;
    public int singleIndex = -1;
    public String groupUUID = "";
    public int groupPosition = -1;
    public String uuid = "";
    public String name = "";

    public SonosIndex(SonosRow sonosRow, int singleIndex, String groupUUID, int groupPosition, String uuid, String name) {
        this.sonosRow = sonosRow;
        this.singleIndex = singleIndex;
        this.groupUUID = groupUUID;
        this.groupPosition = groupPosition;
        this.uuid = uuid;
        this.name = name;
    }
}
