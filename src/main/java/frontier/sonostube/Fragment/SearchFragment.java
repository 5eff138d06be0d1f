/*
 * Drives the main browse-and-search screen: a list of YouTube media showing either trending or
 * genre videos for a chosen region, or the results of a typed or spoken query, plus a drawer for
 * region and genre and a Sonos group button. Each fetch method checks the shared paging state in
 * Utils (pageToken, searchList, mediaIdSet) and this class's fetching flags, then starts a
 * SearchFragmentUtility thread. The public methods addSearchList, setLoadMoreEnabled and the
 * stop*Loading methods are the entry points for delivering pages and ending a fetch. Paging starts
 * from scrolling near the end, from reaching the bottom, or from the load-more footer. Each new
 * query snapshots the current list into queryPageMap, so the home button can step back through
 * earlier queries to the starting browse list.
 */
package frontier.sonostube.Fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import frontier.sonostube.Fragment.Utility.SearchFragmentUtility;
import frontier.sonostube.LoadMoreWrapper.LoadMoreWrapper;
import frontier.sonostube.Media.QueryPage;
import frontier.sonostube.Media.SearchAdapter;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Model.RegionSpinnerAdapter;
import frontier.sonostube.Model.TypefaceSpan;
import frontier.sonostube.Model.VersionCodeFetcher;
import frontier.sonostube.Program;
import frontier.sonostube.R;
import frontier.sonostube.SearchView.MaterialSearchView;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchFragment extends BaseFragment implements MaterialSearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemSelectedListener, NavigationView.OnNavigationItemSelectedListener {
    
    /**
     * Takes no arguments; everything the screen shows comes from static state in Utils and in this
     * class, not from fragment arguments.
     */
    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }
    
    /**
     * Created in onCreate with the host activity and this fragment. It runs the suggestion, trend,
     * genre and search threads that the fetch and stop methods below start and stop.
     */
    private SearchFragmentUtility searchFragmentUtility = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        searchFragmentUtility = new SearchFragmentUtility(activity, this);
        
        // The layout manager and adapter are built once per fragment instance and reattached each
        // time onCreateView builds a new view, so they outlive any single RecyclerView.
        itemListLayoutManager = new LinearLayoutManager(activity);
        searchAdapter = new SearchAdapter(activity);
    }
    
    private LinearLayoutManager itemListLayoutManager = null;

    private SearchAdapter searchAdapter = null;
    private ProgressBar loadingIndicator = null;
    private SwipeRefreshLayout swipe = null;
    private RecyclerView rvSearch = null;
    /**
     * Wraps searchAdapter to add a load-more footer. It starts disabled and is enabled only when a
     * next page token is known.
     */
    private LoadMoreWrapper mWrapper = null;
    
    private ActionBarDrawerToggle actionBarDrawerToggle = null;
    private DrawerLayout drawerLayout = null;
    private Spinner regionSpinner = null;
    private ImageView ivFlag = null;
    
    /**
     * Overlay search box with history and suggestions; the toolbar query text, delete and search
     * buttons only open it.
     */
    private MaterialSearchView searchView = null;
    private EditText etQuery = null;
    private ImageButton ibDelete = null;
    private View vGap = null;
    private ImageButton ibSearch = null;
    private ImageButton ibFilter = null;
    
    /**
     * Shows the current Sonos speaker or group; updateControllerButton looks it up again if it is
     * still null.
     */
    private Button bnControllerTitle = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the toolbar, drawer, search controls and list, and wires every listener. Browse
        // mode and query mode share these views and are switched by backToOrigin.
        final View v = inflater.inflate(R.layout.fragment_search, container, false);
        
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        
        Toolbar mToolbar = v.findViewById(R.id.search_toolbar);
        // setHasOptionsMenu makes onCreateOptionsMenu run so the cast item gets added. The toolbar
        // then becomes the activity's action bar for this screen.
        setHasOptionsMenu(true);
        activity.setSupportActionBar(mToolbar);
        
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            // Home-as-up shows the drawer indicator in browse mode and acts as back through
            // earlier queries in query mode (see onOptionsItemSelected).
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        searchView = v.findViewById(R.id.search_view);
        
        etQuery = v.findViewById(R.id.toolbar_query);
        ibDelete = v.findViewById(R.id.toolbar_delete);
        vGap = v.findViewById(R.id.toolbar_gap);
        ibSearch = v.findViewById(R.id.toolbar_search);
        ibFilter = v.findViewById(R.id.toolbar_filter);

        swipe = v.findViewById(R.id.swipe);

        NavigationView navigationView = v.findViewById(R.id.navigation_view);
        drawerLayout = v.findViewById(R.id.drawer);
        // The toggle subclass records whether the drawer is open. onItemSelected reads
        // drawerOpened, so spinner selections made while the drawer is closed, such as the
        // programmatic one below, do not reload the list.
        actionBarDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.open, R.string.close) {
            
            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpened = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpened = false;
            }
            
        };
        navigationView.setNavigationItemSelectedListener(this);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        // syncState draws the indicator to match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();
        
        // The region spinner and flag live in the first header view of the navigation drawer.
        View drawerHeader = navigationView.getHeaderView(0);
        regionSpinner = drawerHeader.findViewById(R.id.region_spinner);
        ivFlag = drawerHeader.findViewById(R.id.region_flag);
        RegionSpinnerAdapter spinnerAdapter = new RegionSpinnerAdapter(activity, android.R.layout.simple_spinner_item, Arrays.asList(getResources().getStringArray(R.array.region_name_array)));
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regionSpinner.setAdapter(spinnerAdapter);
        regionSpinner.setOnItemSelectedListener(this);
        // Code and name arrays are parallel: the same position gives a region's code and its
        // display name, so regionPos indexes both.
        regionCodes = Arrays.asList(getResources().getStringArray(R.array.region_code_array));
        regionNames = Arrays.asList(getResources().getStringArray(R.array.region_name_array));
        // If the saved region code is not in the list, indexOf gives -1 and the screen falls back
        // to position 0 with code "global".
        regionPos = regionCodes.indexOf(Utils.selRegionCode);
        if (regionPos < 0) {
            regionPos = 0;
            Utils.selRegionCode = "global";
        }
        // Posted so the selection is applied after the spinner is attached, without animation.
        // onItemSelected acts on it only while drawerOpened is true and the code differs from
        // Utils.selRegionCode.
        regionSpinner.post(() -> regionSpinner.setSelection(regionPos, false));
        setToolbarTitle(regionNames.get(regionPos));
        // "global" uses a bundled icon; any other code loads a mipmap named region_ plus the code
        // through an android.resource URI, e.g. code xx loads region_xx.
        if (Utils.selRegionCode.equals("global"))
            ivFlag.setImageResource(R.mipmap.global);
        else
            ivFlag.setImageURI(Uri.parse("android.resource://frontier.sonostube/mipmap/region_" + Utils.selRegionCode));
        
        // Positions 0 to 8 must exist in the navigation menu, each with an action view holding
        // music_icon and music_title, as setNaviMenuItem reads them.
        Menu menu = navigationView.getMenu();
        setNaviMenuItem(menu, 0, R.mipmap.music_trends, R.string.sonostube_music_trends);
        setNaviMenuItem(menu, 1, R.mipmap.pop_music, R.string.sonostube_pop_music);
        setNaviMenuItem(menu, 2, R.mipmap.country_music, R.string.sonostube_country_music);
        setNaviMenuItem(menu, 3, R.mipmap.rock_music, R.string.sonostube_rock_music);
        setNaviMenuItem(menu, 4, R.mipmap.jazz_music, R.string.sonostube_jazz_music);
        setNaviMenuItem(menu, 5, R.mipmap.hip_hop_music, R.string.sonostube_hip_hop_music);
        setNaviMenuItem(menu, 6, R.mipmap.classical_music, R.string.sonostube_classical_music);
        setNaviMenuItem(menu, 7, R.mipmap.blues_music, R.string.sonostube_blues_music);
        setNaviMenuItem(menu, 8, R.mipmap.electronic_music, R.string.sonostube_electronic_music);
        
        searchView.setOnQueryTextListener(this);

        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);
        
        // Start in browse mode with only the search button visible; onResume then calls
        // backToOrigin to match Utils.searchQ.
        etQuery.setVisibility(View.GONE);
        ibDelete.setVisibility(View.GONE);
        vGap.setVisibility(View.GONE);
        ibSearch.setVisibility(View.VISIBLE);
        ibFilter.setVisibility(View.GONE);
        
        // History is capped at 50 entries and kept between openings; tapping the dimmed tint
        // closes the overlay.
        MaterialSearchView.setMaxHistoryResults(50);
        searchView.adjustTintAlpha(0.8f);
        searchView.setShouldKeepHistory(true);
        searchView.setShouldAnimate(true);
        searchView.setCloseOnTintClick(true);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Tapping the shown query reopens the overlay prefilled with it for editing, while delete
        // and search open it empty; none of the three submits.
        etQuery.setOnClickListener(view -> {
            searchView.openSearch();
            searchView.setQuery(Utils.searchQ, false);
        });
        ibDelete.setOnClickListener(view -> {
            searchView.openSearch();
            searchView.setQuery("", false);
        });
        ibSearch.setOnClickListener(view -> {
            searchView.openSearch();
            searchView.setQuery("", false);
        });
        
        // The filter icon marks whether any of the five filters differs from its default. The same
        // default test appears in onOptionsItemSelected and onActivityResult, and
        // onQueryTextSubmit resets the filters to these values.
        if (Utils.selType.equals("video,playlist,channel") && Utils.selSort.equals("relevance") && Utils.selUpload.equalsIgnoreCase("Anytime") && Utils.selDuration.equals("any") && Utils.selQuality.equals("any"))
            ibFilter.setImageResource(R.mipmap.filter);
        else
            ibFilter.setImageResource(R.mipmap.filter_changed);
        // Request code 1 on the target fragment routes the dialog's result to onActivityResult
        // case 1, which reruns the current query.
        ibFilter.setOnClickListener(view -> {
            FilterFragment filterFragment = FilterFragment.newInstance();
            filterFragment.setTargetFragment(SearchFragment.this, 1);
            FragmentManager fm = getFragmentManager();
            if (fm != null)
                filterFragment.show(fm, "Filter_Fragment");
        });
        
        final LinearLayout lSonosGroup = v.findViewById(R.id.sonos_group);
        bnControllerTitle = v.findViewById(R.id.sonos_group_button);
        bnControllerTitle.setTypeface(Utils.boldPanton);
        // The Sonos button passes its click view to the activity's showSonosGroup.
        bnControllerTitle.setOnClickListener(activity::showSonosGroup);
        updateControllerButton();
        
        loadingIndicator = v.findViewById(R.id.search_load);
        rvSearch = v.findViewById(R.id.search_list);
        rvSearch.setHasFixedSize(false);
        rvSearch.setLayoutManager(itemListLayoutManager);
        rvSearch.setAdapter(searchAdapter);
        // Change animations are off so rows redrawn by updateData are not cross-faded. The null
        // check is needed because getItemAnimator can return null.
        SimpleItemAnimator animator = (SimpleItemAnimator) rvSearch.getItemAnimator();
        if (animator != null)
            animator.setSupportsChangeAnimations(false);
        // Removes any earlier scroll listeners so only the one added below runs on this list.
        rvSearch.clearOnScrollListeners();
        // A fast fling toward later items (velocityY over 100) fades the Sonos bar out and slides
        // it up by its own height, then sets it GONE; a fast fling the other way (below -100)
        // fades it back in. The alpha checks skip starting an animation whose target is already
        // reached. Returning false lets RecyclerView still perform the fling.
        rvSearch.setOnFlingListener(new RecyclerView.OnFlingListener() {
            
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                if (velocityY > 100) {
                    if (lSonosGroup.getAlpha() != 0) {
                        lSonosGroup.animate().alpha(0).setDuration(300).translationY(-lSonosGroup.getHeight()).setListener(new AnimatorListenerAdapter() {
                            
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                
                                lSonosGroup.setVisibility(View.GONE);
                            }
                            
                        });
                    }
                } else if (velocityY < -100) {
                    if (lSonosGroup.getAlpha() != 1) {
                        lSonosGroup.animate().alpha(1).setDuration(300).translationY(0).setListener(new AnimatorListenerAdapter() {
                            
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                
                                lSonosGroup.setVisibility(View.VISIBLE);
                            }
                            
                        });
                    }
                }
                return false;
            }
            
        });
        
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any touch on the list hides the soft keyboard; returning false leaves the touch to
        // scrolling and item clicks.
        rvSearch.setOnTouchListener((view, event) -> {
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return false;
        });
        rvSearch.addOnScrollListener(new RecyclerView.OnScrollListener() {
            
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                // index and top are static and record the first visible item and its pixel offset,
                // which onResume and the query snapshots use to restore the scroll position.
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View firstView = recyclerView.getChildAt(0);
                top = (firstView == null) ? 0 : (firstView.getTop() - recyclerView.getPaddingTop());
                
                // Only downward scrolls can trigger paging. The branches mirror loadAgain: a
                // non-empty pageToken fetches the next page from the current source, a null
                // pageToken shows a single "no more" toast guarded by the fetchedAll flag, and an
                // empty token starts nothing here.
                if (dy > 0) {
                    // Example of the threshold below: with 20 items it is 16, and 5 visible rows
                    // starting at position 11 give 16, which triggers the paging check.
                    int visibleItemCount = itemListLayoutManager.getChildCount();
                    int totalItemCount = itemListLayoutManager.getItemCount();
                    int pastVisiblesItems = itemListLayoutManager.findFirstVisibleItemPosition();
                    // start loading the next page once 80% of the list has been scrolled past
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount * 0.8) {
                        // The load-more footer is enabled whenever pageToken is not null, posted
                        // to the UI thread.
                        if (Utils.pageToken != null)
                            activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(true));
                        if (Utils.userQueried) {
                            if (Utils.searchQ != null && !fetchingQueryResults) {
                                if (Utils.pageToken != null && !Utils.pageToken.equals(""))
                                    searchYouTubeQuery(Utils.searchQ);
                                else if (Utils.pageToken == null && !fetchedAllQueryResults) {
                                    fetchedAllQueryResults = true;
                                    activity.runOnUiThread(() -> {
                                        activity.showToast(R.string.sonostube_no_more_results);
                                        swipe.setRefreshing(false);
                                    });
                                }
                            }
                        } else if (Utils.selTopicId.equals("trend")) {
                            if (!fetchingTrendVideos) {
                                if (Utils.pageToken != null && !Utils.pageToken.equals(""))
                                    fetchYouTubeTrends();
                                else if (Utils.pageToken == null && !fetchedAllTrendVideos) {
                                    fetchedAllTrendVideos = true;
                                    activity.runOnUiThread(() -> {
                                        activity.showToast(R.string.sonostube_no_more_videos);
                                        swipe.setRefreshing(false);
                                    });
                                }
                            }
                        } else if (!fetchingGenreVideos) {
                            if (Utils.pageToken != null && !Utils.pageToken.equals(""))
                                fetchYouTubeGenres();
                            else if (Utils.pageToken == null && !fetchedAllGenreVideos) {
                                fetchedAllGenreVideos = true;
                                activity.runOnUiThread(() -> {
                                    activity.showToast(R.string.sonostube_no_more_videos);
                                    swipe.setRefreshing(false);
                                });
                            }
                        }
                    }
                }
            }
            
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                
                // Each change of scroll state, including coming to rest, rechecks whether the list
                // sits at its bottom.
                loadAgain();
            }
            
        });
        // The wrapper starts disabled. Its listener runs when the footer is reached and picks the
        // source in the same order as the scroll listener: query, then trends, then genre.
        mWrapper = LoadMoreWrapper.with(searchAdapter);
        mWrapper.setLoadMoreEnabled(false);
        mWrapper.setListener(wrapper -> {
            if (wrapper.getLoadMoreEnabled()) {
                if (Utils.userQueried) {
                    if (Utils.searchQ != null)
                        searchYouTubeQuery(Utils.searchQ);
                } else if (Utils.selTopicId.equals("trend"))
                    fetchYouTubeTrends();
                else
                    fetchYouTubeGenres();
            }
        }).into(rvSearch);
        
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The rating prompt is considered only when the player layout exists and is INVISIBLE, no
        // review was given and canReview reached canReviewMax. The counter is reset even when the
        // rate method is not Push, in which case no dialog is shown this time.
        if (activity.lPlayer != null)
            if (activity.lPlayer.getVisibility() == View.INVISIBLE && !Utils.reviewed && Utils.canReview >= Utils.canReviewMax) {
                Utils.canReview = 0;
                if (Utils.rateMethod == Utils.RateMethod.Push)
                    RateFragment.newInstance().show(activity.getSupportFragmentManager(), "Rate_Fragment");
            }

        // Utils.initialized is set before the thread starts, so another onViewCreated during
        // startup skips this block instead of starting a second copy.
        if (!Utils.initialized) {
            Utils.initialized = true;
            // This runs on a worker thread. Every UI change inside it is posted with
            // runOnUiThread. A JSONException skips all remaining startup steps and lets the next
            // view creation run them again.
            new Thread(() -> {
                try {
                    Program.readConfig(activity);
                    
                    new VersionCodeFetcher(activity).execute();
                    // A non-empty notice is shown in a dialog that only its close button
                    // dismisses, since autoDismiss and cancelable are off. Colours follow
                    // Utils.darkMode: white title on black in dark mode, black on white otherwise,
                    // with grey body text.
                    if (!Utils.currentNotice.equals("")) {
                        final int titleColor = Utils.darkMode ? 0xFFFFFFFF : 0xFF000000;
                        final int backgroundColor = Utils.darkMode ? 0xFF000000 : 0xFFFFFFFF;
                        final int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                        activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                                .titleColor(titleColor)
                                .backgroundColor(backgroundColor)
                                .contentColor(contentColor)
                                .title(R.string.app_name)
                                .content(Utils.currentNotice)
                                .negativeText(R.string.sonostube_close)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onNegative((dialog, which) -> dialog.dismiss())
                                .negativeColorRes(R.color.red)
                                .show());
                    }
                    
                    // Resets paging to a first-page fetch: empty mediaIdSet, empty token, empty
                    // list, no saved queries and browse mode. An ArrayIndexOutOfBoundsException
                    // from clearing is swallowed and the reset goes on.
                    try {
                        Utils.mediaIdSet.clear();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        
                    }
                    Utils.pageToken = "";
                    clearSearchList();
                    try {
                        queryPageMap.clear();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        
                    }
                    Utils.userQueried = false;
                    Utils.searchQ = null;
                    // The selected topic picks trends or genre; its fetchedAll flag is cleared so
                    // the end-of-list toast can show again.
                    if (Utils.selTopicId.equals("trend")) {
                        fetchedAllTrendVideos = false;
                        fetchYouTubeTrends();
                    } else {
                        fetchedAllGenreVideos = false;
                        fetchYouTubeGenres();
                    }
                    // Before API 23 storage permission is granted at install time, so the saved
                    // playlists and subscriptions load. Otherwise they load only if
                    // WRITE_EXTERNAL_STORAGE is already granted, and their flags keep their
                    // earlier values.
                    if (Build.VERSION.SDK_INT < 23 || activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Utils.bLoadedSonosTubePlaylists = Utils.loadSonosTubePlaylists(activity);
                        Utils.bLoadedFavoritePlaylists = Utils.loadFavoritePlaylists(activity);
                        Utils.bLoadedSonosTubeSubscriptions = Utils.loadSonosTubeSubscriptions(activity);
                    }
                    activity.helperUtility.startSharedYouTube();
                } catch (JSONException e) {
                    Utils.initialized = false;
                }
            }).start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the overlay so it is not left open when the user returns to this screen.
        searchView.closeSearch();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // index stays -1 until the list is first scrolled; otherwise the saved first item and
        // offset are restored.
        if (index != -1)
            itemListLayoutManager.scrollToPositionWithOffset(index, top);

        // A null searchQ means browse mode; otherwise the toolbar shows the query box and the
        // drawer is locked closed.
        if (Utils.searchQ == null)
            backToOrigin(true);
        else
            backToOrigin(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
        inflater.inflate(R.menu.search_menu, menu);
        
        // castUtility may be null, and the cast menu item is wired only when it exists.
        if (activity.castUtility != null) {
            MenuItem mediaRouteMenuItem = menu.findItem(R.id.action_cast);
            activity.castUtility.setCastMenu(mediaRouteMenuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button only in browse mode. During a query its
        // indicator is disabled and home steps back through queryPageMap instead.
        if (!Utils.userQueried)
            if (actionBarDrawerToggle.onOptionsItemSelected(item))
                return true;
        
        if (item.getItemId() == android.R.id.home) {
            stopSearch();
            
            // With no saved pages, home returns straight to browse mode and resets the filter
            // icon.
            if (queryPageMap.isEmpty()) {
                Utils.userQueried = false;
                Utils.searchQ = null;
                backToOrigin(true);
                searchView.clearFocus();
                ibFilter.setImageResource(R.mipmap.filter);
            } else
                do {
                    Set<String> querySet = queryPageMap.keySet();
                    Object[] keyObjects = querySet.toArray();
                    if (keyObjects.length > 0) {
                        Utils.searchQ = (String) keyObjects[keyObjects.length - 1];
                        QueryPage queryPage = queryPageMap.remove(Utils.searchQ);
                        if (queryPage != null) {
                            // Popping the last entry means the restored page is the browse list,
                            // so the mode switches back before its data is put in place.
                            if (queryPageMap.isEmpty()) {
                                Utils.userQueried = false;
                                Utils.searchQ = null;
                                backToOrigin(true);
                                searchView.clearFocus();
                            }
                            etQuery.setText(Utils.searchQ);

                            Utils.pageToken = queryPage.pageToken;
                            index = queryPage.scrollIndex;
                            top = queryPage.scrollTop;
                            List<String> searchFilter = queryPage.filters;
                            // Filters are restored only from a five-item list, in the order type,
                            // sort, upload, duration, quality used when the snapshot was made.
                            if (searchFilter.size() == 5) {
                                Utils.selType = searchFilter.get(0);
                                Utils.selSort = searchFilter.get(1);
                                Utils.selUpload = searchFilter.get(2);
                                Utils.selDuration = searchFilter.get(3);
                                Utils.selQuality = searchFilter.get(4);
                            }
                            if (Utils.selType.equals("video,playlist,channel") && Utils.selSort.equals("relevance") && Utils.selUpload.equalsIgnoreCase("Anytime") && Utils.selDuration.equals("any") && Utils.selQuality.equals("any"))
                                ibFilter.setImageResource(R.mipmap.filter);
                            else
                                ibFilter.setImageResource(R.mipmap.filter_changed);

                            try {
                                Utils.mediaIdSet.clear();
                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                            // mediaIdSet and the list are replaced by the snapshot's contents; the
                            // list swap is posted to the UI thread.
                            Utils.mediaIdSet.addAll(queryPage.mediaIdSet);
                            clearAddSearchList(queryPage.ytMediaList);

                            loadingIndicator.setVisibility(View.GONE);

                            if (index != -1)
                                itemListLayoutManager.scrollToPositionWithOffset(index, top);
                        } else
                            ibFilter.setImageResource(R.mipmap.filter);
                    } else
                        ibFilter.setImageResource(R.mipmap.filter);
                    break;
                } while (true);

            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 42 carries speech-recognition results; the first, best-ranked match is
            // placed in the overlay without submitting.
            case 42:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (results != null && results.size() > 0) {
                        String query = results.get(0);
                        if (!TextUtils.isEmpty(query)) {
                            searchView.openSearch();
                            searchView.setQuery(query, false);
                        }
                    }
                }
                break;
            // Request 1 is the filter dialog. On OK with an active query, the query is rerun from
            // the first page using the filters now in Utils, and the filter icon is refreshed to
            // match.
            case 1:
                if (resultCode == Activity.RESULT_OK)
                    if (Utils.searchQ != null) {
                        stopSearch();
                        try {
                            Utils.mediaIdSet.clear();
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                        Utils.pageToken = "";
                        clearSearchList();
                        if (Utils.selType.equals("video,playlist,channel") && Utils.selSort.equals("relevance") && Utils.selUpload.equalsIgnoreCase("Anytime") && Utils.selDuration.equals("any") && Utils.selQuality.equals("any"))
                            ibFilter.setImageResource(R.mipmap.filter);
                        else
                            ibFilter.setImageResource(R.mipmap.filter_changed);
                        fetchedAllQueryResults = false;
                        searchYouTubeQuery(Utils.searchQ);
                    }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The page being left is saved before switching. The first query saves the browse page
        // under "". A different query, compared without case, saves the current query's page under
        // its trimmed text; remove then put moves that key to the end, because LinkedHashMap keeps
        // first-insertion order on a re-put. Resubmitting the same query saves nothing.
        if (queryPageMap.isEmpty()) {
            QueryPage queryPage = new QueryPage(Utils.searchList, Utils.pageToken, Utils.mediaIdSet, index, top, Arrays.asList(Utils.selType, Utils.selSort, Utils.selUpload, Utils.selDuration, Utils.selQuality));
            queryPageMap.put("", queryPage);
        } else if (!query.equalsIgnoreCase(Utils.searchQ)) {
            String currentQuery = Utils.searchQ.trim();
            if (!currentQuery.equals("")) {
                queryPageMap.remove(currentQuery);
                QueryPage queryPage = new QueryPage(Utils.searchList, Utils.pageToken, Utils.mediaIdSet, index, top, Arrays.asList(Utils.selType, Utils.selSort, Utils.selUpload, Utils.selDuration, Utils.selQuality));
                queryPageMap.put(currentQuery, queryPage);

                // After the put the map can hold 51 entries; dropping one brings it back to 50.
                if (queryPageMap.size() > 50) {
                    Set<String> querySet = queryPageMap.keySet();
                    Object[] keyObjects = querySet.toArray();
                    if (keyObjects.length > 0) {
                        // the first key holds the page shown before any query, so the next one is dropped
                        String oldQueryKey = (String) keyObjects[1];
                        queryPageMap.remove(oldQueryKey);
                    }
                }
            }
        }

        // searchQ is set before backToOrigin so the query box shows the new text.
        Utils.searchQ = query;
        backToOrigin(false);

        // Every new query starts with default filters and the first page; any exception thrown in
        // this block is swallowed.
        try {
            stopSearch();
            try {
                Utils.mediaIdSet.clear();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            Utils.pageToken = "";
            clearSearchList();
            Utils.userQueried = true;
            Utils.selType = "video,playlist,channel";
            Utils.selSort = "relevance";
            Utils.selUpload = "Anytime";
            Utils.selDuration = "any";
            Utils.selQuality = "any";
            ibFilter.setImageResource(R.mipmap.filter);
            fetchedAllQueryResults = false;
            searchYouTubeQuery(query);
        } catch (Exception e) { }

        return false;
    }

    @Override
    public void onQueryTextChange(String newText) {
        // Each non-empty change stops the running suggestion thread and starts a new one for the
        // latest text; cleared text shows the history instead.
        if (newText.length() > 0) {
            searchFragmentUtility.stopSuggestionThread();
            searchFragmentUtility.startSuggestionThread(newText);
        } else
            searchView.showHistory();
    }

    @Override
    public void onRefresh() {
        // Pull to refresh reloads the current source from its first page; in query mode without a
        // query it only stops the spinner.
        if (Utils.userQueried) {
            if (Utils.searchQ != null) {
                stopSearch();
                try {
                    Utils.mediaIdSet.clear();
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                Utils.pageToken = "";
                clearSearchList();
                fetchedAllQueryResults = false;
                searchYouTubeQuery(Utils.searchQ);
            } else
                swipe.setRefreshing(false);
        } else
            startTrendGenreAgain();
    }

    /**
     * Static, so drawer state, region lists and selected position survive view and fragment
     * recreation and are shared by every instance.
     */
    private static boolean drawerOpened = false;
    private static List<String> regionCodes = null;
    private static List<String> regionNames = null;
    private static int regionPos = 0;
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only selections made while the drawer is open count, which keeps the programmatic
        // setSelection in onCreateView from reloading the list. A negative position is clamped to
        // 0.
        if (drawerOpened) {
            int pos = (position < 0) ? 0 : position;
            if (!Utils.selRegionCode.equals(regionCodes.get(pos))) {
                Utils.selRegionCode = regionCodes.get(pos);
                if (Utils.selRegionCode.equals("global"))
                    ivFlag.setImageResource(R.mipmap.global);
                else
                    ivFlag.setImageURI(Uri.parse("android.resource://frontier.sonostube/mipmap/region_" + Utils.selRegionCode));
                setToolbarTitle(regionNames.get(pos));
                regionPos = pos;
                // The next start begins with this region (App reads it).
                Utils.sharedPref.edit().putString(getString(R.string.key_sel_region_code), Utils.selRegionCode).apply();

                // A changed region reloads the browse list for the current topic from its first
                // page.
                startTrendGenreAgain();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        // Each genre item sets Utils.selTopicId to its id string. Choosing the topic already
        // shown, or an unknown item, only closes the drawer.
        switch (menuItem.getItemId()) {
            case R.id.music_trends:
                if ("trend".equals(Utils.selTopicId)) {
                    drawerLayout.closeDrawer(GravityCompat.START, true);
                    return true;
                }
                Utils.selTopicId = "trend";
                break;
            case R.id.pop_music:
                if ("pop".equals(Utils.selTopicId)) {
                    drawerLayout.closeDrawer(GravityCompat.START, true);
                    return true;
                }
                Utils.selTopicId = "pop";
                break;
            case R.id.country_music:
                if ("country".equals(Utils.selTopicId)) {
                    drawerLayout.closeDrawer(GravityCompat.START, true);
                    return true;
                }
                Utils.selTopicId = "country";
                break;
            case R.id.rock_music:
                if ("rock".equals(Utils.selTopicId)) {
                    drawerLayout.closeDrawer(GravityCompat.START, true);
                    return true;
                }
                Utils.selTopicId = "rock";
                break;
            case R.id.jazz_music:
                if ("jazz".equals(Utils.selTopicId)) {
                    drawerLayout.closeDrawer(GravityCompat.START, true);
                    return true;
                }
                Utils.selTopicId = "jazz";
                break;
            case R.id.hip_hop_music:
                if ("hip_hop".equals(Utils.selTopicId)) {
                    drawerLayout.closeDrawer(GravityCompat.START, true);
                    return true;
                }
                Utils.selTopicId = "hip_hop";
                break;
            case R.id.classical_music:
                if ("classical".equals(Utils.selTopicId)) {
                    drawerLayout.closeDrawer(GravityCompat.START, true);
                    return true;
                }
                Utils.selTopicId = "classical";
                break;
            case R.id.blues_music:
                if ("blues".equals(Utils.selTopicId)) {
                    drawerLayout.closeDrawer(GravityCompat.START, true);
                    return true;
                }
                Utils.selTopicId = "blues";
                break;
            case R.id.electronic_music:
                if ("electronic".equals(Utils.selTopicId)) {
                    drawerLayout.closeDrawer(GravityCompat.START, true);
                    return true;
                }
                Utils.selTopicId = "electronic";
                break;
            default:
                drawerLayout.closeDrawer(GravityCompat.START, true);
                return true;
        }

        // Retitles with the stored region name and restarts the list for the new topic before
        // closing the drawer.
        setToolbarTitle(regionNames.get(regionPos));
        startTrendGenreAgain();

        drawerLayout.closeDrawer(GravityCompat.START, true);
        return true;
    }

    /**
     * Stops every fetch and clears ids, token and list, then starts page one of trends or of the
     * current genre with that source's end flag reset.
     */
    private void startTrendGenreAgain() {
        stopSearch();
        try {
            Utils.mediaIdSet.clear();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        Utils.pageToken = "";
        clearSearchList();
        if (Utils.selTopicId.equals("trend")) {
            fetchedAllTrendVideos = false;
            fetchYouTubeTrends();
        } else {
            fetchedAllGenreVideos = false;
            fetchYouTubeGenres();
        }
    }

    private void setToolbarTitle(String region) {
        String title;
        // Each topic id maps to its title; "trend" and any unknown id use the trends title.
        switch (Utils.selTopicId) {
            case "blues":
                title = activity.getString(R.string.sonostube_blues_music);
                break;
            case "classical":
                title = activity.getString(R.string.sonostube_classical_music);
                break;
            case "country":
                title = activity.getString(R.string.sonostube_country_music);
                break;
            case "electronic":
                title = activity.getString(R.string.sonostube_electronic_music);
                break;
            case "hip_hop":
                title = activity.getString(R.string.sonostube_hip_hop_music);
                break;
            case "jazz":
                title = activity.getString(R.string.sonostube_jazz_music);
                break;
            case "pop":
                title = activity.getString(R.string.sonostube_pop_music);
                break;
            case "rock":
                title = activity.getString(R.string.sonostube_rock_music);
                break;
            default:
                title = activity.getString(R.string.sonostube_music_trends);
                break;
        }

        // A region gives "title (region)", e.g. topic jazz with region name R shows the jazz title
        // followed by " (R)".
        if (region != null)
            title = String.format("%s (%s)", title, region);

        ActionBar mActionBar = activity.getSupportActionBar();
        if (mActionBar != null) {
            SpannableString s = new SpannableString(title);
            // The Panton bold span covers the whole title.
            s.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mActionBar.setTitle(s);
        }
    }
    
    /**
     * Program.autocomplete runs on the calling thread; only adding the results to the overlay is
     * posted to the UI thread, and a null result adds nothing.
     */
    public void setSuggestions(String query) {
        JSONArray results = Program.autocomplete(query);
        if (results != null)
            activity.runOnUiThread(() -> searchView.addSuggestions(results));
    }
    
    /**
     * Posted to the UI thread so callers on any thread can change the footer; once enabled, the
     * wrapper's listener fetches more when the footer shows.
     */
    public void setLoadMoreEnabled(final boolean enabled) {
        activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(enabled));
    }
    
    /**
     * Each stop*Loading method hides the full-screen indicator and the refresh spinner on the UI
     * thread and clears its fetching flag at once, so the next page request for that source is no
     * longer refused as busy.
     */
    public void stopTrendLoading() {
        activity.runOnUiThread(() -> {
            loadingIndicator.setVisibility(View.GONE);
            swipe.setRefreshing(false);
        });
        
        fetchingTrendVideos = false;
    }
    
    public void stopGenreLoading() {
        activity.runOnUiThread(() -> {
            loadingIndicator.setVisibility(View.GONE);
            swipe.setRefreshing(false);
        });
        
        fetchingGenreVideos = false;
    }
    
    public void stopQueryLoading() {
        activity.runOnUiThread(() -> {
            loadingIndicator.setVisibility(View.GONE);
            swipe.setRefreshing(false);
        });
        
        fetchingQueryResults = false;
    }
    
    /**
     * Checks the bottom on the UI thread and branches like the scroll listener. The list must also
     * be scrollable upward, so a list shorter than the screen never triggers paging from here.
     */
    public void loadAgain() {
        activity.runOnUiThread(() -> {
            // only when the list is scrolled to its bottom
            if ((!rvSearch.canScrollVertically(+1)) && rvSearch.canScrollVertically(-1)) {
                if (Utils.userQueried) {
                    if (Utils.searchQ != null && !fetchingQueryResults) {
                        if (Utils.pageToken != null && !Utils.pageToken.equals(""))
                            searchYouTubeQuery(Utils.searchQ);
                        else if (Utils.pageToken == null && !fetchedAllQueryResults) {
                            fetchedAllQueryResults = true;
                            activity.runOnUiThread(() -> {
                                swipe.setRefreshing(false);
                                activity.showToast(R.string.sonostube_no_more_results);
                            });
                        }
                    }
                } else if (Utils.selTopicId.equals("trend")) {
                    if (!fetchingTrendVideos) {
                        if (Utils.pageToken != null && !Utils.pageToken.equals(""))
                            fetchYouTubeTrends();
                        else if (Utils.pageToken == null && !fetchedAllTrendVideos) {
                            fetchedAllTrendVideos = true;
                            activity.runOnUiThread(() -> {
                                swipe.setRefreshing(false);
                                activity.showToast(R.string.sonostube_no_more_videos);
                            });
                        }
                    }
                } else if (!fetchingGenreVideos) {
                    if (Utils.pageToken != null && !Utils.pageToken.equals(""))
                        fetchYouTubeGenres();
                    else if (Utils.pageToken == null && !fetchedAllGenreVideos) {
                        fetchedAllGenreVideos = true;
                        activity.runOnUiThread(() -> {
                            swipe.setRefreshing(false);
                            activity.showToast(R.string.sonostube_no_more_videos);
                        });
                    }
                }
            }
        });
    }
    
    /**
     * Runs on the UI thread. With no controllers known it shows a disabled discovering label. A
     * single speaker shows its name; a group joins the members found in allControllers with " + ",
     * e.g. members named A and B give "A + B". Missing members are skipped, and if curUUID is null
     * or no name is found the button keeps its earlier text.
     */
    public void updateControllerButton() {
        activity.runOnUiThread(() -> {
            View v = getView();
            if (bnControllerTitle == null && v != null) {
                bnControllerTitle = v.findViewById(R.id.sonos_group_button);
                bnControllerTitle.setTypeface(Utils.boldPanton);
            }
            if (Utils.allControllers.isEmpty()) {
                if (bnControllerTitle != null) {
                    bnControllerTitle.setText(R.string.sonostube_discovery_info_discovering);
                    bnControllerTitle.setEnabled(false);
                }
            } else if (Utils.curUUID != null)
                if (Utils.allSingles.contains(Utils.curUUID)) {
                    final SonosController controller = Utils.allControllers.get(Utils.curUUID);
                    if (bnControllerTitle != null && controller != null) {
                        bnControllerTitle.setText(controller.name);
                        bnControllerTitle.setEnabled(true);
                    }
                } else {
                    List<String> groups = Utils.allGroups.get(Utils.curUUID);
                    if (groups != null) {
                        String name = "";
                        for (String group : groups) {
                            SonosController controller = Utils.allControllers.get(group);
                            if (controller != null)
                                if (name.equals(""))
                                    name = controller.name;
                                else
                                    name = String.format("%s + %s", name, controller.name);
                        }
                        if (bnControllerTitle != null && !name.equals("")) {
                            bnControllerTitle.setText(name);
                            bnControllerTitle.setEnabled(true);
                        }
                    }
                }
        });
    }

    /**
     * These pass calls through to the search overlay, which exists only after onCreateView.
     */
    public boolean isSearchViewOpen() {
        return searchView.isOpen();
    }

    public void openSearch() {
        searchView.openSearch();
    }

    public void closeSearch() {
        searchView.closeSearch();
    }

    public void setQuery(String query, boolean submit) {
        searchView.setQuery(query, submit);
    }

    public void clearHistory() {
        searchView.clearHistory();
    }

    /**
     * Saved pages keyed by query text in insertion order, with "" first for the browse page;
     * static, so the back history outlives the fragment.
     */
    private static LinkedHashMap<String, QueryPage> queryPageMap = new LinkedHashMap<>();
    /**
     * -1 means no saved position; otherwise the first visible item and its top offset in pixels.
     */
    private static int index = -1, top = -1;
    /**
     * volatile because these flags are also read and written off the UI thread, for example by the
     * startup thread in onViewCreated calling the fetch methods. A fetching flag is true from the
     * start of a fetch until stop*Loading or stopSearch clears it.
     */
    private volatile boolean fetchingTrendVideos = false;
    private volatile boolean fetchingGenreVideos = false;
    private volatile boolean fetchingQueryResults = false;
    /**
     * Set when a null pageToken is met, so the "no more" toast shows once per source until a
     * restart clears the flag.
     */
    private volatile boolean fetchedAllTrendVideos = false;
    private volatile boolean fetchedAllGenreVideos = false;
    private volatile boolean fetchedAllQueryResults = false;

    /**
     * Unlike the other list methods this one is not posted, so it needs to be called on the UI
     * thread, as RecyclerView adapter updates require.
     */
    public void updateSearchList() {
        searchAdapter.updateData();
    }

    /**
     * Appends a page to Utils.searchList on the UI thread and refreshes the adapter; a null
     * collection is ignored.
     */
    public void addSearchList(Collection<YouTubeMedia> ytMediaCollection) {
        activity.runOnUiThread(() -> {
            if (ytMediaCollection != null) {
                Utils.searchList.addAll(ytMediaCollection);

                searchAdapter.updateData();
            }
        });
    }

    private void clearSearchList() {
        activity.runOnUiThread(() -> {
            try {
                Utils.searchList.clear();
            } catch (ArrayIndexOutOfBoundsException e) {

            }

            // The recycled view pool is emptied so rows built for the old list are not reused for
            // the new one.
            rvSearch.getRecycledViewPool().clear();

            searchAdapter.updateData();
        });
    }

    private void clearAddSearchList(final List<YouTubeMedia> yMediaList) {
        activity.runOnUiThread(() -> {
            try {
                Utils.searchList.clear();
            } catch (ArrayIndexOutOfBoundsException e) {

            }

            // The list is emptied first; a non-null snapshot then refills it and refreshes the
            // adapter.
            if (yMediaList != null) {
                Utils.searchList.addAll(yMediaList);

                rvSearch.getRecycledViewPool().clear();

                searchAdapter.updateData();
            }
        });
    }

    /**
     * Fills a navigation item's custom action view; the item at index must have an action view
     * containing music_icon and music_title.
     */
    private void setNaviMenuItem(Menu menu, int index, int icon, int title) {
        MenuItem item = menu.getItem(index);

        ImageView ivIcon = item.getActionView().findViewById(R.id.music_icon);
        ivIcon.setImageResource(icon);

        TextView tvTitle = item.getActionView().findViewById(R.id.music_title);
        tvTitle.setText(title);
        tvTitle.setTypeface(Utils.semiBoldPanton);
    }

    /**
     * true switches to browse mode: search button only, title shown, drawer unlocked with its
     * indicator. false switches to query mode: query text, delete, gap and filter shown, title
     * hidden, drawer locked closed and indicator off so home acts as back. Null checks allow calls
     * before the views exist, and the drawer part runs only when an action bar exists.
     */
    private void backToOrigin(final boolean v) {
        activity.runOnUiThread(() -> {
            if (v) {
                if (etQuery != null)
                    etQuery.setVisibility(View.GONE);
                if (ibDelete != null)
                    ibDelete.setVisibility(View.GONE);
                if (vGap != null)
                    vGap.setVisibility(View.GONE);
                if (ibSearch != null)
                    ibSearch.setVisibility(View.VISIBLE);
                if (ibFilter != null)
                    ibFilter.setVisibility(View.GONE);

                ActionBar supportActionBar = activity.getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar. setDisplayShowTitleEnabled(true);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
                    actionBarDrawerToggle.syncState();
                }
            } else {
                if (etQuery != null) {
                    etQuery.setText(Utils.searchQ);
                    etQuery.setVisibility(View.VISIBLE);
                }
                if (ibDelete != null)
                    ibDelete.setVisibility(View.VISIBLE);
                if (vGap != null)
                    vGap.setVisibility(View.VISIBLE);
                if (ibSearch != null)
                    ibSearch.setVisibility(View.GONE);
                if (ibFilter != null)
                    ibFilter.setVisibility(View.VISIBLE);

                ActionBar supportActionBar = activity.getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar. setDisplayShowTitleEnabled(false);
                    drawerLayout. setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
                    actionBarDrawerToggle.syncState();
                }
            }
        });
    }

    /**
     * pageToken "" means the first page and shows the full-screen indicator; a non-empty token
     * loads the next page; null means the end, reported once by toast. A fetch already running
     * only stops the refresh spinner.
     */
    private void fetchYouTubeTrends() {
        if (Utils.pageToken == null) {
            if (!fetchedAllTrendVideos) {
                fetchedAllTrendVideos = true;
                activity.runOnUiThread(() -> {
                    activity.showToast(R.string.sonostube_no_more_videos);
                    swipe.setRefreshing(false);
                });
            }
            return;
        }
        if (fetchingTrendVideos) {
            activity.runOnUiThread(() -> swipe.setRefreshing(false));
            return;
        }

        // The flag is set before the thread starts, so a second call during the fetch returns
        // early.
        fetchingTrendVideos = true;
        if (Utils.pageToken.equals(""))
            activity.runOnUiThread(() -> loadingIndicator.setVisibility(View.VISIBLE));

        searchFragmentUtility.startTrendThread(Utils.selRegionCode);
    }

    /**
     * Same token and busy rules as fetchYouTubeTrends, for the selected topic and region.
     */
    private void fetchYouTubeGenres() {
        if (Utils.pageToken == null) {
            if (!fetchedAllGenreVideos) {
                fetchedAllGenreVideos = true;
                activity.runOnUiThread(() -> {
                    activity.showToast(R.string.sonostube_no_more_videos);
                    swipe.setRefreshing(false);
                });
            }
            return;
        }
        if (fetchingGenreVideos) {
            activity.runOnUiThread(() -> swipe.setRefreshing(false));
            return;
        }

        fetchingGenreVideos = true;
        if (Utils.pageToken.equals(""))
            activity.runOnUiThread(() -> loadingIndicator.setVisibility(View.VISIBLE));

        searchFragmentUtility.startGenreThread(Utils.selTopicId, Utils.selRegionCode);
    }

    private void searchYouTubeQuery(String query) {
        if (Utils.pageToken == null) {
            if (!fetchedAllQueryResults) {
                fetchedAllQueryResults = true;
                activity.runOnUiThread(() -> {
                    activity.showToast(R.string.sonostube_no_more_results);
                    swipe.setRefreshing(false);
                });
            }
            return;
        }
        // An empty query, an empty type filter or a search already running only stops the refresh
        // spinner.
        if (query.equals("") || Utils.selType.equals("") || fetchingQueryResults) {
            activity.runOnUiThread(() -> swipe.setRefreshing(false));
            return;
        }
        
        fetchingQueryResults = true;
        if (Utils.pageToken.equals(""))
            activity.runOnUiThread(() -> loadingIndicator.setVisibility(View.VISIBLE));

        searchFragmentUtility.startSearchThread(query);
    }

    /**
     * Called before each reset of the shared paging state: it disables load-more, stops all three
     * fetch threads and clears their flags, so the fetch that follows is not refused as busy.
     */
    private void stopSearch() {
        activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(false));
        searchFragmentUtility.stopTrendThread();
        searchFragmentUtility.stopGenreThread();
        searchFragmentUtility.stopSearchThread();

        fetchingTrendVideos = false;
        fetchingGenreVideos = false;
        fetchingQueryResults = false;
    }
    
}
