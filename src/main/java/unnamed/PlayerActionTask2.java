/*
 * Carries one MediaLoader and one action code, and run performs the step for that code: player
 * start and pause, reloads, quality switches, call handling, Sonos pause or track hand-off, or a
 * small view change. Many steps queue another PlayerActionTask2 with a different code, on the UI
 * thread, the playback notifier, a main-looper Handler or a new thread, so one user action can
 * span several instances. All state is shared and changed in place: the loader's flags and views,
 * the activity's statusUpdater and seeking flags, and static AppGlobals values.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import at.grabner.circleprogress.CircleProgressView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.R;

import java.lang.ref.Reference;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayerActionTask2 implements Runnable {
   /**
    * Branch selector for run: codes 0 to 28 have their own case and any other value goes to
    * default.
    */
   public final byte action;
   public final MediaLoader player;

   public PlayerActionTask2(MediaLoader loader, byte action) {
      this.action = action;
      this.player = loader;
   }

   @Override
   public final void run() {
      byte action = this.action;
      MediaLoader loader = this.player;
      switch (action) {
         // Dialog with cancel, outside touch and back press all off, so its button is the way out;
         // Platform code 18 runs on dismiss. Case 25 is the same with code 20.
         case 0: {
            MaterialDialogBuilder dialog = new MaterialDialogBuilder(loader.activity);
            dialog.setTitleFromAppName();
            dialog.setContent(R.string.sonostube_no_related_videos);
            dialog.setPositiveText(R.string.sonostube_close);
            dialog.cancelable = false;
            dialog.canceledOnTouchOutside = false;
            dialog.cancelOnBackPress = false;
            dialog.dismissListener = new Platform((byte) 18);
            dialog.showDialog();
            return;
         }
         case 1:
            // Clears the stop flag set by code 28, then goes on only if a call is active, the
            // player is prepared or the loading bar (0 = VISIBLE) is not shown.
            loader.resetState();
            loader.stopRequested = false;
            loader.bumpRequest();
            if (loader.inCall || loader.player.isPrepared() || loader.loadingBar.getVisibility() != 0) {
               // A player that is already active gets code 10 on the UI thread instead of a start.
               if (loader.player.isPlaybackActive()) {
                  loader.activity.runOnUiThread(new PlayerActionTask2(loader, (byte) 10));
               } else if (!loader.checkDataLimit(VideoPlayer.isEnded())) {
                  // During a call with nothing prepared, a primary player is preloaded (code 12)
                  // before a queued item is played (code 13); only when neither exists does
                  // loadCover run.
                  if (loader.inCall && !loader.player.isPrepared() && AppGlobals.isLoaded) {
                     if (AppGlobals.primaryPlayer != null) {
                        loader.activity.playbackNotifier.runOnUi(new PlayerActionTask2(loader, (byte) 12));
                        return;
                     }

                     if (AppGlobals.queuedItem != null) {
                        loader.activity.playbackNotifier.runOnUi(new PlayerActionTask2(loader, (byte) 13));
                        return;
                     }
                  }

                  loader.loadCover();
               }
            }
            return;
         case 2: {
            // Alignment, resync and clock stop before VideoLoadRunnable code 2 reloads the main
            // stream, and the seek UI refreshes even with no main stream. Case 3 does the same for
            // the backup stream with code 3.
            MainActivity activity = loader.activity;
            activity.statusUpdater.cancelAlignment();
            activity.statusUpdater.stopResync();
            activity.statusUpdater.resetClock();
            MediaItem item = AppGlobals.mainStream;
            if (item != null) {
               activity.playbackNotifier.runOnUi(new VideoLoadRunnable(loader, item, (byte) 2));
            }

            loader.refreshSeekUi();
            return;
         }
         case 3: {
            MainActivity activity = loader.activity;
            activity.statusUpdater.cancelAlignment();
            activity.statusUpdater.stopResync();
            activity.statusUpdater.resetClock();
            MediaItem item = AppGlobals.backupStream;
            if (item != null) {
               activity.playbackNotifier.runOnUi(new VideoLoadRunnable(loader, item, (byte) 3));
            }

            loader.refreshSeekUi();
            return;
         }
         case 4:
            // An ArrayIndexOutOfBoundsException from clear is ignored, so the refresh below is
            // still posted.
            try {
               AppGlobals.hiddenIds.clear();
            } catch (ArrayIndexOutOfBoundsException e) {
            }

            loader.activity.playbackNotifier.postRefresh();
            return;
         case 5: {
            View loadingBar = loader.loadingBar;
            loader.bumpSeekCount();
            MainActivity activity = loader.activity;
            activity.statusUpdater.cancelAlignment();
            loader.resetState();
            loader.bumpRequest();
            VideoPlayer videoPlayer = loader.player;
            // Only a prepared, inactive player still showing the loading bar outside a restart has
            // its loading state undone: bar GONE (8), play button VISIBLE (0).
            if (videoPlayer.isPrepared() && !videoPlayer.isPlaybackActive() && loadingBar.getVisibility() == 0 && !loader.restarting) {
               activity.userSeeking = false;
               activity.seekingFlag = false;
               videoPlayer.checkBufferStatus(false);
               loadingBar.setVisibility(8);
               loader.playButton.setVisibility(0);
               activity.playbackNotifier.updatePlaybackState(true);
               activity.updatePlayPauseIcons(false);
            }

            loader.hideControls(false);
            return;
         }
         case 6: {
            MediaItem item = AppGlobals.queuedItem;
            // A quality change needs a loaded app, minItems of exactly 1, a queued item, a current
            // source, a left panel and no active call; otherwise nothing happens.
            if (AppGlobals.isLoaded && AppGlobals.minItems == 1 && item != null && loader.currentSource != null && AppGlobals.leftPanel != null && !loader.inCall) {
               // A player that is not prepared, or is prepared with the bar shown and no restart,
               // gets a hint instead of a switch.
               if (loader.player.isPrepared() && (loader.loadingBar.getVisibility() != 0 || loader.restarting)) {
                  LoadedVideo video = loader.buildSourceSwitch(item, false);
                  // null means the chosen quality gives the current stream, so only the pending
                  // flag is cleared.
                  if (video == null) {
                     String message = TextBuilders.appendAndBuild(new StringBuilder("Player_quality "), AppGlobals.selectedQuality, ": the same stream");
                     ConcurrentHashMap cache = AppRegistry.cache;
                     Logger3.debug(message);
                     loader.qualityChangePending = false;
                  } else {
                     // Whether the player is active decides between switching now and leaving the
                     // change pending, and names that outcome in the log.
                     boolean playing = loader.player.isPlaybackActive();
                     String message = new StringBuilder("Player_quality ").append(AppGlobals.selectedQuality).append(": ")
                           .append(AppGlobals.leftPanel.label).append(loader.adaptive ? " adaptive" : "").append(" -> ")
                           .append(((PanelView) video.panel).label).append(video.adaptive ? " adaptive" : "").append(", ")
                           .append(playing ? "playing" : "paused: at the next play").toString();
                     ConcurrentHashMap cache = AppRegistry.cache;
                     Logger3.debug(message);
                     // An inactive player keeps the change pending; code 23 checks the flag and
                     // applies it on its next run.
                     if (!playing) {
                        // applied on the next play
                        loader.qualityChangePending = true;
                     } else {
                        loader.qualityChangePending = false;
                        SonosZone zone = null;
                        // lastError serves as the key into itemsById; a null key or missing entry
                        // skips the TaskDispatcher2 code 11 thread.
                        if (AppGlobals.lastError != null) {
                           zone = (SonosZone) AppGlobals.itemsById.get(AppGlobals.lastError);
                        }

                        if (zone != null) {
                           new Thread(new TaskDispatcher2(zone, (byte) 11)).start();
                        }

                        // The local player pauses and the play button turns INVISIBLE (4) while
                        // the loading bar shows.
                        loader.player.pausePlayback();
                        loader.playButton.setVisibility(4);
                        loader.loadingBar.setVisibility(0);
                        // A successful switchSource keeps the player and only shows loading;
                        // otherwise loadAndPlay loads the queued item.
                        if (loader.switchSource(video, false)) {
                           Logger3.debug("Player_quality: in place");
                           loader.showLoadingState();
                        } else {
                           loader.loadAndPlay(item);
                        }
                     }
                  }
               } else {
                  String message = TextBuilders.appendAndBuild(new StringBuilder("Player_quality "), AppGlobals.selectedQuality,
                        ": the video is still starting, loading it again");
                  ConcurrentHashMap cache = AppRegistry.cache;
                  Logger3.debug(message);
                  loader.showHint();
               }
            }
            return;
         }
         case 7: {
            // Shows the resync icon, which code 22 hides one second later.
            loader.hideControls(false);
            ImageView thumbView = loader.thumbView;
            thumbView.setImageResource(R.mipmap.resync_video_audio);
            thumbView.setVisibility(0);
            (new Handler(Looper.getMainLooper())).postDelayed(new PlayerActionTask2(loader, (byte) 22), 1000L);
            loader.showLoadingState();
            return;
         }
         case 8:
            loader.thumbView.setVisibility(4);
            return;
         case 9:
            loader.thumbView.setVisibility(4);
            return;
         case 10: {
            // Code 18 runs on a new thread to pause the Sonos zone while the play button is shown
            // here.
            ImageView thumbView = loader.thumbView;
            loader.bumpSeekCount();
            (new Thread(new PlayerActionTask2(loader, (byte) 18))).start();
            loader.playButton.setVisibility(0);
            loader.activity.playbackNotifier.updatePlaybackState(true);
            // Only a zoomed layout (scale not 1) flashes the pause icon, which code 19 hides after
            // one second.
            if (loader.layout.getCurScale() != 1.0F) {
               thumbView.setImageResource(R.mipmap.pause);
               thumbView.setVisibility(0);
               (new Handler(Looper.getMainLooper())).postDelayed(new PlayerActionTask2(loader, (byte) 19), 1000L);
            }

            loader.hideControls(true);
            loader.saveProgress();
            return;
         }
         case 11: {
            // Shows loading and arms StatusUpdaterTask code 5 for 12 s with the new
            // stateGeneration, after removing every task pending on delayHandler.
            loader.restarting = true;
            loader.playButton.setVisibility(4);
            loader.loadingBar.setVisibility(0);
            DriftAligner statusUpdater = loader.activity.statusUpdater;
            int generation = ++statusUpdater.stateGeneration;
            Handler delayHandler = statusUpdater.delayHandler;
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler.postDelayed(new StatusUpdaterTask(statusUpdater, generation, (byte) 5), 12000L);
            return;
         }
         case 12:
            loader.preloadTrack(AppGlobals.primaryPlayer, true);
            return;
         case 13:
            loader.playItem(AppGlobals.queuedItem);
            return;
         case 14: {
            // Hides loading and restarts the delay sequence: the generation rises, pending
            // delayHandler tasks go, delayStep returns to 0 and DelayTask code 1 runs after 300
            // ms. Case 21 repeats these steps.
            loader.hideLoading();
            DriftAligner statusUpdater = loader.activity.statusUpdater;
            statusUpdater.stateGeneration++;
            Handler delayHandler = statusUpdater.delayHandler;
            delayHandler.removeCallbacksAndMessages(null);
            statusUpdater.delayStep = 0;
            delayHandler.postDelayed(new DelayTask(statusUpdater, (byte) 1), 300L);
            return;
         }
         case 15: {
            // The counters, restart flag and bumpRequest change even when minItems isn't 1 or
            // nothing is queued.
            ++loader.reloadCount;
            ++loader.seekCount;
            loader.restarting = false;
            loader.bumpRequest();
            MediaItem item = AppGlobals.queuedItem;
            if (AppGlobals.minItems == 1 && item != null) {
               loader.activity.statusUpdater.cancelAlignment();
               loader.activity.statusUpdater.stopResync();
               loader.activity.statusUpdater.resetClock();
               // whole seconds only
               long position = Math.max(0L, loader.takeSeekPosition() / 1000L * 1000L);
               // position was cut to whole seconds: 12345 ms gives 12000, and -1500 ms gives
               // -1000, then 0 from Math.max.
               String message = NumberText.prefixed(position, "Player_reloadAtCurrentPosition ");
               ConcurrentHashMap cache = AppRegistry.cache;
               Logger3.debug(message);
               loader.savedPosition = position;
               MainActivity activity = loader.activity;
               activity.playbackPosition = position;
               activity.userSeeking = false;
               activity.seekingFlag = false;
               // Stop, seek and track buttons stay disabled or hidden while VideoLoadRunnable code
               // 5 reloads the item on a new thread.
               loader.player.stopPlayback();
               loader.playButton.setVisibility(4);
               loader.activity.playbackNotifier.updatePlaybackState(false);
               loader.loadingBar.setVisibility(0);
               loader.seekBar.setEnabled(false);
               loader.seekBar.setAlpha(0.5F);
               loader.stopButton.setEnabled(false);
               loader.stopButton.setAlpha(0.5F);
               loader.nextButton.setVisibility(4);
               loader.prevButton.setVisibility(4);
               (new Thread(new VideoLoadRunnable(loader, item, (byte) 5))).start();
            }
            return;
         }
         case 16: {
            MainActivity activity = loader.activity;
            // PlaylistController.instance is a Reference, so both a null reference and a cleared
            // one skip the empty-state call.
            activity.playbackNotifier.refreshAdapter();
            PlaylistController controller = null;
            Reference reference = PlaylistController.instance;
            if (reference != null) {
               controller = (PlaylistController) reference.get();
            }

            if (controller != null) {
               PlaylistAdapter adapter = controller.adapter;
               if (adapter != null) {
                  adapter.showEmptyState();
               }
            }

            DialogState.pushPlaylistsAsync(activity);
            return;
         }
         case 17: {
            // Resets sync, shows loading, disables stop and seek at half opacity, clears chapters
            // and sets playbackPosition to 0.
            View stopButton = loader.stopButton;
            SeekBar seekBar = loader.seekBar;
            MainActivity activity = loader.activity;
            activity.statusUpdater.cancelAlignment();
            activity.statusUpdater.stopResync();
            activity.statusUpdater.resetClock();
            loader.playButton.setVisibility(4);
            activity.playbackNotifier.updatePlaybackState(false);
            loader.loadingBar.setVisibility(0);
            if (activity.pipSupported) {
               activity.updatePipActions(true, false);
            }

            stopButton.setEnabled(false);
            stopButton.setAlpha(0.5F);
            seekBar.setEnabled(false);
            seekBar.setAlpha(0.5F);
            loader.hideControls(false);
            activity.playbackPosition = 0L;
            loader.chapters.entries.clear();
            // When checkPendingSeek holds, the seek bar and time show position 0 and code 26 hands
            // the track to Sonos on a new thread.
            if (loader.checkPendingSeek()) {
               seekBar.setProgress((int) activity.playbackPosition);
               loader.timeText.setText(AppGlobals.formatDuration(activity.playbackPosition, false));
               (new Thread(new PlayerActionTask2(loader, (byte) 26))).start();
               loader.refreshSeekUi();
            }
            return;
         }
         case 18: {
            // A null lastError or no matching zone leaves zone null, so the loop below never runs.
            SonosZone zone = null;
            if (AppGlobals.lastError != null) {
               zone = (SonosZone) AppGlobals.itemsById.get(AppGlobals.lastError);
            }

            // up to three tries to pause the Sonos side while it keeps playing
            for (int attempt = 0; zone != null && attempt < 3 && zone.pause() == null; attempt++) {
               // A non-null pause() result ends the loop; each null one waits 600 ms and stops
               // early if local playback is active again or the zone no longer reports PLAYING or
               // TRANSITIONING. An interrupt ends the action.
               try {
                  Thread.sleep(600L);
               } catch (InterruptedException e) {
                  return;
               }

               String state = zone.getTransportState();
               if (loader.player.isPlaybackActive() || !"PLAYING".equals(state) && !"TRANSITIONING".equals(state)) {
                  break;
               }
            }
            return;
         }
         case 19:
            loader.thumbView.setVisibility(4);
            return;
         case 20: {
            // Playback goes on through loadCover only if no call is active, the app is loaded and
            // the player is prepared, inactive and not ended; any other state is only logged.
            if (!loader.inCall && AppGlobals.isLoaded && loader.player.isPrepared() && !loader.player.isPlaybackActive()) {
               if (!VideoPlayer.isEnded()) {
                  ConcurrentHashMap cache = AppRegistry.cache;
                  Logger3.debug("Call: ended, playback goes on");
                  loader.loadCover();
                  return;
               }
            }

            ConcurrentHashMap cache = AppRegistry.cache;
            Logger3.debug("Call: ended, the player isn't as the call left it, nothing is played");
            return;
         }
         case 21: {
            VideoPlayer videoPlayer = loader.player;
            // Runs only while the video is loading with neither buffering nor playingFlag set;
            // then the delay sequence restarts as in case 14.
            if (VideoPlayer.isLoading() && !videoPlayer.buffering && !videoPlayer.playingFlag) {
               ConcurrentHashMap cache = AppRegistry.cache;
               Logger3.debug("Call: ended, the video goes on and is checked against Sonos");
               DriftAligner statusUpdater = loader.activity.statusUpdater;
               statusUpdater.stateGeneration++;
               Handler delayHandler = statusUpdater.delayHandler;
               delayHandler.removeCallbacksAndMessages(null);
               statusUpdater.delayStep = 0;
               delayHandler.postDelayed(new DelayTask(statusUpdater, (byte) 1), 300L);
            }
            return;
         }
         case 22:
            loader.thumbView.setVisibility(4);
            return;
         case 23: {
            ImageView thumbView = loader.thumbView;
            MainActivity activity = loader.activity;
            // The pending flag is cleared before the checks, so a change that fails them is
            // dropped, and a null switch (same stream) just goes on.
            if (loader.qualityChangePending) {
               loader.qualityChangePending = false;
               if (AppGlobals.minItems == 1 && AppGlobals.queuedItem != null && loader.currentSource != null && loader.player.isPrepared()) {
                  LoadedVideo video = loader.buildSourceSwitch(AppGlobals.queuedItem, false);
                  if (video != null) {
                     // If the in-place switch fails, loadAndPlay takes over and the return skips
                     // the seek below.
                     if (!loader.switchSource(video, false)) {
                        String message = TextBuilders.appendAndBuild(new StringBuilder("Player_quality "), AppGlobals.selectedQuality,
                              ": played again, getting fresh links");
                        ConcurrentHashMap cache = AppRegistry.cache;
                        Logger3.debug(message);
                        loader.loadAndPlay(AppGlobals.queuedItem);
                        return;
                     }

                     // A successful in-place switch only logs, then this case goes on to the seek.
                     String message = TextBuilders.appendAndBuild(new StringBuilder("Player_quality "), AppGlobals.selectedQuality,
                           ": played again, in place");
                     ConcurrentHashMap cache = AppRegistry.cache;
                     Logger3.debug(message);
                  }
               }
            }

            activity.statusUpdater.cancelAlignment();
            activity.statusUpdater.stopResync();
            activity.statusUpdater.resetClock();
            // A zoomed layout flashes the play icon, which code 27 hides after one second.
            if (loader.layout.getCurScale() != 1.0F) {
               thumbView.setImageResource(R.mipmap.play);
               thumbView.setVisibility(0);
               (new Handler(Looper.getMainLooper())).postDelayed(new PlayerActionTask2(loader, (byte) 27), 1000L);
            }

            loader.playButton.setVisibility(4);
            activity.playbackNotifier.updatePlaybackState(false);
            loader.loadingBar.setVisibility(0);
            if (activity.pipSupported) {
               activity.updatePipActions(true, false);
            }

            // Seeking flags are set before seekTo, and takeSeekPosition's result becomes both
            // playbackPosition and the seek target.
            activity.seekingFlag = true;
            activity.userSeeking = true;
            loader.seekTo(activity.playbackPosition = loader.takeSeekPosition());
            loader.refreshSeekUi();
            return;
         }
         case 24: {
            View seekBar = loader.seekBar;
            // Undoes the disabled, half-opacity seek bar left by cases 15 and 17.
            seekBar.setEnabled(true);
            seekBar.setAlpha(1.0F);
            return;
         }
         case 25: {
            MaterialDialogBuilder dialog = new MaterialDialogBuilder(loader.activity);
            dialog.setTitleFromAppName();
            dialog.setContent(R.string.sonostube_no_related_videos);
            dialog.setPositiveText(R.string.sonostube_close);
            dialog.cancelable = false;
            dialog.canceledOnTouchOutside = false;
            dialog.cancelOnBackPress = false;
            dialog.dismissListener = new Platform((byte) 20);
            dialog.showDialog();
            return;
         }
         case 26: {
            Activity activity = loader.activity;
            if (AppGlobals.lastError != null) {
               SonosZone zone = (SonosZone) AppGlobals.itemsById.get(AppGlobals.lastError);
               if (zone != null) {
                  // Stops the zone, then calls setTrackUri; each null result means another stop
                  // and try. Four nulls in a row (attempt reaching 3) run PlayerStartTask code 3
                  // on the UI thread, and any non-null result runs code 4.
                  zone.stopPlayback();
                  int attempt = 0;
                  // up to three retries to hand the track to Sonos
                  for (String result = zone.setTrackUri(AppGlobals.currentUri, AppGlobals.currentMetadata); result == null; result = zone.setTrackUri(AppGlobals.currentUri, AppGlobals.currentMetadata)) {
                     if (attempt >= 3) {
                        activity.runOnUiThread(new PlayerStartTask(loader, (byte) 3));
                        return;
                     }

                     attempt++;
                     zone.stopPlayback();
                  }

                  activity.runOnUiThread(new PlayerStartTask(loader, (byte) 4));
               }
            }
            return;
         }
         case 27:
            loader.thumbView.setVisibility(4);
            return;
         case 28:
            // stopRequested keeps one call from pausing twice; case 1 clears it again.
            if (!loader.stopRequested && loader.player.isPlaybackActive()) {
               ConcurrentHashMap cache = AppRegistry.cache;
               Logger3.debug("Call: playback is paused for it");
               loader.stopRequested = true;
               loader.activity.runOnUiThread(new PlayerActionTask2(loader, (byte) 10));
            }
            return;
         default: {
            // Hides the circular progress and sets it to 0, then shows the plain loading bar and
            // updates picture-in-picture actions when supported.
            CircleProgressView circleProgress = loader.circleProgress;
            circleProgress.setVisibility(4);
            circleProgress.l();
            circleProgress.setValue(0.0F);
            loader.loadingBar.setVisibility(0);
            MainActivity activity = loader.activity;
            if (activity.pipSupported) {
               activity.updatePipActions(true, false);
            }
            return;
         }
      }
   }
}
