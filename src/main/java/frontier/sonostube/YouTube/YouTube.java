/*
 * Wraps the YouTube Data API v3 and some keyless YouTube web endpoints (the channel video feed,
 * oEmbed and get_video_info) behind static methods that return raw JSON, raw XML text or parsed
 * results. Each Data API method reads the key from Utils.apiKey. When a request fails or its body
 * has no "items", the method stores a key picked from Utils.apiKeys and calls itself again, and a
 * static counter per method limits how often. Several public lookups try a web endpoint first and
 * fall back to a Data API variant when that fails. getPlayerRelatedVideos and fetchRelatedVideos
 * both record played ids in Utils.autoplayHistory and push repeats to the end, and
 * fetchRelatedVideos chains two Data API requests on a worker thread before handing the merged
 * list to MainActivity. Search filters and page tokens come from shared static fields in Utils,
 * which callers set before calling.
 */
package frontier.sonostube.YouTube;

import android.text.TextUtils;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Program;
import frontier.sonostube.Utils;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Every member of the class is static, so the retry counters, fetchingRelated and the Utils key
 * they rotate are shared by all callers and threads.
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue", "BooleanMethodIsAlwaysInverted"})
public class YouTube {

    // Retries already spent by fetchTrends in the current call chain. It is set back to 0 on
    // success and when retries run out, so the next independent call starts with a full budget.
    private static int fetchTrendsCount = 0;

    // Fetches the most-popular chart for video category "10", 50 per page, and returns the API's
    // JSON page, or null once retries run out. The page is chosen by the shared Utils.pageToken,
    // so callers set that before calling.
    public static JSONObject fetchTrends(String regionCode) {
        ANRequest.GetRequestBuilder requestBuilder;
        // The literal "global" means no region: this branch leaves out the regionCode parameter,
        // and every other value is sent as the region.
        if (regionCode.equals("global")) {
            requestBuilder = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/videos")
                    .addQueryParameter("part", "snippet,contentDetails,statistics")
                    .addQueryParameter("chart", "mostPopular")
                    .addQueryParameter("videoCategoryId", "10")
                    .addQueryParameter("maxResults", "50")
                    .addQueryParameter("pageToken", Utils.pageToken)
                    .addQueryParameter("key", Utils.apiKey)
                    .setPriority(Priority.HIGH);
        } else {
            requestBuilder = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/videos")
                    .addQueryParameter("part", "snippet,contentDetails,statistics")
                    .addQueryParameter("chart", "mostPopular")
                    .addQueryParameter("videoCategoryId", "10")
                    .addQueryParameter("maxResults", "50")
                    .addQueryParameter("regionCode", regionCode)
                    .addQueryParameter("pageToken", Utils.pageToken)
                    .addQueryParameter("key", Utils.apiKey)
                    .setPriority(Priority.HIGH);
        }

        // executeForJSONObject is the library's synchronous call, so this blocks the calling
        // thread until the response or an error arrives.
        ANResponse response = requestBuilder.build().executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject trends = (JSONObject) response.getResult();
            // A successful HTTP exchange is not enough: a body without "items" is treated like a
            // failure and goes to the retry path below.
            if (trends != null && trends.has("items")) {
                fetchTrendsCount = 0;
                return trends;
            }
        }

        // Retry budget, worked through with Utils.maxKeyTries = 3: the first call fails and the
        // counter goes 0→1, then the retries raise it to 2 and 3. On the fourth failure the
        // counter is 3, this test fails and the method gives up, so at most four requests are
        // sent.
        if (fetchTrendsCount < Utils.maxKeyTries) {
            fetchTrendsCount++;

            // With an empty key list, the retry reuses the same Utils.apiKey. A new key is written
            // to the shared Utils.apiKey, so it stays in use for later requests of every method,
            // not just this one.
            if (!Utils.apiKeys.isEmpty()) {
                int randKey = Program.getRandYTKeyIdx();
                Utils.apiKey = Utils.apiKeys.get(randKey);
            }

            // Recursion rather than a loop: the static counter, not a parameter, carries the
            // attempt number, so the depth is bounded by Utils.maxKeyTries.
            return fetchTrends(regionCode);
        }

        // Reset before giving up, so the next independent call gets a full retry budget again.
        fetchTrendsCount = 0;
        // After the retries are used up, Program.readConfig(null) is called and any JSONException
        // from it is swallowed; the caller still gets null.
        try {
            Program.readConfig(null);
        } catch (JSONException e) {
            // Do nothing
        }

        return null;
    }

    // Retry counter for fetchPopularGenre, kept and reset the same way as fetchTrendsCount.
    private static int fetchPopularGenreCount = 0;

    // Searches up to 50 videos tagged with the topic id that Utils.genreTopicIds maps genre to,
    // paged by Utils.pageToken, with the same key-rotation retry as fetchTrends. Returns the raw
    // search JSON, or null.
    public static JSONObject fetchPopularGenre(String genre, String regionCode) {
        ANRequest.GetRequestBuilder requestBuilder;
        // Only the "global" branch adds videoCategoryId "10"; the regional branch adds regionCode
        // instead and sends no category filter.
        if (regionCode.equals("global")) {
            requestBuilder = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/search")
                    .addQueryParameter("part", "snippet")
                    .addQueryParameter("type", "video")
                    .addQueryParameter("maxResults", "50")
                    .addQueryParameter("safeSearch", "none")
                    .addQueryParameter("topicId", Utils.genreTopicIds.get(genre))
                    .addQueryParameter("videoCategoryId", "10")
                    .addQueryParameter("pageToken", Utils.pageToken)
                    .addQueryParameter("key", Utils.apiKey)
                    .setPriority(Priority.HIGH);
        } else {
            requestBuilder = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/search")
                    .addQueryParameter("part", "snippet")
                    .addQueryParameter("type", "video")
                    .addQueryParameter("maxResults", "50")
                    .addQueryParameter("safeSearch", "none")
                    .addQueryParameter("topicId", Utils.genreTopicIds.get(genre))
                    .addQueryParameter("regionCode", regionCode)
                    .addQueryParameter("pageToken", Utils.pageToken)
                    .addQueryParameter("key", Utils.apiKey)
                    .setPriority(Priority.HIGH);
        }

        // Same success rule as fetchTrends: the body must contain "items", otherwise a retry with
        // another key follows.
        ANResponse response = requestBuilder.build().executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject popularGenre = (JSONObject) response.getResult();
            if (popularGenre != null && popularGenre.has("items")) {
                fetchPopularGenreCount = 0;
                return popularGenre;
            }
        }

        if (fetchPopularGenreCount < Utils.maxKeyTries) {
            fetchPopularGenreCount++;

            if (!Utils.apiKeys.isEmpty()) {
                int randKey = Program.getRandYTKeyIdx();
                Utils.apiKey = Utils.apiKeys.get(randKey);
            }

            // Each retry rebuilds the request from scratch, so it picks up the new Utils.apiKey
            // but keeps the same genre, region and Utils.pageToken.
            return fetchPopularGenre(genre, regionCode);
        }

        // Same give-up sequence as fetchTrends: the counter is reset, readConfig is attempted and
        // null is returned.
        fetchPopularGenreCount = 0;
        try {
            Program.readConfig(null);
        } catch (JSONException e) {
            // Do nothing
        }

        return null;
    }

    // Retry counter for searchQuery. It is one field for every search, whoever calls it.
    private static int searchQueryCount = 0;

    // Runs a free-text search with the filters held in Utils: type, sort order and upload window,
    // plus duration and definition when the type is "video". Results come 50 per page at
    // Utils.pageToken. Returns the search JSON, or null once the key retries are used up.
    public static JSONObject searchQuery(String query) {
        // The pattern writes a literal Z, which is only right because the next line sets the
        // formatter to UTC. Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String publishedAfter;
        // Turns the upload filter into a lower bound: the current instant minus 1, 7 or 30 days.
        // For example, "This Week" gives the instant exactly seven days before now, printed in
        // UTC.
        switch (Utils.selUpload) {
            case "Today":
                // Calendar.getInstance with the default zone is just the current moment; only the
                // formatter's zone decides how that instant is printed, so the device zone does
                // not shift the result.
                Calendar today = Calendar.getInstance(TimeZone.getDefault());
                today.add(Calendar.DAY_OF_MONTH, -1);
                publishedAfter = dateFormat.format(today.getTime());
                break;
            case "This Week":
                Calendar week = Calendar.getInstance(TimeZone.getDefault());
                week.add(Calendar.DAY_OF_MONTH, -7);
                publishedAfter = dateFormat.format(week.getTime());
                break;
            case "This Month":
                Calendar month = Calendar.getInstance(TimeZone.getDefault());
                month.add(Calendar.DAY_OF_MONTH, -30);
                publishedAfter = dateFormat.format(month.getTime());
                break;
            // Any other selection gets the Unix epoch start as lower bound, so no upload date is
            // excluded.
            default:
                publishedAfter = "1970-01-01T00:00:00Z";
                break;
        }

        ANRequest.GetRequestBuilder requestBuilder;
        // Only the "video" branch sends videoDuration and videoDefinition. For any other type,
        // Utils.selType goes into the type parameter and those two filters are left out.
        if (Utils.selType.equals("video")) {
            requestBuilder = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/search")
                    .addQueryParameter("part", "snippet")
                    .addQueryParameter("q", query)
                    .addQueryParameter("type", "video")
                    .addQueryParameter("maxResults", "50")
                    .addQueryParameter("safeSearch", "none")
                    .addQueryParameter("order", Utils.selSort)
                    .addQueryParameter("publishedAfter", publishedAfter)
                    .addQueryParameter("videoDuration", Utils.selDuration)
                    .addQueryParameter("videoDefinition", Utils.selQuality)
                    .addQueryParameter("pageToken", Utils.pageToken)
                    .addQueryParameter("key", Utils.apiKey)
                    .setPriority(Priority.HIGH);
        } else {
            requestBuilder = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/search")
                    .addQueryParameter("part", "snippet")
                    .addQueryParameter("q", query)
                    .addQueryParameter("type", Utils.selType)
                    .addQueryParameter("maxResults", "50")
                    .addQueryParameter("safeSearch", "none")
                    .addQueryParameter("order", Utils.selSort)
                    .addQueryParameter("publishedAfter", publishedAfter)
                    .addQueryParameter("pageToken", Utils.pageToken)
                    .addQueryParameter("key", Utils.apiKey)
                    .setPriority(Priority.HIGH);
        }

        // The success and retry rule is the same as in the other Data API calls. A retry re-runs
        // the whole method, so publishedAfter is computed again from the then-current time.
        ANResponse response = requestBuilder.build().executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject results = (JSONObject) response.getResult();
            if (results != null && results.has("items")) {
                searchQueryCount = 0;
                return results;
            }
        }

        if (searchQueryCount < Utils.maxKeyTries) {
            searchQueryCount++;

            if (!Utils.apiKeys.isEmpty()) {
                int randKey = Program.getRandYTKeyIdx();
                Utils.apiKey = Utils.apiKeys.get(randKey);
            }

            return searchQuery(query);
        }

        searchQueryCount = 0;
        try {
            Program.readConfig(null);
        } catch (JSONException e) {
            // Do nothing
        }

        return null;
    }

    // Retry counter for listYouTubePlaylistVideos.
    private static int listYouTubePlaylistVideosCount = 0;

    // Lists up to 50 entries of a playlist, returning the JSON or null after the key retries.
    // Unlike the chart and search calls, the page token comes from the argument rather than
    // Utils.pageToken, and every retry passes the same token again.
    public static JSONObject listYouTubePlaylistVideos(String playlistId, String pageToken) {
        ANResponse response = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/playlistItems")
                .addQueryParameter("part", "snippet")
                .addQueryParameter("playlistId", playlistId)
                .addQueryParameter("maxResults", "50")
                .addQueryParameter("pageToken", pageToken)
                .addQueryParameter("key", Utils.apiKey)
                .setPriority(Priority.HIGH)
                .build().executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject videos = (JSONObject) response.getResult();
            if (videos != null && videos.has("items")) {
                listYouTubePlaylistVideosCount = 0;
                return videos;
            }
        }

        if (listYouTubePlaylistVideosCount < Utils.maxKeyTries) {
            listYouTubePlaylistVideosCount++;

            if (!Utils.apiKeys.isEmpty()) {
                int randKey = Program.getRandYTKeyIdx();
                Utils.apiKey = Utils.apiKeys.get(randKey);
            }

            return listYouTubePlaylistVideos(playlistId, pageToken);
        }

        listYouTubePlaylistVideosCount = 0;
        try {
            Program.readConfig(null);
        } catch (JSONException e) {
            // Do nothing
        }

        return null;
    }

    // Fetches a channel's public video feed as raw XML text, or null on any failure. No API key is
    // involved, so there is neither a retry nor key rotation.
    public static String listRecentSubsVideos(String channelId) {
        ANResponse response = AndroidNetworking.get("https://www.youtube.com/feeds/videos.xml")
                .addQueryParameter("channel_id", channelId)
                .addHeaders("Content-Type", "text/xml")
                .setPriority(Priority.HIGH)
                .build().executeForString();
        // Only the HTTP outcome is checked; the body is returned unparsed for the caller to read.
        if (response.isSuccess())
            return (String) response.getResult();

        return null;
    }

    // Retry counter for getVideoDetails.
    private static int getVideoDetailsCount = 0;

    // Looks up several videos in one request. The ids are joined with commas, so {"a","b","c"}
    // becomes "a,b,c", and part selects which resource sections come back. Returns the API JSON,
    // or null after the retries; fetchRelatedVideos uses it to fill in durations, quality and
    // counts.
    public static JSONObject getVideoDetails(Object[] videoIds, String part) {
        ANResponse response = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/videos")
                .addQueryParameter("part", part)
                .addQueryParameter("id", TextUtils.join(",", videoIds))
                .addQueryParameter("key", Utils.apiKey)
                .setPriority(Priority.HIGH)
                .build().executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject videoDetails = (JSONObject) response.getResult();
            if (videoDetails != null && videoDetails.has("items")) {
                getVideoDetailsCount = 0;
                return videoDetails;
            }
        }

        if (getVideoDetailsCount < Utils.maxKeyTries) {
            getVideoDetailsCount++;

            if (!Utils.apiKeys.isEmpty()) {
                int randKey = Program.getRandYTKeyIdx();
                Utils.apiKey = Utils.apiKeys.get(randKey);
            }

            // The retry sends the same id list and part with the newly chosen key.
            return getVideoDetails(videoIds, part);
        }

        getVideoDetailsCount = 0;
        try {
            Program.readConfig(null);
        } catch (JSONException e) {
            // Do nothing
        }

        return null;
    }

    // 0 = OK, 1 = Live, 2 = Removed, 3 = Blocked
    public static Integer getVideoInfo(String videoId) {
        // Asks get_video_info with el=embedded and reads its player_response field through
        // Program.responseFromQuery; that JSON decides the status. A failed request or a
        // JSONException drops to getVideoInfoOther, which answers from the Data API instead, but a
        // missing player_response returns null at once, without that fallback.
        ANResponse response = AndroidNetworking.get("https://m.youtube.com/get_video_info")
                .addQueryParameter("video_id", videoId)
                .addQueryParameter("hl", "en")
                .addQueryParameter("html5", "0")
                .addQueryParameter("el", "embedded")
                .setPriority(Priority.HIGH)
                .build().executeForString();
        if (response.isSuccess()) {
            String videoInfo = Program.responseFromQuery((String) response.getResult(), "player_response");
            if (videoInfo == null)
                return null;

            try {
                JSONObject videoInfoJSON = new JSONObject(videoInfo);
                // A player_response without videoDetails is reported as 2.
                if (videoInfoJSON.has("videoDetails")) {
                    JSONObject videoDetails = videoInfoJSON.getJSONObject("videoDetails");
                    // A true isLiveContent wins over availability: a live video returns 1 even if
                    // it is also limited by region.
                    if (videoDetails.has("isLiveContent") && videoDetails.getBoolean("isLiveContent"))
                        return 1;

                    // available starts false, so a response without microformat,
                    // playerMicroformatRenderer or availableCountries yields 3 rather than 0.
                    boolean available = false;
                    if (videoInfoJSON.has("microformat")) {
                        JSONObject microformat = videoInfoJSON.getJSONObject("microformat");
                        if (microformat.has("playerMicroformatRenderer")) {
                            JSONObject playerMicroformatRenderer = microformat.getJSONObject("playerMicroformatRenderer");
                            if (playerMicroformatRenderer.has("availableCountries")) {
                                JSONArray availableCountries = playerMicroformatRenderer.getJSONArray("availableCountries");
                                // The loop keeps scanning after a match. The result only depends
                                // on whether Utils.ipRegionCode appears anywhere in the list,
                                // compared without case, so "fr" matches "FR".
                                for (int i = 0; i < availableCountries.length(); i++) {
                                    String regionCode = availableCountries.getString(i);
                                    if (regionCode.equalsIgnoreCase(Utils.ipRegionCode)) {
                                        available = true;
                                    }
                                }
                            }
                        }
                    }

                    // Example: availableCountries ["DE","FR"] with Utils.ipRegionCode "fr" gives
                    // 0, and with "US" gives 3.
                    return available ? 0 : 3;
                } else {
                    return 2;
                }
            } catch (JSONException e) {
                // Do nothing
            }
        }

        return getVideoInfoOther(videoId);
    }

    // Builds a full YouTubeMedia for one video from a single Data API request for snippet,
    // contentDetails and statistics. It returns null when the request gives up, the id is unknown
    // or the video is filtered out. Filtered-out cases are a liveBroadcastContent other than
    // "none", no title, no snippet, a block in Utils.ipRegionCode, or a "PT0S" duration.
    public static YouTubeMedia getVideoInformation(String videoId) {
        JSONObject videosInfo = getVideoInfoAPI(videoId, "snippet,contentDetails,statistics");
        if (videosInfo != null) {
            try {
                JSONArray videoInfoItems = videosInfo.getJSONArray("items");
                // An empty items list means the API returned no video for this id.
                if (videoInfoItems.length() == 0)
                    return null;

                // The loop returns on the first item that passes every filter. A skipped item
                // moves on to the next one, and if none passes, the method falls through to null.
                for (int i = 0; i < videoInfoItems.length(); i++) {
                    JSONObject videoInfoItem = videoInfoItems.getJSONObject(i);
                    String title;
                    String description;
                    String categoryId;
                    String channel;
                    String date;
                    String thumbnail160 = null;
                    String thumbnail320 = null;

                    if (videoInfoItem.has("snippet")) {
                        JSONObject snippet = videoInfoItem.getJSONObject("snippet");
                        // Any liveBroadcastContent other than "none" skips the item, so such
                        // videos are never turned into media here.
                        if (snippet.has("liveBroadcastContent") && !snippet.getString("liveBroadcastContent").equals("none"))
                            continue;

                        // Titles are XML-unescaped, so entities such as &amp; become plain
                        // characters; an item without a title is skipped.
                        if (snippet.has("title"))
                            title = StringEscapeUtils.unescapeXml(snippet.getString("title"));
                        else
                            continue;

                        description = null;
                        if (snippet.has("description"))
                            description = snippet.getString("description");

                        categoryId = null;
                        if (snippet.has("categoryId"))
                            categoryId = snippet.getString("categoryId");

                        channel = null;
                        if (snippet.has("channelTitle"))
                            channel = snippet.getString("channelTitle");

                        date = null;
                        if (snippet.has("publishedAt"))
                            date = snippet.getString("publishedAt");

                        // The small thumbnail comes only from "medium". The large one takes the
                        // first present of maxres, standard and high; if that first one lacks a
                        // url, the smaller sizes are not tried and the fallback below applies.
                        if (snippet.has("thumbnails")) {
                            JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                            thumbnail160 = null;
                            if (thumbnails.has("medium")) {
                                JSONObject medium = thumbnails.getJSONObject("medium");
                                if (medium.has("url"))
                                    thumbnail160 = medium.getString("url");
                            }

                            if (thumbnails.has("maxres")) {
                                JSONObject maxres = thumbnails.getJSONObject("maxres");
                                thumbnail320 = null;
                                if (maxres.has("url"))
                                    thumbnail320 = maxres.getString("url");
                            } else if (thumbnails.has("standard")) {
                                JSONObject standard = thumbnails.getJSONObject("standard");
                                thumbnail320 = null;
                                if (standard.has("url"))
                                    thumbnail320 = standard.getString("url");
                            } else if (thumbnails.has("high")) {
                                JSONObject high = thumbnails.getJSONObject("high");
                                thumbnail320 = null;
                                if (high.has("url"))
                                    thumbnail320 = high.getString("url");
                            }
                        }

                        // Without a medium url, thumbnail160 becomes the fixed mqdefault URL built
                        // from the id, and the large one falls back to the small one, so neither
                        // is null past this point.
                        if (thumbnail160 == null)
                            thumbnail160 = getVideoThumbnail(videoId);

                        if (thumbnail320 == null)
                            thumbnail320 = thumbnail160;

                    } else
                        continue;

                    String duration;
                    String quality;
                    if (videoInfoItem.has("contentDetails")) {
                        JSONObject contentDetails = videoInfoItem.getJSONObject("contentDetails");
                        // Only a "blocked" country list is checked; any other entry in
                        // regionRestriction is not looked at.
                        if (contentDetails.has("regionRestriction")) {
                            JSONObject regionRestriction = contentDetails.getJSONObject("regionRestriction");
                            if (regionRestriction.has("blocked")) {
                                boolean blocked = false;
                                JSONArray blockedCountries = regionRestriction.getJSONArray("blocked");
                                for (int c = 0; c < blockedCountries.length(); c++) {
                                    String regionCode = blockedCountries.getString(c);
                                    if (regionCode.equalsIgnoreCase(Utils.ipRegionCode)) {
                                        blocked = true;
                                        break;
                                    }
                                }

                                if (blocked)
                                    continue;
                            }
                        }

                        duration = null;
                        if (contentDetails.has("duration")) {
                            String durationISO = contentDetails.getString("duration");
                            // A duration of exactly "PT0S" (compared without case) skips the item.
                            if (durationISO.equalsIgnoreCase("PT0S"))
                                continue;

                            // Utils.convertDuration turns the ISO 8601 duration text into the
                            // display string stored in the media.
                            duration = Utils.convertDuration(durationISO);
                        }

                        quality = null;
                        if (contentDetails.has("definition"))
                            quality = contentDetails.getString("definition");
                    } else {
                        duration = null;
                        quality = null;
                    }

                    String views;
                    String likes;
                    String dislikes;
                    // Missing statistics, or a missing single count, leave that field null;
                    // Utils.converCount formats each raw count string.
                    if (videoInfoItem.has("statistics")) {
                        JSONObject statistics = videoInfoItem.getJSONObject("statistics");
                        views = null;
                        if (statistics.has("viewCount"))
                            views = Utils.converCount(statistics.getString("viewCount"));

                        likes = null;
                        if (statistics.has("likeCount"))
                            likes = Utils.converCount(statistics.getString("likeCount"));

                        dislikes = null;
                        if (statistics.has("dislikeCount"))
                            dislikes = Utils.converCount(statistics.getString("dislikeCount"));
                    } else {
                        views = null;
                        likes = null;
                        dislikes = null;
                    }

                    // The item type is fixed to "youtube#video", and the id passed in is used
                    // rather than the id in the response.
                    return new YouTubeMedia(videoId, "youtube#video", title, duration, categoryId,
                            channel, description, quality, views, date, thumbnail160, thumbnail320, likes, dislikes);
                }
            } catch (JSONException e) {
                // Do nothing
            }
        }

        return null;
    }

    // Returns {title, medium thumbnail url} for a channel using getChannelInfo, or null if that
    // request gives up or the JSON is malformed. Slots stay null when the fields are missing. If
    // several items come back, later ones overwrite earlier ones, and an empty items list gives
    // two nulls.
    public static String[] getChannelInformation(String channelId) {
        JSONObject channelInfo = getChannelInfo(channelId);
        if (channelInfo != null) {
            try {
                String[] channelResult = new String[2];
                JSONArray channelInfoItems = channelInfo.getJSONArray("items");
                for (int i = 0; i < channelInfoItems.length(); i++) {
                    JSONObject channelInfoItem = channelInfoItems.getJSONObject(i);
                    if (channelInfoItem.has("snippet")) {
                        JSONObject snippet = channelInfoItem.getJSONObject("snippet");
                        if (snippet.has("title")) {
                            channelResult[0] = snippet.getString("title");
                            channelResult[0] = StringEscapeUtils.unescapeXml(channelResult[0]);
                        }

                        if (snippet.has("thumbnails")) {
                            JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                            if (thumbnails.has("medium")) {
                                JSONObject medium = thumbnails.getJSONObject("medium");
                                if (medium.has("url"))
                                    channelResult[1] = medium.getString("url");
                            }
                        }
                    }
                }
                return channelResult;
            } catch (JSONException e) {
                // Do nothing
            }
        }

        return null;
    }

    // Data API fallback for getVideoInfo, using the same status codes and asking only for snippet
    // and contentDetails. An empty items list gives 2. Items are then scanned in order: the first
    // one that is live gives 1 and the first one blocked in Utils.ipRegionCode gives 3, otherwise
    // the result is 0. null means the request gave up or the JSON was malformed.
    private static Integer getVideoInfoOther(String videoId) {
        JSONObject videosInfo = getVideoInfoAPI(videoId, "snippet,contentDetails");
        if (videosInfo != null) {
            try {
                JSONArray videoInfoItems = videosInfo.getJSONArray("items");
                // An empty items list means the API returned no video for this id; the status is
                // 2.
                if (videoInfoItems.length() == 0)
                    return 2;

                for (int i = 0; i < videoInfoItems.length(); i++) {
                    JSONObject videoInfoItem = videoInfoItems.getJSONObject(i);
                    if (videoInfoItem.has("snippet")) {
                        JSONObject snippet = videoInfoItem.getJSONObject("snippet");
                        if (snippet.has("liveBroadcastContent") && !snippet.getString("liveBroadcastContent").equals("none"))
                            return 1;
                    }

                    if (videoInfoItem.has("contentDetails")) {
                        JSONObject contentDetails = videoInfoItem.getJSONObject("contentDetails");
                        if (contentDetails.has("regionRestriction")) {
                            JSONObject regionRestriction = contentDetails.getJSONObject("regionRestriction");
                            if (regionRestriction.has("blocked")) {
                                JSONArray blockedCountries = regionRestriction.getJSONArray("blocked");
                                for (int c = 0; c < blockedCountries.length(); c++) {
                                    String regionCode = blockedCountries.getString(c);
                                    // Returns 3 on the first match, with regions compared without
                                    // case.
                                    if (regionCode.equalsIgnoreCase(Utils.ipRegionCode))
                                        return 3;
                                }
                            }
                        }
                    }
                }

                return 0;
            } catch (JSONException e) {
                // Do nothing
            }
        }

        return null;
    }

    // Retry counter for getVideoInfoAPI, used by both getVideoInformation and getVideoInfoOther
    // since both go through that method.
    private static int getVideoInfoCount = 0;

    // Looks up a single video with a caller-chosen part, using the standard key-rotation retry;
    // returns JSON containing "items", or null.
    private static JSONObject getVideoInfoAPI(String videoId, String part) {
        ANResponse response = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/videos")
                .addQueryParameter("part", part)
                .addQueryParameter("id", videoId)
                .addQueryParameter("key", Utils.apiKey)
                .setPriority(Priority.HIGH)
                .build().executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject videoInfo = (JSONObject) response.getResult();
            if (videoInfo != null && videoInfo.has("items")) {
                getVideoInfoCount = 0;
                return videoInfo;
            }
        }

        if (getVideoInfoCount < Utils.maxKeyTries) {
            getVideoInfoCount++;

            if (!Utils.apiKeys.isEmpty()) {
                int randKey = Program.getRandYTKeyIdx();
                Utils.apiKey = Utils.apiKeys.get(randKey);
            }

            return getVideoInfoAPI(videoId, part);
        }

        getVideoInfoCount = 0;
        try {
            Program.readConfig(null);
        } catch (JSONException e) {
            // Do nothing
        }

        return null;
    }

    // Only fills the id into the fixed mqdefault thumbnail URL pattern; no request is made, so a
    // URL comes back even for an id that does not exist.
    public static String getVideoThumbnail(String videoId) {
        return String.format("https://i.ytimg.com/vi/%s/mqdefault.jpg", videoId);
    }

    // Returns related video ids for the player from get_video_info's watch_next_response
    // (el=detailpage), without an API key. Ids not yet in Utils.autoplayHistory come first and
    // already-played ones after, at most 50 in all. Returns null on failure or when no
    // related-items section is found.
    public static List<String> getPlayerRelatedVideos(String currentId) {
        ANResponse response = AndroidNetworking.get("https://m.youtube.com/get_video_info")
                .addQueryParameter("video_id", currentId)
                .addQueryParameter("hl", "en")
                .addQueryParameter("html5", "0")
                .addQueryParameter("el", "detailpage")
                .setPriority(Priority.HIGH)
                .build().executeForString();
        if (response.isSuccess()) {
            // responseFromQuery pulls the named field out of the response; a null here ends the
            // method with null.
            String playerResponse = Program.responseFromQuery((String) response.getResult(), "watch_next_response");
            if (playerResponse == null)
                return null;

            try {
                JSONObject videoInfoJSON = new JSONObject(playerResponse);
                // Walks contents → singleColumnWatchNextResults → results → results → contents; a
                // missing step anywhere ends in null rather than an exception.
                if (videoInfoJSON.has("contents")) {
                    JSONObject contents = videoInfoJSON.getJSONObject("contents");
                    if (contents.has("singleColumnWatchNextResults")) {
                        JSONObject singleColumnWatchNextResults = contents.getJSONObject("singleColumnWatchNextResults");
                        if (singleColumnWatchNextResults.has("results")) {
                            JSONObject results = singleColumnWatchNextResults.getJSONObject("results");
                            if (results.has("results")) {
                                JSONObject innerResults = results.getJSONObject("results");
                                if (innerResults.has("contents")) {
                                    JSONArray vertical = innerResults.getJSONArray("contents");
                                    for (int i = 0; i < vertical.length(); i++) {
                                        JSONObject verticalItem = vertical.getJSONObject(i);
                                        if (verticalItem.has("itemSectionRenderer")) {
                                            JSONObject itemSectionRenderer = verticalItem.getJSONObject("itemSectionRenderer");
                                            // Only the first section whose sectionIdentifier is
                                            // "related-items" (compared without case) and that has
                                            // contents is used; the method returns from inside it.
                                            if (itemSectionRenderer.has("sectionIdentifier") && itemSectionRenderer.getString("sectionIdentifier").equalsIgnoreCase("related-items") && itemSectionRenderer.has("contents")) {
                                                JSONArray watchNextContentsArray = itemSectionRenderer.getJSONArray("contents");
                                                List<String> relatedItems = new ArrayList<>();
                                                List<String> relatedHistory = new ArrayList<>();

                                                // Records the current video as played before
                                                // sorting, so if it appears in its own related list
                                                // it lands in the played group at the end.
                                                if (!Utils.autoplayHistory.contains(currentId))
                                                    Utils.autoplayHistory.add(currentId);

                                                int itemCount = 0;
                                                for (int j = 0; j < watchNextContentsArray.length(); j++) {
                                                    JSONObject contentItem = watchNextContentsArray.getJSONObject(j);
                                                    if (contentItem.has("compactVideoRenderer")) {
                                                        JSONObject compactVideoRenderer = contentItem.getJSONObject("compactVideoRenderer");

                                                        String videoId = null;
                                                        if (compactVideoRenderer.has("videoId"))
                                                            videoId = compactVideoRenderer.getString("videoId");

                                                        // Checking both lists drops repeated ids in the
                                                        // response, so each id appears once in the result.
                                                        if (videoId != null && !relatedItems.contains(videoId) && !relatedHistory.contains(videoId)) {
                                                            if (Utils.autoplayHistory.contains(videoId))
                                                                relatedHistory.add(videoId);
                                                            else
                                                                relatedItems.add(videoId);

                                                            // itemCount counts ids added to either list, so the
                                                            // result holds at most 50 ids; for example, 40 new
                                                            // and 10 played ids stop the scan at the 50th.
                                                            itemCount++;
                                                            if (itemCount == 50)
                                                                break;
                                                        }
                                                    }
                                                }
                                                // Played ids go last: new [a,b] plus played [c]
                                                // gives [a,b,c].
                                                relatedItems.addAll(relatedHistory);
                                                return relatedItems;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Do nothing
            }
        }

        return null;
    }

    // Retry counter for getPlaylistDetails.
    private static int getPlaylistDetailsCount = 0;

    // Batch lookup of contentDetails for playlists, with the ids joined by commas and the standard
    // key retry; returns the JSON or null.
    public static JSONObject getPlaylistDetails(Object[] playlistIds) {
        ANResponse response = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/playlists")
                .addQueryParameter("part", "contentDetails")
                .addQueryParameter("id", TextUtils.join(",", playlistIds))
                .addQueryParameter("key", Utils.apiKey)
                .setPriority(Priority.HIGH)
                .build().executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject playlistDetails = (JSONObject) response.getResult();
            if (playlistDetails != null && playlistDetails.has("items")) {
                getPlaylistDetailsCount = 0;
                return playlistDetails;
            }
        }

        if (getPlaylistDetailsCount < Utils.maxKeyTries) {
            getPlaylistDetailsCount++;

            if (!Utils.apiKeys.isEmpty()) {
                int randKey = Program.getRandYTKeyIdx();
                Utils.apiKey = Utils.apiKeys.get(randKey);
            }

            return getPlaylistDetails(playlistIds);
        }

        getPlaylistDetailsCount = 0;
        try {
            Program.readConfig(null);
        } catch (JSONException e) {
            // Do nothing
        }

        return null;
    }

    // Gets {title, thumbnail url} for a playlist from the keyless oEmbed endpoint. It falls back
    // to getPlaylistInfoOther (Data API) if the request fails or parsing throws a JSONException;
    // missing fields leave null slots.
    public static String[] getPlaylistInfo(String playlistId) {
        ANResponse response = AndroidNetworking.get("https://www.youtube.com/oembed")
                .addQueryParameter("url", "https://www.youtube.com/playlist?list=" + playlistId)
                .addQueryParameter("format", "json")
                .setPriority(Priority.HIGH)
                .build().executeForJSONObject();
        if (response.isSuccess()) {
            try {
                JSONObject playlistInfo = (JSONObject) response.getResult();

                String[] playlistDetails = new String[2];
                if (playlistInfo.has("title"))
                    playlistDetails[0] = StringEscapeUtils.unescapeXml(playlistInfo.getString("title"));

                if (playlistInfo.has("thumbnail_url")) {
                    playlistDetails[1] = playlistInfo.getString("thumbnail_url");
                    // Swaps the hqdefault image name for mqdefault, the size that
                    // getVideoThumbnail also uses; a URL without "/hqdefault.jpg" is kept as it
                    // is.
                    playlistDetails[1] = playlistDetails[1].replace("/hqdefault.jpg", "/mqdefault.jpg");
                }

                return playlistDetails;
            } catch (JSONException e) {
                // Do nothing
            }
        }

        return getPlaylistInfoOther(playlistId);
    }

    // Data API fallback: reads the playlist snippet and fills {title, medium thumbnail} the same
    // way getChannelInformation does for channels, with later items winning and null slots for
    // missing fields.
    private static String[] getPlaylistInfoOther(String playlistId) {
        JSONObject playlistInfo = getPlaylistInfoAPI(playlistId);
        if (playlistInfo != null) {
            try {
                String[] playlistDetails = new String[2];
                JSONArray playlistItems = playlistInfo.getJSONArray("items");
                for (int i = 0; i < playlistItems.length(); i++) {
                    JSONObject playlistItem = playlistItems.getJSONObject(i);
                    if (playlistItem.has("snippet")) {
                        JSONObject snippet = playlistItem.getJSONObject("snippet");
                        if (snippet.has("title")) {
                            playlistDetails[0] = snippet.getString("title");
                            playlistDetails[0] = StringEscapeUtils.unescapeXml(playlistDetails[0]);
                        }

                        if (snippet.has("thumbnails")) {
                            JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                            if (thumbnails.has("medium")) {
                                JSONObject medium = thumbnails.getJSONObject("medium");
                                if (medium.has("url"))
                                    playlistDetails[1] = medium.getString("url");
                            }
                        }
                    }
                }
                return playlistDetails;
            } catch (JSONException e) {
                // Do nothing
            }
        }

        return null;
    }

    // Retry counter for getPlaylistInfoAPI.
    private static int getPlaylistInfoCount = 0;

    // Looks up a single playlist's snippet with the standard key retry; returns the JSON or null.
    private static JSONObject getPlaylistInfoAPI(String playlistId) {
        ANResponse response = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/playlists")
                .addQueryParameter("part", "snippet")
                .addQueryParameter("id", playlistId)
                .addQueryParameter("key", Utils.apiKey)
                .setPriority(Priority.HIGH)
                .build().executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject playlistInfo = (JSONObject) response.getResult();
            if (playlistInfo != null && playlistInfo.has("items")) {
                getPlaylistInfoCount = 0;
                return playlistInfo;
            }
        }

        if (getPlaylistInfoCount < Utils.maxKeyTries) {
            getPlaylistInfoCount++;

            if (!Utils.apiKeys.isEmpty()) {
                int randKey = Program.getRandYTKeyIdx();
                Utils.apiKey = Utils.apiKeys.get(randKey);
            }

            return getPlaylistInfoAPI(playlistId);
        }

        getPlaylistInfoCount = 0;
        try {
            Program.readConfig(null);
        } catch (JSONException e) {
            // Do nothing
        }

        return null;
    }

    // Retry counter for getChannelDetails.
    private static int getChannelDetailsCount = 0;

    // Batch lookup of channel statistics, with the ids joined by commas and the standard key
    // retry.
    public static JSONObject getChannelDetails(Object[] channelIds) {
        ANResponse response = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/channels")
                .addQueryParameter("part", "statistics")
                .addQueryParameter("id", TextUtils.join(",", channelIds))
                .addQueryParameter("key", Utils.apiKey)
                .setPriority(Priority.HIGH)
                .build().executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject channelDetails = (JSONObject) response.getResult();
            if (channelDetails != null && channelDetails.has("items")) {
                getChannelDetailsCount = 0;
                return channelDetails;
            }
        }

        if (getChannelDetailsCount < Utils.maxKeyTries) {
            getChannelDetailsCount++;

            if (!Utils.apiKeys.isEmpty()) {
                int randKey = Program.getRandYTKeyIdx();
                Utils.apiKey = Utils.apiKeys.get(randKey);
            }

            return getChannelDetails(channelIds);
        }

        getChannelDetailsCount = 0;
        try {
            Program.readConfig(null);
        } catch (JSONException e) {
            // Do nothing
        }

        return null;
    }

    // Retry counter for getChannelInfo.
    private static int getChannelInfoCount = 0;

    // Looks up a single channel's snippet with the standard key retry; getChannelInformation
    // parses the result.
    public static JSONObject getChannelInfo(String channelId) {
        ANResponse response = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/channels")
                .addQueryParameter("part", "snippet")
                .addQueryParameter("id", channelId)
                .addQueryParameter("key", Utils.apiKey)
                .setPriority(Priority.HIGH)
                .build().executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject channelInfo = (JSONObject) response.getResult();
            if (channelInfo != null && channelInfo.has("items")) {
                getChannelInfoCount = 0;
                return channelInfo;
            }
        }

        if (getChannelInfoCount < Utils.maxKeyTries) {
            getChannelInfoCount++;

            if (!Utils.apiKeys.isEmpty()) {
                int randKey = Program.getRandYTKeyIdx();
                Utils.apiKey = Utils.apiKeys.get(randKey);
            }

            return getChannelInfo(channelId);
        }

        getChannelInfoCount = 0;
        try {
            Program.readConfig(null);
        } catch (JSONException e) {
            // Do nothing
        }

        return null;
    }

    // Resolves a username to a channel id by reading that user's public feed and taking the text
    // of the first yt:channelId element. Any exception while parsing falls through to
    // getChannelIdOther, which asks the Data API. That includes a feed without such an element,
    // because item(0) is then null.
    public static String getChannelId(String username) {
        ANResponse response = AndroidNetworking.get("https://www.youtube.com/feeds/videos.xml")
                .addQueryParameter("user", username)
                .addHeaders("Content-Type", "text/xml")
                .setPriority(Priority.HIGH)
                .build().executeForString();
        if (response.isSuccess()) {
            String xml = (String) response.getResult();
            if (xml != null) {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        // Refuse DTDs so the fetched feed can't pull in external entities
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                        // Parser doesn't support the feature
                    }
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(new ByteArrayInputStream(xml.getBytes()));
                    // normalize merges adjacent text nodes in the parsed tree before the element
                    // is read.
                    doc.getDocumentElement().normalize();
                    // The factory is left at its default of not namespace-aware, so the qualified
                    // name "yt:channelId" is matched literally as written.
                    return doc.getElementsByTagName("yt:channelId").item(0).getTextContent();
                }
                catch (Exception e) {
                    // Do nothing
                }
            }
        }

        return getChannelIdOther(username);
    }

    // Returns the "id" of the first item that has one in the forUsername lookup, or null if no
    // item has it, the request gave up or the JSON was malformed.
    private static String getChannelIdOther(String username) {
        JSONObject channelIdInfo = getChannelIdAPI(username);
        if (channelIdInfo != null) {
            try {
                JSONArray channelIdItems = channelIdInfo.getJSONArray("items");
                for (int i = 0; i < channelIdItems.length(); i++) {
                    JSONObject channelInfoItem = channelIdItems.getJSONObject(i);
                    if (channelInfoItem.has("id"))
                        return channelInfoItem.getString("id");
                }
            } catch (JSONException e) {
                // Do nothing
            }
        }

        return null;
    }

    // Retry counter for getChannelIdAPI.
    private static int getChannelIdCount = 0;

    // Asks the channels endpoint for only the id of the channel with this username, using the
    // standard key retry.
    private static JSONObject getChannelIdAPI(String username) {
        ANResponse response = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/channels")
                .addQueryParameter("part", "id")
                .addQueryParameter("forUsername", username)
                .addQueryParameter("key", Utils.apiKey)
                .setPriority(Priority.HIGH)
                .build().executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject channelId = (JSONObject) response.getResult();
            if (channelId != null && channelId.has("items")) {
                getChannelIdCount = 0;
                return channelId;
            }
        }

        if (getChannelIdCount < Utils.maxKeyTries) {
            getChannelIdCount++;

            if (!Utils.apiKeys.isEmpty()) {
                int randKey = Program.getRandYTKeyIdx();
                Utils.apiKey = Utils.apiKeys.get(randKey);
            }

            return getChannelIdAPI(username);
        }

        getChannelIdCount = 0;
        try {
            Program.readConfig(null);
        } catch (JSONException e) {
            // Do nothing
        }

        return null;
    }

    // Retry counter for getRelatedVideos.
    private static int getRelatedVideosCount = 0;

    // Searches up to 50 videos related to videoId, ordered by relevance, with the standard key
    // retry. Only fetchRelatedVideos calls it, from its worker thread.
    private static JSONObject getRelatedVideos(String videoId) {
        ANResponse response = AndroidNetworking.get("https://www.googleapis.com/youtube/v3/search")
                .addQueryParameter("part", "snippet")
                .addQueryParameter("relatedToVideoId", videoId)
                .addQueryParameter("type", "video")
                .addQueryParameter("maxResults", "50")
                .addQueryParameter("safeSearch", "none")
                .addQueryParameter("order", "relevance")
                .addQueryParameter("key", Utils.apiKey)
                .setPriority(Priority.HIGH)
                .build().executeForJSONObject();
        if (response.isSuccess()) {
            JSONObject videos = (JSONObject) response.getResult();
            if (videos != null && videos.has("items")) {
                getRelatedVideosCount = 0;
                return videos;
            }
        }

        if (getRelatedVideosCount < Utils.maxKeyTries) {
            getRelatedVideosCount++;

            if (!Utils.apiKeys.isEmpty()) {
                int randKey = Program.getRandYTKeyIdx();
                Utils.apiKey = Utils.apiKeys.get(randKey);
            }

            return getRelatedVideos(videoId);
        }

        getRelatedVideosCount = 0;
        try {
            Program.readConfig(null);
        } catch (JSONException e) {
            // Do nothing
        }

        return null;
    }

    // Set true by fetchRelatedVideos before its worker starts and false when the worker ends.
    // volatile makes the change visible to other threads without locking.
    public static volatile boolean fetchingRelated = false;

    // Builds the autoplay queue for videoId in two Data API steps on a new thread. A related
    // search gives ids, titles and thumbnails, then one batch videos lookup adds duration, quality
    // and counts. Items still without a duration are dropped. The rest go to
    // activity.clearAddDetailList, the first becomes Utils.nextYTVideo, and the next button is
    // shown. The method returns at once; fetchingRelated shows when the work is done.
    public static void fetchRelatedVideos(MainActivity activity, String videoId, String musicCategoryId) {
        List<String> relatedItems = new ArrayList<>();
        List<String> relatedItemsHistory = new ArrayList<>();
        Map<String, YouTubeMedia> youTubeMediaMap = new HashMap<>();

        // The loading indicator is only switched on when the player is fullscreen, but the worker
        // switches it off unconditionally when it ends.
        activity.runOnUiThread(() -> {
            if (activity.isPlayerFullscreen())
                activity.helperUtility.showDetailLoading(true);
        });

        // Set on the caller's thread before the worker starts, so a check right after this method
        // returns already sees true.
        fetchingRelated = true;
        // Marks the current video as played, so it sorts into the played group if it comes back as
        // related.
        if (!Utils.autoplayHistory.contains(videoId))
            Utils.autoplayHistory.add(videoId);

        new Thread(() -> {
            // Blocks this worker thread through the key retries; a null result skips straight to
            // clearing the loading state.
            JSONObject relatedVideos = getRelatedVideos(videoId);
            if (relatedVideos != null) {
                try {
                    JSONArray relatedItemsJSON = relatedVideos.getJSONArray("items");
                    for (int k = 0; k < relatedItemsJSON.length(); k++) {
                        JSONObject relatedItemInfo = relatedItemsJSON.getJSONObject(k);

                        String itemId = null;
                        if (relatedItemInfo.has("id")) {
                            JSONObject id = relatedItemInfo.getJSONObject("id");
                            if (id.has("videoId"))
                                itemId = id.getString("videoId");
                        }

                        // Items without id.videoId are skipped.
                        if (itemId == null)
                            continue;

                        String title;
                        String description;
                        String channelTitle;
                        String date;
                        String thumbnail160 = null;
                        String thumbnail320 = null;

                        if (relatedItemInfo.has("snippet")) {
                            JSONObject snippet = relatedItemInfo.getJSONObject("snippet");
                            // The same filters as getVideoInformation: any liveBroadcastContent
                            // other than "none" and a missing title or snippet drop the item.
                            if (snippet.has("liveBroadcastContent") && !snippet.getString("liveBroadcastContent").equals("none"))
                                continue;

                            if (snippet.has("title"))
                                title = StringEscapeUtils.unescapeXml(snippet.getString("title"));
                            else
                                continue;

                            description = null;
                            if (snippet.has("description"))
                                description = snippet.getString("description");

                            channelTitle = null;
                            if (snippet.has("channelTitle"))
                                channelTitle = snippet.getString("channelTitle");

                            date = null;
                            if (snippet.has("publishedAt"))
                                date = snippet.getString("publishedAt");

                            // The same thumbnail choice as getVideoInformation: medium for the
                            // small one, then maxres, standard or high for the large one, with the
                            // fallbacks below.
                            if (snippet.has("thumbnails")) {
                                JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                                thumbnail160 = null;
                                if (thumbnails.has("medium")) {
                                    JSONObject medium = thumbnails.getJSONObject("medium");
                                    if (medium.has("url"))
                                        thumbnail160 = medium.getString("url");
                                }

                                if (thumbnails.has("maxres")) {
                                    JSONObject maxres = thumbnails.getJSONObject("maxres");
                                    thumbnail320 = null;
                                    if (maxres.has("url"))
                                        thumbnail320 = maxres.getString("url");
                                } else if (thumbnails.has("standard")) {
                                    JSONObject standard = thumbnails.getJSONObject("standard");
                                    thumbnail320 = null;
                                    if (standard.has("url"))
                                        thumbnail320 = standard.getString("url");
                                } else if (thumbnails.has("high")) {
                                    JSONObject high = thumbnails.getJSONObject("high");
                                    thumbnail320 = null;
                                    if (high.has("url"))
                                        thumbnail320 = high.getString("url");
                                }
                            }

                            if (thumbnail160 == null)
                                thumbnail160 = getVideoThumbnail(itemId);

                            if (thumbnail320 == null)
                                thumbnail320 = thumbnail160;

                        } else
                            continue;

                        // A repeated id in the search results is ignored, so its first occurrence
                        // decides title and thumbnails. New ids go to relatedItems, and ids
                        // already in Utils.autoplayHistory go to relatedItemsHistory.
                        if (!relatedItems.contains(itemId) && !relatedItemsHistory.contains(itemId)) {
                            if (Utils.autoplayHistory.contains(itemId))
                                relatedItemsHistory.add(itemId);
                            else
                                relatedItems.add(itemId);

                            // This constructor leaves out duration, quality, category and counts.
                            // They are filled in by the second request, and an item whose duration
                            // is still null at the end is dropped.
                            youTubeMediaMap.put(itemId, new YouTubeMedia(itemId, "youtube#video", title, channelTitle, description, date, thumbnail160, thumbnail320));
                        }
                    }

                    // Final queue order is unplayed ids first and played ones last, so [a,b] and
                    // [c] become [a,b,c].
                    relatedItems.addAll(relatedItemsHistory);
                    // With no candidates the details request is skipped, and the empty list leads
                    // to Utils.nextYTVideo = null below.
                    if (relatedItems.size() > 0) {
                        JSONObject vidDetails;
                        // snippet is only requested when musicCategoryId is "10"; then categoryId
                        // is known and the loop below skips any item with another category.
                        // Otherwise there is no category filter and categoryId stays null.
                        if ("10".equals(musicCategoryId))
                            vidDetails = getVideoDetails(relatedItems.toArray(), "snippet,contentDetails,statistics");
                        else
                            vidDetails = getVideoDetails(relatedItems.toArray(), "contentDetails,statistics");

                        if (vidDetails != null && vidDetails.has("items")) {
                            JSONArray vidDetailsItems = vidDetails.getJSONArray("items");
                            for (int j = 0; j < vidDetailsItems.length(); j++) {
                                JSONObject vidDetailsItem = vidDetailsItems.getJSONObject(j);

                                String itemId = null;
                                if (vidDetailsItem.has("id"))
                                    itemId = vidDetailsItem.getString("id");

                                if (itemId == null)
                                    continue;

                                String categoryId = null;
                                if (vidDetailsItem.has("snippet")) {
                                    JSONObject snippet = vidDetailsItem.getJSONObject("snippet");
                                    if (snippet.has("categoryId")) {
                                        categoryId = snippet.getString("categoryId");
                                        // A skipped item keeps its null duration and is dropped in
                                        // the final pass; that is how the category filter takes
                                        // effect.
                                        if (!"10".equals(categoryId))
                                            continue;
                                    }
                                }

                                String duration;
                                String quality;
                                if (vidDetailsItem.has("contentDetails")) {
                                    JSONObject contentDetails = vidDetailsItem.getJSONObject("contentDetails");
                                    if (contentDetails.has("regionRestriction")) {
                                        JSONObject regionRestriction = contentDetails.getJSONObject("regionRestriction");
                                        // Items blocked in Utils.ipRegionCode are skipped the same
                                        // way, which also keeps them out of the final list.
                                        if (regionRestriction.has("blocked")) {
                                            boolean blocked = false;
                                            JSONArray blockedCountries = regionRestriction.getJSONArray("blocked");
                                            for (int b = 0; b < blockedCountries.length(); b++) {
                                                String regionCode = blockedCountries.getString(b);
                                                if (regionCode.equalsIgnoreCase(Utils.ipRegionCode)) {
                                                    blocked = true;
                                                    break;
                                                }
                                            }

                                            if (blocked)
                                                continue;
                                        }
                                    }

                                    duration = null;
                                    if (contentDetails.has("duration")) {
                                        String durationISO = contentDetails.getString("duration");
                                        // Zero-length items skip here and are dropped later for
                                        // lack of a duration.
                                        if (durationISO.equalsIgnoreCase("PT0S"))
                                            continue;

                                        duration = Utils.convertDuration(durationISO);
                                    }

                                    quality = null;
                                    if (contentDetails.has("definition"))
                                        quality = contentDetails.getString("definition");
                                } else {
                                    duration = null;
                                    quality = null;
                                }

                                String views;
                                String likes;
                                String dislikes;
                                if (vidDetailsItem.has("statistics")) {
                                    JSONObject statistics = vidDetailsItem.getJSONObject("statistics");
                                    views = null;
                                    if (statistics.has("viewCount"))
                                        views = Utils.converCount(statistics.getString("viewCount"));

                                    likes = null;
                                    if (statistics.has("likeCount"))
                                        likes = Utils.converCount(statistics.getString("likeCount"));

                                    dislikes = null;
                                    if (statistics.has("dislikeCount"))
                                        dislikes = Utils.converCount(statistics.getString("dislikeCount"));
                                } else {
                                    views = null;
                                    likes = null;
                                    dislikes = null;
                                }

                                // The map entry is changed in place and the put stores the same
                                // object again. Details for ids not in the map are ignored.
                                YouTubeMedia youTubeMedia = youTubeMediaMap.get(itemId);
                                if (youTubeMedia != null) {
                                    youTubeMedia.categoryId = categoryId;
                                    youTubeMedia.duration = duration;
                                    youTubeMedia.quality = quality;
                                    youTubeMedia.views = views;
                                    youTubeMedia.likes = likes;
                                    youTubeMedia.dislikes = dislikes;

                                    youTubeMediaMap.put(itemId, youTubeMedia);
                                }
                            }
                        }
                    }

                    // Walks relatedItems to keep the unplayed-then-played order. For example,
                    // [a,b,c] where b was blocked gives [a,c], and a becomes Utils.nextYTVideo.
                    List<YouTubeMedia> youTubeMediaList = new ArrayList<>();
                    for (String id : relatedItems) {
                        if (youTubeMediaMap.containsKey(id)) {
                            YouTubeMedia youTubeMedia = youTubeMediaMap.get(id);
                            if (youTubeMedia != null && youTubeMedia.duration != null)
                                youTubeMediaList.add(youTubeMedia);
                        }
                    }

                    // An empty result clears Utils.nextYTVideo and leaves the activity's list and
                    // next button untouched.
                    if (youTubeMediaList.isEmpty())
                        Utils.nextYTVideo = null;
                    else {
                        Utils.nextYTVideo = youTubeMediaList.get(0);
                        activity.clearAddDetailList(youTubeMediaList);
                        activity.showNextButton(true);
                    }
                } catch (JSONException e) {
                    // Do nothing
                }
            }

            // Runs whether or not a list was found, and also after a JSON failure, since the
            // JSONException is caught inside. It clears the loading state and the fetchingRelated
            // flag.
            activity.helperUtility.showDetailLoading(false);
            fetchingRelated = false;
        }).start();
    }

}
