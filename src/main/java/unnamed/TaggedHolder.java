/*
 * Packs many unrelated roles into one class: the kind byte picks a role at construction, and the
 * untyped first and second slots hold that role's state, which each method casts to the shape it
 * expects. The larger roles are these: a two-way playlist sync that hashes canonical JSON, merges
 * playlists by key and keeps the last synced revision and hash in shared preferences; a grouped
 * linked map whose entries hold value buckets on a circular list; a section registry; a digest
 * cache; and a transport backend lookup from manifest metadata. Others are a newline splitter
 * feeding a header parser, a timestamp seek over a start-coded byte stream, and fragment lifecycle
 * dispatch that also styles dialog windows. A method works only on a holder whose constructor
 * filled the slots with the types it casts to, so the constructor used must match the methods
 * later called.
 */
package unnamed;

import android.animation.Animator;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.BaseBundle;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Model.SheetLayout;
import frontier.sonostube.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Holder whose behaviour is selected by kind; first and second hold the state of each kind.
public final class TaggedHolder implements rt, LoadListener, VolumeChangeListener, ri1, lu0, fh {

    /**
     * Role selector fixed at construction; toString and get branch on it, and the byte-only
     * constructor uses it to choose which containers to create.
     */
    public final byte kind;
    /**
     * Role state whose types depend on the constructor used; methods cast them without checks, so
     * a holder built for another role fails at the first cast that meets a different type.
     */
    public Object first, second;

    /**
     * Stores only the kind; flag is not kept and both slots stay null until something assigns
     * them.
     */
    public TaggedHolder(
                    byte kind,
                    boolean flag
            )
    {
        this.kind = kind;
    }

    /**
     * Puts value in first and leaves second null, which findBackend and unmodifiableView read as
     * "not built yet" and fill on first use.
     */
    public TaggedHolder(Object value, byte kind)
    {
        this.kind = kind;

        this.first = value;
        this.second = null;
    }

    /**
     * Stores left in first and right in second as given; methods reading both slots, such as
     * onNetworkChanged, onBrightnessChanged and b, depend on this argument order.
     */
    public TaggedHolder(Object left, Object right, byte kind){
        this.kind = kind;

        this.first = left;
        this.second = right;
    }

    /**
     * Kind 21: second keeps the described object and first starts an empty list that addParam
     * appends to and toString prints after second's simple class name.
     */
    public TaggedHolder(Object target)
    {
        kind = 21;
        second = target;
        this.first = new ArrayList();
    }

    /**
     * Kind 22: getClass() throws NullPointerException for a null source before getTag is reached;
     * toString renders the pair as <tag>: message.
     */
    public TaggedHolder(TagSource source, String message)
    {
        kind = 22;
        source.getClass();
        this.first = source.getTag();
        this.second = message;
    }

    /**
     * Builds the message with String.format now, so a bad format string throws here rather than
     * later in toString.
     */
    public TaggedHolder(
                    TagSource source,
                    String format,
                    Object[] args
            )
    {
        kind = 22;
        source.getClass();
        this.first = source.getTag();
        this.second = String.format(format, args);
    }

    /**
     * The order crosses over: what goes into second and message into first; localBoolean is not
     * stored.
     */
    public TaggedHolder(
                    byte kind,
                    Object what,
                    Object message,
                    boolean localBoolean
            )
    {
        this.kind = kind;

        second = what;
        first = message;
    }

    /**
     * Kind 17: first holds the Allocator built from source and second a new PlaylistManager of
     * kind 4.
     */
    public TaggedHolder(Allocator source)
    {
        kind = 17;
        Allocator copy = new Allocator(source);
        second = new PlaylistManager((byte) 4);
        this.first = copy;
    }

    /**
     * Kind 24: the row is stored in second and first stays null.
     */
    public TaggedHolder(bh1 row)
    {
        kind = 24;
        second = row;
    }

    /**
     * Kind 3: first is the CopyOnWriteArrayList of registered holders that each dispatch method
     * walks, and second is the manager whose w field supplies the parent to forward to.
     */
    public TaggedHolder(androidx.fragment.app.a manager)
    {
        kind = 3;
        this.first = new CopyOnWriteArrayList();
        second = manager;
    }

    /**
     * Kind 26: first adjusts timestamps found by d, second is the scratch buffer d reads into and
     * g resets.
     */
    public TaggedHolder(
                    h72 adjuster
            )
    {
        kind = 26;
        first = adjuster;
        second = new wb1();
    }

    /**
     * Kind 11, the sync role: first is the remote used for metadata, download and upload, second
     * the local text reader and writer; provider is not stored.
     */
    public TaggedHolder(
                    DropboxRemote remote,
                    ObjectWrapper callback,
                    NullMediaCallbacks provider
            )
    {
        kind = 11;
        first = remote;
        second = callback;
    }

    /**
     * Kind 2: only the animator is kept, in second.
     */
    public TaggedHolder(Animator animator)
    {
        kind = 2;
        first = null;
        second = animator;
    }

    /**
     * Kind 5 from parallel lists: colors element i pairs with positions element i. positions needs
     * at least as many elements as colors or get throws IndexOutOfBoundsException; extra positions
     * are ignored, and a null element fails while unboxing.
     */
    public TaggedHolder(
                    ArrayList colors,
                    ArrayList positions
            ){
        int valuesLength = colors.size();
        this.first  = new int[valuesLength];
        this.second = new float[valuesLength];
        for (int iValue = 0; iValue < valuesLength; iValue++) {
            ((int[])this.first)[iValue] = ((Integer)colors.get(iValue)).intValue();
            ((float[])this.second)[iValue] = ((Float)positions.get(iValue)).floatValue();
        }

        kind = 5;
    }

    /**
     * Two stops: startAlpha at position 0 and endAlpha at position 1.
     */
    public TaggedHolder(int startAlpha, int endAlpha)
    {
        kind = 5;
        first = new int[] {
                startAlpha,
                endAlpha};
        second = new float[] {
                0.0F,
                1.0F};
    }

    /**
     * Three evenly spaced stops, e.g. (10, 128, 255) gives ints {10, 128, 255} at positions {0,
     * 0.5, 1}.
     */
    public TaggedHolder(
                    int startAlpha,
                    int middleAlpha,
                    int endAlpha
            )
    {
        kind = 5;
        first = new int[] {
                startAlpha,
                middleAlpha,
                endAlpha};
        second = new float[] {
                0.0F,
                0.5F,
                1.0F};
    }

    /**
     * Builds empty containers for the kind. The default branch, a head entry plus a key map, is
     * the shape putEntry, popEntry, pollLeastRecent and toString kind 6 cast to. Kind 12 gives the
     * pending-line buffer s uses, kind 27 the registry of getOrCreateList and findSubtypes, kind
     * 29 the cache digestKey locks, and kind 9 leaves second null so unmodifiableView builds it
     * lazily.
     */
    public TaggedHolder(byte kind){
        this.kind = kind;

        switch(kind){
            case 9:
                this.first = new HashMap();
                break;
            case 12:
                first = new dj();
                break;
            case 18:
                first = new AtomicReference();
                second = new e9(0);
                break;
            case 27:
                first = new ArrayList();
                second = new HashMap();
                break;
            case 29:
                first = new ux0(1000L);
                second = zc2.w(10, new TaggedFactory((byte) 12));
                break;
            default:
                this.first = new oh0(null);
                this.second = new HashMap();
                break;
        }
    }

    /**
     * Returns the first of name, playlist_id and channel_id that is present, as key:value; e.g.
     * {"playlist_id":"PL1","name":"Mix"} gives name:Mix because name is tried first. Returns null
     * when none is present, which makes callers skip the object.
     */
    public static String keyOf(JSONObject object) {
        String[] keys = new String[]{"name","playlist_id","channel_id"};

        for(int i = 0; i < 3; i++){
            String key = keys[i];

            if(!object.has(key)) continue;
            return key + ":" + object.optString(key);
        }
        return null;
    }

    /**
     * Hashes array text in a form independent of key order and whitespace, so [{"b":1,"a":2}] and
     * [ {"a":2, "b":1} ] give the same result; text that does not parse as a JSON array is hashed
     * as raw text instead.
     */
    public static String canonicalHash(String json)
    {
        try
        {
            StringBuilder cj = new StringBuilder();
            appendCanonicalJson(cj, new JSONArray(json));
            return sha256Hex(cj.toString());
        }
        catch(JSONException e){}
        return sha256Hex(json);
    }

    /**
     * Merges jsonB into json and returns the first array extended: B entries with an unseen key
     * are appended, and B entries sharing a key add their new video ids to the matching entry.
     * Throws JSONException if either text is not a JSON array.
     */
    public static String mergePlaylists(
            String json,
            String jsonB
    ) throws JSONException
    {
        JSONArray lastMerged = new JSONArray(json);
        JSONArray that = new JSONArray(jsonB);

        // Index of the first array by keyOf; entries without a key stay in the output but cannot
        // be merged into, and when two share a key the later one holds the index.
        Map<String, JSONObject> thisMap = new HashMap<>();
        for (int iObject = 0; iObject < lastMerged.length(); iObject++)
        {
            JSONObject object = lastMerged.optJSONObject(iObject);

            String key = object != null ? keyOf(object) : null;

            if (key == null) continue;

            thisMap.put(key, object);
        }

        // B entries that are not objects or have no key are left out of the result.
        for (int numberOfObject = 0; numberOfObject < that.length(); numberOfObject++)
        {
            JSONObject other = that.optJSONObject(numberOfObject);

            String mKey = other != null ? keyOf(other) : null;

            if (mKey == null) continue;

            JSONObject sameObjectThis = thisMap.get(mKey);
            if (sameObjectThis == null)
            {
                lastMerged.put(other);
                // Registering the appended entry lets a later B entry with the same key merge into
                // it.
                thisMap.put(mKey, other);
                continue;
            }

            // Only video_ids is merged; other fields of a matching B entry are ignored, and when
            // either side lacks the array nothing is merged for that pair.
            JSONArray ids = sameObjectThis.optJSONArray("video_ids");
            JSONArray idsB = other.optJSONArray("video_ids");
            if (
                    ids == null  ||
                            idsB == null
            ) continue;

            // Seeded with the existing ids so only missing ones are added; e.g. [a, b] merged with
            // [b, c, c] gives [a, b, c]. Duplicates already in the first array stay.
            HashSet<String> seen = new HashSet<>();

            for (int i = 0; i < ids.length(); i++)
            {
                seen.add(ids.optString(i));
            }
            for (int tB = 0; tB < idsB.length(); tB++)
            {
                String vid = idsB.optString(tB);
                // add() returns false if the id was already there, so true means NEW
                if (seen.add(vid))
                {
                    // Appending changes the entry object held inside lastMerged, so the returned
                    // text includes it with no rebuild.
                    ids.put(vid);
                }
            }
        }
        return lastMerged.toString();
    }

    /**
     * Writes v canonically: arrays keep element order, object keys are sorted, strings are quoted
     * by JSONObject.quote, and anything else, such as numbers, booleans and JSONObject.NULL, is
     * appended in its own string form with no whitespace.
     */
    public static void appendCanonicalJson(StringBuilder sb, Object v) throws JSONException {
        if (v instanceof JSONArray)
        {
            JSONArray a = (JSONArray) v; sb.append('[');
            for (int i = 0; i < a.length(); i++)
            {
                if (i > 0) sb.append(',');
                appendCanonicalJson(sb, a.get(i));
            }
            sb.append(']');
        }
        else if (v instanceof JSONObject)
        {
            JSONObject o = (JSONObject) v;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext();)
            {
                keys.add(it.next());
            }
            // keys in sorted order so equal objects give equal text
            Collections.sort(keys);
            sb.append('{');
            for (int i = 0; i < keys.size(); i++)
            {
                if (i > 0) sb.append(',');
                sb.append(JSONObject.quote(keys.get(i)));
                sb.append(':');
                appendCanonicalJson(
                        sb,
                        o.get(keys.get(i))
                );
            }
            sb.append('}');
        }
        else if (v instanceof String)
        {
            sb.append(JSONObject.quote((String) v));
        }
        else
        {
            sb.append(v);
        }
    }

    /**
     * SHA-256 of a string, computed over 4 MiB chunks: each chunk is hashed
     * on its own and the raw chunk digests are hashed together.
     * Result is a 64-char lowercase hex string.
     */
    public static String sha256Hex(String input) {
        final int HASH_CHUNK = 1 << 22; // 4 MiB

        try
        {
            // Chunks count UTF-8 bytes, not chars; e.g. a 10 MiB encoding gives chunks of 4, 4 and
            // 2 MiB, so the finisher digests three 32-byte digests, 96 bytes in all.
            byte[] data = input.getBytes(StandardCharsets.UTF_8);
            // "finisher": digests the raw digest of each 4 MiB chunk
            // to produce the final hash
            MessageDigest finisher = MessageDigest.getInstance("SHA-256");

            // For empty input no chunk runs and the finisher digests zero bytes. Input up to 4 MiB
            // is one chunk, so the result is the SHA-256 of that chunk's 32-byte digest, not of
            // the text itself.
            for (int off = 0; off < data.length; off += HASH_CHUNK)
            {
                // chunkDigest = MessageDigest that computes the SHA-256 hash of one chunk
                MessageDigest chunkDigest = MessageDigest.getInstance("SHA-256");
                // hash min(4194304 bytes, remaining bytes) starting at offset of data
                chunkDigest.update(data, off, Math.min(HASH_CHUNK, data.length - off));
                // feed the raw 32-byte digest into finisher
                finisher.update(chunkDigest.digest());
            }

            // hex: each byte of the final digest as a 2-character hex string (ex. -1 -> ff)
            StringBuilder hex = new StringBuilder();
            for (byte b : finisher.digest())
            {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Turns the checked exception into an unchecked one; SHA-256 is among the algorithms
            // every Java platform must provide.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Looks up the encoder registered under ao.class in first and runs it with a context built on
     * the stream and both maps; g50 is thrown when nothing is registered. The key is ao.class
     * itself, not the runtime class of input.
     */
    public final void encode(
            ao input,
            ByteArrayOutputStream stream
    ) throws IOException
    {
        li1 context = new li1(stream, (HashMap)this.first, (HashMap) second);

        r91 codec = (r91) ((HashMap)first).get(ao.class);

        if (codec != null) {
            codec.a(input, context);
            return;
        }

        throw new g50("No encoder for " + ao.class);
    }

    /**
     * Maps a backend name to a new factory instance. The name map is built on first use from the
     * metadata of the manifest entry for TransportBackendDiscovery and cached in second. Returns
     * null for unknown names and for classes that cannot be loaded or created.
     */
    public final CctBackendFactory findBackend(String name) {
        Map<String, String> mHolder = (Map<String, String>) this.second;

        if (mHolder == null) {
            BaseBundle bundle;
            Context context = (Context) this.first;
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.");
                    bundle = null;
                } else {
                    ComponentName componentName =
                            new ComponentName(context, TransportBackendDiscovery.class);
                    ServiceInfo serviceInfo = packageManager.getServiceInfo(
                            componentName, PackageManager.GET_META_DATA);
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData;
                    } else {
                        Log.w("BackendRegistry",
                                "TransportBackendDiscovery has no service info.");
                        bundle = null;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("BackendRegistry", "Application info not found.");
                bundle = null;
            }
            // The empty map is cached too, so metadata is not read again after a failed lookup.
            if (bundle == null) {
                Log.w("BackendRegistry",
                        "Could not retrieve metadata, returning empty list of transport backends.");
                mHolder = Collections.emptyMap();
            } else {
                HashMap<String, String> holder = new HashMap<>();
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    // Only string values under keys starting with backend: count. Each
                    // comma-separated, trimmed name maps to the rest of the key, e.g.
                    // backend:com.example.Factory = "cct, cct2" maps both cct and cct2 to
                    // com.example.Factory. Empty pieces such as those in "cct,," are skipped.
                    if (value instanceof String && key.startsWith("backend:")) {
                        String[] parts = ((String)value).split(",", -1);

                        for (String part : parts) {
                            String iName = part.trim();
                            if (iName.isEmpty()) {
                                continue;
                            }
                            // 8 is the length of the backend: prefix, so this keeps the class name
                            // after it.
                            String backendName = key.substring(8);
                            holder.put(iName, backendName);
                        }
                    }
                }
                mHolder = holder;
            }
            this.second = mHolder;
        }
        // A name listed under two keys maps to whichever key the bundle iteration visited last.
        String className = mHolder.get(name);
        if (className == null) {
            return null;
        }
        // The class must be a CctBackendFactory subclass with a no-argument constructor;
        // asSubclass throws ClassCastException otherwise, and that exception is not among those
        // caught below.
        try {
            return (CctBackendFactory)Class.forName(className)
                    .asSubclass(CctBackendFactory.class)
                    .getDeclaredConstructor(new Class[0])
                    .newInstance(new Object[0]);
        } catch (ClassNotFoundException e) {
            Log.w("BackendRegistry", "Class " + className + " is not found.", e);
        } catch (IllegalAccessException e) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e);
        } catch (InstantiationException e) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e);
        } catch (NoSuchMethodException e) {
            Log.w("BackendRegistry", "Could not instantiate " + className, e);
        } catch (InvocationTargetException e) {
            Log.w("BackendRegistry", "Could not instantiate " + className, e);
        }

        return null;
    }

    /**
     * Removes and returns the last value in key's bucket, creating an empty entry for an unseen
     * key. The entry moves to just before the head in d order, where pollLeastRecent reaches it
     * last. Returns null when the bucket is empty or absent.
     */
    public final Object popEntry(ig1 key) {
        HashMap<ig1, oh0> entries = (HashMap<ig1, oh0>) this.second;

        oh0 entry = entries.get(key);

        if (entry == null) {
            entry = new oh0(key);
            entries.put(key, entry);
        } else {
            // An equal key is already stored in the entry, so the passed key has a() called on it
            // and the stored one is kept.
            key.a();
        }

        /**
         * MOVE ENTRY TO HEAD
         */
        oh0 next = entry.d;
        // Unlinks the entry: d is the link pollLeastRecent follows and c the opposite one. Both
        // links must be non-null here, including for an entry created just above.
        next.c = entry.c;
        entry.c.d = next;

        // Relinks the entry between head.c and head, making it head's predecessor in d order.
        entry.c = ((oh0)first).c;
        entry.d = (oh0)first;

        entry.c.d = entry;
        entry.d.c = entry;

        ArrayList<?> bucketValues;
        int n;

        bucketValues = entry.b;

        /**
         * BRANCH: get the size of the bucket
         */
        if (bucketValues != null) {
            n = bucketValues.size();
        } else {
            n = 0;
        }

        /**
         * BRANCH: remove value from bucket to return it
         */
        if (n > 0) {
            // The bucket works as a stack: with values [x, y], y is returned and x remains.
            return entry.b.remove(--n);
        }

        return null;
    }

    /**
     * Records the section name once in first, keeping first-seen order, and returns its list from
     * second, creating an empty list on first request. The stored list itself is returned, so
     * additions through it are seen by findSubtypes.
     */
    public final synchronized List getOrCreateList(
            String section
    )
    {
        if (!((ArrayList)this.first).contains(section))
        {
            ((ArrayList)this.first).add(section);
        }
        List object = (List) ((HashMap)this.second).get(section);
        if (object == null)
        {
            object = new ArrayList();
            ((HashMap<String, List>)second)
                    .put(section, object);
        }
        return object;
    }

    /**
     * Walks sections in the order getOrCreateList first saw them and collects, once each, every b
     * class whose entry's a class is assignable from dataClass and that is itself assignable to
     * resourceClass. Sections without a list are skipped, and the result keeps first-match order.
     */
    public final synchronized ArrayList findSubtypes(Class dataClass, Class resourceClass) {

        ArrayList matchedTypes = new ArrayList();

        ArrayList<String> sections = (ArrayList<String>)first;

        int sectionCount = sections.size();
        int i = 0;
        while (i < sectionCount)
        {
            List<so1> registers = (List<so1>) ((HashMap)this.second).get(sections.get(i++));
            if (registers != null)
            {
                for (int j = 0; j < registers.size(); j++)
                {
                    so1 register = registers.get(j);

                    if (register.a.isAssignableFrom(dataClass) && resourceClass.isAssignableFrom(register.b) && !matchedTypes.contains(register.b))
                    {
                        matchedTypes.add(register.b);
                    }
                }
            }
        }
        return matchedTypes;
    }

    /**
     * Returns the hex digest text for key, taking it from the cache in first when present and
     * otherwise hashing key with a pooled container from second. The cache lock is not held while
     * hashing, so two threads can compute the same key at once.
     */
    public final String digestKey(vs0 key) {
        String safeKey;
        synchronized (((ux0)first)) {
            safeKey = (String)((ux0)this.first).a(key);
        }
        if (safeKey == null) {
            // The container goes back to the pool in the finally block even when hashing throws.
            ar1 container = (ar1)((Allocator)this.second).acquire();
            try {
                key.b(container.g);
                byte[] digest = container.g.digest();
                char[] hexChars = yf2.b;
                // The output is built in the shared yf2.b array, so it is locked while writing and
                // copying. The string covers the whole array, so its length must be exactly twice
                // the digest length.
                synchronized (hexChars) {
                    for (int i = 0; i < digest.length; ++i) {
                        int value = digest[i];
                        // Shifts the signed byte into 0 to 255, e.g. -1 becomes 255, whose high
                        // and low nibbles, 15 and 15, index the yf2.a table.
                        if (value < 0) {
                            value += 256;
                        }
                        hexChars[i * 2] = yf2.a[value >>> 4];
                        hexChars[i * 2 + 1] = yf2.a[value % 16];
                    }
                    safeKey = new String(hexChars);
                }
            }
            finally {
                ((Allocator)this.second).release(
                        container);
            }
        }
        // The value is stored even on a cache hit, so each lookup writes back through d.
        ux0 cache = (ux0)this.first;
        synchronized (cache) {
            ((ux0)this.first).d(
                    key,
                    safeKey
            );
        }
        return safeKey;
    }


    /**
     * On the first call, wraps a copy of first in an unmodifiable map and caches it in second;
     * later changes to first are not reflected. Synchronization keeps concurrent first calls from
     * building two views.
     */
    public final synchronized Map unmodifiableView() {
        Map mHolder = (Map)this.second;
        if (mHolder == null) {
            mHolder=Collections.unmodifiableMap(new HashMap((HashMap)this.first));
            this.second=mHolder;
        }
        return mHolder;
    }

    /**
     * Uploads against baseRev and, on success, records the returned revision and the canonical
     * hash, returning 3. On a conflict it re-runs syncPlaylist once with retry off; a second
     * conflict then returns 5, so the recursion stops there.
     */
    public final int uploadSync(String playlistId, String playlistJson, String baseRev, boolean retry) {
        try {
            String newRev = ((DropboxRemote) first).upload(playlistId, playlistJson, baseRev);
            saveSyncState(playlistId, newRev, canonicalHash(playlistJson));
            return 3;
        } catch (ConflictException e) {
            return retry ? syncPlaylist(playlistId, false) : 5;
        }
    }

    /**
     * Adds a value to the bucket of the key, creating the entry if needed.
     * @param key
     * @param value
     */
    public final void putEntry(
            ig1 key,
            Object value
    )
    {
        HashMap<ig1, oh0> entries = (HashMap<ig1, oh0>) second;

        oh0 entry = entries.get(key);

        // A new entry is linked right after head in d order, so pollLeastRecent reaches it before
        // entries put earlier or moved by popEntry.
        if (entry == null) {
            entry = new oh0(key);
            entry.d = entry;
            oh0 head = (oh0)first;
            entry.d = head.d;
            entry.c = head;
            head.d = entry;
            entry.d.c = entry;
            entries.put(key, entry);
        } else {
            // Existing entries keep their place in the list; only popEntry moves them.
            key.a();
        }
        ArrayList<Object> values = entry.b;

        if (values == null) {
            values = new ArrayList<>();
            entry.b = values;
        }

        values.add(value);
    }


    /** Remembers the server revision and the canonical SHA-256 of the library last synced. */
    public final void saveSyncState(String playlistId, String rev, String canonical) {
        // Both keys end with the playlist id and match the keys syncPlaylist reads. A null rev
        // removes the stored revision while the library hash is still written, and each write is
        // its own apply, so the two keys are not updated as one step.
        String revKey  = "SonosTube.SyncRev." + playlistId;
        if (rev == null)                                                AppGlobals.sharedPrefs.edit().remove(revKey).apply();
        else                                                            AppGlobals.sharedPrefs.edit().putString(revKey, rev).apply();
        String libKey  = "SonosTube.SyncLibrary." + playlistId;
        AppGlobals.sharedPrefs.edit().putString(libKey, canonical).apply();
    }

    /**
     * Walks entries from head along d and returns the first value it can remove from a bucket.
     * Each entry found empty is unlinked, dropped from the map and has a() called on its key.
     * Returns null once the walk comes back to head.
     */
    public final Object pollLeastRecent() {
        oh0 lastEntry = (oh0)first;

        oh0 entry = lastEntry;
        while (true) {

            entry = entry.d;

            if (entry.equals(lastEntry)) {
                return null;
            }

            ArrayList<?> bucketValues = entry.b;

            int n;
            Object value;

            /**
             * BRANCH: get the size of the bucket
             */
            if (bucketValues != null) {
                n = bucketValues.size();
            } else {
                n = 0;
            }

            value = null;
            /**
             * BRANCH: remove value from bucket to return it
             */
            if (n > 0) {
                value = entry.b.remove(--n);
            }

            // A stored null value is handled like an empty bucket, so its entry is dropped.
            if (value != null) {
                return value;
            }

            // the bucket is empty: unlink the entry and drop its key
            oh0 next = entry.d;
            next.c = entry.c;
            entry.c.d = next;

            ((HashMap)second).remove((ig1)entry.a);

            entry.a.a();
        }
    }

    /**
     * @return 1: quiet, 2: pulled (local updated), 3: pushed playlist, 4: conflict, 5: failed
     */
    public final int syncPlaylist(String playlistId, boolean retry) {
        // Chooses between pushing, pulling, doing nothing and reporting a conflict by comparing
        // the local text, the server metadata, and the revision and canonical hash kept by the
        // last saveSyncState. first is the remote and second the local text store.
        DropboxRemote remote = (DropboxRemote) first;

        ObjectWrapper callback = (ObjectWrapper) second;

        try {
            boolean local = true;

            String playlistJson = callback.readText(playlistId);

            // Local text that is not a JSON array ends the sync with 5 before any server call.
            if (playlistJson != null) {
                try {
                    new JSONArray(playlistJson);
                } catch (JSONException e) {
                    local = false;
                }
                if (!local) return 5;
            }
            else
            {
                /**
                 *  nothing stored locally yet
                 */
                playlistJson = "[]";
            }

            String canonicalLocal = canonicalHash(playlistJson);

            // An empty local list matters twice: with no server copy there is nothing to upload,
            // and with no sync record it does not count as a local change.
            boolean emptyLocal = false;
            try {
                emptyLocal = new JSONArray(playlistJson).length() == 0;
            } catch (JSONException e) {}

            ContentWriteTask inspect = remote.getMetadata(playlistId);
            // No server metadata: upload with no base revision unless the local list is empty.
            if (inspect == null) {
                return emptyLocal
                        ?
                        1
                        :
                        uploadSync(playlistId, playlistJson, null, retry);
            }
            // bytes on the server == bytes locally
            if (((String) inspect.second).equals(sha256Hex(playlistJson)))
            {
                // inspect.first is the server revision and inspect.second the hash compared with
                // sha256Hex of the raw local text; on a match the state is recorded without
                // downloading.
                saveSyncState(playlistId, (String) inspect.first, canonicalLocal);
                return 1;
            }

            String libKey = "SonosTube.SyncLibrary." + playlistId;
            String lastCanonical = AppGlobals.sharedPrefs.getString(libKey, null);

            String revKey = "SonosTube.SyncRev." + playlistId;
            String lastRev = AppGlobals.sharedPrefs.getString(revKey, null);

            // When the server still holds the revision of the last sync, only a local edit can
            // need pushing.
            boolean unchangedOnServer = ((String) inspect.first).equals(lastRev);

            // With no recorded hash, any non-empty local list counts as changed; e.g. a first sync
            // with [] and a new server revision gives localChanged false.
            boolean localChanged = (lastCanonical == null)
                    ?
                    !emptyLocal
                    :
                    !canonicalLocal.equals(lastCanonical);

            if (unchangedOnServer)
            {
                return localChanged
                        ?
                        uploadSync(playlistId, playlistJson, (String) inspect.first, retry)
                        :
                        1;
            }

            // pull.first is the revision and pull.third the text; a missing response or missing
            // text gives 5.
            ContentWriteTask pull = remote.download(playlistId);
            if (pull == null || pull.third == null)
            {
                return 5;
            }

            local = true;
            try {
                new JSONArray((String) pull.third);
            } catch (JSONException e) {
                local = false;
            }
            if (!local) return 5;

            String canonicalRemote = canonicalHash((String) pull.third);
            // Same canonical content on both sides, e.g. differing only in key order or
            // whitespace: adopt the server revision with no transfer.
            if (canonicalRemote.equals(canonicalLocal)) {
                saveSyncState(playlistId, (String) pull.first, canonicalLocal);
                return 1;
            }

            // CONFLICT: server diverged from base AND both sides actually changed
            boolean remoteChanged = !canonicalRemote.equals(lastCanonical);
            // With no recorded hash, lastCanonical is null and equals(null) is false, so the
            // server counts as changed; a local change then yields conflict 4 without saving any
            // state.
            if (remoteChanged && localChanged)
            {
                return 4;
            }
            else if (localChanged)
            {
                // Only local changed: push against the revision just downloaded.
                return uploadSync(playlistId, playlistJson, (String) pull.first, retry);
            }
            else
            {
                /**
                 * ONLY REMOTE CHANGED
                 *
                 * re-read local from disk (we only hold remote's JSON copy)
                 */
                String fresh = callback.readText(playlistId);
                // A missing file counts as [] just as it did at the start, so the comparison lines
                // up with the earlier canonicalLocal.
                String localNow = fresh != null ? fresh : "[]";

                // Example: last sync stored hash H0 and rev r1, the server is now r2 with hash H1,
                // and local still hashes to H0. localChanged is false and remoteChanged true, so
                // the server text is written, H1 and r2 are recorded, and 2 is returned.
                if (canonicalHash(localNow).equals(canonicalLocal))
                {
                    // local copy hasn't been touched since sync - adopt remote wholesale
                    callback.writeText(playlistId, (String) pull.third);
                    saveSyncState(playlistId, (String) pull.first, canonicalRemote);
                    return 2;
                }
                // local copy was edited mid-flight - don't clobber it
                return 5;
            }
        } catch (IOException e) {}
        // An IOException from reading, writing or the remote calls ends with 5 and leaves the
        // stored sync state untouched.
        return 5;
    }


    /**
     * Compares the key held in first with the joined current item ids to decide whether the same
     * system is on this network, logs the verdict, posts a StateChangeTask with the result to the
     * UI thread, then calls setBarVisibleOnUi(true).
     */
    @Override
    public final void
    onNetworkChanged()
    {
        MainActivity mainActivity = (MainActivity) second;

        ArrayList arrayList = new ArrayList<>(
                AppGlobals.itemsById.keySet());

        // first must hold text joined by DelegatingHandler.joinSorted in the same way, or an
        // unchanged set of ids would not compare equal.
        String currentKey = DelegatingHandler.joinSorted(arrayList);

        boolean isInWrongNetwork = !((String) first).equals(currentKey);

        String networkMessage  = "Wi-Fi: " + (
                isInWrongNetwork
                        ?
                        "another Sonos system on this network, its rooms are taken"
                        :
                        "the same Sonos system on this network"
        );
        ConcurrentHashMap registry = AppRegistry.entries;
        Logger3.log(networkMessage);

        mainActivity.runOnUiThread(
                new StateChangeTask(
                        this,
                        isInWrongNetwork,
                        (byte) 3
                )
        );

        mainActivity.setBarVisibleOnUi(true);
    }

    /**
     * Receives lines such as those s hands to its lu0 callback. Lines are collected as headers
     * until one that is just "\r", which is how an empty CRLF line arrives, since s drops the
     * newline byte but keeps the carriage return.
     */
    @Override
    public final void b(String line)
    {
        ObjectWrapper headers = (ObjectWrapper) first;

        v61 body = (v61) second;
        if (!"\r".equals(line))
        {
            headers.addHeaderLine(line);
        }
        else {
            // At the blank line the body state is reset and a part is built from the collected
            // headers, with Content-Disposition split on semicolons.
            body.k();
            body.i = null;
            ec1 part = new ec1();
            part.a = headers;
            part.b = t61.d(
                    headers.getHeader(
                            "Content-Disposition"
                    ),
                    ";",
                    true,
                    null
            );
            if (
                    body.i == null)
            {
                // These assignments set body up to collect the part's content, with a TrialTask of
                // kind 5 bound to this holder.
                body.p = part;
                body.o = new dj();
                body.i = new TrialTask(this, (byte) 5);
            }
        }
    }

    /**
     * Both UI callbacks post to the main thread and differ only in the UiTask kind: 1 here and 0
     * in refreshUi.
     */
    @Override
    public final void showOnUi()
    {
        ((MainActivity)second).runOnUiThread(
                new UiTask(this, (byte) 1));
    }

    /**
     * Scans at most 20000 bytes from input.j for the point nearest targetTimestamp, where the
     * start-code value 442 begins a header whose timestamp first adjusts. Results: -1 with the
     * timestamp when the first one found is already past the target; 0 with a byte position when
     * the target lies past a found point or within 100000 of one; -2 with the last timestamp when
     * all found are below; eh.d when none is found.
     */
    @Override
    public final eh d(
            dx input,
            long targetTimestamp
    )
            throws IOException
    {
        long position = input.j;

        // input.i minus input.j caps the read when fewer bytes remain.
        int bytesToRead = (int)Math.min(20000L, input.i - position);

        wb1 buffer = (wb1)second;

        buffer.J(bytesToRead);

        input.h(
                buffer.a,
                0,
                bytesToRead,
                false);

        int lastTimestampPosition = -1;
        int lastPacketEnd = -1;
        // This value marks "no timestamp" both for si1.c's result and for lastTimestamp.
        long lastTimestamp = -9223372036854775807L;
        while (buffer.a() >= 4)
        {
            byte[] data = buffer.a;
            int offset = buffer.b;

            // Anything other than 442 advances a single byte, so the scan lines up again at the
            // next match.
            if (db0.b(
                    data,
                    offset
            ) != 442)
            {
                buffer.N(1);
            }
            else {
                // advance reader 4 byte
                buffer.N(4);

                long timestamp = si1.c(buffer);
                if (timestamp != -9223372036854775807L)
                {
                    timestamp = ((h72)first).b(timestamp);

                    if (timestamp > targetTimestamp)
                    {
                        // Past the target: with an earlier timestamp, answer with the offset
                        // recorded after it; otherwise report this timestamp with code -1.
                        return lastTimestamp == -9223372036854775807L
                                ? new eh(
                                -1,
                                timestamp,
                                position)
                                : new eh(
                                0,
                                -9223372036854775807L,
                                position +
                                        lastTimestampPosition);
                    }

                    lastTimestampPosition = buffer.b;

                    // Worked case: target 5000000, timestamps 4850000 then 4950000. The first is
                    // kept as lastTimestamp; the second plus 100000 exceeds the target, so its
                    // offset is returned with code 0.
                    if (timestamp + 100000L > targetTimestamp)
                    {
                        return new eh(
                                0,
                                -9223372036854775807L,
                                position +
                                        lastTimestampPosition);
                    }

                    lastTimestamp = timestamp;
                }
                // Read before skipping, so a header running past the buffered bytes can jump to
                // this limit.
                int packetLimit = buffer.c;
                int stuffingLength;
                if (buffer
                        .a() >= 10)
                {
                    /**
                     * skip pack header
                     */
                    buffer.N(9);
                    // The low three bits of this byte give how many bytes follow and are skipped
                    // before the next start code.
                    stuffingLength = buffer.z() & 7;
                    if (buffer.a()
                            >= stuffingLength)
                    {
                        buffer.N(
                                stuffingLength);
                        if (buffer.a()
                                >= 4)
                        {
                            // 443 marks what the comment below calls the system header. Its length
                            // tells how far to skip; a length past the buffered bytes moves to
                            // packetLimit and sets stuffingLength to -1 so the packet loop is
                            // skipped.
                            if (db0
                                    .b(
                                            buffer
                                                    .a,
                                            buffer
                                                    .b) == 443)
                            {
                                /**
                                 * skip system header
                                 */
                                buffer.N(
                                        4);
                                int headerLength = buffer.G();
                                if (buffer
                                        .a() >= headerLength)
                                {
                                    buffer.N(headerLength);
                                }
                                else {
                                    buffer.M(
                                            packetLimit);
                                    stuffingLength = -1;
                                }
                            }
                            if (
                                    stuffingLength
                                            != -1)
                            {
                                /**
                                 * skip the packets that follow the pack header
                                 */
                                while (buffer.a()
                                        >= 4)
                                {
                                    int startCode = db0.b(buffer.a, buffer.b);
                                    // Stops at another 442 or a 441, or when the prefix test
                                    // startCode >>> 8 == 1 fails. Otherwise it skips the four code
                                    // bytes plus the length read after them, capped at buffer.c.
                                    if (startCode != 442 &&
                                            startCode != 441)

                                    {
                                        if (
                                                startCode
                                                        >>> 8 != 1) {
                                            break;
                                        }
                                        buffer.N(4);
                                        if (buffer
                                                .a() < 2)
                                        {
                                            buffer.M(
                                                    packetLimit);
                                            break;
                                        }
                                        int packetLength = buffer.G();
                                        buffer.M(
                                                Math.min(buffer.c, buffer.b + packetLength));
                                    }
                                    else {
                                        break;
                                    }
                                }
                            }
                            // Marks where this pack ended, so the -2 result at the end can point
                            // just past the last complete pack.
                            lastPacketEnd = buffer.b;
                            continue;
                        }
                    }
                }
                buffer.M(
                        packetLimit);
                lastPacketEnd = buffer.b;
            }
        }
        // If every timestamp in the window was below the target, returns -2 with the last one and
        // the offset after the last pack; with no timestamp at all, returns eh.d.
        return lastTimestamp !=
                -9223372036854775807L
                ? new eh(
                        -2,
                        lastTimestamp,
                        position +
                                lastPacketEnd) :
                eh.d;
    }

    /**
     * Acts only on user changes: values at or below 3 are clamped to 3 and others truncated, the
     * level is stored on the activity, and the icon switches to high above 152. E.g. 2.4 stores 3
     * with the low icon; 200.7 stores 200 with the high icon.
     */
    @Override
    public final void
    onBrightnessChanged(float value
            , boolean fromUser)
    {
        MainActivity mainActivity = (MainActivity)second;

        int level = (int)value;
        if (fromUser)
        {
            if (value <= 3.0F)
            {
                level = 3;
                mainActivity.brightnessLevel = 3;
            }
            else
            {
                mainActivity.brightnessLevel = level;
            }
            ImageButton button = (ImageButton)first;
            if (level > 152) {
                button.setImageResource(R.mipmap.brightness_high);
            } else {
                button.setImageResource(R.mipmap.brightness_low);
            }
            // Applies the stored level rather than the raw value, so the clamp is what reaches the
            // screen.
            QueueUtil.applyBrightness(
                    mainActivity
                    , mainActivity.brightnessLevel);
            mainActivity.gestureController.refresh();
        }
    }

    @Override
    public final void
    refreshUi()
    {
        ((MainActivity)second).runOnUiThread(
                new UiTask(this, (byte) 0));
    }

    /**
     * Resets the buffer in second to cg2.b, passing that array's full length.
     */
    @Override
    public final void g()
    {
        wb1 buffer = (wb1)second;

        byte[] empty = cg2.b;

        buffer.K(
                empty, empty.length);
    }

    /**
     * Kind 16 builds a c51 from the context in a3.g and an allocator from ss.get(); any other kind
     * builds a uq1 from a new factory and callbacks, the schema first supplies, and second as the
     * ri1. Each call creates new objects.
     */
    @Override
    public final Object get() {
        switch (this.kind){

            case 16:

                Context context = (Context)((a3)first).g;

                Allocator allocator = (Allocator) ((ss)second).get();

                return new c51(
                        context,
                        allocator
                );

            default:

                TaggedFactory gg = new TaggedFactory((byte) 24);

                NullMediaCallbacks callbacks = new NullMediaCallbacks((byte) 21);
                Object schema = ((ObjectWrapper)first).get();

                return new uq1(
                        gg,
                        callbacks,
                        de.f,
                        (gs1) schema,
                        (ri1) second);
        }
    }

    /**
     * Appends key=value to first; String.valueOf turns a null value into the text null, so
     * addParam("id", 7) adds id=7 and addParam("id", null) adds id=null.
     */
    public final void addParam(String key, Object value) {

        int keyLength = key.length();
        String sValue = String.valueOf(value);

        String param  = new StringBuilder(keyLength + 1 + sValue.length())
                .append(key)
                .append("=")
                .append(sValue)
                .toString();

        ((ArrayList<String>)first)
                .add(param);
    }

    /**
     * Drops both slots; methods that cast them afterwards meet null.
     */
    public final void clear() {
        this.second = (this.first = null);
    }

    /**
     * Forwards to the parent's manager first, passing true, then walks the registered holders. The
     * CopyOnWriteArrayList iterator works on a snapshot, so registrations changed during dispatch
     * take effect on the next pass. With recursive set, holder.getClass() throws
     * NullPointerException for a null holder.
     */
    public final void dispatchCreate(boolean recursive) {
        td0 parent = ((androidx.fragment.app.a)this.second).w;

        if (parent != null) {
            parent.k().m.dispatchCreate(true);
        }

        Iterator iterator = ((CopyOnWriteArrayList)this.first).iterator();

        while (iterator.hasNext()) {

            zd0 holder = (zd0)iterator.next();

            if (recursive) {
                holder.getClass();
            }

            PlaylistPicker picker = holder.a;
        }
    }

    /**
     * Same parent-first forwarding and holder walk as dispatchCreate.
     */
    public final void dispatchActivityCreated(boolean recursive) {
        androidx.fragment.app.a manager = (androidx.fragment.app.a)this.second;

        x5 context = manager.u.X;

        td0 parent = manager.w;
        if (parent != null) {
            parent.k().m.dispatchActivityCreated(true);
        }

        Iterator iterator = ((CopyOnWriteArrayList)this.first).iterator();

        while(iterator.hasNext()) {
            zd0 holder = (zd0)iterator.next();
            if (recursive) {
                holder.getClass();
            }
            PlaylistPicker picker = holder.a;
        }

    }

    /**
     * Parent manager is notified before this manager's holders, the same order as every dispatcher
     * here.
     */
    public final void dispatchStart(boolean recursive) {
        td0 parent = ((androidx.fragment.app.a)this.second).w;
        if (parent != null) {
            parent.k().m.dispatchStart(true);
        }

        Iterator iterator = ((CopyOnWriteArrayList)this.first).iterator();

        while(iterator.hasNext()) {
            zd0 holder = (zd0)iterator.next();
            if (recursive) {
                holder.getClass();
            }
            PlaylistPicker picker = holder.a;
        }

    }

    public final void dispatchResume(boolean recursive) {
        td0 parent = ((androidx.fragment.app.a)this.second).w;
        if (parent != null) {
            parent.k().m.dispatchResume(true);
        }

        Iterator iterator = ((CopyOnWriteArrayList)this.first).iterator();

        while(iterator.hasNext()) {
            zd0 holder = (zd0)iterator.next();
            if (recursive) {
                holder.getClass();
            }
            PlaylistPicker picker = holder.a;
        }

    }

    public final void dispatchPause(boolean recursive) {
        td0 parent = ((androidx.fragment.app.a)this.second).w;
        if (parent != null) {
            parent.k().m.dispatchPause(true);
        }

        Iterator iterator = ((CopyOnWriteArrayList)this.first).iterator();

        while(iterator.hasNext()) {
            zd0 holder = (zd0)iterator.next();
            if (recursive) {
                holder.getClass();
            }
            PlaylistPicker picker = holder.a;
        }

    }

    public final void dispatchStop(boolean recursive) {
        td0 parent = ((androidx.fragment.app.a)this.second).w;
        if (parent != null) {
            parent.k().m.dispatchStop(true);
        }

        Iterator iterator = ((CopyOnWriteArrayList)this.first).iterator();

        while(iterator.hasNext()) {
            zd0 holder = (zd0)iterator.next();
            if (recursive) {
                holder.getClass();
            }
            PlaylistPicker picker = holder.a;
        }

    }

    /**
     * Same parent-first forwarding and holder walk as dispatchCreate.
     */
    public final void dispatchDestroyView(boolean recursive) {
        androidx.fragment.app.a manager = (androidx.fragment.app.a)this.second;

        x5 context = manager.u.X;

        td0 parent = manager.w;
        if (parent != null) {
            parent.k().m.dispatchDestroyView(true);
        }

        Iterator iterator = ((CopyOnWriteArrayList)this.first).iterator();

        while(iterator.hasNext()) {
            zd0 holder = (zd0)iterator.next();
            if (recursive) {
                holder.getClass();
            }
            PlaylistPicker picker = holder.a;
        }

    }

    /**
     * Splits incoming bytes into lines. Bytes before a newline byte (10) join the pending text in
     * first; at the newline the complete text, without that byte, goes to the lu0 callback in
     * second, and first starts over. Only one line is handed over per call; bytes after it stay in
     * data for the next call.
     */
    @Override
    public final void
    s(
            st emitter,
            dj data
    )
    {
        // Sized to the bytes available, which bounds how many this call can store.
        ByteBuffer line = ByteBuffer.allocate(data.c);

        while (data.c > 0) {
            byte value = data.i(1).get();
            --data.c;
            if (value == 10) {

                // add the bytes read before the newline to the pending line
                ((Buffer)line).flip();
                ((dj)this.first).a(line);

                // hand the complete line to the callback
                lu0 callback = (lu0)this.second;
                String text = ((dj)this.first).h(null);
                ((dj)this.first).k();
                // The text is taken and the old buffer cleared before the callback runs, and first
                // is replaced only after it returns.
                callback.b(text);

                // reset and return
                this.first = new dj();
                return;
            }
            line.put(value);
        }

        // no newline yet, keep the bytes for the next call
        ((Buffer)line).flip();
        ((dj)this.first).a(line);
    }

    public final void dispatchDestroy(boolean recursive) {
        td0 parent = ((androidx.fragment.app.a)this.second).w;
        if (parent != null)
        {
            parent.k().m.dispatchDestroy(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList)this.first).iterator();

        zd0 holder;

        while (iterator.hasNext()) {
            holder = (zd0)iterator.next();
            if (recursive) {
                holder.getClass();
            }
            PlaylistPicker picker = holder.a;
        }
    }

    /**
     * Each role renders its own slots; kinds without a case fall back to Object's form.
     */
    @Override
    public final String toString()
    {
        switch (this.kind)
        {
            // Kind 6 lists {key:bucket size} pairs walking c links from the head, opposite to
            // pollLeastRecent's d order, e.g. GroupedLinkedMap( {k1:2}, {k2:0} ). The last ", " is
            // removed only when at least one entry was printed.
            case 6:
                StringBuilder sb = new StringBuilder("GroupedLinkedMap( ");
                oh0 head = (oh0)first;
                boolean b = false;
                oh0 entry = head;
                while (true)
                {
                    entry = entry.c;
                    if (!entry.equals(head))
                    {
                        sb.append('{');
                        sb.append(entry.a);
                        sb.append(':');
                        ArrayList value = entry.b;
                        sb.append(
                                value != null
                                        ?
                                        value.size()
                                        :
                                        0
                        );
                        sb.append("}, ");
                        b = true;
                        continue;
                    }
                    if (b)
                    {
                        sb.delete(sb.length() - 2, sb.length());
                    }
                    return sb.append(" )").toString();
                }
            // Kind 21 prints second's simple class name and the addParam pairs, e.g. Foo{id=7,
            // n=null}.
            case 21:
                StringBuilder sbl = new StringBuilder(100);
                sbl.append(
                                second.getClass()
                        .getSimpleName())
                        .append('{');
                int secondaryLength = ((ArrayList<String>)first).size();
                for (int i = 0; i < secondaryLength; i++)
                {
                    sbl.append(
                            ((ArrayList<String>)this.first).get(i));
                    if (i < secondaryLength - 1)
                    {
                        sbl.append(
                                ", ");
                    }
                }
                sbl.append('}');
                return sbl
                        .toString();
            case 22:
                return "<" + first + ">: " + second;
            // Kind 24 prints nine values from hx1.n of first, then first itself; when first is
            // null no values are printed.
            case 24:
                String text = "[ ";
                if (this.first != null)
                {
                    int i = 0;
                    while (i < 9)
                    {
                        text = new StringBuilder(text)
                                .append(
                                        ((hx1)this.first).n[i++])
                                .append(
                                        " ")
                                .toString();
                    }
                }
                return
                        StringFormat2.concat(text,
                                "] ")
                                .append(
                                        (hx1) this.first)
                                .toString();
            default:
                return super.toString();
        }
    }

    public final void dispatchSaveState(boolean recursive) {
        td0 parent = ((androidx.fragment.app.a)this.second).w;
        if (parent != null) {
            parent.k().m.dispatchSaveState(true);
        }

        Iterator iterator = ((CopyOnWriteArrayList)this.first).iterator();

        while(iterator.hasNext()) {
            zd0 holder = (zd0)iterator.next();
            if (recursive) {
                holder.getClass();
            }
            PlaylistPicker picker = holder.a;
        }

    }

    public final void dispatchLowMemory(boolean recursive) {
        td0 parent = ((androidx.fragment.app.a)this.second).w;
        if (parent != null) {
            parent.k().m.dispatchLowMemory(true);
        }

        Iterator iterator = ((CopyOnWriteArrayList)this.first).iterator();

        while(iterator.hasNext()) {
            zd0 holder = (zd0)iterator.next();
            if (recursive) {
                holder.getClass();
            }
            PlaylistPicker picker = holder.a;
        }

    }

    /**
     * Besides forwarding, sizes the dialog window of a fragment whose view is tagged sheet. Width
     * is the smaller of the screen width and 520 dp: 1080 px on a 1080 px screen at density 3 (cap
     * 1560 px), 1040 px on a 2000 px screen at density 2. The styling runs once per registered
     * holder, so with no holders it does not run.
     */
    public final void dispatchAttached(td0 fragment, boolean recursive) {
        td0 parent = ((androidx.fragment.app.a)this.second).w;
        if (parent != null) {
            parent.k().m.dispatchAttached(fragment, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList)this.first).iterator();

        while(iterator.hasNext()) {
            zd0 holder = (zd0)iterator.next();
            if (recursive) {
                holder.getClass();
            }
            PlaylistPicker picker = holder.a;
            View view = fragment.K;
            if (view != null && "sheet".equals(view.getTag()) && fragment instanceof q00) {
                Dialog dialog = ((q00) fragment).l0;
                Window window = dialog == null ? null : dialog.getWindow();
                if (window != null) {
                    DisplayMetrics metrics = view.getResources().getDisplayMetrics();
                    int width = Math.min(metrics.widthPixels, Math.round(520.0F * metrics.density));
                    window.setLayout(width, -2);
                    window.setGravity(81);
                    window.setWindowAnimations(android.R.style.Animation_InputMethod);
                }
            }
        }
    }

    public final void dispatchDetach(boolean recursive) {
        td0 parent = ((androidx.fragment.app.a)this.second).w;
        if (parent != null) {
            parent.k().m.dispatchDetach(true);
        }

        Iterator iterator = ((CopyOnWriteArrayList)this.first).iterator();

        while(iterator.hasNext()) {
            zd0 holder = (zd0)iterator.next();
            if (recursive) {
                holder.getClass();
            }
            PlaylistPicker picker = holder.a;
        }

    }

    /**
     * Themes the view and styles sheet and panel dialogs: transparent background, 0.62 dim and
     * outline clipping for both, plus a rounded outline and close or drag handling for sheets. It
     * then sets bar visibility and status bar colour from AppGlobals.autoHide and installs a
     * VolumeKeyListener. Like dispatchAttached, all of this repeats for each registered holder,
     * and view must be non-null.
     */
    public final void dispatchViewCreated(td0 fragment, View view, boolean recursive) {
        td0 parent = ((androidx.fragment.app.a)this.second).w;
        if (parent != null) {
            parent.k().m.dispatchViewCreated(fragment, view, true);
        }

        Iterator iterator = ((CopyOnWriteArrayList)this.first).iterator();

        while(iterator.hasNext()) {
            zd0 holder = (zd0)iterator.next();
            if (recursive) {
                holder.getClass();
            }

            PlaylistPicker picker = holder.a;
            CommonUtil.applyHeaderTheme(view);
            boolean sheet = "sheet".equals(view.getTag());
            if ((sheet || "panel".equals(view.getTag())) && fragment instanceof q00) {
                q00 dialogFragment = (q00) fragment;
                Dialog dialog = dialogFragment.l0;
                Window window = dialog == null ? null : dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    window.setDimAmount(0.62F);
                    view.setClipToOutline(true);
                    if (sheet) {
                        // E.g. density 2.625 gives a 63 px corner radius and an 80 dp drag
                        // distance of 210 px.
                        float dp = 24.0F * view.getResources().getDisplayMetrics().density;
                        int radius = Math.round(dp);
                        view.setOutlineProvider(new RoundedOutlineProvider(radius));
                        // A SheetLayout handles closing itself; other views get drag listeners on
                        // the sheet_grabber child and on the child right after it, when the view
                        // is a ViewGroup that has a grabber.
                        if (view instanceof SheetLayout) {
                            ((SheetLayout)view).setOnClose(new BackgroundTask2(dialogFragment, view, (byte) 19));
                        } else {
                            View grabber = view.findViewById(R.id.sheet_grabber);
                            if (grabber != null && view instanceof ViewGroup) {
                                ViewGroup vg = (ViewGroup) view;
                                int idx = vg.indexOfChild(grabber);
                                // indexOfChild returns -1 when the grabber is not a direct child;
                                // then only the grabber gets a listener.
                                View controls = (idx >= 0 && idx + 1 < vg.getChildCount()) ? vg.getChildAt(idx + 1) : null;
                                float drag = 80.0F * view.getResources().getDisplayMetrics().density;
                                grabber.setOnTouchListener(new SheetDragListener(view, drag, dialogFragment));
                                if (controls != null) {
                                    float drag2 = 80.0F * view.getResources().getDisplayMetrics().density;
                                    controls.setOnTouchListener(new SheetDragListener(view, drag2, dialogFragment));
                                }
                            }
                        }
                    }
                }
            }

            if (fragment instanceof q00) {
                q00 df = (q00) fragment;
                Dialog dlg = df.l0;
                if (dlg != null) {
                    Window w = dlg.getWindow();

                    boolean autoHide = AppGlobals.autoHide;

                    final int color;
                    // With autoHide the bars are hidden and the dark constant is used; otherwise
                    // white with the bars shown.
                    color  = autoHide
                            ?
                            -15790321
                            :
                            //Color.WHITE
                            -1;

                    boolean bar = !autoHide;
                    if (w != null) {
                        View decor = w.getDecorView();
                        TrialTask trialTask = new TrialTask(decor);
                        // Picks the window controller by API level: 35 and up, 30 to 34, and
                        // older; y receives whether the bars are shown.
                        if (Build.VERSION.SDK_INT >= 35) {
                            (new en2(w, trialTask)).y(bar);
                        } else if (Build.VERSION.SDK_INT >= 30) {
                            (new dn2(w, trialTask)).y(bar);
                        } else {
                            // fallback for older versions
                            (new cn2(w, trialTask)).y(bar);
                        }

                        // The status bar colour is set only below API 35.
                        if (Build.VERSION.SDK_INT < 35) {
                            w.setStatusBarColor(color);
                        }
                    }

                    // Each pass replaces the listener, so with several holders the last holder's
                    // picker is the one kept.
                    df.l0.setOnKeyListener(new VolumeKeyListener(picker));
                }
            }
        }
    }

    /**
     * Same parent-first forwarding and holder walk as the other dispatchers.
     */
    public final void dispatchDestroyAll(boolean recursive) {
        td0 parent = ((androidx.fragment.app.a)this.second).w;
        if (parent != null) {
            parent.k().m.dispatchDestroyAll(true);
        }

        Iterator iterator = ((CopyOnWriteArrayList)this.first).iterator();

        while(iterator.hasNext()) {
            zd0 holder = (zd0)iterator.next();
            if (recursive) {
                holder.getClass();
            }
            PlaylistPicker picker = holder.a;
        }

    }
}
