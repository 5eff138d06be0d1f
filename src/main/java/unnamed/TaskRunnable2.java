/*
 * Packs many small background and UI jobs into one Runnable: kind picks the job, and first and
 * second carry the two objects that job works on, cast to the types it expects. Most callers use
 * the generic constructor with an explicit kind; the semaphore constructor fixes kind 3 and the
 * list constructor fixes kind 11. Several jobs run on a worker thread and post their UI follow-up
 * back through runOnUiThread or a Handler, as kinds 13, 14, 15 and 17 do. Kind 7 chains into kind
 * 8 by posting a new instance to a handler.
 */
package unnamed;

import android.app.Activity;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.material.button.MaterialButton;

import frontier.sonostube.Activity.DiscoveryActivity;
import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

// Runnable whose work is selected by kind
public final class TaskRunnable2 implements Runnable {

    /**
     * Selects the branch of run; any value that no case matches, including anything above 28,
     * reaches the default bitmap branch.
     */
    public final byte kind;
    public final Object first;
    public final Object second;

    public TaskRunnable2(Object obj, Object obj2, byte b) {
        this.kind = b;
        this.first = obj;
        this.second = obj2;
    }

    /**
     * first holds the semaphore and second the runnable, which is the reverse of the argument
     * order.
     */
    public TaskRunnable2(Runnable runnable, Semaphore semaphore) {
        this.kind = (byte) 3;
        this.second = runnable;
        this.first = semaphore;
    }

    public TaskRunnable2(ArrayList arrayList, Cancelable cancelable, OperationController controller) {
        this.kind = (byte) 11;
        this.first = arrayList;
        this.second = cancelable;
    }

    @Override
    public final void run() {
        // A kind paired with objects of other types fails with ClassCastException at that branch's
        // casts.
        switch (this.kind) {
            case 0:
                SerialExecutor serialExecutor = (SerialExecutor) this.first;
                Runnable runnable = (Runnable) this.second;
                // scheduleNext sits in finally, so the serial queue moves on even when the task
                // throws.
                try {
                    runnable.run();
                    return;
                } finally {
                    serialExecutor.scheduleNext();
                }
            case 1:
                HttpResponse3 httpResponse3 = (HttpResponse3) this.first;
                BufferChain bufferChain = (BufferChain) this.second;
                // The body length is known up front from the buffer chain, so Content-Length and
                // the HTML content type are set before the sender is attached and started.
                long j = bufferChain.size;
                httpResponse3.contentLength = j;
                ObjectWrapper objectWrapper = httpResponse3.headers;
                objectWrapper.setHeader("Content-Length", Long.toString(j));
                objectWrapper.setHeader("Content-Type", "text/html");
                ChunkWriter2 chunkWriter = new ChunkWriter2(httpResponse3, (byte) 0);
                HttpResponseSender httpResponseSender = new HttpResponseSender(httpResponse3, bufferChain, chunkWriter, (byte) 18);
                httpResponse3.attachWriter(httpResponseSender);
                httpResponseSender.start();
                return;
            case 2:
                HttpResponse3 httpResponse32 = (HttpResponse3) this.first;
                InputStream inputStream = (InputStream) this.second;
                // The copy task takes the length already recorded on the response, and both the
                // writer and the source are attached before the copy starts.
                long j2 = httpResponse32.contentLength;
                CodecInitTask codecInitTask = new CodecInitTask(httpResponse32, inputStream, (byte) 0);
                BufferedSource bufferedSource = new BufferedSource(codecInitTask);
                StreamCopyTask streamCopyTask = new StreamCopyTask(httpResponse32, inputStream, j2, bufferedSource);
                httpResponse32.attachWriter(streamCopyTask);
                httpResponse32.attachSource(bufferedSource);
                streamCopyTask.start();
                return;
            case 3:
                Runnable runnable2 = (Runnable) this.second;
                Semaphore semaphore = (Semaphore) this.first;
                // The permit is released only after the work has run, so a thread blocked in
                // acquire resumes once the work is done.
                runnable2.run();
                semaphore.release();
                return;
            case 4:
                Context context = (Context) this.first;
                AudioInitializer audioInitializer = (AudioInitializer) this.second;
                // The AudioManager is stored in a static holder before the initializer is told it
                // is ready, so it is already set when onAudioManagerReady runs.
                AudioManagerUtil.audioManager = (AudioManager) context.getSystemService("audio");
                audioInitializer.onAudioManagerReady();
                return;
            case 5:
                ServiceHolder serviceHolder = (ServiceHolder) this.first;
                PlaybackEvent playbackEvent = (PlaybackEvent) this.second;
                ServiceBinding serviceBinding = serviceHolder.binding;
                String str = Constants.tag;
                serviceBinding.owner.eventSink.handle(playbackEvent);
                return;
            case 6:
                ServiceHolder serviceHolder2 = (ServiceHolder) this.first;
                SyncLock syncLock = (SyncLock) this.second;
                // Only acquires and releases the lock before continuing
                synchronized (syncLock) {
                }
                // The event time is built from the tracker's current period id at the moment this
                // runs, after the lock is free, not at the moment the task was queued.
                ServiceBinding serviceBinding2 = serviceHolder2.binding;
                String str2 = Constants.tag;
                ImportCoordinator importCoordinator2 = serviceBinding2.owner.coordinator;
                importCoordinator2.sendEvent(importCoordinator2.createEventTime((MediaPeriodId) importCoordinator2.periodTracker.currentPeriodId), 1013, new ErrorInfo((byte) 23));
                return;
            case 7:
                ActionModeListener actionModeListener = (ActionModeListener) this.first;
                // The routed device is read on this thread; only a non-null result is posted to
                // the listener's handler as kind 8.
                AudioDeviceInfo routedDevice = ((AudioRouting) this.second).getRoutedDevice();
                if (routedDevice != null) {
                    ((Handler) actionModeListener.handler).post(new TaskRunnable2(actionModeListener, routedDevice, (byte) 8));
                }
                return;
            case 8:
                ActionModeListener actionModeListener2 = (ActionModeListener) this.first;
                AudioDeviceInfo audioDeviceInfo = (AudioDeviceInfo) this.second;
                // Capabilities are recomputed only when an active device and an HDMI state both
                // exist and the routed device has changed, so repeated reports of the same device
                // do nothing.
                if (((ActiveDevice) actionModeListener2.activeDevice) != null) {
                    ComponentHub componentHub = (ComponentHub) actionModeListener2.hub;
                    HdmiState hdmiState = ((RendererHolder) componentHub.holder).hdmiState;
                    if (hdmiState != null && !audioDeviceInfo.equals(hdmiState.routedDevice)) {
                        hdmiState.routedDevice = audioDeviceInfo;
                        Context context2 = hdmiState.context;
                        AudioAttributesHolder audioAttributesHolder = hdmiState.audioAttributes;
                        List deviceList = hdmiState.devices();
                        AudioCodecSession audioCodecSession = AudioCapabilities.defaultSession;
                        // registerReceiver with a null receiver registers nothing and returns the
                        // current sticky HDMI plug intent, which feeds the capability calculation.
                        hdmiState.update(AudioCapabilities.fromDevice(context2, context2.registerReceiver(null, new IntentFilter("android.media.action.HDMI_AUDIO_PLUG")), audioAttributesHolder, audioDeviceInfo, deviceList));
                        return;
                    }
                    return;
                }
                return;
            case 9:
                Logger2 logger2 = (Logger2) this.first;
                // The transformed state is stored even when the poster's looper thread is dead;
                // only the deferred notification is skipped in that case.
                Object apply = ((Transformer2) this.second).apply(logger2.state);
                logger2.state = apply;
                DeferredCallTask deferredCallTask = new DeferredCallTask(logger2, apply, (byte) 1);
                HandlerPoster handlerPoster = (HandlerPoster) logger2.poster;
                if (!handlerPoster.handler.getLooper().getThread().isAlive()) {
                    return;
                }
                handlerPoster.post(deferredCallTask);
                return;
            case 10:
                PlayerState playerState = (PlayerState) this.first;
                Uri uri = (Uri) this.second;
                playerState.loadPending = false;
                // loadPending is cleared first in every case; the load itself runs only for the
                // tracker's primary URL or when forceLoad is set.
                if (playerState.url.equals(playerState.tracker.primaryUrl) || playerState.forceLoad) {
                    playerState.load(uri);
                    return;
                }
                return;
            case 11:
                ArrayList arrayList = (ArrayList) this.first;
                Cancelable cancelable = (Cancelable) this.second;
                // The membership check makes a second run, or a run after the item was removed
                // elsewhere, a no-op, so the view state is applied at most once.
                if (arrayList.contains(cancelable)) {
                    arrayList.remove(cancelable);
                    View view = cancelable.target.view;
                    int state = cancelable.state;
                    ViewStates.apply(view, state);
                }
                return;
            case 12:
                ActionModeCallback actionModeCallback = (ActionModeCallback) this.first;
                Event event = (Event) this.second;
                ((EventRelay) actionModeCallback.relay).target.dispatch(event);
                return;
            case 13:
                DiscoveryActivity discoveryActivity = (DiscoveryActivity) this.first;
                String str3 = (String) this.second;
                long[] jArr = DiscoveryActivity.retryDelays;
                // Builds a zone for the typed address with 1400 and asks it for GetZoneGroupState.
                // Success needs both a parsed topology and at least one entry in itemsById.
                SonosZone probeZone = new SonosZone(1400, str3);
                if (probeZone.updateZoneGroups(probeZone.sendAction("/ZoneGroupTopology/Control", "urn:schemas-upnp-org:service:ZoneGroupTopology:1", "GetZoneGroupState", "", true))) {
                    LinkedHashMap linkedHashMap = AppGlobals.itemsById;
                    if (!linkedHashMap.isEmpty()) {
                        ConcurrentHashMap concurrentHashMap = AppRegistry.entries;
                        Logger3.d("Discovery: the address that was entered answers");
                        DelegatingHandler.saveDiscoveredSpeakers(discoveryActivity, str3);
                        // Reaches the UI thread only after the discovered speakers for this
                        // address have been saved.
                        discoveryActivity.runOnUiThread(new UiTask(discoveryActivity, (byte) 6));
                        return;
                    }
                }
                // Any failure, including an empty item map after a good reply, posts UiTask kind 5
                // and refreshes the address fields.
                discoveryActivity.runOnUiThread(new UiTask(discoveryActivity, (byte) 5));
                discoveryActivity.refreshIpFields();
                return;
            case 14:
                SeekBarHandler seekBarHandler = (SeekBarHandler) this.first;
                TextView textView = (TextView) this.second;
                EqualizerFragment equalizerFragment = (EqualizerFragment) seekBarHandler.owner;
                // getAndSet(null) takes only the newest pending level. When several tasks were
                // queued during one drag, the first sends the level and the rest find null and
                // skip.
                Integer num = (Integer) equalizerFragment.bassJob.getAndSet(null);
                LinkedHashMap linkedHashMap2 = AppGlobals.itemsById;
                String str4 = equalizerFragment.presetName;
                SonosZone sonosZone = (SonosZone) linkedHashMap2.get(str4);
                if (num != null && sonosZone != null) {
                    String str5 = null;
                    int intValue = num.intValue();
                    try {
                        str5 = sonosZone.sendAction("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetBass", "<InstanceID>0</InstanceID><DesiredBass>" + intValue + "</DesiredBass>", false);
                    } catch (Exception e2) {
                    }
                    // A thrown request leaves the reply null, so neither the label nor the cache
                    // changes. The label update goes through runOnUiThread because this runs on
                    // the fragment's executor.
                    if (str5 != null) {
                        equalizerFragment.hostActivity.runOnUiThread(new TextViewSetter(textView, num, (byte) 0));
                        // The level that was sent is cached under the fragment's presetName.
                        AppGlobals.searchCache.put(str4, num);
                    }
                }
                return;
            case 15:
                SeekBarHandler seekBarHandler2 = (SeekBarHandler) this.first;
                TextView textView2 = (TextView) this.second;
                EqualizerFragment equalizerFragment2 = (EqualizerFragment) seekBarHandler2.owner;
                // Same flow as kind 14 but for treble: SetTreble is sent, and the result is cached
                // in videoCache instead of searchCache.
                Integer num2 = (Integer) equalizerFragment2.trebleJob.getAndSet(null);
                LinkedHashMap linkedHashMap3 = AppGlobals.itemsById;
                String str6 = equalizerFragment2.presetName;
                SonosZone sonosZone2 = (SonosZone) linkedHashMap3.get(str6);
                if (num2 != null && sonosZone2 != null) {
                    String str7 = null;
                    int intValue2 = num2.intValue();
                    try {
                        str7 = sonosZone2.sendAction("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetTreble", "<InstanceID>0</InstanceID><DesiredTreble>" + intValue2 + "</DesiredTreble>", false);
                    } catch (Exception e3) {
                    }
                    if (str7 != null) {
                        equalizerFragment2.hostActivity.runOnUiThread(new TextViewSetter(textView2, num2, (byte) 1));
                        AppGlobals.videoCache.put(str6, num2);
                    }
                }
                return;
            case 16:
                Player player = (Player) this.first;
                SeekRequest seekRequest = (SeekRequest) this.second;
                // Each request carries an acknowledgement count, and the update applies only once
                // pendingAcks drops to exactly 0; for example, 3 pending minus 2 leaves 1, and the
                // task returns without changes.
                player.pendingAcks -= seekRequest.acks;
                if (seekRequest.positionChanged) {
                    player.discontinuityReason = seekRequest.reason;
                    player.discontinuityPending = true;
                }
                boolean z = false;
                int i5 = -1;
                long j3 = -9223372036854775807L;
                if (player.pendingAcks == 0) {
                    Timeline timeline = seekRequest.playbackInfo.timeline;
                    // If the timeline went from non-empty to empty, the masked index and position
                    // reset to -1 and 0.
                    if (!player.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        player.maskingIndex = -1;
                        player.maskingPositionMs = 0L;
                    }
                    if (!timeline.isEmpty()) {
                        List asList = Arrays.asList(((ConcatenatedTimeline) timeline).children);
                        // The concatenated timeline must have exactly one child per holder, and
                        // each holder receives the child at its own index.
                        Assertions.checkState(asList.size() == player.holders.size());
                        for (int i6 = 0; i6 < asList.size(); i6++) {
                            ((PeriodHolder2) player.holders.get(i6)).timeline = (Timeline) asList.get(i6);
                        }
                    }
                    if (player.discontinuityPending) {
                        // No discontinuity is reported when both timelines are empty, or when the
                        // period matches and the new start equals the current position; in every
                        // other case one is reported.
                        boolean z2 = seekRequest.playbackInfo.timeline.isEmpty() && player.playbackInfo.timeline.isEmpty();
                        boolean b = seekRequest.playbackInfo.periodId.isSameAs(player.playbackInfo.periodId);
                        if (seekRequest.playbackInfo.startPositionUs == player.playbackInfo.positionUs) {
                            z = true;
                        }
                        z = (z2 || (b && z)) ? false : true;
                        if (z) {
                            // For a reported discontinuity, the position is the raw start for an
                            // empty timeline or an ad; otherwise the period's offset is added, so
                            // a start of 2000000 with an offset of 500000 gives 2500000.
                            i5 = player.currentIndex();
                            if (timeline.isEmpty() || seekRequest.playbackInfo.periodId.isAd()) {
                                j3 = seekRequest.playbackInfo.startPositionUs;
                            } else {
                                PeriodInfo periodInfo = seekRequest.playbackInfo;
                                MediaPeriodId mediaPeriodId = periodInfo.periodId;
                                long j4 = periodInfo.startPositionUs;
                                Object obj2 = mediaPeriodId.uid;
                                PeriodHolder period = player.period;
                                timeline.getPeriod(obj2, period);
                                j3 = period.offsetUs + j4;
                            }
                        }
                    }
                    // The flag is cleared even when nothing was reported, and in that case the
                    // index and position passed on keep their initial values.
                    player.discontinuityPending = false;
                    player.updatePlaybackInfo(seekRequest.playbackInfo, 1, z, player.discontinuityReason, j3, i5, false);
                    return;
                }
                return;
            case 17:
                PlaybackManager playbackManager = (PlaybackManager) this.first;
                String str8 = ((String[]) this.second)[0];
                // The channel id is resolved from the first string on this thread; then a toast
                // task with the id, or an error task when it is null, goes to the UI thread.
                String resolveChannelId = YoutubeApi.resolveChannelId(str8);
                Activity activity = playbackManager.activity;
                if (resolveChannelId != null) {
                    activity.runOnUiThread(new ToastTask(playbackManager, resolveChannelId, (byte) 2));
                } else {
                    activity.runOnUiThread(new ErrorToast(playbackManager, (byte) 3));
                }
                return;
            case 18:
                PlaybackManager playbackManager2 = (PlaybackManager) this.first;
                Runnable runnable3 = (Runnable) this.second;
                // The order matters: while paused, the action runs at once. A nonzero trialStart
                // means the trial has begun, and the action runs unless the trial has expired.
                if (AppGlobals.paused) {
                    runnable3.run();
                    return;
                }
                if (SupportHelper.trialStart != 0) {
                    if (SupportHelper.isTrialExpired()) {
                        playbackManager2.onTrialExpired();
                        return;
                    } else {
                        runnable3.run();
                        return;
                    }
                }
                // With trialStart at 0, this is the first use: the start time, last-seen time and
                // elapsed clock are recorded and saved, then the paywall is shown with the action
                // passed along.
                MainActivity mainActivity = playbackManager2.activity;
                long currentTimeMillis = System.currentTimeMillis();
                SupportHelper.trialStart = currentTimeMillis;
                SupportHelper.lastSeen = currentTimeMillis;
                SupportHelper.lastElapsed = SystemClock.elapsedRealtime();
                SupportHelper.saveTrialStart(SupportHelper.trialStart, mainActivity);
                playbackManager2.showPaywallDialog(false, runnable3);
                return;
            case 19:
                QueueHolder queueHolder = (QueueHolder) this.first;
                String str9 = (String) this.second;
                // Requires a prepared holder. Removing the key triggers an update only when a
                // listener is attached.
                Assertions.checkState(queueHolder.prepared);
                queueHolder.pendingKeys.remove(str9);
                if (queueHolder.listener != null) {
                    queueHolder.update(-9223372036854775807L);
                    return;
                }
                return;
            case 20:
                MediaItem3 mediaItem3 = (MediaItem3) this.first;
                TrackInfo trackInfo = (TrackInfo) this.second;
                ObjectWrapper objectWrapper2 = mediaItem3.wrapper;
                Uri playlistUrl = trackInfo.url;
                // Only URLs that the tracker holds a bundle for are refreshed; other URLs are
                // ignored.
                PlaylistBundle playlistBundle = (PlaylistBundle) ((Library) objectWrapper2.value).tracker.bundles.get(playlistUrl);
                if (playlistBundle != null) {
                    playlistBundle.refresh(playlistUrl, true);
                }
                return;
            case 21:
                JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) this.first;
                JobParameters jobParameters = (JobParameters) this.second;
                int i8 = JobInfoSchedulerService.g;
                // Passing false tells JobScheduler that the job does not need rescheduling.
                jobInfoSchedulerService.jobFinished(jobParameters, false);
                return;
            case 22:
                MainActivity mainActivity2 = (MainActivity) this.first;
                List list = (List) this.second;
                boolean z3 = MainActivity.inPictureInPicture;
                try {
                    // An ArrayIndexOutOfBoundsException from clear is swallowed, and a null list
                    // leaves hiddenIds empty before the notifier refreshes.
                    AppGlobals.hiddenIds.clear();
                } catch (ArrayIndexOutOfBoundsException e4) {
                }
                if (list != null) {
                    AppGlobals.hiddenIds.addAll(list);
                }
                mainActivity2.playbackNotifier.refresh();
                return;
            case 23:
                MaterialButton materialButton = (MaterialButton) this.first;
                Runnable runnable4 = (Runnable) this.second;
                int[] iArr = MaterialButton.U;
                // The action runs first. Any saved layout params are then restored once and
                // cleared so a later run will not reapply them; requestLayout runs either way.
                runnable4.run();
                LinearLayout.LayoutParams layoutParams = materialButton.J;
                if (layoutParams != null) {
                    materialButton.setLayoutParams(layoutParams);
                    materialButton.J = null;
                    materialButton.G = -2.14748365E9f;
                }
                materialButton.requestLayout();
                return;
            case 24:
                ActivityHolder activityHolder = (ActivityHolder) this.first;
                VideoItem videoItem = (VideoItem) this.second;
                // The dialog must be answered: it does not auto-dismiss and cannot be cancelled by
                // back or by a touch outside. The negative slot carries the OK label and the add
                // action; the positive slot carries the cancel label.
                MaterialDialogBuilder materialDialogBuilder = new MaterialDialogBuilder(activityHolder.activity);
                materialDialogBuilder.setTitleFromAppName();
                materialDialogBuilder.setContent(R.string.sonostube_do_add_favorite_playlist);
                materialDialogBuilder.autoDismiss = false;
                materialDialogBuilder.cancelable = false;
                materialDialogBuilder.canceledOnTouchOutside = false;
                materialDialogBuilder.setNegativeText(R.string.sonostube_OK);
                materialDialogBuilder.negativeCallback = new CodecInitTask(activityHolder, videoItem, (byte) 6);
                materialDialogBuilder.setPositiveText(R.string.sonostube_cancel);
                materialDialogBuilder.positiveCallback = new Platform((byte) 4);
                materialDialogBuilder.showDialog();
                return;
            case 25:
                ((Consumer2) this.first).accept((MediaSourceEventListener) this.second);
                return;
            case 26:
                NetworkMonitor networkMonitor = (NetworkMonitor) this.first;
                Context context3 = (Context) this.second;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                // The receiver wraps the monitor and listens for connectivity-change broadcasts;
                // each broadcast it receives leads to kind 27.
                context3.registerReceiver(new MediaControlReceiver(networkMonitor, (byte) 4), intentFilter);
                return;
            case 27:
                MediaControlReceiver mediaControlReceiver = (MediaControlReceiver) this.first;
                Context context4 = (Context) this.second;
                NetworkMonitor networkMonitor2 = (NetworkMonitor) mediaControlReceiver.target;
                // Code 0 is kept when there is no ConnectivityManager or when reading the active
                // network throws SecurityException; code 1 means no connected network.
                ConnectivityManager connectivityManager = (ConnectivityManager) context4.getSystemService("connectivity");
                // Classify the active network into a numeric network type code
                int networkType = 0;
                if (connectivityManager != null) {
                    NetworkInfo networkInfo = null;
                    boolean permitted = true;
                    try {
                        networkInfo = connectivityManager.getActiveNetworkInfo();
                    } catch (SecurityException e5) {
                        permitted = false;
                    }
                    if (permitted) {
                        if (networkInfo == null || !networkInfo.isConnected()) {
                            networkType = 1;
                        } else {
                            // Types 0, 4 and 5 are split further by subtype; for example, subtype
                            // 13 gives 5 and an unlisted subtype gives 6. Type 1 gives 2, type 6
                            // gives 5, type 9 gives 7, and any other type gives 8.
                            switch (networkInfo.getType()) {
                                case 0:
                                case 4:
                                case 5:
                                    switch (networkInfo.getSubtype()) {
                                        case 1:
                                        case 2:
                                            networkType = 3;
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 14:
                                        case 15:
                                        case 17:
                                            networkType = 4;
                                            break;
                                        case 13:
                                            networkType = 5;
                                            break;
                                        case 18:
                                            networkType = 2;
                                            break;
                                        case 20:
                                            // Subtype 20 maps to 9 only from API 29; below that it
                                            // falls back to 0.
                                            networkType = Build.VERSION.SDK_INT >= 29 ? 9 : 0;
                                            break;
                                        default:
                                            networkType = 6;
                                            break;
                                    }
                                    break;
                                case 1:
                                    networkType = 2;
                                    break;
                                case 6:
                                    networkType = 5;
                                    break;
                                case 9:
                                    networkType = 7;
                                    break;
                                default:
                                    networkType = 8;
                                    break;
                            }
                        }
                    }
                }
                // On API 31+ type 5 is handed to a telephony callback instead of being reported here
                if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
                    // The callback is registered and unregistered at once. If registration throws,
                    // code 5 is reported directly instead.
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) context4.getSystemService("phone");
                        NetworkTypeCallback telephonyCallback = new NetworkTypeCallback(networkMonitor2);
                        telephonyManager.registerTelephonyCallback((Executor) networkMonitor2.executor, telephonyCallback);
                        telephonyManager.unregisterTelephonyCallback(telephonyCallback);
                    } catch (RuntimeException e6) {
                        networkMonitor2.updateNetworkType(5);
                    }
                } else {
                    networkMonitor2.updateNetworkType(networkType);
                }
                return;
            case 28:
                VideoPlaybackController videoPlaybackController = (VideoPlaybackController) this.first;
                // PlayerActionTask2 kind 17 is posted to the UI thread only while the playback
                // notifier is not showing.
                if (!((MainActivity) this.second).playbackNotifier.isShowing()) {
                    videoPlaybackController.activity.runOnUiThread(new PlayerActionTask2(videoPlaybackController, (byte) 17));
                }
                return;
            // Every kind not matched above hands the bitmap to the consumer on the thread running
            // this task.
            default:
                ((BitmapConsumer) this.first).onBitmapLoaded((Bitmap) this.second);
                return;
        }
    }
}
