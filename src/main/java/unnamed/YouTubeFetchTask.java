/*
 * Runs one of several deferred jobs, chosen by taskType, on whichever thread executes it. Type 0
 * fetches a playlist page, filters and enriches its entries with a second details request, and
 * posts the surviving videos to the UI thread. Types 1 to 4 work on a VideoPlaybackController:
 * they apply fresh stream links, store those links and run a queued action, compare a Sonos zone's
 * track with a link, or report an extraction timeout. Type 5 shows a dialog on a MainActivity, and
 * any other value submits a log event through a DatabaseHolder. Several branches compare requestId
 * with a current counter and quietly drop results from superseded requests.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Runnable carrying up to three arguments; taskType selects the action performed
public final class YouTubeFetchTask implements Runnable {
    /**
     * The values 0 to 5 pick a branch in run, and any other value falls to the default log-event
     * branch.
     */
    public final byte taskType;
    public final Object target;
    /**
     * Serves as a request id for staleness checks in most branches. In case 5 it is the dialog's
     * content resource, and in the default branch it is the delivery attempt count.
     */
    public final int requestId;
    public final Object firstArg;
    public final Object secondArg;

    public YouTubeFetchTask(Object target, int requestId, Object firstArg, Object secondArg, byte taskType) {
        this.taskType = taskType;
        this.target = target;
        this.requestId = requestId;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    /**
     * Same fields as the first constructor, with the int and first Object parameters swapped, so
     * callers can pass them in either order.
     */
    public YouTubeFetchTask(Object target, Object firstArg, int requestId, Object secondArg, byte taskType) {
        this.taskType = taskType;
        this.target = target;
        this.firstArg = firstArg;
        this.requestId = requestId;
        this.secondArg = secondArg;
    }

    /**
     * Fixes taskType at 3, the branch that compares a zone's current track with a video link.
     */
    public YouTubeFetchTask(VideoPlaybackController target, SonosZone firstArg, String secondArg, int requestId) {
        this.taskType = 3;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        byte b = this.taskType;
        int i = this.requestId;
        Object obj = this.firstArg;
        Object obj2 = this.target;
        Object obj3 = this.secondArg;
        switch (b) {
            case 0:
                PlaybackManager manager = (PlaybackManager) obj2;
                ArrayList pendingVideos = (ArrayList) obj;
                HashMap videoMap = (HashMap) obj3;
                // Saves the page token held in AppGlobals.channelId so it can be restored if the
                // details request fails.
                String saveChannelId = AppGlobals.channelId;
                // Set only when the details request fails for a still-current request. It
                // suppresses the closing toast of type 1.
                boolean[] continuationError = {false};
                // Requests the playlist page that the current token points to. A null response
                // skips all parsing, but the cleanup after the try block still runs.
                JSONObject response = YoutubeApi.playlistPage(AppGlobals.playlistId, AppGlobals.channelId);
                if (response != null) {
                    try {
                        // A request that has been superseded parses nothing and posts no items,
                        // yet still reaches the cleanup below.
                        if (i == AppGlobals.requestCounter.get()) {
                            // The next page token becomes the new cursor. When there is none, the
                            // cursor is cleared and toast type 4 is shown, which marks the last
                            // page.
                            if (response.has("nextPageToken")) {
                                AppGlobals.channelId = response.getString("nextPageToken");
                            } else {
                                AppGlobals.channelId = null;
                                manager.activity.runOnUiThread(new ErrorToast(manager, (byte) 4));
                            }
                            JSONArray itemsArray = response.getJSONArray("items");
                            // An empty page also clears the cursor and shows toast type 5. Both
                            // toasts can fire on the same page.
                            if (itemsArray.length() == 0) {
                                AppGlobals.channelId = null;
                                manager.activity.runOnUiThread(new ErrorToast(manager, (byte) 5));
                            }
                            for (int m = 0; m < itemsArray.length(); ++m) {
                                JSONObject item = itemsArray.getJSONObject(m);
                                if (item.has("snippet")) {
                                    JSONObject snippet = item.getJSONObject("snippet");
                                    // Skips entries whose liveBroadcastContent is anything other
                                    // than "none". Entries without the key are kept.
                                    if (!snippet.has("liveBroadcastContent") || snippet.getString("liveBroadcastContent").equals("none")) {
                                        if (snippet.has("resourceId")) {
                                            JSONObject resourceId = snippet.getJSONObject("resourceId");
                                            String videoId = resourceId.has("videoId") ? resourceId.getString("videoId") : null;
                                            if (videoId != null) {
                                                ArrayList filteredIds = AppGlobals.filteredIds;
                                                // filteredIds holds ids across pages, so a video
                                                // seen on an earlier page is skipped. The id is
                                                // recorded before the title check, so an entry
                                                // without a title is still marked as seen.
                                                if (!filteredIds.contains(videoId)) {
                                                    filteredIds.add(videoId);
                                                    String title = snippet.has("title") ? HtmlUtils.decode(snippet.getString("title")) : null;
                                                    if (title != null) {
                                                        String description = snippet.has("description") ? snippet.getString("description") : null;
                                                        String channelId = snippet.has("channelId") ? snippet.getString("channelId") : null;
                                                        String channelTitle = snippet.has("channelTitle") ? snippet.getString("channelTitle") : null;
                                                        String publishedAt = snippet.has("publishedAt") ? snippet.getString("publishedAt") : null;
                                                        String thumbnailUrl = null;
                                                        String defaultThumbUrl = null;
                                                        // defaultThumbUrl comes from the medium size.
                                                        // thumbnailUrl comes from the first size present
                                                        // among maxres, standard and high, or else from
                                                        // medium.
                                                        if (snippet.has("thumbnails")) {
                                                            JSONObject thumbs = snippet.getJSONObject("thumbnails");
                                                            if (thumbs.has("medium")) {
                                                                JSONObject medium = thumbs.getJSONObject("medium");
                                                                if (medium.has("url")) {
                                                                    defaultThumbUrl = medium.getString("url");
                                                                }
                                                            }
                                                            // A maxres entry without a url leaves thumbnailUrl
                                                            // null instead of falling back to standard; the null
                                                            // is filled in further down.
                                                            if (thumbs.has("maxres")) {
                                                                JSONObject maxres = thumbs.getJSONObject("maxres");
                                                                if (maxres.has("url")) {
                                                                    thumbnailUrl = maxres.getString("url");
                                                                }
                                                            } else if (thumbs.has("standard")) {
                                                                JSONObject standard = thumbs.getJSONObject("standard");
                                                                if (standard.has("url")) {
                                                                    thumbnailUrl = standard.getString("url");
                                                                }
                                                            } else if (thumbs.has("high")) {
                                                                JSONObject high = thumbs.getJSONObject("high");
                                                                if (high.has("url")) {
                                                                    thumbnailUrl = high.getString("url");
                                                                }
                                                            } else {
                                                                thumbnailUrl = defaultThumbUrl;
                                                            }
                                                        }
                                                        // With no medium thumbnail, a URL is built from the
                                                        // video id. thumbnailUrl then falls back to that
                                                        // same default, so both are non-null.
                                                        if (defaultThumbUrl == null) {
                                                            defaultThumbUrl = YoutubeApi.thumbnailUrl(videoId);
                                                        }
                                                        if (thumbnailUrl == null) {
                                                            thumbnailUrl = defaultThumbUrl;
                                                        }
                                                        // pendingVideos keeps the playlist order, which is
                                                        // later used to order the result. videoMap lets the
                                                        // details response find each item by id.
                                                        pendingVideos.add(videoId);
                                                        VideoItem created = new VideoItem(videoId, "youtube#video", title, channelTitle, description, channelId, publishedAt, defaultThumbUrl, thumbnailUrl);
                                                        videoMap.put(videoId, created);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (!pendingVideos.isEmpty()) {
                                // One details request covers every new id on this page.
                                JSONObject detailsResponse = YoutubeApi.videoDetails("contentDetails,statistics", pendingVideos.toArray());
                                // When the details call fails and the request is still current,
                                // the ids are removed from filteredIds and the old token is
                                // restored. The same page can then be retried, and toast type 6
                                // replaces the closing toast.
                                if (detailsResponse == null && i == AppGlobals.requestCounter.get()) {
                                    AppGlobals.filteredIds.removeAll(pendingVideos);
                                    AppGlobals.channelId = saveChannelId;
                                    continuationError[0] = true;
                                    manager.activity.runOnUiThread(new ErrorToast(manager, (byte) 6));
                                }
                                if (detailsResponse != null) {
                                    JSONArray detailsArray = detailsResponse.getJSONArray("items");
                                    outer:
                                    for (int m2 = 0; m2 < detailsArray.length(); ++m2) {
                                        JSONObject detailItem = detailsArray.getJSONObject(m2);
                                        String id = detailItem.has("id") ? detailItem.getString("id") : null;
                                        if (id != null) {
                                            String duration = null;
                                            if (detailItem.has("contentDetails")) {
                                                JSONObject contentDetails = detailItem.getJSONObject("contentDetails");
                                                // A video blocked in the region matching countryCode
                                                // (case-insensitive) is skipped. It keeps a null
                                                // duration and is dropped below.
                                                if (contentDetails.has("regionRestriction") && contentDetails.getJSONObject("regionRestriction").has("blocked")) {
                                                    JSONArray blocked = contentDetails.getJSONObject("regionRestriction").getJSONArray("blocked");
                                                    for (int k = 0; k < blocked.length(); ++k) {
                                                        if (blocked.getString(k).equalsIgnoreCase(AppGlobals.countryCode)) {
                                                            continue outer;
                                                        }
                                                    }
                                                }
                                                if (contentDetails.has("duration")) {
                                                    String rawDuration = contentDetails.getString("duration");
                                                    // A zero duration of "PT0S" skips the item in the
                                                    // same way.
                                                    if (rawDuration.equals("PT0S")) {
                                                        continue;
                                                    }
                                                    duration = AppGlobals.formatIsoDuration(rawDuration);
                                                } else {
                                                    duration = null;
                                                }
                                                if (contentDetails.has("definition")) {
                                                    contentDetails.getString("definition");
                                                }
                                            }
                                            String viewCount = null;
                                            String likeCount = null;
                                            if (detailItem.has("statistics")) {
                                                JSONObject statistics = detailItem.getJSONObject("statistics");
                                                if (statistics.has("viewCount")) {
                                                    viewCount = AppGlobals.formatCount(statistics.getString("viewCount"));
                                                }
                                                if (statistics.has("likeCount")) {
                                                    likeCount = AppGlobals.formatCount(statistics.getString("likeCount"));
                                                }
                                                if (statistics.has("dislikeCount")) {
                                                    AppGlobals.formatCount(statistics.getString("dislikeCount"));
                                                }
                                            }
                                            // Detail entries are matched back to the playlist
                                            // items by id, and ids not found in videoMap are
                                            // ignored.
                                            VideoItem videoItem = (VideoItem) videoMap.get(id);
                                            if (videoItem != null) {
                                                // Overwrites all three fields, so a missing
                                                // statistics block sets viewCount and likeCount to
                                                // null.
                                                videoItem.duration = duration;
                                                videoItem.viewCount = viewCount;
                                                videoItem.likeCount = likeCount;
                                            }
                                        }
                                    }
                                }
                            }
                            // Keeps only items with a non-null duration, in playlist order. For
                            // example, three new ids with one region-blocked and one zero-length
                            // give at most one item.
                            ArrayList validItems = new ArrayList();
                            for (Object idObj : pendingVideos) {
                                String id = (String) idObj;
                                if (videoMap.containsKey(id)) {
                                    VideoItem video = (VideoItem) videoMap.get(id);
                                    if (video != null && video.duration != null) {
                                        validItems.add(video);
                                    }
                                }
                            }
                            // requestId goes with the items so the UI task can make its own
                            // staleness check.
                            manager.activity.runOnUiThread(new UiActionTask(manager, validItems, i, (byte) 1));
                        }
                    } catch (JSONException e) {
                        // ignored
                    }
                }
                // Runs for a null response, a stale request or a JSON failure alike, so the
                // loading state is always reset.
                manager.postPaywall(false);
                manager.playlistLoading = false;
                if (!continuationError[0]) {
                    manager.activity.runOnUiThread(new ErrorToast(manager, (byte) 1));
                }
                break;
            case 1:
                VideoPlaybackController loader = (VideoPlaybackController) obj2;
                VideoItem videoAlone = (VideoItem) obj;
                SonosZone targetZone = (SonosZone) obj3;
                VideoPlayer player = loader.player;
                // Acts only if the controller still treats this request id and video as the
                // current one.
                if (loader.isCurrent(i, videoAlone)) {
                    HashMap freshMap = loader.freshLinks;
                    // The fresh links are taken and cleared, so each set is used by one load at
                    // most.
                    loader.freshLinks = null;
                    StarterActionBarItem vidAlone = null;
                    if (freshMap != null) {
                        loader.streams = freshMap;
                        vidAlone = loader.buildSourceSwitch(videoAlone, true);
                    }
                    // With no usable source switch, the branch only logs and shows the hint.
                    if (vidAlone == null) {
                        ConcurrentHashMap log = AppRegistry.cache;
                        Logger3.debug("Player_video alone: no fresh links, both are loaded again");
                        loader.showHint();
                    } else if (player.isPlaybackActive()) {
                        // While playback is active, the switch is handed to a new background
                        // thread rather than applied here.
                        new Thread(new UiTask2(loader, targetZone, i, videoAlone, vidAlone)).start();
                    } else {
                        // Stores the two panels globally and resets the UI: 8 is View.GONE for the
                        // loading bar and 0 is View.VISIBLE for the play button.
                        AppGlobals.leftPanel = (PanelView) vidAlone.left;
                        AppGlobals.rightPanel = (PanelView) vidAlone.right;
                        loader.resumePosition = vidAlone.position;
                        loader.hintShown = false;
                        loader.loadingBar.setVisibility(8);
                        loader.playButton.setVisibility(0);
                        // Resumes from the left panel's URI at the activity's saved position. A
                        // false return marks the load for a retry.
                        if (!player.resumeFrom(Uri.parse((String) ((PanelView) vidAlone.left).uri), loader.activity.playbackPosition, false)) {
                            loader.needsRetry = true;
                        }
                    }
                }
                break;
            case 2:
                String targetId = (String) obj;
                HashMap links = (HashMap) obj3;
                loader = (VideoPlaybackController) obj2;
                // Links are stored only when both the video id and the active request still match.
                if (targetId.equals(loader.currentId) && i == loader.activeRequest) {
                    // A null token removes every pending callback and message on prepareHandler.
                    loader.prepareHandler.removeCallbacksAndMessages(null);
                    loader.busy = false;
                    loader.freshLinks = links;
                    loader.loadedAt = SystemClock.elapsedRealtime();
                    // pendingAction is cleared before it runs, so it runs only once even if it
                    // queues a new action.
                    Runnable pendingCall = loader.pendingAction;
                    loader.pendingAction = null;
                    if (pendingCall != null) {
                        pendingCall.run();
                    }
                }
                break;
            case 3:
                loader = (VideoPlaybackController) obj2;
                SonosZone zone = (SonosZone) obj;
                String videoLink = (String) obj3;
                String trackUri = zone.getTrackUri();
                boolean different = false;
                // different stays false when the zone reports no track. Otherwise it is true when
                // the track URI lacks the link, so "x?v=abc" and "abc" give false.
                if (trackUri != null && !trackUri.isEmpty()) {
                    different = !trackUri.contains(videoLink);
                }
                loader.activity.runOnUiThread(new ZoneStateUpdate(loader, i, different, (byte) 1));
                break;
            case 4:
                loader = (VideoPlaybackController) obj2;
                videoAlone = (VideoItem) obj3;
                AtomicBoolean cancel = (AtomicBoolean) obj;
                // A timeout reports failure only if the request was not cancelled, is still the
                // newest, the controller is not cancelled, and the same video is still pending.
                if (!cancel.get() && i == loader.requestCounter.get() && !loader.cancelled && videoAlone.equals(AppGlobals.pendingVideo)) {
                    ConcurrentHashMap err = AppRegistry.cache;
                    Logger3.debug(StringFormat.concat(new StringBuilder("Player_extractYouTubeVideo: "), videoAlone.id, " gave no answer in 45 s"));
                    // The message is the localized video error text with " [Error Code 25]"
                    // appended.
                    loader.onExtractFailed(videoAlone, loader.activity.getString(R.string.sonostube_error_video) + " [Error Code 25]");
                }
                break;
            case 5:
                MainActivity activity = (MainActivity) obj2;
                int msg = i;
                SharedPreferences.Editor editor = (SharedPreferences.Editor) obj;
                Intent playIntent = (Intent) obj3;
                MaterialDialogBuilder builder = new MaterialDialogBuilder(activity);
                builder.setTitleFromAppName();
                // requestId is passed here as the message content for the dialog.
                builder.setContent(msg);
                // With these three flags the dialog stays open until one of its buttons is
                // pressed.
                builder.cancelable = false;
                builder.autoDismiss = false;
                builder.cancelOnTouch = false;
                builder.neutralText = activity.getText(R.string.sonostube_not_show_again);
                // The checkbox listener gets the preferences editor, which lets the "don't show
                // again" choice be saved.
                builder.checkListener = new SkipCheckClickListener(editor, activity, (byte) 0);
                builder.setPositiveText(R.string.sonostube_cancel);
                builder.positiveListener = new MainActivityActions(activity, (byte) 7);
                builder.setNegativeText(R.string.sonostube_device_settings);
                // The negative button opens device settings through the given Intent.
                builder.negativeListener = new SettingsAction(activity, playIntent, (byte) 14);
                builder.showDialog();
                break;
            default:
                DatabaseHolder holder = (DatabaseHolder) obj2;
                LogEvent event = (LogEvent) obj;
                int attempt = i;
                Runnable cleanup = (Runnable) obj3;
                TransportDatabase executor = (TransportDatabase) holder.executor;
                try {
                    TransportDatabase database = (TransportDatabase) holder.database;
                    // Posts PrimaryOpTask for the database to the executor before the connectivity
                    // check.
                    executor.post(new PrimaryOpTask(database, (byte) 1));
                    ConnectivityManager connMgr = (ConnectivityManager) holder.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
                    // Without a connected network the event is queued on the executor with the
                    // same attempt count. Otherwise it is submitted at once.
                    if (activeNetwork == null || !activeNetwork.isConnected()) {
                        executor.post(new QueueEventTask(holder, attempt, event));
                    } else {
                        holder.submitEvent(event, attempt);
                    }
                } catch (StorageException e) {
                    ((EventWriter) holder.writer).write(event, attempt + 1, false);
                } finally {
                    // cleanup runs whether submission succeeds, is queued, or fails with a
                    // StorageException, which rewrites the event with attempt plus one.
                    cleanup.run();
                }
                break;
        }
    }
}
