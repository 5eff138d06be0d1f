/*
 * Hosts the video player and moves it between a full-size view and a small corner view by
 * animating the player's layout parameters through YouTubeWrapper. updateLayout and onMeasure pick
 * one of three modes (fullscreen, wide side-by-side, or a normal portrait-style window) and set
 * normalWidth/normalHeight for it. updateSizes then derives the mini scale and margins from those
 * sizes. expandPlayer and collapsePlayer each build one AnimatorSet, cancel the running
 * currentAnimation, and report to the callback, while closePlayer fades the layout out and
 * dismisses it. onFinishInflate must run first, because it finds the child views and builds
 * youTubeWrapper, which every other path relies on.
 */
package frontier.sonostube.Model;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import frontier.sonostube.Player.VideoPlayer;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.Objects;

import unnamed.GestureListener;

// PlayerLayout.java - 动画播放器布局容器
public class PlayerLayout extends LinearLayout {

    /**
     * What the owner hears of the player's gestures and size changes.
     */
    public interface Callback {
        void onVideoSingleTap();

        void onVideoDoubleTap();

        void onVideoPinch();

        void onVideoMove();

        /**
         * Called at the end of collapsePlayer, after the shrink animation has started, so
         * minimized is still false and curScale not yet miniScale when it runs.
         */
        void onVideoMin();

        /**
         * Called at the end of every expandPlayer, after its animation has started and curScale
         * has already been set to 1.0.
         */
        void onVideoMax();

        /**
         * Called last in closePlayer, after the fade-out has started and Utils.isOpenedPlayer has
         * been cleared.
         */
        void onVideoDismiss();
    }

    /**
     * Exposes playerView and audioView geometry as properties for ObjectAnimator, which finds
     * setters by name: "playerWidth" calls setPlayerWidth(float), "marginTop" calls
     * setMarginTop(int), and so on. Renaming a setter or changing its parameter type breaks every
     * animator that names it. The class is public, as the animators' reflection needs.
     */
    public class YouTubeWrapper {

        /**
         * Captured once, when the wrapper is built; every setter edits this same object and hands
         * it back to playerView. playerView must therefore already be found, which is why
         * onFinishInflate assigns it before constructing the wrapper.
         */
        private final LayoutParams lpPlayer = (LayoutParams) playerView.getLayoutParams();

        public YouTubeWrapper() {}

        public int getAudioViewHeight() {
            return audioViewHeight;
        }

        public int getAudioViewWidth() {
            return audioViewWidth;
        }

        public int getMarginRight() {
            return lpPlayer.rightMargin;
        }

        public int getMarginTop() {
            return lpPlayer.topMargin;
        }

        // 宽高为负数(MATCH_PARENT/WRAP_CONTENT)时,取本类记录的 normalWidth/normalHeight

        public int getPlayerHeight() {
            // Example: MATCH_PARENT is -1, so a player still at MATCH_PARENT reports normalHeight,
            // and animators start from a real pixel size instead of -1.
            return lpPlayer.height < 0 ? normalHeight: lpPlayer.height;
        }

        public int getPlayerWidth() {
        	return lpPlayer.width < 0 ? normalWidth : lpPlayer.width;
        }

        /**
         * Translation Z is the player's elevation. collapsePlayer raises it while mini (when there
         * is no miniBar), and expandPlayer returns it to 0.
         */
        public float getZ() {
            return playerView.getTranslationZ();
        }

        /**
         * The requested size is always stored, even in audio-only mode where the view stays
         * MATCH_PARENT, so setAudioMode(false) can restore the last animated size.
         */
        public void setAudioViewHeight(int value) {
            audioViewHeight = value;
            audioView.getLayoutParams().height = audioOnly ? ViewGroup.LayoutParams.MATCH_PARENT: value;
        }

        public void setAudioViewWidth(int value) {
            audioViewWidth = value;
            audioView.getLayoutParams().width = audioOnly ? ViewGroup.LayoutParams.MATCH_PARENT: value;
        }

        /**
         * Handing the edited params back through setLayoutParams makes the view lay itself out
         * again, so the new margin appears on the next frame.
         */
        public void setMarginRight(int value) {
            lpPlayer.rightMargin = value;
            playerView.setLayoutParams(lpPlayer);
        }

        public void setMarginTop(int value) {
            lpPlayer.topMargin = value;
            playerView.setLayoutParams(lpPlayer);
        }

        /**
         * The cast truncates, so an animated value of 607.9 becomes 607 px.
         */
        public void setPlayerHeight(float value) {
            lpPlayer.height = (int)value;
            playerView.setLayoutParams(lpPlayer);
        }


        /**
         * The exact float match happens on the last frame of an expand, whose target is
         * normalWidth. Portrait example: normalWidth 1080 turns into MATCH_PARENT with all margins
         * zeroed. In wide layout the width stays 1080 with rightMargin wideMargin. setMargins also
         * zeroes the top margin. A collapse target such as 1080 × 0.35 never matches.
         */
        public void setPlayerWidth(float value) {
        	// 宽度恰好等于 normalWidth 时恢复正常布局：宽布局用固定宽度和右边距，否则 MATCH_PARENT
        	if (value == normalWidth) {
        		value = isWideLayout() ? normalWidth : ViewGroup.LayoutParams.MATCH_PARENT;
                lpPlayer.setMargins(0, 0, isWideLayout() ? wideMargin : 0, 0);
            }
        	
        	lpPlayer.width = (int)value;
        	playerView.setLayoutParams(lpPlayer);
        }

        public void setZ(float value) {
            playerView.setTranslationZ(value);
        }
    }

    public static final int UNSET = 0;
    public View                    detailList;
    public View                    miniBar;
    /**
     * Null until setCallback; every call site checks it. handleDrag will not close the player
     * without one.
     */
    public Callback                callback = null;
    public View                    controllerView;
    public View                    detailView;
    public GestureDetector         gestureDetector;
    /**
     * True while the wide side-by-side detail arrangement is applied. onLayout only lays
     * detailView out by hand when this is set.
     */
    public boolean                 expanded = false;
    /**
     * Set true only when a collapse animation runs to its end uncancelled, and false at every
     * expand.
     */
    public boolean                 minimized;
    public float                   miniMarginTop;
    public int                     miniMarginRight;
    /**
     * Pixels kept clear below the default mini player. It is derived from integer densityDpi/160
     * in onFinishInflate.
     */
    public int                     miniBarOffset;
    /**
     * Full-size player size in pixels for the current mode, recomputed by updateLayout and by
     * every onMeasure pass. Animation targets and mini sizes scale from it.
     */
    public int                     normalWidth;
    public int                     normalHeight;

    /**
     * Fraction of normalWidth/normalHeight used for the mini player. It is 0.25 or 0.35 by
     * default, or 96dp/normalWidth once a measured miniBar exists.
     */
    public float                   miniScale;
    /**
     * 1.0 from the start of an expand, and miniScale only after a collapse finishes. refreshLayout
     * and onSizeChanged compare it with exactly 1.0f to tell full from mini.
     */
    public float                   curScale;
    /**
     * Set true at the very start of a collapse and false at the start of an expand, before any
     * animation runs.
     */
    public boolean                 collapsed  = false;
    /**
     * Null follows the device orientation. TRUE forces fullscreen and FALSE forces non-fullscreen.
     * A non-null value is ignored while in picture-in-picture, through hasFullscreenOverride.
     */
    public Boolean                 fullscreenOverride = null;
    /**
     * The display's longer and shorter pixel side, independent of rotation. Example: 1080x2400
     * gives 2400 and 1080.
     */
    public int                     screenLong;
    public int                     screenShort;
    /**
     * Raw display width and height in the current rotation, used when a fullscreen override is
     * active.
     */
    public int                     screenWidth;
    public int                     screenHeight;
    public int                     defaultMarginRight;
    public View                    sideInfo;
    public ImageView               audioView;
    public View                    playerView;
    public boolean                 audioOnly;
    /**
     * The single expand or collapse animation allowed to run; starting a new one cancels this one
     * first.
     */
    public AnimatorSet             currentAnimation;
    public ObjectAnimator          visibilityAnimator = null;
    public YouTubeWrapper youTubeWrapper;
    public VideoPlayer videoPlayer;    // 对应 R.id.player
    public ScaleGestureDetector scaleDetector;
    /**
     * Last audio-art size requested through the wrapper. setAudioMode(false) restores these after
     * MATCH_PARENT.
     */
    public int audioViewHeight;
    public int audioViewWidth;

    // 宽布局相关
    public int wideMargin;
    /**
     * Last full-window size seen by onSizeChanged. It stays 0 until one is recorded, and
     * getLayoutSize falls back to display metrics until then.
     */
    public int lastWidth = 0;
    public int lastHeight = 0;

    /**
     * Child views and helpers stay null until onFinishInflate.
     */
    public PlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * Refreshes the screen metrics, sets an explicit 16:9 size on videoPlayer for the current
     * mode, stores it as normalWidth/normalHeight, and finally recomputes the mini geometry.
     */
    public final void updateLayout() {
        updateScreenMetrics();

        if (isFullscreen()) {
            // 全屏:给 videoPlayer 一个明确尺寸
            int fullScreenWidth = getScreenSize()[0];
            // Example: a fullscreen width of 2400 gives 2400 / 1.778 = 1350 px of height.
            int fullSizeHeight  = (int) (fullScreenWidth / (16.0f / 9.0f));

            ViewGroup.LayoutParams params = videoPlayer.getLayoutParams();
            params.width  = fullScreenWidth;
            params.height = fullSizeHeight;
            videoPlayer.setLayoutParams(params);

            normalWidth  = fullScreenWidth;
            normalHeight = fullSizeHeight;
            updateSizes(true);
            return;
        }

        if (isWideLayout()) {
            normalWidth = computeWideWidth();
            normalHeight = (int)(normalWidth / (16.0f / 9.0f));
            // Example: a layout 2560 px wide with a 1843 px video leaves wideMargin 717 px for the
            // list beside it.
            wideMargin = getLayoutSize()[0] - normalWidth;
            ViewGroup.LayoutParams params = videoPlayer.getLayoutParams();
            params.width = normalWidth;
            params.height = normalHeight;
            videoPlayer.setLayoutParams(params);
            updateSizes(true);
            return;
        }

        // 普通窗口:给 videoPlayer 明确高宽
        ViewGroup.LayoutParams params = videoPlayer.getLayoutParams();
        // Portrait-style windows always use the short screen side. Example: 1080 gives 1080 x 607.
        params.width  = screenShort;
        params.height = (int)((float) params.width / (16.0f / 9.0f));
        videoPlayer.setLayoutParams(params);
        normalWidth  = params.width;
        normalHeight = params.height;
        updateSizes(false);
    }

    /**
     * Tears down playback and resets shared state. Without a callback, only the window flags, the
     * fade-out, fullscreenOverride and Utils.isOpenedPlayer change.
     */
    public final void closePlayer() {
        // Leaving the player brings back the status bar but keeps navigation hidden, the same as
        // collapsePlayer.
        WindowInsetsControllerCompat bars = systemBars();
        if (bars != null) {
            bars.show(WindowInsetsCompat.Type.statusBars());
            bars.hide(WindowInsetsCompat.Type.navigationBars());
        }

        /* ===========================================================
           ★  透明化序列
        =========================================================== */

        // Step 0: 重置全屏覆盖状态
        fullscreenOverride = null;

        // Step 1:playerView 视觉隐藏
        ObjectAnimator playerViewAnimator = ObjectAnimator
                .ofFloat(playerView, "alpha", 1.0f, 0.0f);
        playerViewAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The faded player leaves the screen, opaque again for its next opening.
                setVisibility(INVISIBLE);
                playerView.setAlpha(1.0f);
            }
        });
        visibilityAnimator = playerViewAnimator;
        // Kept in visibilityAnimator rather than currentAnimation, so a following expand or
        // collapse does not cancel this fade.
        visibilityAnimator.setDuration(300).start();

        // Step 2: 重置全局状态
        // The player is closed, so the queue actions and alarms no longer treat it as open.
        Utils.isOpenedPlayer = false;

        // Step 3：回调清理播放、队列与全局引用
        if (callback != null) {
            callback.onVideoDismiss();
        }
    }

    public final void expandPlayer(boolean isAnimated) {
    	// Only compared with 1 below: 1 means animated.
    	final int anim = isAnimated ? 1: 0;
        // ── Step 1: 系统窗口 ─────────────────────
        WindowInsetsControllerCompat bars = systemBars();
        if (bars != null) {
            bars.hide(WindowInsetsCompat.Type.systemBars());
        }

        // 处于 mini 状态时先把自身恢复为 MATCH_PARENT
        if (curScale == miniScale) {
            ViewGroup.LayoutParams fullParams = this.getLayoutParams();
            fullParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
            fullParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            this.setLayoutParams(fullParams);
        }

        // Cleared before updateLayout so size callbacks during this expand already see the full
        // state.
        collapsed = false;

        // 进入 detail 视图前,先刷新 normalWidth/Height
        updateLayout();

        // 按当前是否宽布局调整 detailList / sideInfo
        if (detailView != null && detailList != null && sideInfo != null) {
            boolean newExpanded = isWideLayout();

            // Wide layout pins the list to the right edge at wideMargin width. Otherwise the list
            // spans the full width.
            int targetDetailWidth = newExpanded ? wideMargin : LayoutParams.MATCH_PARENT;
            android.widget.RelativeLayout.LayoutParams dlp =
                    (android.widget.RelativeLayout.LayoutParams) detailList.getLayoutParams();
            if (dlp.width != targetDetailWidth || newExpanded != expanded) {
                dlp.width = targetDetailWidth;
                if (newExpanded) dlp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_END);
                else             dlp.removeRule(android.widget.RelativeLayout.ALIGN_PARENT_END);
                detailList.setLayoutParams(dlp);
            }

            if (newExpanded) {
                android.widget.RelativeLayout.LayoutParams slp =
                        (android.widget.RelativeLayout.LayoutParams) sideInfo.getLayoutParams();
                // 仅在尺寸变化时更新 side panel
                if (slp.width != normalWidth || slp.topMargin != normalHeight) {
                    slp.width  = normalWidth;
                    slp.topMargin = normalHeight;
                    sideInfo.setLayoutParams(slp);
                }
            }
            sideInfo.setVisibility(newExpanded ? View.VISIBLE : View.GONE);
            updateBackgrounds();

            // The detail view is laid out again only when wide mode actually flips.
            if (newExpanded != expanded) {
                expanded = newExpanded;
                detailView.requestLayout();
            }
        }

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator widthByAnimator, heightByAnimator, marginTopByAnimator,
                       marginRightByAnimator, zByAnimator, rotationByAnimator, audioWidthByAnimator;
        ObjectAnimator audioHeightByAnimator, backdropAlphaByAnimator;

        // Fullscreen stretches the player to both screen dimensions and hides the detail page at
        // once. The audio art targets 30% of the short side at 16:10; example: 1080 gives 324 x
        // 518.
        if (isFullscreen()) {
            float pxHeight = screenShort * 0.3f;
            float pxWidth = pxHeight * (16.0f / 10.0f);
            widthByAnimator = ObjectAnimator.ofFloat(youTubeWrapper, "playerWidth", youTubeWrapper.getPlayerWidth(), getScreenSize()[0]);
            heightByAnimator = ObjectAnimator.ofFloat(youTubeWrapper, "playerHeight", youTubeWrapper.getPlayerHeight(), getScreenSize()[1]);
            marginTopByAnimator = ObjectAnimator.ofInt(youTubeWrapper, "marginTop", youTubeWrapper.getMarginTop(), 0);
            marginRightByAnimator = ObjectAnimator.ofInt(youTubeWrapper, "marginRight", youTubeWrapper.getMarginRight(), 0);
            zByAnimator = ObjectAnimator.ofFloat(youTubeWrapper, "z", youTubeWrapper.getZ(), 0.0f);
            // Brings back the detail alpha that collapsePlayer faded to 0.
            rotationByAnimator = ObjectAnimator.ofFloat(detailView, "alpha", detailView.getAlpha(), 1.0f);
            audioWidthByAnimator = ObjectAnimator.ofInt(youTubeWrapper, "audioViewWidth", youTubeWrapper.getAudioViewWidth(), (int)pxWidth);
            audioHeightByAnimator = ObjectAnimator.ofInt(youTubeWrapper, "audioViewHeight", youTubeWrapper.getAudioViewHeight(), (int)pxHeight);
            // The root must have a background drawable here; its alpha rises to fully opaque to
            // cover what is behind the player.
            backdropAlphaByAnimator = ObjectAnimator.ofInt(getBackground(), "alpha", getBackground().getAlpha(), 255);

            animatorSet.playTogether(widthByAnimator, heightByAnimator, marginTopByAnimator,
                    marginRightByAnimator, zByAnimator, rotationByAnimator, audioWidthByAnimator,
                    audioHeightByAnimator, backdropAlphaByAnimator);
            // During an animated expansion to fullscreen the controls are hidden, and this branch
            // adds no listener to show them afterward.
            if (anim == 1) {
                controllerView.setVisibility(View.INVISIBLE);
            }
            detailView.setVisibility(View.GONE);
        } else {
            // Audio art is 30% of the normal height at 16:10; example: normalHeight 607 gives 182
            // x 291.
            float pxHeight = normalHeight * 0.3f;
            float pxWidth = pxHeight * (16.0f / 10.0f);
            widthByAnimator = ObjectAnimator.ofFloat(youTubeWrapper, "playerWidth", youTubeWrapper.getPlayerWidth(), normalWidth);
            heightByAnimator = ObjectAnimator.ofFloat(youTubeWrapper, "playerHeight", youTubeWrapper.getPlayerHeight(), normalHeight);
            marginTopByAnimator = ObjectAnimator.ofInt(youTubeWrapper, "marginTop", youTubeWrapper.getMarginTop(), 0);
            // 宽布局时右边距目标为 wideMargin，其余为 0
            int targetMarginRight = isWideLayout() ? wideMargin : 0;
            marginRightByAnimator = ObjectAnimator.ofInt(youTubeWrapper, "marginRight", youTubeWrapper.getMarginRight(), targetMarginRight);
            zByAnimator = ObjectAnimator.ofFloat(youTubeWrapper, "z", youTubeWrapper.getZ(), 0.0f);
            rotationByAnimator = ObjectAnimator.ofFloat(detailView, "alpha", detailView.getAlpha(), 1.0f);
            audioWidthByAnimator = ObjectAnimator.ofInt(youTubeWrapper, "audioViewWidth", youTubeWrapper.getAudioViewWidth(), (int)pxWidth);
            audioHeightByAnimator = ObjectAnimator.ofInt(youTubeWrapper, "audioViewHeight", youTubeWrapper.getAudioViewHeight(), (int)pxHeight);
            backdropAlphaByAnimator = ObjectAnimator.ofInt(getBackground(), "alpha", getBackground().getAlpha(), 255);

            animatorSet.playTogether(widthByAnimator, heightByAnimator, marginTopByAnimator,
					marginRightByAnimator, zByAnimator, rotationByAnimator, audioWidthByAnimator,
					audioHeightByAnimator, backdropAlphaByAnimator);
            // An animated expand hides the detail page and controls while the player grows. The
            // listener shows them again only when the set was not cancelled, since a cancelled
            // AnimatorSet still reports an end after its cancel.
            if (anim == 1) {
                controllerView.setVisibility(View.INVISIBLE);
                detailView.setVisibility(View.GONE);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    private boolean cancelled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // An expand that ran to its end shows the detail page and controls again.
                        if (!cancelled) {
                            detailView.setVisibility(View.VISIBLE);
                            controllerView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                // A non-animated expand shows the detail page immediately and leaves the
                // controller's visibility as it was.
                detailView.setVisibility(View.VISIBLE);
            }
        }

        // PiP 模式下不播放动画
        boolean pipMode = isInPip();
        // A non-animated expand still animates for 200 ms. The duration is 0 only for an animated
        // expand while in picture-in-picture.
        long duration = (anim == 1 && pipMode) ? 0 : 200;

        // Cancelling lets the old set's listener see the cancel first, so a stale collapse or
        // expand ending cannot overwrite the new state.
        if ((currentAnimation != null) && currentAnimation.isRunning()) {
            currentAnimation.cancel();
        }
        currentAnimation = animatorSet;
        animatorSet.setDuration(duration).start();
        // Unlike collapsePlayer, the full-size state is recorded immediately rather than at
        // animation end.
        curScale = 1.0f;  // 切换到 detail页面后，缩放比例1.0
        minimized = false;
        // The root consumes taps while full size; collapsePlayer turns this off.
        this.setClickable(true);
        if (callback != null) {
            callback.onVideoMax();
        }
    }

    public final void collapsePlayer() {
        // ── Step 1: 系统窗口 ───────────────────
        WindowInsetsControllerCompat bars = systemBars();
        if (bars != null) {
            bars.show(WindowInsetsCompat.Type.statusBars());
            bars.hide(WindowInsetsCompat.Type.navigationBars());
        }
        // 清除 fullscreen override，updateLayout() 按真实窗口尺寸重建
        if (fullscreenOverride != null) {
            fullscreenOverride = null;
            updateLayout();
        }

        collapsed = true;
        controllerView.setVisibility(View.INVISIBLE);
        // Fullscreen and wide layouts use the 0.25 default mini scale, portrait-style windows
        // 0.35, unless a measured miniBar overrides both.
        boolean useFullMode = isFullscreen() || isWideLayout();
        updateSizes(useFullMode);

        // Captured now because onMeasure can call updateSizes and change the fields before the
        // animation ends; the end listener reapplies exactly these targets.
        final int finalMiniMarginTop = (int)miniMarginTop;
        final int finalMiniMarginRight = miniMarginRight;

        AnimatorSet playerViewAnimatorSet = new AnimatorSet();

        ObjectAnimator widthByAnimator, heightByAnimator, marginTopByAnimator,
                       marginRightByAnimator, zByAnimator, rotationByAnimator, audioWidthByAnimator;
        ObjectAnimator audioHeightByAnimator, backdropAlphaByAnimator;
        // Example: normalHeight 607 at miniScale 0.35 gives audio art 74 px tall and 118 px wide.
        final float pxHeight = normalHeight * miniScale * 0.3f;
        final float pxWidth = pxHeight * (16.0f / 10.0f);

        // Example: a 1080 x 607 player at 0.35 shrinks toward 378 x 212.
        widthByAnimator = ObjectAnimator.ofFloat(youTubeWrapper, "playerWidth", youTubeWrapper.getPlayerWidth(), normalWidth * miniScale);
        heightByAnimator = ObjectAnimator.ofFloat(youTubeWrapper, "playerHeight", youTubeWrapper.getPlayerHeight(), normalHeight * miniScale);
        marginTopByAnimator = ObjectAnimator.ofInt(youTubeWrapper, "marginTop", youTubeWrapper.getMarginTop(), (int)miniMarginTop);
        marginRightByAnimator = ObjectAnimator.ofInt(youTubeWrapper, "marginRight", youTubeWrapper.getMarginRight(), miniMarginRight);
        // Z动画目标：无miniBar时z设为miniMarginRight的一半，有miniBar时z为0
        float targetZ = (miniBar == null) ? (miniMarginRight / 2.0f) : 0.0f;
        zByAnimator = ObjectAnimator.ofFloat(youTubeWrapper, "z", youTubeWrapper.getZ(), targetZ);
        // The backdrop becomes fully transparent so what lies behind the mini player shows
        // through.
        backdropAlphaByAnimator = ObjectAnimator.ofInt(getBackground(), "alpha", getBackground().getAlpha(), 0);
        audioWidthByAnimator = ObjectAnimator.ofInt(youTubeWrapper, "audioViewWidth", youTubeWrapper.getAudioViewWidth(), (int)pxWidth);
        audioHeightByAnimator = ObjectAnimator.ofInt(youTubeWrapper, "audioViewHeight", youTubeWrapper.getAudioViewHeight(), (int)pxHeight);
        // 同时渐隐 detailView,与 expand 路径对称
        ObjectAnimator detailAlphaAnimator = ObjectAnimator.ofFloat(detailView, "alpha", detailView.getAlpha(), 0.0f);

        playerViewAnimatorSet.playTogether(widthByAnimator, heightByAnimator, marginTopByAnimator,
                                    marginRightByAnimator, zByAnimator, backdropAlphaByAnimator,
                                    audioWidthByAnimator, audioHeightByAnimator, detailAlphaAnimator);
        playerViewAnimatorSet.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A collapse that ran to its end leaves the player mini, on the margins it aimed
                // for. One cancelled by a later expand or collapse changes nothing.
                if (cancelled) {
                    return;
                }
                curScale = miniScale;
                minimized = true;
                youTubeWrapper.setMarginTop(finalMiniMarginTop);
                youTubeWrapper.setMarginRight(finalMiniMarginRight);
            }
        });

        // The detail page goes GONE at once, so its alpha fade runs on a view that is no longer
        // shown.
        detailView.setVisibility(View.GONE);

        if ((currentAnimation != null) && currentAnimation.isRunning()) {
            currentAnimation.cancel();
        }
        currentAnimation = playerViewAnimatorSet;
        playerViewAnimatorSet.setDuration(200).start();

        // The root stops consuming taps once the player is collapsing.
        this.setClickable(false);

        if (callback != null) {
            callback.onVideoMin();
        }

    }

    /**
     * Only a context that is itself an Activity counts. A wrapped context reports no
     * picture-in-picture, unlike systemBars, which unwraps.
     */
    public final boolean isInPip() {
        final Context ctx = this.getContext();
        return ctx instanceof Activity && ((Activity)ctx).isInPictureInPictureMode();
    }

    public final boolean isFullscreen() {
        // Without an effective override, fullscreen means landscape on a device that is not a
        // large screen. Example: a landscape phone is fullscreen, while a landscape tablet that
        // passes isLargeScreen uses the wide layout instead.
        return this.hasFullscreenOverride() ? fullscreenOverride : getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !isLargeScreen();
    }

    // 判断fullscreenOverride是否生效（PiP 下忽略）
    public final boolean hasFullscreenOverride() {
        return fullscreenOverride != null && !isInPip();
    }

    public float getCurScale() {
        return curScale;
    }

    public Boolean getFullscreenOverride() {
        return fullscreenOverride;
    }

    public int getPlayerHeight() {
        return youTubeWrapper.getPlayerHeight();
    }

    public int getPlayerWidth() {
        return youTubeWrapper.getPlayerWidth();
    }

    /** 是否处于宽布局 */
    public final boolean isWideLayout() {
        // An effective TRUE override rules out wide layout. A null or FALSE override, or any
        // override during picture-in-picture, defers to isLargeScreen.
        if (!hasFullscreenOverride() || !fullscreenOverride) {
            return isLargeScreen();
        }
        return false;
    }

    /** 屏幕尺寸；PiP 模式下按当前配置计算 */
    public final int[] getScreenSize() {
        // In picture-in-picture the size comes from the configuration's dp values times density;
        // example: 240dp at density 2.75 gives 660 px. Outside it, an override yields the
        // current-rotation width and height, otherwise the long side comes first.
        if (isInPip()) {
            Configuration config = this.getResources().getConfiguration();
            float d = this.getResources().getDisplayMetrics().density;
            if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
                return new int[] { Math.round(config.screenWidthDp * d),
                                   Math.round(config.screenHeightDp * d) };
            }
        }
        return this.hasFullscreenOverride() ? new int[]{screenWidth, screenHeight} : new int[]{screenLong, screenShort};
    }

    public final void handleDrag(float y) {
        float density = this.getResources().getDisplayMetrics().density;
        // Example: 36dp at density 2.75 is 99 px. A longer drag with a callback closes the player
        // after 400 ms. A shorter drag, or any drag without a callback, snaps this view and
        // miniBar back over 150 ms.
        if (y > density * 36.0f) { // 拖动超过 36dp
            if (callback != null) {
	            // Closing is deferred by 400 ms and returns without snapping the view back.
	            this.postDelayed(this::closePlayer, 400);
	            return;
            }
        }
        // 复位弹回
        this.animate().translationY(0.0f).setDuration(150).start();
        if (miniBar != null) {
            miniBar.animate().translationY(0.0f).setDuration(150).start();
        }
    }

    /**
     * The default mini top is the reference height minus the scaled player height minus
     * miniBarOffset. Portrait example: 2400 − 0.35 × 607 − 220 = 1967.55. The reference height is
     * screenHeight under an override, screenShort in fullscreen or wide mode, and otherwise
     * screenLong.
     */
    public final void updateSizes(boolean isFullscreen) {
        miniScale = isFullscreen ? 0.25f : 0.35f;
        miniMarginRight = defaultMarginRight;
        miniMarginTop = (hasFullscreenOverride() ? screenHeight : (isFullscreen ? screenShort : screenLong)) - miniScale * normalHeight - miniBarOffset;
        // miniBar 可见时用真实布局值重算
        if (miniBar != null && miniBar.getHeight() != 0 && miniBar.getParent() instanceof View && normalWidth > 0) {
            float d = getResources().getDisplayMetrics().density;
            // miniScale 按 96dp 目标宽度计算
            miniScale = (96f * d) / normalWidth;
            float miniBarTop = miniBar.getTop();
            miniMarginTop = miniBarTop + (miniBar.getHeight() - miniBar.getPaddingBottom() - miniScale * normalHeight) / 2f;
            // 右侧偏移：距父容器右端 104dp
            miniMarginRight = Math.round(((View)miniBar.getParent()).getWidth() - d * 104f);
        }
    }

    public final void updateScreenMetrics() {
        final Context ctx = this.getContext();
        // The first call always fills the values. Later calls leave them alone while the Activity
        // is in picture-in-picture, so the small window does not replace full-screen metrics.
        if (screenLong <= 0 || !(ctx instanceof Activity) || !((Activity)ctx).isInPictureInPictureMode()) {
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            screenLong  = Math.max(dm.widthPixels, dm.heightPixels);
            screenShort = Math.min(dm.widthPixels, dm.heightPixels);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }

    }

    // 切换纯音频模式下 audioView 的宽高
    public final void setAudioMode(boolean isAudioMode) {
        // Repeating the current mode does nothing. Leaving audio mode restores the last size
        // stored by the wrapper's setters.
        if (audioOnly == isAudioMode) {
            return;
        }
        this.audioOnly = isAudioMode;
        ViewGroup.LayoutParams params = audioView.getLayoutParams();
        params.width  = isAudioMode ? ViewGroup.LayoutParams.MATCH_PARENT: audioViewWidth;
        params.height = isAudioMode ? ViewGroup.LayoutParams.MATCH_PARENT: audioViewHeight;
        audioView.setLayoutParams(params);
    }

    // 横屏且最小宽度 ≥ 600dp、当前宽度 ≥ 720dp 视为大屏；PiP 下不算
    public final boolean isLargeScreen() {
        if (isInPip()) {
            return false;
        }
        Configuration config = this.getResources().getConfiguration();
        // Example: a landscape window 800dp wide on a device whose smallest width is 600dp counts;
        // the same device at 700dp wide does not.
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE
            && config.smallestScreenWidthDp >= 600
            && config.screenWidthDp >= 720;
    }

    /** 根据容器尺寸算出 WIDE 视频宽度 */
    public final int computeWideWidth() {
        // Example at 2560x1600, density 2: the side needs max(717, 640) = 717, leaving 1843. The
        // 65% height limit allows 1849, so the width is 1843, above the 1280 floor. The half-width
        // floor wins whenever the other limits fall below it.
        int[] size = getLayoutSize();                                   // 容器宽 x 高
        float d = getResources().getDisplayMetrics().density;
        int minSideW = Math.round(size[0] * 0.28f);                     // 右侧栏至少 28%
        int minSideFixed = Math.round(d * 320);                         // 或至少 320dp
        int minSideWidth = Math.max(minSideW, minSideFixed);
        int maxVideoW = size[0] - minSideWidth;                         // 视频最大可用宽
        int maxVideoH = Math.round(size[1] * 0.65f * (16.0f / 9.0f));   // 高度约束：视频高不超过高度 65%
        int width = Math.min(maxVideoW, maxVideoH);
        // 播放器宽度下限：不小于窗口宽度一半
        int minPlayerWidth = size[0] / 2;
        return Math.max(width, minPlayerWidth);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        this.playerView = this.findViewById(R.id.player_view);
        this.videoPlayer = this.findViewById(R.id.player);
        this.controllerView = this.findViewById(R.id.controller_view);
        this.detailView = this.findViewById(R.id.detail_view);
        this.detailList = findViewById(R.id.detail_list);
        this.sideInfo = findViewById(R.id.side_info);
        this.audioView = (ImageView)this.findViewById(R.id.audio_view);
        // 手势识别器
        this.gestureDetector = new GestureDetector(this.getContext(), new GestureListener(this));
        // 缩放手势识别器
        this.scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener());
        this.playerView.setOnTouchListener(new PlayerTouchListener(this));
        this.youTubeWrapper = new YouTubeWrapper();
        // densityDpi/160 is integer division. Example: 440 dpi gives 2, so 10 px here and 220 px
        // for miniBarOffset; below 160 dpi both become 0.
        defaultMarginRight = this.getContext().getResources().getDisplayMetrics().densityDpi/160*5;
        this.miniMarginRight = defaultMarginRight;
        this.miniBarOffset = this.getContext().getResources().getDisplayMetrics().densityDpi/160*110;
        updateScreenMetrics();
        // Initial 16:9 size from the orientation alone. Example: landscape with screenLong 2400
        // gives 2400 x 1350.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewGroup.LayoutParams params = videoPlayer.getLayoutParams();
            params.width  = screenLong;
            params.height = (int)((float)params.width / (16.0f / 9.0f));
            videoPlayer.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = videoPlayer.getLayoutParams();
            params.width  = screenShort;
            params.height = (int)((float)params.width / (16.0f / 9.0f));
            videoPlayer.setLayoutParams(params);
        }

        // The player starts in the full-size state.
        this.curScale = 1.0f;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // 宽布局下 detailView 手动测量/布局，填充去掉 padding 后的可用区域
        if (expanded && detailView != null && detailView.getVisibility() != GONE) {
            int availW = right - left - getPaddingLeft() - getPaddingRight();
            int availH = bottom - top - getPaddingTop() - getPaddingBottom();
            if (availW > 0 && availH > 0) {
                detailView.measure(
                        MeasureSpec.makeMeasureSpec(availW, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(availH, MeasureSpec.EXACTLY));
                detailView.layout(
                        getPaddingLeft(), getPaddingTop(),
                        getPaddingLeft() + availW, getPaddingTop() + availH);
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isFullscreen()) {
            normalWidth = hasFullscreenOverride() ? screenWidth : screenLong;
            normalHeight = (int)((float)normalWidth / (16.0f / 9.0f));
            updateSizes(true);
        } else if (isWideLayout()) {
            normalWidth = computeWideWidth();
            normalHeight = (int)((float)normalWidth / (16.0f / 9.0f));
            // wideMargin 只在 updateLayout() 中设置
            updateSizes(true);
        } else {
            normalWidth = screenShort;
            normalHeight = (int)((float)normalWidth / (16.0f / 9.0f));
            updateSizes(false);
        }

    }

    /** 取当前可用布局区域尺寸 [width, height]，无记录时回退到 displayMetrics */
    public final int[] getLayoutSize() {
        // A recorded width is used only when its orientation matches the display's; the height
        // returned is always screenHeight. Example: lastWidth 2400 in landscape on a 2560x1600
        // screen gives [2400, 1600].
        if (lastWidth > 0 && lastHeight > 0 && ((lastWidth > lastHeight) == (screenWidth > screenHeight))) {
            return new int[]{lastWidth, screenHeight};
        }
        // 回退：displayMetrics
        return new int[]{screenWidth, screenHeight};
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 仅在自身铺满（MATCH_PARENT）且非 PiP 时记录容器尺寸
        ViewGroup.LayoutParams params = this.getLayoutParams();
        if (params != null && params.width == ViewGroup.LayoutParams.MATCH_PARENT
                && params.height == ViewGroup.LayoutParams.MATCH_PARENT && w > 0 && h > 0 && !isInPip()) {
            lastWidth = w;
            lastHeight = h;
            // 宽布局下视频宽度变化时刷新布局
            if (this.getVisibility() == VISIBLE && curScale == 1.0f && !collapsed
                    && isWideLayout() && computeWideWidth() != normalWidth) {
                this.post(this::refreshLayout);
            }
        }
    }

    /** 窗口/配置变化后重新计算布局参数并同步 playerView 位置 */
    public final void refreshLayout() {
        updateLayout();
        if (this.getVisibility() == VISIBLE) {
            if (curScale == 1.0f) {
                this.expandPlayer(false);
            } else {
                this.collapsePlayer();
            }
        }
    }

    /** The activity handles rotation and resizing itself, so the layout follows them here. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshLayout();
    }

    /**
     * 背景分层：宽布局时 detailList 与 sideInfo 着底色、根容器透明；否则根容器着底色。
     */
    public final void updateBackgrounds() {
        if (detailView == null) return;

        boolean darkMode = Utils.darkMode;
        // Dark mode picks the dark base color, otherwise opaque white. In layer mode the root is
        // transparent while the list carries the color. sideInfo always gets the base color.
        int baseColor = darkMode ? 0xFF0F0F0F : 0xFFFFFFFF;

        // Layering needs both list and side panel, and wide layout; otherwise the root carries the
        // base color and the list is transparent.
        boolean layerMode = (detailList != null && sideInfo != null && isWideLayout());
        int rootColor = layerMode ? 0 : baseColor;
        int listColor = layerMode ? baseColor : 0;

        detailView.setBackgroundColor(rootColor);  // 根容器
        if (detailList != null) {
            detailList.setBackgroundColor(listColor);
        }

        if (sideInfo != null) {
            sideInfo.setBackgroundColor(baseColor);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Same as expandPlayer(isAnimated).
     */
    public void goMax(boolean isAnimated) {
        expandPlayer(isAnimated);
    }

    /**
     * Same as closePlayer().
     */
    public void dismissView() {
        closePlayer();
    }

    public void updateDetailBackground() {
        updateBackgrounds();
    }

    /**
     * The activity window's bars controller, set to show swiped-in bars for a moment. Null when
     * this view is not inside an activity.
     */
    private WindowInsetsControllerCompat systemBars() {
        Context ctx = getContext();
        // Walks wrapper contexts until it reaches an Activity or a context that wraps nothing.
        while (!(ctx instanceof Activity) && ctx instanceof ContextWrapper) {
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        Window window = ctx instanceof Activity ? ((Activity) ctx).getWindow() : null;
        if (window == null) {
            return null;
        }
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        // Applied on every call, so each bar change here also leaves swiped-in bars temporary.
        bars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        return bars;
    }

    public void setFullscreenOverride(Boolean override) {
        // Setting the current value again, including null over null, skips the layout refresh.
        if (Objects.equals(fullscreenOverride, override)) {
            return;
        }
        this.fullscreenOverride = override;
        this.refreshLayout();
    }

    /**
     * Nothing is recomputed here; the next updateSizes picks up the bar once it has been laid out.
     */
    public void setMiniBar(View view) {
    	miniBar    = view;
    }

}
