/*
 * Shows and hides parts of a PanelController when an animation starts and ends, with the mode byte
 * choosing which views. Start steps usually make views visible and end steps hide them, so one
 * listener per mode frames a fade or slide. In modes 0 and 1, an unpinned AnimatedPanelView's
 * alpha is also faded over 250 ms, to 0 or to 1.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

public final class VisibilityAnimatorListener extends AnimatorListenerAdapter {
   /**
    * Selects the behaviour in both callbacks: 0 hides and 1 shows the panel views, 2 and 3 hide
    * the content while animating, 4 brings in scrollView and hides sideView, and 5 does the
    * reverse.
    */
   public final byte mode;
   public final PanelController holder;

   public VisibilityAnimatorListener(PanelController holder, byte mode) {
      this.mode = mode;
      this.holder = holder;
   }

   @Override
   public final void onAnimationEnd(Animator animation) {
      byte mode = this.mode;
      PanelController holder = this.holder;
      switch (mode) {
         case 0 :
            // The value 4 is View.INVISIBLE, so each view keeps its layout space once the fade-out
            // ends; null views are skipped.
            View view = holder.topView;
            if (view != null) {
               view.setVisibility(4);
            }

            view = holder.middleView;
            if (view != null) {
               view.setVisibility(4);
            }

            view = holder.bottomView;
            if (view != null) {
               view.setVisibility(4);
            }

            view = holder.footerView;
            if (view != null) {
               view.setVisibility(4);
            }
            break;
         case 2 :
            // Content hidden at the start (4) is made visible (0) again once the animation
            // finishes.
            holder.setContentVisibility(0);
            break;
         case 3 :
            holder.setContentVisibility(0);
            break;
         case 4 :
            view = holder.sideView;
            if (view != null) {
               view.setVisibility(4);
            }
            break;
         case 5 :
            view = holder.scrollView;
            if (view != null) {
               view.setVisibility(View.INVISIBLE);
            }
            break;
         // Mode 1 and any unlisted mode fall through to the adapter's empty default.
         default :
            super.onAnimationEnd(animation);
      }
   }

   @Override
   public final void onAnimationStart(Animator animation) {
      byte mode = this.mode;
      PanelController holder = this.holder;
      switch (mode) {
         case 0 :
            View panel = holder.panelView;
            // A pinned panel keeps its alpha. Otherwise any running alpha animation is cancelled
            // and restarted from the current alphaValue, so the fade continues from where it is.
            if (panel instanceof AnimatedPanelView && !holder.pinned) {
               AnimatedPanelView panelView = (AnimatedPanelView)panel;
               ValueAnimator animator = panelView.alphaAnimator;
               if (animator.isStarted()) {
                  animator.cancel();
               }

               animator.setFloatValues(panelView.alphaValue, 0.0F);
               animator.setDuration(250L);
               animator.start();
            }
            break;
         case 1 :
            if (holder.topView != null) {
               holder.topView.setVisibility(0);
            }

            if (holder.middleView != null) {
               holder.middleView.setVisibility(0);
            }

            if (holder.bottomView != null) {
               holder.bottomView.setVisibility(0);
            }

            View footer = holder.footerView;
            if (footer != null) {
               byte visibility;
               // The footer becomes visible (0) only when the panel is pinned; otherwise it stays
               // invisible (4).
               if (holder.pinned) {
                  visibility = 0;
               } else {
                  visibility = 4;
               }

               footer.setVisibility(visibility);
            }

            panel = holder.panelView;
            if (panel instanceof AnimatedPanelView && !holder.pinned) {
               AnimatedPanelView panelView = (AnimatedPanelView)panel;
               ValueAnimator animator = panelView.alphaAnimator;
               if (animator.isStarted()) {
                  animator.cancel();
               }

               panelView.fadingIn = false;
               animator.setFloatValues(panelView.alphaValue, 1.0F);
               animator.setDuration(250L);
               animator.start();
            }
            break;
         case 2 :
            holder.setContentVisibility(4);
            break;
         case 3 :
            holder.setContentVisibility(4);
            break;
         case 4 :
            View scroll = holder.scrollView;
            if (scroll != null) {
               scroll.setVisibility(0);
               // The scroll view starts shifted right by its own width and scrolled to x equal to
               // that width; a width of 0 leaves it where it is.
               float width = (float)scroll.getWidth();
               scroll.setTranslationX(width);
               scroll.scrollTo(scroll.getWidth(), 0);
            }
            break;
         default :
            // Mode 5 and any unlisted mode show sideView here. Combined with mode 5's end step,
            // which hides scrollView, this replaces scrollView with sideView, the reverse of mode
            // 4.
            View side = holder.sideView;
            if (side != null) {
               side.setVisibility(0);
            }
      }
   }
}
