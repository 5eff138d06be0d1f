/*
 * Dismissal callback for an ActionBarContextView action mode, plus a format helper that reads the
 * same owner field as a BackAction. startDismiss raises the dismissing flag, close() does nothing
 * while it is raised, and endDismiss hands the owner to ActionBarContextView.a before lowering it,
 * so calls are expected in start, end order. When not dismissing, close() clears the owner's l
 * field and passes the owner with animationMode to ActionBarContextView.b. wrapCues reads the same
 * flag, so this one object's state steers both roles.
 */
package unnamed;

import androidx.appcompat.widget.ActionBarContextView;

import java.util.ArrayList;

public final class ActionModeCloseHandler implements ActionModeCallback {
    public static final int[] NO_TYPES = new int[0];
    public boolean dismissing;
    public byte animationMode;
    public Object owner;

    /**
     * Linear search of NO_TYPES; the type is appended only when found there and not already in the
     * list, so this method adds no duplicates.
     */
    public static void addIfValid(int type, ArrayList list) {
        int index = 0;
        while (true) {
            if (index >= NO_TYPES.length) {
                index = -1;
                break;
            }
            if (NO_TYPES[index] == type) {
                break;
            }
            index++;
        }
        if (index != -1 && !list.contains(type)) {
            list.add(Integer.valueOf(type));
        }
    }

    @Override // unnamed.ActionModeCallback
    public final void close() {
        if (this.dismissing) {
            return;
        }
        ActionBarContextView actionBarContextView = (ActionBarContextView) this.owner;
        actionBarContextView.l = null;
        ActionBarContextView.b(actionBarContextView, this.animationMode);
    }

    @Override // unnamed.ActionModeCallback
    public final void startDismiss() {
        this.dismissing = true;
    }

    @Override // unnamed.ActionModeCallback
    public final void endDismiss() {
        ActionBarContextView.a((ActionBarContextView) this.owner);
        this.dismissing = false;
    }

    /**
     * Returns the format unchanged unless dismissing is set and the owner, read as a BackAction,
     * supports it; otherwise builds a copy switched to the media3 cues MIME type with the owner's
     * cue replacement behavior.
     */
    public final Format wrapCues(Format format) {
        if (!this.dismissing || !((BackAction) this.owner).supportsFormat(format)) {
            return format;
        }
        FormatBuilder buildUpon = format.buildUpon();
        String label = format.label;
        buildUpon.sampleMimeType = MimeTypes2.getMimeType("application/x-media3-cues");
        buildUpon.cueReplacementBehavior = ((BackAction) this.owner).getCueReplacementBehavior(format);
        // The label becomes the id, then a space and the old label if there is one: id 3 with
        // label en gives "3 en", and a null label gives just "3".
        buildUpon.label = format.id + (label != null ? " ".concat(label) : "");
        buildUpon.subsampleOffsetUs = Long.MAX_VALUE;
        return new Format(buildUpon);
    }
}
