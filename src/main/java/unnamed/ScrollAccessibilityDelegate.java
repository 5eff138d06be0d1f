/*
 * Accessibility delegate whose mode byte chooses how the host view is presented. Mode 3 makes a
 * NestedScrollView report itself as a ScrollView, with its scroll state and page-scroll actions.
 * Modes 0, 1 and 2 and the default let the delegate in field a fill the node and then clear one
 * property. d prepares node info, c fills events and g performs actions. For modes other than 3, c
 * and g just defer to the base class.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

public final class ScrollAccessibilityDelegate extends a1 {
    public final byte mode;

    public ScrollAccessibilityDelegate(byte mode) {
        this.mode = mode;
    }

    @Override
    public final void d(View host, k1 wrapper) {
        AccessibilityNodeInfo infoCompat;
        // Every branch first calls onInitializeAccessibilityNodeInfo on a with the host and the
        // node, then overrides fields, so its own settings win.
        switch (this.mode) {
            // Any mode outside 0 to 3 hides the node from accessibility services entirely.
            default:
                infoCompat = wrapper.a;
                this.a.onInitializeAccessibilityNodeInfo(host, infoCompat);
                infoCompat.setVisibleToUser(false);
                return;
            // Mode 1 keeps the node visible but marks it as not scrollable.
            case 1:
                infoCompat = wrapper.a;
                this.a.onInitializeAccessibilityNodeInfo(host, infoCompat);
                infoCompat.setScrollable(false);
                return;
            // Modes 2 and 0 behave the same: both drop any collection info.
            case 2:
                infoCompat = wrapper.a;
                this.a.onInitializeAccessibilityNodeInfo(host, infoCompat);
                infoCompat.setCollectionInfo((AccessibilityNodeInfo.CollectionInfo) null);
                return;
            case 3:
                infoCompat = wrapper.a;
                this.a.onInitializeAccessibilityNodeInfo(host, infoCompat);
                // Mode 3 requires the host to be a NestedScrollView, and the cast throws
                // otherwise.
                NestedScrollView nestedScrollView = (NestedScrollView) host;
                wrapper.h(ScrollView.class.getName());
                if (nestedScrollView.isEnabled()) {
                    // Nothing scroll-related is added while the view is disabled or has a scroll
                    // range of 0.
                    int scrollRange = nestedScrollView.getScrollRange();
                    if (scrollRange > 0) {
                        infoCompat.setScrollable(true);
                        // The g1.g and g1.k actions are added only once the view has scrolled
                        // below the top, and g1.f and g1.l only before the end. For example,
                        // scrollY 0 with range 500 offers only the second pair, and scrollY 500
                        // with range 500 offers only the first.
                        if (nestedScrollView.getScrollY() > 0) {
                            wrapper.b(g1.g);
                            wrapper.b(g1.k);
                        }
                        if (nestedScrollView.getScrollY() < scrollRange) {
                            wrapper.b(g1.f);
                            wrapper.b(g1.l);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 0:
                infoCompat = wrapper.a;
                this.a.onInitializeAccessibilityNodeInfo(host, infoCompat);
                infoCompat.setCollectionInfo((AccessibilityNodeInfo.CollectionInfo) null);
        }
    }

    @Override
    public final void c(View view, AccessibilityEvent accessibilityEvent) {
        switch (this.mode) {
            case 3:
                super.c(view, accessibilityEvent);
                NestedScrollView nestedScrollView = (NestedScrollView) view;
                accessibilityEvent.setClassName(ScrollView.class.getName());
                // The event reports the scroll range as the vertical maximum. For example, range
                // 500 at scrollY 120 reports a position of 120 out of 500.
                boolean scrollable = nestedScrollView.getScrollRange() > 0;
                accessibilityEvent.setScrollable(scrollable);
                accessibilityEvent.setScrollX(nestedScrollView.getScrollX());
                accessibilityEvent.setScrollY(nestedScrollView.getScrollY());
                accessibilityEvent.setMaxScrollX(nestedScrollView.getScrollX());
                accessibilityEvent.setMaxScrollY(nestedScrollView.getScrollRange());
                return;
            default:
                super.c(view, accessibilityEvent);
        }
    }

    @Override
    public final boolean g(View host, int action, Bundle args) {
        switch (this.mode) {
            case 3:
                // The base class gets the first chance. Only actions it does not handle fall
                // through to the paging below.
                boolean handled = super.g(host, action, args);
                if (handled) {
                    return true;
                }
                NestedScrollView nestedScrollView = (NestedScrollView) host;
                if (nestedScrollView.isEnabled()) {
                    // A page is the view height, or the visible rectangle's height when the view
                    // has an identity matrix and some part is on screen, minus top and bottom
                    // padding.
                    int scrollHeight = nestedScrollView.getHeight();
                    Rect visibleRect = new Rect();
                    if (nestedScrollView.getMatrix().isIdentity() &&
                            nestedScrollView.getGlobalVisibleRect(visibleRect)) {
                        scrollHeight = visibleRect.height();
                    }
                    // Forward and scroll-down move down one page, and backward and scroll-up move
                    // up one page. Any other action returns false.
                    if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                        if (action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                            if (action != android.R.id.accessibilityActionScrollUp) {
                                if (action != android.R.id.accessibilityActionScrollDown) {
                                    return false;
                                }
                                int pageHeight = scrollHeight - nestedScrollView.getPaddingBottom() - nestedScrollView.getPaddingTop();

                                // The downward target is clamped at the scroll range. For example,
                                // a height of 800 with 40 padding at top and bottom gives a page
                                // of 720, so from scrollY 100 with range 500 the target is
                                // min(820, 500) = 500.
                                int delta = Math.min(nestedScrollView.getScrollY() + pageHeight, nestedScrollView.getScrollRange());
                                if (delta != nestedScrollView.getScrollY()) {
                                    // u receives offsets from the current position, not absolute
                                    // coordinates: minus scrollX for x, and target minus scrollY
                                    // for y. When the target equals scrollY at an edge, false is
                                    // returned.
                                    nestedScrollView.u(0 - nestedScrollView.getScrollX(), delta - nestedScrollView.getScrollY(), true);

                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        }
                        int pageHeight = scrollHeight - nestedScrollView.getPaddingBottom() - nestedScrollView.getPaddingTop();

                        // The upward target is clamped at 0. For example, a page of 720 from
                        // scrollY 300 gives target 0 and an offset of -300.
                        int delta = Math.max(nestedScrollView.getScrollY() - pageHeight, 0);
                        if (delta != nestedScrollView.getScrollY()) {
                            nestedScrollView.u(0 - nestedScrollView.getScrollX(), delta - nestedScrollView.getScrollY(), true);

                            return true;
                        } else {
                            return false;
                        }
                    }
                    int pageHeight = scrollHeight - nestedScrollView.getPaddingBottom() - nestedScrollView.getPaddingTop();
                    int delta = Math.min(nestedScrollView.getScrollY() + pageHeight, nestedScrollView.getScrollRange());
                    if (delta != nestedScrollView.getScrollY()) {
                        nestedScrollView.u(0 - nestedScrollView.getScrollX(), delta - nestedScrollView.getScrollY(), true);

                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            default:
                return super.g(host, action, args);
        }
    }
}
