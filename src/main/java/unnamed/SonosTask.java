/*
 * Runs one of several settings-screen jobs chosen by the action byte given at construction. Action
 * 0 scrolls the settings view to stored offsets; action 1 discovers systems on the network and
 * posts the results to the UI thread; action 2 switches between the dark and light theme and runs
 * two fragment transactions on the settings fragment; action 3 rebuilds display rows and refreshes
 * room views; any other value updates room sync state and publishes the room volume.
 */
package unnamed;

import android.net.wifi.WifiManager;
import android.os.SystemClock;

import androidx.core.widget.NestedScrollView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SonosTask implements Runnable {
    public final byte action;
    public final SettingsFragment analyzer;

    public SonosTask(SettingsFragment fragment, byte action) {
        this.action = action;
        this.analyzer = fragment;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                NestedScrollView scrollView = this.analyzer.settingsScroll;
                int[] scroll = AppGlobals.marginRange;
                // The first two entries of AppGlobals.marginRange are used as the x and y scroll
                // position.
                scrollView.scrollTo(scroll[0], scroll[1]);
                break;
            }
            case 1:
                MainActivity mainActivity;
                DelegatingHandler handler = new DelegatingHandler(mainActivity = this.analyzer.activity, (byte) 1);

                ArrayList results;
                // The stop flag, the two key sets, the three-thread pool and the synchronized map
                // are shared with the enqueuer, so the work it starts writes into the same places
                // this method reads afterwards.
                Map systems = Collections.synchronizedMap(new LinkedHashMap<>());
                ConcurrentHashMap.KeySetView handledKeys = ConcurrentHashMap.newKeySet();
                ConcurrentHashMap.KeySetView askedSpeakers = ConcurrentHashMap.newKeySet();
                AtomicBoolean stopped = new AtomicBoolean(false);
                ExecutorService executor;
                DownloadEnqueuer enqueuer = new DownloadEnqueuer(
                    stopped, handledKeys, askedSpeakers, executor = Executors.newFixedThreadPool(3), systems
                );
                WifiManager.MulticastLock multicastLock = handler.acquireMulticastLock();

                SonosDiscovery discovery = new SonosDiscovery(mainActivity, enqueuer, stopped);

                try (DatagramSocket socket = new DatagramSocket()) {
                    // Pending download keys are copied into a new list first, so the loop walks a
                    // snapshot even if the shared collection changes meanwhile.
                    Iterator iterator = (new ArrayList<>(AppGlobals.pendingDownloads)).iterator();

                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        enqueuer.accept(key);
                    }
                    discovery.startDiscovery();
                    (new Thread(new BackgroundTask3(handler, socket, stopped, enqueuer))).start();
                    // Let the answers come in for a fixed time before the workers are stopped.
                    SystemClock.sleep(2500L);
                    // Together with the sleep, this holds the calling thread for up to about 3.5 s
                    // before results are collected.
                    stopped.set(true);
                    executor.shutdown();
                    executor.awaitTermination(1000L, TimeUnit.MILLISECONDS);
                } catch (Exception exception) {
                    DelegatingHandler.logDiscovery("systems: " + AppRegistry.describe(exception));
                } finally {
                    // The cleanup repeats the stop and forces the pool down even when an exception
                    // skipped the orderly shutdown, and releases the multicast lock only if it was
                    // obtained and is still held.
                    stopped.set(true);
                    discovery.stopDiscovery();
                    executor.shutdownNow();
                    if (multicastLock != null && multicastLock.isHeld()) {
                        multicastLock.release();
                    }
                }


                // Copying the values iterates the synchronized map, which needs its lock held so
                // no entry is added mid-copy.
                synchronized (systems) {
                    results = new ArrayList<>(systems.values());
                }

                DelegatingHandler.logDiscovery(
                    "systems: " + results.size() + " found, " + askedSpeakers.size() + " speakers asked"
                );
                // The result list is handed to BackgroundTask2 with action 8 and run on the UI
                // thread.
                this.analyzer.activity.runOnUiThread(new BackgroundTask2(this.analyzer, results, (byte) 8));
                break;
            case 2: {
                MainActivity activity = this.analyzer.activity;
                // AppGlobals.autoHide selects the dark theme and navigation colour; otherwise the
                // light pair is used.
                if (AppGlobals.autoHide) {
                    activity.setTheme(R.style.theme_dark);
                    Checks2.setNavigationBarColor(
                        this.analyzer.activity.getWindow(),
                        this.analyzer.requireResources().getColor(R.color.navi_dark, null)
                    );
                } else {
                    activity.setTheme(R.style.theme_light);
                    Checks2.setNavigationBarColor(
                        this.analyzer.activity.getWindow(),
                        this.analyzer.requireResources().getColor(R.color.navi_light, null)
                    );
                }
                Checks2.applySystemBarStyle(this.analyzer.activity.getWindow());
                FragmentRegistry fragmentRegistry = this.analyzer.activity.getFragmentRegistry();
                FragmentTransactionRecord transaction = new FragmentTransactionRecord(fragmentRegistry);
                // The detach is committed on its own before the second operation is queued and
                // committed on a new transaction.
                transaction.detachFragment(this.analyzer);
                transaction.commitImmediately();
                transaction = new FragmentTransactionRecord(fragmentRegistry);
                transaction.addOperation(new FragmentOperation(7, this.analyzer));
                transaction.commitImmediately();
                // After both transactions, the activity, player layout and playback notifier each
                // refresh their colours for the chosen theme.
                this.analyzer.activity.applyThemeColors();
                this.analyzer.activity.playerLayout.applyTheme();
                this.analyzer.activity.playbackNotifier.refreshTheme();
                break;
            }
            case 3:
                AppGlobals.rebuildDisplayRows(this.analyzer.activity);
                this.analyzer.activity.refreshRoomFragment();
                this.analyzer.activity.updateRoomSyncState();
                this.analyzer.activity.showResourceToast(R.string.sonostube_sonos_system_updated);
                break;
            default:
                this.analyzer.activity.updateRoomSyncState();
                this.analyzer.activity.publishRoomVolume();
        }

    }
}
