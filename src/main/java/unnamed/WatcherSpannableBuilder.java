package unnamed;

import android.text.SpannableStringBuilder;

/**
 * The editable text ClassAwareEditableFactory hands out when a watcher class is set.
 */
public final class WatcherSpannableBuilder extends SpannableStringBuilder {
    public final Class watcherClass;

    public WatcherSpannableBuilder(Class watcherClass, CharSequence text) {
        super(text);
        this.watcherClass = watcherClass;
    }
}
