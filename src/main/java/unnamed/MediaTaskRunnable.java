/*
 * Runs one of several background media tasks chosen by the taskId byte, most of them acting on
 * static state in AppGlobals, AlarmScheduler, PlayerService and FFmpeg. Several tasks look up the
 * zone whose id is held in AppGlobals.lastError and stop or pause it, doing nothing when that id
 * or zone is absent. Task 2 finds the device's public IP and then its country code over HTTP.
 * Tasks 4 to 9 drive the alarm cycle: task 8 turns enabled alarms off and records them, and task 4
 * hands task 6 to the executor to reset and reschedule. Any taskId above 14 falls to the default,
 * which behaves like task 3.
 */
package unnamed;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import frontier.sonostube.App;
import frontier.sonostube.Player.PlayerService;
import frontier.sonostube.Transformer.FFmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaTaskRunnable implements Runnable {
    /**
     * Selects the branch in run; it is set once at construction, so an instance always runs the
     * same task.
     */
    public final byte taskId;

    public MediaTaskRunnable(byte b) {
        this.taskId = b;
    }

    private final void noop() {
    }

    @Override // java.lang.Runnable
    public final void run() {
        SonosZone sonosZone;
        SonosZone sonosZone2;
        BufferedReader bufferedReader;
        SonosZone sonosZone3;
        byte b = this.taskId;
        switch (b) {
            case 0: {
                // Only reads a static field of the receiver class; nothing else to do.
                int receiverValue = AlarmManagerSchedulerBroadcastReceiver.a;
                return;
            }
            case 1: {
                int appState = App.initState;
                // Stops the zone keyed by AppGlobals.lastError; a null id, or an id missing from
                // itemsById, makes the task a no-op.
                if (AppGlobals.lastError != null && (sonosZone = (SonosZone) AppGlobals.itemsById.get(AppGlobals.lastError)) != null) {
                    sonosZone.stop();
                    return;
                }
                return;
            }
            case 2: {
                String str = null;
                try {
                    // A failed open leaves the reader null, so the lookup is skipped and the
                    // failure branch below sets the fallback.
                    bufferedReader = new BufferedReader(new InputStreamReader(new URL("http://checkip.amazonaws.com").openStream()));
                } catch (IOException unused) {
                    bufferedReader = null;
                }
                if (bufferedReader != null) {
                    try {
                        // Only the first line is read, expected to hold the bare address; the
                        // finally closes the reader whether or not readLine throws.
                        str = bufferedReader.readLine();
                    } catch (IOException unused2) {
                    } finally {
                        try {
                            bufferedReader.close();
                        } catch (IOException unused5) {
                        }
                    }
                }
                if (str != null) {
                    HttpRequest httpRequest = HttpClient2.get("https://api.country.is/".concat(str));
                    httpRequest.retries = 3;
                    Allocator awaitResponse = httpRequest.execute().awaitResponse();
                    try {
                        if (awaitResponse.isSuccessful()) {
                            JSONObject jSONObject = (JSONObject) awaitResponse.body;
                            if (jSONObject.has("country")) {
                                // Locale.ROOT keeps lowercasing independent of the device locale,
                                // so a country of "TR" becomes "tr" with a plain i.
                                String lowerCase = jSONObject.getString("country").toLowerCase(Locale.ROOT);
                                AppGlobals.countryCode = lowerCase;
                                String message = "Geo_Success: IP: " + str + " Country: " + lowerCase;
                                ConcurrentHashMap logEntries = LogStore.entries;
                                Logger3.log(message);
                                // Returning here skips the failure log and the fallback below.
                                return;
                            }
                        }
                    } catch (JSONException unused3) {
                    }
                }
                // Every failure ends here: no IP, an unsuccessful response, a missing country key,
                // or bad JSON. countryCode then falls back to AppGlobals.selectedId.
                ConcurrentHashMap logEntries = LogStore.entries;
                Logger3.log("Geo_Failed");
                AppGlobals.countryCode = AppGlobals.selectedId;
                return;
            }
            case 3:
                // Same lookup as task 1, but the zone is stopped only through stopIfOwnContent.
                if (AppGlobals.lastError != null && (sonosZone2 = (SonosZone) AppGlobals.itemsById.get(AppGlobals.lastError)) != null) {
                    sonosZone2.stopIfOwnContent();
                    return;
                }
                return;
            case 4: {
                ConcurrentHashMap logEntries = LogStore.entries;
                Logger3.log("Alarms: nothing has played for 30 s");
                // Clearing both flags before queuing task 6 means a task 8 run in between finds
                // enabled false and does nothing.
                AlarmScheduler.enabled = false;
                AlarmScheduler.reserved = false;
                // Task 6 is handed to AlarmScheduler.executor instead of being run inline; it
                // resets state and schedules with a null argument.
                AlarmScheduler.executor.execute(new MediaTaskRunnable((byte) 6));
                return;
            }
            case 5:
                // Tasks 5 and 6 do the same thing: reset, then schedule with a null argument.
                AlarmScheduler.resetState();
                AlarmScheduler.schedule(null);
                return;
            case 6:
                AlarmScheduler.resetState();
                AlarmScheduler.schedule(null);
                return;
            case 7:
                // Task 7 resets without rescheduling.
                AlarmScheduler.resetState();
                return;
            case 8: {
                // Proceeds only while isFullscreen and enabled are set and reserved is clear;
                // reserved is set below, so later runs skip until something clears it, as task 4
                // does.
                if (!AppGlobals.isFullscreen || !AlarmScheduler.enabled || AlarmScheduler.reserved) {
                    return;
                }
                TaggedHolder queryAlarms = AlarmScheduler.queryAlarms();
                // A null query result leaves reserved clear, so the next run tries again.
                if (queryAlarms == null) {
                    ConcurrentHashMap logEntries = LogStore.entries;
                    Logger3.log("Alarms: no answer to the list, nothing switched off");
                    return;
                }
                AlarmScheduler.reserved = true;
                ArrayList arrayList = (ArrayList) queryAlarms.second;
                ArrayList arrayList2 = new ArrayList();
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    Map map = (Map) it.next();
                    // Only alarms whose Enabled entry is the string "1" are collected; any other
                    // value, or a missing key, skips the alarm.
                    if ("1".equals(map.get("Enabled"))) {
                        arrayList2.add(map);
                    }
                }
                if (arrayList2.isEmpty()) {
                    ConcurrentHashMap logEntries = LogStore.entries;
                    Logger3.log("Alarms: none is on, nothing to switch off");
                    return;
                }
                ArrayList allAlarms = AlarmScheduler.getAllAlarms();
                // The copy collects additions, so the stored list being searched does not change
                // during the loop.
                ArrayList arrayList3 = new ArrayList(allAlarms);
                Iterator it2 = arrayList2.iterator();
                while (it2.hasNext()) {
                    Map map2 = (Map) it2.next();
                    Iterator it3 = allAlarms.iterator();
                    boolean z2 = false;
                    // Stops at the first stored alarm that AlarmMatcher.isSameAlarm matches; z2
                    // ends true only on a match.
                    loop3: while (true) {
                        if (it3.hasNext()) {
                            Map map3 = (Map) it3.next();
                            if (!z2 && !AlarmMatcher.isSameAlarm(map2, map3)) {
                                z2 = false;
                            } else {
                                z2 = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // An enabled alarm with no stored match is appended; for example, 3 stored
                    // alarms and 2 enabled ones, one already stored, store 4.
                    if (!z2) {
                        arrayList3.add(map2);
                    }
                }
                // The list is stored before any alarm is changed on the zone.
                AlarmScheduler.storeAlarms(arrayList3);
                String message = "Alarms: " + arrayList2.size() + " switched off while a video plays";
                ConcurrentHashMap logEntries = LogStore.entries;
                Logger3.log(message);
                Iterator it4 = arrayList2.iterator();
                while (it4.hasNext()) {
                    // Each enabled alarm is switched off through the zone returned with the query,
                    // queryAlarms.first.
                    Map map4 = (Map) it4.next();
                    ((SonosZone) queryAlarms.first).updateAlarm(map4, false);
                }
                return;
            }
            case 9:
                // Task 9 resets only while alarms are not enabled.
                if (AlarmScheduler.enabled) {
                    return;
                }
                AlarmScheduler.resetState();
                return;
            case 10:
                PlayerService playerService = PlayerService.instance;
                // Releases the notification controller when there is one, then refreshes the media
                // session; without a running service nothing happens.
                if (playerService != null) {
                    PlayerListener2 playerListener2 = playerService.notificationController;
                    if (playerListener2 != null) {
                        playerListener2.release();
                    }
                    playerService.updateMediaSession();
                    return;
                }
                return;
            case 11:
                // Task 11 does nothing.
                return;
            case 12:
                // Cancels only while FFmpeg.busy reports work in progress.
                if (FFmpeg.busy.get()) {
                    FFmpeg.cancel();
                    return;
                }
                return;
            case 13:
                // Pauses the lastError zone, if there is one.
                if (AppGlobals.lastError != null && (sonosZone3 = (SonosZone) AppGlobals.itemsById.get(AppGlobals.lastError)) != null) {
                    sonosZone3.pause();
                    return;
                }
                return;
            case 14:
                try {
                    // Pauses each zone in groupedIds, then each in orderedIds; a zone in both is
                    // paused twice, and ids without a zone are skipped.
                    for (String id : (Set<String>) AppGlobals.groupedIds.keySet()) {
                        SonosZone sonosZone4 = (SonosZone) AppGlobals.itemsById.get(id);
                        if (sonosZone4 != null) {
                            sonosZone4.pause();
                        }
                    }
                    ArrayList orderedIds = AppGlobals.orderedIds;
                    int size = orderedIds.size();
                    int index = 0;
                    while (index < size) {
                        String id = (String) orderedIds.get(index);
                        index++;
                        SonosZone sonosZone5 = (SonosZone) AppGlobals.itemsById.get(id);
                        if (sonosZone5 != null) {
                            sonosZone5.pause();
                        }
                    }
                } catch (ConcurrentModificationException unused4) {
                }
                return;
            default:
                // Any taskId above 14 ends here and stops the lastError zone only through
                // stopIfOwnContent, as task 3 does.
                if (AppGlobals.lastError != null) {
                    SonosZone sonosZone6 = (SonosZone) AppGlobals.itemsById.get(AppGlobals.lastError);
                    if (sonosZone6 != null) {
                        sonosZone6.stopIfOwnContent();
                    }
                }
                return;
        }
    }
}
