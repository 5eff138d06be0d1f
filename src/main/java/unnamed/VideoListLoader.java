/*
 * Fetches details for the videos in AppGlobals.historyItems and hands the parsed results to a
 * PlaybackHistoryFragment, with taskType choosing which of two jobs run performs. With taskType 0,
 * run sends one YoutubeApi.videoDetails request, turns each usable JSON item into a VideoItem
 * appended to videos, and keeps only the items that have a duration. It then passes that list to
 * runOnUiThread inside a new VideoListLoader with type 1, followed by a TaskDispatcher2 with type
 * 7. With any other type, run appends videos to the owner's historyAdapter items, first clearing
 * them when owner.refreshRequested is set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoListLoader implements Runnable
{
    /**
     * Chooses the branch in run: 0 fetches and parses, any other value delivers videos to the
     * adapter.
     */
    public final byte taskType;
    public final PlaybackHistoryFragment owner;
    /**
     * With type 0 this is the list that parsed VideoItems are appended to; with any other type it
     * holds the items to append to the adapter.
     */
    public final ArrayList videos;

    /**
     * Stores the arguments as given; no work happens until run is called.
     */
    public VideoListLoader(PlaybackHistoryFragment fragment, ArrayList list, byte type)
    {
        taskType = type;
        owner = fragment;
        videos = list;
    }

    @Override
    public final void run()
    {
        // Only the value 0 reaches the fetch branch, so the type 1 used by the fetch branch's
        // follow-up task, like any other non-zero value, lands in default.
        switch (taskType)
        {
            default:
                // Hands the loaded videos to the adapter on the UI thread
                if (owner.isViewReady())
                {
                    // The refresh flag is consumed here, so only the first delivery after a
                    // refresh request replaces the list and later deliveries append to it.
                    if (owner.refreshRequested)
                    {
                        owner.refreshRequested = false;
                        // An ArrayIndexOutOfBoundsException from clear is swallowed, so the addAll
                        // below still runs.
                        try
                        {
                            ((ArrayList)owner.historyAdapter.items).clear();
                        }
                        catch (ArrayIndexOutOfBoundsException e) { }
                    }
                    ((ArrayList)owner.historyAdapter.items).addAll(videos);
                    // Drops the RecyclerView's cached view holders so that views recycled from the
                    // old contents are not reused for the new items.
                    owner.videosRecyclerView.getRecycledViewPool().clear();
                    owner.historyAdapter.notifyDataChanged();
                }
                return;

            case 0:
                // With no history ids, no request is made and no list is delivered, but the
                // TaskDispatcher2 below is still posted.
                if (!AppGlobals.historyItems.isEmpty())
                {
                    // Asks for the snippet, contentDetails and statistics parts of every history
                    // id in one call; the ids are passed as an array from AppGlobals.historyItems.
                    JSONObject jsonobject = YoutubeApi.videoDetails("snippet,contentDetails,statistics", AppGlobals.historyItems.toArray());
                    // A null response skips parsing and delivery; only the TaskDispatcher2 post
                    // follows.
                    if (jsonobject != null)
                        try
                        {
                            JSONArray jsonarray = jsonobject.getJSONArray("items");
                            // This label lets the region check further down abandon the current
                            // video from inside its own nested loop.
                            nextItem:
                            for (int i = 0; i < jsonarray.length(); i++)
                            {
                                JSONObject item = jsonarray.getJSONObject(i);
                                String id;
                                if (item.has("id"))
                                    id = item.getString("id");
                                else
                                    id = null;
                                // An item with no id or no snippet cannot become a VideoItem, so
                                // it is skipped.
                                if (id == null || !item.has("snippet"))
                                    continue;
                                JSONObject snippet = item.getJSONObject("snippet");
                                // Skip live and upcoming broadcasts
                                if (snippet.has("liveBroadcastContent") && !snippet.getString("liveBroadcastContent").equalsIgnoreCase("none"))
                                    continue;
                                String title;
                                if (snippet.has("title"))
                                    title = HtmlUtils.unescape(snippet.getString("title"));
                                else
                                    title = null;
                                // A title is required; items without one are skipped, while every
                                // other snippet field below may be left null.
                                if (title == null)
                                    continue;
                                String description;
                                if (snippet.has("description"))
                                    description = snippet.getString("description");
                                else
                                    description = null;
                                String categoryId;
                                if (snippet.has("categoryId"))
                                    categoryId = snippet.getString("categoryId");
                                else
                                    categoryId = null;
                                String channelId;
                                if (snippet.has("channelId"))
                                    channelId = snippet.getString("channelId");
                                else
                                    channelId = null;
                                String channelTitle;
                                if (snippet.has("channelTitle"))
                                    channelTitle = snippet.getString("channelTitle");
                                else
                                    channelTitle = null;
                                String publishedAt;
                                if (snippet.has("publishedAt"))
                                    publishedAt = snippet.getString("publishedAt");
                                else
                                    publishedAt = null;
                                String mediumThumbnail;
                                String largeThumbnail;
                                // For example, thumbnails with medium url m and high url h but no
                                // maxres or standard gives mediumThumbnail m and largeThumbnail h.
                                if (snippet.has("thumbnails"))
                                {
                                    JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                                    if (thumbnails.has("medium"))
                                    {
                                        JSONObject medium = thumbnails.getJSONObject("medium");
                                        if (medium.has("url"))
                                            mediumThumbnail = medium.getString("url");
                                        else
                                            mediumThumbnail = null;
                                    } else
                                    {
                                        mediumThumbnail = null;
                                    }
                                    // Prefer the largest available thumbnail
                                    if (thumbnails.has("maxres"))
                                    {
                                        JSONObject large = thumbnails.getJSONObject("maxres");
                                        if (large.has("url"))
                                            largeThumbnail = large.getString("url");
                                        else
                                            largeThumbnail = null;
                                    } else
                                    if (thumbnails.has("standard"))
                                    {
                                        JSONObject large = thumbnails.getJSONObject("standard");
                                        if (large.has("url"))
                                            largeThumbnail = large.getString("url");
                                        else
                                            largeThumbnail = null;
                                    } else
                                    if (thumbnails.has("high"))
                                    {
                                        JSONObject large = thumbnails.getJSONObject("high");
                                        if (large.has("url"))
                                            largeThumbnail = large.getString("url");
                                        else
                                            largeThumbnail = null;
                                    } else
                                    {
                                        // With only a medium entry, both the small and the large
                                        // thumbnail get the same url.
                                        largeThumbnail = mediumThumbnail;
                                    }
                                } else
                                {
                                    mediumThumbnail = null;
                                    largeThumbnail = null;
                                }
                                // A missing medium url is rebuilt from the id, so mediumThumbnail
                                // is never null after this line.
                                if (mediumThumbnail == null)
                                    mediumThumbnail = YoutubeApi.thumbnailUrl(id);
                                String thumbnail;
                                // The large url wins whenever one was found; otherwise the medium
                                // url is used for both.
                                if (largeThumbnail != null)
                                    thumbnail = largeThumbnail;
                                else
                                    thumbnail = mediumThumbnail;
                                String duration;
                                String definition;
                                if (item.has("contentDetails"))
                                {
                                    JSONObject contentDetails = item.getJSONObject("contentDetails");
                                    if (contentDetails.has("regionRestriction"))
                                    {
                                        JSONObject regionRestriction = contentDetails.getJSONObject("regionRestriction");
                                        if (regionRestriction.has("blocked"))
                                        {
                                            JSONArray blocked = regionRestriction.getJSONArray("blocked");
                                            // The labelled continue skips the whole video when any
                                            // blocked region equals AppGlobals.countryCode,
                                            // ignoring case; a plain continue would only advance
                                            // this inner loop.
                                            for (int j = 0; j < blocked.length(); j++)
                                                if (blocked.getString(j).equalsIgnoreCase(AppGlobals.countryCode))
                                                    continue nextItem;
                                        }
                                    }
                                    if (contentDetails.has("duration"))
                                    {
                                        String rawDuration = contentDetails.getString("duration");
                                        // A zero-length duration marks the item as unplayable
                                        // here, so it is skipped.
                                        if (rawDuration.equals("PT0S"))
                                            continue;
                                        // The ISO 8601 duration is stored in the form returned by
                                        // AppGlobals.formatIsoDuration, not as the raw string.
                                        duration = AppGlobals.formatIsoDuration(rawDuration);
                                    } else
                                    {
                                        duration = null;
                                    }
                                    if (contentDetails.has("definition"))
                                        definition = contentDetails.getString("definition");
                                    else
                                        definition = null;
                                } else
                                {
                                    // An item without contentDetails is still added but gets a
                                    // null duration, so the filter after the loop removes it.
                                    duration = null;
                                    definition = null;
                                }
                                String viewCount;
                                String likeCount;
                                String dislikeCount;
                                // Each count is passed through AppGlobals.formatCount; any count
                                // the response leaves out stays null.
                                if (item.has("statistics"))
                                {
                                    JSONObject statistics = item.getJSONObject("statistics");
                                    if (statistics.has("viewCount"))
                                        viewCount = AppGlobals.formatCount(statistics.getString("viewCount"));
                                    else
                                        viewCount = null;
                                    if (statistics.has("likeCount"))
                                        likeCount = AppGlobals.formatCount(statistics.getString("likeCount"));
                                    else
                                        likeCount = null;
                                    if (statistics.has("dislikeCount"))
                                        dislikeCount = AppGlobals.formatCount(statistics.getString("dislikeCount"));
                                    else
                                        dislikeCount = null;
                                } else
                                {
                                    viewCount = null;
                                    likeCount = null;
                                    dislikeCount = null;
                                }
                                // The arguments must follow the VideoItem constructor's parameter
                                // order exactly, since most of them are Strings and a swap would
                                // still compile.
                                videos.add(new VideoItem(id, title, duration, categoryId, channelId, channelTitle, description, definition, viewCount, publishedAt, mediumThumbnail, thumbnail, likeCount, dislikeCount));
                            }
                            // Any item whose duration is null is dropped before delivery; this
                            // pass checks everything in videos, including any items it held before
                            // this run.
                            ArrayList arraylist1 = new ArrayList();
                            Iterator iterator = videos.iterator();
                            while (iterator.hasNext())
                            {
                                VideoItem videoitem1 = (VideoItem)iterator.next();
                                if (videoitem1.duration != null)
                                    arraylist1.add(videoitem1);
                            }
                            // Delivery is posted as a type 1 loader so that the adapter is only
                            // changed through runOnUiThread; a JSONException anywhere above skips
                            // this post.
                            owner.activity.runOnUiThread(new VideoListLoader(owner, arraylist1, (byte)1));
                        }
                        catch (JSONException jsonexception) { }
                }
                // Posted on every path through the fetch branch, whether the history was empty,
                // the response was null, parsing failed or delivery was posted. When a list was
                // delivered, it was handed to runOnUiThread first.
                owner.activity.runOnUiThread(new TaskDispatcher2(owner, (byte)7));
                return;
        }
    }
}
