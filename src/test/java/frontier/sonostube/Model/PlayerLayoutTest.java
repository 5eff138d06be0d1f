/*
 * Builds a PlayerLayout by hand inside a bare Robolectric activity, giving it child views with the
 * ids it works with (player_view holding player, audio_view and controller_view; detail_view
 * holding detail_list and side_info), then drives it with synthetic touches. Page records each
 * callback as a string in order of arrival, so one list comparison checks the whole sequence. Each
 * touch is followed by a short run of the paused main looper, and each state change by a 400 ms
 * run, so posted work and animations advance before the scale is read. The callback is set before
 * goMax, which is why "max" is the first recorded event.
 */
package frontier.sonostube.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player page opens full size, a drag down makes it mini, a tap brings it back, and it closes. */
@RunWith(RobolectricTestRunner.class)
public class PlayerLayoutTest {

    static final class Page implements PlayerLayout.Callback {
        final List<String> events = new ArrayList<>();

        @Override public void onVideoSingleTap() { events.add("tap"); }
        @Override public void onVideoDoubleTap() { events.add("double tap"); }
        @Override public void onVideoPinch() { events.add("pinch"); }
        /**
         * A drag can report many moves; keeping only the first makes the expected list independent
         * of how many MOVE events get dispatched.
         */
        @Override public void onVideoMove() { if (!events.contains("move")) events.add("move"); }
        @Override public void onVideoMin() { events.add("min"); }
        @Override public void onVideoMax() { events.add("max"); }
        @Override public void onVideoDismiss() { events.add("dismiss"); }
    }

    /**
     * Every event uses x = 50 and the same down and event time, so each call is a standalone event
     * with no batched history; idle(20) then lets anything the touch posted run.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 50, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle(20);
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every message and animation
     * frame due in that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The player part of the main page: video with its audio image and controls, then the list. */
    private static PlayerLayout playerPage() {
        // A plain Activity, so nothing but the views built below is on screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerLayout layout = new PlayerLayout(activity, null);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        FrameLayout playerView = new FrameLayout(activity);
        playerView.setId(R.id.player_view);
        VideoPlayer video = new VideoPlayer(activity, null);
        video.setId(R.id.player);
        // -1 is MATCH_PARENT and -2 WRAP_CONTENT; the video gets a fixed height of 200 px.
        playerView.addView(video, new FrameLayout.LayoutParams(-1, 200));
        for (int id : new int[] {R.id.audio_view, R.id.controller_view}) {
            View view = id == R.id.audio_view ? new ImageView(activity) : new View(activity);
            view.setId(id);
            playerView.addView(view, new FrameLayout.LayoutParams(-2, -2));
        }
        layout.addView(playerView, new LinearLayout.LayoutParams(-1, -2));
        RelativeLayout detailView = new RelativeLayout(activity);
        detailView.setId(R.id.detail_view);
        for (int id : new int[] {R.id.detail_list, R.id.side_info}) {
            View view = new View(activity);
            view.setId(id);
            detailView.addView(view, new RelativeLayout.LayoutParams(-1, -1));
        }
        layout.addView(detailView, new LinearLayout.LayoutParams(-1, -1));
        // The children were added in code rather than inflated, so onFinishInflate is called by
        // hand to let the layout act on them now that they exist.
        layout.onFinishInflate();
        activity.setContentView(layout, new ViewGroup.LayoutParams(-1, -1));
        return layout;
    }

    @Test
    public void dragMinimizesTapRestoresAndCloseHides() {
        PlayerLayout layout = playerPage();
        Page page = new Page();
        layout.setCallback(page);

        layout.setVisibility(View.VISIBLE);
        layout.goMax(false);
        idle(400);
        assertEquals(1f, layout.getCurScale(), 0f);

        // A drag 600 px down (y 100 to 700); the expected list puts "tap" ahead of "move", so the
        // layout reports the press before the drag, then "min" once it settles mini.
        touch(layout.playerView, MotionEvent.ACTION_DOWN, 100);
        touch(layout.playerView, MotionEvent.ACTION_MOVE, 700);
        touch(layout.playerView, MotionEvent.ACTION_UP, 700);
        idle(400);
        assertEquals(layout.miniScale, layout.getCurScale(), 0f);
        assertEquals(List.of("max", "tap", "move", "min"), page.events);

        // A press and release at the same y restores full size, yet the final list gains only
        // "max" here, not a second "tap".
        touch(layout.playerView, MotionEvent.ACTION_DOWN, 100);
        touch(layout.playerView, MotionEvent.ACTION_UP, 100);
        idle(400);
        assertEquals(1f, layout.getCurScale(), 0f);

        // Set to true first so that the assertFalse below proves dismissView clears it.
        Utils.isOpenedPlayer = true;
        layout.dismissView();
        idle(400);
        assertEquals(List.of("max", "tap", "move", "min", "max", "dismiss"), page.events);
        assertEquals(View.INVISIBLE, layout.getVisibility());
        assertFalse(Utils.isOpenedPlayer);
    }
}
