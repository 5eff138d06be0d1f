/*
 * Reacts to text edits in three widgets, chosen by the kind byte and the matching cast of target.
 * Kind 0 lets MainActivity refresh its channel text after each edit. Kind 1 enables a dialog's
 * positive button only while the input is non-empty. Any other kind drives a MaterialSearchView:
 * it swaps the clear and voice controls and restarts a background SearchTask for the new query.
 */
package unnamed;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.SearchView.MaterialSearchView;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MultiTextWatcher implements TextWatcher {
    public final byte kind;
    public final KeyEvent.Callback target;

    public MultiTextWatcher(KeyEvent.Callback callback, byte b) {
        kind = b;
        target = callback;
    }

    private final void handleAfterEdit(Editable editable) {
        switch (kind) {
            default:
                return;
        }
    }

    private final void handleBeforeEdit(Editable editable) {
        switch (kind) {
            default:
                return;
        }
    }

    private final void handleBeforeChange(int start, int before, int count, CharSequence charSequence) {
        switch (kind) {
            default:
                return;
        }
    }

    private final void handleTextChange(int start, int before, int count, CharSequence charSequence) {
        switch (kind) {
            default:
                return;
        }
    }

    private final void handleChangeCount(int start, int before, int count, CharSequence charSequence) {
        switch (kind) {
            default:
                return;
        }
    }

    private final void handleChangeNumber(int start, int before, int count, CharSequence charSequence) {
        switch (kind) {
            default:
                return;
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (kind) {
            case 0:
                // For kind 0 the target must be a MainActivity, or the cast throws.
                MainActivity mainOverlayActivity = (MainActivity) this.target;
                mainOverlayActivity.updateChannelText();
                return;
            default:
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSeq, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch (kind) {
            case 0:
                return;
            case 1:
                int length = charSequence.toString().length();
                Dialog2 materialDialog = (Dialog2) this.target;
                MaterialDialogBuilder materialDialogBuilder = materialDialog.builder;
                materialDialogBuilder.getClass();
                // z is true for empty input, so the positive button is disabled exactly while the
                // field is empty.
                boolean z = length == 0;
                materialDialog.getActionButton(Bundle2.POSITIVE).setEnabled(!z);
                MaterialDialogBuilder materialDialogBuilder2 = materialDialog.builder;
                View view = materialDialog.customView;
                // When there is a custom view, it is hidden (8 is View.GONE). The message view
                // then gets visibleValue for non-empty text, or 0 otherwise. The button state is
                // applied again with the same outcome, because length is never negative.
                if (view != null) {
                    materialDialogBuilder2.getClass();
                    view.setVisibility(8);
                    boolean disable = z && length == 0 || length < -1;
                    Checks2.applyVisibility(materialDialog.messageView, !disable ? materialDialogBuilder2.visibleValue : 0);
                    materialDialog.getActionButton(Bundle2.POSITIVE).setEnabled(!disable);
                }
                materialDialogBuilder.getClass();
                return;
            default:
                MaterialSearchView quoteNoSpaceKey = (MaterialSearchView) this.target;
                int maxResults = MaterialSearchView.maxHistoryResults;
                // Typed text hides the voice control and shows the clear button (0 is
                // View.VISIBLE). Empty text does the reverse.
                if (!TextUtils.isEmpty(quoteNoSpaceKey.searchEditText.getText())) {
                    quoteNoSpaceKey.updateVoiceVisibility(false);
                    quoteNoSpaceKey.clearButton.setVisibility(0);
                } else {
                    quoteNoSpaceKey.clearButton.setVisibility(8);
                    quoteNoSpaceKey.updateVoiceVisibility(true);
                }
                QueryListener queryListener = quoteNoSpaceKey.queryListener;
                if (queryListener != null) {
                    String query = charSequence.toString();
                    // The listener must be a SearchFragment, or the cast throws. The fragment
                    // stores the latest query.
                    SearchFragment multimyObject = (SearchFragment) queryListener;
                    multimyObject.lastQuery = query;
                    SearchTask searchTask = (SearchTask) multimyObject.searchTasks.task;
                    // A search that is still running is stopped, by clearing its running flag and
                    // interrupting its thread, before any new search starts.
                    if (searchTask != null && ((AtomicBoolean) searchTask.running).get()) {
                        ((AtomicBoolean) searchTask.running).set(false);
                        ((Thread) searchTask.thread).interrupt();
                    }
                    if (query.isEmpty()) {
                        MaterialSearchView quoteNoSpaceKey2 = multimyObject.materialSearchView;
                        // Clearing the suggestions holds the search view's monitor, so it cannot
                        // interleave with other code synchronized on that view.
                        synchronized (quoteNoSpaceKey2) {
                            quoteNoSpaceKey2.suggestionAdapter.clearSuggestions();
                        }
                        return;
                    } else {
                        SearchTask searchTask2 = (SearchTask) multimyObject.searchTasks.task;
                        // The same SearchTask object is reused. It gets the new query, a fresh
                        // Thread, and running set to true before start, so the flag is already set
                        // when run begins. Nothing starts if there is no task.
                        if (searchTask2 != null) {
                            searchTask2.query = query;
                            searchTask2.thread = new Thread(searchTask2);
                            ((AtomicBoolean) searchTask2.running).set(true);
                            ((Thread) searchTask2.thread).start();
                            return;
                        }
                        return;
                    }
                }
                return;
        }
    }
}
