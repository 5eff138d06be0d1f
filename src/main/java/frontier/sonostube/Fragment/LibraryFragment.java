/*
 * Runs the library screen, which shows three lists backed by shared static collections in Utils:
 * playlists, favorite playlists and subscriptions. onCreate builds one layout manager and one
 * adapter per list, and each view that onCreateView inflates reuses them. onCreateView wires the
 * toolbar, the edit toggle, the sort, help and create buttons, and a touch helper for each list.
 * onViewCreated loads any list not yet loaded on a background thread and then refreshes its
 * adapter. Each list's scroll position is recorded in static fields and restored in onResume,
 * while the outer scroll view's position goes through Utils.libraryScrollPosition.
 */
package frontier.sonostube.Fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonostube.FavoritePlaylist.FavoritePlaylistAdapter;
import frontier.sonostube.ItemTouchHelper.ItemTouchHelperCallback;
import frontier.sonostube.ItemTouchHelper.OnStartDragListener;
import frontier.sonostube.Model.TypefaceSpan;
import frontier.sonostube.R;
import frontier.sonostube.SonosTubePlaylist.SonosTubePlaylistAdapter;
import frontier.sonostube.Subscription.SubscriptionAdapter;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class LibraryFragment extends BaseFragment implements OnStartDragListener {
    /**
     * Created once per fragment instance in onCreate and handed to the lists of each new view; the
     * scroll listeners read the first visible position from them, and onResume scrolls through
     * them.
     */
    private LinearLayoutManager stPlaylistLayoutManager, stSubscriptionLayoutManager, fPlaylistLayoutManager;

    private SonosTubePlaylistAdapter stPlaylistAdapter;
    private SubscriptionAdapter stSubscriptionAdapter;
    private FavoritePlaylistAdapter fPlaylistAdapter;

    private NestedScrollView scrollView;

    private ItemTouchHelper itemTouchHelper;

    /**
     * Static, so they outlive this fragment instance and a recreated library restores where each
     * list was. Index is the adapter position of the first visible row; Top is that row's pixel
     * offset from the list's top padding, negative when the row is partly scrolled off. The value
     * -1 means nothing has been recorded yet, so onResume leaves that list alone.
     */
    private static int stPlaylistIndex = -1, stPlaylistTop = -1, stSubscriptionIndex = -1, stSubscriptionTop = -1, fPlaylistIndex = -1, fPlaylistTop = -1;

    public static LibraryFragment newInstance() {
        return new LibraryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stPlaylistLayoutManager = new LinearLayoutManager(getContext());
        // Only the playlist adapter receives this fragment as its drag listener, which matches
        // onStartDrag using the playlist list's touch helper.
        stPlaylistAdapter = new SonosTubePlaylistAdapter(activity, this);

        stSubscriptionLayoutManager = new LinearLayoutManager(getContext());
        stSubscriptionAdapter = new SubscriptionAdapter(activity);

        fPlaylistLayoutManager = new LinearLayoutManager(getContext());
        fPlaylistAdapter = new FavoritePlaylistAdapter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_library, container, false);

        // Requests a stable layout and immersive mode for the system bars while this view is
        // shown.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE);

        scrollView = (NestedScrollView) view.findViewById(R.id.library_scroll);

        final TextView storageAccessTitle = (TextView) view.findViewById(R.id.library_storage_access_title);

        final TextView youtubeLogin = (TextView) view.findViewById(R.id.library_youtube_login);

        final TextView stPlaylistsTitle = (TextView) view.findViewById(R.id.library_sonostube_playlists_title);
        final TextView fPlaylistsTitle = (TextView) view.findViewById(R.id.library_favorite_playlists_title);
        final TextView stSubscriptionsTitle = (TextView) view.findViewById(R.id.library_sonostube_subscriptions_title);

        storageAccessTitle.setTypeface(Utils.semiBoldPanton);
        youtubeLogin.setTypeface(Utils.semiBoldPanton);
        stPlaylistsTitle.setTypeface(Utils.semiBoldPanton);
        fPlaylistsTitle.setTypeface(Utils.semiBoldPanton);
        stSubscriptionsTitle.setTypeface(Utils.semiBoldPanton);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.library_toolbar);
        // Makes the fragment's toolbar the activity's action bar; setHasOptionsMenu lets this
        // fragment contribute options menu items to it.
        activity.setSupportActionBar(toolbar);
        this.setHasOptionsMenu(true);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The title string gets a bold typeface span across its full length, from 0 to
            // s.length(), because the plain title cannot carry a custom font.
            SpannableString s = new SpannableString(activity.getString(R.string.sonostube_library));
            s.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        final ImageButton edit = (ImageButton) view.findViewById(R.id.toolbar_edit);

        // Flips the global edit flag and swaps the icon between edit and apply, then calls
        // updateData on all three adapters, so one tap affects every list at once.
        edit.setOnClickListener(v -> {
            if (Utils.bInEdit) {
                Utils.bInEdit = false;
                edit.setImageResource(R.mipmap.edit);
            } else {
                Utils.bInEdit = true;
                edit.setImageResource(R.mipmap.apply);
            }
            stPlaylistAdapter.updateData();
            stSubscriptionAdapter.updateData();
            fPlaylistAdapter.updateData();
        });

        final TextView storagePlayTitle = (TextView) view.findViewById(R.id.storage_play_title);
        storagePlayTitle.setTypeface(Utils.regularPanton);

        final ImageButton storageAccessHelpButton = (ImageButton) view.findViewById(R.id.storage_access_help_button);
        storageAccessHelpButton.setOnClickListener(v -> {
            // autoDismiss(false) and cancelable(false) mean neither a tap outside nor the back key
            // closes the dialog; only the Close button does, through its onNegative handler. The
            // content joins two strings, the storage help text followed by the supported formats.
            final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .titleColor(Utils.darkMode?Color.WHITE:Color.BLACK)
                    .backgroundColor(Utils.darkMode?Color.BLACK:Color.WHITE)
                    .contentColor(Utils.darkMode?Color.rgb(155, 155, 155):Color.rgb(100, 100, 100))
                    .title(R.string.sonostube_help_document)
                    .content(getString(R.string.sonostube_storage_access_help) + getString(R.string.sonostube_support_formats))
                    .negativeText(R.string.sonostube_close)
                    .autoDismiss(false)
                    .cancelable(false)
                    .onNegative((dialog1, which) -> dialog1.dismiss())
                    .negativeColorRes(R.color.red)
                    .show();
        });

        final TextView youtubeImportTitle = (TextView) view.findViewById(R.id.youtube_import_title);
        youtubeImportTitle.setTypeface(Utils.regularPanton);
        // Tapping the import title opens the web fragment through the host activity.
        youtubeImportTitle.setOnClickListener(v -> activity.showWebFragment());

        // Shared by the three list touch listeners below. Each listener hides the soft keyboard
        // and returns false, so the touch still reaches the list for scrolling and dragging.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        RecyclerView sTPlaylistRecyclerView = (RecyclerView) view.findViewById(R.id.sonostube_playlists);
        sTPlaylistRecyclerView.setHasFixedSize(false);
        sTPlaylistRecyclerView.setLayoutManager(stPlaylistLayoutManager);
        sTPlaylistRecyclerView.setAdapter(stPlaylistAdapter);
        // Clearing existing scroll listeners first leaves exactly one position recorder on this
        // list.
        sTPlaylistRecyclerView.clearOnScrollListeners();

        // Each of the three lists gets its own touch helper. The field keeps this list's, the one
        // whose rows' drag handles start their drags through onStartDrag.
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(stPlaylistAdapter, activity);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(sTPlaylistRecyclerView);

        // Records the first visible row and its offset. For example, with paddingTop 8 and row 3
        // first, its getTop() of -32 stores index 3 and top -40, which onResume passes to
        // scrollToPositionWithOffset. With no child, such as an empty list, the offset is 0.
        sTPlaylistRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                stPlaylistIndex = stPlaylistLayoutManager.findFirstVisibleItemPosition();
                View startView = recyclerView.getChildAt(0);
                stPlaylistTop = (startView == null) ? 0 : (startView.getTop() - recyclerView.getPaddingTop());
            }
        });

        sTPlaylistRecyclerView.setOnTouchListener((v, event) -> {
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return false;
        });

        RecyclerView sTSubscriptionsRecyclerView = (RecyclerView) view.findViewById(R.id.sonostube_subscriptions);
        sTSubscriptionsRecyclerView.setHasFixedSize(false);
        sTSubscriptionsRecyclerView.setLayoutManager(stSubscriptionLayoutManager);
        sTSubscriptionsRecyclerView.setAdapter(stSubscriptionAdapter);
        sTSubscriptionsRecyclerView.clearOnScrollListeners();

        // The callback variable is reused for the next list. These helpers are not kept in a
        // field, so onStartDrag never reaches them; they work only through the callback's own
        // gesture handling.
        callback = new ItemTouchHelperCallback(stSubscriptionAdapter, activity);
        new ItemTouchHelper(callback).attachToRecyclerView(sTSubscriptionsRecyclerView);

        sTSubscriptionsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                stSubscriptionIndex = stSubscriptionLayoutManager.findFirstVisibleItemPosition();
                View startView = recyclerView.getChildAt(0);
                stSubscriptionTop = (startView == null) ? 0 : (startView.getTop() - recyclerView.getPaddingTop());
            }
        });

        sTSubscriptionsRecyclerView.setOnTouchListener((v, event) -> {
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return false;
        });

        RecyclerView fPlaylistRecyclerView = (RecyclerView) view.findViewById(R.id.favorite_playlists);
        fPlaylistRecyclerView.setHasFixedSize(false);
        fPlaylistRecyclerView.setLayoutManager(fPlaylistLayoutManager);
        fPlaylistRecyclerView.setAdapter(fPlaylistAdapter);
        fPlaylistRecyclerView.clearOnScrollListeners();

        callback = new ItemTouchHelperCallback(fPlaylistAdapter, activity);
        new ItemTouchHelper(callback).attachToRecyclerView(fPlaylistRecyclerView);

        fPlaylistRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                fPlaylistIndex = fPlaylistLayoutManager.findFirstVisibleItemPosition();
                View startView = recyclerView.getChildAt(0);
                fPlaylistTop = (startView == null) ? 0 : (startView.getTop() - recyclerView.getPaddingTop());
            }
        });

        fPlaylistRecyclerView.setOnTouchListener((v, event) -> {
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return false;
        });

        final ImageButton createPlaylistButton = (ImageButton) view.findViewById(R.id.create_playlist_button);
        // Creating a playlist is offered only while storage permission is granted. The dialog
        // receives the playlist adapter and two nulls.
        createPlaylistButton.setOnClickListener(v -> {
            if (activity.isStoragePermissionGranted()) {
                CreateFragment dialog = CreateFragment.newInstance(stPlaylistAdapter, null, null);
                dialog.show(activity.getSupportFragmentManager(), "Create_Fragment");
            }
        });

        final ImageButton sortSonosTubePlaylistsButton = (ImageButton) view.findViewById(R.id.sort_playlist_button);
        // With permission, an empty list only shows a toast. Otherwise a confirmation dialog
        // appears. Because the click already runs on the UI thread, runOnUiThread executes the
        // block immediately.
        sortSonosTubePlaylistsButton.setOnClickListener(v -> {
            if (activity.isStoragePermissionGranted()) {
                if (Utils.stPlaylists.isEmpty()) {
                    activity.showToast(R.string.sonostube_no_sonostube_playlists);
                } else {
                    activity.runOnUiThread(() -> {
                        int titleColor = (Utils.darkMode)?Color.WHITE:Color.BLACK;

                        int backgroundColor = (Utils.darkMode)?Color.BLACK:Color.WHITE;

                        int contentColor = (Utils.darkMode)?Color.rgb(155, 155, 155):Color.rgb(100, 100, 100);

                        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                                .titleColor(titleColor)
                                .backgroundColor(backgroundColor)
                                .contentColor(contentColor)
                                .title(R.string.app_name)
                                .content(R.string.sonostube_sort_sonostube_playlists)
                                .autoDismiss(false)
                                .cancelable(false)
                                .positiveText(R.string.sonostube_OK)
                                .onPositive((dialog1, which) -> {
                                    // Sorting happens only with two or more entries, since a
                                    // single entry is already in order. Either way the dialog is
                                    // dismissed, because autoDismiss is off.
                                    if (Utils.stPlaylists.size() > 1) {
                                        Utils.sortSonosTubePlaylists(activity);
                                        updateSonosTubePlaylists();
                                    }
                                    dialog1.dismiss();
                                })
                                .negativeText(R.string.sonostube_cancel)
                                .onNegative((dialog12, which) -> dialog12.dismiss())
                                .positiveColorRes(R.color.blue)
                                .negativeColorRes(R.color.red)
                                .show();
                    });
                }
            }
        });

        final ImageButton sonosTubePlaylistHelpButton = (ImageButton) view.findViewById(R.id.sonostube_playlist_help_button);
        sonosTubePlaylistHelpButton.setOnClickListener(v -> {
            // The help dialog receives a list of two image lists. The second list starts with
            // library_2 for all three help buttons.
            HelpFragment dialog = HelpFragment.newInstance(Arrays.asList(new ArrayList<>(Arrays.asList(R.mipmap.sonostube_playlist_1_1, R.mipmap.sonostube_playlist_1_2)), new ArrayList<>(Arrays.asList(R.mipmap.library_2, R.mipmap.sonostube_playlist_2_2))));
            dialog.show(activity.getSupportFragmentManager(), "Help_Fragment");
        });

        final ImageButton sortFavoritePlaylistsButton = (ImageButton) view.findViewById(R.id.sort_favorite_playlist_button);
        // Follows the same flow as the playlist sort button, applied to Utils.fPlaylists and the
        // favorite adapter.
        sortFavoritePlaylistsButton.setOnClickListener(v -> {
            if (activity.isStoragePermissionGranted()) {
                if (Utils.fPlaylists.isEmpty()) {
                    activity.showToast(R.string.sonostube_no_favorite_playlists);
                } else {
                    activity.runOnUiThread(() -> {
                        int titleColor = (Utils.darkMode)?Color.WHITE:Color.BLACK;

                        int backgroundColor = (Utils.darkMode)?Color.BLACK:Color.WHITE;

                        int contentColor = (Utils.darkMode)?Color.rgb(155, 155, 155):Color.rgb(100, 100, 100);

                        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                                .titleColor(titleColor)
                                .backgroundColor(backgroundColor)
                                .contentColor(contentColor)
                                .title(R.string.app_name)
                                .content(R.string.sonostube_sort_favorite_playlists)
                                .autoDismiss(false)
                                .cancelable(false)
                                .positiveText(R.string.sonostube_OK)
                                .onPositive((dialog1, which) -> {
                                    // Only two or more favorites are sorted before the adapter
                                    // refreshes; the dialog closes in both cases.
                                    if (Utils.fPlaylists.size() > 1) {
                                        Utils.sortFavoritePlaylists(activity);
                                        updateFavoritePlaylists();
                                    }
                                    dialog1.dismiss();
                                })
                                .negativeText(R.string.sonostube_cancel)
                                .onNegative((dialog12, which) -> dialog12.dismiss())
                                .positiveColorRes(R.color.blue)
                                .negativeColorRes(R.color.red)
                                .show();
                    });
                }
            }
        });

        final ImageButton favoritePlaylistHelpButton = (ImageButton) view.findViewById(R.id.favorite_playlist_help_button);
        favoritePlaylistHelpButton.setOnClickListener(v -> {
            // The first image list holds a single image, which singletonList provides, wrapped in
            // a mutable ArrayList like the others.
            HelpFragment dialog = HelpFragment.newInstance(Arrays.asList(new ArrayList<>(Collections.singletonList(R.mipmap.favorite_playlist_1_1)), new ArrayList<>(Arrays.asList(R.mipmap.library_2, R.mipmap.favorite_playlist_2_2))));
            dialog.show(activity.getSupportFragmentManager(), "Help_Fragment");
        });

        final ImageButton sortSonosTubeSubscriptionsButton = (ImageButton) view.findViewById(R.id.sort_subscription_button);
        // Follows the same flow as the other sort buttons, applied to Utils.stSubscriptions and
        // the subscription adapter.
        sortSonosTubeSubscriptionsButton.setOnClickListener(v -> {
            if (activity.isStoragePermissionGranted()) {
                if (Utils.stSubscriptions.isEmpty()) {
                    activity.showToast(R.string.sonostube_no_sonostube_subscriptions);
                } else {
                    activity.runOnUiThread(() -> {
                        int titleColor = (Utils.darkMode)?Color.WHITE:Color.BLACK;

                        int backgroundColor = (Utils.darkMode)?Color.BLACK:Color.WHITE;

                        int contentColor = (Utils.darkMode)?Color.rgb(155, 155, 155):Color.rgb(100, 100, 100);

                        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                                .titleColor(titleColor)
                                .backgroundColor(backgroundColor)
                                .contentColor(contentColor)
                                .title(R.string.app_name)
                                .content(R.string.sonostube_sort_sonostube_subscriptions)
                                .autoDismiss(false)
                                .cancelable(false)
                                .positiveText(R.string.sonostube_OK)
                                .onPositive((dialog1, which) -> {
                                    // Only two or more subscriptions are sorted before the adapter
                                    // refreshes; the dialog closes in both cases.
                                    if (Utils.stSubscriptions.size() > 1) {
                                        Utils.sortSonosTubeSubscriptions(activity);
                                        updateSonosTubeSubscriptions();
                                    }
                                    dialog1.dismiss();
                                })
                                .negativeText(R.string.sonostube_cancel)
                                .onNegative((dialog12, which) -> dialog12.dismiss())
                                .positiveColorRes(R.color.blue)
                                .negativeColorRes(R.color.red)
                                .show();
                    });
                }
            }
        });

        final ImageButton sonosTubeSubscriptionsHelpButton = (ImageButton) view.findViewById(R.id.sonostube_subscription_help_button);
        sonosTubeSubscriptionsHelpButton.setOnClickListener(v -> {
            HelpFragment dialog = HelpFragment.newInstance(Arrays.asList(new ArrayList<>(Arrays.asList(R.mipmap.sonostube_subscription_1_1, R.mipmap.sonostube_subscription_1_2)), new ArrayList<>(Arrays.asList(R.mipmap.library_2, R.mipmap.sonostube_subscription_2_2))));
            dialog.show(activity.getSupportFragmentManager(), "Help_Fragment");
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loads the three lists one after another off the main thread, and only while storage
        // permission is granted. Each list loads at most once per process: its Utils flag takes
        // the loader's result, so a failed load leaves the flag false and the next onViewCreated
        // tries again. An adapter is refreshed only after a successful load.
        new Thread(() -> {
            if (activity.isStoragePermissionGranted()) {
                if (!Utils.bLoadedSonosTubePlaylists) {
                    Utils.bLoadedSonosTubePlaylists = Utils.loadSonosTubePlaylists(activity);
                    if (Utils.bLoadedSonosTubePlaylists) updateSonosTubePlaylists();
                }

                if (!Utils.bLoadedFavoritePlaylists) {
                    Utils.bLoadedFavoritePlaylists = Utils.loadFavoritePlaylists(activity);
                    if (Utils.bLoadedFavoritePlaylists) updateFavoritePlaylists();
                }

                if (!Utils.bLoadedSonosTubeSubscriptions) {
                    Utils.bLoadedSonosTubeSubscriptions = Utils.loadSonosTubeSubscriptions(activity);
                    if (Utils.bLoadedSonosTubeSubscriptions) updateSonosTubeSubscriptions();
                }
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each list is restored only if its scroll listener has recorded a position, meaning its
        // index is no longer -1.
        if (stPlaylistIndex != -1) {
            stPlaylistLayoutManager.scrollToPositionWithOffset(stPlaylistIndex, stPlaylistTop);
        }

        if (stSubscriptionIndex != -1) {
            stSubscriptionLayoutManager.scrollToPositionWithOffset(stSubscriptionIndex, stSubscriptionTop);
        }

        if (fPlaylistIndex != -1) {
            fPlaylistLayoutManager.scrollToPositionWithOffset(fPlaylistIndex, fPlaylistTop);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stores the outer scroll position in Utils rather than in a bundle, so onActivityCreated
        // of the next library view can restore it.
        Utils.libraryScrollPosition[0] = scrollView.getScrollX();
        Utils.libraryScrollPosition[1] = scrollView.getScrollY();

        // Leaves edit mode whenever the view is torn down, so the global flag does not stay set
        // for a later library view.
        Utils.bInEdit = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also records the outer scroll position here, because state can be saved without the view
        // being destroyed. The bundle itself is left untouched.
        Utils.libraryScrollPosition[0] = scrollView.getScrollX();
        Utils.libraryScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // post defers the scroll until after the pending layout pass, when the scroll view's
        // content has been measured. Scrolling earlier would be clamped against content that has
        // no height yet.
        scrollView.post(() -> scrollView.scrollTo(Utils.libraryScrollPosition[0], Utils.libraryScrollPosition[1]));
    }

    /**
     * Called by an adapter that was given this fragment as its drag listener (the playlists' rows,
     * from their drag handles); it starts the drag on that list's helper.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Refreshes the playlist list. It is called by the playlist sort dialog and after the
     * background load.
     */
    public void updateSonosTubePlaylists() {
        stPlaylistAdapter.updateData();
    }

    /**
     * Refreshes the favorite list. It is called by the favorite sort dialog and after the
     * background load.
     */
    public void updateFavoritePlaylists() {
        fPlaylistAdapter.updateData();
    }

    /**
     * Refreshes the subscription list. It is called by the subscription sort dialog and after the
     * background load.
     */
    public void updateSonosTubeSubscriptions() {
        stSubscriptionAdapter.updateData();
    }
}
