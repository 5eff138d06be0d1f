/*
 * A wrapper holding one untyped target and a kind byte, implementing many callback interfaces at
 * once. Each method casts target to the single type it expects, so an instance only works for the
 * methods that match how it was built. For example, the header methods need the kind-3 HeaderMap,
 * the load-more methods need the wrapper made by wrap, and readText and writeText need a File
 * directory. Header names are keyed in lowercase, but the casing from the first add is kept for
 * serializeHeaders, which toString also uses for kind 3.
 */
package unnamed;

import android.content.Context;
import android.net.NetworkInfo;
import android.util.AtomicFile;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class ObjectWrapper
implements SwipeReveal, Flushable, Detachable, ErrorCallback, InstallResultReceiver, MenuPresenterCallback, ActivityResultHandler, ChildAccessor, Provider, Splitter, ActionDelegate
{
    /**
     * Set once. The kind-byte constructor uses it to pick the backing object, toString treats 3 as
     * a header map, and onNavigationItemSelected treats 18 as a bottom navigation view.
     */
    public final byte kind;
    /**
     * Not final. Every method casts it to the one type it needs, so calling a method on an
     * instance built for another purpose throws ClassCastException.
     */
    public Object target;

    public ObjectWrapper(Object object, byte by) {
        this.kind = by;
        this.target = object;
    }

    /**
     * Kind 6. The reader is marked at once with a limit of 5,242,880 bytes (5 × 1024 × 1024), so
     * resetReader can return to the start of the stream.
     */
    public ObjectWrapper(InputStream inputStream, ParseOptions serializationContext) {
        this.kind = (byte)6;
        MarkableReader markableReader = new MarkableReader(inputStream, serializationContext);
        this.target = markableReader;
        markableReader.mark(5242880);
    }

    /**
     * Kind 2. The playlists are copied into a new HashMap and wrapped unmodifiable, so later
     * changes to playlistManager.playlists do not show here and callers cannot change the copy.
     */
    public ObjectWrapper(PlaylistManager playlistManager) {
        this.kind = (byte)2;
        this.target = Collections.unmodifiableMap(new java.util.HashMap<>(playlistManager.playlists));
    }

    /**
     * Kind 7. The first argument is not kept; only the handler is stored, for onError.
     */
    public ObjectWrapper(StubOwner object, DelegatingHandler delegatingHandler) {
        this.kind = (byte)7;
        this.target = delegatingHandler;
    }

    /**
     * Kind 22. The task's target is cast to Snapshot here, so a task holding anything else fails
     * at construction.
     */
    public ObjectWrapper(TrialTask lockFreeTaskQueueConsumer) {
        this.kind = (byte)22;
        this.target = (Snapshot) lockFreeTaskQueueConsumer.target;
    }

    // The kind decides which backing object is created.
    public ObjectWrapper(byte by) {
        this.kind = by;
        switch (by) {
            default: {
                // Reached by every kind without a case of its own.
                this.target = new LruCache(5, 1.0f, false, (byte)0);
                break;
            }
            case 29: {
                this.target = new SparseArray();
                break;
            }
            // Kind 26 leaves target null.
            case 26: {
                break;
            }
            case 17: {
                this.target = new ExpiringCache(500L);
                break;
            }
            case 10: {
                // Passing true as the third argument makes the map access-ordered: a get moves the
                // entry to the end, so iteration runs from least to most recently used.
                this.target = new LinkedHashMap<Object, Object>(0, 0.75f, true);
                break;
            }
            case 8: {
                this.target = new java.util.HashMap();
                break;
            }
            // This is the form that addHeader, setHeader, getHeader, serializeHeaders and toString
            // rely on.
            case 3: {
                this.target = new HeaderMap();
            }
        }
    }

    /**
     * Builds the kind-9 form that attachAdapter and setVisibleState expect.
     */
    public static ObjectWrapper wrap(RecyclerAdapter recyclerAdapter) {
        LoadMoreAdapterWrapper loadMoreAdapterWrapper = new LoadMoreAdapterWrapper(recyclerAdapter);
        return new ObjectWrapper(loadMoreAdapterWrapper, (byte)9);
    }

    private final void attachMenu(MenuBuilder menuBuilder) {
    }

    private final void detachMenu(MenuBuilder menuBuilder) {
    }

    /**
     * Appends a value under the lowercased name, so "X-A" and "x-a" share one list. Only the first
     * add sets the written name. For example, addHeader("X-A","1") followed by
     * addHeader("x-a","2") serializes as "X-A: 1" and "X-A: 2".
     */
    public final void addHeader(String string, String object) {
        // A fixed locale keeps lowercasing the same whatever the device language is; the Turkish
        // dotted and dotless i is a well-known case.
        String string2 = string.toLowerCase(Locale.US);
        HeaderMap headerMap = (HeaderMap)this.target;
        List list = (List)headerMap.get(string2);
        if (list == null) {
            list = headerMap.createList();
            headerMap.put(string2, list);
        }
        list.add(object);
        HeaderList headerList = (HeaderList)headerMap.get(string2);
        // The name is set and read under this list's lock, as serializeHeaders also does.
        synchronized (headerList) {
            if (headerList.name == null) {
                headerList.name = string;
            }
        }
    }

    public final void addHeaderLine(String object) {
        // The limit of 2 splits at the first colon only. "Host: a:8080" gives name "Host" and
        // value "a:8080", and a line with no colon becomes a name with an empty value.
        String[] parts = object.trim().split(":", 2);
        if (parts.length == 2) {
            this.addHeader(parts[0].trim(), parts[1].trim());
        } else {
            this.addHeader(parts[0].trim(), "");
        }
    }

    /**
     * The stable-id flag is copied only while the wrapper has no registered observers. Otherwise
     * the adapter is not set, and control goes to throwIllegalState with the message instead.
     */
    public final void attachAdapter(RecyclerView recyclerView) {
        LoadMoreAdapterWrapper loadMoreAdapterWrapper = (LoadMoreAdapterWrapper)this.target;
        boolean hasStableIds = loadMoreAdapterWrapper.wrappedAdapter.hasStableIds;
        if (!loadMoreAdapterWrapper.observers.hasObservers()) {
            loadMoreAdapterWrapper.stableIds = hasStableIds;
            recyclerView.setAdapter(loadMoreAdapterWrapper);
            return;
        }
        TaskDispatcher.throwIllegalState("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
    }

    @Override
    public final void clearState(MenuBuilder menuBuilder) {
    }

    /**
     * Compares a new network state with the previous one held by the FeedHolder target. The result
     * is a two-element Transition (new, then previous) only when the generation changed, the old
     * state was CONNECTED, the new one is DISCONNECTED, and the new detailed state is not IDLE.
     * Every other combination yields a SingleItem holding just the new state.
     */
    public final Object computeDiff(Object object) {
        NetworkState networkState = (NetworkState)object;
        NetworkState networkState2 = (NetworkState)((FeedHolder) this.target).previous;
        boolean changed = networkState2.generation != networkState.generation;
        boolean bl = networkState2.state == NetworkInfo.State.CONNECTED;
        boolean bl2 = networkState.state == NetworkInfo.State.DISCONNECTED;
        boolean bl3 = networkState.detailedState != NetworkInfo.DetailedState.IDLE;
        if (changed && bl && bl2 && bl3) {
            NetworkState[] states = new NetworkState[]{networkState, networkState2};
            int n = Flowable.BUFFER_SIZE;
            return new Transition(states, (byte)1);
        }
        NetworkState[] states = new NetworkState[]{networkState};
        int n = Flowable.BUFFER_SIZE;
        NetworkState item = states[0];
        MixOrder.requireNonNull("item is null", item);
        return new SingleItem(item);
    }

    /**
     * Counts down pendingCount, and only a call that brings it to zero or below does the work.
     * That call flattens every item's sample table into one array in item order, stores it as the
     * library's sampleSet, and notifies the loader. For example, items with 2 and 3 samples give 5
     * entries.
     */
    public final void finishBuild() {
        Library library = (Library)this.target;
        if (--library.pendingCount > 0) {
            return;
        }
        MediaItem3[] items = library.items;
        int total = 0;
        for (MediaItem3 mediaItem3 : items) {
            mediaItem3.prepare();
            total += mediaItem3.sampleTable.count;
        }
        // The first pass only sizes the array, so the second pass can fill it with a running index
        // that ends exactly at total.
        SampleTable[] tables = new SampleTable[total];
        MediaItem3[] items2 = library.items;
        int index = 0;
        for (MediaItem3 mediaItem3 : items2) {
            mediaItem3.prepare();
            int count = mediaItem3.sampleTable.count;
            for (int i = 0; i < count; ++i) {
                mediaItem3.prepare();
                tables[index] = mediaItem3.sampleTable.getSample(i);
                ++index;
            }
        }
        library.sampleSet = new SampleSet(tables);
        library.loader.onSamplesReady(library);
    }

    @Override
    public final void onContinueLoadingRequested(LoadableSource source) {
        Library library = (Library)this.target;
        library.loader.onContinueLoadingRequested(library);
    }

    @Override
    public final void flush() {
        // Releases the reader made by the stream constructor.
        MarkableReader markableReader = (MarkableReader)this.target;
        markableReader.release();
    }

    public final String getHeader(String string) {
        // Lowercases the name the same way addHeader does, so any casing finds the same list.
        return ((HeaderMap)this.target).firstValue(string.toLowerCase(Locale.US));
    }

    /**
     * Returns the decorated top minus the top margin, which is the outer edge including the
     * margin. For example, a top of 100 and a margin of 8 give 92.
     */
    @Override
    public final int getTopMarginOf(View view) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (RecyclerLayoutParams)view.getLayoutParams();
        int n = LayoutManager.getDecoratedTop(view);
        int n2 = marginLayoutParams.topMargin;
        return n - n2;
    }

    @Override
    public final Object get() {
        // Each call builds a new EventTransport from the Context held in the target, with the
        // current static transportMode.
        Context context = (Context)((ObjectHolder) this.target).value;
        byte by = EventTransport.transportMode;
        return new EventTransport(by, context, "com.google.android.datatransport.events");
    }

    /**
     * Polls the last pending entry from D, finds the fragment by its who key, and forwards the
     * request code along with the result's code and data. With nothing pending, or with an unknown
     * fragment, it only logs a warning and the result is dropped.
     */
    @Override
    public final void deliverActivityResult(Object object) {
        ActivityResult activityResult = (ActivityResult)object;
        androidx.fragment.app.a manager = (androidx.fragment.app.a)this.target;
        PendingResult pendingResult = (PendingResult)manager.D.pollLast();
        if (pendingResult == null) {
            Log.w("FragmentManager", "No Activities were started for result for " + this);
            return;
        }
        String string2 = pendingResult.who;
        int n = pendingResult.requestCode;
        FragmentRef fragmentRef = manager.c.j(string2);
        if (fragmentRef == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + string2);
            return;
        }
        fragmentRef.onActivityResult(n, activityResult.resultCode, activityResult.data);
    }

    @Override
    public final int getAvailableHeight() {
        // Returns the height minus the bottom padding, so 800 and 16 give 784.
        LayoutManager layoutManager = (LayoutManager)this.target;
        int n = layoutManager.mHeight;
        return n - layoutManager.getPaddingBottom();
    }

    /**
     * Returns the decorated bottom plus the bottom margin, so 200 and 8 give 208.
     */
    @Override
    public final int getBottomMarginOf(View view) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (RecyclerLayoutParams)view.getLayoutParams();
        int n = LayoutManager.getDecoratedBottom(view);
        int n2 = marginLayoutParams.bottomMargin;
        return n + n2;
    }

    @Override
    public final View getChildAt(int n) {
        return ((LayoutManager)this.target).getChildAt(n);
    }

    @Override
    public final int getChildCount() {
        return ((LayoutManager)this.target).getPaddingTop();
    }

    /**
     * Reads the whole named file in the target directory as UTF-8. A missing file returns null,
     * while other IO errors propagate. Locking on FileStorage.class keeps this from overlapping
     * writeText.
     */
    public final String readText(String name) throws IOException {
        String string;
        synchronized (FileStorage.class) {
            try {
                string = new String(new AtomicFile(new File((File)this.target, name)).readFully(), StandardCharsets.UTF_8);
            }
            catch (FileNotFoundException fileNotFoundException) {
                return null;
            }
        }
        return string;
    }

    /**
     * Goes back to the mark set in the constructor and returns the same reader, so the stream can
     * be read again from that point.
     */
    @Override
    public final Object resetReader() {
        MarkableReader markableReader = (MarkableReader)this.target;
        markableReader.reset();
        return markableReader;
    }

    /**
     * Replaces all values for the name with a single one. A value containing CR or LF is handed to
     * Platform.fail before anything is stored, which keeps serializeHeaders from writing extra
     * lines. A new list is put each time, so the written name takes this call's casing.
     */
    public final void setHeader(String string, String string2) {
        HeaderMap headerMap = (HeaderMap)this.target;
        if (string2 != null && (string2.contains("\n") || string2.contains("\r"))) {
            Platform.fail("value must not contain a new line or line feed");
            return;
        }
        String string3 = string.toLowerCase(Locale.US);
        HeaderList list = new HeaderList();
        list.add(string2);
        headerMap.put(string3, list);
        HeaderList headerList = (HeaderList)headerMap.get(string3);
        synchronized (headerList) {
            if (headerList.name == null) {
                headerList.name = string;
            }
        }
    }

    /**
     * Records the new visibility on the load-more config. A change from visible to hidden
     * re-enables loading on the wrapper reached through the config's owner. If there is a progress
     * bar, it is shown with VISIBLE (0) or hidden with INVISIBLE (4), which keeps its space in the
     * layout. Hiding also re-enables loading on this wrapper.
     */
    public final void setVisibleState(boolean bl) {
        LoadMoreAdapterWrapper loadMoreAdapterWrapper = (LoadMoreAdapterWrapper)this.target;
        BufferedSource bufferedSource = loadMoreAdapterWrapper.loadMoreConfig;
        boolean bl2 = bufferedSource.visible;
        bufferedSource.visible = bl;
        if (bl2 && !bl) {
            ((LoadMoreAdapterWrapper)((ComponentHub)bufferedSource.owner).target).loadMoreEnabled = true;
        }
        View progressBar = loadMoreAdapterWrapper.progressBar;
        if (progressBar != null) {
            if (bl) {
                progressBar.setVisibility(0);
            } else {
                progressBar.setVisibility(4);
            }
        }
        if (!bl) {
            loadMoreAdapterWrapper.loadMoreEnabled = true;
        }
    }

    @Override
    public final void logCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * For kind 18, the fragment in R.id.container is replaced to match the chosen item. Each
     * fragment is created on first use and cached on the activity, so later selections reuse the
     * same instance. This branch always returns false. Every other kind forwards the item to the
     * target's styles listener and returns false when that listener is null.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        byte by = this.kind;
        switch (by) {
            case 18: {
                ItemSelectedListener listener = ((BottomNavigationView)this.target).k;
                if (listener != null) {
                    MainActivity activity = ((MainActivityActions)listener).activity;
                    boolean bl = MainActivity.inPictureInPicture;
                    FragmentRegistry fragmentRegistry = activity.getSupportFragmentManager();
                    FragmentTransactionCompat transaction = new FragmentTransactionCompat(fragmentRegistry);
                    int n = menuItem.getItemId();
                    if (n == R.id.navigation_info) {
                        InfoFragment infoFragment = activity.streamController;
                        if (infoFragment == null) {
                            infoFragment = new InfoFragment();
                            activity.streamController = infoFragment;
                        }
                        transaction.replace(R.id.container, infoFragment, null, 2);
                        transaction.commit(true);
                    } else if (n == R.id.navigation_search) {
                        SearchFragment searchFragment = activity.searchFragment;
                        if (searchFragment == null) {
                            searchFragment = new SearchFragment();
                            activity.searchFragment = searchFragment;
                        }
                        transaction.replace(R.id.container, searchFragment, null, 2);
                        transaction.commit(true);
                    } else if (n == R.id.navigation_library) {
                        LibraryFragment libraryFragment = activity.webFragment;
                        if (libraryFragment == null) {
                            libraryFragment = new LibraryFragment();
                            activity.webFragment = libraryFragment;
                        }
                        transaction.replace(R.id.container, libraryFragment, null, 2);
                        transaction.commit(true);
                    } else if (n == R.id.navigation_settings) {
                        SettingsFragment settingsFragment = activity.settingsFragment;
                        if (settingsFragment == null) {
                            settingsFragment = new SettingsFragment();
                            activity.settingsFragment = settingsFragment;
                        }
                        transaction.replace(R.id.container, settingsFragment, null, 2);
                        transaction.commit(true);
                    }
                    menuItem.getItemId();
                    // This is set after any item is selected, even one that matches none of the
                    // four ids.
                    activity.fragmentShown = true;
                }
                return false;
            }
            default: {
                MenuItemListener menuItemListener = (MenuItemListener)((SonosDiscovery)this.target).styles;
                if (menuItemListener == null) return false;
                return menuItemListener.onMenuItemClick(menuItem);
            }
        }
    }

    @Override
    public final void onError(Exception exception, Object object) {
        // The payload must be a JSONObject or this cast throws; it is not used otherwise. Only the
        // exception reaches the kind-7 handler.
        object = (JSONObject)object;
        ((DelegatingHandler) this.target).handleError(exception);
    }

    @Override
    public final void onInstallResult(int n, Serializable serializable) {
        // Maps the codes from 1 to 8, plus 10 and 11, to their names; 9 and any other value give
        // an empty string.
        String string2 = n != 1 ? (n != 2 ? (n != 3 ? (n != 4 ? (n != 5 ? (n != 6 ? (n != 7 ? (n != 8 ? (n != 10 ? (n != 11 ? "" : "RESULT_DELETE_SKIP_FILE_SUCCESS") : "RESULT_INSTALL_SKIP_FILE_SUCCESS") : "RESULT_PARSE_EXCEPTION") : "RESULT_IO_EXCEPTION") : "RESULT_BASELINE_PROFILE_NOT_FOUND") : "RESULT_DESIRED_FORMAT_UNSUPPORTED") : "RESULT_NOT_WRITABLE") : "RESULT_UNSUPPORTED_ART_VERSION") : "RESULT_ALREADY_INSTALLED") : "RESULT_INSTALL_SUCCESS";
        // Codes 6, 7 and 8 (baseline profile not found, IO exception and parse exception) are
        // logged as errors, with the Serializable cast to Throwable as the cause. All other codes
        // are logged at debug level.
        if (n != 6 && n != 7 && n != 8) {
            Log.d("ProfileInstaller", string2);
        } else {
            Log.e("ProfileInstaller", string2, (Throwable)serializable);
        }
        ((ProfileInstallReceiver)this.target).setResultCode(n);
    }

    /**
     * When r(view) returns true, the view is shifted by its full width and made transparent, and
     * the method returns true. If d is 0 in right-to-left layout, or 1 in left-to-right layout,
     * the view moves left; every other case moves it right. For example, a width of 300 with d 0
     * in left-to-right layout gives +300.
     */
    @Override
    public final boolean performSwipeReveal(View view) {
        SwipeDismissBehavior swipeDismissBehavior = (SwipeDismissBehavior)this.target;
        if (swipeDismissBehavior.r(view)) {
            boolean bl = view.getLayoutDirection() == 1;
            byte by = swipeDismissBehavior.d;
            int n = by == 0 && bl || by == 1 && !bl ? -view.getWidth() : view.getWidth();
            WeakHashMap weakHashMap = ViewPropertyStore.entries;
            view.offsetLeftAndRight(n);
            view.setAlpha(0.0f);
            return true;
        }
        return false;
    }

    /**
     * Puts the given first line and a CRLF in front of the header block, for example a request
     * line followed by the header lines and the closing blank line.
     */
    public final String serializeWithLine(String string) {
        StringBuilder stringBuilder = this.serializeHeaders();
        stringBuilder.insert(0, string + "\r\n");
        return stringBuilder.toString();
    }

    /**
     * Writes one "Name: value" line ending in CRLF per stored value, in HeaderMap key order, using
     * each name's stored casing. It then adds a final CRLF, so an empty map yields just that CRLF.
     */
    public final StringBuilder serializeHeaders() {
        StringBuilder stringBuilder = new StringBuilder(256);
        Iterator iterator = ((HeaderMap)this.target).keySet().iterator();
        while (iterator.hasNext()) {
            HeaderList headerList = (HeaderList)((HeaderMap)this.target).get(iterator.next());
            int n = headerList.size();
            for (int i = 0; i < n; ++i) {
                String string2 = (String)headerList.get(i);
                String string3;
                synchronized (headerList) {
                    string3 = (String)headerList.name;
                }
                stringBuilder.append(string3);
                stringBuilder.append(": ");
                stringBuilder.append(string2);
                stringBuilder.append("\r\n");
            }
        }
        stringBuilder.append("\r\n");
        return stringBuilder;
    }

    @Override
    public final Iterator splitIterator(DropboxRemote dropboxRemote, CharSequence charSequence) {
        // Each call creates a new SplitIterator over the sequence, with this wrapper passed in as
        // its splitter.
        return new SplitIterator(this, dropboxRemote, charSequence, (byte)0);
    }

    @Override
    public final String toString() {
        // Kind 3 prints the serialized headers; every other kind uses Object's default.
        switch (this.kind) {
            default: {
                return super.toString();
            }
            case 3: 
        }
        return this.serializeHeaders().toString();
    }

    public final void writeText(String name, String text) throws IOException {
        // Takes the same class lock as readText, so reads and writes made through this class do
        // not overlap.
        synchronized (FileStorage.class) {
            FileStorage.writeFileAtomically(new File((File)this.target, name), text);
        }
    }
}
