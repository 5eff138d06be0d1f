/*
 * As an EmojiInitCallback, re-runs emoji processing on a TextView's text, but only if the view and
 * filter still exist, the filter is still installed on that view and the view is attached to a
 * window. Both are held through WeakReferences, so this callback does not keep them from being
 * collected.
 */
package unnamed;

import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class FilterReapplier extends EmojiInitCallback {
    public final WeakReference<TextView> viewRef;
    public final WeakReference<EmojiTextFilter> filterRef;

    public FilterReapplier(TextView textView, EmojiTextFilter inputFilter) {
        this.viewRef = new WeakReference<>(textView);
        this.filterRef = new WeakReference<>(inputFilter);
    }

    @Override
    public final void reapplyFilter() {
        CharSequence processed;
        TextView textView = this.viewRef.get();
        InputFilter inputFilter = this.filterRef.get();
        // Either referent may already be collected; in that case nothing is done.
        if (!((inputFilter == null || textView == null) ? false : true)) {
            return;
        }
        InputFilter[] filters = textView.getFilters();
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                // Identity match: if this exact filter is no longer among the view's filters, the
                // loop ends without touching the text.
                if (filters[i] == inputFilter) {
                    // A detached view is left alone.
                    if (textView.isAttachedToWindow()) {
                        CharSequence text = textView.getText();
                        EmojiProcessor processor = EmojiProcessor.getInstance();
                        int length = text == null ? 0 : text.length();
                        processed = processor.process(text, 0, length);
                        // Getting the same instance back means processing changed nothing, so
                        // setText is skipped.
                        if (text == processed) {
                            return;
                        }
                        // Keep the selection across the text replacement
                        int selectionStart = Selection.getSelectionStart(processed);
                        int selectionEnd = Selection.getSelectionEnd(processed);
                        textView.setText(processed);
                        // The selection read from the processed text is set again on that same
                        // Spannable: both ends when both are at least 0, otherwise a cursor at
                        // whichever end is at least 0.
                        if (processed instanceof Spannable) {
                            Spannable spannable = (Spannable) processed;
                            if (selectionStart >= 0) {
                                if (selectionEnd >= 0) {
                                    Selection.setSelection(spannable, selectionStart, selectionEnd);
                                    return;
                                } else {
                                    Selection.setSelection(spannable, selectionStart);
                                    return;
                                }
                            }
                            if (selectionEnd >= 0) {
                                Selection.setSelection(spannable, selectionEnd);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }
}
