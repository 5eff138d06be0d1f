/*
 * One click listener class serves several search-view controls, with the action byte choosing the
 * behavior: 0 closes the search, 1 starts speech recognition, 2 clears the query text, and any
 * other value closes only when closeOnTintClick is set.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;

import frontier.sonostube.SearchView.MaterialSearchView;

public final class SearchViewClickListener implements View.OnClickListener {
    public final MaterialSearchView searchView;

    public final byte action;
    public SearchViewClickListener(MaterialSearchView searchView, byte action) {
        this.action = action;
        this.searchView = searchView;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0 -> searchView.closeSearch();
            case 1 -> {
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                i.putExtra(RecognizerIntent.EXTRA_PROMPT, searchView.voiceHintPrompt);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Only the single best recognition result is requested.
                i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                // Starting for a result needs an Activity, so with any other context the intent is
                // never sent; the result comes back to that activity under request code 42.
                if (searchView.context instanceof Activity) {
                    ((Activity) searchView.context).startActivityForResult(i, 42);
                }
            }
            case 2 -> searchView.searchEditText.setText("");
            default -> {
                if (searchView.closeOnTintClick) {
                    searchView.closeSearch();
                }
            }
        }
    }

}
