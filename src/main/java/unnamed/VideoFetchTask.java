/*
 * Runnable that, on a worker thread, fetches a page of YouTube JSON through YoutubeApi and hands
 * the parsed VideoItem list to a SearchFragment by posting tasks to its activity's UI thread. Mode
 * 0 runs a search, sorts the ids into videos, playlists and channels, and fills in details with
 * one batched request per group. Any other mode loads popular videos for a region and may retry
 * once with a fallback region. Both modes share AppGlobals state: lastQuery holds the next-page
 * token and resultIds drops ids already seen on earlier pages. After each network call isActive is
 * checked, so a task whose running flag is clear or whose workerThread is another thread stops
 * without posting results.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoFetchTask implements Runnable 
{
    /**
     * Picks the branch in run: 0 searches, and any other value loads popular videos.
     */
    public final byte mode;
    /**
     * Search text in mode 0. In the other mode it is the region code passed to mostPopularVideos,
     * and run may overwrite it with a fallback region.
     */
    public String query;
    public final ActionModeListener owner;
    /**
     * Starts false, and isActive needs it true, so run abandons its work at the first check unless
     * the flag has been set.
     */
    public final AtomicBoolean running;
    /**
     * Only the thread stored here may post results or reset loading flags. It is volatile, so a
     * value written by another thread is seen by the running one.
     */
    public volatile Thread workerThread;

    public VideoFetchTask(ActionModeListener owner, byte kind)
    {
        this.mode = kind;
        this.owner = owner;
        this.running = new AtomicBoolean(false);
    }


/**
 * True only while running is set and the caller is workerThread. run checks this after each
 * blocking call so that a stale task drops its results.
 */
public final boolean isActive() {
    switch (mode) {
        case 0: return running.get() && Thread.currentThread() == workerThread;
        default: return running.get() && Thread.currentThread() == workerThread;
    }
}


/**
 * Each early exit of the search branch calls this. Only workerThread posts code 5 and clears
 * isQueryLoading, so a task whose thread was replaced leaves the fragment alone.
 */
public final void finishLoading() {
    if (Thread.currentThread() == workerThread) {
        SearchFragment f = (SearchFragment) owner.fragment;
        f.activity.runOnUiThread(new ResultsTask(f, (byte) 5));
        f.isQueryLoading = false;
    }
}


@Override
 public final void run() {

 switch (mode) {

 // -------------------------
 // MODE 0 — search
 // -------------------------
 case 0: {

 // ids grouped by kind
 final LinkedHashMap<String,Integer> videoIds = new LinkedHashMap<>();
 // Like videoIds, each map records the id against map.size() at insertion, but only the key sets
 // are read, as the id batches for the detail requests. LinkedHashMap keeps them in search order.
 final LinkedHashMap<String,Integer> playlistIds = new LinkedHashMap<>();
 final LinkedHashMap<String,Integer> otherIds = new LinkedHashMap<>();

 // order keeps the search order for the final list, because map is a HashMap and has no order.
 final ArrayList<String> order = new ArrayList<>();
 final HashMap<String,VideoItem> map = new HashMap<>();

 // Blocking network call on this worker thread. A null response is handled the same way as
 // cancellation.
 JSONObject res = YoutubeApi.searchVideos(query);

 if (!isActive() || res == null) {
 finishLoading();
 return;
 }

 try {
 // store the token for the next page
 if (res.has("nextPageToken")) {
 AppGlobals.lastQuery = res.getString("nextPageToken");
 } else {
 // No token means there is no further page, so code 6 tells the fragment paging has ended.
 AppGlobals.lastQuery = null;
 SearchFragment f = (SearchFragment) owner.fragment;
 f.activity.runOnUiThread(new ResultsTask(f, (byte) 6));
 }

 JSONArray items = res.getJSONArray("items");

 // An empty page also ends paging, even if a token came back, and may post code 6 a second time.
 if (items.length() == 0) {
 AppGlobals.lastQuery = null;
 SearchFragment f = (SearchFragment) owner.fragment;
 f.activity.runOnUiThread(new ResultsTask(f, (byte) 6));
 }

 for (int i = 0; i < items.length(); i++) {

 JSONObject item = items.getJSONObject(i);
 if (!item.has("id")) continue;

 JSONObject idObj = item.getJSONObject("id");
 if (!idObj.has("kind")) continue;

 String kind = idObj.getString("kind");
 String id = null;

 // Each kind stores its id under a different key. Any other kind, or a kind missing its key, is
 // skipped.
 switch (kind) {

 case "youtube#video":
 if (!idObj.has("videoId")) continue;
 id = idObj.getString("videoId");
 break;

 case "youtube#playlist":
 if (!idObj.has("playlistId")) continue;
 id = idObj.getString("playlistId");
 break;

 case "youtube#channel":
 if (!idObj.has("channelId")) continue;
 id = idObj.getString("channelId");
 break;

 default:
 continue;
 }

 // resultIds persists across pages, so an id already shown earlier, or repeated on this page, is
 // dropped. The id is recorded before the snippet checks, so an item skipped below stays marked as
 // seen.
 if (AppGlobals.resultIds.contains(id)) continue;
 AppGlobals.resultIds.add(id);

 if (!item.has("snippet")) continue;
 JSONObject snippet = item.getJSONObject("snippet");

 // Any value other than none in liveBroadcastContent skips the item.
 if (snippet.has("liveBroadcastContent") &&
 !snippet.getString("liveBroadcastContent")
 .equalsIgnoreCase("none")) {
 continue;
 }

 // A title is required. The other snippet fields may stay null.
 String title = snippet.has("title") ? HtmlUtils.unescapeHtml(snippet.getString("title")) : null;
 if (title == null) continue;

 String channelId = snippet.has("channelId") ? snippet.getString("channelId") : null;
 String channelName = snippet.has("channelTitle") ? snippet.getString("channelTitle") : null;
 String description = snippet.has("description") ? snippet.getString("description") : null;
 String uploadDate = snippet.has("publishedAt") ? snippet.getString("publishedAt") : null;

 String thumb = null;
 String hq = null;

 if (snippet.has("thumbnails")) {
 JSONObject thumbs = snippet.getJSONObject("thumbnails");

 // thumb takes only the medium size. hq takes the first of maxres, standard and high, else thumb.
 // For example, with only medium and high present, thumb is the medium URL and hq is the high URL.
 if (thumbs.has("medium")) {
 JSONObject t = thumbs.getJSONObject("medium");
 if (t.has("url")) thumb = t.getString("url");
 }

 if (thumbs.has("maxres")) {
 JSONObject t = thumbs.getJSONObject("maxres");
 if (t.has("url")) hq = t.getString("url");
 }
 else if (thumbs.has("standard")) {
 JSONObject t = thumbs.getJSONObject("standard");
 if (t.has("url")) hq = t.getString("url");
 }
 else if (thumbs.has("high")) {
 JSONObject t = thumbs.getJSONObject("high");
 if (t.has("url")) hq = t.getString("url");
 }
 else {
 hq = thumb;
 }
 }

 switch (kind) {

 // Only videos fall back to thumbnailUrl(id) and hq = thumb, so playlists and channels may keep
 // null thumbnails.
 case "youtube#video":
 if (thumb == null) thumb = YoutubeApi.thumbnailUrl(id);
 if (hq == null) hq = thumb;
 // map.size() equals the index this item will take, because the put into map comes after it.
 videoIds.put(id, map.size());
 break;

 case "youtube#playlist":
 playlistIds.put(id, map.size());
 break;

 // Only channels reach here, since the first switch already skipped every other unknown kind.
 default:
 otherIds.put(id, map.size());
 break;
 }

 order.add(id);

 VideoItem vo = new VideoItem(id, kind, title,
 channelName, description,
 channelId, uploadDate,
 thumb, hq);

 map.put(id, vo);
 }

 if (!isActive()) {
 finishLoading();
 return;
 }

 // -------------------------
 // VIDEO DETAILS
 // -------------------------
 if (!videoIds.isEmpty()) {

 // One batched request covers every video id, asking for the contentDetails and statistics parts.
 JSONObject res2 = YoutubeApi.videoDetails("contentDetails,statistics", videoIds.keySet().toArray());

 if (!isActive() || res2 == null) {
 finishLoading();
 return;
 }

 JSONArray items2 = res2.getJSONArray("items");

 for (int i = 0; i < items2.length(); i++) {

 JSONObject item = items2.getJSONObject(i);
 // Detail items are matched back by id, so their order need not follow the search results.
 String id = item.has("id") ? item.getString("id") : null;
 if (id == null) continue;

 String duration = null;
 String viewCount = null;
 String likeCount = null;

 if (item.has("contentDetails")) {

 JSONObject cd = item.getJSONObject("contentDetails");

 // A blocked list entry equal to AppGlobals.countryCode, ignoring case, skips the detail update.
 // The video's duration then stays null and the final loop drops it.
 if (cd.has("regionRestriction")) {
 JSONObject rr = cd.getJSONObject("regionRestriction");
 if (rr.has("blocked")) {
 JSONArray blocked = rr.getJSONArray("blocked");
 boolean blockedRegion = false;
 for (int k = 0; k < blocked.length(); k++) {
 if (blocked.getString(k)
 .equalsIgnoreCase(AppGlobals.countryCode)) {
 blockedRegion = true;
 break;
 }
 }
 if (blockedRegion) continue;
 }
 }

 if (cd.has("duration")) {
 String d = cd.getString("duration");
 // A zero-length duration skips the update as well, so the final loop drops the video.
 if (d.equalsIgnoreCase("PT0S")) continue;
 duration = AppGlobals.formatIsoDuration(d);
 }
 if (cd.has("definition")) {
 String definition = cd.getString("definition");
 }
 }

 if (item.has("statistics")) {
 JSONObject stats = item.getJSONObject("statistics");
 if (stats.has("viewCount")) viewCount = AppGlobals.formatCount(stats.getString("viewCount"));
 if (stats.has("likeCount")) likeCount = AppGlobals.formatCount(stats.getString("likeCount"));
 if (stats.has("dislikeCount")) AppGlobals.formatCount(stats.getString("dislikeCount"));
 }

 // A video missing from this response never gets a duration and is left out of the final list.
 VideoItem vo = map.get(id);
 if (vo != null) {
 vo.duration = duration;
 vo.viewCount = viewCount;
 vo.likeCount = likeCount;
 }
 }
 }

 // -------------------------
 // PLAYLIST DETAILS
 // -------------------------
 if (!playlistIds.isEmpty()) {

 // A blocked region here only leaves itemCount unset. Unlike a video, the playlist is still
 // listed.
 JSONObject res2 = YoutubeApi.playlistDetails(playlistIds.keySet().toArray());

 if (!isActive() || res2 == null) {
 finishLoading();
 return;
 }

 JSONArray items2 = res2.getJSONArray("items");

 for (int i = 0; i < items2.length(); i++) {
 JSONObject item = items2.getJSONObject(i);
 String id = item.has("id") ? item.getString("id") : null;
 if (id == null) continue;

 Integer itemCount = null;

 if (item.has("contentDetails")) {
 JSONObject cd = item.getJSONObject("contentDetails");

 if (cd.has("regionRestriction")) {
 JSONObject rr = cd.getJSONObject("regionRestriction");
 if (rr.has("blocked")) {
 JSONArray blocked = rr.getJSONArray("blocked");
 boolean blockedRegion = false;
 for (int k = 0; k < blocked.length(); k++) {
 if (blocked.getString(k)
 .equalsIgnoreCase(AppGlobals.countryCode)) {
 blockedRegion = true;
 break;
 }
 }
 if (blockedRegion) continue;
 }
 }

 if (cd.has("itemCount")) itemCount = cd.getInt("itemCount");
 }

 VideoItem vo = map.get(id);
 if (vo != null) vo.itemCount = itemCount;
 }

 // Code 17 goes to the results adapter, and only when the page held playlists.
 SearchFragment f = (SearchFragment) owner.fragment;
 f.resultsAdapter.activity.runOnUiThread(
 new TaskDispatcher2(f.resultsAdapter, (byte) 17)
 );
 }

 // -------------------------
 // CHANNEL STATS
 // -------------------------
 if (!otherIds.isEmpty()) {

 // Channels get view and subscriber counts. No region check applies to them.
 JSONObject res2 = YoutubeApi.channelStatistics(otherIds.keySet().toArray());

 if (!isActive() || res2 == null) {
 finishLoading();
 return;
 }

 JSONArray items2 = res2.getJSONArray("items");

 for (int i = 0; i < items2.length(); i++) {
 JSONObject item = items2.getJSONObject(i);
 String id = item.has("id") ? item.getString("id") : null;
 if (id == null) continue;

 String viewCount = null;
 String subCount = null;

 if (item.has("statistics")) {
 JSONObject stats = item.getJSONObject("statistics");
 if (stats.has("viewCount")) viewCount = AppGlobals.formatCount(stats.getString("viewCount"));
 if (stats.has("subscriberCount")) subCount = AppGlobals.formatCount(stats.getString("subscriberCount"));
 }

 VideoItem vo = map.get(id);
 if (vo != null) {
 vo.viewCount = viewCount;
 vo.subscriberCount = subCount;
 }
 }
 }

 // A final check before posting, since the detail requests may have taken a long time.
 if (!isActive()) {
 finishLoading();
 return;
 }

 // final output
 ArrayList<VideoItem> results = new ArrayList<>();

 // Builds the output in search order. A video is kept only if its details gave it a duration,
 // while playlists and channels are always kept.
 for (String key : order) {

 if (!map.containsKey(key)) continue;

 VideoItem vo = map.get(key);
 Objects.requireNonNull(vo);

 if ("youtube#video".equals(vo.kind)) {
 if (vo.duration != null) results.add(vo);
 } else {
 results.add(vo);
 }
 }

 SearchFragment f = (SearchFragment) owner.fragment;
 // Code 0 hands the finished list to the fragment.
 f.activity.runOnUiThread(
 new ResultsAction(f, results, (byte) 0)
 );

 } catch (JSONException ignored) {}

 // Reached after the list is posted or after a swallowed JSONException, but not after the early
 // returns. It posts code 5, clears isQueryLoading and then posts code 9, without comparing the
 // thread.
 SearchFragment f = (SearchFragment) owner.fragment;
 f.activity.runOnUiThread(new ResultsTask(f, (byte) 5));
 f.isQueryLoading = false;

 SearchFragment queue = (SearchFragment) owner.fragment;
 queue.activity.runOnUiThread(new ResultsTask(queue, (byte) 9));

 } break;

 // -------------------------
 // MODE 1 — popular videos by region
 // -------------------------
 default: {

 ArrayList<VideoItem> list = new ArrayList<>();

 // True only when lastQuery is non-null and empty, which is required for the region retry below.
 boolean endOfList = (AppGlobals.lastQuery != null) && (AppGlobals.lastQuery.isEmpty()) ;

 JSONObject res = YoutubeApi.mostPopularVideos(query);

 // The else branch runs only when the task is active, endOfList holds, and either
 // YoutubeApi.invalidRegion is set or the response has an empty items array. In every other case
 // the empty block keeps res as it is.
 if (!isActive() || !endOfList
 || (!YoutubeApi.invalidRegion &&
 (res == null ||
 res.optJSONArray("items") == null ||
 res.optJSONArray("items").length() != 0))) {

 } else {

 SearchFragment f = (SearchFragment) owner.fragment;

 String current = query;
 String newQuery;

 // The fallback applies only when regionCodes is loaded and the query was not global. Otherwise
 // newQuery stays null and the first response is kept.
 if (SearchFragment.regionCodes != null && !"global".equals(current)) {
 // Starts from preferredRegion's position, or 0 when it is not listed. For example, with codes
 // [A,B,C], preferred B and current B, index 1 matches current, so currentRegion becomes A and
 // regionIndex becomes 0.
 int index = SearchFragment.regionCodes.indexOf(AppGlobals.preferredRegion);
 SearchFragment.regionIndex = index;
 if (index < 0) {
 SearchFragment.regionIndex = 0;
 index = 0;
 }
 // if that is the region just queried, fall back to the first one
 if ((AppGlobals.currentRegion = (String) SearchFragment.regionCodes.get(index)).equals(current)) {
 SearchFragment.regionIndex = 0;
 AppGlobals.currentRegion = (String) SearchFragment.regionCodes.get(0);
 }
 // regionNames is read at the same index as regionCodes, so the two lists must line up.
 String regionName = (String) SearchFragment.regionNames.get(SearchFragment.regionIndex);
 f.activity.runOnUiThread(new RegionLabelTask(f, regionName, (byte) 5));
 newQuery = AppGlobals.currentRegion;
 } else {
 newQuery = null;
 }

 if (newQuery != null) {
 // query takes the fallback region, and only this single retry is made.
 query = newQuery;
 res = YoutubeApi.mostPopularVideos(query);
 }
 }

 // The failure path posts code 7 and clears isLoadingNext, not the search branch's code 5 and
 // isQueryLoading. It is still guarded by workerThread.
 if (!isActive() || res == null) {
 if (Thread.currentThread() == workerThread) {
 SearchFragment f = (SearchFragment) owner.fragment;
 f.activity.runOnUiThread(new ResultsTask(f, (byte) 7));
 f.isLoadingNext = false;
 }
 return;
 }

 try {

 if (res.has("nextPageToken")) {
 AppGlobals.lastQuery = res.getString("nextPageToken");
 } else {
 AppGlobals.lastQuery = null;
 SearchFragment f = (SearchFragment) owner.fragment;
 f.activity.runOnUiThread(new ResultsTask(f, (byte) 6));
 }

 JSONArray items = res.getJSONArray("items");

 if (items.length() == 0) {
 AppGlobals.lastQuery = null;
 SearchFragment f = (SearchFragment) owner.fragment;
 f.activity.runOnUiThread(new ResultsTask(f, (byte) 6));
 }

 for (int i = 0; i < items.length(); i++) {

 JSONObject item = items.getJSONObject(i);
 // Here id is a plain string rather than the search result's id object, and every item is treated
 // as a video.
 String id = item.has("id") ? item.getString("id") : null;

 // Same cross-page deduplication as in search, recorded before the item is validated.
 if (id == null || AppGlobals.resultIds.contains(id)) continue;
 AppGlobals.resultIds.add(id);

 if (!item.has("snippet")) continue;
 JSONObject snippet = item.getJSONObject("snippet");

 if (snippet.has("liveBroadcastContent") &&
 !snippet.getString("liveBroadcastContent")
 .equalsIgnoreCase("none")) {
 continue;
 }

 String title = snippet.has("title") ? HtmlUtils.unescapeHtml(snippet.getString("title")) : null;
 if (title == null) continue;

 String description = snippet.has("description") ? snippet.getString("description") : null;
 String categoryId = snippet.has("categoryId") ? snippet.getString("categoryId") : null;
 String channelId = snippet.has("channelId") ? snippet.getString("channelId") : null;
 String channelName = snippet.has("channelTitle") ? snippet.getString("channelTitle") : null;
 String uploadDate = snippet.has("publishedAt") ? snippet.getString("publishedAt") : null;

 String thumb = null;
 String hq = null;

 if (snippet.has("thumbnails")) {
 JSONObject thumbs = snippet.getJSONObject("thumbnails");

 if (thumbs.has("medium")) {
 JSONObject t = thumbs.getJSONObject("medium");
 if (t.has("url")) thumb = t.getString("url");
 }

 if (thumbs.has("maxres")) {
 JSONObject t = thumbs.getJSONObject("maxres");
 if (t.has("url")) hq = t.getString("url");
 }
 else if (thumbs.has("standard")) {
 JSONObject t = thumbs.getJSONObject("standard");
 if (t.has("url")) hq = t.getString("url");
 }
 else if (thumbs.has("high")) {
 JSONObject t = thumbs.getJSONObject("high");
 if (t.has("url")) hq = t.getString("url");
 }
 }

 // Unlike search, the thumbnail fallback applies even when the thumbnails block is missing.
 if (thumb == null) thumb = YoutubeApi.thumbnailUrl(id);
 if (hq == null) hq = thumb;

 String duration = null;
 String definition = null;

 if (item.has("contentDetails")) {

 JSONObject cd = item.getJSONObject("contentDetails");

 // Details arrive in the same response, so a blocked region or zero duration drops the item
 // entirely.
 if (cd.has("regionRestriction")) {
 JSONObject rr = cd.getJSONObject("regionRestriction");
 if (rr.has("blocked")) {
 JSONArray blocked = rr.getJSONArray("blocked");
 boolean blockedRegion = false;
 for (int k = 0; k < blocked.length(); k++) {
 if (blocked.getString(k)
 .equalsIgnoreCase(AppGlobals.countryCode)) {
 blockedRegion = true;
 break;
 }
 }
 if (blockedRegion) continue;
 }
 }

 if (cd.has("duration")) {
 String d = cd.getString("duration");
 if (d.equalsIgnoreCase("PT0S")) continue;
 duration = AppGlobals.formatIsoDuration(d);
 }

 if (cd.has("definition")) definition = cd.getString("definition");
 }

 String viewCount = null;
 String likeCount = null;
 String dislikeCount = null;

 if (item.has("statistics")) {
 JSONObject stats = item.getJSONObject("statistics");
 if (stats.has("viewCount")) viewCount = AppGlobals.formatCount(stats.getString("viewCount"));
 if (stats.has("likeCount")) likeCount = AppGlobals.formatCount(stats.getString("likeCount"));
 if (stats.has("dislikeCount")) dislikeCount = AppGlobals.formatCount(stats.getString("dislikeCount"));
 }

 // Uses the fourteen-argument constructor, which takes the statistics directly instead of filling
 // them in later.
 list.add(new VideoItem(
 id, title, duration, categoryId,
 channelId, channelName,
 description, definition,
 viewCount, uploadDate,
 thumb, hq,
 likeCount, dislikeCount
 ));
 }

 // A cancelled task posts nothing, and only workerThread resets the loading state.
 if (!isActive()) {
 if (Thread.currentThread() == workerThread) {
 SearchFragment f = (SearchFragment) owner.fragment;
 f.activity.runOnUiThread(new ResultsTask(f, (byte) 7));
 f.isLoadingNext = false;
 }
 return;
 }

 SearchFragment f = (SearchFragment) owner.fragment;
 f.activity.runOnUiThread(
 new ResultsAction(f, list, (byte) 0)
 );

 } catch (JSONException ignored) {}

 // The same tail as search, but with code 7 and isLoadingNext. It is also reached after a
 // JSONException.
 SearchFragment f = (SearchFragment) owner.fragment;
 f.activity.runOnUiThread(new ResultsTask(f, (byte) 7));
 f.isLoadingNext = false;

 SearchFragment latestQueue = (SearchFragment) owner.fragment;
 latestQueue.activity.runOnUiThread(
 new ResultsTask(latestQueue, (byte) 9)
 );

 } break;
 }
}}
