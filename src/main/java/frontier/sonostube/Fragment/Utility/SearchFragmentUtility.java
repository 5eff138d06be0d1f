/*
 * Runs the search screen's network work on background threads and hands the parsed results to the
 * SearchFragment. Each of the four inner Runnables is created once in the constructor and reused
 * for every request: an outer start method stores the request parameters and calls start(), which
 * spawns a fresh Thread and raises the runner's running flag, while stop() lowers the flag and
 * interrupts that thread. The trend, genre and search runners fetch JSON through YouTube, filter
 * it into YouTubeMedia objects and share static state in Utils: pageToken for the next page,
 * mediaIdSet to drop ids already delivered, and ipRegionCode for region blocking. Cancellation is
 * cooperative: those runners check the flag after each fetch and before delivering, and end the
 * fragment's loading state whether they were cancelled, succeeded or met a JSON error.
 */
package frontier.sonostube.Fragment.Utility;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Fragment.SearchFragment;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Utils;
import frontier.sonostube.YouTube.YouTube;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragmentUtility {
    private MainActivity activity;
    private SearchFragment fragment;
    private SuggestionThread suggestionThread;
    private TrendThread trendThread;
    private GenreThread genreThread;
    private SearchThread searchThread;

    /**
     * Builds all four runners up front so the start and stop methods below find them non-null; no
     * thread runs until a start method is called.
     */
    public SearchFragmentUtility(MainActivity activity, SearchFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;

        suggestionThread = new SuggestionThread();
        trendThread = new TrendThread();
        genreThread = new GenreThread();
        searchThread = new SearchThread();
    }

    /**
     * The query must be stored before start: Thread.start makes writes done before it visible to
     * the new thread, so the worker reads this value.
     */
    public void startSuggestionThread(String query) {
        if (suggestionThread != null) {
            suggestionThread.setQuery(query);
            suggestionThread.start();
        }
    }

    /**
     * The isRunning guard keeps stop from touching worker before the first start, when it is still
     * null. The flag is lowered only by stop, so after a run ends on its own it still reads true,
     * and stop then interrupts a thread that is no longer alive, which need not have any effect.
     */
    public void stopSuggestionThread() {
        if (suggestionThread != null && suggestionThread.isRunning())
            suggestionThread.stop();
    }

    /**
     * Runner for suggestion lookups; its run never reads the running flag, so stop can only
     * interrupt the worker, and any reaction to that depends on the fragment's setSuggestions.
     */
    public class SuggestionThread implements Runnable
    {
        private Thread worker;
        private String query;
        /**
         * AtomicBoolean so a value set by stop on the calling thread is seen by the worker
         * thread's isRunning checks.
         */
        private final AtomicBoolean running = new AtomicBoolean(false);

        void setQuery(String query) {this.query = query;}
        boolean isRunning() {return running.get();}

        /**
         * A new Thread is made on every start because a Java Thread cannot be started twice.
         * worker keeps only the newest one, so if start is called while an earlier run is still
         * going, stop interrupts the newest thread alone, while the flag it clears is shared by
         * both.
         */
        void start() {
            worker = new Thread(this);
            // The flag is raised before worker.start so the new thread never reads a false left
            // over from an earlier stop.
            running.set(true);
            worker.start();
        }

        void stop()
        {
            // The flag is cleared before the interrupt, so a worker woken by the interrupt already
            // sees itself cancelled.
            running.set(false);
            worker.interrupt();
        }

        /**
         * Executes on the worker thread, so setSuggestions is called off the caller's thread with
         * the query stored by setQuery.
         */
        @Override
        public void run() {fragment.setSuggestions(query);}
    }

    /**
     * Loads one page of trending videos for the region; Utils.pageToken and Utils.mediaIdSet are
     * updated as a side effect.
     */
    public void startTrendThread(String regionCode) {
        if (trendThread != null) {
            trendThread.setRegionCode(regionCode);
            trendThread.start();
        }
    }

    public void stopTrendThread() {
        if (trendThread != null && trendThread.isRunning())
            trendThread.stop();
    }

    /**
     * Trend results arrive with snippet, contentDetails and statistics in one response, so this
     * runner makes a single request per run, unlike the genre and search runners.
     */
    public class TrendThread implements Runnable
    {
        private Thread worker;
        private String regionCode;
        private final AtomicBoolean running = new AtomicBoolean(false);

        void setRegionCode(String regionCode) {this.regionCode = regionCode;}
        boolean isRunning() {return running.get();}

        void start() {
            worker = new Thread(this);
            running.set(true);
            worker.start();
        }

        void stop()
        {
            running.set(false);
            worker.interrupt();
        }

        @Override
        public void run() {
            JSONArray items;
            List<YouTubeMedia> medias = new ArrayList<>();

            // Blocking network call on the worker thread; the running check right after it
            // discards the response if stop was called while it was in flight.
            JSONObject results = YouTube.fetchTrends(regionCode);
            // A null response is handled like a cancellation: loading ends, but neither
            // addSearchList nor loadAgain is called.
            if (!isRunning() || results == null) {fragment.stopTrendLoading(); return;}

            // On a JSON error partway through, pageToken and mediaIdSet may already be updated, so
            // ids parsed before the error count as seen even though nothing is delivered.
            try {
                // A missing nextPageToken marks the last page, so the token is cleared and
                // load-more is turned off; an empty items array is treated the same way below even
                // when a token came back.
                if (results.has("nextPageToken"))
                    Utils.pageToken = results.getString("nextPageToken");
                else {
                    Utils.pageToken = null;
                    fragment.setLoadMoreEnabled(false);
                }

                items = results.getJSONArray("items");
                if(items.length() == 0) {
                    Utils.pageToken = null;
                    fragment.setLoadMoreEnabled(false);
                }

                for (int i = 0; i < items.length(); i++) {
                    JSONObject currentItem = items.getJSONObject(i);

                    // Trend items carry the video id as a plain string, whereas the genre and
                    // search listings nest it inside an id object.
                    String id = null;
                    if (currentItem.has("id"))
                        id = currentItem.getString("id");

                    // mediaIdSet is static and shared across pages and runners, so an id delivered
                    // earlier is dropped here. The id is added before the filters below, so an
                    // item they reject also counts as seen on later pages.
                    if (id == null || Utils.mediaIdSet.contains(id))
                        continue;
                    Utils.mediaIdSet.add(id);

                    String title = null,
                            description = null,
                            categoryId = null,
                            channelTitle = null,
                            publishDate = null,
                            posterUrl = null,
                            thumbnailUrl = null;
                    // An item without a snippet is skipped entirely, since its title and images
                    // come only from there.
                    if (currentItem.has("snippet")) {
                        JSONObject current = currentItem.getJSONObject("snippet");

                        // Any liveBroadcastContent other than none, compared ignoring case, skips
                        // the item; an item without the field is kept.
                        if(current.has("liveBroadcastContent")) {
                            String liveBroadcastContent = current.getString("liveBroadcastContent");

                            if(!liveBroadcastContent.equalsIgnoreCase("none"))
                                continue;
                        }

                        // Titles are XML-unescaped so entities such as &amp; appear as plain
                        // characters; an item with no title is skipped.
                        if (current.has("title"))
                            title = StringEscapeUtils.unescapeXml(current.getString("title"));
                        if (title == null)
                            continue;

                        if (current.has("description"))
                            description = current.getString("description");

                        if (current.has("categoryId"))
                            categoryId = current.getString("categoryId");

                        if (current.has("channelTitle"))
                            channelTitle = current.getString("channelTitle");

                        if (current.has("publishedAt"))
                            publishDate = current.getString("publishedAt");

                        // The poster is read from the medium size only, while the larger thumbnail
                        // takes the first of maxres, standard and high that is present, else the
                        // poster URL. Example: a snippet with only medium and high gives poster =
                        // medium url and thumbnail = high url.
                        if (current.has("thumbnails")) {
                            JSONObject thumbnails = current.getJSONObject("thumbnails");

                            if (thumbnails.has("medium")) {
                                JSONObject poster = thumbnails.getJSONObject("medium");
                                if (poster.has("url")) posterUrl = poster.getString("url");
                            }

                            if (thumbnails.has("maxres")) {
                                JSONObject thumbnail = thumbnails.getJSONObject("maxres");
                                if (thumbnail.has("url")) thumbnailUrl = thumbnail.getString("url");
                            }
                            else if (thumbnails.has("standard")) {
                                JSONObject thumbnail = thumbnails.getJSONObject("standard");
                                if (thumbnail.has("url")) thumbnailUrl = thumbnail.getString("url");
                            }
                            else if (thumbnails.has("high")) {
                                JSONObject thumbnail = thumbnails.getJSONObject("high");
                                if (thumbnail.has("url")) thumbnailUrl = thumbnail.getString("url");
                            } else thumbnailUrl = posterUrl;
                        }

                        // With no medium URL the poster comes from YouTube.getVideoThumbnail for
                        // the id, and a thumbnail that is still null copies it. Example: with only
                        // a default size present, the else branch copies a null poster, and both
                        // then end up as the getVideoThumbnail URL.
                        if (posterUrl == null)
                            posterUrl = YouTube.getVideoThumbnail(id);
                        if (thumbnailUrl == null)
                            thumbnailUrl = posterUrl;
                    } else continue;

                    String duration = null,
                            definition = null,
                            viewCount = null,
                            likeCount = null,
                            dislikeCount = null;
                    if (currentItem.has("contentDetails")) {
                        JSONObject current = currentItem.getJSONObject("contentDetails");

                        // skip media blocked in the user's region
                        if (current.has("regionRestriction")) {
                            JSONObject restriction = current.getJSONObject("regionRestriction");
                            if (restriction.has("blocked")) {
                                // Each blocked code is compared ignoring case with
                                // Utils.ipRegionCode; e.g. a blocked list [DE, fr] drops the item
                                // when the stored code is FR.
                                JSONArray regions = restriction.getJSONArray("blocked");
                                boolean found = false;
                                for(int j = 0; j < regions.length(); j++)
                                    if(regions.getString(j).equalsIgnoreCase(Utils.ipRegionCode)) {
                                        found = true;
                                        break;
                                    }
                                if(found)
                                    continue;
                            }
                        }

                        if (current.has("duration")) {
                            duration = current.getString("duration");

                            // A duration of PT0S is a zero-length ISO 8601 duration, so the item
                            // is skipped; any other value is passed through Utils.convertDuration.
                            if (duration.equalsIgnoreCase("PT0S"))
                                continue;

                            duration = Utils.convertDuration(duration);
                        }

                        if (current.has("definition"))
                            definition = current.getString("definition");
                    }

                    if (currentItem.has("statistics")) {
                        JSONObject current = currentItem.getJSONObject("statistics");

                        // Counts arrive as strings and go through Utils.converCount; a missing
                        // statistic leaves the field null.
                        if (current.has("viewCount"))
                            viewCount = Utils.converCount(current.getString("viewCount"));

                        if (current.has("likeCount"))
                            likeCount = Utils.converCount(current.getString("likeCount"));

                        if (current.has("dislikeCount"))
                            dislikeCount = Utils.converCount(current.getString("dislikeCount"));
                    }

                    // The kind is fixed to youtube#video, and all fields are known at this point,
                    // so the full constructor is used rather than filling details in later.
                    medias.add(new YouTubeMedia(id, "youtube#video", title, duration, categoryId, channelTitle,
                            description, definition, viewCount, publishDate, posterUrl, thumbnailUrl,
                            likeCount, dislikeCount));
                }

                // Checked again after parsing so a run cancelled during the loop delivers nothing.
                if (!isRunning()) {fragment.stopTrendLoading(); return;}

                fragment.addSearchList(medias);
            } catch (JSONException ex) {
                // malformed response: finish loading without adding results
            }

            // Reached after success or a JSON error, so loading ends on both; only the cancelled
            // and null-response paths above return before loadAgain.
            fragment.stopTrendLoading();

            fragment.loadAgain();
        }
    }

    /**
     * Loads popular items of a genre for a region, then keeps only those whose details report
     * category 10.
     */
    public void startGenreThread(String genre, String regionCode) {
        if (genreThread != null) {
            genreThread.setInfo(genre, regionCode);
            genreThread.start();
        }
    }

    public void stopGenreThread() {
        if (genreThread != null && genreThread.isRunning())
            genreThread.stop();
    }

    /**
     * Makes two requests per run: a listing that gives ids, titles and images, then one
     * getVideoDetails call for all collected ids that supplies category, duration, definition and
     * statistics.
     */
    public class GenreThread implements Runnable
    {
        private Thread worker;
        private String genre, regionCode;
        private final AtomicBoolean running = new AtomicBoolean(false);

        void setInfo(String genre, String regionCode) {this.genre = genre; this.regionCode = regionCode;}
        boolean isRunning() {return running.get();}

        void start() {
            worker = new Thread(this);
            running.set(true);
            worker.start();
        }

        void stop()
        {
            running.set(false);
            worker.interrupt();
        }

        @Override
        public void run() {
            JSONObject results;
            // mediaTable is a HashMap, so its key order is arbitrary; the output order comes from
            // mediaTableKeys, which follows the order of the details response.
            final Map<String, YouTubeMedia> mediaTable = new HashMap<>();
            List<String> mediaTableKeys = new ArrayList<>();
            List<YouTubeMedia> medias = new ArrayList<YouTubeMedia>();

            results = YouTube.fetchPopularGenre(genre, regionCode);
            // A null listing response ends loading without delivering results, exactly as a
            // cancellation does.
            if (!isRunning() || results == null) {fragment.stopGenreLoading(); return;}

            try {
                if (results.has("nextPageToken"))
                    Utils.pageToken = results.getString("nextPageToken");
                else {
                    Utils.pageToken = null;
                    fragment.setLoadMoreEnabled(false);
                }

                JSONArray items = results.getJSONArray("items");
                if(items.length() == 0) {
                    Utils.pageToken = null;
                    fragment.setLoadMoreEnabled(false);
                }

                for (int i = 0; i < items.length(); i++) {
                    JSONObject currentItem = items.getJSONObject(i);

                    String id = null;
                    // Here the id is nested as id.videoId; an item whose id object lacks videoId
                    // is skipped.
                    if (currentItem.has("id")) {
                        JSONObject idObj = currentItem.getJSONObject("id");

                        if (idObj.has("videoId"))
                            id = idObj.getString("videoId");
                    }

                    if (id == null || Utils.mediaIdSet.contains(id))
                        continue;
                    Utils.mediaIdSet.add(id);

                    String title = null,
                            description = null,
                            channelTitle = null,
                            publishDate = null,
                            posterUrl = null,
                            thumbnailUrl = null;
                    if (currentItem.has("snippet")) {
                        JSONObject current = currentItem.getJSONObject("snippet");

                        if(current.has("liveBroadcastContent")) {
                            String liveBroadcastContent = current.getString("liveBroadcastContent");

                            if(!liveBroadcastContent.equalsIgnoreCase("none"))
                                continue;
                        }

                        if (current.has("title"))
                            title = StringEscapeUtils.unescapeXml(current.getString("title"));
                        if (title == null)
                            continue;

                        if (current.has("description"))
                            description = current.getString("description");

                        if (current.has("channelTitle"))
                            channelTitle = current.getString("channelTitle");

                        if (current.has("publishedAt"))
                            publishDate = current.getString("publishedAt");

                        if (current.has("thumbnails")) {
                            JSONObject thumbnails = current.getJSONObject("thumbnails");

                            if (thumbnails.has("medium")) {
                                JSONObject poster = thumbnails.getJSONObject("medium");
                                if (poster.has("url")) posterUrl = poster.getString("url");
                            }

                            if (thumbnails.has("maxres")) {
                                JSONObject thumbnail = thumbnails.getJSONObject("maxres");
                                if (thumbnail.has("url")) thumbnailUrl = thumbnail.getString("url");
                            }
                            else if (thumbnails.has("standard")) {
                                JSONObject thumbnail = thumbnails.getJSONObject("standard");
                                if (thumbnail.has("url")) thumbnailUrl = thumbnail.getString("url");
                            }
                            else if (thumbnails.has("high")) {
                                JSONObject thumbnail = thumbnails.getJSONObject("high");
                                if (thumbnail.has("url")) thumbnailUrl = thumbnail.getString("url");
                            } else thumbnailUrl = posterUrl;
                        }

                        if (posterUrl == null)
                            posterUrl = YouTube.getVideoThumbnail(id);
                        if (thumbnailUrl == null)
                            thumbnailUrl = posterUrl;
                    } else continue;

                    // Stored with the short constructor; category, duration, quality and counts
                    // are filled in from the details response below.
                    mediaTable.put(id, new YouTubeMedia(id, "youtube#video", title, channelTitle,
                            description, publishDate, posterUrl, thumbnailUrl));
                }

                // The details request is skipped when nothing survived the first pass, which
                // leaves medias empty and delivers an empty list.
                if(mediaTable.size() > 0) {
                    // All collected ids go into a single request; snippet is asked for again
                    // because categoryId is read from this response, not from the listing.
                    results = YouTube.getVideoDetails(mediaTable.keySet().toArray(),
                            "snippet,contentDetails,statistics");
                    if (!isRunning() || results == null) {fragment.stopGenreLoading(); return;}

                    // items now holds the details response, whose entries carry the id as a plain
                    // string.
                    items = results.getJSONArray("items");

                    // The label lets the region check inside the inner j loop skip the whole item
                    // rather than only leave the inner loop.
                    itemsChecking:
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject currentItem = items.getJSONObject(i);

                        String id = null;
                        if (currentItem.has("id"))
                            id = currentItem.getString("id");

                        if (id == null)
                            continue;

                        if (currentItem.has("snippet")) {
                            JSONObject current = currentItem.getJSONObject("snippet");

                            String categoryId = null;
                            if (current.has("categoryId"))
                                categoryId = current.getString("categoryId");

                            // only keep the music category
                            if(categoryId != null && "10".equals(categoryId)) {
                                // Items outside this category are never added to mediaTableKeys,
                                // so they stay in mediaTable but are not delivered.
                                String duration = null,
                                        definition = null,
                                        viewCount = null,
                                        likeCount = null,
                                        dislikeCount = null;

                                if (currentItem.has("contentDetails")) {
                                    current = currentItem.getJSONObject("contentDetails");

                                    if (current.has("regionRestriction")) {
                                        JSONObject restriction = current.getJSONObject("regionRestriction");
                                        if (restriction.has("blocked")) {
                                            JSONArray regions = restriction.getJSONArray("blocked");
                                            boolean found = false;
                                            for(int j = 0; j < regions.length(); j++)
                                                if(regions.getString(j).equalsIgnoreCase(Utils.ipRegionCode)) {
                                                    found = true;
                                                    break;
                                                }
                                            if(found)
                                                continue itemsChecking;
                                        }
                                    }

                                    if (current.has("duration")) {
                                        duration = current.getString("duration");

                                        // A plain continue is enough here because the j loop has
                                        // already ended, so it moves on to the next item.
                                        if (duration.equalsIgnoreCase("PT0S"))
                                            continue;

                                        duration = Utils.convertDuration(duration);
                                    }
                                    if (current.has("definition"))
                                        definition = current.getString("definition");
                                }

                                if (currentItem.has("statistics")) {
                                    current = currentItem.getJSONObject("statistics");

                                    if (current.has("viewCount"))
                                        viewCount = Utils.converCount(current.getString("viewCount"));
                                    if (current.has("likeCount"))
                                        likeCount = Utils.converCount(current.getString("likeCount"));
                                    if (current.has("dislikeCount"))
                                        dislikeCount = Utils.converCount(current.getString("dislikeCount"));
                                }

                                // Only ids collected in the first pass are updated; a details
                                // entry whose id is not in mediaTable is ignored.
                                YouTubeMedia media = mediaTable.get(id);
                                if (media != null) {
                                    media.categoryId = categoryId;
                                    media.duration = duration;
                                    media.quality = definition;
                                    media.views = viewCount;
                                    media.likes = likeCount;
                                    media.dislikes = dislikeCount;

                                    // mediaTableKeys records only items that passed every check,
                                    // in response order, and drives the list built below.
                                    mediaTableKeys.add(id);
                                }
                            }
                        }
                    }
                }

                if (!isRunning()) {fragment.stopGenreLoading(); return;}

                // Example: the first pass collects a, b and c; the details return c and a in
                // category 10 and b in another, so medias becomes [c, a].
                for (String mediaTableKey : mediaTableKeys)
                    medias.add(mediaTable.get(mediaTableKey));

                fragment.addSearchList(medias);
            } catch (JSONException ex) {
                // malformed response: finish loading without adding results
            }

            // Loading ends on success and on a JSON error alike; loadAgain follows only when the
            // run was not cancelled.
            fragment.stopGenreLoading();

            fragment.loadAgain();
        }
    }

    /**
     * Runs a free-text search whose results may mix videos, channels and playlists, each kind
     * enriched by its own details request.
     */
    public void startSearchThread(String query) {
        if (searchThread != null) {
            searchThread.setQuery(query);
            searchThread.start();
        }
    }

    public void stopSearchThread() {
        if (searchThread != null && searchThread.isRunning())
            searchThread.stop();
    }

    /**
     * Makes up to four requests per run: the search itself, then details for videos, playlists and
     * channels, each made only when that kind appeared.
     */
    public class SearchThread implements Runnable
    {
        private Thread worker;
        private String query;
        private final AtomicBoolean running = new AtomicBoolean(false);

        void setQuery(String query) {this.query = query;}
        boolean isRunning() {return running.get();}

        void start() {
            worker = new Thread(this);
            running.set(true);
            worker.start();
        }

        void stop() {
            running.set(false);
            worker.interrupt();
        }

        @Override
        public void run() {
            JSONObject results;
            final Map<String, YouTubeMedia> mediaTable = new HashMap<>();
            // ids that need a detail lookup, mapped to their position in the results
            Map<String, Integer> videoPositions = new LinkedHashMap<>();
            Map<String, Integer> playlistPositions = new LinkedHashMap<>();
            Map<String, Integer> channelPositions = new LinkedHashMap<>();
            // mediaTableKeys keeps the search order of every accepted item; unlike the genre
            // runner nothing is removed from it, and videos are filtered at the end by whether
            // they received a duration.
            List<String> mediaTableKeys = new ArrayList<>();
            List<YouTubeMedia> medias = new ArrayList<YouTubeMedia>();

            results = YouTube.searchQuery(query);
            // A null search response ends loading without delivering anything, exactly as a
            // cancellation does.
            if (!isRunning() || results == null) {fragment.stopQueryLoading(); return;}

            try {
                if (results.has("nextPageToken"))
                    Utils.pageToken = results.getString("nextPageToken");
                else {
                    Utils.pageToken = null;
                    fragment.setLoadMoreEnabled(false);
                }

                JSONArray items = results.getJSONArray("items");
                if(items.length() == 0) {
                    Utils.pageToken = null;
                    fragment.setLoadMoreEnabled(false);
                }

                for (int i = 0; i < items.length(); i++) {
                    JSONObject currentItem = items.getJSONObject(i);

                    String id = null,
                            label;
                    // The id object must name a kind of video, channel or playlist; any other
                    // kind, or a missing id or kind, skips the item, which also guarantees label
                    // is assigned before it is used below.
                    if (currentItem.has("id")) {
                        JSONObject idObj = currentItem.getJSONObject("id");

                        if (idObj.has("kind")) {
                            label = idObj.getString("kind");

                            switch (label) {
                                // Each kind keeps its id under a different key; a matching kind
                                // without that key leaves id null and the item is skipped below.
                                case "youtube#video" : if (idObj.has("videoId")) id = idObj.getString("videoId"); break;
                                case "youtube#channel" : if (idObj.has("channelId")) id = idObj.getString("channelId"); break;
                                case "youtube#playlist" : if (idObj.has("playlistId")) id = idObj.getString("playlistId"); break;
                                default: continue;
                            }
                        } else continue;
                    } else continue;

                    // Video, channel and playlist ids all share the one mediaIdSet.
                    if (id == null || Utils.mediaIdSet.contains(id))
                        continue;
                    Utils.mediaIdSet.add(id);

                    String title = null,
                            description = null,
                            channelTitle = null,
                            publishDate = null,
                            posterUrl = null,
                            thumbnailUrl = null;
                    if (currentItem.has("snippet")) {
                        JSONObject current = currentItem.getJSONObject("snippet");

                        if(current.has("liveBroadcastContent")) {
                            String liveBroadcastContent = current.getString("liveBroadcastContent");

                            if(!liveBroadcastContent.equalsIgnoreCase("none"))
                                continue;
                        }

                        if (current.has("title"))
                            title = StringEscapeUtils.unescapeXml(current.getString("title"));
                        if (title == null)
                            continue;

                        if (current.has("channelTitle"))
                            channelTitle = current.getString("channelTitle");

                        if (current.has("description"))
                            description = current.getString("description");

                        if (current.has("publishedAt"))
                            publishDate = current.getString("publishedAt");

                        if (current.has("thumbnails")) {
                            JSONObject thumbnails = current.getJSONObject("thumbnails");

                            if (thumbnails.has("medium")) {
                                JSONObject poster = thumbnails.getJSONObject("medium");
                                if (poster.has("url")) posterUrl = poster.getString("url");
                            }

                            if (thumbnails.has("maxres")) {
                                JSONObject thumbnail = thumbnails.getJSONObject("maxres");
                                if (thumbnail.has("url")) thumbnailUrl = thumbnail.getString("url");
                            }
                            else if (thumbnails.has("standard")) {
                                JSONObject thumbnail = thumbnails.getJSONObject("standard");
                                if (thumbnail.has("url")) thumbnailUrl = thumbnail.getString("url");
                            }
                            else if (thumbnails.has("high")) {
                                JSONObject thumbnail = thumbnails.getJSONObject("high");
                                if (thumbnail.has("url")) thumbnailUrl = thumbnail.getString("url");
                            } else thumbnailUrl = posterUrl;
                        }

                        // Only videos get the getVideoThumbnail poster fallback; channels and
                        // playlists keep whatever URLs the snippet gave, possibly null.
                        switch (label) {
                            case "youtube#video" :
                                if (posterUrl == null)
                                    posterUrl = YouTube.getVideoThumbnail(id);
                                if (thumbnailUrl == null)
                                    thumbnailUrl = posterUrl;

                                // The stored value is mediaTable.size() before the put below,
                                // which is the item's zero-based index among accepted results;
                                // e.g. the third accepted item records 2.
                                videoPositions.put(id, mediaTable.size());
                                break;
                            case "youtube#channel" : channelPositions.put(id, mediaTable.size()); break;
                            case "youtube#playlist" : playlistPositions.put(id, mediaTable.size()); break;
                        }
                    } else continue;

                    // Stored with its kind label from the id object; details are merged in by id
                    // in the passes below.
                    mediaTable.put(id, new YouTubeMedia(id, label, title, channelTitle,
                            description, publishDate, posterUrl, thumbnailUrl));
                    mediaTableKeys.add(id);
                }

                // Checked before the follow-up requests so a cancelled search makes no further
                // network calls.
                if(!isRunning()) {fragment.stopQueryLoading(); return;}

                // Videos need a second request for duration, definition and counts; the ids are
                // sent in search order, since a LinkedHashMap keeps insertion order.
                if(videoPositions.size() > 0) {
                    results = YouTube.getVideoDetails(videoPositions.keySet().toArray(),
                            "contentDetails,statistics");
                    if (!isRunning() || results == null) {fragment.stopQueryLoading(); return;}

                    items = results.getJSONArray("items");

                    itemsChecking:
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject currentItem = items.getJSONObject(i);

                        String id = null;
                        if (currentItem.has("id"))
                            id = currentItem.getString("id");

                        if (id == null)
                            continue;

                        String duration = null,
                                definition = null,
                                viewCount = null,
                                likeCount = null,
                                dislikeCount = null;

                        JSONObject current = null;
                        if (currentItem.has("contentDetails")) {
                            current = currentItem.getJSONObject("contentDetails");

                            if (current.has("regionRestriction")) {
                                JSONObject restriction = current.getJSONObject("regionRestriction");
                                if (restriction.has("blocked")) {
                                    JSONArray regions = restriction.getJSONArray("blocked");
                                    boolean found = false;
                                    for(int j = 0; j < regions.length(); j++)
                                        if(regions.getString(j).equalsIgnoreCase(Utils.ipRegionCode)) {
                                            found = true;
                                            break;
                                        }
                                    if(found)
                                        continue itemsChecking;
                                }
                            }

                            if (current.has("duration")) {
                                duration = current.getString("duration");

                                if (duration.equalsIgnoreCase("PT0S"))
                                    continue;

                                duration = Utils.convertDuration(duration);
                            }
                            if (current.has("definition"))
                                definition = current.getString("definition");
                        }

                        if (currentItem.has("statistics")) {
                            current = currentItem.getJSONObject("statistics");

                            if (current.has("viewCount"))
                                viewCount = Utils.converCount(current.getString("viewCount"));
                            if (current.has("likeCount"))
                                likeCount = Utils.converCount(current.getString("likeCount"));
                            if (current.has("dislikeCount"))
                                dislikeCount = Utils.converCount(current.getString("dislikeCount"));
                        }

                        YouTubeMedia media = mediaTable.get(id);
                        if (media != null) {
                            media.duration = duration;
                            media.quality = definition;
                            media.views = viewCount;
                            media.likes = likeCount;
                            media.dislikes = dislikeCount;
                        }
                    }
                }

                if(playlistPositions.size() > 0) {
                    // Playlist details supply itemCount, stored as media.items; a missing count
                    // leaves it null.
                    results = YouTube.getPlaylistDetails(playlistPositions.keySet().toArray());
                    if (!isRunning() || results == null) {fragment.stopQueryLoading(); return;}

                    items = results.getJSONArray("items");

                    playlistChecking:
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject currentItem = items.getJSONObject(i);

                        String id = null;
                        if (currentItem.has("id"))
                            id = currentItem.getString("id");

                        if (id == null)
                            continue;

                        Integer count = null;

                        JSONObject current = null;
                        if (currentItem.has("contentDetails")) {
                            current = currentItem.getJSONObject("contentDetails");

                            if (current.has("regionRestriction")) {
                                JSONObject restriction = current.getJSONObject("regionRestriction");
                                if (restriction.has("blocked")) {
                                    JSONArray regions = restriction.getJSONArray("blocked");
                                    boolean found = false;
                                    for(int j = 0; j < regions.length(); j++)
                                        if(regions.getString(j).equalsIgnoreCase(Utils.ipRegionCode)) {
                                            found = true;
                                            break;
                                        }
                                    if(found)
                                        continue playlistChecking;
                                }
                            }

                            if (current.has("itemCount"))
                                count = current.getInt("itemCount");
                        }

                        YouTubeMedia media = mediaTable.get(id);
                        if (media != null)
                            media.items = count;
                    }

                    // updateSearchList is called only when playlists were present, before the new
                    // results are handed over with addSearchList.
                    fragment.updateSearchList();
                }

                // Channel details supply view and subscriber counts; channels carry no duration,
                // so the final filter keeps them regardless.
                if(channelPositions.size() > 0) {
                    results = YouTube.getChannelDetails(channelPositions.keySet().toArray());
                    if (!isRunning() || results == null) {fragment.stopQueryLoading(); return;}

                    items = results.getJSONArray("items");

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject currentItem = items.getJSONObject(i);

                        String id = null;
                        if (currentItem.has("id"))
                            id = currentItem.getString("id");

                        if (id == null)
                            continue;

                        String viewCount = null,
                                subscriberCount = null;

                        JSONObject current = null;
                        if (currentItem.has("statistics")) {
                            current = currentItem.getJSONObject("statistics");

                            if (current.has("viewCount"))
                                viewCount = Utils.converCount(current.getString("viewCount"));

                            if (current.has("subscriberCount"))
                                subscriberCount = Utils.converCount(current.getString("subscriberCount"));
                        }

                        YouTubeMedia media = mediaTable.get(id);
                        if (media != null) {
                            media.views = viewCount;
                            media.subscribers = subscriberCount;
                        }
                    }
                }

                // Last cancellation check; after it the results are delivered even if stop is
                // called meanwhile.
                if (!isRunning()) {fragment.stopQueryLoading(); return;}

                // Walks the accepted ids in search order; only video entries are filtered, all
                // other kinds are kept.
                for (String mediaTableKey : mediaTableKeys)
                {
                    if (!mediaTable.containsKey(mediaTableKey))
                        continue;
                    YouTubeMedia media = mediaTable.get(mediaTableKey);
                    // videos without details (blocked or empty) are left out
                    switch (media.kind)
                    {
                        case "youtube#video" : if(media.duration != null) medias.add(mediaTable.get(mediaTableKey)); break;
                        default : medias.add(mediaTable.get(mediaTableKey)); break;
                    }
                }

                fragment.addSearchList(medias);
            } catch (JSONException ex) {
                // malformed response: finish loading without adding results
            }

            // Loading ends on success and on a JSON error alike; loadAgain follows only when the
            // run was not cancelled.
            fragment.stopQueryLoading();

            fragment.loadAgain();
        }
    }
}
