/*
 * Runs one of about thirty small jobs on a pair of objects, picking the job by a byte code fixed
 * at construction. Each case casts the two stored objects to the types that job needs, so the code
 * and the argument types must match or the cast throws ClassCastException. Several jobs hand work
 * on by building another BackgroundTask2 with a different code and running it on a new thread,
 * such as 10 to 9 and 26 to 27. Many others post their results to the UI thread through
 * runOnUiThread. The static heldSourceInfo is the only state shared between instances: code 23
 * sets it and code 24 clears it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Runs one of several small tasks, picked by kind, on the two objects it was given.
public final class BackgroundTask2 implements Runnable {
    /**
     * Selects the branch in run. Codes 0 to 28 have their own cases, and any other byte value,
     * negative ones included, goes to the default branch.
     */
    public final byte kind;
    /**
     * First operand. Its runtime type depends on kind and is cast in run without a check.
     */
    public final Object first;
    /**
     * Second operand, cast the same way as first. It is null only where the chosen case accepts
     * null, as code 28 does for an unknown video status.
     */
    public final Object second;
    /**
     * Shared by every instance. Code 23 stores the SourceInfo here before sending its message, and
     * code 24 sets it back to null after sending its own.
     */
    public static SourceInfo heldSourceInfo;

    /**
     * General constructor: the caller supplies both operands and the code, and nothing checks that
     * they fit the case the code selects.
     */
    public BackgroundTask2(
            final Object obj,
            final Object obj2,
            final byte code) {

        kind = code;
        first = obj;
        second = obj2;
    }

    /**
     * Fixes kind at 23, the case that stores the SourceInfo in heldSourceInfo and sends event 1017
     * through the player's coordinator.
     */
    public BackgroundTask2(
            final ServiceHolder sh,
            final SourceInfo sourceInfo,
            final TrackFormat2 tf) {

        kind = 23;
        first = sh;
        second = sourceInfo;
    }

    /**
     * Dispatches on kind and returns nothing. Code 11 blocks the calling thread on latches for up
     * to about 6.3 seconds, and codes 9, 12 and 18 make fetches or volume calls before posting UI
     * work.
     */
    @Override
    public final void run() {

        switch (kind) {
            case 0:
                // Starts the given intent. If the system refuses it with a SecurityException, a
                // web page chosen by the device maker is opened instead.
                MainActivity activity = (MainActivity) first;

                try {
                    activity.startActivity((Intent) second);
                } catch (SecurityException ignore) {
                    // Locale.ROOT keeps the lowercasing independent of the device language, so a
                    // maker name with an "I" still matches its case label under a Turkish locale.
                    String brand = Build.MANUFACTURER;
                    String link = null;

                    // A recognised maker gives a path equal to its lowercase name, any other maker
                    // gives "general", and link stays null only when MANUFACTURER is null.
                    if (brand != null) {
                        switch (brand.toLowerCase(Locale.ROOT)) {
                            case "xiaomi":
                                link = "xiaomi";
                                break;
                            case "samsung":
                                link = "samsung";
                                break;
                            case "huawei":
                                link = "huawei";
                                break;
                            case "google":
                                link = "google";
                                break;
                            case "oneplus":
                                link = "oneplus";
                                break;
                            case "oppo":
                                link = "oppo";
                                break;
                            case "wiko":
                                link = "wiko";
                                break;
                            case "sony":
                                link = "sony";
                                break;
                            case "meizu":
                                link = "meizu";
                                break;
                            case "lenovo":
                                link = "lenovo";
                                break;
                            case "htc":
                                link = "htc";
                                break;
                            case "nokia":
                                link = "nokia";
                                break;
                            case "asus":
                                link = "asus";
                                break;
                            default:
                                link = "general";
                                break;
                        }
                    }

                    // With no maker name the base page is opened without a path. Exceptions from
                    // these fallback startActivity calls are not caught here.
                    if (link != null)
                        activity.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://dontkillmyapp.com/" + link)));
                    else
                        activity.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://dontkillmyapp.com")));
                }

                break;

            case 1:
                MainActivity windowOwner = ((MainActivity) first);
                // Replaces the activity window's attributes with the given parameters in one
                // setAttributes call.
                WindowManager.LayoutParams p = (WindowManager.LayoutParams) second;
                
                windowOwner.getWindow().setAttributes(p);
                break;

            case 2:
                activity = ((MainActivity) first);
                // The editor is handed to the neutral button's SkipCheckClickListener, which
                // receives it together with the activity and code 1.
                SharedPreferences.Editor prefEdit = (SharedPreferences.Editor) second;
                MaterialDialogBuilder dialogBuilder = new MaterialDialogBuilder(activity);

                dialogBuilder.prepare();
                // The notification prompt's format string gets the playback service's display name
                // inserted as its single argument.
                dialogBuilder.message = String.format(
                                activity.getString(R.string.sonostube_enable_notification),
                                activity.getString(R.string.sonostube_playback_service));
                // With cancelable and cancelOnTouchOutside both false, neither the back key nor a
                // tap outside closes the dialog, so the three labelled buttons are the way out.
                dialogBuilder.cancelable = false;
                dialogBuilder.cancelOnTouchOutside = false;
                dialogBuilder.autoDismiss = false;
                dialogBuilder.neutralLabel = activity.getText(R.string.sonostube_not_show_again);
                dialogBuilder.neutralAction = new SkipCheckClickListener(prefEdit, activity, (byte) 1);

                dialogBuilder.setNegativeLabel(R.string.sonostube_cancel);
                dialogBuilder.negativeAction = new DialogButtonAction((byte) 23);
                dialogBuilder.setPositiveLabel(R.string.sonostube_device_notification);
                // The positive button runs MainActivityActions code 8 on the activity, and the
                // negative button runs DialogButtonAction code 23.
                dialogBuilder.positiveAction = new MainActivityActions(activity, (byte) 8);
                dialogBuilder.display();

                break;

            case 3:
                ExoController exoController = (ExoController) first;
                ft1 cachedLiveSeekMap = (ft1) second;
                // While a seek is in progress (currentSeek non-null), an UnseekableMap built with
                // the value Long.MIN_VALUE + 1 replaces the map. Otherwise the cached map is used
                // as is.
                exoController.seekMap = ((exoController.currentSeek != null) ? new UnseekableMap(-9223372036854775807L) : cachedLiveSeekMap);
                exoController.durationUs = cachedLiveSeekMap.h();

                // Live only when the controller is not released and h() returns Long.MIN_VALUE +
                // 1. For example, h() = 120000000 gives isLive false and liveType 1, and the
                // sentinel gives true and 7.
                boolean isLive = (!exoController.released && (cachedLiveSeekMap.h() == -9223372036854775807L));

                exoController.isLive = isLive;
                exoController.liveType = (byte) ((isLive != false) ? 7 : 1);

                // A prepared controller reports the new duration, map and live flag to its event
                // sink. An unprepared one is reset instead and nothing is reported.
                if (exoController.prepared)
                    exoController.eventSink.onTimelineChanged(exoController.durationUs, cachedLiveSeekMap, isLive);
                else
                    exoController.reset();

                break;

            case 4:
                ((ActionBarLike) first).applyTypeface((Typeface) second);
                break;

            case 5:
                FeedFragment ff = (FeedFragment) first;
                String gl = (String) second;

                // Passes the string straight to the fragment's updateTitle.
                ff.updateTitle(gl);

                break;

            case 6:
                // Draws the rotating ring until the view stops it.
                ((SearchRingView) first).spin((SurfaceHolder) second);
                break;

            case 7:
                SettingsFragment settingsFragment = ((SettingsFragment) first);
                String newLanguage = (String) second;
                // The locale goes first into the activity's Resources, then into the application
                // context's Resources if that is a different object. The reference comparison
                // stops the same object from being updated twice.
                Resources currentAppResources = settingsFragment.activity.getResources();

                QueueUtil.applyLocale(currentAppResources, newLanguage);

                Context appContext = settingsFragment.activity.getApplicationContext();
                if (appContext != null && appContext.getResources() != currentAppResources) {
                    Resources appResources = appContext.getResources();
                    QueueUtil.applyLocale(appResources, newLanguage);
                }

                le0 fragmentManager = settingsFragment.activity.supportFragmentManager();

                // The fragment transaction steps run in this order on this thread, and then the
                // two ActivityTask codes 5 and 15 are posted in that order.
                we ft1 = new we(fragmentManager);
                ft1.g(settingsFragment);
                ft1.f();
                ft1.b(new CommitCallback(7, settingsFragment));
                ft1.f();

                activity = settingsFragment.activity;
                // runOnUiThread runs the task at once when called on the UI thread and otherwise
                // queues it, so code 5 always goes ahead of code 15.
                activity.runOnUiThread(new ActivityTask(activity, (byte) 5));

                activity = settingsFragment.activity;
                activity.runOnUiThread(new ActivityTask(activity, (byte) 15));

                break;

            case 8:
                SettingsFragment settingsFrag = (SettingsFragment) first;
                ArrayList<ZoneGroupInfo> displayedZones = (ArrayList<ZoneGroupInfo>) second;
                // Cleared before the checks, so the flag is reset even when the picker is not
                // shown.
                settingsFrag.isStarted = false;

                // The picker opens only if o() is true, the activity is not finishing and M() on
                // its fragment manager is false.
                if (settingsFrag.o() && !settingsFrag.activity.isFinishing() && !settingsFrag.activity.supportFragmentManager().M()) {

                    // The stored zone keys are joined in sorted order and compared to each
                    // displayed zone's name to find the row to preselect.
                    ArrayList<String> previouslySavedNames = new ArrayList<>(AppGlobals.zones.keySet());
                    String previouslySaved = DelegatingHandler.joinSorted(previouslySavedNames);

                    ArrayList<String> zoneNamesFromTheList = new ArrayList<>();
                    // Stays -1 when no zone name matches. If several match, the last matching
                    // index wins.
                    int savedNamesIndex = -1;

                    for (int i = 0; i < displayedZones.size(); i++) {
                        ArrayList<String> zoneSpeakers = displayedZones.get(i).members;
                        String summaryLine = "";

                        // Lists at most three members and counts the rest. For members A, B, C, D
                        // and E the line is "A, B, C +2", and for a single member it is just that
                        // name.
                        for (int j = 0; j < zoneSpeakers.size() && j < 3; j++) {
                            summaryLine += (j == 0 ? "" : ", ") + zoneSpeakers.get(j);
                        }

                        if (zoneSpeakers.size() > 3) {
                            summaryLine += " +" + (zoneSpeakers.size() - 3);
                        }

                        zoneNamesFromTheList.add(summaryLine);

                        if (displayedZones.get(i).name.equals(previouslySaved))
                            savedNamesIndex = i;
                    }

                    // An extra row for entering an address by hand is added last, so its index
                    // equals displayedZones.size(). With no zones it is the only row and the
                    // preselected index is -1.
                    zoneNamesFromTheList.add(settingsFrag.getStringRes(R.string.sonostube_discovery_note_ip_enter));

                    PickSheetFragment pickSheetFragment = PickSheetFragment.newInstance(
                    	settingsFrag.getStringRes(R.string.sonostube_discover_my_sonos),
                    	zoneNamesFromTheList,
                    	savedNamesIndex,
                        new SonosSelectionListener(settingsFrag, savedNamesIndex, displayedZones)
                    );

                    pickSheetFragment.T(settingsFrag.activity.supportFragmentManager(), "Sonos_Systems_Fragment");
                }

                break;

            case 9:
                SettingsFragment settingsFrag1 = (SettingsFragment) first;
                HashMap<String, Integer> volumesBeforeChange = (HashMap<String, Integer>) second;
                StringBuilder restoredVolumesMsg = new StringBuilder();

                // For each zone with a positive stored amount and a cached volume, the new volume
                // is that amount plus the cached one, capped at 100. For example, cached 20 with
                // 35 gives 55, and cached 80 with 40 gives 100.
                for (Map.Entry<String, Integer> entry : volumesBeforeChange.entrySet()) {
                    SonosZone zone = (SonosZone) AppGlobals.zones.get(entry.getKey());
                    Integer savedVolume = (Integer) AppGlobals.channelCache.get(entry.getKey());

                    // Entries whose zone or cached volume is missing, or whose amount is 0 or
                    // less, are skipped without changing the cache.
                    if (zone != null && savedVolume != null && entry.getValue() > 0) {
                        int originalVolume = savedVolume;
                        int fadeInPeakVolume = Math.min(100, entry.getValue() + originalVolume);
                        Object set = zone.setVolume(fadeInPeakVolume);

                        // A non-null result from setVolume is treated as success. Only then is the
                        // cache updated and the room added to the log line, as in "Kitchen 55,
                        // Hall 100".
                        if (set != null) {
                            AppGlobals.channelCache.put(entry.getKey(), fadeInPeakVolume);

                            restoredVolumesMsg.append(restoredVolumesMsg.length() > 0 ? ", " : "")
                                    .append(zone.roomName).append(" ")
                                    .append(fadeInPeakVolume);
                        }
                    }
                }

                Logger3.debug("Sleep timer: the volume is put back (" + restoredVolumesMsg + ")");
                // SonosTask code 4 is posted after every entry has been tried, whether or not any
                // volume changed.
                settingsFrag1.activity.runOnUiThread(new SonosTask(settingsFrag1, (byte) 4));

                break;

            case 10:
                PollTask pollTaskFragment = (PollTask) first;
                HashMap<String, Integer> volumesBeforeChange1 = (HashMap<String, Integer>) second;
                // Moves the volume change (code 9) off the calling thread onto a new thread, using
                // the poll task's settings fragment as the target.
                Thread volumeRestoreThread = new Thread(new BackgroundTask2(pollTaskFragment.settings, volumesBeforeChange1, (byte) 9));
                volumeRestoreThread.start();

                break;

            case 11:
                DelegatingHandler delegatingHandler = (DelegatingHandler) first;
                LoadListener loadListener = (LoadListener) second;
                long searchStartTime = SystemClock.elapsedRealtime();
                final long SEARCH_TIMEOUT_MS = 6000L;

                // abandoned is shared with the collector, the discovery and the listener thread
                // and is set when the search must stop. seenIps is a concurrent set filled by the
                // collector, and its size is reported as the number of addresses asked.
                AtomicBoolean abandoned = new AtomicBoolean(false);
                ConcurrentHashMap.KeySetView<Object, Boolean> seenIps = ConcurrentHashMap.newKeySet();
                CountDownLatch decisionLatch = new CountDownLatch(1);

                // Two pools of three threads each are handed to the collector. Both are shut down
                // in the finally block, whatever the outcome.
                ExecutorService upnpExecutor = Executors.newFixedThreadPool(3);
                ExecutorService pingExecutor = Executors.newFixedThreadPool(3);

                // resultHolder is a one-element array so the collector can write the chosen
                // address into it. The collector gets the same lock, and the decision below reads
                // the holder under that lock.
                Object resultLock = new Object();
                String[] resultHolder = new String[]{ null };

                ArrayList<String> prioritizedCandidates = new ArrayList<>(AppGlobals.knownSpeakerIps);
                SharedPreferences sharedPref = AppGlobals.preferences;

                // Without stored preferences no address is promoted, and the candidates keep the
                // order of knownSpeakerIps.
                String previousSonosIp = (sharedPref == null) ? null :
                        sharedPref.getString(((Activity) delegatingHandler.activity).getString(R.string.key_last_sonos_ip), null);

                // the last used address is asked first
                if (previousSonosIp != null && prioritizedCandidates.remove(previousSonosIp))
                    prioritizedCandidates.add(0, previousSonosIp);

                // Starts at the number of candidates; the collector receives it along with the
                // other shared state.
                AtomicInteger pendingCandidates = new AtomicInteger(prioritizedCandidates.size());

                SpeakerCollector speakerCollector = new SpeakerCollector(abandoned, seenIps, prioritizedCandidates, upnpExecutor, pingExecutor, pendingCandidates, resultLock, resultHolder, decisionLatch);

                // Taken before the search and released in the finally block if still held.
                WifiManager.MulticastLock multicastLock = delegatingHandler.acquireMulticastLock();
                SonosDiscovery upnpDiscovery = new SonosDiscovery(((Activity) delegatingHandler.activity), speakerCollector, abandoned);
                Exception socketException = null;
                boolean discoveryResult = false;

                try (DatagramSocket ds = new DatagramSocket()) {
                    DelegatingHandler.logDiscovery("asking " + prioritizedCandidates.size() + " saved, searching for 6000 ms");

                    // Asks only the first candidate and waits up to 300 ms. If the collector sets
                    // abandoned in that time, the wider search is skipped.
                    if (!prioritizedCandidates.isEmpty()) {
                        speakerCollector.accept(prioritizedCandidates.get(0));
                        decisionLatch.await(300L, TimeUnit.MILLISECONDS);
                    }

                    if (!abandoned.get()) {
                        // Every candidate is passed in again, the first one included. After that,
                        // the multicast discovery and a listener thread on the datagram socket
                        // start searching.
                        for (String ip : prioritizedCandidates)
                            speakerCollector.accept(ip);

                        upnpDiscovery.startDiscovery();
                        new Thread(new BackgroundTask3(delegatingHandler, ds, abandoned, speakerCollector)).start();

                        // Waits only for what remains of the 6000 ms budget. If 300 ms have passed
                        // it waits up to 5700 ms, and it never waits a negative time.
                        decisionLatch.await(Math.max(0L, SEARCH_TIMEOUT_MS - (SystemClock.elapsedRealtime() - searchStartTime)), TimeUnit.MILLISECONDS);
                    }

                    boolean decided;

                    // The result is read and abandoned is set inside the lock the collector was
                    // given, so a writer holding that lock sees either the state before both
                    // changes or the state after both.
                    synchronized (resultLock) {
                        decided = (resultHolder[0] != null);
                        abandoned.set(true);
                    }

                    // Locale.US keeps a dot as the decimal mark. For example, 2345 ms prints as
                    // "2.35 s".
                    String timeSpent = String.format(Locale.US, "%.2f s", (SystemClock.elapsedRealtime() - searchStartTime) / 1000.0);

                    if (decided) {
                        DelegatingHandler.saveDiscoveredSpeakers(((Activity) delegatingHandler.activity), resultHolder[0]);

                        DelegatingHandler.logDiscovery("found via " + resultHolder[0] + " after " + timeSpent +
                                (prioritizedCandidates.contains(resultHolder[0]) ? " (a saved address)" : " (the search)"));

                        discoveryResult = true;
                    } else {
                        DelegatingHandler.logDiscovery("nothing after " + timeSpent + ", " + seenIps.size() + " asked");
                    }
                } catch (Exception failure) {
                    abandoned.set(true);
                    DelegatingHandler.logDiscovery("failed: " + AppRegistry.formatError(failure));

                    socketException = failure;
                } finally {
                    // Runs on success and on failure. shutdown lets work already submitted to the
                    // pools finish but accepts no new tasks, and the socket itself is closed by
                    // the try-with-resources.
                    abandoned.set(true);
                    upnpDiscovery.stopDiscovery();
                    upnpExecutor.shutdown();
                    pingExecutor.shutdown();
                    if (multicastLock != null && multicastLock.isHeld())
                        multicastLock.release();
                }

                // The running flag is cleared before the listener is called, so a callback can
                // start a new search.
                AppGlobals.discoveryRunning = false;

                // Exactly one callback is made: onFailure when an exception was caught, onFound
                // when an address was decided, and onNotFound otherwise.
                if (socketException != null)
                    loadListener.onFailure();
                else if (discoveryResult == true)
                    loadListener.onFound();
                else
                    loadListener.onNotFound();

                break;

            case 12:
                PlaylistController pc = (PlaylistController) first;
                ArrayList<VideoItem> ul = (ArrayList<VideoItem>) second;
                // The page number is captured before the fetch so it can be put back if the detail
                // request fails.
                int currentPage = AppGlobals.page;
                boolean[] cacheExceptionOccurredOuter = new boolean[]{ false };
                String oauthToken = pc.query;

                // pc.query is passed as the second argument to the page id fetch. A non-null
                // result replaces pageIds with a copy.
                List playlistIds = QueueUtil.fetchPageIds(AppGlobals.page, oauthToken, false);

                if (playlistIds != null)
                    AppGlobals.pageIds = new ArrayList<>(playlistIds);

                // A failed id fetch, or a page index of -1, posts RefreshRunnable code 2.
                // Processing still goes on if ids were returned.
                if (playlistIds == null || AppGlobals.page == -1)
                    pc.activity.runOnUiThread(new RefreshRunnable(pc, (byte) 2));

                if (playlistIds != null && !playlistIds.isEmpty()) {
                    // Only ids missing from the cache are requested, together with their snippet,
                    // contentDetails and statistics.
                    ArrayList<String> videoIdsNotInCache = CacheChecker.uncachedIds(playlistIds);

                    JSONObject resultsObj = videoIdsNotInCache.isEmpty() ?
                            new JSONObject() :
                            YoutubeApi.videoDetails("snippet,contentDetails,statistics", videoIdsNotInCache.toArray());

                    if (videoIdsNotInCache.isEmpty()) {
                        // nothing to ask for: an empty result
                        try {
                            resultsObj.put("items", new JSONArray());
                        } catch (JSONException ignore) {
                        }
                    } else if (resultsObj == null) {
                        // need to reset the page back to what it was
                        AppGlobals.page = currentPage;
                        // flag the request as failed
                        cacheExceptionOccurredOuter[0] = true;
                        pc.activity.runOnUiThread(new RefreshRunnable(pc, (byte) 3));
                    }

                    if (resultsObj != null) {
                        try {
                            // A JSONException from any of the getX calls ends the whole parse
                            // silently. In that case no BackgroundTask3 code 20 is posted,
                            // although items already added stay in ul.
                            JSONArray resultsArr = resultsObj.getJSONArray("items");

                            for (int i = 0; i < resultsArr.length(); i++) {
                                JSONObject details = resultsArr.getJSONObject(i);
                                String id = (details.has("id")) ? details.getString("id") : null;

                                // skip ids that were already loaded
                                if (id != null && !AppGlobals.loadedIds.contains(id)) {
                                    AppGlobals.loadedIds.add(id);

                                    if (details.has("snippet")) {
                                        JSONObject snippet = details.getJSONObject("snippet");
                                        // A video passes when liveBroadcastContent is missing or
                                        // equals "none". Any other value drops it.
                                        boolean noLiveContent = !snippet.has("liveBroadcastContent") ||
                                                snippet.getString("liveBroadcastContent").equals("none");

                                        if (noLiveContent) {
                                            String videoTitle = (snippet.has("title")) ? TitleFormatter.clean(snippet.getString("title")) : null;

                                            if (videoTitle != null) {
                                                String videoDescription = (snippet.has("description")) ? snippet.getString("description") : null;
                                                String videoCategoryId = (snippet.has("categoryId")) ? snippet.getString("categoryId") : null;
                                                String channelId = (snippet.has("channelId")) ? snippet.getString("channelId") : null;
                                                String channelTitle = (snippet.has("channelTitle")) ? snippet.getString("channelTitle") : null;
                                                String publishedAt = (snippet.has("publishedAt")) ? snippet.getString("publishedAt") : null;

                                                // lowMedUrl = the 'medium' image
                                                String lowMedUrl = null, thumbnailUrl = null;

                                                if (snippet.has("thumbnails")) {
                                                    JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                                                    JSONObject thumbnail;

                                                    // The medium image fills lowMedUrl. The large image
                                                    // is the first present of maxres, standard and high,
                                                    // and medium is used when none of them exist.
                                                    if (thumbnails.has("medium")) {
                                                        thumbnail = thumbnails.getJSONObject("medium");

                                                        if (thumbnail.has("url"))
                                                            lowMedUrl = thumbnail.getString("url");
                                                    }
                                                    if (thumbnails.has("maxres")) {
                                                        thumbnail = thumbnails.getJSONObject("maxres");

                                                        if (thumbnail.has("url"))
                                                            thumbnailUrl = thumbnail.getString("url");
                                                    } else if (thumbnails.has("standard")) {
                                                        thumbnail = thumbnails.getJSONObject("standard");

                                                        if (thumbnail.has("url"))
                                                            thumbnailUrl = thumbnail.getString("url");
                                                    } else if (thumbnails.has("high")) {
                                                        thumbnail = thumbnails.getJSONObject("high");

                                                        if (thumbnail.has("url"))
                                                            thumbnailUrl = thumbnail.getString("url");
                                                    } else {
                                                        thumbnailUrl = lowMedUrl;
                                                    }
                                                }

                                                // A missing medium url is built from the id. A large
                                                // url still missing, for example because the chosen
                                                // entry had no "url", falls back to the medium one,
                                                // so both end up set.
                                                if (lowMedUrl == null)
                                                    lowMedUrl = YoutubeApi.thumbnailUrl(id);
                                                if (thumbnailUrl == null)
                                                    thumbnailUrl = lowMedUrl;

                                                String durationStr = null, definitionStr = null;

                                                if (details.has("contentDetails")) {
                                                    JSONObject contentDetails = details.getJSONObject("contentDetails");

                                                    boolean regionRestricted = false;

                                                    if (contentDetails.has("regionRestriction")) {
                                                        JSONObject regionRestriction = contentDetails.getJSONObject("regionRestriction");

                                                        if (regionRestriction.has("blocked")) {
                                                            JSONArray blocked = regionRestriction.getJSONArray("blocked");

                                                            // The region match ignores case. A match makes the
                                                            // continue below skip to the next item in
                                                            // resultsArr, not just leave the inner loop.
                                                            for (int j = 0; j < blocked.length(); j++) {
                                                                if (blocked.getString(j).equalsIgnoreCase(AppGlobals.regionCode)) {
                                                                    regionRestricted = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // skip videos blocked in this region
                                                    if (regionRestricted)
                                                        continue;
                                                    if (contentDetails.has("duration")) {
                                                        String duration_abbr = contentDetails.getString("duration");

                                                        // skip videos with a zero duration
                                                        if (duration_abbr.equals("PT0S"))
                                                            continue;

                                                        // Only non-zero ISO 8601 durations reach
                                                        // formatDuration, because "PT0S" was skipped just
                                                        // above.
                                                        durationStr = AppGlobals.formatDuration(duration_abbr);
                                                    }
                                                    if (contentDetails.has("definition")) {
                                                        definitionStr = contentDetails.getString("definition");
                                                    }
                                                }

                                                String viewCountStr = null, likeCountStr = null, dislyCountStr = null;

                                                if (details.has("statistics")) {
                                                    JSONObject statistics = details.getJSONObject("statistics");

                                                    // Each count present is passed through formatCount
                                                    // as a string, and missing counts stay null in the
                                                    // item.
                                                    if (statistics.has("viewCount")) {
                                                        viewCountStr = AppGlobals.formatCount(
                                                                statistics.getString("viewCount"));
                                                    }
                                                    if (statistics.has("likeCount")) {
                                                        likeCountStr = AppGlobals.formatCount(
                                                                statistics.getString("likeCount"));
                                                    }
                                                    if (statistics.has("dislikeCount")) {
                                                        dislyCountStr = AppGlobals.formatCount(
                                                                statistics.getString("dislikeCount"));
                                                    }
                                                }

                                                VideoItem temp = new VideoItem(
                                                        id, videoTitle, durationStr, videoCategoryId, channelId, channelTitle,
                                                        videoDescription, definitionStr, viewCountStr, publishedAt,
                                                        lowMedUrl, thumbnailUrl, likeCountStr, dislyCountStr);
                                                // Added to the caller's list, so the list passed in
                                                // as second is changed in place.
                                                ul.add(temp);
                                            }
                                        }
                                    }
                                }
                            }

                            // keep only the items whose streamUrl is set
                            ArrayList<VideoItem> songsToCheck = new ArrayList<>();

                            for (VideoItem song : ul) {
                                if (song.streamUrl != null)
                                    songsToCheck.add(song);
                            }

                            // Only items with a stream url are checked against the page ids and
                            // the loaded ids. The result is handed to the UI task code 20 together
                            // with the failure flag array.
                            ArrayList<VideoItem> cacheDuplicates = CacheChecker.mergeWithCache(
                                    playlistIds, songsToCheck, AppGlobals.loadedIds);

                            pc.activity.runOnUiThread(new BackgroundTask3(pc, cacheExceptionOccurredOuter, cacheDuplicates, (byte) 20));
                        } catch (JSONException ignore) {
                        }
                    }
                }

                // Posted after the fetch and parse whether they found anything or not, followed by
                // clearing the loading flag on this thread.
                pc.activity.runOnUiThread(new RefreshRunnable(pc, (byte) 4));
                pc.loading = false;

                // Code 5 is skipped only when the detail request returned null, which the code
                // treats as a failure.
                if (cacheExceptionOccurredOuter[0] == false)
                    pc.activity.runOnUiThread(new RefreshRunnable(pc, (byte) 5));

                break;

            case 13:
                PlaylistAdapter pa = (PlaylistAdapter) first;
                VideoItem selectedPlaylistEntry = (VideoItem) second;
                // The rename dialog starts with the entry's id as its name. Its listener is a code
                // 14 task bound to the same adapter and id.
                BackgroundTask2 task = new BackgroundTask2(pa, selectedPlaylistEntry.id, (byte) 14);
                PlaylistFragment renameFragment = new PlaylistFragment();
                renameFragment.initialName = selectedPlaylistEntry.id;
                renameFragment.renameListener = task;

                renameFragment.T(pa.activity.supportFragmentManager(), "Rename_Fragment");

                break;

            case 14:
                PlaylistAdapter pa2 = (PlaylistAdapter) first;
                String videoId = (String) second;
                ArrayList<VideoItem> songPa = (ArrayList<VideoItem>) pa2.items;
                // Looks up the stored value for this id. With no entry nothing is renamed and no
                // playback update is posted.
                CacheEntry dialogState = DialogState.store.find(videoId);

                if (dialogState != null) {
                    String realName = dialogState.getValue();

                    // Every row with a matching id is renamed and h is called with its index, so
                    // duplicate entries of one video all change.
                    for (int i = 0; i < songPa.size(); i++) {
                        if (videoId
                                .equals(songPa.get(i).id)) {
                            songPa.get(i).name = realName;
                            pa2.h(i);
                        }
                    }

                    PlaybackManager pm = pa2.activity.playbackManager;
                    // The id and new name go to the playback manager through BackgroundTask3 code
                    // 8 on its activity's UI thread.
                    pm.activity.runOnUiThread(new BackgroundTask3(pm, videoId, realName, (byte) 8));
                }

                break;

            case 15:
                SurfaceHolderState sh = (SurfaceHolderState) first;
                SurfaceTexture newSt = (SurfaceTexture) second;

                SurfaceTexture oldSt = sh.texture;
                Surface oldSurface = sh.surface;

                // The new surface is built and stored before anything old is released, so sh never
                // holds a surface that has already been released.
                Surface newSurface = new Surface(newSt);
                sh.texture = newSt;
                sh.surface = newSurface;

                // The CopyOnWriteArrayList is iterated over a snapshot, so bindings added or
                // removed during the loop cause no ConcurrentModificationException. Each player is
                // moved to the new surface before the old one is released.
                for (ServiceBinding surfaceListener : (CopyOnWriteArrayList<ServiceBinding>) sh.bindings)
                    surfaceListener.player.V(newSurface);

                // Releasing the old texture and surface only after the players have switched keeps
                // any player from being left on a released surface.
                if (oldSt != null)
                    oldSt.release();
                if (oldSurface != null)
                    oldSurface.release();

                break;

            case 16:
                applyPendingUpdates();

                break;

            case 17:
                HashSet<String> uris00 = (HashSet<String>) first;
                Context context = (Context) second;
                // The URIs still in use are the stored ones plus the ones active in this instance,
                // which are copied while holding the active set's own lock.
                HashSet<String> cached00 = DialogState.store.usedUris();
                HashSet<String> instanceDownloads00 = DialogState.activeUris;

                synchronized (instanceDownloads00) {
                    cached00.addAll(instanceDownloads00);
                }

                // give up read access to uris that are no longer used
                for (String uri00 : uris00) {
                    if (!cached00.contains(uri00)) {
                        try {
                            // Any RuntimeException is ignored. For example,
                            // releasePersistableUriPermission throws SecurityException when no
                            // such grant is held, and that URI is simply skipped.
                            context.getContentResolver().releasePersistableUriPermission(Uri.parse(uri00), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (RuntimeException ignore) {
                        }
                    }
                }

                break;

            case 18:
                SubscriptionVideosFragment svf = (SubscriptionVideosFragment) first;
                String cID = (String) second;
                // Fetches the channel's videos on this thread and posts them with the channel id
                // to the fragment's UI as BackgroundTask3 code 21.
                ArrayList<VideoItem> channelVideos = YoutubeApi.channelVideos(cID, false, true);
                BaseFragment baseFrag = svf;
                baseFrag.activity.runOnUiThread(new BackgroundTask3(svf, cID, channelVideos, (byte) 21));

                break;

            case 19:
                q00 dialogFrag = (q00) first;
                View frame = (View) second;

                // A dialog that is being dismissed gets Q() called. Otherwise the frame slides
                // back to translationY 0 over 150 ms.
                if (dialogFrag.isDismissing == true)
                    dialogFrag.Q();
                else
                    frame.animate().translationY(0).setDuration(150).start();

                break;

            case 20:
                updateHeaderLines();

                break;

            case 21:
                checkVersionUpdate();

                break;

            case 22:
                ServiceHolder holder = (ServiceHolder) first;
                VideoDimensions videoSize = (VideoDimensions) second;
                ServiceBinding binding = holder.binding;
                b80 videoPlayer = binding.player;
                // The size is stored on the player before the event is sent to m with code 25.
                videoPlayer.i0 = videoSize;
                videoPlayer.m.e(25, new SizeChangeEvent(videoSize));

                break;

            case 23:
                holder = (ServiceHolder) first;
                SourceInfo metadata1 = (SourceInfo) second;
                binding = holder.binding;
                // Stored before event 1017 is sent, so the value is already in place when the
                // message is created.
                heldSourceInfo = metadata1;
                ImportCoordinator impt3 = binding.player.r;
                impt3.sendEvent(impt3.obtainMessage(), 1017, new ErrorInfo((byte) 24));

                break;

            case 24:
                holder = (ServiceHolder) first;
                SyncLock metadata = (SyncLock) second;
                // waits for any current holder of the lock
                synchronized(metadata) {
                }
                binding = holder.binding;
                b80 pexo = binding.player;
                ImportCoordinator impt2 = pexo.r;
                // The message is created for the playing period id and sent as event 1020, with a
                // ChunkWriter2 that wraps the message and the lock.
                MessageRef msg = impt2.createMessage((y21) impt2.periodTracker.playingPeriodId);
                impt2.sendEvent(msg, 1020, new ChunkWriter2(msg, metadata, (byte) 6));
                heldSourceInfo = null;

                break;

            case 25:
                registerListener();

                break;

            case 26:
                startWakeLock();

                break;

            case 27:
                releaseWakeLock();

                break;

            case 28:
                showPlaylistDialog();

                break;

            default:
                // Used for any code without a case. When the flag is set, the lock manager's
                // WifiLockAction code 0 runs on a new thread named for the wifi lock manager.
                ExoHolder wifiHolder = (ExoHolder) first;
                AtomicBoolean exoHolder = (AtomicBoolean) second;
                DropboxRemote dr2 = (DropboxRemote) wifiHolder.lockManager;

                if (exoHolder.get()) {
                    Thread worker = new Thread(new WifiLockAction(dr2, exoHolder, (byte) 0), "ExoPlayer:WifiLockManager");
                    worker.start();
                }

                break;
        }
    }

    private final void applyPendingUpdates() {
        // Each update maps the uris of a known id to a new id for every row.
        TrialTask st = (TrialTask) first;
        PlaybackUpdate pu = (PlaybackUpdate) second;
        HlsPlaylistRequester ei = (HlsPlaylistRequester) st.target;
        ComponentHub comp = ei.pathwayInfo;
        comp.getClass();
        QueueHolder queueHolder = (QueueHolder) comp.target;
        mg0.q(queueHolder.loaded);
        ImmutableListFactory<UpdateEntry> updates = pu.entries;

        // Shared id set for the queue. It is updated inside the loop, so later entries in the same
        // batch see earlier changes.
        HashSet<String> currentDownloadedIds = queueHolder.seenIds;
        HashMap<Uri, MediaHandle> listenersMap;
        DeviceFilter uris;
        DeviceFilter urlsOld;

        for (UpdateEntry entry : updates) {
            String oldQuality = entry.name;
            UpdateSpec serverUpdateResult = entry.targetFormat;
            String newQuality = entry.target;

            // only when the old id is known and the new one is not yet
            if (!currentDownloadedIds.contains(oldQuality) || currentDownloadedIds.contains(newQuality))
                continue;

            // Two parallel lists: index i in allUris holds the new uri for the same row whose old
            // uri is at index i in urlsOldB.
            ImmutableListBuilder allUris = new ImmutableListBuilder(4);
            ImmutableListBuilder urlsOldB = new ImmutableListBuilder(4);

            ImmutableListFactory<ItemEntry> episodes = queueHolder.rows;
            UriMap uriMap = serverUpdateResult.overrides;

            for (ItemEntry episode : episodes) {
                Uri possibleUrl = (Uri) episode.uris.get(oldQuality);
                String expectedUri = episode.key.id;
                // Throws NullPointerException when a row has no uri for the old id, which stops
                // the whole batch.
                possibleUrl.getClass();

                Uri newUri;

                // A per-row override keyed by the row's id wins over a uri built from the old one
                // and the update spec.
                if (uriMap.containsKey(expectedUri)) {
                    newUri = (Uri) uriMap.get(expectedUri);
                    newUri.getClass();
                } else {
                    newUri = QueueHolder.buildUri(possibleUrl, serverUpdateResult).build();
                }

                if (newUri != null) {
                    allUris.append(newUri);
                    urlsOldB.append(possibleUrl);
                }
            }

            // The same update and uri lists are applied to the three source groups in a fixed
            // order.
            QueueHolder._getAdapter(entry, queueHolder.primarySources, allUris, urlsOldB);
            QueueHolder._getAdapter(entry, queueHolder.secondarySources, allUris, urlsOldB);
            QueueHolder._getAdapter(entry, queueHolder.tertiarySources, allUris, urlsOldB);

            // Marks the new id as known. Entries A to B then B to C both run, but a second entry
            // whose target is also B is skipped.
            currentDownloadedIds.add(newQuality);
            ComponentHub hub = queueHolder.hub;

            uris = allUris.toList();
            urlsOld = urlsOldB.toList();

            listenersMap = ((HandleIndex) hub.target).handles;

            // The mg0.q call receives whether both lists hold the same number of uris.
            mg0.q(uris.count == urlsOld.count);

            for (int i = 0; i < uris.count; i++) {
                Uri urlOld = (Uri) urlsOld.get(i);

                // Each old uri must already have a handle: getClass throws NullPointerException
                // otherwise.
                MediaHandle obj = listenersMap.get(urlOld);
                obj.getClass();
                Uri urlNew = (Uri) uris.get(i);

                obj.item.uris.put(newQuality, urlNew);

                HashMap<Uri, PlayerState> componentsMap = obj.states;
                PlayerState component = componentsMap.get(urlNew);

                // A new uri gets a new PlayerState. An existing one just records the new id as
                // well, so two ids can share one state.
                if (component == null) {
                    componentsMap.put(urlNew, new PlayerState(obj.owner, urlNew, newQuality));
                } else {
                    component.ids.add(newQuality);
                }

                // the handle can now also be found by its new uri
                listenersMap.put(urlNew, obj);
            }
        }

        // After all entries, the update's state is copied over and refresh is called with
        // Long.MIN_VALUE + 1.
        queueHolder.state = pu.state;
        queueHolder.refresh(-9223372036854775807L);
    }

    private final void updateHeaderLines() {
        View v = (View) first;
        View[] bars = (View[]) second;
        // True while the view can still scroll up, which means it is not at its top. At the top
        // every bar's line is cleared.
        boolean shouldBeScrollEligible = v.canScrollVertically(-1);
        View line = null;

        // "line" is the last visible bar, the only one that may show the line.
        for (View bar : bars)
            if (bar.getVisibility() == View.VISIBLE)
                line = bar;

        // Show the line under that bar while the view is scrolled; clear it on the others.
        for (View bar : bars) {
            boolean visible = shouldBeScrollEligible && bar == line;

            if (!visible) {
                if (bar.getForeground() != null) {
                    bar.setForeground(null);
                }
            } else {
                int dividerColor = 0xFFE4E4E4;

                LayerDrawable layers;

                // The LayerDrawable is created once per bar and cached in the bar's tag, so later
                // calls reuse it and only recolour it.
                if (bar.getTag(R.id.header_line) instanceof LayerDrawable) {
                    layers = (LayerDrawable) bar.getTag(R.id.header_line);
                } else {
                    dividerColor = AppGlobals.autoHide ? (0xFF262626) : (0xFFE4E4E4);

                    Drawable[] segments = (new Drawable[]{new ColorDrawable(dividerColor)});
                    layers = new LayerDrawable(segments);

                    layers.setLayerGravity(0, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);

                    float dens = bar.getResources().getDisplayMetrics().density;
                    // Line height is the density rounded, but at least one pixel. For example,
                    // density 2.75 gives 3 px and density 0.75 gives 1 px.
                    int height = Math.max(1, Math.round(dens));

                    layers.setLayerHeight(0, height);
                    bar.setTag(R.id.header_line, layers);
                }

                ColorDrawable bottomLine = (ColorDrawable) layers.getDrawable(0);
                // The colour is read again every time, so a change of the autoHide setting also
                // recolours a cached line.
                dividerColor = AppGlobals.autoHide ? (0xFF262626) : (0xFFE4E4E4);
                bottomLine.setColor(dividerColor);
                // The foreground is set only when it differs, so a bar that already shows this
                // line is not set again.
                if (bar.getForeground() != layers) {
                    bar.setForeground(layers);
                }
            }
        }
    }

    private final void checkVersionUpdate() {
        AppGlobalsHolder appS = (AppGlobalsHolder) first;
        String gitTag = (String) second;

        // A usable tag contains only digits and dots, with no dot at either end and no empty part.
        // "1.2.10" passes, while "v1.2", ".1" and "1..2" do not.
        if (gitTag == null || !gitTag.matches("[.\\d]+") || gitTag.startsWith(".") || gitTag.endsWith(".") || gitTag.contains("..")) {
            // no usable tag: compare the stored version instead
            if (!AppGlobals.label.isEmpty() && QueueUtil.compareVersions(AppGlobals.appVersion, AppGlobals.label) > 0) {
                // The activity comes from an AtomicReference and may be null, in which case
                // nothing is posted.
                MainActivity act = (MainActivity)(((AtomicReference<Activity>) appS.target).get());
                if (act != null) act.runOnUiThread(new ActivityUiTask(act, (byte) 4));
            }
            return;
        }

        // A tag that compares greater than the stored label is passed with the activity to
        // ActivityMessageTask code 1.
        if (!AppGlobals.label.isEmpty() && QueueUtil.compareVersions(gitTag, AppGlobals.label) > 0) {
            MainActivity act = (MainActivity)(((AtomicReference<Activity>) appS.target).get());
            if (act != null) {
                act.runOnUiThread(new ActivityMessageTask(act, gitTag, (byte) 1));
            }
        }
    }

    private final void registerListener() {
        ServiceHolder holder = (ServiceHolder) first;
        Event metadata = (Event) second;
        ServiceBinding binding = holder.binding;
        b80 pexo = binding.player;
        // Passes the event to u on the player's F.
        pexo.F.u(metadata);
    }

    private final void startWakeLock() {
        ExoHolder exoHolder = (ExoHolder) first;
        AtomicBoolean wakeLockHeld = (AtomicBoolean) second;
        DropboxRemote dr2 = (DropboxRemote) exoHolder.lockManager;

        // Only when the flag is set: code 27 then runs on a new thread named for the wake lock
        // manager, with the lock manager as its target.
        if (wakeLockHeld.get()) {
            Thread wakeLockThread = new Thread(new BackgroundTask2(dr2, wakeLockHeld, (byte) 27),
                    "ExoPlayer:WakeLockManager");
            wakeLockThread.start();
        }
    }

    private final void releaseWakeLock() {
        DropboxRemote dr2 = (DropboxRemote) first;
        AtomicBoolean wakeLockHeld = (AtomicBoolean) second;
        // Synchronizing on the lock manager keeps this check and release from interleaving with
        // other code that synchronizes on the same object.
        synchronized (dr2) {
            if (wakeLockHeld.get()) {
                PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) dr2.wakeLock;
                // Release happens only when the flag is set and a wake lock object exists.
                // Otherwise the call does nothing.
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        }
    }

    private final void showPlaylistDialog() {
        YoutubeWebFragment ywf = (YoutubeWebFragment) first;
        Integer videoStatus = (Integer) second;

        // A null status shows the general not-supported toast, and 1, 2 and 3 show the live,
        // private or deleted, and region messages. Comparing with int literals unboxes the
        // Integer, so the check is by value.
        if (videoStatus == null) {
            ywf.activity.showToast(R.string.sonostube_video_not_supported);
        } else if (videoStatus == 1) {
            ywf.activity.showResourceToast(R.string.sonostube_live_video_not_supported);
        } else if (videoStatus == 2) {
            ywf.activity.showResourceToast(R.string.sonostube_private_deleted_video_not_supported);
        } else if (videoStatus == 3) {
            ywf.activity.showResourceToast(R.string.sonostube_region_restricted_video_not_supported);
        } else {
            // Any other status opens a dialog: the create dialog when there are no playlists,
            // otherwise the add dialog. If showing throws IllegalStateException, no dialog
            // appears.
            try {
                if (DialogState.playlists.isEmpty())
                    new CreatePlaylistFragment(null, null, ywf.pendingTitle).T(ywf.activity.supportFragmentManager(),
                            "Create_Fragment");
                else
                    new AddPlaylistFragment(ywf.pendingTitle).T(ywf.activity.supportFragmentManager(),
                            "Add_Playlist_Fragment");
            } catch (IllegalStateException ignore) {
            }
        }
    }
}
