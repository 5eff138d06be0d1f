/*
 * Bundles many small callback, stream and factory interfaces into one class that holds a single
 * `target` object and a `kind` byte. Each interface method casts `target` to the type it needs, so
 * an instance only supports the methods that match the object it was built with; any other call
 * fails with a ClassCastException. `createResult` and `onError` also branch on `kind`. The static
 * helpers serve speaker discovery: pulling an IPv4 address out of a discovery response, logging,
 * and `saveSpeakers`. `saveSpeakers` persists addresses, seeds per-zone defaults in `AppGlobals`
 * under `LOCK`, picks the current zone and starts a refresh thread for each zone.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import frontier.sonostube.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DelegatingHandler implements TreeVisitor, MenuCallback, ByteStream, ResultSource, AssetSource, UriResolver, ThumbnailSource, ProgressListener, DataSourceFactory, SampleTimeIndex, InsetsListener, ResultListener2, ValueSupplier {
    public static DelegatingHandler sharedInstance;
    /**
     * Five back-off delays in milliseconds, rising from zero to four seconds.
     */
    public static final long[] RETRY_DELAYS_MS = {0L, 400L, 1200L, 2500L, 4000L};
    /**
     * Guards the seeding of the per-zone level, offset and enabled maps in `saveSpeakers`.
     */
    public static final Object LOCK = new Object();
    /**
     * Single-column projection for the thumbnail query: MediaStore's file path column.
     */
    public static final String[] DATA_PROJECTION = {"_data"};
    
    /**
     * Records which constructor built the instance. `createResult` (7 versus other) and `onError`
     * (8 versus other) read it to pick a branch.
     */
    public final byte kind;
    /**
     * The one delegate behind every interface method; it may be a stream, a builder, a presenter,
     * a layout, an HTTP client or a list, depending on the constructor.
     */
    public final Object target;
    
    public DelegatingHandler(final Object target, final byte kind) {
        this.kind = kind;
        this.target = target;
    }
    
    /**
     * Kind 28 wraps a factory so that `resolve` can forward to it.
     */
    public DelegatingHandler(final DataSourceFactory dataSourceFactory) {
        this.kind = 28;
        this.target = dataSourceFactory;
    }
    
    /**
     * Rejects negative padding on any side of `rect` before keeping the color resolver as the
     * target.
     */
    public DelegatingHandler(final ColorStateList colorStateList, final ColorStateList colorStateList2, final ColorStateList colorStateList3, final int n, final ColorResolver colorResolver, final Rect rect) {
        this.kind = 13;
        
        BufferUtil.checkNonNegative(rect.left);
        BufferUtil.checkNonNegative(rect.top);
        BufferUtil.checkNonNegative(rect.right);
        BufferUtil.checkNonNegative(rect.bottom);
        
        this.target = colorResolver;
    }
    
    public DelegatingHandler(final TextView textView) {
        this.kind = 24;
        this.target = new TextViewHelper(textView);
    }
    
    public DelegatingHandler(final EditText editText) {
        this.kind = 23;
        this.target = new EditTextHelper(editText, (byte) 26);
    }
    
    /**
     * Only the callback is kept as the target.
     */
    public DelegatingHandler(final Matcher delegate, final TaggedCallback callback) {
        this.kind = 9;
        this.target = callback;
    }
    
    /**
     * For kinds 20, 3, 11 and 17 the target is created here. Every other kind gets a
     * DefaultDelegate.
     */
    public DelegatingHandler(final byte kind) {
        this.kind = kind;
        switch (kind) {
            case 20:
                // A TaggedHolder target is what `createDataSource` needs.
                this.target = new TaggedHolder((byte) 9);
                return;
            case 3:
                this.target = new ListenerAdapter(this);
                return;
            case 11:
                // A list target of this sort is what `getItemsAt` returns for non-negative times.
                this.target = new CopyOnWriteArrayList<>();
                return;
            case 17:
                // A ByteCodec target is what the non-7 branch of `createResult` needs.
                this.target = new ByteCodec((byte) 15);
                return;
            default:
                this.target = new DefaultDelegate();
        }
    }
    
    /** Returns the IPv4 address from the first matching location header of a discovery response. */
    public static String extractLocationIp(final String response) {
        // Tried in order: a plain http LOCATION header first, then two https secure-location
        // headers. Each captures only the digits and dots between the scheme and the port colon,
        // so a host name there does not match.
        final String[] patterns = {"LOCATION:\\s*http://([\\d.]+):", "SECURELOCATION\\.UPNP\\.ORG:\\s*https://([\\d.]+):",
                "X-SONOS-HHSECURELOCATION:\\s*https://([\\d.]+):"};
        for (int i = 0; i < 3; i++) {
            // Compiled on each call and matched case-insensitively anywhere in the text, so header
            // case and position do not matter.
            final Matcher matcher = Pattern.compile(patterns[i], Pattern.CASE_INSENSITIVE).matcher(response);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        // Reached only when none of the three headers carries a numeric host.
        return null;
    }
    
    /**
     * Sorts a copy, so the caller's list keeps its order. For example ["b", "a"] gives "a b".
     */
    public static String joinSorted(final ArrayList<String> list) {
        final ArrayList<String> list2 = new ArrayList<String>(list);
        Collections.sort(list2);
        return String.join(" ", list2);
    }
    
    /**
     * The fixed prefix lets discovery messages be filtered in the debug log.
     */
    public static void logDiscovery(final String s) {
        Logger3.debug("SonosDiscovery_".concat(s));
    }
    
    /**
     * Stores the known speaker addresses, makes sure a current zone is selected,
     * marks it and its group members as selected and refreshes every speaker.
     */
    public static void saveSpeakers(final Context context, final String lastIp) {
        // One boxed zero, shared as the default level and offset for new zones.
        final Integer zero = 0;
        final Context appContext = context.getApplicationContext();
        // Opens the preference file in private mode (0) only if no preferences object is cached
        // yet.
        if (AppGlobals.preferences == null) {
            AppGlobals.preferences = appContext.getSharedPreferences(appContext.getString(R.string.preference_file_key), 0);
        }
        // Collects each zone's IP once, in map iteration order, skipping null zones and null IPs.
        final ArrayList<String> ips = new ArrayList<>();
        final ArrayList zones = new ArrayList<>(AppGlobals.itemsById.values());
        for (final Object o : zones) {
            final SonosZone zone = (SonosZone) o;
            if (zone != null) {
                final String ip = zone.ip;
                if (ip != null && !ips.contains(ip)) {
                    ips.add(zone.ip);
                }
            }
        }
        try {
            // Replaces the in-memory address list with the one just collected.
            AppGlobals.savedIps.clear();
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        AppGlobals.savedIps.addAll(ips);
        final SharedPreferences.Editor editor = AppGlobals.preferences.edit();
        // Saved as a HashSet copy, so the stored set is independent of the list.
        editor.putStringSet(appContext.getString(R.string.key_saved_ips), new HashSet<>(ips));
        // The last-used IP is overwritten only when the caller passes one.
        if (lastIp != null) {
            editor.putString(appContext.getString(R.string.key_last_sonos_ip), lastIp);
        }
        editor.apply();
        // Entries are taken once and reused for the defaults and the refresh threads, so zones
        // added after this point are not seen by either.
        final ArrayList entries = new ArrayList<>(AppGlobals.itemsById.entrySet());
        // `putIfAbsent` keeps a zone's existing level, offset and enabled flag across repeated
        // saves. Only ids new to the maps get 0, 0 and true.
        synchronized (LOCK) {
            for (final Object o : entries) {
                final Map.Entry entry = (Map.Entry) o;
                if (entry.getKey() != null) {
                    AppGlobals.levelById.putIfAbsent((String) entry.getKey(), zero);
                    AppGlobals.offsetById.putIfAbsent((String) entry.getKey(), zero);
                    AppGlobals.enabledById.putIfAbsent((String) entry.getKey(), Boolean.TRUE);
                }
            }
        }
        SonosZone current = null;
        // Settles the current id before zones are marked. A known standalone id is kept, a known
        // grouped id moves to its group's key, and an unknown or null id falls back to some group
        // or standalone id.
        selectCurrent: {
            if (AppGlobals.unifiedId != null && AppGlobals.itemsById.containsKey(AppGlobals.unifiedId)) {
                if (!AppGlobals.standaloneIds.contains(AppGlobals.unifiedId)) {
                    // Switch to the coordinator of the group that contains the current zone.
                    final Iterator iterator = AppGlobals.groupMembers.entrySet().iterator();
                    Map.Entry group;
                    // Stops when the current id is itself a group key (it is already the
                    // coordinator) or appears in a group's member list. For example, if the id is
                    // listed under key "G", `unifiedId` becomes "G". If no group matches, the id
                    // stays unchanged.
                    do {
                        if (!iterator.hasNext()) {
                            break selectCurrent;
                        }
                        group = (Map.Entry) iterator.next();
                        if (((String) group.getKey()).equals(AppGlobals.unifiedId)) {
                            break selectCurrent;
                        }
                    } while (!((List) group.getValue()).contains(AppGlobals.unifiedId));
                    AppGlobals.unifiedId = (String) group.getKey();
                    editor.putString(appContext.getString(R.string.key_cur_uuid), AppGlobals.unifiedId);
                    editor.apply();
                }
            } else {
                // Fallback order is the first group key in the map's iteration order, then the
                // first standalone id, else null. A new id is saved only when one is found.
                AppGlobals.unifiedId = null;
                if (!AppGlobals.groupMembers.isEmpty()) {
                    AppGlobals.unifiedId = (String) ((Map.Entry) AppGlobals.groupMembers.entrySet().iterator().next()).getKey();
                } else if (!AppGlobals.standaloneIds.isEmpty()) {
                    AppGlobals.unifiedId = (String) AppGlobals.standaloneIds.get(0);
                }
                if (AppGlobals.unifiedId != null) {
                    editor.putString(appContext.getString(R.string.key_cur_uuid), AppGlobals.unifiedId);
                    editor.apply();
                }
            }
        }
        // `current` can still be null when the chosen id has no entry in `itemsById`.
        if (AppGlobals.unifiedId != null) {
            current = (SonosZone) AppGlobals.itemsById.get(AppGlobals.unifiedId);
        }
        if (AppGlobals.unifiedId != null) {
            if (current != null) {
                current.selected = true;
            }
            // For a group, every other member found in `itemsById` is marked as well; the
            // coordinator itself was marked just above. Flags are only set to true here, never
            // cleared.
            if (!AppGlobals.standaloneIds.contains(AppGlobals.unifiedId)) {
                final List members = (List) AppGlobals.groupMembers.get(AppGlobals.unifiedId);
                if (members != null) {
                    for (final Object o : members) {
                        final String memberId = (String) o;
                        final SonosZone member = (SonosZone) AppGlobals.itemsById.get(memberId);
                        if (member != null && !memberId.equals(AppGlobals.unifiedId)) {
                            member.selected = true;
                        }
                    }
                }
            }
        }
        // Listeners hear of the change after the selection flags are set but before any refresh
        // starts.
        SelectionNotifier.notifyChanged();
        // Starts one plain thread per entry whose key and zone are both non-null, so N zones start
        // N concurrent refreshes.
        for (final Object o : entries) {
            final Map.Entry entry = (Map.Entry) o;
            final String key = (String) entry.getKey();
            final SonosZone value = (SonosZone) entry.getValue();
            if (key != null && value != null) {
                new Thread(new SpeakerRefreshTask(key, value)).start();
            }
        }
    }
    
    public static DelegatingHandler createCalendarItemStyle(final Context context, final int n) {
        BufferUtil.checkArgument("Cannot create a CalendarItemStyle with a styleResId of 0", n != 0);
        // Attribute indices follow the order of the `StateStyleables.ATTRS_SEARCH` array; a
        // missing dimension reads as 0.
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(n, StateStyleables.ATTRS_SEARCH);
        final int dimensionPixelOffset = obtainStyledAttributes.getDimensionPixelOffset(0, 0);
        final int dimensionPixelOffset2 = obtainStyledAttributes.getDimensionPixelOffset(2, 0);
        final int dimensionPixelOffset3 = obtainStyledAttributes.getDimensionPixelOffset(1, 0);
        final int dimensionPixelOffset4 = obtainStyledAttributes.getDimensionPixelOffset(3, 0);
        // The indices are taken out of order: attribute 0 is left, 2 is top, 1 is right and 3 is
        // bottom.
        final Rect rect = new Rect(dimensionPixelOffset, dimensionPixelOffset2, dimensionPixelOffset3, dimensionPixelOffset4);
        final ColorStateList colorList = BaseHolder2.getColorList(context, obtainStyledAttributes, 4);
        final ColorStateList colorList2 = BaseHolder2.getColorList(context, obtainStyledAttributes, 9);
        final ColorStateList colorList3 = BaseHolder2.getColorList(context, obtainStyledAttributes, 7);
        final int dimensionPixelSize = obtainStyledAttributes.getDimensionPixelSize(8, 0);
        final ColorResolver build = ColorResolver.of(obtainStyledAttributes.getResourceId(5, 0), obtainStyledAttributes.getResourceId(6, 0), context).build();
        // Recycled only after every value is read, since a TypedArray must not be used after
        // recycle.
        obtainStyledAttributes.recycle();
        return new DelegatingHandler(colorList, colorList2, colorList3, dimensionPixelSize, build, rect);
    }
    
    public StyleResult getItemStyle(final int n) {
        return null;
    }
    
    public final CallbackRef getCallback() {
        return (CallbackRef) this.target;
    }
    
    public final UUID getNamespaceId() {
        return Namespaces.ID;
    }
    
    public final EmptyStateView getEmptyState() {
        return null;
    }
    
    public final int getVersion() {
        return 1;
    }
    
    @Override
    public final Object resolve(final Uri uri, final ParseInput input) throws IOException {
        final BasePlaylist basePlaylist = (BasePlaylist) ((DataSourceFactory) this.target).resolve(uri, input);
        final List emptyList = Collections.emptyList();
        BasePlaylist include;
        if (emptyList != null && !emptyList.isEmpty()) {
            include = (BasePlaylist) basePlaylist.toRealPlaylist();
        } else {
            include = basePlaylist;
        }
        return include;
    }
    
    public final void setListener(final EventDispatcher listener) {
    }
    
    public final void removeListener(final EventDispatcher listener) {
    }
    
    /**
     * Requires a FragmentHost target.
     */
    public final void notifyDataChanged() {
        ((FragmentHost) this.target).searchView.refresh();
    }
    
    @Override
    public final void onSelectionChanged(final MenuHost menuHost, final boolean b) {
        // For a submenu, the parent menu's presenter is collapsed before the presenter's own
        // callback, if any, is told.
        if (menuHost instanceof SubMenuBuilder) {
            ((SubMenuBuilder)menuHost).parentMenu.getMenuPresenter().setExpanded(false);
        }
        final MenuCallback callback = ((ActionMenuPresenter)this.target).callback;
        if (callback != null) {
            callback.onSelectionChanged(menuHost, b);
        }
    }
    
    @Override
    public final void visitHead(final Context2 childContext) {
        final StringBuilder sb = (StringBuilder)this.target;
        if (childContext instanceof TextNode) {
            ElementNode.appendText(sb, (TextNode)childContext);
        }
        else if (childContext instanceof ElementNode) {
            final ElementNode elementNode = (ElementNode)childContext;
            // No separator is ever added at the very start of the text.
            if (sb.length() > 0) {
                // An inline element other than br gets a space only when its tag has flag 1024, it
                // has children, and the traversal of its subtree sets `atomicBoolean`.
                if (!elementNode.isBlock() && !elementNode.hasName("br")) {
                    if (!elementNode.tag.is(1024) || elementNode.children.size() <= 0) {
                        return;
                    }
                    final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                    Checks2.traverse(new ChunkWriter2(atomicBoolean, (byte) 12), elementNode);
                    if (!atomicBoolean.get()) {
                        return;
                    }
                }
                // Avoids doubled whitespace. For example, "a" followed by a block element becomes
                // "a ", but "a " is left unchanged.
                if (!TextNode.endsWithWhitespace(sb)) {
                    sb.append(' ');
                }
            }
        }
    }
    
    @Override
    public final void visitTail(Context2 context2) {
        final StringBuilder sb = (StringBuilder)this.target;
        if (context2 instanceof ElementNode) {
            final ElementNode elementNode = (ElementNode)context2;
            final NodeFlags tag = elementNode.tag;
            // `context2` is reused from here on to hold the following sibling.
            context2 = context2.nextSibling();
            // Without these tag flags, a space is only added after an element holding a block child.
            if (!tag.is(1024) && (tag.flags & 0x4) == 0x0) {
                int i = 0;
                while (true) {
                    if (i >= elementNode.children.size()) {
                        return;
                    }
                    final Context2 child = elementNode.childAt(i);
                    if (child instanceof ElementNode && ((ElementNode) child).isBlock()) {
                        break;
                    }
                    ++i;
                }
            }
            // A space follows only if the next sibling is a text node or an element without tag
            // flag 0x4. With no next sibling, nothing is added.
            if (!(context2 instanceof TextNode)) {
                if (!(context2 instanceof ElementNode) || (((ElementNode) context2).tag.flags & 0x4) != 0x0) {
                    return;
                }
            }
            if (!TextNode.endsWithWhitespace(sb)) {
                sb.append(' ');
            }
        }
    }
    
    @Override
    public void onLevel(final int n) {
    }
    
    @Override
    public void onStateChanged(final int n) {
    }
    
    @Override
    public void onScale(final int n, final float n2) {
    }
    
    @Override
    public final int getSteps() {
        return 1;
    }
    
    @Override
    public final int getNextIndex(final long time) {
        if (time < 0L) {
            return 0;
        }
        return -1;
    }
    
    @Override
    public final List getItemsAt(final long time) {
        if (time >= 0L) {
            return (List) this.target;
        }
        return Collections.EMPTY_LIST;
    }
    
    private WindowInsetsCompat syncState(final View view, final WindowInsetsCompat windowInsetsCompat) {
        final WindowInsets2 insets = windowInsetsCompat.insets;
        final CoordinatorLayout coordinatorLayout = (CoordinatorLayout)this.target;
        // New insets are stored only when they differ from the last ones, so repeated identical
        // dispatches do not cause a relayout.
        if (!Objects.equals(coordinatorLayout.t, windowInsetsCompat)) {
            coordinatorLayout.t = windowInsetsCompat;
            final boolean u = windowInsetsCompat.getSystemTop() > 0;
            coordinatorLayout.u = u;
            // XOR with true negates the flag: drawing is turned on when there is a top system
            // inset or a background, and off otherwise.
            boolean willNotDraw = false;
            if (u || coordinatorLayout.getBackground() != null) {
                willNotDraw = true;
            }
            coordinatorLayout.setWillNotDraw(willNotDraw ^ true);
            if (!insets.hasSystemWindowInsets()) {
                for (int childCount = coordinatorLayout.getChildCount(), i = 0; i < childCount; ++i) {
                    final View child = coordinatorLayout.getChildAt(i);
                    if (child.getFitsSystemWindows() && ((CoordinatorParams) child.getLayoutParams()).behavior != null && insets.hasSystemWindowInsets()) {
                        break;
                    }
                }
            }
            coordinatorLayout.requestLayout();
        }
        // The insets are returned unconsumed.
        return windowInsetsCompat;
    }
    
    public final boolean requestLoad(final LoadListener loadListener) {
        // While `AppGlobals.isBusy` is set, this returns false and starts nothing. Otherwise it
        // sets the flag and starts one background thread, returning true.
        if (AppGlobals.isBusy) {
            return false;
        }
        AppGlobals.isBusy = true;
        new Thread(new BackgroundTask2(this, loadListener, (byte) 11)).start();
        return true;
    }
    
    @Override
    public final boolean onSubMenuSelected(final MenuHost menuHost) {
        final ActionMenuPresenter actionMenuPresenter = (ActionMenuPresenter)this.target;
        // The presenter's root menu is refused. For a submenu, its item id is recorded as the open
        // submenu, and the presenter's callback decides; the answer is false when no callback is
        // set.
        if (menuHost == actionMenuPresenter.menuBuilder) {
            return false;
        }
        actionMenuPresenter.openSubMenuId = ((SubMenuBuilder) menuHost).item.itemId;
        final MenuCallback callback = actionMenuPresenter.callback;
        return callback != null && callback.onSubMenuSelected(menuHost);
    }
    
    public StyleResult getTodayStyle(final int n) {
        return null;
    }
    
    @Override
    public final Object createState() {
        // The left half of the PairHolder becomes the factory and the right half the allocator.
        final PairHolder pairHolder = (PairHolder)this.target;
        return new ObjectBuilder((Factory) pairHolder.left, (Allocator) pairHolder.right);
    }
    
    @Override
    public final ResultFactory createResult(final Allocator allocator) {
        // Kind 7 loads from an AssetManager target and passes this instance along as the asset
        // opener. Every other kind decodes with a ByteCodec target, as built for kind 17.
        switch (this.kind) {
            case 7:
                return new AssetLoader((AssetManager) this.target, this, (byte) 0);
            default:
                return new ByteLoader((ByteCodec) this.target, (byte) 1);
        }
    }
    
    @Override
    public final OpenResult open(final AssetManager assetManager, final String path) {
        return new AssetOpener(assetManager, path, (byte) 1);
    }
    
    public boolean handleResult(final int n, final int n2, final Bundle bundle) {
        return false;
    }

    @Override
    public final short readShort() throws IOException {
        final int read = ((InputStream) this.target).read();
        if (read != -1) {
            return (short)read;
        }
        throw new EndOfFileException();
    }

    @Override
    public final int readFully(final byte[] array, final int n) throws IOException {
        int total = 0;
        int read = 0;
        for (; total < n; total += read) {
            read = ((InputStream) this.target).read(array, total, n - total);
            if (read == -1) {
                break;
            }
        }
        if (total == 0 && read == -1) {
            throw new EndOfFileException();
        }
        return total;
    }

    @Override
    public final long skip(final long n) throws IOException {
        final InputStream inputStream = (InputStream) this.target;
        if (n < 0L) {
            return 0L;
        }
        long n2 = n;
        while (n2 > 0L) {
            long skip = inputStream.skip(n2);
            if (skip <= 0L) {
                if (inputStream.read() == -1) {
                    break;
                }
                skip = 1L;
            }
            n2 -= skip;
        }
        return n - n2;
    }

    @Override
    public final int readUnsignedShort() throws IOException {
        // Big-endian: the left operand is evaluated first, so the first byte becomes the high
        // half. Bytes 0x12 then 0x34 give 0x1234.
        return this.readShort() << 8 | this.readShort();
    }

    @Override
    public final void onError(final Exception ex) {
        // Kind 8 fails an HttpRequest3 target. Every other kind passes the exception to an
        // ErrorHandler target.
        switch (this.kind) {
            default:
                ((ErrorHandler) this.target).onError(ex);
                break;
            case 8:
                ((HttpRequest3) this.target).fail(ex);
        }
    }

    @Override
    public final DataSource createDataSource() {
        // Requires the TaggedHolder target built for kind 20; each call wraps it in a new data
        // source.
        return new TaggedDataSource((TaggedHolder) this.target);
    }

    @Override
    public final long positionOf(final int n) {
        // Only index 0 exists, at time 0; any other index fails the assertion.
        Assertions.checkTrue(n == 0);
        return 0L;
    }
    
    /**
     * Acquires a multicast lock so the device receives multicast discovery traffic over Wi-Fi.
     * Because it is not reference-counted, one `release` frees it however often it was acquired.
     * The caller owns the returned lock. Null is returned when the Wi-Fi service is missing or any
     * step throws, such as a SecurityException without the multicast permission.
     */
    public final WifiManager.MulticastLock checkAccess() {
        try {
            final WifiManager wifiManager = (WifiManager) ((Activity) this.target).getApplicationContext().getSystemService("wifi");
            if (wifiManager == null) {
                return null;
            }
            final WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("SonosTube.discovery");
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
            return multicastLock;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    @Override
    public final Cursor queryThumbnail(final Uri uri) {
        // Selects the path of the mini thumbnail (kind 1) for the video whose id is the Uri's last
        // path segment. The caller must close the cursor, which may be null.
        return ((ContentResolver) this.target).query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, DATA_PROJECTION, "kind = 1 AND video_id = ?", new String[]{uri.getLastPathSegment()}, null);
    }
    
    public final SharedFolderArgs getDropboxMetadata(final String s) throws DropboxApiException {
        try {
            // The metadata RPC is sent with the three boolean options false. A request error is
            // rethrown as DropboxApiException, carrying the user message and the error details.
            return (SharedFolderArgs) ((HttpClient) this.target).rpcCall("api.dropboxapi.com", "2/files/get_metadata", new MetadataArgs(s, false, false, false, null), false, DescriptorFormatter.metadataRequest, DescriptorFormatter.metadataResponse, ToStringHelpers.metadataError);
        }
        catch (DropboxRequestException ex2) {
            final ErrorDetails errorDetails = (ErrorDetails) ex2.error;
            throw new DropboxApiException(ex2.userMessage, errorDetails);
        }
    }
    
    public final LongpollResult getDropboxLongpoll(final String s) {
        try {
            try {
                // A request error with a value becomes an ApiRequestException whose message names
                // the endpoint. A null error value is handed to `NullChecks.throwNull`.
                return (LongpollResult) ((HttpClient) this.target).rpcCall("notify.dropboxapi.com", "2/files/list_folder/longpoll", new LongpollArgs(90L, s), true, DescriptorFormatter.longpollRequest, DescriptorFormatter.longpollResponse, ToStringHelpers.longpollError);
            }
            catch (DropboxRequestException ex) {
                final LongpollError error = (LongpollError) ex.error;
                final ApiRequestException apiException = new ApiRequestException(ErrorFormatter.format(ex.userMessage, error, "2/files/list_folder/longpoll"));
                if (error != null) {
                    throw apiException;
                }
                NullChecks.throwNull("errorValue");
                return null;
            }
        }
        catch (Throwable thrown) {
            // Checked exceptions leave unchanged and undeclared through this rethrow.
            throw sneakyThrow(thrown);
        }
    }
    
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat windowInsetsCompat) {
        return this.syncState(view, windowInsetsCompat);
    }
    
    public final CursorResult getDropboxCursor() {
        try {
            final ListFolderArgs args = new ListFolderArgs("", false, false, false, false, true, null, null, null, true, false);
            try {
                // Uses the same error handling as the longpoll call.
                return (CursorResult) ((HttpClient) this.target).rpcCall("api.dropboxapi.com", "2/files/list_folder/get_latest_cursor", args, false, DescriptorFormatter.cursorRequest, DescriptorFormatter.cursorResponse, ToStringHelpers.cursorError);
            }
            catch (DropboxRequestException ex) {
                final ListFolderError error = (ListFolderError) ex.error;
                final ApiRequestException apiException = new ApiRequestException(ErrorFormatter.format(ex.userMessage, error, "2/files/list_folder/get_latest_cursor"));
                if (error != null) {
                    throw apiException;
                }
                NullChecks.throwNull("errorValue");
                return null;
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates as is. The
        // RuntimeException return type only lets callers write `throw`.
        throw (T) thrown;
    }
}
