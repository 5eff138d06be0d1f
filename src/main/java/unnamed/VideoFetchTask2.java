/*
 * Loads one page of video results for a query on a worker thread. It reads the cached candidate
 * ids for the page and fetches details for the ids that CacheChecker.filterMissing returns. Each
 * usable item of the reply becomes a VideoItem appended to the caller's results list. It then
 * posts either a UiActionTask with the merged list or an ErrorToast through
 * pm.activity.runOnUiThread. requestId is checked against AppGlobals.requestCounter at the start
 * and again before fetched data is used, so results for an older request are not shown.
 * AppGlobals.filteredIds is shared across runs, activeIndex is written on failure, and
 * pm.videoLoading is cleared on the stale exit and at the end.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoFetchTask2 implements Runnable {

   public final PlaybackManager owner;
   public final int            requestId;
   public final String         query;
   public final int            page;
   public final ArrayList     results;

   public VideoFetchTask2(PlaybackManager pm, int requestId, String query, int page, ArrayList results) {
      this.owner = pm;
      this.requestId = requestId;
      this.query = query;
      this.page = page;
      this.results = results;
   }

   @Override
   public final void run() {
      PlaybackManager pm = this.owner;
      boolean rendered = false;

      // Bail if stale
      if (this.requestId != AppGlobals.requestCounter.get()) {
         pm.videoLoading = false;
         return;
      }

      // Read the candidate video IDs for this page
      List videoIds = QueueUtil.readCache(this.page, this.query, true);

      // Code 7 is posted when there are no cached ids or activeIndex is -1, but the run does not
      // return; if cached ids exist it still goes on to fetch them.
      if (videoIds == null || AppGlobals.activeIndex == -1) {
         pm.activity.runOnUiThread(new ErrorToast(pm, (byte) 7));
      }

      if (videoIds != null && !videoIds.isEmpty()) {
         // Filter the IDs and fetch their details
         ArrayList newIds = CacheChecker.filterMissing(videoIds);
         JSONObject videosJson;

         // With nothing new to fetch, no network call is made; the empty items array lets parsing
         // run zero times while the merge below still happens.
         if (newIds.isEmpty()) {
            videosJson = new JSONObject();
            try { videosJson.put("items", new JSONArray()); } catch (JSONException e) {}
         } else {
            videosJson = YoutubeApi.videoDetails("snippet,contentDetails,statistics", newIds.toArray());
         }

         // A null reply counts as a failed fetch only while the request is current: activeIndex
         // takes this page, and rendered stops the final code 1 toast. If the request went stale,
         // neither this block nor the parse block runs, and the run ends with code 1.
         if (videosJson == null && this.requestId == AppGlobals.requestCounter.get()) {
            AppGlobals.activeIndex = this.page;
            rendered = true;
            pm.activity.runOnUiThread(new ErrorToast(pm, (byte) 8));
         }

         // Parse video entries and build VideoItems
         if (videosJson != null && this.requestId == AppGlobals.requestCounter.get()) {
            // Size before this run's additions, used by the catch block to roll them back.
            int startSize = this.results.size();
            try {
               JSONArray items = videosJson.getJSONArray("items");
               ArrayList converted = this.results;

               for (int i = 0; i < items.length(); i++) {
                  JSONObject item = items.getJSONObject(i);

                  // Get video ID
                  String videoId = null;
                  if (item.has("id")) videoId = item.getString("id");
                  if (videoId == null) continue;

                  // Deduplicate
                  ArrayList filteredIds = AppGlobals.filteredIds;
                  // filteredIds is global, so an id already seen in any earlier run, or earlier in
                  // this reply, is skipped. The id is recorded before the remaining checks, so an
                  // item later dropped for a missing snippet or title, live status, a block or
                  // zero duration stays recorded.
                  if (filteredIds.contains(videoId)) continue;
                  filteredIds.add(videoId);

                  // Parse snippet data
                  if (!item.has("snippet")) continue;
                  JSONObject snippet = item.getJSONObject("snippet");

                  // Skip live/upcoming
                  if (snippet.has("liveBroadcastContent") &&
                      !snippet.getString("liveBroadcastContent").equals("none")) {
                     continue;
                  }

                  String title = snippet.has("title") ? HtmlUtils.stripHtml(snippet.getString("title")) : null;
                  if (title == null) continue;

                  String description = snippet.has("description") ? snippet.getString("description") : null;
                  String categoryId = snippet.has("categoryId") ? snippet.getString("categoryId") : null;
                  String channelId = snippet.has("channelId") ? snippet.getString("channelId") : null;
                  String channelTitle = snippet.has("channelTitle") ? snippet.getString("channelTitle") : null;
                  String publishedAt = snippet.has("publishedAt") ? snippet.getString("publishedAt") : null;

                  // Extract thumbnail URLs
                  String mediumThumb = null;
                  String bestThumb = null;
                  if (snippet.has("thumbnails")) {
                     JSONObject thumbs = snippet.getJSONObject("thumbnails");
                     if (thumbs.has("medium")) {
                        JSONObject medium = thumbs.getJSONObject("medium");
                        if (medium.has("url")) mediumThumb = medium.getString("url");
                     }
                     // Prefer highest resolution: maxres > standard > high > medium
                     if (thumbs.has("maxres")) {
                        JSONObject maxres = thumbs.getJSONObject("maxres");
                        if (maxres.has("url")) bestThumb = maxres.getString("url");
                     } else if (thumbs.has("standard")) {
                        JSONObject standard = thumbs.getJSONObject("standard");
                        if (standard.has("url")) bestThumb = standard.getString("url");
                     } else if (thumbs.has("high")) {
                        JSONObject high = thumbs.getJSONObject("high");
                        if (high.has("url")) bestThumb = high.getString("url");
                     } else {
                        bestThumb = mediumThumb;
                     }
                  }
                  if (mediumThumb == null) mediumThumb = YoutubeApi.thumbnailUrl(videoId);
                  // Tiers are chosen by key alone: if maxres exists without a url, bestThumb is
                  // still null here and becomes mediumThumb, even when high has a url.
                  if (bestThumb == null) bestThumb = mediumThumb;

                  // Parse content details (region restriction, duration, quality)
                  String duration = null;
                  String quality = null;
                  if (item.has("contentDetails")) {
                     JSONObject contentDetails = item.getJSONObject("contentDetails");

                     // Check region blocking
                     if (contentDetails.has("regionRestriction")) {
                        JSONObject regionRestriction = contentDetails.getJSONObject("regionRestriction");
                        if (regionRestriction.has("blocked")) {
                           JSONArray blocked = regionRestriction.getJSONArray("blocked");
                           boolean spatialWorkaround = false;
                           for (int j = 0; j < blocked.length(); j++) {
                              // A video is dropped when its blocked-region list contains
                              // countryCode, compared case-insensitively.
                              if (blocked.getString(j).equalsIgnoreCase(AppGlobals.countryCode)) {
                                 spatialWorkaround = true;
                                 break;
                              }
                           }
                           // A continue inside the inner loop would only advance j, so the flag
                           // carries the match out to skip the whole item.
                           if (spatialWorkaround) continue; // Skip blocked video
                        }
                     }

                     if (contentDetails.has("duration")) {
                        String durationText = contentDetails.getString("duration");
                        // Zero-length videos are dropped; an item without a duration is kept with
                        // duration null.
                        if (durationText.equalsIgnoreCase("PT0S")) continue; // Skip zero-duration
                        duration = AppGlobals.formatIsoDuration(durationText);
                     }
                     if (contentDetails.has("definition")) {
                        quality = contentDetails.getString("definition");
                     }
                  }

                  // Parse statistics
                  String views = null;
                  String likes = null;
                  String dislikes = null;
                  if (item.has("statistics")) {
                     JSONObject statistics = item.getJSONObject("statistics");
                     // Each count is optional and stays null when absent.
                     if (statistics.has("viewCount")) views = AppGlobals.formatCount(statistics.getString("viewCount"));
                     if (statistics.has("likeCount")) likes = AppGlobals.formatCount(statistics.getString("likeCount"));
                     if (statistics.has("dislikeCount")) dislikes = AppGlobals.formatCount(statistics.getString("dislikeCount"));
                  }

                  // Create VideoItem and add to results
                  VideoItem videoItem = new VideoItem(videoId, title, duration, categoryId, channelId,
                      channelTitle, description, quality, views, publishedAt, mediumThumb, bestThumb,
                      likes, dislikes);
                  // Items go straight into the caller's results list. If a JSONException stops the
                  // loop, the items added by this run are removed again.
                  converted.add(videoItem);
               }

               // Keep only items with thumbnails
               ArrayList filteredVideos = new ArrayList();
               // Scans all of results from index 0, so entries that were in the list before this
               // run are filtered and passed on as well.
               int size = converted.size();
               for (int i = 0; i < size; i++) {
                  VideoItem vi = (VideoItem) converted.get(i);
                  if (vi.thumbnail != null) filteredVideos.add(vi);
               }

               // Merge the parsed videos with the requested IDs
               ArrayList finalVideos = CacheChecker.mergeResults(videoIds, filteredVideos, AppGlobals.filteredIds);

               // Show results on UI thread
               pm.activity.runOnUiThread(new UiActionTask(pm, finalVideos, this.requestId, (byte) 1));

            } catch (JSONException e) {
               // Treat a malformed reply like a failed fetch
               this.results.subList(startSize, this.results.size()).clear();
               AppGlobals.activeIndex = this.page;
               rendered = true;
               pm.activity.runOnUiThread(new ErrorToast(pm, (byte) 8));
            }
         }
      }

      // Reached on every path past the first stale check, so the paywall post and the loading
      // reset happen after both success and failure.
      pm.postPaywall(false);
      pm.videoLoading = false;

      // Posted on every path that gets here except a failed details fetch or a JSON error, including
      // success.
      if (!rendered) {
         pm.activity.runOnUiThread(new ErrorToast(pm, (byte) 1));
      }
   }
}
