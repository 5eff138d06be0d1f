/*
 * Provides a search bar overlay that appears with a circular reveal on openSearch, hides on
 * closeSearch, and lists history or suggestion rows through SuggestionCursorAdapter. Typing swaps
 * the clear and voice buttons and forwards text to the OnQueryTextListener; submitting trims the
 * query, offers it to the listener and, unless consumed, moves it to the front of the shared
 * Utils.searchHistory, capped at maxHistoryResults, saves it to Utils.sharedPref and closes. The
 * constructor applies styled attributes for colors, icons, input type and bar height. searchOpen
 * makes repeated open or close calls do nothing, and clearingFocus stops requestFocus from taking
 * focus back while clearFocus runs.
 */
package frontier.sonostube.SearchView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.SearchViewClickListener;

/**
 * The view inflates its own layout into itself, so the fields below are children found after
 * inflation.
 */
public final class MaterialSearchView extends FrameLayout {
    /**
     * Implemented by the search page; onQueryTextSubmit returning false lets the view save the
     * query to the history and close.
     */
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);
        /**
         * Called on every change, including the empty text that openSearch, closeSearch and
         * submitQuery set.
         */
        void onQueryTextChange(String newText);
    }

    public final EditText searchEditText;
    public final FrameLayout searchLayout;

    /**
     * May be null; every use checks it first.
     */
    public OnQueryTextListener queryListener;


    public final ListView suggestionList;
    public final ImageButton clearButton;
    public final ImageButton voiceButton;
    public final SuggestionCursorAdapter suggestionAdapter;
    public final View backButton;
    public final View transparentView;
    public final LinearLayout searchBar;
    public final Context context;
    public boolean searchOpen;
    public boolean clearingFocus;
    public boolean shouldAnimate;
    public boolean shouldKeepHistory;
    public boolean closeOnTintClick;

    /**
     * Never empty after construction: setVoiceHintPrompt falls back to a string resource.
     */
    public String voiceHintPrompt;
    public boolean voiceIconEnabled;

    /**
     * Static, so the cap is shared by every instance and setMaxHistoryResults changes it for all
     * of them.
     */
    public static int maxHistoryResults = 10;

    public static void setMaxHistoryResults(int count) {
        maxHistoryResults = count;
    }
    /**
     * Returns the bar_height dimension resource in pixels, the default search bar height.
     */
    private int getAppCompatActionBarHeight() {
        int attrResId = R.dimen.bar_height,
                defaultValue = getResources().getDimensionPixelSize(attrResId);
        return defaultValue;
    }
    /**
     * Colors the overlay behind the bar, not this view.
     */
    private void setTintColor(int color) {
        transparentView.setBackgroundColor(color);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        shouldAnimate = true;
        shouldKeepHistory = true;

        LayoutInflater.from(context).inflate(R.layout.search_view, this, true);

        searchLayout = (FrameLayout)findViewById(R.id.search_layout);
        transparentView = searchLayout.findViewById(R.id.transparent_view);
        searchBar = (LinearLayout)searchLayout.findViewById(R.id.search_bar);
        backButton = searchLayout.findViewById(R.id.action_back);
        searchEditText = (EditText)searchLayout.findViewById(R.id.et_search);
        voiceButton = (ImageButton)searchLayout.findViewById(R.id.action_voice);
        clearButton = (ImageButton)searchLayout.findViewById(R.id.action_clear);
        suggestionList = (ListView)searchLayout.findViewById(R.id.suggestion_list);
        backButton.setOnClickListener(new SearchViewClickListener(this, (byte)0));
        voiceButton.setOnClickListener(new SearchViewClickListener(this, (byte)1));
        clearButton.setOnClickListener(new SearchViewClickListener(this, (byte)2));
        transparentView.setOnClickListener(new SearchViewClickListener(this, (byte)3));
        // Every editor action, whatever its actionId, submits the query and is consumed.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            submitQuery();
            return true;
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button and the voice button are never shown together.
                if (!TextUtils.isEmpty(searchEditText.getText())) {
                    // Showing the voice button still depends on a speech recognizer being present
                    // and voiceIconEnabled.
                    updateVoiceVisibility(false);
                    clearButton.setVisibility(VISIBLE);
                } else {
                    clearButton.setVisibility(GONE);
                    updateVoiceVisibility(true);
                }
                if (queryListener != null) queryListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        // Only gaining focus is handled here; the keyboard is hidden in clearFocus.
        searchEditText.setOnFocusChangeListener((v, hasFocus) -> {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (hasFocus && imm != null) imm.showSoftInput(v, 0);
        });
        suggestionAdapter = new SuggestionCursorAdapter(context, this);
        suggestionList.setAdapter(suggestionAdapter);

        // Each attribute is applied only when the layout sets it, so views without attributes keep
        // the inflated layout's look.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialSearchView, 0, 0);
        if (a.hasValue(7)) {
            setBackground(a.getDrawable(7));
        }

        if (a.hasValue(0)) {
            setTextColor(a.getColor(0, context.getColor(R.color.black)));
        }

        if (a.hasValue(1)) {
            setHintTextColor(a.getColor(1, context.getColor(R.color.gray_50)));
        }

        if (a.hasValue(3)) {
            setHint(a.getString(3));
        }

        if (a.hasValue(11)) {
            setVoiceIcon(a.getResourceId(11, R.drawable.ic_action_voice_search));
        }

        if (a.hasValue(9)) {
            setClearIcon(a.getResourceId(9, R.drawable.ic_action_navigation_close));
        }

        if (a.hasValue(10)) {
            setSuggestionBackground(a.getResourceId(10, R.color.search_layover_bg));
        }

        SuggestionCursorAdapter adapter;
        if (a.hasValue(5)) {
            adapter = this.suggestionAdapter;
            if (adapter != null) {
                adapter.setHistoryIcon(a.getResourceId(5, R.drawable.ic_history_white));
            }
        }

        if (a.hasValue(12)) {
            adapter = this.suggestionAdapter;
            if (adapter != null) {
                adapter.setSuggestionIcon(a.getResourceId(12, R.drawable.ic_action_search_white));
            }
        }

        if (a.hasValue(6)) {
            adapter = this.suggestionAdapter;
            if (adapter != null) {
                adapter.setTextColor(a.getColor(6, context.getColor(R.color.white)));
            }
        }

        if (a.hasValue(4)) {
            setInputType(a.getInteger(4, 33));
        }

        // Both branches fall back to bar_height when the attribute is missing.
        if (a.hasValue(8)) {
            setSearchBarHeight(a.getDimensionPixelSize(8, getAppCompatActionBarHeight()));
        }else setSearchBarHeight(getAppCompatActionBarHeight());

        if (a.hasValue(13)) {
            setVoiceHintPrompt(a.getString(13));
        } else {
            setVoiceHintPrompt(context.getString(R.string.sonostube_hint_prompt));
        }

        if (a.hasValue(14)) {
            this.setVoiceIconEnabled(a.getBoolean(14, true));
        }

        // fitsSystemWindows defaults to false when not set.
        this.setFitsSystemWindows(a.getBoolean(2, false));
        a.recycle();

        // Runs after the attributes, so the voice button stays hidden whatever the attribute said
        // until setVoiceIconEnabled(true) is called later.
        this.setVoiceIconEnabled(Boolean.FALSE);
        this.updateVoiceVisibility(false);
    }

    /**
     * Shown only when asked to, when some activity resolves the speech recognition intent and when
     * enabled; the package manager is queried on each call, which includes each text change.
     */
    public final void updateVoiceVisibility(boolean show) {
        if (show
                && !this.context.getPackageManager()
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
                .isEmpty()
                && this.voiceIconEnabled) {
            this.voiceButton.setVisibility(View.VISIBLE);
        } else {
            this.voiceButton.setVisibility(View.GONE);
        }
    }

    /**
     * No-op when already closed. searchOpen turns false at once, while the layout is hidden only
     * when the 250 ms animation ends.
     */
    public final void closeSearch() {
        if (searchOpen) {
            searchEditText.setText("");
            suggestionList.setVisibility(GONE);
            this.clearFocus();
            if (shouldAnimate) {
                AnimatorListenerAdapter hideListener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        searchLayout.setVisibility(GONE);
                    }
                };
                // Shrinks a circle centered on the bar's right edge at mid height; for a 1080×168
                // bar the center is (1080, 84) and the start radius hypot(1080, 84), about 1083,
                // reaching the far left corner.
                Animator revealAnim = ViewAnimationUtils.createCircularReveal(
                        searchBar,
                        searchBar.getWidth(),
                        searchBar.getHeight() / 2,
                        (float) Math.hypot(searchBar.getWidth(), searchBar.getHeight() / 2),
                        0.0F);
                        revealAnim.addListener(hideListener);
                        revealAnim.setDuration(250L);
                        revealAnim.start();
            } else {
                searchLayout.setVisibility(GONE);
            }

            searchOpen = false;
        }
    }

    /**
     * Refuses focus while clearFocus is running so the view does not pull focus straight back;
     * otherwise focus goes to the text field.
     */
    @Override
    public final boolean requestFocus(
            final int direction,
            final Rect previouslyFocusedRect) {
        if (clearingFocus || !isFocusable()) {
            return false;
        } else {
            final boolean result = searchEditText.requestFocus(direction, previouslyFocusedRect);
            return result;
        }
    }

    /**
     * No-op when already open. The layout is made visible before the reveal grows from radius 0 to
     * the same corner radius used in closeSearch.
     */
    public final void openSearch() {
        if (!searchOpen) {
            searchEditText.setText("");
            searchEditText.requestFocus();
            if (shouldAnimate) {
                searchLayout.setVisibility(VISIBLE);
                Animator reveal = ViewAnimationUtils.createCircularReveal(
                        searchBar,
                        searchBar.getWidth(),
                        searchBar.getHeight() / 2,
                        0.0F,
                        (float) Math.hypot(searchBar.getWidth(), searchBar.getHeight() / 2));
                reveal.setDuration(250L);
                searchBar.setVisibility(View.VISIBLE);
                reveal.start();
            } else {
                searchLayout.setVisibility(VISIBLE);
            }

            searchOpen = true;
        }
    }

    public void setShouldAnimate(boolean shouldAnimate) {
        this.shouldAnimate = shouldAnimate;
    }

    public void setShouldKeepHistory(boolean keep) {
        shouldKeepHistory = keep;
    }

    /**
     * Whitespace-only text is ignored. A listener returning true consumes the query: no history
     * entry and the view stays open.
     */
    public final void submitQuery() {

            CharSequence query = searchEditText.getText();
            if (query != null && TextUtils.getTrimmedLength(query) > 0) {
                String mNewQuery =query.toString().trim();
                OnQueryTextListener listener = queryListener;
                if (listener != null && listener.onQueryTextSubmit(mNewQuery)) {
                    return;
                }

                if (shouldKeepHistory) {
                    // An existing equal entry is removed first so the query appears once, at the
                    // front. With 10 entries and max 10, a repeated query drops to 9 and goes back
                    // to 10; a new one drops the last entry and then is inserted.
                    Utils.searchHistory.remove(mNewQuery);
                    if (Utils.searchHistory.size() >= maxHistoryResults) {
                        Utils.searchHistory.remove(Utils.searchHistory.size() - 1);
                    }

                    Utils.searchHistory.add(0, mNewQuery);
                    saveHistory();
                }


                // closeSearch clears the text only when open, so the text is cleared again for the
                // closed case.
                closeSearch();
                searchEditText.setText("");
            }
            }

    /**
     * Stores the whole history as one string joined with a single separator character; apply
     * writes asynchronously.
     */
    private void saveHistory() {
        SharedPreferences.Editor editor = Utils.sharedPref.edit();
        editor.putString(context.getString(R.string.key_search_history),
                TextUtils.join("\u00ae", Utils.searchHistory));
        editor.apply();
    }

    @Override
    public final void clearFocus() {
        // Held true for the whole method so requestFocus refuses during super.clearFocus and the
        // text field's clearFocus.
        clearingFocus = true;
        InputMethodManager imm = (InputMethodManager)getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        super.clearFocus();
        searchEditText.clearFocus();
        clearingFocus = false;
    }
    public final void setQuery(CharSequence text, boolean submit) {
        this.searchEditText.setText(text);
        if (text != null) {
            // Puts the caret after the new text.
            this.searchEditText.setSelection(this.searchEditText.length());
        }

        // Submits only when asked and the text is non-empty; submitQuery still drops
        // whitespace-only text.
        if (submit && !TextUtils.isEmpty(text)) {
            this.submitQuery();
        }

    }
    public void setClearIcon( int resId) {
        this.clearButton.setImageResource(resId);
    }

    public void setVoiceIcon( int resId) {
        this.voiceButton.setImageResource(resId);
    }


    @Override
    public void setBackground( Drawable drawable) {
            transparentView.setBackground(drawable);
        }

    public void setCloseOnTintClick( boolean close) {
        this.closeOnTintClick = close;
    }

    public void setHint(CharSequence hint) {
        this.searchEditText.setHint(hint);
    }

    public void setHintTextColor( int color) {
        this.searchEditText.setHintTextColor(color);
    }

    public void setInputType( int type) {
        this.searchEditText.setInputType(type);
    }

    /**
     * Changes the bar's existing layout params in place, so the bar must already have params, as
     * it does after inflation.
     */
    public void setSearchBarHeight( int height) {
        this.searchBar.setMinimumHeight(height);
        ViewGroup.LayoutParams layoutParams = searchBar.getLayoutParams();
        layoutParams.height = height;
    }
    /**
     * A resource id of 0 or less keeps the current background.
     */
    public void setSuggestionBackground( int resId) {
        if (resId > 0) {
            this.suggestionList.setBackgroundResource(resId);
        }

    }
    public void setTextColor( int color) {
        this.searchEditText.setTextColor(color);
    }

    /**
     * Null or empty input falls back to the default prompt string.
     */
    public void setVoiceHintPrompt( String prompt) {
        if (!TextUtils.isEmpty(prompt)) {
            this.voiceHintPrompt = prompt;
        } else {
            this.voiceHintPrompt = this.context.getString(R.string.sonostube_hint_prompt);
        }

    }

    public void setVoiceIconEnabled( Boolean enabled) {
        this.voiceIconEnabled = enabled;
    }

    @Override
    public void setBackgroundColor( int color) {
            this.setTintColor(color);
        }

        public void setOnQueryTextListener( OnQueryTextListener listener) {
            this.queryListener = listener;
        }
        public SuggestionCursorAdapter getAdapter() {
            return this.suggestionAdapter;
        }

    public boolean isOpen() {
        return searchOpen;
    }

    /**
     * Asks the adapter to rebuild its history rows, then shows the list.
     */
    public void showHistory() {
        suggestionAdapter.updateHistoryAdapter();
        suggestionList.setVisibility(VISIBLE);
    }

    /**
     * A malformed entry leaves the rows shown before.
     */
    public void addSuggestions(JSONArray suggestions) {
        // The list is only made visible when the adapter update succeeds.
        try {
            suggestionAdapter.updateSuggestionAdapter(suggestions);
            suggestionList.setVisibility(VISIBLE);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Empties the shared list, saves the empty history and refreshes the rows.
     */
    public void clearHistory() {
        Utils.searchHistory.clear();
        saveHistory();
        suggestionAdapter.updateHistoryAdapter();
    }

    /**
     * Dims the tint behind the search bar.
     */
    public void adjustTintAlpha(float alpha) {
        transparentView.setAlpha(alpha);
    }

}
