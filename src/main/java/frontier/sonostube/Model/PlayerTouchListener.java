/*
 * Touch handler for a video player that can be dragged between full and mini size. At mini scale
 * with a mini bar, a vertical drag moves player and bar down and a horizontal swipe fades the
 * player toward closing. Otherwise, moves past the touch slop resize the player by shifting its
 * top margin. On release it collapses, expands or closes based on distance, width and velocity.
 */
package frontier.sonostube.Model;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;


public final class PlayerTouchListener implements View.OnTouchListener {
    public final PlayerLayout layout;
    public VelocityTracker velocityTracker;
    public boolean moved;
    public boolean verticalDrag;
    public boolean horizontalDrag;
    public int lastX;
    public int lastY;
    public int downX;
    public int downY;
    public int deltaY;
    public final int touchSlop;

    public PlayerTouchListener(PlayerLayout layout) {
        this.layout = layout;
        touchSlop = ViewConfiguration.get(layout.getContext()).getScaledTouchSlop();
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        int cy = (int) ev.getRawY();
        int cx = (int) ev.getRawX();

        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Tapping the full-size player toggles its controls
                if(layout.curScale == 1 && layout.callback != null) {
                    layout.callback.onVideoSingleTap();
                }
                // A fresh tracker per gesture; every up or cancel path below recycles it, so a new
                // down is needed before the next move.
                velocityTracker = VelocityTracker.obtain();
                downX = cx;
                downY = cy;
                moved = false;
                verticalDrag = false;
                horizontalDrag = false;
                break;

            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(ev);
                // lastX and lastY are set at the end of every event, so dx and deltaY are the step
                // since the previous event, while totalDx and totalDy are measured from the down
                // point.
                int dx = cx - lastX;
                deltaY = cy - lastY;

                int totalDx = cx - downX;
                int totalDy = cy - downY;

                // Mini player: drag down together with the mini bar
                if(layout.miniBar != null && layout.curScale == layout.miniScale
                        && !horizontalDrag && (verticalDrag || (totalDy > touchSlop && totalDy > Math.abs(totalDx)))) {
                    verticalDrag = true;
                    moved = true;
                    float dragY = Math.max(0, totalDy);
                    layout.setTranslationY(dragY);
                    if(layout.miniBar != null) layout.miniBar.setTranslationY(dragY);
                    break;
                }

                // Mini player: swipe sideways, fading the player out
                if(layout.miniBar != null && layout.curScale == layout.miniScale
                        && (horizontalDrag || (Math.abs(totalDx) > touchSlop && Math.abs(totalDx) > Math.abs(totalDy)))) {
                    horizontalDrag = true;
                    moved = true;
                    layout.setTranslationX(totalDx);
                    // Alpha falls by 1 per 160dp of swipe, with a floor of 0.2: at density 2, a
                    // 160px swipe gives 0.5, and anything past 256px stays at 0.2.
                    layout.playerView.setAlpha(Math.max(0.2f, 1f - Math.abs(totalDx) / (160f * layout.getResources().getDisplayMetrics().density)));
                    break;
                }

                // Every move past the slop tells the callback that the video moves.
                if(Math.abs(totalDx) > touchSlop || Math.abs(totalDy) > touchSlop) {
                    moved = true;
                    PlayerLayout.Callback callback = layout.callback;
                    if(callback != null) {
                        callback.onVideoMove();
                    }
                } else {
                    // Inside the slop nothing moves, and moved is cleared so a small jitter still
                    // counts as a tap at release.
                    moved = false;
                    break;
                }

                if(Math.abs(totalDx) > Math.abs(totalDy) && layout.expanded) {
                    // Only without a mini bar: moving right by 10px lowers the right margin by
                    // 10px, sliding the player sideways.
                    if(layout.miniBar == null) layout.youTubeWrapper.setMarginRight(layout.youTubeWrapper.getMarginRight() - dx);
                } else {
                    if(layout.curScale == layout.miniScale) {
                        ViewGroup.LayoutParams lp = layout.getLayoutParams();
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        layout.setLayoutParams(lp);
                    }

                    layout.expanded = false;
                    float topMargin = layout.miniMarginTop;
                    int newY = layout.youTubeWrapper.getMarginTop() + deltaY;
                    // The top margin stays within [0, miniMarginTop]; 0 corresponds to full size
                    // and miniMarginTop to mini size.
                    if(newY > topMargin) newY = (int) topMargin;
                    if(newY < 0) newY = 0;
                    layout.youTubeWrapper.setMarginTop(newY);

                    // Scale the player between mini and full size by the drag progress
                    float y = (topMargin - newY) / topMargin;
                    float nextScale = (1 - layout.miniScale) * y + layout.miniScale;
                    layout.curScale = nextScale;
                    layout.youTubeWrapper.setPlayerWidth(layout.normalWidth * nextScale);
                    layout.youTubeWrapper.setPlayerHeight(layout.normalHeight * nextScale);

                    // The audio view is 30% of the scaled player height at a 1.6 aspect;
                    // normalHeight 600 at scale 1 gives 180 by 288.
                    float h = layout.normalHeight * nextScale * .3f;
                    int w = (int) (h * 1.6f);
                    layout.youTubeWrapper.setAudioViewWidth(w);
                    layout.youTubeWrapper.setAudioViewHeight((int) h);
                    layout.detailView.setAlpha(y);

                    layout.getBackground().setAlpha((int) (255 * y));
                    // The right margin moves from miniMarginRight at y 0 down to minW at y 1,
                    // where minW is wideMargin on wide layouts and 0 otherwise.
                    int minW = layout.isWideLayout() ? layout.wideMargin : 0;
                    int mw = minW + (int) ((layout.miniMarginRight - minW) * (1 - y));
                    layout.youTubeWrapper.setMarginRight(mw);
                    layout.youTubeWrapper.setZ(layout.miniBar == null ? mw / 2f : 0);

                    if(layout.miniBar != null) layout.miniBar.setAlpha(1 - y);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(verticalDrag) {
                    verticalDrag = false;
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    // A cancel passes 0 instead of the drag distance.
                    float dragY = ev.getAction() == MotionEvent.ACTION_UP ? cy - downY : 0;
                    layout.handleDrag(dragY);
                    break;
                }

                if(horizontalDrag) {
                    horizontalDrag = false;
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    float releaseDx = ev.getAction() == MotionEvent.ACTION_UP ? cx - downX : 0.0f;
                    // The swipe must exceed 80dp to close the player. Otherwise the player springs
                    // back.
                    if(Math.abs(releaseDx) > 80 * layout.getResources().getDisplayMetrics().density && layout.callback != null) {
                        layout.postDelayed(layout::closePlayer, 400);
                    } else {
                        layout.animate().translationX(0).setDuration(150).start();
                        layout.playerView.animate().alpha(1f).setDuration(150).start();
                    }
                    break;
                }

                // A tap on the mini player goes to the else branch and expands it; any drag, or a
                // release at any other scale, is settled here using velocity in pixels per 100ms.
                if(moved || layout.curScale != layout.miniScale) {
                    velocityTracker.computeCurrentVelocity(100);
                    float yVelocity = Math.abs(velocityTracker.getYVelocity());
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    if(layout.expanded) {
                        // With a mini bar the player always collapses; without one it closes only
                        // if the vertical fling exceeds the touch slop or the right margin moved
                        // past the mini player width.
                        if(layout.miniBar != null || (!(yVelocity > touchSlop) && !(Math.abs(layout.youTubeWrapper.getMarginRight()) > layout.miniScale * layout.normalWidth))) {
                            layout.collapsePlayer();
                        } else {
                            layout.closePlayer();
                        }
                    } else {
                        int dy = deltaY;
                        float scale = layout.curScale;
                        View view = layout.playerView;

                        // At full scale it collapses when the player is at most 75% of normal
                        // width or was flung downward faster than 15; otherwise it returns to full
                        // size.
                        if(scale == 1) {
                            if(view.getWidth() <= .75f * layout.normalWidth || (yVelocity > 15 && dy > 0)) {
                                layout.collapsePlayer();
                            } else {
                                layout.expandPlayer(false);
                            }
                        } else if(!(view.getWidth() >= .75f * layout.normalWidth) && (!(yVelocity > 15) || dy >= 0)) {
                            layout.collapsePlayer();
                        } else {
                            layout.expandPlayer(false);
                        }
                    }
                } else {
                    velocityTracker.recycle();
                    layout.expandPlayer(false);
                }
                break;
        }

        lastX = cx;
        lastY = cy;
        // Returning true consumes the whole gesture, and each event also reaches the layout's
        // gesture and scale detectors after the handling above.
        layout.gestureDetector.onTouchEvent(ev);
        layout.scaleDetector.onTouchEvent(ev);
        return true;
    }
}
