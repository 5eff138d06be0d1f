package frontier.sonostube.SearchView;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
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

import java.util.Arrays;
import java.util.LinkedHashMap;

import unnamed.AppCompatDelegateRegistry;
import unnamed.AppGlobals;
import unnamed.ConstantsHolder;
import unnamed.EditorActionListener;
import unnamed.FocusChangeListener;
import unnamed.MultiTextWatcher;
import unnamed.QueryTextListener;
import unnamed.RevealAnimationListener;
import unnamed.SearchFragment;
import unnamed.SearchRequest;
import unnamed.SearchSuggestionAdapter;
import unnamed.SearchViewClickListener;
import unnamed.SearchViewStyleable;
import unnamed.SerialExecutor;
import unnamed.StateChangeTask;

public final class MaterialSearchView extends FrameLayout {
    public final EditText searchEditText;
    public final FrameLayout searchLayout;

    public QueryTextListener queryListener;


    public final ListView suggestionList;
    public final ImageButton clearButton;
    public final ImageButton voiceButton;
    public final SearchSuggestionAdapter suggestionAdapter;
    public final View backButton;
    public final View transparentView;
    public final LinearLayout searchBar;
    public final Context context;
    public boolean searchOpen;
    public boolean clearingFocus;
    public boolean shouldAnimate;
    public boolean shouldKeepHistory;
    public boolean closeOnTintClick;

    public String voiceHintPrompt;
    public boolean voiceIconEnabled;

    public static int maxHistoryResults = 10;

    public static void setMaxHistoryResults(int count) {
        maxHistoryResults = count;
    }
    private int getAppCompatActionBarHeight() {
        int attrResId = R.dimen.bar_height,
                defaultValue = getResources().getDimensionPixelSize(attrResId);
        return defaultValue;
    }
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
        searchEditText.setOnEditorActionListener(new EditorActionListener(this, (byte)1));
        searchEditText.addTextChangedListener(new MultiTextWatcher(this, (byte)2));
        searchEditText.setOnFocusChangeListener(new FocusChangeListener(this, (byte)2));
        suggestionAdapter = new SearchSuggestionAdapter(context, this);
        suggestionList.setAdapter(suggestionAdapter);

        SerialExecutor serialExecutor = AppCompatDelegateRegistry.serialExecutor;
        int defaultStyleAttr = ConstantsHolder.defaultStyleAttr;

        TypedArray a = context.obtainStyledAttributes(attrs, SearchViewStyleable.ATTRS, 0, 0);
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

        SearchSuggestionAdapter adapter;
        if (a.hasValue(5)) {
            adapter = this.suggestionAdapter;
            if (adapter != null) {
                adapter.historyIcon = a.getResourceId(5, R.drawable.ic_history_white);
            }
        }

        if (a.hasValue(12)) {
            adapter = this.suggestionAdapter;
            if (adapter != null) {
                adapter.searchIcon = a.getResourceId(12, R.drawable.ic_action_search_white);
            }
        }

        if (a.hasValue(6)) {
            adapter = this.suggestionAdapter;
            if (adapter != null) {
                adapter.textColor = a.getColor(6, context.getColor(R.color.white));
            }
        }

        if (a.hasValue(4)) {
            setInputType(a.getInteger(4, 33));
        }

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

        this.setFitsSystemWindows(a.getBoolean(2, false));
        a.recycle();

        this.setVoiceIconEnabled(Boolean.FALSE);
        this.updateVoiceVisibility(false);
    }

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

    public final void closeSearch() {
        if (searchOpen) {
            searchEditText.setText("");
            suggestionList.setVisibility(GONE);
            this.clearFocus();
            if (shouldAnimate) {
                RevealAnimationListener hideListener = new RevealAnimationListener(searchLayout,
                        (byte)4
                );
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

    public final void submitQuery() {

            CharSequence query = searchEditText.getText();
        LinkedHashMap<String, SearchRequest> savedQueries;
        Object[] keys;
            if (query != null && TextUtils.getTrimmedLength(query) > 0) {
                String mNewQuery =query.toString().trim();
                QueryTextListener listener = queryListener;
                if (listener != null) {
                    SearchFragment search = (SearchFragment)listener;
                    SearchRequest request;
                    String query2;
                    search.lastQuery = "";
                    savedQueries = SearchFragment.savedQueries;
                    if (savedQueries.isEmpty()) {
                        savedQueries.put("",
                            new SearchRequest(AppGlobals.selectedIds,AppGlobals.lastQuery,AppGlobals.resultIds,SearchFragment.savedScrollPosition,
                                    SearchFragment.savedScrollOffset, Arrays.asList(AppGlobals.selectedType,
                                AppGlobals.selectedOrder,
                                AppGlobals.selectedDate,
                                AppGlobals.selectedDuration,
                                AppGlobals.selectedFeature)
                                    ));
                    } else if (!mNewQuery.equalsIgnoreCase(AppGlobals.nextQuery)) {
                        query2 = AppGlobals.nextQuery.trim();
                        if (!query2.isEmpty()) {
                            savedQueries.remove(query2);
                           request = new SearchRequest(
                                   AppGlobals.selectedIds,AppGlobals.lastQuery,AppGlobals.resultIds,SearchFragment.savedScrollPosition,
                                   SearchFragment.savedScrollOffset,Arrays.asList(AppGlobals.selectedType,
                                   AppGlobals.selectedOrder,
                                   AppGlobals.selectedDate,
                                   AppGlobals.selectedDuration,
                                   AppGlobals.selectedFeature)
                           );
                            savedQueries.put(query2, request);
                            if (savedQueries.size() > 50) {
                                keys = savedQueries.keySet().toArray();
                                if (keys.length > 0) {
                                    // The first key is the default "" entry, so the oldest saved query is the second
                                    savedQueries.remove((String) keys[1]);
                                }
                            }
                        }
                    }

                    AppGlobals.nextQuery = mNewQuery;
                    search.activity.runOnUiThread(new StateChangeTask(search, false, (byte)6
                    ));

                    try {
                        search.cancelPendingSearches();

                        try {
                            AppGlobals.resultIds.clear();
                        } catch (ArrayIndexOutOfBoundsException ignored) {
                        }

                        AppGlobals.lastQuery = "";
                        search.reloadp();
                        AppGlobals.isSearching = true;
                        AppGlobals.selectedType = "video,playlist,channel";
                        AppGlobals.selectedOrder =  "relevance";
                        AppGlobals.selectedFeature = "any";
                        AppGlobals.selectedDuration = "any";
                        AppGlobals.selectedDate = "Anytime";

                        search.updateFilterIcon();
                        search.queryRequested = false;
                        search.searchQuery(mNewQuery);
                    } catch (Exception ignored) {
                    }
                }

                if (shouldKeepHistory) {
                    AppGlobals.searchHistory.remove(mNewQuery);
                    if (AppGlobals.searchHistory.size() >= maxHistoryResults) {
                        AppGlobals.searchHistory.remove(AppGlobals.searchHistory.size() - 1);
                    }

                    AppGlobals.searchHistory.add(0, mNewQuery);
                    SharedPreferences.Editor editor = AppGlobals.sharedPrefs.edit();
                    editor.putString(context.getString(R.string.key_search_history),
                            TextUtils.join("\u00ae", AppGlobals.searchHistory));
                    editor.apply();
                }


                closeSearch();
                searchEditText.setText("");
            }
            }
    @Override
    public final void clearFocus() {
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
            this.searchEditText.setSelection(this.searchEditText.length());
        }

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

    public void setSearchBarHeight( int height) {
        this.searchBar.setMinimumHeight(height);
        ViewGroup.LayoutParams layoutParams = searchBar.getLayoutParams();
        layoutParams.height = height;
    }
    public void setSuggestionBackground( int resId) {
        if (resId > 0) {
            this.suggestionList.setBackgroundResource(resId);
        }

    }
    public void setTextColor( int color) {
        this.searchEditText.setTextColor(color);
    }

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

        public void setOnQueryTextListener( QueryTextListener listener) {
            this.queryListener = listener;
        }
        public SearchSuggestionAdapter getAdapter() {
            return this.suggestionAdapter;
        }

}
