/*
 * Packs many small background and UI-thread jobs into one Runnable: the byte kind picks the job
 * that run() performs, and three untyped Object slots carry that job's inputs. The jobs cover
 * playback (local files, chapters, extraction retries, Sonos transport polling), Sonos discovery
 * and room grouping, YouTube list paging and up-next building, and some player plumbing such as
 * releasing an AudioTrack or registering media metrics. Some jobs chain into another instance: the
 * playlist loaders (kind 7 and the default branch) post a kind 6 or kind 25 instance through
 * runOnUiThread to append what they fetched, and kind 22 posts kind 23. Each job casts its slots
 * to fixed types, so constructor arguments must be given in the order the chosen kind reads them.
 * Much of the shared state lives in static fields of AppGlobals and YoutubeApi.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.media.metrics.LogSessionId;
import android.media.metrics.MediaMetricsManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.dropbox.core.android.AuthActivity;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Player.PlayerService;
import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.R;
import frontier.sonostube.SearchView.MaterialSearchView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only entry point is run(), a switch on kind that either runs a job inline or calls one of
 * the private helpers, each of which casts first, second and third again before it uses them.
 */
public final class BackgroundTask3 implements Runnable {
    // Selects which task run() performs.
    public final byte kind;
    /**
     * first, second and third have no fixed meaning; each job reads them in a set order, and a
     * wrong type or order for the kind shows up only as a ClassCastException when run() executes.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Builds a kind 2 job: run() reads the dispatcher from first, the event from second and the
     * target from third, and it finds the backend through the event's backendName.
     */
    public BackgroundTask3(EventDispatcher dispatcher, LogEvent logEvent, DismissCallback callback, EventTarget target) {
        this.kind = 2;
        this.first = dispatcher;
        this.second = logEvent;
        this.third = target;
    }

    /**
     * General constructor used when posting follow-up jobs; the trailing byte becomes kind, so the
     * three objects must match what that kind casts, for example (fragment, failed flag array,
     * item list) for kinds 6 and 25.
     */
    public BackgroundTask3(Object obj, Object obj2, Object obj3, byte b) {
        this.kind = b;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    /**
     * Builds the kind 19 SSDP search job: the socket goes into first, the stop flag into second
     * and the host consumer into third.
     */
    public BackgroundTask3(SonosChannel discovery, DatagramSocket socket, AtomicBoolean atomicBoolean, Consumer consumer) {
        this.kind = 19;
        this.first = socket;
        this.second = atomicBoolean;
        this.third = consumer;
    }

    /**
     * Starts playback of a local item: it resets shared playback state, clears the controller,
     * stores a fresh load token and hands the real loading to a BackgroundTask4 thread, or shows
     * error code 15 when there is no URI.
     */
    private final void playLocalFile() {
        VideoPlaybackController controller = (VideoPlaybackController) this.first;
        MediaItem mediaItem = (MediaItem) this.second;
        Uri uri = (Uri) this.third;
        // Sets minItems to 2 and makes the local item the fallbackStream before anything else
        // runs, so later readers of AppGlobals see the local file as the current stream.
        AppGlobals.minItems = 2;
        AppGlobals.fallbackStream = mediaItem;
        if (LogSink.lastVideo() != null) {
            Logger3.debug("Player_a local file plays, the last video is forgotten");
        }
        // forget() runs whether or not a last video existed; the check above only decides whether
        // to log.
        LogSink.forget();
        // The MediaTaskRunnable of kind 12 runs on the UI thread, while the resets below continue
        // on the calling thread.
        controller.activity.runOnUiThread(new MediaTaskRunnable((byte) 12));
        controller.resetPlayback();
        controller.resetProgress();
        // Each call replaces controller.loadToken with a new Object and passes the same object to
        // the loader thread, so the token ties that thread to this particular load request.
        Object token = controller.loadToken = new Object();
        // With a null URI no loader thread starts and only the error text with code 15 is shown.
        if (uri != null) {
            new Thread(new BackgroundTask4(controller, uri, mediaItem, token, (byte) 2)).start();
            return;
        }
        controller.showError(controller.activity.getString(R.string.sonostube_error_video) + " [Error Code 15]");
    }

    /**
     * Parses chapter markers for a video from a yt-dlp style format list and installs them on the
     * ChapterController, but only when the item id still matches the controller's videoId, so
     * results for an earlier video are dropped.
     */
    private final void applyChapters() {
        ChapterController chapterController = ((VideoPlaybackController) this.first).chapterController;
        MediaItem item = (MediaItem) this.second;
        JSONArray array = (JSONArray) this.third;
        String str = item.id;
        if (str != null && str.equals(chapterController.videoId)) {
            JSONArray chapterArray = null;
            // The loop does not stop at the first match, so when several entries have format_id
            // "chapters", the last one supplies the chapter array.
            for (int i2 = 0; i2 < array.length(); i2++) {
                JSONObject format = array.optJSONObject(i2);
                if (format != null && "chapters".equals(format.optString("format_id"))) {
                    chapterArray = format.optJSONArray("chapters");
                }
            }
            ArrayList arrayList = new ArrayList();
            if (chapterArray != null) {
                for (int i = 0; i < chapterArray.length(); i++) {
                    JSONObject chapter = chapterArray.optJSONObject(i);
                    if (chapter != null && chapter.has("start_time")) {
                        // start_time is in seconds and becomes whole milliseconds, for example
                        // 12.3456 gives Math.round(12345.6) = 12346; a value that is not a number
                        // falls back to -1.0, which gives -1000 and is rejected by the check
                        // below.
                        long round = Math.round(chapter.optDouble("start_time", -1.0d) * 1000.0d);
                        String trim = chapter.optString("title", "").trim();
                        // Chapters must start later than the previous one.
                        if (round >= 0 && (arrayList.isEmpty() || round > ((AdCuePoint) StringFormat.fromEnd(1, arrayList)).timeMs)) {
                            // Example: start times 0, 60, 60 and 30 seconds keep only 0 and 60000
                            // ms, because an equal or smaller start never passes the comparison
                            // with the last kept entry.
                            arrayList.add(new AdCuePoint(round, trim));
                        }
                    }
                }
                // A single chapter is dropped, so a video ends up with no chapters or at least
                // two.
                if (arrayList.size() < 2) {
                    arrayList.clear();
                }
            }
            // When the old and new lists are both empty nothing changes, so the refresh and the
            // card update are skipped.
            if (arrayList.isEmpty() && chapterController.chapters.isEmpty()) {
                return;
            }
            // The new list replaces the old one even when it is empty, which clears chapters left
            // over from the same video.
            chapterController.chapters = arrayList;
            Logger3.debug("Chapters: " + arrayList.size() + " for " + str);
            chapterController.refresh();
            MainActivity mainActivity = chapterController.activity;
            // The chapter card is updated with the activity's current playback position, so the
            // highlighted chapter matches the new list right away.
            long position = mainActivity.playbackPosition;
            View chapterCard = mainActivity.findDetailView(R.id.chapter_card);
            // The detail view may not contain a chapter card, in which case only the controller
            // refresh happens.
            if (chapterCard != null) {
                mainActivity.updateChapterCard(chapterCard, position);
            }
        }
    }

    /**
     * Hands the surface and the CountUpdateAction to DeviceFilter.attach; all of the work happens
     * there.
     */
    private final void attachSurface() {
        ((DeviceFilter) this.first).attach((SurfaceView) this.second, (CountUpdateAction) this.third);
    }

    /**
     * Handles one polled Sonos transport state string: it reacts to PAUSED, BUFFERING and STOPPED
     * while Sonos is active, then puts the next poll 5000 ms ahead, so the poll loop keeps running
     * whatever state came back.
     */
    private final void handleSonosState() {
        RetryTask retryTask = (RetryTask) this.first;
        String str = (String) this.second;
        SonosZone sonosZone = (SonosZone) this.third;
        RetryHolder retryHolder = retryTask.holder;
        Handler handler = retryHolder.handler;
        RetryTask pollTask = retryHolder.pollTask;
        VideoPlayer videoPlayer = retryHolder.player;
        // Debounces buffering: the first BUFFERING report raises bufferingPolls to 1, which is
        // below 2, so the job only waits for the next poll; a second report in a row reaches 2 and
        // falls through to the pause handling.
        if (str.equals("BUFFERING") && VideoPlayer.isSonosActive()) {
            int i = retryHolder.bufferingPolls + 1;
            retryHolder.bufferingPolls = i;
            if (i < 2) {
                ConstantsCache.log("sonos", "Runnable_Sonos_Buffering, waiting for it");
                // Removing the pending poll before posting keeps a single scheduled pollTask on
                // the handler instead of a growing chain.
                handler.removeCallbacks(pollTask);
                handler.postDelayed(pollTask, 5000);
                return;
            }
        }
        // Any state other than a first BUFFERING resets the counter, so only consecutive BUFFERING
        // reports count toward the threshold.
        retryHolder.bufferingPolls = 0;
        MainActivity mainActivity = retryHolder.activity;
        // When Sonos is not active no state is handled and the job only reschedules the poll at
        // the end.
        if (VideoPlayer.isSonosActive()) {
            switch (str) {
                case "PAUSED": {
                    ConstantsCache.log("sonos", "Runnable_Sonos_Paused");
                    // A pause coming from the speaker pauses the local player, starts ProbeTask
                    // kind 1 on its own thread and shows a dialog that can only be closed with its
                    // button, since cancel, touch and outside dismissal are all switched off.
                    videoPlayer.pause();
                    new Thread(new ProbeTask(retryTask, sonosZone, (byte) 1)).start();
                    MaterialDialogBuilder materialDialogBuilder = new MaterialDialogBuilder(mainActivity);
                    materialDialogBuilder.setTitleFromAppName();
                    materialDialogBuilder.setContent(R.string.sonostube_paused_from_sonos);
                    materialDialogBuilder.setPositiveText(R.string.sonostube_close);
                    materialDialogBuilder.cancelable = false;
                    materialDialogBuilder.cancelOnTouch = false;
                    materialDialogBuilder.dismissOnOutside = false;
                    materialDialogBuilder.cancelListener = new DismissCallback((byte) 1);
                    materialDialogBuilder.showDialog();
                    break;
                }
                case "BUFFERING":
                    ConstantsCache.log("sonos", "Runnable_Sonos_Buffering");
                    // maxResults is raised to baseResults + 22 only while it is below 52;
                    // otherwise it keeps its current value.
                    if (AppGlobals.maxResults < 52) {
                        AppGlobals.maxResults = AppGlobals.baseResults + 22;
                    }
                    videoPlayer.pause();
                    mainActivity.streamController.showBuffering();
                    break;
                case "STOPPED":
                    ConstantsCache.log("sonos", "Runnable_Sonos_Stopped");
                    // ProbeTask kind 2 starts only when the local playback position has not yet
                    // reached lastSeekPosition; otherwise STOPPED is just logged.
                    if (mainActivity.playbackPosition < mainActivity.lastSeekPosition) {
                        new Thread(new ProbeTask(retryTask, sonosZone, (byte) 2)).start();
                    }
                    break;
                case "IDLE":
                    ConstantsCache.log("sonos", "Runnable_Sonos_Idle");
                    break;
                case "PLAYING":
                    ConstantsCache.log("sonos", "Runnable_Sonos_Playing");
                    break;
                default:
                    ConstantsCache.log("sonos", "Runnable_Sonos_Error");
                    break;
            }
        }
        // Both the early buffering return and this end path post pollTask again after removing any
        // pending copy, so exactly one poll stays queued per handled state.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 5000);
    }

    /**
     * Applies search suggestions that came back for a query, but only when the query still equals
     * the fragment's currentQuery, so a late reply for older text is ignored.
     */
    private final void showSearchSuggestions() {
        SearchFragment searchFragment = (SearchFragment) this.first;
        String str = (String) this.second;
        JSONArray jSONArray = (JSONArray) this.third;
        if (str.equals(searchFragment.currentQuery)) {
            MaterialSearchView materialSearchView = searchFragment.searchView;
            // The update happens under the search view's lock, and a JSONException from the
            // adapter ends the job without any further step.
            synchronized (materialSearchView) {
                try {
                    materialSearchView.suggestionAdapter.setSuggestions(jSONArray);
                } catch (JSONException unused) {
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds the SonosZone for a discovered host and checks it by sending a GetZoneGroupState
     * SOAP request; the host is kept only when that reply is handled and at least one zone is
     * known.
     */
    private final void checkZoneGroup() {
        SettingsFragment settingsFragment = (SettingsFragment) this.first;
        SonosZone sonosZone = (SonosZone) this.second;
        ZoneGroupInfo zoneGroupInfo = (ZoneGroupInfo) this.third;
        if (sonosZone != null) {
            // The old zone is closed before the parameter is replaced by a new SonosZone on port
            // 1400 at the discovered host.
            sonosZone.close();
        }
        sonosZone = new SonosZone(1400, zoneGroupInfo.host);
        if (sonosZone.handleResponse(sonosZone.soapRequest("/ZoneGroupTopology/Control", "urn:schemas-upnp-org:service:ZoneGroupTopology:1", "GetZoneGroupState", "", true)) && !AppGlobals.zones.isEmpty()) {
            // On success the host is stored through SonosChannel.useHost and SonosTask kind 3 runs
            // on the UI thread; on failure the no-Sonos message is shown instead.
            SonosChannel.useHost(settingsFragment.activity, zoneGroupInfo.host);
            settingsFragment.activity.runOnUiThread(new SonosTask(settingsFragment, (byte) 3));
        } else {
            settingsFragment.activity.showMessage(R.string.sonostube_discovery_info_no_sonos);
        }
        // Both branches end here: refresh is enabled again and the discovering flag is cleared so
        // another search can start.
        settingsFragment.activity.setRefreshEnabled(true);
        AppGlobals.discovering = false;
    }

    /**
     * Removes room str from the group keyed by listRow.groupId in AppGlobals.groups, where each
     * key maps to the member list, and keeps singleRooms, the current room and the speakers in
     * step, then saves and redraws the rooms.
     */
    private final void removeFromGroup() {
        SonosRoomAdapter sonosRoomAdapter = (SonosRoomAdapter) this.first;
        ListRow listRow = (ListRow) this.second;
        String str = (String) this.third;
        String groupId = listRow.groupId;
        List list = (List) AppGlobals.groups.get(groupId);
        // A group that is no longer in the map skips all changes; refresh is still enabled and
        // discovering is cleared below.
        if (list != null) {
            list.remove(str);
            SonosZone sonosZone;
            // When the removed room is the group's key, the group must be moved to a new key; any
            // other member can simply leave.
            if (groupId.equals(str)) {
                // With nothing left after the removal, the room becomes a single room and the
                // group entry is dropped, without any speaker call.
                if (list.isEmpty()) {
                    if (!AppGlobals.singleRooms.contains(str)) {
                        AppGlobals.singleRooms.add(str);
                    }
                    AppGlobals.groups.remove(groupId);
                } else {
                    // The coordinator leaves, so the next member takes over the group.
                    String str2 = (String) list.get(0);
                    sonosZone = (SonosZone) AppGlobals.zones.get(str);
                    if (sonosZone != null) {
                        // setBusy(true) and setBusy(false) wrap the speaker calls so the adapter
                        // shows a busy state while they run.
                        sonosRoomAdapter.setBusy(true);
                        // If this room is coordinating, local playback is paused, and the speaker
                        // is stopped when a remote stream is set and the controller is neither
                        // stopped nor in the background.
                        if (sonosZone.coordinator) {
                            sonosRoomAdapter.activity.streamController.pausePlayback();
                            if (AppGlobals.remoteStream != null) {
                                VideoPlaybackController videoPlaybackController = sonosRoomAdapter.activity.streamController;
                                if (!(videoPlaybackController.stopped || videoPlaybackController.host.inBackground)) {
                                    sonosZone.stop();
                                }
                            }
                        }
                        sonosZone = (SonosZone) AppGlobals.zones.get(str);
                        // The move only goes on when the zone still exists and knows the new key
                        // room as a member; otherwise the map stays as it is.
                        if (!(sonosZone == null || sonosZone.findMember(str2) == null)) {
                            SharedPreferences.Editor edit;
                            // When the leaving room was coordinator or the saved current room, the
                            // new key room takes over as current, and that choice is written to
                            // preferences so it survives a restart.
                            if (sonosZone.coordinator || str.equals(AppGlobals.currentUuid)) {
                                AppGlobals.currentUuid = str2;
                                edit = AppGlobals.prefs.edit();
                                edit.putString(sonosRoomAdapter.activity.getString(R.string.key_cur_uuid), AppGlobals.currentUuid);
                                edit.apply();
                            }
                            // Example: key A with [A, B, C]; after removing A, the list [B, C] is
                            // stored under B and the A entry is removed before the speaker leaves
                            // the group.
                            LinkedHashMap map = AppGlobals.groups;
                            map.put(str2, (List) map.get(str));
                            AppGlobals.groups.remove(str);
                            // A null result from leaveGroup means the speaker did not confirm, and
                            // the room is then not marked as single.
                            if (sonosZone.leaveGroup() != null) {
                                sonosZone.coordinator = false;
                                if (!AppGlobals.singleRooms.contains(str)) {
                                    AppGlobals.singleRooms.add(str);
                                }
                                List list2 = (List) AppGlobals.groups.get(str2);
                                if (list2 != null) {
                                    list2.remove(str);
                                    // Continuing the example with [A, B]: B is left alone, so B
                                    // becomes a single room and the group entry is removed.
                                    if (list2.size() == 1) {
                                        if (!AppGlobals.singleRooms.contains(str2)) {
                                            AppGlobals.singleRooms.add(str2);
                                        }
                                        AppGlobals.groups.remove(str2);
                                    } else {
                                        AppGlobals.groups.put(str2, list2);
                                    }
                                }
                            }
                        }
                        sonosRoomAdapter.setBusy(false);
                    }
                }
            } else {
                // A member that is not the key leaves through its own zone; a missing zone or a
                // null leaveGroup result changes nothing more.
                sonosZone = (SonosZone) AppGlobals.zones.get(str);
                sonosRoomAdapter.setBusy(true);
                if (!(sonosZone == null || sonosZone.leaveGroup() == null)) {
                    if (!AppGlobals.singleRooms.contains(str)) {
                        AppGlobals.singleRooms.add(str);
                    }
                    if (list.isEmpty()) {
                        AppGlobals.groups.remove(groupId);
                    } else if (list.size() == 1) {
                        if (!AppGlobals.singleRooms.contains(list.get(0))) {
                            AppGlobals.singleRooms.add((String) list.get(0));
                        }
                        AppGlobals.groups.remove(groupId);
                    } else {
                        AppGlobals.groups.put(groupId, list);
                    }
                    sonosZone.coordinator = false;
                }
                sonosRoomAdapter.setBusy(false);
            }
            // Saving and both redraws happen only when the group existed, after the map has
            // reached its final state.
            AppGlobals.saveRooms(sonosRoomAdapter.activity);
            sonosRoomAdapter.activity.refreshRooms();
            sonosRoomAdapter.activity.updateRoomViews();
        }
        sonosRoomAdapter.activity.setRefreshEnabled(true);
        AppGlobals.discovering = false;
    }

    // Sends SSDP searches on a schedule and reports every Sonos host that answers.
    private final void discoverSonos() {
        // The stop flag and the socket are the only ways to end the loop; setting the flag or
        // closing the socket from another thread stops it.
        DatagramSocket datagramSocket = (DatagramSocket) this.first;
        AtomicBoolean atomicBoolean = (AtomicBoolean) this.second;
        Consumer consumer = (Consumer) this.third;
        try {
            // Sends to the standard SSDP multicast group and port 1900, searching for the
            // ZonePlayer device type with MX 2.
            InetAddress byName = InetAddress.getByName("239.255.255.250");
            byte[] bytes = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: urn:schemas-upnp-org:device:ZonePlayer:1\r\n\r\n".getBytes();
            // A 100 ms receive timeout keeps each receive short, so the stop flag and the send
            // schedule are checked about ten times a second.
            datagramSocket.setSoTimeout(100);
            byte[] bArr = new byte[2048];
            DatagramPacket datagramPacket = new DatagramPacket(bArr, 2048);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            int sent = 0;
            while (!atomicBoolean.get() && !datagramSocket.isClosed()) {
                long[] delays = SonosChannel.searchDelays;
                // At most five searches go out, each once the time since start reaches
                // SonosChannel.searchDelays[sent]; after the fifth the loop only listens until it
                // is stopped.
                if (sent < 5 && SystemClock.elapsedRealtime() - elapsedRealtime >= delays[sent]) {
                    datagramSocket.send(new DatagramPacket(bytes, bytes.length, byName, 1900));
                    sent++;
                }
                try {
                    // The length must be reset to 2048 before each receive, because receive
                    // shrinks it to the size of the last datagram and a longer reply would be cut
                    // off.
                    datagramPacket.setLength(2048);
                    datagramSocket.receive(datagramPacket);
                    String str = new String(datagramPacket.getData(), 0, datagramPacket.getLength());
                    // The host is taken from the reply text first; if none is found but the text
                    // mentions Sonos, the sender's IP address is used.
                    String host = SonosChannel.extractHost(str);
                    if (host == null && str.contains("Sonos") && datagramPacket.getAddress() != null) {
                        host = datagramPacket.getAddress().getHostAddress();
                    }
                    if (host != null) {
                        // A speaker that answers several searches is passed to the consumer once
                        // per reply, so the consumer gets duplicate hosts.
                        consumer.accept(host);
                    }
                } catch (SocketTimeoutException unused) {
                }
            }
        } catch (Exception e) {
            // Errors are logged only while the stop flag is clear, so closing the socket after a
            // stop request ends the job without a log entry.
            if (!atomicBoolean.get()) {
                SonosChannel.logError("ssdp " + e);
            }
        }
    }

    /**
     * Appends one page of loaded items to the list fragment's adapter; second is the loader's
     * one-element failure flag and third is the page of items.
     */
    private final void appendListItems() {
        VideoListFragment listFragment = (VideoListFragment) this.first;
        boolean[] zArr = (boolean[]) this.second;
        ArrayList arrayList = (ArrayList) this.third;
        // Old items are cleared only on the first page after a reset that did not fail, so a
        // failed reload keeps the previous list on screen.
        if (listFragment.resetOnLoad && !zArr[0]) {
            listFragment.resetOnLoad = false;
            PlaylistAdapter listAdapter = listFragment.adapter;
            try {
                ((ArrayList) listAdapter.items).clear();
            } catch (ArrayIndexOutOfBoundsException unused) {
            }
        }
        ((ArrayList) listFragment.adapter.items).addAll(arrayList);
        // Clearing the recycled view pool before notifying keeps reused rows from showing views
        // built for the old items.
        listFragment.recyclerView.getRecycledViewPool().clear();
        listFragment.adapter.notifyChanged();
    }

    /**
     * Applies a batch of recent subscription videos, then ends the loading UI whether or not the
     * batch was used.
     */
    private final void appendRecentVideos() {
        SubscriptionVideosFragment subscriptionVideosFragment = (SubscriptionVideosFragment) this.first;
        String str = (String) this.second;
        ArrayList arrayList = (ArrayList) this.third;
        // The batch is used only while the fragment is alive and the request key still matches, so
        // a reply for a superseded request is dropped.
        if (subscriptionVideosFragment.isAlive() && str != null && str.equals(subscriptionVideosFragment.requestKey)) {
            if (subscriptionVideosFragment.resetOnLoad) {
                subscriptionVideosFragment.resetOnLoad = false;
                DeviceListAdapter listAdapter = subscriptionVideosFragment.adapter;
                try {
                    ((ArrayList) listAdapter.items).clear();
                } catch (ArrayIndexOutOfBoundsException unused) {
                }
            }
            ((ArrayList) subscriptionVideosFragment.adapter.items).addAll(arrayList);
            subscriptionVideosFragment.recyclerView.getRecycledViewPool().clear();
            DeviceListAdapter listAdapter2 = subscriptionVideosFragment.adapter;
            ((MainActivity) listAdapter2.context).runOnUiThread(new CountUpdateAction(listAdapter2, (byte) 26));
        }
        // These steps run for dropped batches too: the reset flag is cleared, the progress view is
        // hidden (8 is View.GONE), an empty list shows the no-recent-videos message and the
        // refresh spinner stops.
        subscriptionVideosFragment.resetOnLoad = false;
        subscriptionVideosFragment.progressView.setVisibility(8);
        if (((ArrayList) subscriptionVideosFragment.adapter.items).size() == 0) {
            subscriptionVideosFragment.activity.showMessage(R.string.sonostube_no_recent_videos);
        }
        subscriptionVideosFragment.refreshLayout.setRefreshing(false);
    }

    /**
     * Resolves the channel id for strArr[0] through YoutubeApi and, when one is found and the page
     * has a subscribe button, posts a kind 23 job to the UI thread with the page URL and that id.
     */
    private final void resolveChannel() {
        DriftAligner driftAligner = (DriftAligner) this.first;
        String[] strArr = (String[]) this.second;
        String str = (String) this.third;
        String channelId = YoutubeApi.resolveChannelId(strArr[0]);
        if (channelId != null) {
            YoutubeWebFragment youtubeWebFragment = (YoutubeWebFragment) driftAligner.owner;
            if (youtubeWebFragment.subscribeButton != null) {
                youtubeWebFragment.activity.runOnUiThread(new BackgroundTask3((Object) driftAligner, str, channelId, (byte) 23));
            }
        }
    }

    /**
     * Shows the subscribe-channel button for the resolved id, but only while the WebView still
     * shows the same URL (ignoring case), so a reply for a page already left is ignored.
     */
    private final void showSubscribeChannel() {
        DriftAligner driftAligner = (DriftAligner) this.first;
        String str = (String) this.second;
        String str2 = (String) this.third;
        YoutubeWebFragment youtubeWebFragment = (YoutubeWebFragment) driftAligner.owner;
        WebView webView = youtubeWebFragment.webView;
        if (webView != null && str.equalsIgnoreCase(webView.getUrl())) {
            youtubeWebFragment.subscribeId = str2;
            youtubeWebFragment.subscribeType = "Channel";
            youtubeWebFragment.subscribeButton.setText(R.string.sonostube_subscribe_channel);
            // 0 is View.VISIBLE; subscribeId and subscribeType are set first, so the button's
            // action sees the new channel.
            youtubeWebFragment.subscribeButton.setVisibility(0);
        }
    }

    // Builds the up-next list: from the mix first, else from the channel and the chart.
    private final void loadUpNext() {
        // first is the item being played, second its video id and third the activity that receives
        // the up-next list.
        MediaItem mediaItem = (MediaItem) this.first;
        String str = (String) this.second;
        MainActivity mainActivity = (MainActivity) this.third;
        try {
            String categoryId = mediaItem.categoryId;
            String duration = mediaItem.duration;
            long parsed = 0L;
            long durationMs = 0L;
            // A duration that does not parse leaves durationMs at 0, which counts as unknown
            // below.
            try {
                durationMs = AppGlobals.parseDuration(duration);
            } catch (RuntimeException unused) {
            }
            // The labeled block lets a failing formatDuration leave durationMs at 0 while the
            // category id found so far is kept.
            details: {
                // The videos API is asked for snippet and contentDetails only when the category or
                // a positive duration is missing; each field is filled only if it was missing.
                if (categoryId == null || categoryId.isEmpty() || durationMs <= 0L) {
                    JSONObject response = YoutubeApi.fetchVideos("snippet,contentDetails", new Object[]{str});
                    JSONArray items;
                    if (response != null) {
                        items = response.optJSONArray("items");
                    } else {
                        items = null;
                    }
                    JSONObject item;
                    if (items != null && items.length() > 0) {
                        item = items.optJSONObject(0);
                    } else {
                        item = null;
                    }
                    if (item != null) {
                        JSONObject snippet = item.optJSONObject("snippet");
                        JSONObject contentDetails = item.optJSONObject("contentDetails");
                        if ((categoryId == null || categoryId.isEmpty()) && snippet != null) {
                            categoryId = snippet.optString("categoryId", null);
                        }
                        if (durationMs <= 0L && contentDetails != null) {
                            String formatted;
                            try {
                                // The API duration (ISO 8601, with PT0S as the default) is first
                                // formatted and then parsed again to milliseconds by the same
                                // parser used for the item's own duration.
                                formatted = AppGlobals.formatDuration(contentDetails.optString("duration", "PT0S"));
                            } catch (RuntimeException unused) {
                                break details;
                            }
                            try {
                                parsed = AppGlobals.parseDuration(formatted);
                            } catch (RuntimeException unused) {
                            }
                            durationMs = parsed;
                        }
                    }
                }
            }
            Track track = new Track(durationMs, str, categoryId);
            Set set = AppGlobals.playedIds;
            HashSet excluded;
            // The played ids are copied under the set's lock so other threads can keep adding to
            // it; the current id is added to the copy so the video never suggests itself.
            synchronized (set) {
                excluded = new HashSet<>(set);
            }
            excluded.add(str);
            MediaItem current = AppGlobals.currentItem;
            // If another video became current while this job ran, nothing is posted, so a late
            // result cannot replace the list of the new video.
            if (str == null || current == null || !str.equals(current.id)) {
                Logger3.debug("Up next: " + str + " plays no longer, the station is left alone");
            } else {
                ArrayList mixQueue = YoutubeApi.mixQueue;
                int generation;
                // When the video is not in the mix queue, the old mix belongs to another station,
                // so queue and requested set are cleared and mixGeneration goes up by one; the
                // generation read under the same lock is passed to loadMix.
                synchronized (mixQueue) {
                    boolean queued = false;
                    int size = mixQueue.size();
                    for (int k = 0; k < size; k++) {
                        if (((MediaItem) mixQueue.get(k)).id.equals(str)) {
                            queued = true;
                            break;
                        }
                    }
                    if (!queued) {
                        YoutubeApi.mixQueue.clear();
                        YoutubeApi.mixRequested.clear();
                        YoutubeApi.mixGeneration++;
                    }
                    generation = YoutubeApi.mixGeneration;
                }
                ArrayList remaining = YoutubeApi.remainingMix(excluded);
                // Only an exhausted mix triggers a blocking loadMix here; otherwise the remaining
                // entries are used as they are.
                if (remaining.isEmpty()) {
                    YoutubeApi.loadMix(str, track, excluded, generation);
                    remaining = YoutubeApi.remainingMix(excluded);
                } else {
                    Logger3.debug("Up next: the station goes on, " + remaining.size() + " left");
                }
                if (!remaining.isEmpty()) {
                    ArrayList ordered = YoutubeApi.orderByChannel(mediaItem.channelId, remaining);
                    mainActivity.runOnUiThread(new SearchResultsTask(mainActivity, str, ordered));
                    // With fewer than 5 entries left, the mix is read ahead once per video
                    // (mixRequested is checked first), and the list is posted again only when the
                    // read-ahead added entries.
                    if (remaining.size() < 5) {
                        boolean requested;
                        synchronized (YoutubeApi.mixQueue) {
                            requested = YoutubeApi.mixRequested.contains(str);
                        }
                        if (!requested) {
                            Logger3.debug("Up next: " + remaining.size() + " left, reading the mix of " + str + " ahead");
                            YoutubeApi.loadMix(str, track, excluded, generation);
                            ArrayList more = YoutubeApi.remainingMix(excluded);
                            if (more.size() > remaining.size()) {
                                ArrayList orderedMore = YoutubeApi.orderByChannel(mediaItem.channelId, more);
                                mainActivity.runOnUiThread(new SearchResultsTask(str, orderedMore, mainActivity));
                            }
                        }
                    }
                } else {
                    Logger3.debug("Up next: no mix for " + str + ", from the channel and the chart");
                    // Fallback when no mix exists: the channel's videos are filtered against the
                    // track and the excluded ids, then shuffled.
                    ArrayList pool = new ArrayList<>(YoutubeApi.channelVideos(mediaItem.channelId, true, false));
                    ArrayList picks = YoutubeApi.filterCandidates(track, pool, excluded, false);
                    Collections.shuffle(picks);
                    // Chart pages are read only when fewer than 8 channel picks exist and a
                    // category is known; ids already picked are added to the exclusions so no
                    // video appears twice.
                    if (picks.size() < 8 && categoryId != null && !categoryId.isEmpty()) {
                        HashSet chartExcluded = new HashSet<>(excluded);
                        int size = picks.size();
                        for (int k = 0; k < size; k++) {
                            chartExcluded.add(((MediaItem) picks.get(k)).id);
                        }
                        ArrayList chart = new ArrayList<>();
                        HashSet seen = new HashSet<>();
                        List chartPicks = new ArrayList<>();
                        int pages = 0;
                        // Up to 4 pages are read, stopping early once picks and chart picks reach
                        // 8 or a page comes back empty; for example 3 channel picks plus 4 fits
                        // after page 0 make 7, so page 1 is read.
                        while (pages < 4 && picks.size() + chartPicks.size() < 8) {
                            ArrayList page = YoutubeApi.chartPage(categoryId, pages, AppGlobals.chartRegion);
                            if (page == null || page.isEmpty()) {
                                break;
                            }
                            pages++;
                            int pageSize = page.size();
                            for (int k = 0; k < pageSize; k++) {
                                MediaItem chartItem = (MediaItem) page.get(k);
                                // seen removes repeat ids across pages, and chartPicks is filtered
                                // again over everything collected, so it grows as pages are added.
                                if (seen.add(chartItem.id)) {
                                    chart.add(chartItem);
                                }
                            }
                            chartPicks = YoutubeApi.filterCandidates(track, chart, chartExcluded, false);
                        }
                        if (pages > 1) {
                            Logger3.debug("Up next: " + pages + " pages of the chart read, " + chartPicks.size() + " of them fit");
                        }
                        Collections.shuffle(chartPicks);
                        picks.addAll(chartPicks);
                        // The chart items also go into pool, so the last filter below can choose
                        // from channel and chart videos together.
                        pool.addAll(chart);
                    }
                    // When nothing fits, filterCandidates runs again over the whole pool with its
                    // last flag set to true instead of posting an empty list.
                    ArrayList result = picks.isEmpty() ? YoutubeApi.filterCandidates(track, pool, excluded, true) : picks;
                    mainActivity.runOnUiThread(new SearchResultsTask(mainActivity, str, result));
                }
            }
        } catch (Exception unused) {
            // On any failure the up-next view stops loading, upNextRunning is cleared so a later
            // request can start, and ActionRunner kind 2 is posted to the UI thread.
            mainActivity.upNextView.setLoading(false);
            YoutubeApi.upNextRunning = false;
            mainActivity.runOnUiThread(new ActionRunner(mainActivity, str, (byte) 2));
        }
    }

    /**
     * Appends a page of YouTube playlist items posted by the default loader branch; it does
     * nothing once the fragment is no longer alive.
     */
    private final void appendPlaylistItems() {
        YoutubePlaylistFragment youtubePlaylistFragment = (YoutubePlaylistFragment) this.first;
        boolean[] zArr = (boolean[]) this.second;
        ArrayList arrayList = (ArrayList) this.third;
        if (!youtubePlaylistFragment.isAlive()) {
            return;
        }
        // As in the other list jobs, a pending reset clears the old items only when the page
        // loaded without failure.
        if (youtubePlaylistFragment.resetOnLoad && !zArr[0]) {
            youtubePlaylistFragment.resetOnLoad = false;
            PlaylistAdapter playlistAdapter = youtubePlaylistFragment.adapter;
            try {
                ((ArrayList) playlistAdapter.items).clear();
            } catch (ArrayIndexOutOfBoundsException unused) {
            }
        }
        ((ArrayList) youtubePlaylistFragment.adapter.items).addAll(arrayList);
        youtubePlaylistFragment.recyclerView.getRecycledViewPool().clear();
        PlaylistAdapter playlistAdapter2 = youtubePlaylistFragment.adapter;
        // The adapter is notified through an AlignTask of kind 6 posted on the activity's UI
        // thread.
        playlistAdapter2.activity.runOnUiThread(new AlignTask(playlistAdapter2, (byte) 6));
    }

    @Override
    public final void run() {
        // Kinds 0 to 10 and 12 run inline, 11 and 13 to 25 call the helpers above, and every other
        // value falls to the YouTube playlist page loader.
        switch (kind) {
            case 0: {
                // Releases an AudioTrack and always does the bookkeeping in finally, even if flush
                // or release throws.
                AudioTrack audioTrack = (AudioTrack) this.first;
                Handler handler = (Handler) this.second;
                ThreadedEventQueue threadedEventQueue = (ThreadedEventQueue) this.third;
                try {
                    audioTrack.flush();
                    audioTrack.release();
                } finally {
                    // The callback is posted only when the handler's looper thread is still alive,
                    // since a message posted to a finished looper would never run.
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.post(new EventRunnable(threadedEventQueue, (byte) 8));
                    }
                    synchronized (AudioSinkState.releaseLock) {
                        // The shared release count is decremented under releaseLock; the release
                        // that brings it to 0 shuts down the executor and clears the shared field.
                        if (--AudioSinkState.pendingReleases == 0) {
                            ExecutorService releaseExecutor = AudioSinkState.releaseExecutor;
                            releaseExecutor.shutdown();
                            AudioSinkState.releaseExecutor = null;
                        }
                    }
                }
                return;
            }
            case 1: {
                AuthActivity authActivity = (AuthActivity) this.first;
                Intent intent = (Intent) this.second;
                String str3 = (String) this.third;
                // Dropbox auth launch: the intent is started only when AppConnector finds a
                // package for it; otherwise authActivity.b receives the state string.
                Log.d("com.dropbox.core.android.AuthActivity", "running startActivity in handler");
                try {
                    Context applicationContext = authActivity.getApplicationContext();
                    if (AppConnector.getPackage(applicationContext, intent) != null) {
                        authActivity.startActivity(intent);
                    } else {
                        authActivity.b(str3);
                    }
                } catch (ActivityNotFoundException e) {
                    Log.e("com.dropbox.core.android.AuthActivity", "Could not launch intent. User may have restricted profile", e);
                    authActivity.finish();
                    return;
                }
                // The state string is stored as the current auth state after either the launch or
                // the call to b.
                AuthState.current.state = str3;
                return;
            }
            case 2: {
                EventDispatcher eventDispatcher = (EventDispatcher) this.first;
                LogEvent logEvent = (LogEvent) this.second;
                // Looks up the transport backend named by the event; an unknown name is logged as
                // a warning and no event is dispatched.
                String backendName = logEvent.backendName;
                EventTarget eventTarget = (EventTarget) this.third;
                Logger logger = EventDispatcher.LOGGER;
                try {
                    EventBackend backend = eventDispatcher.registry.find(backendName);
                    if (backend == null) {
                        String message = "Transport backend '" + backendName + "' is not registered";
                        logger.warning(message);
                        new IllegalArgumentException(message);
                    } else {
                        // The backend decorates the target before the DownstreamFormatChangedEvent
                        // is queued, and any exception during lookup or dispatch is logged instead
                        // of thrown.
                        EventTarget decorated = ((BackendAdapter) backend).decorate(eventTarget);
                        eventDispatcher.queue.dispatch(new DownstreamFormatChangedEvent(eventDispatcher, logEvent, decorated, (byte) 0));
                    }
                } catch (Exception e2) {
                    logger.warning("Error scheduling event " + e2.getMessage());
                }
                return;
            }
            case 3: {
                TransitionHost transitionHost = (TransitionHost) this.first;
                View view = (View) this.second;
                TransitionRunnable transitionRunnable = (TransitionRunnable) this.third;
                // The view's transition is ended on the container before the runnable completes,
                // so completion sees the view already detached from the transition.
                transitionHost.container.endViewTransition(view);
                transitionRunnable.complete();
                return;
            }
            case 4: {
                // Loads the emoji font: a missing provider throws, which joins every other failure
                // in the catch that reports it through fail and shuts the executor down.
                FontLoader fontLoader = (FontLoader) this.first;
                ArrayUtils2 arrayUtils2 = (ArrayUtils2) this.second;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.third;
                try {
                    ProviderHolder findProvider = ListHelpers.findProvider(fontLoader.context);
                    if (findProvider == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    ProviderState providerState = (ProviderState) findProvider.loader;
                    // The executor is handed to the provider under its lock before load starts,
                    // and the InitCallback receives the same executor.
                    synchronized (providerState.lock) {
                        providerState.executor = threadPoolExecutor;
                    }
                    findProvider.loader.load(new InitCallback(arrayUtils2, threadPoolExecutor));
                } catch (Throwable th) {
                    arrayUtils2.fail(th);
                    threadPoolExecutor.shutdown();
                }
                return;
            }
            case 5: {
                Context context = (Context) this.first;
                PlaybackEngine engine = (PlaybackEngine) this.second;
                MetricsHolder metricsHolder = (MetricsHolder) this.third;
                // Registers a platform playback metrics session; without the media_metrics service
                // only a warning is logged and nothing is stored.
                MediaMetricsManager manager = (MediaMetricsManager) context.getSystemService("media_metrics");
                PlaybackMetricsSession session;
                if (manager == null) {
                    session = null;
                } else {
                    session = new PlaybackMetricsSession(context, manager.createPlaybackSession());
                }
                if (session == null) {
                    DebugLog.warn("ExoPlayerImpl", "MediaMetricsService unavailable.");
                } else {
                    ImportCoordinator analytics = engine.analytics;
                    // The session is added as an analytics listener and its LogSessionId is stored
                    // in the holder under the holder's lock.
                    analytics.listeners.add(session);
                    LogSessionId sessionId = session.session.getSessionId();
                    synchronized (metricsHolder) {
                        SessionIdHolder holder = metricsHolder.sessionIds;
                        // checkState requires that no session id was stored yet, so this job may
                        // run only once per holder.
                        DebugLog.checkState(SessionIds.isNone(holder.logSessionId));
                        holder.logSessionId = sessionId;
                    }
                }
                return;
            }
            case 6: {
                // UI-side half of the favorites loader in kind 7, with the same reset rule as the
                // other list jobs and an EventRunnable of kind 27 to notify the adapter.
                FavoritePlaylistFragment favoritePlaylistFragment = (FavoritePlaylistFragment) this.first;
                boolean[] zArr = (boolean[]) this.second;
                ArrayList arrayList = (ArrayList) this.third;
                if (favoritePlaylistFragment.isAlive()) {
                    if (favoritePlaylistFragment.resetOnLoad && !zArr[0]) {
                        favoritePlaylistFragment.resetOnLoad = false;
                        PlaylistAdapter playlistAdapter = favoritePlaylistFragment.adapter;
                        try {
                            ((ArrayList) playlistAdapter.items).clear();
                        } catch (ArrayIndexOutOfBoundsException unused) {
                        }
                    }
                    ((ArrayList) favoritePlaylistFragment.adapter.items).addAll(arrayList);
                    favoritePlaylistFragment.recyclerView.getRecycledViewPool().clear();
                    PlaylistAdapter playlistAdapter = favoritePlaylistFragment.adapter;
                    playlistAdapter.activity.runOnUiThread(new EventRunnable(playlistAdapter, (byte) 27));
                }
                return;
            }
            case 7: {
                FavoritePlaylistFragment fragment = (FavoritePlaylistFragment) this.first;
                ArrayList ids = (ArrayList) this.second;
                HashMap items = (HashMap) this.third;
                // Loads one page of the favorite playlist; the current page token is kept so a
                // failed details request can restore it and the same page is read again.
                String previousToken = AppGlobals.nextPageToken;
                boolean[] failed = {false};
                JSONObject response = YoutubeApi.fetchPlaylistPage(fragment.playlistId, AppGlobals.nextPageToken);
                if (response != null) {
                    try {
                        // A reply without nextPageToken marks the last page: the token becomes
                        // null and FavoriteUpdater kind 5 runs on the UI thread.
                        if (response.has("nextPageToken")) {
                            AppGlobals.nextPageToken = response.getString("nextPageToken");
                        } else {
                            AppGlobals.nextPageToken = null;
                            fragment.activity.runOnUiThread(new FavoriteUpdater(fragment, (byte) 5));
                        }
                        JSONArray entries = response.getJSONArray("items");
                        // An empty page also ends paging, with FavoriteUpdater kind 6.
                        if (entries.length() == 0) {
                            AppGlobals.nextPageToken = null;
                            fragment.activity.runOnUiThread(new FavoriteUpdater(fragment, (byte) 6));
                        }
                        for (int k = 0; k < entries.length(); k++) {
                            JSONObject entry = entries.getJSONObject(k);
                            if (!entry.has("snippet")) {
                                continue;
                            }
                            JSONObject snippet = entry.getJSONObject("snippet");
                            // Live or upcoming entries are skipped: liveBroadcastContent must be
                            // absent or exactly "none" (compared with case here), and resourceId
                            // is required.
                            if ((!snippet.has("liveBroadcastContent") || snippet.getString("liveBroadcastContent").equals("none"))
                                    && snippet.has("resourceId")) {
                                JSONObject resourceId = snippet.getJSONObject("resourceId");
                                String videoId = resourceId.has("videoId") ? resourceId.getString("videoId") : null;
                                if (videoId == null) {
                                    continue;
                                }
                                ArrayList loadedIds = AppGlobals.loadedIds;
                                // loadedIds is shared across pages, so a video already loaded on
                                // an earlier page is not added twice.
                                if (loadedIds.contains(videoId)) {
                                    continue;
                                }
                                // The id is recorded before the title check, so an entry without a
                                // title stays marked as loaded.
                                loadedIds.add(videoId);
                                String title = snippet.has("title") ? HtmlUtils.unescape(snippet.getString("title")) : null;
                                if (title == null) {
                                    continue;
                                }
                                String description = snippet.has("description") ? snippet.getString("description") : null;
                                String channelId = snippet.has("channelId") ? snippet.getString("channelId") : null;
                                String channelTitle = snippet.has("channelTitle") ? snippet.getString("channelTitle") : null;
                                String publishedAt = snippet.has("publishedAt") ? snippet.getString("publishedAt") : null;
                                String best;
                                String medium;
                                if (snippet.has("thumbnails")) {
                                    JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                                    JSONObject mediumThumb;
                                    // The small thumbnail comes from medium; the large one prefers
                                    // maxres, then standard, then high, and uses medium when none
                                    // of those exist.
                                    if (thumbnails.has("medium") && (mediumThumb = thumbnails.getJSONObject("medium")).has("url")) {
                                        medium = mediumThumb.getString("url");
                                    } else {
                                        medium = null;
                                    }
                                    if (thumbnails.has("maxres")) {
                                        JSONObject thumb = thumbnails.getJSONObject("maxres");
                                        best = thumb.has("url") ? thumb.getString("url") : null;
                                    } else if (thumbnails.has("standard")) {
                                        JSONObject thumb = thumbnails.getJSONObject("standard");
                                        best = thumb.has("url") ? thumb.getString("url") : null;
                                    } else if (thumbnails.has("high")) {
                                        JSONObject thumb = thumbnails.getJSONObject("high");
                                        best = thumb.has("url") ? thumb.getString("url") : null;
                                    } else {
                                        best = medium;
                                    }
                                } else {
                                    best = null;
                                    medium = null;
                                }
                                // Without a medium URL the thumbnail URL is built from the video
                                // id, and that value also becomes the large one when no larger
                                // image was found.
                                if (medium == null) {
                                    medium = YoutubeApi.thumbnailUrl(videoId);
                                }
                                String large = best == null ? medium : best;
                                ids.add(videoId);
                                items.put(videoId, new MediaItem(videoId, "youtube#video", title, channelTitle, description,
                                        channelId, publishedAt, medium, large));
                            }
                        }
                        if (!ids.isEmpty()) {
                            // One request fetches durations and statistics for all ids of the
                            // page.
                            JSONObject details = YoutubeApi.fetchVideos("contentDetails,statistics", ids.toArray());
                            // If that request fails, the page's ids are taken back out of
                            // loadedIds, the token is restored and failed is set, so the next load
                            // requests the same page again.
                            if (details == null) {
                                AppGlobals.loadedIds.removeAll(ids);
                                AppGlobals.nextPageToken = previousToken;
                                failed[0] = true;
                                fragment.activity.runOnUiThread(new FavoriteUpdater(fragment, (byte) 7));
                            } else {
                                JSONArray detailItems = details.getJSONArray("items");
                                videos:
                                for (int k = 0; k < detailItems.length(); k++) {
                                    JSONObject detail = detailItems.getJSONObject(k);
                                    String id = detail.has("id") ? detail.getString("id") : null;
                                    if (id == null) {
                                        continue;
                                    }
                                    String duration;
                                    if (detail.has("contentDetails")) {
                                        JSONObject contentDetails = detail.getJSONObject("contentDetails");
                                        if (contentDetails.has("regionRestriction")) {
                                            JSONObject restriction = contentDetails.getJSONObject("regionRestriction");
                                            if (restriction.has("blocked")) {
                                                JSONArray blocked = restriction.getJSONArray("blocked");
                                                for (int b = 0; b < blocked.length(); b++) {
                                                    // A video blocked in AppGlobals.countryCode is
                                                    // skipped by continuing the outer loop, so its
                                                    // duration stays null and the list below leaves it
                                                    // out.
                                                    if (blocked.getString(b).equalsIgnoreCase(AppGlobals.countryCode)) {
                                                        continue videos;
                                                    }
                                                }
                                            }
                                        }
                                        if (contentDetails.has("duration")) {
                                            String rawDuration = contentDetails.getString("duration");
                                            // A zero duration (PT0S) is skipped the same way, so
                                            // such videos never reach the list.
                                            if (rawDuration.equals("PT0S")) {
                                                continue;
                                            }
                                            duration = AppGlobals.formatDuration(rawDuration);
                                        } else {
                                            duration = null;
                                        }
                                        if (contentDetails.has("definition")) {
                                            contentDetails.getString("definition");
                                        }
                                    } else {
                                        duration = null;
                                    }
                                    String likeCount;
                                    String viewCount;
                                    if (detail.has("statistics")) {
                                        JSONObject statistics = detail.getJSONObject("statistics");
                                        // View and like counts are formatted for display; an item
                                        // without statistics keeps both as null.
                                        viewCount = statistics.has("viewCount") ? AppGlobals.formatCount(statistics.getString("viewCount")) : null;
                                        likeCount = statistics.has("likeCount") ? AppGlobals.formatCount(statistics.getString("likeCount")) : null;
                                        if (statistics.has("dislikeCount")) {
                                            AppGlobals.formatCount(statistics.getString("dislikeCount"));
                                        }
                                    } else {
                                        likeCount = null;
                                        viewCount = null;
                                    }
                                    MediaItem mediaItem = (MediaItem) items.get(id);
                                    if (mediaItem != null) {
                                        mediaItem.duration = duration;
                                        mediaItem.viewCount = viewCount;
                                        mediaItem.likeCount = likeCount;
                                    }
                                }
                            }
                        }
                        // The list follows the playlist order in ids and keeps only items that got
                        // a duration; after a failed details request it is empty, so the UI job
                        // adds nothing.
                        ArrayList list = new ArrayList<>();
                        int size = ids.size();
                        for (int k = 0; k < size; k++) {
                            MediaItem mediaItem = (MediaItem) items.get((String) ids.get(k));
                            if (mediaItem != null && mediaItem.duration != null) {
                                list.add(mediaItem);
                            }
                        }
                        // The failed flag array itself goes to the kind 6 job, so that job sees
                        // whether the details request failed.
                        fragment.activity.runOnUiThread(new BackgroundTask3((Object) fragment, failed, list, (byte) 6));
                    } catch (JSONException unused) {
                    }
                }
                // These steps also run when the reply was null or a JSONException stopped parsing:
                // FavoriteUpdater kind 0 runs, loading is cleared, and kind 1 follows only when
                // nothing failed.
                fragment.activity.runOnUiThread(new FavoriteUpdater(fragment, (byte) 0));
                fragment.loading = false;
                if (!failed[0]) {
                    fragment.activity.runOnUiThread(new FavoriteUpdater(fragment, (byte) 1));
                }
                return;
            }
            case 8: {
                // Puts a new title on every copy of a video: queue entries, the last and prepared
                // items and, if it is the playing stream, also the listener, title view, now
                // playing display and notification.
                PlaybackManager playbackManager = (PlaybackManager) this.first;
                String videoId = (String) this.second;
                String title = (String) this.third;
                ArrayList queue = AppGlobals.queue;
                int size = queue.size();
                for (int k = 0; k < size; k++) {
                    MediaItem queued = (MediaItem) queue.get(k);
                    if (videoId.equals(queued.id)) {
                        queued.title = title;
                    }
                }
                // The two slots may be null and are skipped then.
                MediaItem[] others = {AppGlobals.lastItem, AppGlobals.preparedItem};
                for (int k = 0; k < 2; k++) {
                    MediaItem other = others[k];
                    if (other != null && videoId.equals(other.id)) {
                        other.title = title;
                    }
                }
                MediaItem playing = AppGlobals.fallbackStream;
                if (playing != null && videoId.equals(playing.id)) {
                    playing.title = title;
                    PlayerListener playerListener = AppGlobals.playerListener;
                    if (playerListener != null) {
                        playerListener.title = title;
                    }
                    playbackManager.activity.titleView.setText(title);
                    playbackManager.activity.refreshNowPlaying();
                    PlayerService.updateNotification();
                }
                // The adapter is notified last so every list row shows the renamed items.
                PlaylistAdapter adapter = playbackManager.adapter;
                if (adapter != null) {
                    adapter.notifyChanged();
                }
                return;
            }
            case 9: {
                MediaLoader mediaLoader = (MediaLoader) this.first;
                MediaItemList mediaItemList = (MediaItemList) this.second;
                MediaPeriodHolder mediaPeriodHolder = (MediaPeriodHolder) this.third;
                // Rebuilds the media period queue from a snapshot of the item list; the first and
                // reading periods are set only when the snapshot is not empty.
                ImportCoordinator importCoordinator = mediaLoader.coordinator;
                PeriodList periods = mediaItemList.snapshot();
                PeriodQueueState queueState = importCoordinator.periodQueue;
                PlaybackEngine engine = importCoordinator.engine;
                queueState.periods = PeriodSnapshot.copyOf(periods);
                if (!periods.isEmpty()) {
                    queueState.firstPeriod = (MediaPeriodHolder) periods.get(0);
                    queueState.readingPeriod = mediaPeriodHolder;
                }
                // An existing current period is kept; only a missing one is resolved from the
                // snapshot, the first period and the window.
                if ((MediaPeriodHolder) queueState.currentPeriod == null) {
                    queueState.currentPeriod = PeriodQueueState.resolve(engine, (PeriodSnapshot) queueState.periods,
                            (MediaPeriodHolder) queueState.firstPeriod, (Pair2) queueState.window);
                }
                // The queue is updated with the engine's current timeline after its fields are
                // set.
                queueState.update(engine.currentTimeline());
                return;
            }
            case 10: {
                VideoPlaybackController videoPlaybackController = (VideoPlaybackController) this.first;
                MediaItem mediaItem = (MediaItem) this.second;
                String error = (String) this.third;
                // Extraction errors are ignored once the controller is stopped or the failed item
                // is no longer current.
                if (!videoPlaybackController.stopped) {
                    MediaItem current = AppGlobals.currentItem;
                    if (current != null && mediaItem != null && mediaItem.id.equals(current.id)) {
                        // The error is shown after at least 2 attempts, unless play mode 1 is on
                        // while up-next is running; attempts 0 and 1 start another
                        // VideoLoadRunnable thread.
                        if (videoPlaybackController.attempts >= 2 && (AppGlobals.playMode != 1 || !YoutubeApi.upNextRunning)) {
                            Logger3.debug(StringFormat.concat("Player_Extract Error: ", error));
                            MediaItem latest = AppGlobals.currentItem;
                            // The current item is read again right before showing the error, so a
                            // switch during logging does not show the error over another video.
                            if (latest != null && mediaItem.id.equals(latest.id)) {
                                videoPlaybackController.showError(error);
                            }
                        } else {
                            new Thread(new VideoLoadRunnable(videoPlaybackController, mediaItem, (byte) 0)).start();
                        }
                    }
                }
                return;
            }
            case 11:
                playLocalFile();
                return;
            case 12: {
                VideoPlaybackController videoPlaybackController = (VideoPlaybackController) this.first;
                SonosZone sonosZone = (SonosZone) this.second;
                String str = (String) this.third;
                // The flag passed to the UI job is true when the speaker reports a non-empty
                // transport URI that does not contain str, meaning it holds other content.
                String uri = sonosZone.transportUri();
                boolean z = uri != null && !uri.isEmpty() && !uri.contains(str);
                videoPlaybackController.activity.runOnUiThread(new PlayerUiTask(videoPlaybackController, z, (byte) 1));
                return;
            }
            case 13:
                applyChapters();
                return;
            case 14:
                attachSurface();
                return;
            case 15:
                handleSonosState();
                return;
            case 16:
                showSearchSuggestions();
                return;
            case 17:
                checkZoneGroup();
                return;
            case 18:
                removeFromGroup();
                return;
            case 19:
                discoverSonos();
                return;
            case 20:
                appendListItems();
                return;
            case 21:
                appendRecentVideos();
                return;
            case 22:
                resolveChannel();
                return;
            case 23:
                showSubscribeChannel();
                return;
            case 24:
                loadUpNext();
                return;
            case 25:
                appendPlaylistItems();
                return;
            default: {
                // YouTube playlist version of the kind 7 loader: same paging, filtering and
                // restore-on-failure steps, but with ItemUpdater, kind 25 for the UI job, and
                // case-insensitive checks for live content and zero duration.
                YoutubePlaylistFragment fragment = (YoutubePlaylistFragment) this.first;
                ArrayList ids = (ArrayList) this.second;
                HashMap items = (HashMap) this.third;
                String previousToken = AppGlobals.nextPageToken;
                boolean[] failed = {false};
                JSONObject response = YoutubeApi.fetchPlaylistPage(fragment.playlistId, AppGlobals.nextPageToken);
                if (response != null) {
                    try {
                        // A missing nextPageToken ends paging with ItemUpdater kind 5; an empty
                        // items array below does the same with kind 6.
                        if (response.has("nextPageToken")) {
                            AppGlobals.nextPageToken = response.getString("nextPageToken");
                        } else {
                            AppGlobals.nextPageToken = null;
                            fragment.activity.runOnUiThread(new ItemUpdater(fragment, (byte) 5));
                        }
                        JSONArray entries = response.getJSONArray("items");
                        if (entries.length() == 0) {
                            AppGlobals.nextPageToken = null;
                            fragment.activity.runOnUiThread(new ItemUpdater(fragment, (byte) 6));
                        }
                        for (int k = 0; k < entries.length(); k++) {
                            JSONObject entry = entries.getJSONObject(k);
                            if (!entry.has("snippet")) {
                                continue;
                            }
                            JSONObject snippet = entry.getJSONObject("snippet");
                            if ((!snippet.has("liveBroadcastContent") || snippet.getString("liveBroadcastContent").equalsIgnoreCase("none"))
                                    && snippet.has("resourceId")) {
                                JSONObject resourceId = snippet.getJSONObject("resourceId");
                                String videoId = resourceId.has("videoId") ? resourceId.getString("videoId") : null;
                                if (videoId == null) {
                                    continue;
                                }
                                ArrayList loadedIds = AppGlobals.loadedIds;
                                // loadedIds is the same shared list that the favorites loader
                                // uses.
                                if (loadedIds.contains(videoId)) {
                                    continue;
                                }
                                loadedIds.add(videoId);
                                String title = snippet.has("title") ? HtmlUtils.unescape(snippet.getString("title")) : null;
                                if (title == null) {
                                    continue;
                                }
                                String description = snippet.has("description") ? snippet.getString("description") : null;
                                String channelId = snippet.has("channelId") ? snippet.getString("channelId") : null;
                                String channelTitle = snippet.has("channelTitle") ? snippet.getString("channelTitle") : null;
                                String publishedAt = snippet.has("publishedAt") ? snippet.getString("publishedAt") : null;
                                String best;
                                String medium;
                                if (snippet.has("thumbnails")) {
                                    JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                                    JSONObject mediumThumb;
                                    if (thumbnails.has("medium") && (mediumThumb = thumbnails.getJSONObject("medium")).has("url")) {
                                        medium = mediumThumb.getString("url");
                                    } else {
                                        medium = null;
                                    }
                                    if (thumbnails.has("maxres")) {
                                        JSONObject thumb = thumbnails.getJSONObject("maxres");
                                        best = thumb.has("url") ? thumb.getString("url") : null;
                                    } else if (thumbnails.has("standard")) {
                                        JSONObject thumb = thumbnails.getJSONObject("standard");
                                        best = thumb.has("url") ? thumb.getString("url") : null;
                                    } else if (thumbnails.has("high")) {
                                        JSONObject thumb = thumbnails.getJSONObject("high");
                                        best = thumb.has("url") ? thumb.getString("url") : null;
                                    } else {
                                        best = medium;
                                    }
                                } else {
                                    best = null;
                                    medium = null;
                                }
                                if (medium == null) {
                                    medium = YoutubeApi.thumbnailUrl(videoId);
                                }
                                String large = best == null ? medium : best;
                                ids.add(videoId);
                                items.put(videoId, new MediaItem(videoId, "youtube#video", title, channelTitle, description,
                                        channelId, publishedAt, medium, large));
                            }
                        }
                        if (!ids.isEmpty()) {
                            JSONObject details = YoutubeApi.fetchVideos("contentDetails,statistics", ids.toArray());
                            // On failure the ids are taken back out of loadedIds, the token is
                            // restored and ItemUpdater kind 7 runs, so the same page can be
                            // requested again.
                            if (details == null) {
                                AppGlobals.loadedIds.removeAll(ids);
                                AppGlobals.nextPageToken = previousToken;
                                failed[0] = true;
                                fragment.activity.runOnUiThread(new ItemUpdater(fragment, (byte) 7));
                            } else {
                                JSONArray detailItems = details.getJSONArray("items");
                                videos:
                                for (int k = 0; k < detailItems.length(); k++) {
                                    JSONObject detail = detailItems.getJSONObject(k);
                                    String id = detail.has("id") ? detail.getString("id") : null;
                                    if (id == null) {
                                        continue;
                                    }
                                    String duration;
                                    if (detail.has("contentDetails")) {
                                        JSONObject contentDetails = detail.getJSONObject("contentDetails");
                                        if (contentDetails.has("regionRestriction")) {
                                            JSONObject restriction = contentDetails.getJSONObject("regionRestriction");
                                            if (restriction.has("blocked")) {
                                                JSONArray blocked = restriction.getJSONArray("blocked");
                                                for (int b = 0; b < blocked.length(); b++) {
                                                    // Videos blocked in the user's country are skipped
                                                    // through the outer loop label and end up without a
                                                    // duration.
                                                    if (blocked.getString(b).equalsIgnoreCase(AppGlobals.countryCode)) {
                                                        continue videos;
                                                    }
                                                }
                                            }
                                        }
                                        if (contentDetails.has("duration")) {
                                            String rawDuration = contentDetails.getString("duration");
                                            if (rawDuration.equalsIgnoreCase("PT0S")) {
                                                continue;
                                            }
                                            duration = AppGlobals.formatDuration(rawDuration);
                                        } else {
                                            duration = null;
                                        }
                                        if (contentDetails.has("definition")) {
                                            contentDetails.getString("definition");
                                        }
                                    } else {
                                        duration = null;
                                    }
                                    String likeCount;
                                    String viewCount;
                                    if (detail.has("statistics")) {
                                        JSONObject statistics = detail.getJSONObject("statistics");
                                        viewCount = statistics.has("viewCount") ? AppGlobals.formatCount(statistics.getString("viewCount")) : null;
                                        likeCount = statistics.has("likeCount") ? AppGlobals.formatCount(statistics.getString("likeCount")) : null;
                                        if (statistics.has("dislikeCount")) {
                                            AppGlobals.formatCount(statistics.getString("dislikeCount"));
                                        }
                                    } else {
                                        likeCount = null;
                                        viewCount = null;
                                    }
                                    MediaItem mediaItem = (MediaItem) items.get(id);
                                    if (mediaItem != null) {
                                        mediaItem.duration = duration;
                                        mediaItem.viewCount = viewCount;
                                        mediaItem.likeCount = likeCount;
                                    }
                                }
                            }
                        }
                        ArrayList list = new ArrayList<>();
                        int size = ids.size();
                        for (int k = 0; k < size; k++) {
                            MediaItem mediaItem = (MediaItem) items.get((String) ids.get(k));
                            // Only items with a duration reach the UI, in playlist order; blocked,
                            // zero-length or failed entries stay in items but are not shown.
                            if (mediaItem != null && mediaItem.duration != null) {
                                list.add(mediaItem);
                            }
                        }
                        // The kind 25 job receives the failed flag array and the list and applies
                        // them on the UI thread through appendPlaylistItems.
                        fragment.activity.runOnUiThread(new BackgroundTask3((Object) fragment, failed, list, (byte) 25));
                    } catch (JSONException unused) {
                    }
                }
                // Unlike the favorites loader, this branch ends with ItemUpdater kinds 1 and 2;
                // kind 2 is posted only when the details request did not fail.
                fragment.activity.runOnUiThread(new ItemUpdater(fragment, (byte) 1));
                fragment.loading = false;
                if (!failed[0]) {
                    fragment.activity.runOnUiThread(new ItemUpdater(fragment, (byte) 2));
                }
                return;
            }
        }
    }
}
