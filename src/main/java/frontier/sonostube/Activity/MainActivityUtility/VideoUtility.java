/*
 * Connects the player layout's gesture and resize callbacks to the video controls of the
 * MainActivity that owns them. The constructor copies view references out of the activity and
 * registers itself with the player layout, so the callbacks start after construction. Taps show or
 * hide the controller, a double tap flips orientation, and maximizing enlarges the player, reads
 * the Sonos volume and then shows one-time tooltips. Dismissing clears the shared playback state
 * in Utils and stops the local player, cast and Sonos playback. In Local mode the controller
 * auto-hides through one Runnable that is posted to and removed from vController.
 */
package frontier.sonostube.Activity.MainActivityUtility;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jaygoo.widget.RangeSeekBar;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Model.PlayerLayout;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Utils;
import frontier.sonostube.YouTube.YouTube;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

/**
 * Implements PlayerLayout.Callback, so every on* method here is driven by gestures or state
 * changes reported by the player layout.
 */
public class VideoUtility implements PlayerLayout.Callback
{
    /**
     * Owner of every view used here, and of the helper, runnable, player and cast utilities called
     * on maximize and dismiss.
     */
    private MainActivity activity;

    private PlayerLayout lPlayer;
    private View vController;
    private BottomNavigationView vBottomNav;

    private ImageButton ibVolume;
    private ImageButton ibBackward;
    private ImageButton ibForward;
    private ImageButton ibResync;
    private ImageButton ibOrder;
    private ImageButton ibFullscreen;
    private ImageButton ibReplay;
    private RangeSeekBar rsbVolume;

    /// The progress wheel when decoding/resynchronizing the video.
    private CircleProgressView cpvDecode;

    /**
     * Delay in milliseconds before the controller hides itself; hideAfterTimeout uses it only in
     * Local mode.
     */
    private final static int CONTROLLER_SHOW_TIMEOUT = 5000;

    /**
     * Kept as a single instance so removeCallbacks can cancel exactly the Runnable posted earlier;
     * a fresh lambda on each call would never match.
     */
    private Runnable mHideController;

    /**
     * Initialize player controllers and views, and register this class as the player layout callback.
     */
    public VideoUtility(MainActivity activity)
    {
        this.activity = activity;

        // The activity's view fields must already be set when this runs; any that is still null
        // here stays null in this object.
        lPlayer = activity.lPlayer;
        vController = activity.vController;
        vBottomNav = activity.vBottomNav;
        ibVolume = activity.ibVolume;
        ibBackward = activity.ibBackward;
        ibForward = activity.ibForward;
        ibResync = activity.ibResync;
        ibOrder = activity.ibOrder;
        ibFullscreen = activity.ibFullscreen;
        ibReplay = activity.ibReplay;
        rsbVolume = activity.rsbVolume;
        cpvDecode = activity.cpvDecode;

        mHideController = this::hideController;

        // Register only after the fields above are assigned, because the callbacks read them.
        lPlayer.setCallback(this);

        /// Set the decoding progress view.
        cpvDecode.setShowTextWhileSpinning(true);
        cpvDecode.setTextMode(TextMode.TEXT);
        cpvDecode.setUnitVisible(false);
    }

    /**
     * The callbacks we need to override to make the tap and double tap function.
     */
    @Override
    public void onVideoSingleTap()
    {
        // The exact float comparison means any zoom other than exactly 1.0 ignores the tap, so
        // taps during pinch-zoom don't toggle the controller.
        if (lPlayer.getCurScale() == 1.0f) //Only handle the tap when the view is at scale 1.0.
        {
            if (vController.getVisibility() == View.VISIBLE)
            {
                // In Cast mode a tap on a visible controller does nothing, which keeps it on
                // screen.
                if (Utils.playbackMode == Utils.PlaybackMode.Local) //Closing controller for other modes is useless at all.
                    vController.setVisibility(View.INVISIBLE);
            }
            else
            {
                showController();

                // showController has just set ibBackward's visibility, so this branch runs only
                // when playback is active and advanced sync is enabled.
                if (ibBackward.getVisibility() == View.VISIBLE)
                {
                    /// Add instructions when the tip is accessible.

                    if (! Utils.advancedSyncTVShown)
                    {
                        // The 500 ms delay lets the controller finish appearing before the tooltip
                        // anchors to ibBackward. The no-argument Handler binds to the current
                        // thread's Looper, which here is the UI thread. On dismiss the flag is
                        // saved to shared preferences, so the tip never shows again.
                        new Handler().postDelayed(() ->
                        new SimpleTooltip.Builder(activity)
                                .anchorView(ibBackward)
                                .text(R.string.sonostube_advanced_sync)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .gravity(Gravity.BOTTOM)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(tooltip ->
                                {
                                    Utils.advancedSyncTVShown = true;
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putBoolean(getString(R.string.key_advanced_sync_tip), Utils.advancedSyncTVShown);
                                    editor.apply();
                                })
                                .build()
                                .show(), 500);
                    }
                }
            }
        }
    }

    @Override
    public void onVideoDoubleTap()
    {
        if (lPlayer.getCurScale() == 1.0f) //Only handle the tap when the view is at scale 1.0.
        {
            // Requests the opposite orientation: landscape becomes user portrait, and anything
            // else becomes user landscape.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
    }

    @Override
    public void onVideoPinch()
    {

    }

    @Override
    public void onVideoMove()
    {
        hideController();
    }

    @Override
    public void onVideoMin()
    {
        // Releases any orientation forced by a double tap, so the sensor and user settings decide
        // again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        // Clears the decoding text, which onVideoMax sets again after its delay.
        cpvDecode.setText("");

        // Undoes the zero height set by onVideoMax, so the bottom navigation reappears.
        vBottomNav.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        vBottomNav.requestLayout();

        ViewGroup.LayoutParams params = cpvDecode.getLayoutParams();
        // The wheel shrinks to 50dp here; onVideoMax sets it to 100dp.
        params.width = (int) Program.convertDPToPixel(activity, 50);
        params.height = (int) Program.convertDPToPixel(activity, 50);
        cpvDecode.requestLayout();
    }

    @Override
    public void onVideoMax()
    {
    	/// When resize
		if (YouTube.fetchingRelated)
        {
			/// Show the wheel
            activity.helperUtility.showDetailLoading(true);
        }

    	// Hiding the layout.
        vBottomNav.getLayoutParams().height = 0;
        // A height of 0 hides the bottom navigation while the player is maximized.
        vBottomNav.requestLayout();

        ViewGroup.LayoutParams params = cpvDecode.getLayoutParams();
        params.width = (int) Program.convertDPToPixel(activity, 100);
        params.height = (int) Program.convertDPToPixel(activity, 100);
        cpvDecode.requestLayout();

    	// The controller calls run on a worker thread, and only the view updates go back to the UI
    	// thread through runOnUiThread.
    	new Thread(() ->
    	{
            if (Utils.curUUID != null)
            {
                SonosController curController = Utils.allControllers.get(Utils.curUUID);
                if (curController != null)
                {
                    int ivolume = curController.getVolume();
                    boolean mute = curController.getMute();
                    // Caches the fetched values per UUID in Utils, so other code can read them
                    // without querying the controller.
                    Utils.volumes.put(Utils.curUUID, ivolume);
                    Utils.mutes.put(Utils.curUUID, mute);
                    activity.runOnUiThread(()->
                    {
                        rsbVolume.setProgress(ivolume);
                        // Mute overrides the level icon.
                        if (mute) ibVolume.setImageResource(R.mipmap.volume_mute);
                        else
                        {
                            // Icon thresholds: 0 shows none, 1 to 21 low, 22 to 51 medium, and 52
                            // or more high. For example, volume 30 fails the 22 test and passes
                            // the 52 test, so it shows the medium icon.
                            if (ivolume == 0)
                                ibVolume.setImageResource(R.mipmap.volume_no);
                            else if (ivolume < 22)
                                ibVolume.setImageResource(R.mipmap.volume_low);
                            else if (ivolume < 52)
                                ibVolume.setImageResource(R.mipmap.volume_medium);
                            else
                                ibVolume.setImageResource(R.mipmap.volume_high);
                        }
                    });
                }
            }
    	}).start();

    	/// Run the rest after a 500ms delay.
		new Handler().postDelayed(() ->
        {
			/// Show the decoding text on the wheel.
            cpvDecode.setText(getString(R.string.sonostube_decoding));

            // The scale is checked when the delayed task runs, 500 ms after maximize, so a zoom
            // started in that time skips the controller and tooltips.
            if (lPlayer.getCurScale() == 1.0f) //Only continue when the view is at scale 1.0.
            {
                // Cast mode forces the controller on screen unless the activity is in
                // picture-in-picture. isInPictureInPictureMode is only called on API 26 (O) and
                // above, where it exists.
                if (Utils.playbackMode == Utils.PlaybackMode.Cast)
                {
                    /// Do not show controller if in PIP mode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        if (activity.isInPictureInPictureMode())
                            vController.setVisibility(View.INVISIBLE);
                        else
                            vController.setVisibility(View.VISIBLE);
                    }
                    else
                        vController.setVisibility(View.VISIBLE);
                }

                // In Local mode the controller keeps the visibility it had before maximize, so
                // these tooltips appear only if it was already showing.
                if (vController.getVisibility() == View.VISIBLE)
                {
                    /// Add instructions when the tip is accessible.
                    if (!Utils.replayTVShown)
                    {
                        // Each of the four tips has its own persisted flag, so they show
                        // independently, can appear together, and each keeps appearing until it is
                        // dismissed once.
                        new SimpleTooltip.Builder(activity)
                                .anchorView(ibReplay)
                                .text(R.string.sonostube_replay)
                                .gravity(Gravity.BOTTOM)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .dismissOnInsideTouch(true)
                                .onDismissListener(tooltip ->
                                {
                                    // The in-memory flag and the stored preference are updated
                                    // together, so the tip stays hidden now and after a restart.
                                    Utils.replayTVShown = true;
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putBoolean(getString(R.string.key_replay_tip), Utils.replayTVShown);
                                    editor.apply();
                                })
                                .build()
                                .show();
                    }

                    /// Add instructions when the tip is accessible.
                    if (!Utils.resyncTVShown)
                    {
                        new SimpleTooltip.Builder(activity)
                                .anchorView(ibResync)
                                .text(R.string.sonostube_resync_video_audio)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .gravity(Gravity.BOTTOM)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(tooltip ->
                                {
                                    Utils.resyncTVShown = true;
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putBoolean(getString(R.string.key_resync_tip), Utils.resyncTVShown);
                                    editor.apply();
                                })
                                .build()
                                .show();
                    }

                    /// Add instructions when the tip is accessible.
                    if (!Utils.orderTVShown)
                    {
                        new SimpleTooltip.Builder(activity)
                                .anchorView(ibOrder)
                                .text(R.string.sonostube_playback_order)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .gravity(Gravity.BOTTOM)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(tooltip ->
                                {
                                    Utils.orderTVShown = true;
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putBoolean(getString(R.string.key_order_tip), Utils.orderTVShown);
                                    editor.apply();
                                })
                                .build()
                                .show();
                    }

                    /// Add instructions when the tip is accessible.
                    if (!Utils.rotationTVShown)
                    {
                        new SimpleTooltip.Builder(activity)
                                .anchorView(ibFullscreen)
                                .text(R.string.sonostube_fullscreen)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .gravity(Gravity.BOTTOM)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(tooltip ->
                                {
                                    Utils.rotationTVShown = true;
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putBoolean(getString(R.string.key_rotation_tip), Utils.rotationTVShown);
                                    editor.apply();
                                })
                                .build()
                                .show();
                    }
                }
            }
		}, 500);
    }

    @Override
    public void onVideoDismiss()
    {
        // Releases any forced orientation, as in onVideoMin.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        // setLayoutParams is used here instead of editing the params in place plus requestLayout,
        // as onVideoMin does.
        ViewGroup.LayoutParams params = vBottomNav.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        vBottomNav.setLayoutParams(params);

        /* Stop all timed tasks. */
        activity.runnableUtility.removeCatchSonosPlay();
        // All four scheduled tasks are removed before the stream fields below are nulled, so none
        // of them runs later against the cleared state.
        activity.runnableUtility.removeCheckSonosStatus();
        activity.runnableUtility.removeSwitchStream();
        activity.runnableUtility.removeUpdateFromCast();

        // Clears the shared video state, so the next playback can't pick up an old video or stream
        // path.
        Utils.curStorageVideo = null;

        /// Clear the video history when dismiss.
        Utils.preYTVideo = null;
        Utils.curYTVideo = null;
        Utils.nextYTVideo = null;

        /// Forget the stream info.
        Utils.videoStreamUrl = null;
        Utils.optionalVideoStreamUrl = null;
        Utils.playerAudioStreamUrl = null;
        Utils.sonosAudioStreamUrl = null;
        Utils.imgStreamUrl = null;

        Utils.curVideoHttpPath = null;
        Utils.curAudioHttpPath = null;

        // playerUtility is called directly, while castUtility is null-checked because it may not
        // exist.
        activity.playerUtility.stop();
        if (activity.castUtility != null)
            activity.castUtility.stop();

        /// Stop the current Sonos in the background.
        new Thread(() ->
        {
            /// Stop the current Sonos.
            if (Utils.curUUID != null)
            {
                // The Sonos stop runs on a worker thread, like the volume read in onVideoMax, so
                // dismiss returns without waiting for it.
                SonosController curController = Utils.allControllers.get(Utils.curUUID);
                if (curController != null)
                {
                    curController.stop();
                }
            }
        }).start();

        // Resets the playback order to KeepOrder and sets the icon to match, so the next session
        // starts in the default order.
        Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
        ibOrder.setImageResource(R.mipmap.keep_order);

        /// Stop the player service and the ffmpeg job; the room's alarms are on again.
        activity.helperUtility.stopPlayerService();
        activity.helperUtility.switchAlarms(true);
        Program.cancelFFmpeg(activity);
    }

    /**
     * Wrapped in runOnUiThread, so it can be called from any thread. The seek buttons are shown
     * only when the active player (local, or cast when castUtility exists) is playing and advanced
     * sync is enabled, and are hidden otherwise.
     */
    public void showController()
    {
        activity.runOnUiThread(()->
        {
            if (lPlayer.getCurScale() == 1.0f) //Only continue when the view is at scale 1.0.
            {
                if (Utils.playbackMode == Utils.PlaybackMode.Local)
                {
                    if (activity.playerUtility.isPlaying() && Utils.enabledAdvancedSync)
                    {
                        ibBackward.setVisibility(View.VISIBLE);
                        ibForward.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ibBackward.setVisibility(View.INVISIBLE);
                        ibForward.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    if (activity.castUtility != null && activity.castUtility.isPlaying() && Utils.enabledAdvancedSync)
                    {
                        ibBackward.setVisibility(View.VISIBLE);
                        ibForward.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ibBackward.setVisibility(View.INVISIBLE);
                        ibForward.setVisibility(View.INVISIBLE);
                    }
                }

                if (vController.getVisibility() != View.VISIBLE) //Skip further processing for VISIBLE.
                    vController.setVisibility(View.VISIBLE);

                // Each show restarts the auto-hide timer.
                hideAfterTimeout();
            }
        });
    }

    /**
     * Removing before posting makes repeated calls extend the timeout instead of stacking timers.
     * For example, calls at 0 ms and 3000 ms hide the controller at 8000 ms, not 5000 ms. Outside
     * Local mode nothing is posted, so the controller stays visible.
     */
    public void hideAfterTimeout()
    {
        activity.runOnUiThread(()->
        {
            if (Utils.playbackMode == Utils.PlaybackMode.Local) //Do not hide for other modes.
            {
                vController.removeCallbacks(mHideController);
                vController.postDelayed(mHideController, CONTROLLER_SHOW_TIMEOUT);
            }
        });
    }

    /// Shorthand for accessing the link in the activity.
    private Resources getResources() {return activity.getResources();}

    private String getString(int id) {return activity.getString(id);}

    /**
     * Sends orientation requests to the activity, which applies them to the window.
     */
    private void setRequestedOrientation(int id) {activity.setRequestedOrientation(id);}

    /**
     * Called by the timer and by onVideoMove. When the Runnable fires on the UI thread,
     * runOnUiThread runs the body at once.
     */
    private void hideController()
    {
        activity.runOnUiThread(()->
        {
            if (vController.getVisibility() == View.VISIBLE)
            {
                vController.setVisibility(View.INVISIBLE);
                // Drops any hide still pending, so a later timer can't act on this controller
                // after a manual hide.
                vController.removeCallbacks(mHideController);
            }
        });
    }
}
