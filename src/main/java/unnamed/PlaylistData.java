/*
 * Unmodifiable playlist record built on PlaylistBase. Its constructor collects the distinct URIs
 * of five item lists in order and wraps the lists as read-only views, so later changes to the
 * lists passed in still show through. copy builds a new PlaylistData from filtered video, stream
 * and link lists and shares every other field.
 */
package unnamed;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class PlaylistData extends PlaylistBase {
    /**
     * An instance with all lists and the map empty, no header or owner, and independent set to
     * false.
     */
    public static final PlaylistData EMPTY = new PlaylistData("", Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST, null, Collections.EMPTY_LIST, false, Collections.EMPTY_MAP, Collections.EMPTY_LIST, null);
    public final List artworkItems;
    public final List audioItems;
    public final Map extras;
    public final TrackFormat header;
    public final List linkItems;
    public final TaggedHolder owner;
    public final List sortOrders;
    public final List streamItems;
    public final List videoItems;

    /**
     * list2 must hold VideoEntry items and list3–list6 MediaEntry items. map and list8 must not be
     * null, while list7 may be. Example: list2 URIs a,b and list3 b,c collect to [a,b,c].
     */
    public PlaylistData(String str, List list, List list2, List list3, List list4, List list5, List list6, TrackFormat format, List list7, boolean z, Map map, List list8, TaggedHolder taggedHolder) {
        super(str, list, z);
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < list2.size(); i++) {
            Uri uri = ((VideoEntry) list2.get(i)).uri;
            if (!arrayList.contains(uri))
                arrayList.add(uri);
        }
        addUniqueUris(list3, arrayList);
        addUniqueUris(list4, arrayList);
        addUniqueUris(list5, arrayList);
        addUniqueUris(list6, arrayList);
        Collections.unmodifiableList(arrayList);
        this.videoItems = Collections.unmodifiableList(list2);
        this.audioItems = Collections.unmodifiableList(list3);
        this.streamItems = Collections.unmodifiableList(list4);
        this.linkItems = Collections.unmodifiableList(list5);
        Collections.unmodifiableList(list6);
        this.header = format;
        this.artworkItems = list7 != null ? Collections.unmodifiableList(list7) : null;
        this.extras = Collections.unmodifiableMap(map);
        this.sortOrders = Collections.unmodifiableList(list8);
        this.owner = taggedHolder;
    }

    /**
     * Appends each URI not seen yet, keeping first-seen order; contains scans the whole list, so
     * cost grows with the square of the count.
     */
    public static void addUniqueUris(List list, ArrayList arrayList) {
        for (int i = 0; i < list.size(); i++) {
            Uri uri = ((MediaEntry) list.get(i)).uri;
            if (!arrayList.contains(uri))
                arrayList.add(uri);
        }
    }

    /**
     * An item at position p is kept when some ItemKey in the key list has groupIndex equal to i
     * and index p. Kept items keep their order.
     */
    public static ArrayList filterItems(int i, List list) {
        int i2;
        List emptyList = Collections.EMPTY_LIST;
        ArrayList arrayList = new ArrayList(emptyList.size());
        for (int i3 = 0; i3 < list.size(); i3++) {
            Object obj = list.get(i3);
            int i4 = 0;
            while (true) {
                if (i4 >= emptyList.size()) {
                    i2 = 0;
                    break;
                }
                ItemKey key = (ItemKey) emptyList.get(i4);
                if (key.groupIndex == i && key.index == i3) {
                    i2 = 1;
                    break;
                }
                i4++;
            }
            if (i2 != 0)
                arrayList.add(obj);
        }
        return arrayList;
    }

    @Override
    public final Object copy() {
        ArrayList filterItems;
        filterItems = filterItems(0, this.videoItems);
        return new PlaylistData(this.baseUri, this.tags, filterItems, Collections.EMPTY_LIST, filterItems(1, this.streamItems), filterItems(2, this.linkItems), Collections.EMPTY_LIST, this.header, this.artworkItems, this.independent, this.extras, this.sortOrders, this.owner);
    }
}
