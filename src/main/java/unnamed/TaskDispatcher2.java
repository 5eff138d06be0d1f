/*
 * Runs one of many small deferred actions, chosen by a kind byte and applied to a target object,
 * both fixed at construction, so a single Runnable type can be posted to handlers, UI threads or
 * new threads for unrelated work. run() casts the target to whatever type the chosen branch
 * expects, so each caller must pair a kind with a matching target or a ClassCastException follows.
 * Most kinds forward to one method on the target. A few carry their own logic: zone muting,
 * network-change bookkeeping, notification commands, lifecycle events, resync scheduling, a
 * sleep-timer countdown, service discovery polling and surface teardown.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Player.PlayerService;
import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskDispatcher2 implements Runnable {
    /**
     * Selects the switch branch in run(); 0 to 28 have their own branches, and any other value
     * reaches the default case.
     */
    public final byte kind;
    /**
     * Receiver of the action; its runtime type must match the cast in the branch that the kind
     * selects.
     */
    public final Object target;

    public TaskDispatcher2(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((ObjectWrapper) target).finishBuild();
                break;
            case 1:
                ((ActionRunner) target).runAction();
                break;
            case 2:
                LoadMoreAdapterWrapper loadMoreAdapterWrapper = (LoadMoreAdapterWrapper) target;
                // Hands the wrapper's own stored load-more config to its listener, so the callback
                // sees the settings kept on that same wrapper.
                loadMoreAdapterWrapper.loadMoreListener.onLoadMore(loadMoreAdapterWrapper.loadMoreConfig);
                break;
            case 3:
                // The Boolean is the current mute state and each active zone is set to its
                // inverse, e.g. true unmutes every active zone while inactive zones are skipped.
                Boolean muted = (Boolean) target;
                boolean inPictureInPicture = MainActivity.inPictureInPicture;
                for (SonosZone sonosZone : (Collection<SonosZone>) AppGlobals.itemsById.values()) {
                    if (sonosZone.active) {
                        // setMute returns a string, and only a non-null result counts; only then
                        // is the new state recorded in thumbnailCache under the zone's uuid.
                        String mute = sonosZone.setMute(!muted.booleanValue());
                        if (mute != null) {
                            AppGlobals.thumbnailCache.put(sonosZone.uuid, Boolean.valueOf(!muted.booleanValue()));
                        }
                    }
                }
                break;
            case 4:
                int[] buttonStates = MaterialButton.U;
                ((MaterialButton) target).s();
                break;
            case 5:
                ((PlaylistPicker) target).activity.showResourceToast(R.string.sonostube_added);
                break;
            case 6:
                ExecutorCallbackHolder executorCallbackHolder = (ExecutorCallbackHolder) target;
                // The owner is reached through a reference whose get() can return null, and in
                // that case this kind does nothing.
                ConnectionOwner connectionOwner = (ConnectionOwner) executorCallbackHolder.callback.get();
                if (connectionOwner != null) {
                    int networkType = executorCallbackHolder.client.getNetworkType();
                    vw transferListener = connectionOwner.transfer;
                    synchronized (transferListener) {
                        int currentType = transferListener.currentType;
                        // Once a non-zero type is stored, later runs change nothing unless the
                        // listener is marked dirty; a stored 0 always lets the update through.
                        if (currentType != 0 && !transferListener.dirty) {
                            return;
                        }
                        // Work goes on only when the type differs from the stored one or no
                        // country code has been found yet.
                        if (currentType != networkType || transferListener.countryCode == null) {
                            transferListener.currentType = networkType;
                            // Types 0, 1 and 8 only record the new type; any other type also
                            // resolves the country and closes the current measurement window.
                            if (networkType != 1 && networkType != 0 && networkType != 8) {
                                // The country is looked up only once; later type changes reuse the
                                // stored code.
                                if (transferListener.countryCode == null) {
                                    Context context = transferListener.context;
                                    String defaultCountry = Constants.DEFAULT_COUNTRY;
                                    String countryCode;
                                    TelephonyManager telephonyManager;
                                    String networkCountryIso;
                                    // Prefer the network's country, fall back to the device locale.
                                    if (context != null
                                            && (telephonyManager = (TelephonyManager) context.getSystemService("phone")) != null
                                            && !TextUtils.isEmpty(networkCountryIso = telephonyManager.getNetworkCountryIso())) {
                                        countryCode = StringUtils.normalizeCountry(networkCountryIso);
                                    } else {
                                        countryCode = StringUtils.normalizeCountry(Locale.getDefault().getCountry());
                                    }
                                    transferListener.countryCode = countryCode;
                                }
                                transferListener.category = transferListener.modeFor(networkType);
                                transferListener.clock.getClass();
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                // Flushes the window's bytes with the time since the last sample,
                                // or 0 when there are no samples; e.g. lastTime 1000 ms and now
                                // 4500 ms passes 3500 only if sampleCount is above 0.
                                transferListener.accumulate(transferListener.sampleCount > 0 ? (int) (elapsedRealtime - transferListener.lastTime) : 0, transferListener.windowBytes, transferListener.category);
                                transferListener.lastTime = elapsedRealtime;
                                // The byte counters and the buffer state are reset so the window
                                // after the switch starts empty.
                                transferListener.windowBytes = 0L;
                                transferListener.sampleBytes = 0L;
                                transferListener.peakBytes = 0L;
                                BufferState bufferState = transferListener.bufferState;
                                bufferState.entries.clear();
                                bufferState.index = -1;
                                bufferState.position = 0;
                                bufferState.filled = 0;
                            }
                        }
                    }
                }
                break;
            case 7:
                PlaybackHistoryFragment playbackHistoryFragment = (PlaybackHistoryFragment) target;
                // Clears the pending flag and hides both loading indicators (8 is View.GONE) once
                // a refresh is over.
                playbackHistoryFragment.refreshRequested = false;
                playbackHistoryFragment.loadingProgressBar.setVisibility(8);
                playbackHistoryFragment.swipeRefreshLayout.setRefreshing(false);
                break;
            case 8:
                ((CounterHolder) target).count--;
                break;
            case 9:
                ((ControllerHolder) target).release();
                break;
            case 10:
                String command = (String) target;
                PlaybackManager playbackManager = PlayerService.sharedPlayer;
                if (playbackManager != null) {
                    MainActivity mainActivity = playbackManager.activity;
                    Logger3.debug("PlayerNotification_onControl: " + command);
                    // Commands come as plain strings; an unknown string matches no case and does
                    // nothing, and nothing runs at all when no shared player exists.
                    switch (command) {
                        case "Next":
                            VideoPlaybackController videoPlaybackController = mainActivity.playerController;
                            // Next and Prev are posted to the activity's UI thread as
                            // PlayerActionTask2 kinds 3 and 2, so the controller is touched only
                            // on that thread.
                            videoPlaybackController.activity.runOnUiThread(new PlayerActionTask2(videoPlaybackController, (byte) 3));
                            break;
                        case "Prev":
                            VideoPlaybackController previousController = mainActivity.playerController;
                            previousController.activity.runOnUiThread(new PlayerActionTask2(previousController, (byte) 2));
                            break;
                        case "Pause":
                        // Pause and Play share one branch that calls showPlaying, whichever of the
                        // two arrives.
                        case "Play":
                            mainActivity.playerController.showPlaying();
                            break;
                        case "Close":
                            mainActivity.playbackNotifier.cancel();
                            break;
                    }
                }
                break;
            case 11:
                ((SonosZone) target).pausePlayback();
                break;
            case 12:
                ((BitmapConsumer) target).invalidate();
                break;
            case 13:
                AppForegroundTracker appForegroundTracker = (AppForegroundTracker) target;
                androidx.lifecycle.a lifecycle = appForegroundTracker.lifecycleRegistry;
                // With no resumed activities a pause event is sent and remembered; stop needs zero
                // started activities as well as that pause, so stop is never sent before pause.
                if (appForegroundTracker.resumedCount == 0) {
                    appForegroundTracker.pauseSent = true;
                    lifecycle.d(LifecycleEvent.ON_PAUSE);
                }
                if (appForegroundTracker.startedCount == 0 && appForegroundTracker.pauseSent) {
                    lifecycle.d(LifecycleEvent.ON_STOP);
                    appForegroundTracker.stopSent = true;
                    break;
                }
                break;
            case 14:
                ((FilterListAdapter) target).refresh();
                break;
            case 15:
                ((MediaSessionHolder) target).update();
                break;
            case 16:
                AlignTask alignTask = (AlignTask) target;
                DriftAligner driftAligner = alignTask.aligner;
                AlignTask resetTask = driftAligner.resetTask;
                Handler handler = driftAligner.resyncHandler;
                // lastError is used here as a key into itemsById to find the current zone; with no
                // key or no zone the reset is simply rescheduled.
                if (AppGlobals.lastError != null) {
                    SonosZone currentZone = (SonosZone) AppGlobals.itemsById.get(AppGlobals.lastError);
                    if (currentZone != null) {
                        driftAligner.player.getClass();
                        // A probe thread starts only while loading and more than 10000 ms from
                        // both ends, e.g. position 60000 of 300000; at position 8000, or with 9000
                        // left, the reset is pushed back 5000 ms instead.
                        if (!VideoPlayer.isLoading() || driftAligner.activity.playbackPosition <= 10000 || driftAligner.activity.playbackDuration - driftAligner.activity.playbackPosition <= 10000) {
                            // Removing first keeps a single pending reset, so repeated runs delay
                            // it rather than stacking copies.
                            handler.removeCallbacks(resetTask);
                            handler.postDelayed(resetTask, 5000L);
                            break;
                        } else {
                            // The probe runs on its own thread, so its work happens outside
                            // whatever thread runs this task.
                            new Thread(new ProbeTask(alignTask, currentZone, (byte) 0)).start();
                            break;
                        }
                    } else {
                        handler.removeCallbacks(resetTask);
                        handler.postDelayed(resetTask, 5000L);
                        break;
                    }
                } else {
                    handler.removeCallbacks(resetTask);
                    handler.postDelayed(resetTask, 5000L);
                    break;
                }
            case 17:
                ((PlaylistChangeListener) target).notifyChanged();
                break;
            case 18:
                PollTask pollTask = (PollTask) target;
                SettingsFragment settingsFragment = pollTask.settings;
                int minutesLeft = settingsFragment.sleepTimerMinutes;
                // Each run counts the sleep timer down one minute; at 1 the timer fires, and at 0
                // or below nothing happens.
                if (minutesLeft > 1) {
                    settingsFragment.sleepTimerMinutes = minutesLeft - 1;
                    settingsFragment.updateSleepTimerText();
                    Integer channel = (Integer) AppGlobals.channelCache.get(AppGlobals.lastError);
                    if (AppGlobals.isOffline && AppGlobals.lastError != null && channel != null && AppGlobals.isLoaded && AppGlobals.showThumbnails) {
                        // Adds longitude to a fractional accumulator and spends its whole part,
                        // e.g. 0.7 plus 0.5 gives 1.2, so a CounterTask for 1 starts and 0.2 is
                        // kept for later runs.
                        AppGlobals.latitude += AppGlobals.longitude;
                        double floor = Math.floor(AppGlobals.latitude);
                        AppGlobals.latitude -= floor;
                        if (floor > 0.0d) {
                            new Thread(new CounterTask((int) floor, (byte) 1)).start();
                            break;
                        }
                    }
                } else if (minutesLeft == 1) {
                    ConcurrentHashMap pending = AppGlobals.downloadProgress;
                    // The pending map is copied before it is cleared so its entries survive for
                    // the delayed task below.
                    HashMap pendingCopy = new HashMap(pending);
                    pending.clear();
                    SettingsFragment currentSettings = pollTask.settings;
                    Timer timer = currentSettings.sleepTimer;
                    if (timer != null) {
                        timer.cancel();
                        currentSettings.sleepTimer = null;
                    }
                    currentSettings.sleepTimerMinutes = 0;
                    currentSettings.updateSleepTimerText();
                    pollTask.settings.activity.playbackNotifier.stop();
                    ErrorReporter.clear();
                    if (!pendingCopy.isEmpty()) {
                        // With pending entries, BackgroundTask2 kind 10 gets the copy after 1500
                        // ms; an empty copy schedules nothing.
                        pollTask.settings.mainHandler.postDelayed(new BackgroundTask2(pollTask, pendingCopy, (byte) 10), 1500L);
                        break;
                    }
                }
                break;
            case 19:
                SideSheetState sideSheetState = (SideSheetState) target;
                // Clears the pending flag before the target state is applied.
                sideSheetState.pendingOpen = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) sideSheetState.behavior;
                AnimationState animationState = sideSheetBehavior.i;
                // While an animation runs the state goes through applyState; otherwise the target
                // state reaches the behavior only when h is 2, and any other value drops the
                // request.
                if (animationState == null || !animationState.isRunning()) {
                    if (sideSheetBehavior.h == 2) {
                        sideSheetBehavior.r(sideSheetState.targetState);
                        break;
                    }
                } else {
                    sideSheetState.applyState(sideSheetState.targetState);
                    break;
                }
                break;
            case 20:
                ((SonosRoomAdapter) target).reload();
                break;
            case 21:
                SonosDiscovery sonosDiscovery = (SonosDiscovery) target;
                TimeUnit timeUnit = TimeUnit.SECONDS;
                NsdManager nsdManager = (NsdManager) sonosDiscovery.service;
                // Loops until the headers flag is set, so this kind blocks its thread for as long
                // as discovery runs; each pass waits up to 200 ms for a queued service.
                while (!((AtomicBoolean) sonosDiscovery.headers).get()) {
                    try {
                        NsdServiceInfo nsdServiceInfo = (NsdServiceInfo) ((LinkedBlockingQueue) sonosDiscovery.styles).poll(200L, TimeUnit.MILLISECONDS);
                        if (nsdServiceInfo != null) {
                            // A fresh latch per service lets the callback end the wait, and await
                            // gives up after 2 seconds so one silent service cannot stall the
                            // queue.
                            CountDownLatch countDownLatch = new CountDownLatch(1);
                            // API 34 and later use a service info callback that has to be
                            // unregistered afterwards; older releases use resolveService instead.
                            if (Build.VERSION.SDK_INT >= 34) {
                                xx1 serviceInfoCallback = new xx1(sonosDiscovery, countDownLatch);
                                nsdManager.registerServiceInfoCallback(nsdServiceInfo, new TaggedExecutor((byte) 1), serviceInfoCallback);
                                countDownLatch.await(2L, timeUnit);
                                try {
                                    // Unregistering can throw IllegalArgumentException; it is
                                    // ignored so that the loop goes on to the next service.
                                    nsdManager.unregisterServiceInfoCallback(serviceInfoCallback);
                                } catch (IllegalArgumentException ignored) {
                                }
                            } else {
                                nsdManager.resolveService(nsdServiceInfo, new yx1(sonosDiscovery, countDownLatch));
                                countDownLatch.await(2L, timeUnit);
                            }
                        }
                    } catch (Exception ignored) {
                        // keep polling until discovery is stopped
                    }
                }
                break;
            case 22:
            // Kinds 22 and 26 share this branch and both refresh a DeviceListAdapter.
            case 26:
                ((DeviceListAdapter) target).refresh();
                break;
            case 23:
                ((SortAdapter) target).refresh();
                break;
            case 24:
                SurfaceHolderState surfaceHolderState = (SurfaceHolderState) target;
                Surface surface = surfaceHolderState.surface;
                if (surface != null) {
                    // Every listener's player drops the surface before the surface is released, so
                    // no player is left holding a released surface.
                    for (SurfaceListener surfaceListener : (CopyOnWriteArrayList<SurfaceListener>) surfaceHolderState.listeners) {
                        surfaceListener.videoPlayer.setSurface(null);
                    }
                }
                SurfaceTexture surfaceTexture = surfaceHolderState.texture;
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                }
                if (surface != null) {
                    surface.release();
                }
                // Nulling both fields makes a second run skip the release calls, because the null
                // checks above then fail.
                surfaceHolderState.texture = null;
                surfaceHolderState.surface = null;
                break;
            case 25:
                SubscriptionVideosFragment subscriptionVideosFragment = (SubscriptionVideosFragment) target;
                MaterialDialogBuilder materialDialogBuilder = new MaterialDialogBuilder(subscriptionVideosFragment.activity);
                materialDialogBuilder.setTitleFromAppName();
                materialDialogBuilder.setMessage(R.string.sonostube_do_subscribe);
                // Both cancelable and autoDismiss are off, so closing the dialog is left to the
                // button listeners set below.
                materialDialogBuilder.cancelable = false;
                materialDialogBuilder.autoDismiss = false;
                materialDialogBuilder.wrapContent = false;
                materialDialogBuilder.setNegativeText(R.string.sonostube_OK);
                materialDialogBuilder.positiveListener = new TaggedCallback(subscriptionVideosFragment, (byte) 16);
                materialDialogBuilder.setPositiveText(R.string.sonostube_cancel);
                materialDialogBuilder.negativeListener = new vp1((byte) 19);
                materialDialogBuilder.showDialog();
                break;
            case 27:
                int[] refreshStates = SwipeRefreshLayout.Q;
                ((SwipeRefreshLayout) target).l();
                break;
            case 28:
                View view = ((InsetsState) target).view;
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                    break;
                }
                break;
            // Any kind without its own case, including values above 28 or below 0, treats the
            // target as a TextInputLayout.
            default:
                int[][] layoutStates = TextInputLayout.J0;
                ((TextInputLayout) target).k.requestLayout();
                break;
        }
    }
}
