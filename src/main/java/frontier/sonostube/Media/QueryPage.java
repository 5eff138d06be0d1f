/*
 * Snapshot of one query result page: its media, page token, media ids, scroll index and offset,
 * and filters. The constructor copies the given lists' elements into its own lists, so later
 * changes to the caller's lists don't alter it.
 */
package frontier.sonostube.Media;

import java.util.ArrayList;
import java.util.List;

public class QueryPage {
    public List<YouTubeMedia> ytMediaList = new ArrayList<>();
    public String pageToken;
    public List<String> mediaIdSet = new ArrayList<>();
    public int scrollIndex;
    public int scrollTop;
    public List<String> filters = new ArrayList<>();

    public QueryPage(List<YouTubeMedia> ytMediaList, String pageToken, List<String> mediaIdSet, int scrollIndex, int scrollTop, List<String> filters) {
        this.ytMediaList.addAll(ytMediaList);
        this.pageToken = pageToken;
        this.mediaIdSet.addAll(mediaIdSet);
        this.scrollIndex = scrollIndex;
        this.scrollTop = scrollTop;
        this.filters.addAll(filters);
    }
}
