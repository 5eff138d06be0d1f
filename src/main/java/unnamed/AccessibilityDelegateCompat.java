/*
 * Wraps a platform View.AccessibilityDelegate, forwards most accessibility callbacks to it
 * unchanged, and adds its own action handling. performAction first tries custom actions stored in
 * a list under a view tag, then the platform delegate, then a clickable-span action that looks the
 * span up by id in a second view tag. A span is clicked only while it still appears in the host's
 * current accessibility text. Each instance builds a ProviderBridge around itself at construction.
 */
package unnamed;

import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeProvider;

import frontier.sonostube.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class AccessibilityDelegateCompat {

    // Default platform delegate used by the no-argument constructor
    public static final View.AccessibilityDelegate DEFAULT_DELEGATE = new View.AccessibilityDelegate();
    // Platform delegate that the calls below are forwarded to
    public final View.AccessibilityDelegate delegate;
    // Bridge object built around this instance
    public final ProviderBridge providerBridge;

    public AccessibilityDelegateCompat() {
        this(DEFAULT_DELEGATE);
    }

    public AccessibilityDelegateCompat(View.AccessibilityDelegate accessibilityDelegate) {
        delegate = accessibilityDelegate;
        providerBridge = new ProviderBridge(this);
    }

    public boolean dispatchPopulateEvent(View view, AccessibilityEvent event) {
        return delegate.dispatchPopulateAccessibilityEvent(view, event);
    }

    /**
     * Null when the platform delegate supplies no provider; otherwise each call wraps that
     * provider in a new DelegatingHandler.
     */
    public DelegatingHandler getNodeProvider(View host) {
        AccessibilityNodeProvider a11yProvider = delegate.getAccessibilityNodeProvider(host);
        return a11yProvider != null ? new DelegatingHandler(a11yProvider, (byte)3) : null;
    }

    public void onInitializeEvent(View host, AccessibilityEvent event) {
        delegate.onInitializeAccessibilityEvent(host, event);
    }

    /**
     * The wrapper's nodeInfo is the platform node that the delegate fills in.
     */
    public void onInitializeNodeInfo(View host, AccessibilityActionNames info) {
        delegate.onInitializeAccessibilityNodeInfo(host, info.nodeInfo);
    }

    public void onPopulateEvent(View host, AccessibilityEvent event) {
        delegate.onPopulateAccessibilityEvent(host, event);
    }

    public boolean onRequestSendEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return delegate.onRequestSendAccessibilityEvent(host, child, event);
    }

    public boolean performAction(View host, int action, Bundle args) {

        // A view without this tag behaves as if it had no custom actions, so only the fallbacks
        // below apply.
        List actions = (List)host.getTag(R.id.tag_accessibility_actions);
        if(actions == null) actions = Collections.emptyList();

        boolean canPerformAction = false;
        for(int i = 0; i < actions.size(); i++) {
            AccessibilityActionCompat entry = (AccessibilityActionCompat)actions.get(i);
            // Only the first entry whose id matches is considered, because of the break below. An
            // entry with no delegate leaves the result false, which falls back to the platform
            // delegate.
            if(entry.getActionId() == action) {
                Class viewCommandArgument = entry.viewClass;
                ActionDelegate a11yAction = (entry.delegate != null) ? entry.delegate : null;
                if(a11yAction != null) {
                    if (viewCommandArgument != null) {

                                // A created argument is always rejected, so this ends in the log below
                                try {
                                    Object commandArgument = viewCommandArgument.getDeclaredConstructor().newInstance();
                                    if(commandArgument == null) throw new NullPointerException();
                                    throw new ClassCastException();
                                } catch (Exception e) {
                                    Log.e("A11yActionCompat", "Failed to execute command with argument class ViewCommandArgument: " + viewCommandArgument.getName(), e);
                                }

                    }
                    // The delegate runs whether or not the argument step above logged, and its
                    // return decides whether the fallbacks run.
                    canPerformAction = a11yAction.perform(host);
                }
                break;
            }
        }

        if(!canPerformAction) canPerformAction = delegate.performAccessibilityAction(host, action, args);
        // Spans are tried only for the clickable-span action when a bundle is given; a missing id
        // defaults to -1.
        if(!canPerformAction && action == R.id.accessibility_action_clickable_span && args != null) {
            canPerformAction = performClickableSpanAction(args.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", -1), host);
        }
        return canPerformAction;

    }

    /**
     * Spans are held through WeakReferences keyed by id. Returns false when the tag or id is
     * missing, the span was collected, or the span is no longer in the text.
     */
    private boolean performClickableSpanAction(int id, View host) {
        WeakReference wr;

        SparseArray spanRef = (SparseArray)host.getTag(R.id.tag_accessibility_clickable_spans);
        if(spanRef == null || (wr = (WeakReference)spanRef.get(id)) == null) return false;

        ClickableSpan spanObj = (ClickableSpan)wr.get();
        if(!isSpanStillValid(spanObj, host)) return false;

        spanObj.onClick(host);

        return true;
    }

    private boolean isSpanStillValid(ClickableSpan span, View host) {
        if(span != null) {
            // A fresh node info is built to read the host's current text, so spans from text that
            // has since changed are rejected; text that is not Spanned or has no spans gives
            // false.
            CharSequence text = host.createAccessibilityNodeInfo().getText();
            ClickableSpan spans[] = null;
            if(text instanceof Spanned) {
                spans = ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
            }
            if(spans == null || spans.length <= 0) return false;
            for(int i = 0; i < spans.length; i++)
              if(span.equals(spans[i])) return true;

        }
        return false;
    }

    public void sendEvent(View host, int eventType) {
        delegate.sendAccessibilityEvent(host, eventType);
    }

    public void sendEventUnchecked(View host, AccessibilityEvent event) {
        delegate.sendAccessibilityEventUnchecked(host, event);
    }

}
