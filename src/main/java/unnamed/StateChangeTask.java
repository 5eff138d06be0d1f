/*
 * Runs one of several small UI or device actions chosen by type, each casting target to its own
 * class and using flag as its only input. Types 0 to 8 are listed cases, and any other value falls
 * to the last branch, which works on a DatabaseHolder. The TrialTask constructor always picks type
 * 8 and keeps only the task and the flag, not the IOException.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Player.VideoPlayer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public final class StateChangeTask implements Runnable {
   public final Object target;
   public final byte type;
   public final boolean flag;

   public StateChangeTask(Object target, boolean flag, byte type) {
      this.type = type;
      this.target = target;
      this.flag = flag;
   }

   public StateChangeTask(TrialTask task, IOException cause, boolean flag) {
      this.type = 8;
      this.target = task;
      this.flag = flag;
   }

   public final void run() {
      switch(this.type) {
      case 0:
         ServiceHolder serviceHolder = (ServiceHolder)this.target;
         boolean enabled = this.flag;
         ServiceBinding binding = serviceHolder.b;
         b80 player = binding.g;
         String ignored = ArrayUtils.a;
         // Only a change of c0 is stored and announced through m.e with 23 and a t70, so repeating
         // the current value sends nothing.
         if (player.c0 != enabled) {
            player.c0 = enabled;
            player.m.e(23, new t70((byte)1, enabled));
         }

         return;
      case 1:
         EqualizerFragment equalizer = (EqualizerFragment)this.target;
         boolean loudness = this.flag;
         ExecutorService executor = EqualizerFragment.backgroundExecutor;
         LinkedHashMap zones = AppGlobals.itemsById;
         String zoneKey = equalizer.presetName;
         // Zones are looked up by the fragment's presetName; an unknown key ends the task without
         // sending anything.
         SonosZone zone = (SonosZone)zones.get(zoneKey);
         if (zone == null) {
            return;
         }

         String response = null;

         send: {
            String result;
            try {
               // The boolean is joined into the SetLoudness body as the text true or false.
               result = zone.sendAction("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetLoudness", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredLoudness>" + loudness + "</DesiredLoudness>", false);
            } catch (Exception e) {
               // Any failure leaves response null, so the cache below is not touched.
               break send;
            }

            response = result;
         }

         if (response != null) {
            // The value is recorded under the zone key only when sendAction returned a non-null
            // response.
            AppGlobals.playlistCache.put(zoneKey, loudness);
         }

         return;
      case 2:
         PlaybackManager playbackManager = (PlaybackManager)this.target;
         boolean loading = this.flag;
         View progressBar = playbackManager.progressBar;
         // While loading, the bar is shown (0 is View.VISIBLE), positioned, and an ErrorToast of
         // kind 2 is posted to the list; otherwise the bar is hidden with View.GONE.
         if (loading) {
            progressBar.setVisibility(0);
            playbackManager.positionLoadingIndicator();
            playbackManager.recyclerView.post(new ErrorToast(playbackManager, (byte)2));
            return;
         }

         progressBar.setVisibility(8);
         return;
      case 3:
         TaggedHolder taggedHolder = (TaggedHolder)this.target;
         boolean reload = this.flag;
         // Nothing runs once the activity is finishing or destroyed. playerController.w() runs
         // first only when a reload is asked for and AppGlobals.isLoaded is set. The row rebuild,
         // fragment refresh and sync update then always follow, in that order.
         if (!((MainActivity)taggedHolder.second).isFinishing() && !((MainActivity)taggedHolder.second).isDestroyed()) {
            if (reload && AppGlobals.isLoaded) {
               ((MainActivity)taggedHolder.second).playerController.w();
            }

            AppGlobals.rebuildDisplayRows((MainActivity)taggedHolder.second);
            ((MainActivity)taggedHolder.second).refreshRoomFragment();
            ((MainActivity)taggedHolder.second).updateRoomSyncState();
         }

         return;
      case 4:
         DriftAligner driftAligner = (DriftAligner)this.target;
         boolean start = this.flag;
         driftAligner.startAlignment(start);
         return;
      case 5:
         AlignTask alignTask = (AlignTask)this.target;
         boolean stoppedElsewhere = this.flag;
         DriftAligner aligner = alignTask.aligner;
         VideoPlayer videoPlayer = aligner.player;
         MainActivity mainActivity = aligner.activity;
         // Acts only while VideoPlayer.isLoading() is true and an error is recorded. If playback
         // stopped elsewhere, resync stops and the video pauses. Otherwise maxResults is set to
         // offset + 22 when it is below 52 (offset 10 gives 32), then the video pauses and
         // playerController.B() runs.
         if (VideoPlayer.isLoading() && AppGlobals.lastError != null) {
            if (stoppedElsewhere) {
               ConcurrentHashMap registry = AppRegistry.entries;
               Logger3.d("Runnable_Sonos stopped on other content: the video pauses, the speaker is left alone");
               aligner.stopResync();
               videoPlayer.pausePlayback();
               mainActivity.updatePlayPauseIcons(false);
            } else {
               if (AppGlobals.maxResults < 52) {
                  AppGlobals.maxResults = AppGlobals.offset + 22;
               }

               videoPlayer.pausePlayback();
               mainActivity.playerController.B();
            }
         }

         return;
      case 6:
         SearchFragment searchFragment = (SearchFragment)this.target;
         boolean collapsed = this.flag;
         List regions = SearchFragment.regionCodes;
         View view = searchFragment.backButton;
         // Collapsing hides every search control except searchButton, which it shows. Expanding
         // does the reverse and first fills queryField with AppGlobals.nextQuery. Each view is
         // null-checked, so a missing view is skipped without error.
         if (collapsed) {
            if (view != null) {
               view.setVisibility(8);
            }

            view = searchFragment.queryPill;
            if (view != null) {
               view.setVisibility(8);
            }

            view = searchFragment.queryField;
            if (view != null) {
               view.setVisibility(8);
            }

            view = searchFragment.deleteButton;
            if (view != null) {
               view.setVisibility(8);
            }

            view = searchFragment.toolbarGap;
            if (view != null) {
               view.setVisibility(8);
            }

            view = searchFragment.searchButton;
            if (view != null) {
               view.setVisibility(0);
            }

            view = searchFragment.filterButton;
            if (view != null) {
               view.setVisibility(8);
            }

            // The toolbar flag changes only when a0.o() returns a bar.
            ActionBarLike collapsedBar = searchFragment.a0.o();
            if (collapsedBar != null) {
               collapsedBar.I(true);
               searchFragment.setToolbarExpanded(false);
            }

            return;
         }

         if (view != null) {
            view.setVisibility(0);
         }

         view = searchFragment.queryPill;
         if (view != null) {
            view.setVisibility(0);
         }

         TextView queryField = searchFragment.queryField;
         if (queryField != null) {
            queryField.setText(AppGlobals.nextQuery);
            searchFragment.queryField.setVisibility(0);
         }

         view = searchFragment.deleteButton;
         if (view != null) {
            view.setVisibility(0);
         }

         view = searchFragment.toolbarGap;
         if (view != null) {
            view.setVisibility(0);
         }

         view = searchFragment.searchButton;
         if (view != null) {
            view.setVisibility(8);
         }

         view = searchFragment.filterButton;
         if (view != null) {
            view.setVisibility(0);
         }

         ActionBarLike expandedBar = searchFragment.a0.o();
         if (expandedBar != null) {
            expandedBar.I(false);
            searchFragment.setToolbarExpanded(true);
            return;
         }

         return;
      case 7:
         MediaCopier copier = (MediaCopier)this.target;
         boolean visible = this.flag;
         View progressView = copier.progressView;
         // Shows or hides the copy progress view with View.VISIBLE or View.GONE.
         if (visible) {
            progressView.setVisibility(0);
            return;
         }

         progressView.setVisibility(8);
         return;
      case 8:
         TrialTask trialTask = (TrialTask) this.target;
         boolean value = this.flag;
         pp1 info = ((HlsPlaylistRequester)trialTask.h).pathwayInfo;
         QueueHolder queueHolder = (QueueHolder) info.h;
         // mg0.q runs on every call, but f() runs only when value is true and m is still null, so
         // a second true does nothing while m is set.
         mg0.q(queueHolder.k);
         if (value && queueHolder.m == null) {
            queueHolder.f();
            return;
         }

         return;
      default:
         DatabaseHolder databaseHolder = (DatabaseHolder)this.target;
         boolean show = this.flag;
         MainActivity activity = (MainActivity)databaseHolder.host;
         // Showing brings up the mini bar unless youtubeShown is set. Hiding removes the bottom
         // navigation with View.GONE and updates the mini bar layout with false.
         if (show) {
            if (!activity.youtubeShown) {
               activity.showMiniBar();
               return;
            }

            return;
         }

         activity.bottomNavigation.setVisibility(8);
         activity.updateMiniBarLayout(false);
      }
   }
}
