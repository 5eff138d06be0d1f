/*
 * Fetches video, playlist and channel data from the YouTube Data API, turns the replies into
 * MediaItem2 lists, and fills the shared up-next queue from a video's mix. Most request methods
 * send one call with the key from apiKey, pass the reply to logResponse, and return the body only
 * when it has an items key. A 404 ends with null, while other failures switch AppGlobals.lastIp to
 * the next entry of AppGlobals.queueItems and retry. parseVideoItems must run before
 * fillDurations, because fillDurations only updates items already in the map. channelVideos and
 * chartVideos keep their results in the shared cache for ten minutes.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.chaquo.python.PyObject;

import frontier.sonostube.Activity.MainActivity;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Holds only static members and, being abstract, is used without instances; all state below is
 * shared by every caller in the process.
 */
public abstract class YoutubeApi {
    /**
     * Set to true by playIfCurrent just before its worker thread starts; nothing in this class
     * sets it back to false.
     */
    public static volatile boolean isPlayingMix;
    /**
     * Each counter belongs to one recursive request method and counts the retries it has made with
     * a switched key. It goes back to 0 on success, on a 404 and once it reaches
     * AppGlobals.retryLimit. With a limit of 3, a call that keeps failing sends 4 requests
     * (counter 0, 1, 2, 3), then resets and reloads the key list through QueueUtil.reload.
     */
    public static int regionRetries;
    public static int searchRetries;
    public static int playlistItemRetries;
    public static int videoRetries;
    public static int playlistRetries;
    public static int channelRetries;
    public static int channelHandleRetries;
    public static int playlistIdRetries;
    public static int channelStatsRetries;
    /**
     * Set by mostPopularVideos when a failed reply's error.g mentions invalidRegionCode, and
     * cleared when a fresh call starts with regionRetries at 0.
     */
    public static volatile boolean invalidRegion;

    static {
        // the compiled pattern is not kept
        Pattern.compile("(?i)#shorts?\\b|\\[\uc20f\uce20\\]|#\uc20f\uce20");
    }

    /**
     * Used by channelVideos, chartVideos and invalidateCache, always inside synchronized (cache).
     * Values are CacheEntry2 objects; a value whose timestamp is 600000 ms (ten minutes) old or
     * more is treated as missing and fetched again.
     */
    public static final CacheMap cache = new CacheMap(16, 0.75f, true, (byte) 2);

    /**
     * Guarded by its own monitor: loadMix appends to it and copyQueueExcluding reads it, both
     * inside synchronized (mixQueue).
     */
    public static final ArrayList<MediaItem2> mixQueue = new ArrayList<>();

    /**
     * Records each video id whose mix loadMix has started, so a second request for the same id
     * returns at once. The id stays recorded even when that load finds nothing, and nothing in
     * this class clears the set.
     */
    public static final HashSet<String> seenMixIds = new HashSet<>();

    /**
     * loadMix compares this with its generation argument both before starting and before
     * appending. A change in between makes the finished results be dropped instead of joining a
     * queue that belongs to a newer generation.
     */
    public static int mixGeneration = 0;

    /**
     * Returns a snapshot, in queue order, of new MediaItem2 objects built from the queued items
     * whose id is not in skip. The lock is held only while copying, so callers can use the result
     * while loadMix keeps appending. A null skip throws as soon as the queue has an item.
     */
    public static ArrayList<MediaItem2> copyQueueExcluding(HashSet<String> skip) {
        ArrayList<MediaItem2> copy = new ArrayList<>();
        synchronized (mixQueue) {
            for (MediaItem2 item : mixQueue) {
                if (!skip.contains(item.id)) copy.add(new MediaItem2(item));
            }
        }
        return copy;
    }

    public static String apiKey() {
        // Only a worker thread with an empty key may reload: the main thread always gets
        // AppGlobals.lastIp as it stands, which can be empty.
        if (AppGlobals.lastIp.isEmpty() && Looper.myLooper() != Looper.getMainLooper()) {
            synchronized (QueueUtil.class) {
                // Checked again inside the lock, so when several waiting requests arrive together
                // only the first one reloads and the others find the list already filled.
                if (AppGlobals.queueItems.isEmpty()) {
                    // A JSONException during reload is swallowed; the log line still runs and
                    // reports however many keys the list holds, possibly 0.
                    try { QueueUtil.reload(null); } catch (JSONException ignored) {}
                    Logger3.d("Config_keys loaded for a waiting request: " + AppGlobals.queueItems.size());
                }
            }
        }
        // The value returned is read after any reload, but whether the reload changes
        // AppGlobals.lastIp depends on QueueUtil, so it can still be empty.
        return AppGlobals.lastIp;
    }

    /**
     * Removes the two entries a playlist id can have in the shared cache: the plain key and the
     * one with the #noshorts suffix.
     */
    public static void invalidateCache(String playlistId) {
        synchronized (cache) {
            cache.remove(playlistId);
            cache.remove(playlistId + "#noshorts");
        }
    }

    /**
     * Reorders items by title with MixOrder and returns the same item objects in the new order.
     * Each index is tried in turn: after a call to MixOrder.advance, a title that
     * MixOrder.isCompatible accepts against seedIds goes into order and joins seedIds, and any
     * other index waits in leftover. With items A, B, C where B is rejected, order becomes [0, 2]
     * and leftover [1]; if advance then returns false, B is forced in, giving A, C, B.
     */
    public static ArrayList<MediaItem2> orderVideos(String seedId, ArrayList<MediaItem2> items) {
        ArrayList<String> titles = new ArrayList<>(items.size());
        for (MediaItem2 item : items) titles.add(item.title);
        ArrayList<MediaItem2> ordered = new ArrayList<>(items.size());
        ArrayList<Integer> order = new ArrayList<>();
        ArrayList<Integer> leftover = new ArrayList<>();
        ArrayList<String> seedIds = new ArrayList<>();
        // A null seedId starts the comparison list empty, so the first title is checked against
        // nothing.
        if (seedId != null) seedIds.add(seedId);
        for (int i = 0; i < titles.size(); i++) {
            MixOrder.advance(titles, leftover, seedIds, order);
            if (MixOrder.isCompatible(titles.get(i), seedIds)) {
                order.add(i);
                seedIds.add(titles.get(i));
            } else {
                leftover.add(i);
            }
        }
        // Whenever advance reports false, the oldest leftover index is moved in directly. That
        // shrinks leftover by one, so this loop cannot spin on an advance that never makes
        // progress.
        while (!leftover.isEmpty()) {
            if (!MixOrder.advance(titles, leftover, seedIds, order)) {
                int next = leftover.remove(0);
                order.add(next);
                seedIds.add(titles.get(next));
            }
        }
        for (int idx : order) ordered.add(items.get(idx));
        return ordered;
    }

    /**
     * Builds the up-next mix for videoId and appends a MixOrder.pick selection to mixQueue. Mix
     * ids come from the yt-dlp function when it is ready within the time limits, otherwise from
     * the API's RD playlist. Details are then fetched for at most 50 ids, and only items that get
     * a playable duration are kept, in mix order. The generation is checked before any work and
     * again under the lock before appending.
     */
    public static void loadMix(final String videoId, final Track current,
                               final HashSet<String> recent, final int generation) {
        synchronized (mixQueue) {
            // The id is recorded even when the generation check fails, because the ||
            // short-circuits only on a generation mismatch. On a mismatch the add is skipped, so
            // the id can still be loaded later.
            if (mixGeneration != generation || !seenMixIds.add(videoId)) return;
        }
        long started = System.currentTimeMillis();
        ArrayList<String> ids = null;
        if (videoId != null) {
            long waitStarted = System.currentTimeMillis();
            // The whole yt-dlp step has an 8000 ms budget. Waiting for the function to load is
            // capped at 7000 ms, so at least about 1000 ms is left for the read itself.
            long deadline = waitStarted + 8000L;
            while (true) {
                PyObject fn = YtDlpHelper.readMixFunction;
                if (fn != null) {
                    // The read gets whatever is left of the budget, but never less than 1000 ms.
                    // If the function is ready at once, remaining is about 8000 ms; if it appears
                    // after 7.1 s, 900 ms would be left, so 1000 ms is used.
                    long remaining = Math.max(1000L, deadline - System.currentTimeMillis());
                    MixReader task = new MixReader(videoId, fn);
                    FutureTask<String> ft = new FutureTask<String>(task);
                    // Runs on its own daemon thread so that the wait below can be cut off. On a
                    // timeout the thread keeps running and its result is simply never read.
                    Thread t = new Thread(ft, "readMix");
                    t.setDaemon(true);
                    t.start();
                    String mix;
                    try {
                        mix = ft.get(remaining, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException timeout) {
                        YtDlpHelper.log("readMix " + videoId + ": no answer in " + remaining + " ms");
                        break;
                    } catch (Exception error) {
                        YtDlpHelper.log("readMix " + videoId + ": " + error);
                        break;
                    }
                    // A null answer leaves ids null, which sends the code to the API fallback
                    // below.
                    if (mix == null) break;
                    try {
                        // an object instead of an array carries the parser's error
                        if (mix.startsWith("{")) {
                            YtDlpHelper.log("readMix " + videoId + ": "
                                    + new JSONObject(mix).optString("parser-error"));
                            break;
                        }
                        // Only entries that are objects with a non-empty id are kept, in the order
                        // yt-dlp gave them.
                        JSONArray array = new JSONArray(mix);
                        ArrayList<String> extracted = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject entry = array.optJSONObject(i);
                            String entryId = entry != null ? entry.optString("id", "") : "";
                            if (!entryId.isEmpty()) extracted.add(entryId);
                        }
                        // Set only after the whole array parses; a JSONException leaves ids null
                        // and still leaves the loop through the break that follows.
                        ids = extracted;
                    } catch (JSONException error) {
                        YtDlpHelper.log("readMix " + videoId + ": " + error);
                    }
                    break;
                }
                // Reached only while the function is still null; it is polled every 100 ms until
                // 7000 ms have passed since the wait began.
                if (System.currentTimeMillis() >= waitStarted + 7000L) {
                    YtDlpHelper.log("readMix " + videoId + ": yt-dlp isn't loaded");
                    break;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException error) {
                    // An interrupted wait gives up on yt-dlp and moves on to the API fallback.
                    break;
                }
            }
        }
        String source = "yt-dlp";
        // An empty yt-dlp list counts as a failure too, so the API's RD playlist is tried whenever
        // yt-dlp produced no ids at all.
        if (ids == null || ids.isEmpty()) {
            source = "the API";
            ids = new ArrayList<>();
            // Reads up to 50 entries of the RD playlist built from the video id, through
            // getWithRetry. A null reply leaves ids empty, because parseVideoItems ignores null.
            parseVideoItems(getWithRetry("playlistItems", new String[][] {
                            {"part", "snippet,status"},
                            {"playlistId", "RD" + videoId},
                            {"maxResults", "50"}}),
                    false, false, new HashMap<String, MediaItem2>(), ids);
        }
        ArrayList<MediaItem2> items = null;
        if (ids.isEmpty()) {
            Logger3.d("Up next: no mix of " + videoId + " ("
                    + (System.currentTimeMillis() - started) + " ms)");
        } else {
            // Keeps the first 50 ids so that one videos call with a comma-joined id list covers
            // them all.
            if (ids.size() > 50) ids = new ArrayList<>(ids.subList(0, 50));
            JSONObject details = getWithRetry("videos", new String[][] {
                    {"part", "snippet,contentDetails,statistics"},
                    {"id", TextUtils.join(",", ids)},
                    {"maxResults", "50"}});
            HashMap<String, MediaItem2> byId = new HashMap<>();
            // The ids collected here are discarded on purpose; the order of the loop below comes
            // from ids, so the mix order is kept even when the reply lists videos in another
            // order.
            parseVideoItems(details, false, true, byId, new ArrayList<String>());
            // Passing true drops videos of 60 seconds or less, and the loop below keeps only items
            // whose duration was filled in, which also removes blocked and zero-length videos.
            if (details != null) fillDurations(details, byId, true);
            items = new ArrayList<>();
            for (String id : ids) {
                MediaItem2 item = byId.get(id);
                if (item != null && item.duration != null) items.add(item);
            }
            Logger3.d("Up next: the mix of " + videoId + " by " + source
                    + " in " + String.format(Locale.US, "%.1f",
                    (System.currentTimeMillis() - started) / 1000.0) + " s, " + ids.size()
                    + " videos, " + items.size() + " playable");
        }
        // Nothing is appended when no playable item remains, and the id stays in seenMixIds.
        if (items == null || items.isEmpty()) return;
        ArrayList<Track> tracks = new ArrayList<>(items.size());
        for (MediaItem2 item : items) {
            long seconds = 0;
            // A duration that fails to parse gives 0 seconds instead of dropping the item, so
            // tracks stays parallel to items.
            try { seconds = AppGlobals.parseDurationSeconds(item.duration); }
            catch (RuntimeException ignored) {}
            tracks.add(new Track(seconds, item.id, item.category));
        }
        // The second generation check happens under the lock, so a queue reset between the network
        // work and this point discards these results.
        synchronized (mixQueue) {
            if (mixGeneration != generation) return;
            HashSet<String> queued = new HashSet<>();
            for (MediaItem2 item : mixQueue) queued.add(item.id);
            // The ids already queued are passed so the picker can avoid repeats. Each returned
            // index points into items, which works because tracks was built from items in the same
            // order.
            ArrayList<Integer> picks = MixOrder.pick(current, tracks, recent, queued);
            for (int idx : picks) mixQueue.add(items.get(idx));
            Logger3.d("Up next: " + picks.size() + " of the mix of " + videoId
                    + " go on the station (" + mixQueue.size() + " on it)");
        }
    }

    /**
     * Acts only while item is still the playing item, compared by id; a null id or a null playing
     * item also ends here with just a log line.
     */
    public static void playIfCurrent(final MainActivity activity, final MediaItem2 item) {
        String id = item.id;
        MediaItem2 track = AppGlobals.playingItem;
        if (id == null || track == null || !id.equals(track.id)) {
            Logger3.d("Up next: " + id + " plays no longer, nothing is read");
            return;
        }
        // The UI action is posted before the flag is set and the worker thread starts, so the UI
        // step is queued ahead of any work the worker does.
        activity.runOnUiThread(new UiAction(activity, (byte) 6));
        isPlayingMix = true;
        new Thread(new WorkerTask(item, id, activity, (byte) 24)).start();
    }

    /**
     * Fetches a mostPopular chart page for category 10, using AppGlobals.lastQuery as the page
     * token. The value global leaves out regionCode; any other value is sent as the region.
     * Returns null on an invalid region, a 404 or when retries run out, and a reply without an
     * items key counts as a failure.
     */
    public static JSONObject mostPopularVideos(String regionCode) {
        // Only a fresh call clears the flag; recursive retries run with regionRetries above 0 and
        // keep it.
        if (regionRetries == 0) invalidRegion = false;
        i response;
        if (regionCode.equals("global")) {
            bc2 request = mt1.f("https://www.googleapis.com/youtube/v3/videos");
            request.a("part", "snippet,contentDetails,statistics");
            request.a("chart", "mostPopular");
            request.a("videoCategoryId", "10");
            request.a("maxResults", "50");
            request.a("pageToken", AppGlobals.lastQuery);
            request.a("key", apiKey());
            request.g = 3;
            response = request.e();
        } else {
            bc2 request = mt1.f("https://www.googleapis.com/youtube/v3/videos");
            request.a("part", "snippet,contentDetails,statistics");
            request.a("chart", "mostPopular");
            request.a("videoCategoryId", "10");
            request.a("maxResults", "50");
            request.a("regionCode", regionCode);
            request.a("pageToken", AppGlobals.lastQuery);
            request.a("key", apiKey());
            request.g = 3;
            response = request.e();
        }
        o8 parsed = response.a();
        logResponse(response, parsed);
        if (parsed.E()) {
            JSONObject body = (JSONObject) parsed.h;
            if (body != null && body.has("items")) {
                regionRetries = 0;
                return body;
            }
        }
        d error = (d) parsed.i;
        // An invalid region stops the retries at once, since switching keys cannot fix it, and
        // leaves invalidRegion set for the caller.
        if (error != null && error.g != null && error.g.contains("invalidRegionCode")) {
            regionRetries = 0;
            invalidRegion = true;
        } else if (isNotFound(parsed)) {
            regionRetries = 0;
        } else if (regionRetries < AppGlobals.retryLimit) {
            regionRetries++;
            // With an empty key list the same key is simply tried again, still counting toward the
            // limit.
            if (!AppGlobals.queueItems.isEmpty()) {
                AppGlobals.lastIp = (String) AppGlobals.queueItems.get(QueueUtil.nextIndex());
            }
            // The retry uses the same regionCode and page token, with the counter carried in the
            // static field.
            return mostPopularVideos(regionCode);
        } else {
            regionRetries = 0;
            try { QueueUtil.reload(null); } catch (JSONException ignored) {}
        }
        return null;
    }

    /**
     * Runs a search with the filters chosen in AppGlobals and returns the body when it holds
     * items. The publishedAt lower bound is computed from selectedDate, and retries follow the
     * same counter scheme as mostPopularVideos.
     */
    public static JSONObject searchVideos(String query) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The cut-off is computed from the device clock and printed in UTC with a literal Z. For
        // example, 12:00 on a device at UTC+2 with This Week becomes 10:00 seven days earlier in
        // the string.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date;
        switch (AppGlobals.selectedDate) {
            case "Today": {
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                date = sdf.format(calendar.getTime());
                break;
            }
            case "This Month": {
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.add(Calendar.DAY_OF_MONTH, -30);
                date = sdf.format(calendar.getTime());
                break;
            }
            case "This Week": {
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.add(Calendar.DAY_OF_MONTH, -7);
                date = sdf.format(calendar.getTime());
                break;
            }
            // Any other choice, including an unknown label, uses the Unix epoch, which in practice
            // means no date limit.
            default:
                date = "1970-01-01T00:00:00Z";
                break;
        }
        i response;
        // The duration and definition filters are sent only in the second branch, which always
        // forces type video. So choosing anything but any for either one replaces
        // AppGlobals.selectedType with video.
        if (!AppGlobals.selectedType.equals("video") && AppGlobals.selectedDuration.equals("any") && AppGlobals.selectedFeature.equals("any")) {
            bc2 request = mt1.f("https://www.googleapis.com/youtube/v3/search");
            request.a("part", "snippet");
            request.a("q", query);
            request.a("type", AppGlobals.selectedType);
            request.a("maxResults", "50");
            request.a("safeSearch", "none");
            request.a("order", AppGlobals.selectedOrder);
            request.a("publishedAfter", date);
            request.a("pageToken", AppGlobals.lastQuery);
            request.a("key", apiKey());
            request.g = 3;
            response = request.e();
        } else {
            bc2 request = mt1.f("https://www.googleapis.com/youtube/v3/search");
            request.a("part", "snippet");
            request.a("q", query);
            request.a("type", "video");
            request.a("maxResults", "50");
            request.a("safeSearch", "none");
            request.a("order", AppGlobals.selectedOrder);
            request.a("publishedAfter", date);
            request.a("videoDuration", AppGlobals.selectedDuration);
            request.a("videoDefinition", AppGlobals.selectedFeature);
            request.a("pageToken", AppGlobals.lastQuery);
            request.a("key", apiKey());
            request.g = 3;
            response = request.e();
        }
        o8 parsed = response.a();
        logResponse(response, parsed);
        if (parsed.E()) {
            JSONObject body = (JSONObject) parsed.h;
            if (body != null && body.has("items")) {
                searchRetries = 0;
                return body;
            }
        }
        // A 404 ends the search with null; any other failure switches the key and searches again
        // until the limit is reached.
        if (isNotFound(parsed)) {
            searchRetries = 0;
            return null;
        } else if (searchRetries < AppGlobals.retryLimit) {
            searchRetries++;
            if (!AppGlobals.queueItems.isEmpty()) {
                AppGlobals.lastIp = (String) AppGlobals.queueItems.get(QueueUtil.nextIndex());
            }
            return searchVideos(query);
        } else {
            searchRetries = 0;
            try { QueueUtil.reload(null); } catch (JSONException ignored) {}
            return null;
        }
    }

    /**
     * Completes items that parseVideoItems put in byId, matched by id, using one videos reply. A
     * video whose item is missing, that has no contentDetails, a PT0S duration, a block for
     * AppGlobals.countryCode or a duration that fails to format keeps a null duration. So does one
     * of 60 seconds or less when skipShorts is set. Callers rely on that null to drop it. A
     * JSONException or NumberFormatException ends the whole loop, leaving the remaining items
     * unfilled.
     */
    public static void fillDurations(JSONObject details, HashMap<String, MediaItem2> byId, boolean skipShorts) {
        try {
            JSONArray items = details.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject video = items.getJSONObject(i);
                MediaItem2 item = byId.get(video.optString("id"));
                JSONObject contentDetails = video.optJSONObject("contentDetails");
                if (item == null || contentDetails == null) continue;
                String raw = contentDetails.optString("duration", "PT0S");
                // A missing duration defaults to PT0S, so it is skipped the same way as an
                // explicit zero length.
                if (raw.equalsIgnoreCase("PT0S")) continue;
                boolean blocked = false;
                JSONObject region = contentDetails.optJSONObject("regionRestriction");
                JSONArray blockedAt = region != null ? region.optJSONArray("blocked") : null;
                for (int c = 0; blockedAt != null && c < blockedAt.length(); c++) {
                    // The item is skipped when its blocked list holds AppGlobals.countryCode,
                    // compared without case.
                    if (blockedAt.optString(c).equalsIgnoreCase(AppGlobals.countryCode)) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) continue;
                String duration = null;
                try {
                    duration = AppGlobals.formatIsoDuration(raw);
                } catch (RuntimeException badDuration) {
                    continue;
                }
                if (duration == null) continue;
                // The limit is inclusive: a duration that parses to 60 seconds is dropped, while
                // one of 61 seconds is kept.
                if (skipShorts && AppGlobals.parseDurationSeconds(duration) <= 60) continue;
                // Sets duration first, so an item counts as playable even if the category or
                // statistics that follow are absent.
                item.duration = duration;
                JSONObject snippet = video.optJSONObject("snippet");
                if (snippet != null && snippet.has("categoryId")) {
                    item.category = snippet.optString("categoryId", null);
                }
                contentDetails.optString("definition", null);
                JSONObject statistics = video.optJSONObject("statistics");
                if (statistics != null) {
                    if (statistics.has("viewCount")) {
                        // Views and likes are passed through AppGlobals.formatCount, so they end
                        // up in the display form that function returns rather than as raw numbers.
                        item.views = AppGlobals.formatCount(statistics.getString("viewCount"));
                    }
                    if (statistics.has("likeCount")) {
                        item.likes = AppGlobals.formatCount(statistics.getString("likeCount"));
                    }
                }
            }
        } catch (JSONException ignored) {
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Adds one MediaItem2 per usable entry of a list reply to byId and appends its id to idList in
     * reply order. The flags pick where the id sits: idIsString reads a plain id string and wins
     * over isSearch, isSearch reads id.videoId, and otherwise snippet.resourceId.videoId is used.
     * A null response adds nothing.
     */
    public static void parseVideoItems(JSONObject response, boolean isSearch, boolean idIsString,
                                       HashMap<String, MediaItem2> byId, ArrayList<String> idList) {
        if (response == null) return;
        JSONArray items = response.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject snippet = item != null ? item.optJSONObject("snippet") : null;
            if (snippet == null) continue;
            JSONObject ids = item.optJSONObject("status");
            // Entries whose status says private are skipped; entries with no status object at all
            // pass.
            if (ids != null && "private".equals(ids.optString("privacyStatus"))) continue;
            // A missing liveBroadcastContent defaults to none, so only entries that name another
            // value are skipped.
            if (!snippet.optString("liveBroadcastContent", "none").equals("none")) continue;
            String id = null;
            if (idIsString) {
                id = item.optString("id", null);
            } else if (isSearch) {
                JSONObject idObj = item.optJSONObject("id");
                if (idObj != null) id = idObj.optString("videoId", null);
            } else {
                JSONObject resource = snippet.optJSONObject("resourceId");
                if (resource != null) id = resource.optString("videoId", null);
            }
            String title = snippet.optString("title", null);
            // The first entry for an id wins; a repeated id later in the reply is skipped, so
            // idList never holds duplicates.
            if (id == null || title == null || byId.containsKey(id)) continue;
            String thumb = null;
            String tiny = null;
            JSONObject thumbs = snippet.optJSONObject("thumbnails");
            if (thumbs != null) {
                JSONObject medium = thumbs.optJSONObject("medium");
                if (medium != null) tiny = medium.optString("url", null);
                // The large thumbnail is the first of maxres, standard and high that has a url,
                // tried in that order.
                for (String quality : new String[] { "maxres", "standard", "high" }) {
                    JSONObject q = thumbs.optJSONObject(quality);
                    if (q != null && q.has("url")) {
                        thumb = q.optString("url");
                        break;
                    }
                }
            }
            // The small thumbnail falls back to the address built from the id, and the large one
            // falls back to the small one, so both are always set.
            if (tiny == null) tiny = thumbnailUrl(id);
            if (thumb == null) thumb = tiny;
            // The title is passed through HtmlUtils.decode. Null goes where videoInfo passes
            // duration, category, definition, views, likes and dislikes, to be filled later by
            // fillDurations where it applies.
            byId.put(id, new MediaItem2(id, HtmlUtils.decode(title),
                    null, null,
                    snippet.optString("channelId", null),
                    snippet.optString("channelTitle", null),
                    snippet.optString("description", null),
                    null, null,
                    snippet.optString("publishedAt", null),
                    tiny, thumb, null, null));
            idList.add(id);
        }
    }

    /**
     * Builds the thumbnail address from the id alone with a fixed pattern, with no request.
     */
    public static String thumbnailUrl(String videoId) {
        return "https://i.ytimg.com/vi/" + videoId + "/mqdefault.jpg";
    }

    /**
     * Sends one request to the given API path with the given parameters plus the key, and returns
     * the body when it has items. Unlike the recursive methods, it counts attempts in a local
     * variable and never reloads the key list. With retryLimit 3 it sends at most 3 requests, and
     * with a limit of 0 or less it still sends 1.
     */
    public static JSONObject getWithRetry(String path, String[][] params) {
        for (int attempt = 0, limit = Math.max(1, AppGlobals.retryLimit); attempt < limit; attempt++) {
            bc2 request = mt1.f("https://www.googleapis.com/youtube/v3/".concat(path));
            for (String[] param : params) request.a(param[0], param[1]);
            request.a("key", apiKey());
            request.g = 3;
            i response = request.e();
            o8 parsed = response.a();
            logResponse(response, parsed);
            // When the reply passes parsed.E() but has no items key, the code skips the 404 check
            // and still switches the key before the next attempt.
            if (parsed.E()) {
                JSONObject body = (JSONObject) parsed.h;
                if (body != null && body.has("items")) {
                    return body;
                }
            } else {
                d error = (d) parsed.i;
                // An error whose code field error.h is 404 ends at once with null, since another
                // key would get the same answer.
                if (error != null && error.h == 404) {
                    return null;
                }
            }
            // The key is switched even after the last failed attempt, so the next caller starts on
            // a new key.
            if (!AppGlobals.queueItems.isEmpty()) {
                AppGlobals.lastIp = (String) AppGlobals.queueItems.get(QueueUtil.nextIndex());
            }
        }
        return null;
    }

    /**
     * Fetches the requested parts for all the given ids in one call, joined with commas; nothing
     * here limits how many ids are sent. The retries use videoRetries.
     */
    public static JSONObject videoDetails(String part, Object[] videoIds) {
        bc2 request = mt1.f("https://www.googleapis.com/youtube/v3/videos");
        request.a("part", part);
        request.a("id", TextUtils.join(",", videoIds));
        request.a("key", apiKey());
        request.g = 3;
        i response = request.e();
        o8 parsed = response.a();
        logResponse(response, parsed);
        if (parsed.E()) {
            JSONObject body = (JSONObject) parsed.h;
            if (body != null && body.has("items")) {
                videoRetries = 0;
                return body;
            }
        }
        if (isNotFound(parsed)) {
            videoRetries = 0;
            return null;
        } else if (videoRetries < AppGlobals.retryLimit) {
            videoRetries++;
            if (!AppGlobals.queueItems.isEmpty()) {
                AppGlobals.lastIp = (String) AppGlobals.queueItems.get(QueueUtil.nextIndex());
            }
            return videoDetails(part, videoIds);
        } else {
            videoRetries = 0;
            try { QueueUtil.reload(null); } catch (JSONException ignored) {}
            return null;
        }
    }

    /**
     * Fetches one page of up to 50 entries of a playlist; pageToken is passed as given. Before
     * returning, the body is changed in place so that later parsing sees the video's own data.
     */
    public static JSONObject playlistPage(String playlistId, String pageToken) {
        bc2 request = mt1.f("https://www.googleapis.com/youtube/v3/playlistItems");
        request.a("part", "snippet,contentDetails");
        request.a("playlistId", playlistId);
        request.a("maxResults", "50");
        request.a("pageToken", pageToken);
        request.a("key", apiKey());
        request.g = 3;
        i response = request.e();
        o8 parsed = response.a();
        logResponse(response, parsed);
        if (parsed.E()) {
            JSONObject body = (JSONObject) parsed.h;
            if (body != null && body.has("items")) {
                playlistItemRetries = 0;
                JSONArray items = body.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    JSONObject snippet = item != null ? item.optJSONObject("snippet") : null;
                    if (snippet != null) {
                        try {
                            String owner = snippet.optString("videoOwnerChannelId", "");
                            String ownerName = snippet.optString("videoOwnerChannelTitle", "");
                            // The owner's channel id and title replace channelId and channelTitle
                            // in the snippet, and empty values leave the existing fields as they
                            // were.
                            if (!owner.isEmpty()) snippet.put("channelId", owner);
                            if (!ownerName.isEmpty()) snippet.put("channelTitle", ownerName);
                            JSONObject contentDetails = item.optJSONObject("contentDetails");
                            String publishedAt = contentDetails != null
                                    ? contentDetails.optString("videoPublishedAt", "") : "";
                            // The video's own publication time, when present, replaces the
                            // snippet's publishedAt.
                            if (!publishedAt.isEmpty()) snippet.put("publishedAt", publishedAt);
                        } catch (JSONException ignored) {}
                    }
                }
                return body;
            }
        }
        if (isNotFound(parsed)) {
            playlistItemRetries = 0;
            return null;
        } else if (playlistItemRetries < AppGlobals.retryLimit) {
            playlistItemRetries++;
            if (!AppGlobals.queueItems.isEmpty()) {
                AppGlobals.lastIp = (String) AppGlobals.queueItems.get(QueueUtil.nextIndex());
            }
            // Retries with the same playlist and page token, using playlistItemRetries.
            return playlistPage(playlistId, pageToken);
        } else {
            playlistItemRetries = 0;
            try { QueueUtil.reload(null); } catch (JSONException ignored) {}
            return null;
        }
    }

    /**
     * Returns the first item that has a snippet and title, is not live or upcoming, is not blocked
     * for AppGlobals.countryCode and is not zero length. Returns null for no items or on a
     * JSONException.
     */
    public static MediaItem2 videoInfo(String videoId) {
        // Wraps the single id in an array because videoDetails joins an array of ids with commas.
        JSONObject items = videoDetails("snippet,contentDetails,statistics", Collections.singletonList(videoId).toArray());
        if (items != null) {
            try {
                JSONArray result = items.getJSONArray("items");
                if (result.length() == 0) return null;
                for (int i = 0; i < result.length(); i++) {
                    JSONObject item = result.getJSONObject(i);
                    if (!item.has("snippet")) continue;
                    // The returned item always carries the requested id, not the id from the
                    // reply.
                    String id = videoId;
                    JSONObject snippet = item.getJSONObject("snippet");
                    if (snippet.has("liveBroadcastContent") && !snippet.getString("liveBroadcastContent").equals("none")) continue;
                    String title = snippet.has("title") ? HtmlUtils.decode(snippet.getString("title")) : null;
                    if (title == null) continue;
                    String description = null;
                    if (snippet.has("description")) description = snippet.getString("description");
                    String category = null;
                    if (snippet.has("categoryId")) category = snippet.getString("categoryId");
                    String channelId = null;
                    if (snippet.has("channelId")) channelId = snippet.getString("channelId");
                    String channel = null;
                    if (snippet.has("channelTitle")) channel = snippet.getString("channelTitle");
                    String publishedAt = null;
                    if (snippet.has("publishedAt")) publishedAt = snippet.getString("publishedAt");
                    String tiny = null;
                    JSONObject mediumEntry;
                    JSONObject thumbnailsEntry;
                    if (snippet.has("thumbnails")) {
                        thumbnailsEntry = snippet.getJSONObject("thumbnails");
                        if (thumbnailsEntry.has("medium") && (mediumEntry = thumbnailsEntry.getJSONObject("medium")).has("url")) {
                            tiny = mediumEntry.getString("url");
                        }
                    } else {
                        thumbnailsEntry = null;
                    }
                    String thumb;
                    // Only the first key present among maxres, standard and high is looked at. If
                    // that entry has no url, thumb becomes null and falls back to tiny rather than
                    // trying the next size.
                    if (thumbnailsEntry != null && thumbnailsEntry.has("maxres")) {
                        thumb = thumbnailsEntry.getJSONObject("maxres").has("url") ? thumbnailsEntry.getJSONObject("maxres").getString("url") : null;
                    } else if (thumbnailsEntry != null && thumbnailsEntry.has("standard")) {
                        thumb = thumbnailsEntry.getJSONObject("standard").has("url") ? thumbnailsEntry.getJSONObject("standard").getString("url") : null;
                    } else if (thumbnailsEntry != null && thumbnailsEntry.has("high")) {
                        thumb = thumbnailsEntry.getJSONObject("high").has("url") ? thumbnailsEntry.getJSONObject("high").getString("url") : null;
                    } else {
                        thumb = tiny;
                    }
                    // tiny is filled in first, so when both thumbnails are missing, thumb also
                    // ends up with the address built from the id.
                    if (tiny == null) tiny = thumbnailUrl(videoId);
                    if (thumb == null) thumb = tiny;
                    String duration = null;
                    String definition = null;
                    if (item.has("contentDetails")) {
                        JSONObject contentDetails = item.getJSONObject("contentDetails");
                        if (contentDetails.has("regionRestriction")
                                && contentDetails.getJSONObject("regionRestriction").has("blocked")) {
                            JSONArray blocked = contentDetails.getJSONObject("regionRestriction").getJSONArray("blocked");
                            boolean isBlocked = false;
                            for (int b = 0; b < blocked.length(); b++) {
                                if (blocked.getString(b).equalsIgnoreCase(AppGlobals.countryCode)) {
                                    isBlocked = true;
                                    break;
                                }
                            }
                            if (isBlocked) continue;
                        }
                        if (contentDetails.has("duration")) {
                            String raw = contentDetails.getString("duration");
                            // formatIsoDuration is called outside any RuntimeException handler
                            // here, and an item without a duration key keeps a null duration.
                            if (raw.equalsIgnoreCase("PT0S")) continue;
                            duration = AppGlobals.formatIsoDuration(raw);
                        }
                        if (contentDetails.has("definition")) {
                            definition = contentDetails.getString("definition");
                        }
                    }
                    String views = null;
                    String likes = null;
                    String dislikes = null;
                    if (item.has("statistics")) {
                        JSONObject statistics = item.getJSONObject("statistics");
                        if (statistics.has("viewCount")) views = AppGlobals.formatCount(statistics.getString("viewCount"));
                        if (statistics.has("likeCount")) likes = AppGlobals.formatCount(statistics.getString("likeCount"));
                        // dislikes is set only when the reply has a dislikeCount; otherwise it
                        // stays null.
                        if (statistics.has("dislikeCount")) dislikes = AppGlobals.formatCount(statistics.getString("dislikeCount"));
                    }
                    MediaItem2 seed = new MediaItem2(id, title, duration, category, channelId,
                            channel, description, definition, views,
                            publishedAt, tiny, thumb, likes, dislikes);
                    return seed;
                }
            } catch (JSONException ignored) {}
        }
        return null;
    }

    /**
     * Lists a channel's videos, newest first as the API lists them, using the shared cache. A null
     * or empty id gives an empty list. A miss reads the uploads playlist for UC ids, falls back to
     * a search when that finds nothing and useSearch is set, then keeps only the videos that
     * fillDurations marks as playable.
     */
    public static ArrayList<MediaItem2> channelVideos(String channelId, boolean skipShorts, boolean useSearch) {
        if (channelId == null || channelId.isEmpty()) return new ArrayList<>();
        // Each flag combination gets its own entry. For example, UCabc with skipShorts true and
        // useSearch false uses the key UCabc#noshorts#nosearch.
        String key = channelId + (skipShorts ? "#noshorts" : "") + (useSearch ? "" : "#nosearch");
        ArrayList<MediaItem2> list;
        synchronized (cache) {
            CacheEntry2 entry = (CacheEntry2) cache.get(key);
            // An entry at least 600000 ms old counts as a miss and is fetched again.
            list = entry != null && System.currentTimeMillis() - entry.timestamp < 600000L
                    ? entry.items : null;
        }
        if (list == null) {
            list = new ArrayList<>();
            HashMap<String, MediaItem2> byId = new HashMap<>();
            ArrayList<String> ids = new ArrayList<>();
            // Only ids starting with UC have an uploads playlist here: its id swaps the leading UC
            // for UU, so UCabc reads UUabc.
            if (channelId.startsWith("UC")) {
                parseVideoItems(getWithRetry("playlistItems", new String[][] {
                                {"part", "snippet,status"},
                                {"playlistId", "UU".concat(channelId.substring(2))},
                                {"maxResults", "50"}}),
                        false, false, byId, ids);
            }
            // The search is a fallback, used only when the playlist gave no ids, and returns at
            // most 50 videos of type video ordered by date.
            if (ids.isEmpty() && useSearch) {
                parseVideoItems(getWithRetry("search", new String[][] {
                                {"part", "snippet"},
                                {"channelId", channelId},
                                {"type", "video"},
                                {"order", "date"},
                                {"maxResults", "50"},
                                {"safeSearch", "none"}}),
                        true, false, byId, ids);
            }
            // When videoDetails returns null, list stays empty even though ids were found.
            if (!ids.isEmpty()) {
                JSONObject details = videoDetails("snippet,contentDetails,statistics", ids.toArray());
                if (details != null) {
                    fillDurations(details, byId, skipShorts);
                    for (String id : ids) {
                        MediaItem2 video = byId.get(id);
                        if (video != null && video.duration != null) list.add(video);
                    }
                }
            }
            // Only non-empty lists are stored, so a channel with no playable videos is fetched
            // again on every call. The null first argument means the entry has no next-page token.
            if (!list.isEmpty()) {
                synchronized (cache) {
                    cache.put(key, new CacheEntry2(null, list));
                }
            }
        }
        // Callers get a new list of new MediaItem2 objects built from the stored ones, not the
        // list kept in the cache.
        ArrayList<MediaItem2> copy = new ArrayList<>(list.size());
        for (MediaItem2 item : list) copy.add(new MediaItem2(item));
        return copy;
    }

    /**
     * Returns one page of the mostPopular chart for a category, with offset counting pages from 0
     * and each page cached under its own key. Returns null for an empty category, a negative
     * offset, or a later page whose previous page has no stored token. A fetch that finds nothing
     * returns an empty list.
     */
    public static ArrayList<MediaItem2> chartVideos(String categoryId, int offset, String region) {
        if (categoryId.isEmpty() || offset < 0) return null;
        boolean global = region == null || region.isEmpty() || region.equals("global");
        // Global charts leave the region slot empty. Category 10 in region DE at offset 2 uses
        // chart#10#DE#2, and the global chart at offset 2 uses chart#10##2.
        String key = "chart#" + categoryId + "#" + (global ? "" : region) + "#";
        ArrayList<MediaItem2> list;
        String pageToken = "";
        synchronized (cache) {
            CacheEntry2 entry = (CacheEntry2) cache.get(key + offset);
            list = entry != null && System.currentTimeMillis() - entry.timestamp < 600000L
                    ? entry.items : null;
            // A missing later page can only be fetched with the token stored with the page before
            // it; the age of that earlier entry is not checked.
            if (list == null && offset > 0) {
                // a later page needs the token stored with the page before it
                CacheEntry2 prev = (CacheEntry2) cache.get(key + (offset - 1));
                if (prev != null && prev.nextToken != null && !prev.nextToken.isEmpty()) {
                    pageToken = prev.nextToken;
                } else {
                    // Returning from inside the synchronized block releases the lock, so no
                    // request is made when the earlier page has no token.
                    return null;
                }
            }
        }
        if (list == null) {
            list = new ArrayList<>();
            ArrayList<String[]> params = new ArrayList<>(Arrays.asList(new String[][] {
                    {"part", "snippet,contentDetails,statistics"},
                    {"chart", "mostPopular"},
                    {"videoCategoryId", categoryId},
                    {"maxResults", "50"}
            }));
            // The region and page token are added only when they apply, so the first global page
            // sends neither.
            if (!global) params.add(new String[] { "regionCode", region });
            if (!pageToken.isEmpty()) params.add(new String[] { "pageToken", pageToken });
            JSONObject details = getWithRetry("videos", params.toArray(new String[0][]));
            HashMap<String, MediaItem2> byId = new HashMap<>();
            ArrayList<String> ids = new ArrayList<>();
            parseVideoItems(details, false, true, byId, ids);
            if (details != null) fillDurations(details, byId, true);
            for (String id : ids) {
                MediaItem2 video = byId.get(id);
                if (video != null && video.duration != null) list.add(video);
            }
            if (!list.isEmpty()) {
                // list can only be non-empty when details was non-null, so details is not null
                // here. A missing nextPageToken stores null, which makes the following offset
                // return null.
                String next = details.optString("nextPageToken", null);
                synchronized (cache) {
                    cache.put(key + offset, new CacheEntry2(next, list));
                }
            }
        }
        ArrayList<MediaItem2> copy = new ArrayList<>(list.size());
        for (MediaItem2 item : list) copy.add(new MediaItem2(item));
        return copy;
    }

    /**
     * Returns the given items, not copies, in an order from MixOrder.rank. tracks is built
     * parallel to items, so the indices rank returns point into items. With reshuffle, the ranked
     * indices are also sorted with TrackComparator using the current track and tracks.
     */
    public static ArrayList<MediaItem2> orderMix(Track current, ArrayList<MediaItem2> items,
                                                 HashSet<String> recent, boolean reshuffle) {
        ArrayList<Track> tracks = new ArrayList<>(items.size());
        for (MediaItem2 item : items) {
            long seconds = 0;
            // A duration that fails to parse becomes 0 seconds instead of removing the item, which
            // keeps the indices aligned.
            try { seconds = AppGlobals.parseDurationSeconds(item.duration); }
            catch (RuntimeException ignored) {}
            tracks.add(new Track(seconds, item.id, item.category));
        }
        ArrayList<MediaItem2> result = new ArrayList<>();
        if (reshuffle) {
            ArrayList<Integer> order = MixOrder.rank(current, tracks, recent, true);
            Collections.sort(order, new TrackComparator(current, tracks));
            for (int idx : order) result.add(items.get(idx));
        } else {
            ArrayList<Integer> order = MixOrder.rank(current, tracks, recent, false);
            for (int idx : order) result.add(items.get(idx));
        }
        return result;
    }

    /**
     * Fetches statistics for all the given channel ids, joined with commas, and retries with
     * channelStatsRetries.
     */
    public static JSONObject channelStatistics(Object[] channelIds) {
        bc2 request = mt1.f("https://www.googleapis.com/youtube/v3/channels");
        request.a("part", "statistics");
        request.a("id", TextUtils.join(",", channelIds));
        request.a("key", apiKey());
        request.g = 3;
        i response = request.e();
        o8 parsed = response.a();
        logResponse(response, parsed);
        if (parsed.E()) {
            JSONObject body = (JSONObject) parsed.h;
            if (body != null && body.has("items")) {
                channelStatsRetries = 0;
                return body;
            }
        }
        if (isNotFound(parsed)) {
            channelStatsRetries = 0;
            return null;
        } else if (channelStatsRetries < AppGlobals.retryLimit) {
            channelStatsRetries++;
            if (!AppGlobals.queueItems.isEmpty()) {
                AppGlobals.lastIp = (String) AppGlobals.queueItems.get(QueueUtil.nextIndex());
            }
            return channelStatistics(channelIds);
        } else {
            channelStatsRetries = 0;
            try { QueueUtil.reload(null); } catch (JSONException ignored) {}
            return null;
        }
    }

    /**
     * Resolves a name to a channel id. A name starting with @ goes straight to the API lookup.
     * Other names first try the public videos feed for that user and read its first yt:channelId
     * element; any failure there falls back to the same API lookup.
     */
    public static String resolveChannelId(String handleOrUser) {
        if (handleOrUser.startsWith("@")) return channelIdFromName(handleOrUser);
        bc2 request = mt1.f("https://www.youtube.com/feeds/videos.xml");
        request.a("user", handleOrUser);
        {
            // The map in request.i gets text/xml in its Content-Type list, added only once even
            // when the method is called again on the same request.
            HashMap<String, List<String>> headers = (HashMap<String, List<String>>) request.i;
            List<String> header = headers.get("Content-Type");
            if (header == null) {
                header = new ArrayList<>();
                headers.put("Content-Type", header);
            }
            if (!header.contains("text/xml")) header.add("text/xml");
        }
        request.g = 3;
        i response = request.e();
        // the feed is read as text
        response.l = 1;
        // The reply is handled by rg0.h instead of the JSON reader the other methods use, and its
        // result is then checked the same way.
        o8 result = rg0.h(response);
        logResponse(response, result);
        if (result.E()) {
            String body = (String) result.h;
            if (body != null) {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    try {
                        // Makes the parser reject documents that declare a DOCTYPE, so no DTD or
                        // external entity in the feed is processed; a parser without the feature
                        // parses as before.
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                        // the parser doesn't know this feature
                    }
                    Document document = factory.newDocumentBuilder()
                            .parse(new ByteArrayInputStream(body.getBytes()));
                    document.getDocumentElement().normalize();
                    // When the element is missing, item(0) is null and the call throws. The catch
                    // below then sends the name on to channelIdFromName.
                    return document.getElementsByTagName("yt:channelId").item(0).getTextContent();
                } catch (Exception ignored) {}
            }
        }
        return channelIdFromName(handleOrUser);
    }

    /**
     * Returns the id of the first item that has an id field in the name lookup, or null when the
     * lookup fails, has no such item or is malformed.
     */
    public static String channelIdFromName(String handleOrUser) {
        JSONObject query = queryChannelByName(handleOrUser);
        if (query != null) {
            try {
                JSONArray items = query.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (!item.has("id")) continue;
                    return item.getString("id");
                }
            } catch (JSONException ignored) {}
        }
        return null;
    }

    public static JSONObject queryChannelByName(String handleOrUser) {
        bc2 request = mt1.f("https://www.googleapis.com/youtube/v3/channels");
        request.a("part", "id");
        // A leading @ sends the name as a handle, keeping the @; any other name is sent as a user
        // name.
        request.a(handleOrUser.startsWith("@") ? "forHandle" : "forUsername", handleOrUser);
        request.a("key", apiKey());
        request.g = 3;
        i response = request.e();
        o8 parsed = response.a();
        logResponse(response, parsed);
        if (parsed.E()) {
            JSONObject body = (JSONObject) parsed.h;
            if (body != null && body.has("items")) {
                channelHandleRetries = 0;
                return body;
            }
        }
        // A reply without an items key that is not a 404 is treated as a failure and retried with
        // another key until channelHandleRetries reaches the limit.
        if (isNotFound(parsed)) {
            channelHandleRetries = 0;
            return null;
        }
        if (channelHandleRetries < AppGlobals.retryLimit) {
            channelHandleRetries++;
            if (!AppGlobals.queueItems.isEmpty()) {
                AppGlobals.lastIp = (String) AppGlobals.queueItems.get(QueueUtil.nextIndex());
            }
            return queryChannelByName(handleOrUser);
        } else {
            channelHandleRetries = 0;
            try { QueueUtil.reload(null); } catch (JSONException ignored) {}
            return null;
        }
    }

    /**
     * Fetches the snippet of one channel; it returns null after a 404 or once channelRetries runs
     * out.
     */
    public static JSONObject channelSnippet(String channelId) {
        bc2 request = mt1.f("https://www.googleapis.com/youtube/v3/channels");
        request.a("part", "snippet");
        request.a("id", channelId);
        request.a("key", apiKey());
        request.g = 3;
        i response = request.e();
        o8 parsed = response.a();
        logResponse(response, parsed);
        if (parsed.E()) {
            JSONObject body = (JSONObject) parsed.h;
            if (body != null && body.has("items")) {
                channelRetries = 0;
                return body;
            }
        }
        if (isNotFound(parsed)) {
            channelRetries = 0;
        } else if (channelRetries < AppGlobals.retryLimit) {
            channelRetries++;
            if (!AppGlobals.queueItems.isEmpty()) {
                AppGlobals.lastIp = (String) AppGlobals.queueItems.get(QueueUtil.nextIndex());
            }
            return channelSnippet(channelId);
        } else {
            channelRetries = 0;
            try { QueueUtil.reload(null); } catch (JSONException ignored) {}
        }
        return null;
    }

    /**
     * Returns the decoded title and the medium thumbnail address of a channel as a two-element
     * array. Each item with a snippet overwrites the previous one, so the last item wins. An
     * element stays null when its field is missing, and the array comes back even when there are
     * no items. The result is null only when the request fails or the JSON is malformed.
     */
    public static String[] getChannelInfo(String channelId) {
        JSONObject channel = channelSnippet(channelId);
        if (channel != null) {
            try {
                String[] result = new String[2];
                JSONArray items = channel.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (!item.has("snippet")) continue;
                    JSONObject snippet = item.getJSONObject("snippet");
                    if (snippet.has("title")) {
                        result[0] = snippet.getString("title");
                        result[0] = HtmlUtils.decode(result[0]);
                    }
                    if (snippet.has("thumbnails")) {
                        JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                        if (thumbnails.has("medium")) {
                            JSONObject medium = thumbnails.getJSONObject("medium");
                            if (medium.has("url")) result[1] = medium.getString("url");
                        }
                    }
                }
                return result;
            } catch (JSONException ignored) {}
        }
        return null;
    }

    /**
     * Fetches the snippet of one playlist with the same retry scheme, using playlistRetries.
     */
    public static JSONObject playlistSnippet(String playlistId) {
        bc2 request = mt1.f("https://www.googleapis.com/youtube/v3/playlists");
        request.a("part", "snippet");
        request.a("id", playlistId);
        request.a("key", apiKey());
        request.g = 3;
        i response = request.e();
        o8 parsed = response.a();
        logResponse(response, parsed);
        if (parsed.E()) {
            JSONObject body = (JSONObject) parsed.h;
            if (body != null && body.has("items")) {
                playlistRetries = 0;
                return body;
            }
        }
        if (isNotFound(parsed)) {
            playlistRetries = 0;
        } else if (playlistRetries < AppGlobals.retryLimit) {
            playlistRetries++;
            if (!AppGlobals.queueItems.isEmpty()) {
                AppGlobals.lastIp = (String) AppGlobals.queueItems.get(QueueUtil.nextIndex());
            }
            return playlistSnippet(playlistId);
        } else {
            playlistRetries = 0;
            try { QueueUtil.reload(null); } catch (JSONException ignored) {}
        }
        return null;
    }

    /**
     * Fetches contentDetails for all the given playlist ids, joined with commas, and retries with
     * playlistIdRetries.
     */
    public static JSONObject playlistDetails(Object[] playlistIds) {
        bc2 request = mt1.f("https://www.googleapis.com/youtube/v3/playlists");
        request.a("part", "contentDetails");
        request.a("id", TextUtils.join(",", playlistIds));
        request.a("key", apiKey());
        request.g = 3;
        i response = request.e();
        o8 parsed = response.a();
        logResponse(response, parsed);
        if (parsed.E()) {
            JSONObject body = (JSONObject) parsed.h;
            if (body != null && body.has("items")) {
                playlistIdRetries = 0;
                return body;
            }
        }
        if (isNotFound(parsed)) {
            playlistIdRetries = 0;
        } else if (playlistIdRetries < AppGlobals.retryLimit) {
            playlistIdRetries++;
            if (!AppGlobals.queueItems.isEmpty()) {
                AppGlobals.lastIp = (String) AppGlobals.queueItems.get(QueueUtil.nextIndex());
            }
            return playlistDetails(playlistIds);
        } else {
            playlistIdRetries = 0;
            try { QueueUtil.reload(null); } catch (JSONException ignored) {}
        }
        return null;
    }

    /**
     * Returns the decoded title and a thumbnail address of a playlist as a two-element array. It
     * first tries the oEmbed endpoint, which is sent without an API key, and falls back to
     * playlistSnippet when that fails or its JSON cannot be read.
     */
    public static String[] getPlaylistInfo(String playlistId) {
        bc2 request = mt1.f("https://www.youtube.com/oembed");
        request.a("url", "https://www.youtube.com/playlist?list=" + playlistId);
        request.a("format", "json");
        request.g = 3;
        i response = request.e();
        o8 parsed = response.a();
        logResponse(response, parsed);
        if (parsed.E()) {
            try {
                JSONObject payload = (JSONObject) parsed.h;
                String[] result = new String[2];
                if (payload.has("title")) {
                    result[0] = payload.getString("title");
                    result[0] = HtmlUtils.decode(result[0]);
                }
                if (payload.has("thumbnail_url")) {
                    result[1] = payload.getString("thumbnail_url");
                    // The thumbnail address has /hqdefault.jpg swapped for /mqdefault.jpg, the
                    // same file name thumbnailUrl builds; any other address is kept as is.
                    result[1] = result[1].replace("/hqdefault.jpg", "/mqdefault.jpg");
                }
                // Returns even when the payload has neither field, giving an array of two nulls
                // instead of trying the API.
                return result;
            } catch (JSONException ignored) {}
        }
        JSONObject feed = playlistSnippet(playlistId);
        if (feed != null) {
            try {
                String[] result = new String[2];
                JSONArray items = feed.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (!item.has("snippet")) continue;
                    JSONObject snippet = item.getJSONObject("snippet");
                    if (snippet.has("title")) {
                        result[0] = snippet.getString("title");
                        result[0] = HtmlUtils.decode(result[0]);
                    }
                    if (snippet.has("thumbnails")) {
                        JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                        if (thumbnails.has("medium")) {
                            JSONObject medium = thumbnails.getJSONObject("medium");
                            if (medium.has("url")) result[1] = medium.getString("url");
                        }
                    }
                }
                return result;
            } catch (JSONException ignored) {}
        }
        return null;
    }

    /**
     * Checks the device clock once against a server Date header and logs failed requests. The
     * check runs only while SupportHelper.clockSkewed is false. The first reply whose Date is
     * within a day of the device clock sets the flag and calls SupportHelper.correctTrialStart
     * when an app context exists. Any exception in this step is ignored.
     */
    public static void logResponse(i request, o8 response) {
        if (!SupportHelper.clockSkewed) {
            try {
                // compare the server's Date header with the device clock
                ep1 raw = (ep1) response.j;
                ep1 meta = raw == null ? null : raw.n;
                String dateHeader = meta != null ? meta.i("Date") : null;
                if (dateHeader != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    Date serverDate = sdf.parse(dateHeader);
                    if (serverDate != null) {
                        long serverTimeMs = serverDate.getTime();
                        // The gap allowed is under 86400000 ms. A server three hours ahead sets
                        // the flag; one two days off leaves it false, so the next reply is checked
                        // again.
                        if (!SupportHelper.clockSkewed && serverTimeMs > 0
                                && Math.abs(System.currentTimeMillis() - serverTimeMs) < 86400000L) {
                            SupportHelper.clockSkewed = true;
                            Context context = SupportHelper.appContext;
                            if (context != null) {
                                SupportHelper.correctTrialStart(context);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        // Replies that pass response.E() are not logged, which is the same test the callers use
        // before reading a body.
        if (response.E()) return;
        d error = (d) response.i;
        String url = String.valueOf(request.c());
        String reason;
        if (error != null) {
            // The reason starts with error.h and error.i, or reads no answer when there is no
            // error object.
            reason = error.h + " " + error.i;
            if (error.g != null) {
                // Adds the first reason word found in error.g; for example, a body with "reason":
                // "quotaExceeded" appends quotaExceeded.
                Matcher matcher = Pattern.compile("\"reason\"\\s*:\\s*\"(\\w+)\"").matcher(error.g);
                if (matcher.find()) reason = reason + " " + matcher.group(1);
                // Adds at most 160 characters of the message, stopping at the first double quote,
                // so long messages stay short in the log.
                Matcher message = Pattern.compile("\"message\"\\s*:\\s*\"([^\"]{0,160})").matcher(error.g);
                if (message.find()) reason = reason + " (" + message.group(1) + ")";
            }
        } else {
            reason = "no answer";
        }
        // Everything from the first '?' on is cut, so no query string is written to the log; a '?'
        // at index 0 leaves the text whole.
        int query = url.indexOf('?');
        if (query > 0) url = url.substring(0, query);
        Logger3.d("YouTube_request failed: " + url + ": " + reason);
    }

    /**
     * True only for a reply that fails response.E() and has error.h equal to 404; the retry
     * methods use it to stop at once on not-found.
     */
    public static boolean isNotFound(o8 response) {
        if (!response.E()) {
            d error = (d) response.i;
            if (error != null && error.h == 404) {
                return true;
            }
        }
        return false;
    }
}
