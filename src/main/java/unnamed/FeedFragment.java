/*
 * Drives a screen that lists results either for the current region or for a typed query, and keeps
 * a stack of earlier searches that the back path restores. onCreate2 builds the fetch-task holder,
 * layout manager and adapter; onCreateView2 binds the toolbar, search view and list and resolves
 * the region; onStart hooks up the back callback and may start a background task. loadTrends,
 * searchQuery and cancelPendingSearches coordinate through volatile flags and shared AppState
 * fields, and they post UI work to the UI thread as ResultsTask codes. Much of the state is
 * static, here and in AppState, so it outlives any one view.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import frontier.sonostube.R;
import frontier.sonostube.SearchView.MaterialSearchView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedFragment extends BaseFragment2 implements QueryTextListener, Refreshable {
    /**
     * Filled from string-array resources in onCreateView2; regionNames and regionCodes are
     * parallel lists, so one index selects both a name and its code.
     */
    public static List<String>                            regionNames      = null;
    public static List<String>                            regionCodes      = null;
    /**
     * -1 means no scroll position is saved; onResume and restoreSavedQuery reapply the position
     * and its pixel offset only when a position is set.
     */
    public static       int                               savedScrollPosition = -1;
    public static       int                                     savedScrollOffset   =  -1;
    /**
     * Index into regionNames for the toolbar subtitle, resolved from AppState.scope in
     * onCreateView2.
     */
    public static       int                               regionIndex         =   0;
    // Earlier searches, restored one at a time when going back.
    public static final LinkedHashMap<String, SavedSearch> savedQueries     = new LinkedHashMap<>();
    /**
     * One-shot flag that onCreateView2 clears; outside search mode it also posts a reload after
     * the view is attached.
     */
    public static       boolean                           needsReload         = false;
    /**
     * Holds the two VideoFetchTask workers; it is built in onCreate2 and read by the fetch and
     * cancel methods.
     */
    public ActionModeListener searchTasks            = null;
    public PlaylistChangeListener         resultsAdapter      = null;
    public LinearLayoutManager   layoutManager       = null;
    public ProgressBar           progressBar         = null;
    public SwipeRefreshLayout    swipeRefresh        = null;
    public RecyclerView          resultsList         = null;
    /**
     * Wrapper that adds load-more handling around resultsAdapter; it is set up in onCreateView2.
     */
    public ObjectWrapper endlessScroll = null;
    public MaterialSearchView    materialSearchView  = null;
    public View                  toolbarItems        = null;
    public ImageButton           backButton          = null;
    public View                  queryPill           = null;
    public EditText              queryField          = null;
    public ImageButton           deleteButton        = null;
    public View                  toolbarGap          = null;
    public ImageButton           searchButton        = null;
    public ImageButton           filterButton        = null;
    public Button                groupButton         = null;

    /**
     * Set while a region fetch runs; loadTrends will not start another while it is set, and
     * cancelPendingSearches clears it. It is volatile because worker threads and the UI thread
     * both use it.
     */
    public volatile boolean        isLoadingNext   = false;
    /**
     * Same guard as isLoadingNext, but for query fetches started by searchQuery.
     */
    public volatile boolean        isQueryLoading   = false;
    /**
     * Latch so that, while AppState.lastQuery is null, loadTrends posts its fallback UI task only
     * once; resetSearch clears it.
     */
    public volatile boolean        nextRequested    = false;
    /**
     * Same latch as nextRequested, but for searchQuery; onRefresh clears it.
     */
    public volatile boolean        queryRequested   = false;
    public final Swipe2 lifecycleObserver = new Swipe2(this);
    public volatile String         lastQuery        = "";
    /**
     * When true, the loaders skip their first-page UI task (codes 0 and 12). resetSearch(true) and
     * onRefresh set it; resetEmptyPending and restoreSavedQuery clear it.
     */
    public boolean isEmptyPending = false;

    @Override
    public final void onPause() {
        called = true;
        // Closes the search overlay so it is not left open while the fragment is paused.
        this.materialSearchView.closeSearch();
    }

    @Override
    public final void onResume() {
        called = true;
        Checks2.styleWindow(activity.getWindow());
        // Puts the list back at the saved row and pixel offset before the state task runs.
        if (savedScrollPosition != -1) {
            this.layoutManager.h1(savedScrollPosition, savedScrollOffset);
        }
        boolean noQuery = AppState.nextQuery == null;
        // The task is given whether a query is active, as read at this moment.
        activity.runOnUiThread(new StateChangeTask(this, noQuery, (byte) 6));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public final void onStart() {
        androidx.activity.a dispatcher = requireHost();
        ViewOwner owner = viewOwner;
        Swipe2 onBackPressedCallback = this.lifecycleObserver;
        // Without a view owner there is no view lifecycle to bind the callback to, so control
        // falls through to the error at the end.
        if (owner != null) {
            // Bind the back-press callback to the view's lifecycle
            ContentWriteTask registry = dispatcher.i;
            ((CopyOnWriteArrayList) registry.callbacks).add(onBackPressedCallback);

            ((Runnable) registry.refreshTask).run();


            // Makes sure the owner's lifecycle exists before it is read.
            owner.ensureReady();
            androidx.lifecycle.a lifecycle = owner.lifecycle;
            HashMap bindings = (HashMap) registry.bindings;
            // A binding from an earlier onStart may still exist for this same callback; its
            // observer is detached first so the callback never has two observers.
            LifecycleObserverBinding remove = (LifecycleObserverBinding) bindings.remove(onBackPressedCallback);
            if (remove != null) {
                remove.lifecycle.f(remove.observer);
                remove.observer = null;
            }
            // The new binding ties the callback to the current view lifecycle through
            // BackCallbackObserver.
            bindings.put(onBackPressedCallback, new LifecycleObserverBinding(lifecycle, new BackCallbackObserver(registry, onBackPressedCallback)));
                // Visibility 4 is View.INVISIBLE. When the player is hidden, nothing is loading
                // and the offset has reached maxResults, the counter restarts at 0, and the rate
                // dialog is shown if maxItems equals 3.
                if (activity.playerView != null && activity.playerView.getVisibility() == 4
                    && !AppState.loading && AppState.offset >= AppState.maxResults) {
                    AppState.offset = 0;
                    if (AppState.maxItems == 3) {
                        new RateDialog().show(activity.supportManager(), "Rate_Fragment");
                    }
                }

                // AppState.running gates the background task, so a later onStart does not start a
                // second thread while the flag stays set.
                if (!AppState.running) {
                    AppState.running = true;

                    new Thread(new ResultsTask(this, (byte) 14)).start();

                }
                // Returns here so the error below runs only when the view owner is missing.
                return;

        }
        ErrorHelper.illegalState(this, " when getView() is null i.e., before onCreateView() or after onDestroyView()",
                "Can't access the Fragment View's LifecycleOwner for ");
    }

    /**
     * Pops the newest entry of savedQueries and puts its query, filters, scroll position and
     * results back on screen. With nothing saved, it leaves search mode and resets every filter to
     * its default.
     */
    public final void restoreSavedQuery() {
        // Both fetch workers are stopped before the shown state is replaced.
        cancelPendingSearches();

        if (savedQueries.isEmpty()) {
            AppState.isSearching = false;
            AppState.nextQuery = null;
            activity.runOnUiThread(new StateChangeTask(this, true, (byte) 6));
            this.materialSearchView.clearFocus();
            // These five values are exactly the ones updateFilterIcon treats as unfiltered, so the
            // plain icon returns.
            AppState.selectedType = "video,playlist,channel";
            AppState.selectedOrder = "relevance";
            AppState.selectedDate = "Anytime";
            AppState.selectedDuration = "any";
            AppState.selectedFeature = "any";
            this.updateFilterIcon();
            return;
        }

        Object[] keys = savedQueries.keySet().toArray();

        if (keys.length > 0) {
            // LinkedHashMap keeps insertion order, so the last key is the search saved most
            // recently. With keys A, B and C, C is restored and removed, while A and B stay for
            // later back presses.
            AppState.nextQuery = (String) keys[keys.length - 1];
            SavedSearch savedQuery = savedQueries.remove(AppState.nextQuery);

            if (savedQuery != null) {
                // Once the last entry is popped there is nothing further back, so search mode ends
                // here while this page is still put on screen.
                if (savedQueries.isEmpty()) {
                    AppState.isSearching = false;
                    AppState.nextQuery = null;
                    activity.runOnUiThread(new StateChangeTask(this, true, (byte) 6));
                    this.materialSearchView.clearFocus();
                }

                this.queryField.setText(AppState.nextQuery);
                AppState.lastQuery = savedQuery.query;
                savedScrollPosition = savedQuery.scrollPosition;
                savedScrollOffset = savedQuery.scrollOffset;
                List<String> filters = savedQuery.filters;

                // Filters are applied only when all five are stored, in the order type, order,
                // date, duration, feature; any other size leaves the current selections in place.
                if (filters.size() == 5) {
                    AppState.selectedType = filters.get(0);
                    AppState.selectedOrder = filters.get(1);
                    AppState.selectedDate = filters.get(2);
                    AppState.selectedDuration = filters.get(3);
                    AppState.selectedFeature = filters.get(4);
                }

                this.updateFilterIcon();

                // An ArrayIndexOutOfBoundsException from clear is swallowed so the refill below
                // still runs.
                try {
                    AppState.resultIds.clear();
                } catch (ArrayIndexOutOfBoundsException ignored) {}

                AppState.resultIds.addAll(savedQuery.resultIds);
                // The restored page comes with its own results, so no empty first page is pending.
                isEmptyPending = false;
                activity.runOnUiThread(new ResultsAction(this, savedQuery.results, (byte) 1));
                this.progressBar.setVisibility(View.GONE);

                if (savedScrollPosition != -1) {
                    this.layoutManager.h1(savedScrollPosition, savedScrollOffset);
                }

                // An empty result list saved with an empty query means the page was kept before
                // its first answer arrived, so it is fetched again: by query while still
                // searching, or else as a region reload.
                if (savedQuery.results.isEmpty() && "".equals(savedQuery.query)) {
                    ConcurrentHashMap cache = MusicGraph2.cache;
                    Logger3.debug("Search: a page kept before its answer, asked for again");

                    if (AppState.isSearching && AppState.nextQuery != null) {
                        searchQuery(AppState.nextQuery);
                    } else {
                        resetSearch(false);
                    }
                }
            } else {
                this.updateFilterIcon();
            }
        } else {
            this.updateFilterIcon();
        }
    }

    public final void resetEmptyPending() {
        isEmptyPending = false;
        activity.runOnUiThread(new ResultsTask(this, (byte) 13));
    }

    /**
     * Starts the search worker with the region code AppState.scope as its query. If
     * AppState.lastQuery is null, it only posts task 16, and only once; if a fetch is already
     * running, it posts task 17 instead of starting another.
     */
    public final void loadTrends() {
        if (AppState.lastQuery == null) {
            if (!nextRequested) {
                nextRequested = true;
                activity.runOnUiThread(new ResultsTask(this, (byte) 16));
            }
        } else {
            if (isLoadingNext) {
                activity.runOnUiThread(new ResultsTask(this, (byte) 17));
            } else {
                isLoadingNext = true;

                // An empty lastQuery marks the first page, so task 0 is posted unless
                // isEmptyPending is set.
                if (AppState.lastQuery.isEmpty() && !isEmptyPending) {
                    activity.runOnUiThread(new ResultsTask(this, (byte) 0));
                }

                VideoFetchTask task = this.searchTasks.search;

                if (task != null) {
                    task.query = AppState.scope;
                    // A new Thread is made each time because a Java Thread can be started only
                    // once; running is set before start so cancelPendingSearches can see the
                    // worker as active.
                    task.workerThread = new Thread(task);
                    task.running.set(true);
                    task.workerThread.start();
                }
            }
        }
    }

    /**
     * Same flow as loadTrends, but runs the typed query on the trends worker, with queryRequested
     * and isQueryLoading as its latch and guard.
     */
    public final void searchQuery(String query) {
        if (AppState.lastQuery == null) {
            if (!queryRequested) {
                queryRequested = true;
                activity.runOnUiThread(new ResultsTask(this, (byte) 2));
            }
        } else {
            // An empty query, an empty type filter or a fetch already in flight each lead to task
            // 8, and nothing is started.
            if (query.isEmpty() || AppState.selectedType.isEmpty() || isQueryLoading) {
                activity.runOnUiThread(new ResultsTask(this, (byte) 8));
            } else {
                isQueryLoading = true;

                if (AppState.lastQuery.isEmpty() && !isEmptyPending) {
                    activity.runOnUiThread(new ResultsTask(this, (byte) 12));
                }

                VideoFetchTask task = this.searchTasks.trends;

                if (task != null) {
                    task.query = query;
                    task.workerThread = new Thread(task);
                    task.running.set(true);
                    task.workerThread.start();
                }
            }
        }
    }

    /**
     * The title is always the fixed trends string in Nunito-Bold; the subtitle, the region name in
     * onCreateView2, is set in Nunito-Regular or removed when null.
     */
    public final void updateTitle(String subtitle) {
        String title = activity.getString(R.string.sonostube_music_trends);
        ActionBarLike actionBar = activity.supportBar();

        if (actionBar != null) {
            SpannableString spannableTitle = new SpannableString(title);
            // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, and the span covers the whole string.
            spannableTitle.setSpan(new CustomTypefaceSpan(this.hostContext(), "Nunito-Bold.ttf"), 0, spannableTitle.length(), 33);
            actionBar.setTitle(spannableTitle);

            if (subtitle == null) {
                actionBar.setSubtitle(null);
            } else {
                SpannableString spannableSubtitle = new SpannableString(subtitle);
                spannableSubtitle.setSpan(new CustomTypefaceSpan(this.hostContext(), "Nunito-Regular.ttf"), 0, spannableSubtitle.length(), 33);
                actionBar.setSubtitle(spannableSubtitle);
            }
        }
    }

    public final void setToolbarExpanded(boolean expand) {
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT: in search mode the toolbar items fill the
        // width and the home button is hidden; otherwise they wrap their content and the home
        // button shows a globe icon.
        this.toolbarItems.getLayoutParams().width = expand ? -1 : -2;
        this.toolbarItems.requestLayout();
        ActionBarLike actionBar = activity.supportBar();

        if (actionBar != null) {
            actionBar.setShowHomeAsUp(!expand);

            if (!expand) {
                Drawable ic_pl_globe = Checks.loadDrawable(activity, R.drawable.ic_pl_globe);

                if (ic_pl_globe != null) {
                    // mutate gives this drawable its own state, so the tint does not reach other
                    // users of the same resource.
                    ic_pl_globe = ic_pl_globe.mutate();
                    ic_pl_globe.setTint(CommonUtil.titleIconColor());
                }

                actionBar.setHomeIcon(ic_pl_globe);
            }
        }
    }

    /**
     * Restarts the region list from its first page. With updateList true, the set flag makes
     * loadTrends skip its first-page task; with false, resetEmptyPending posts task 13 right away.
     */
    public final void resetSearch(boolean updateList) {
        cancelPendingSearches();

        try {
            AppState.resultIds.clear();
        } catch (ArrayIndexOutOfBoundsException ignored) {}

        AppState.lastQuery = "";

        if (updateList) {
            isEmptyPending = true;
        } else {
            resetEmptyPending();
        }

        // Cleared so the null-lastQuery path in loadTrends can post its task again.
        nextRequested = false;
        loadTrends();
    }

    /**
     * Each worker is stopped only while its running flag is set; stopping clears the flag and
     * interrupts its thread.
     */
    public final void cancelPendingSearches() {
        activity.runOnUiThread(new ResultsTask(this, (byte) 15));
        VideoFetchTask searchTask = this.searchTasks.search;

        if (searchTask != null && searchTask.running.get()) {
            searchTasks.search.running.set(false);
            searchTasks.search.workerThread.interrupt();
        }

        VideoFetchTask trendsTask = this.searchTasks.trends;

        if (trendsTask != null && trendsTask.running.get()) {
            searchTasks.trends.running.set(false);
            searchTasks.trends.workerThread.interrupt();
        }

        // Both guards are reset so the next loadTrends or searchQuery can start at once.
        isLoadingNext = false;
        isQueryLoading = false;
    }

    public final void updateFilterIcon() {
        if (this.filterButton != null) {
            // The date is compared ignoring case and the other filters exactly; any difference
            // from the defaults switches to the highlighted icon.
            boolean isDefaultFilters = AppState.selectedType.equals("video,playlist,channel") && AppState.selectedOrder.equals("relevance") && AppState.selectedDate.equalsIgnoreCase("Anytime") && AppState.selectedDuration.equals("any") && AppState.selectedFeature.equals("any");
            this.filterButton.setImageResource(isDefaultFilters ? R.drawable.ic_pl_filter : R.drawable.ic_pl_filter_on);
        }
    }

    @Override
    public final void onRefresh() {
        if (AppState.isSearching) {
            if (AppState.nextQuery != null) {
                cancelPendingSearches();

                try {
                    AppState.resultIds.clear();
                } catch (ArrayIndexOutOfBoundsException ignored) {}

                AppState.lastQuery = "";
                // Set before searchQuery so the loader does not post its first-page task.
                isEmptyPending = true;
                queryRequested = false;
                searchQuery(AppState.nextQuery);
            } else {
                this.swipeRefresh.setRefreshing(false);
            }
        } else {
            resetSearch(true);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        called = true;
    }


    @Override
    public final void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        ActionModeListener tasks = new ActionModeListener();
        tasks.owner = this;
        tasks.helper = new TaskHelper(tasks);
        // Type 1 fills the search slot, which loadTrends starts; type 0 fills the trends slot,
        // which searchQuery starts.
        tasks.search = new VideoFetchTask(tasks, (byte) 1);
        tasks.trends = new VideoFetchTask(tasks, (byte) 0);
        this.searchTasks = tasks;
        // Results posted under the key filter_changed are delivered to a RegionSelectListener.
        this.parentManager().setResultListener("filter_changed", this, new RegionSelectListener(this));

        this.layoutManager = new LinearLayoutManager(activity);
        this.resultsAdapter = new PlaylistChangeListener(this.activity);
    }

    @Override
    public final View onCreateView2(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        Checks2.styleRoot(rootView);

        Toolbar toolbar = rootView.findViewById(R.id.search_toolbar);
        this.activity.setToolbar(toolbar);

        ActionBarLike actionBar = this.activity.supportBar();
        if (actionBar != null) {
            actionBar.setHomeEnabled(true);
            actionBar.setShowHomeAsUp(true);
        }

        this.materialSearchView = rootView.findViewById(R.id.search_view);
        this.toolbarItems = rootView.findViewById(R.id.toolbar_items);
        this.backButton = rootView.findViewById(R.id.toolbar_back);
        this.queryPill = rootView.findViewById(R.id.toolbar_query_pill);
        this.queryField = rootView.findViewById(R.id.toolbar_query);
        this.deleteButton = rootView.findViewById(R.id.toolbar_delete);
        this.toolbarGap = rootView.findViewById(R.id.toolbar_gap);
        this.searchButton = rootView.findViewById(R.id.toolbar_search);
        this.filterButton = rootView.findViewById(R.id.toolbar_filter);
        this.swipeRefresh = rootView.findViewById(R.id.swipe);

        // Both arrays must match in length and order, because one index reads both lists.
        regionCodes = Arrays.asList(this.resources().getStringArray(R.array.region_code_array));
        regionNames = Arrays.asList(this.resources().getStringArray(R.array.region_name_array));
        regionIndex = regionCodes.indexOf(AppState.scope);

        // If the scope is not a known code, it falls back to AppState.selectedId and then to index
        // 0, and the chosen code is written back to AppState.scope. For example, with neither
        // value in the list, the first code becomes the scope.
        if (regionIndex < 0) {
            int selectedIdIndex = regionCodes.indexOf(AppState.selectedId);
            regionIndex = selectedIdIndex;
            if (selectedIdIndex < 0) {
                regionIndex = 0;
                selectedIdIndex = 0;
            }

            AppState.scope = regionCodes.get(selectedIdIndex);
        }

        this.updateTitle(regionNames.get(regionIndex));

        // The toolbar width and home button follow whether search mode was already active.
        this.setToolbarExpanded(AppState.isSearching);

        this.materialSearchView.setOnQueryTextListener(this);
        this.swipeRefresh.setOnRefreshListener(this);
        CommonUtil.styleRefresh(this.swipeRefresh);

        this.queryPill.setBackgroundTintList(ColorStateList.valueOf(CommonUtil.fieldColor()));

        this.queryField.setTypeface(AppState.italicFont);

        Drawable searchIcon = Checks.loadDrawable(this.activity, R.drawable.ic_search);

        if (searchIcon != null) {
            // Converts 20 dp to pixels; at a density of 2.0 the icon is 40 by 40 pixels.
            int iconSize = Math.round(this.resources().getDisplayMetrics().density * 20.0F);
            Drawable drawable = searchIcon.mutate();
            drawable.setTint(CommonUtil.hintColor());
            drawable.setBounds(0, 0, iconSize, iconSize);
            this.queryField.setCompoundDrawablesRelative(drawable, null, null, null);
        }

        // The toolbar starts in its collapsed form, with the search button as the only visible
        // control.
        this.backButton.setVisibility(View.GONE);
        this.queryPill.setVisibility(View.GONE);
        this.queryField.setVisibility(View.GONE);
        this.deleteButton.setVisibility(View.GONE);
        this.toolbarGap.setVisibility(View.GONE);
        this.searchButton.setVisibility(View.VISIBLE);
        this.filterButton.setVisibility(View.GONE);

        MaterialSearchView.setMaxHistoryResults(50);

        int bgColor = AppState.darkTheme ? -15790321 : 0xFFFFFFFF;
        int pillColor = CommonUtil.fieldColor();
        int titleColor = CommonUtil.textColor();
        int suggestionColor = AppState.darkTheme ? -1776412 : -14540254;
        int iconColor = CommonUtil.hintColor();
        MaterialSearchView searchView = this.materialSearchView;
        ColorStateList iconTint = ColorStateList.valueOf(iconColor);

        searchView.transparentView.setBackgroundColor(bgColor);
        searchView.searchBar.setBackgroundColor(bgColor);
        searchView.suggestionList.setBackgroundColor(bgColor);
        searchView.searchLayout.findViewById(R.id.search_field).setBackgroundTintList(ColorStateList.valueOf(pillColor));
        ((ImageView) searchView.searchLayout.findViewById(R.id.search_icon)).setImageTintList(iconTint);
        searchView.voiceButton.setImageTintList(iconTint);
        searchView.clearButton.setImageTintList(ColorStateList.valueOf(titleColor));
        ((TextView) searchView.backButton).setTextColor(titleColor);
        ((TextView) searchView.backButton).setTypeface(AppState.boldFont);
        searchView.searchEditText.setTypeface(AppState.italicFont);
        searchView.searchEditText.setTextColor(titleColor);
        searchView.searchEditText.setHintTextColor(iconColor);

        SearchSuggestionAdapter suggestionAdapter = searchView.suggestionAdapter;

        if (suggestionAdapter != null) {
            suggestionAdapter.textColor = suggestionColor;
            suggestionAdapter.iconTint = ColorStateList.valueOf(iconColor);
            suggestionAdapter.notifyDataSetChanged();
        }

        this.materialSearchView.setShouldKeepHistory(true);
        this.materialSearchView.setShouldAnimate(true);
        this.materialSearchView.setCloseOnTintClick(true);
        this.materialSearchView.setInputType(33);

        this.backButton.setOnClickListener(new ClickDispatcher(this, (byte) 0));
        this.queryField.setOnClickListener(new ClickDispatcher(this, (byte) 1));
        this.deleteButton.setOnClickListener(new ClickDispatcher(this, (byte) 2));
        this.searchButton.setOnClickListener(new ClickDispatcher(this, (byte) 3));

        this.updateFilterIcon();

        this.filterButton.setOnClickListener(new ClickDispatcher(this, (byte) 4));

        LinearLayout groupButtonContainer = rootView.findViewById(R.id.sonos_group);
        this.groupButton = rootView.findViewById(R.id.sonos_group_button);
        this.groupButton.setTypeface(AppState.regularFont);
        this.activity.runOnUiThread(new ResultsTask(this, (byte) 4));
        this.progressBar = rootView.findViewById(R.id.search_load);
        this.resultsList = rootView.findViewById(R.id.search_list);
        this.resultsList.setHasFixedSize(false);
        this.resultsList.setLayoutManager(this.layoutManager);
        this.resultsList.setAdapter(this.resultsAdapter);

        Toolbar searchToolbar = rootView.findViewById(R.id.search_toolbar);
        CommonUtil.applyInsets(resultsList, searchToolbar, groupButtonContainer);

        TranslateItemAnimator itemAnimator = (TranslateItemAnimator) this.resultsList.getItemAnimator();

        if (itemAnimator != null) {
            itemAnimator.hasPendingChanges = false;
        }

        this.resultsList.n();

        this.resultsList.setOnFlingListener(new GroupFlingListener(groupButtonContainer));
        InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService("input_method");
        this.resultsList.setOnTouchListener(new TouchListener2(inputMethodManager, (byte) 6));
        this.resultsList.j(new ScrollListener2(this, (byte) 4));
        this.endlessScroll = ObjectWrapper.wrap(this.resultsAdapter);
        // The load-more wrapper starts with its visible state off.
        this.endlessScroll.setVisibleState(false);


        ObjectWrapper endlessScroll2 = this.endlessScroll;
        RegionSelectListener loadMoreListener = new RegionSelectListener(this);

        LoadMoreAdapterWrapper loadMoreAdapterWrapper = (LoadMoreAdapterWrapper) endlessScroll2.target;
        // The listener is set on the wrapped adapter before the wrapper is attached to the list.
        loadMoreAdapterWrapper.loadMoreListener = loadMoreListener;
        endlessScroll2.attachAdapter(resultsList);

        // The reload is posted to the root view so it runs from the UI message queue once the view
        // is set up; in search mode it is skipped so the query results stay.
        if (needsReload) {
            needsReload = false;

            if (!AppState.isSearching) {
                rootView.post(new ResultsTask(this, (byte) 3));
            }
        }

        return rootView;
    }


    @Override
    public final void onDestroyView2() {
        called = true;
    }
}
