package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the local: entries of each playlist in memory, keyed by playlist id. Every method that
 * touches the map is synchronized on this instance.
 */
public final class PlaylistManager {
    public static final PlaylistRegistry REGISTRY = new PlaylistRegistry((byte) 1);
    /** Local entries per playlist id. */
    public final HashMap playlists;

    /**
     * The variant argument is ignored.
     */
    public PlaylistManager(byte variant) {
        // Every variant starts out with an empty map.
        playlists = new HashMap();
    }

    /**
     * Null is never a local id.
     */
    public static boolean isLocalId(String id) {
        return id != null && id.startsWith("local:");
    }

    public static String newLocalId() {
        return "local:" + UUID.randomUUID().toString();
    }

    /**
     * Reorders the in-memory entries of one playlist: the given ids (regular
     * cache ids and local: ids) define the new order; local: entries are taken
     * from the stored playlist and from newLocalEntries, and each remembers the
     * id that precedes it in the new order.
     *
     * @return the regular (non-local) ids in their new order.
     */
    public final synchronized ArrayList applyOrder(String playlistId, ArrayList orderedIds,
                                                   ArrayList newLocalEntries) {
        // Example: orderedIds [a, local:x, b, local:y] sets x.previousId = a and y.previousId = b,
        // and returns [a, b]. Stored local entries absent from orderedIds are dropped.
        ArrayList regular = new ArrayList();
        List old = (List) playlists.get(playlistId);
        HashMap byId = new HashMap();
        if (old != null) {
            for (CacheEntry e : (List<CacheEntry>) old) {
                byId.put(e.id, e);
            }
        }
        // Added after the stored entries, so a new entry replaces a stored one with the same id.
        for (CacheEntry e : (List<CacheEntry>) newLocalEntries) {
            byId.put(e.id, e);
        }
        ArrayList result = new ArrayList();
        String previous = null;
        for (String id : (List<String>) orderedIds) {
            if (isLocalId(id)) {
                CacheEntry e = (CacheEntry) byId.get(id);
                if (e != null) {
                    e.previousId = previous;
                    result.add(e);
                }
            } else {
                regular.add(id);
            }
            // Advances on every id, regular or local, found or not.
            previous = id;
        }
        // Removing the key rather than storing an empty list means the map never holds an empty
        // playlist.
        if (result.isEmpty()) {
            playlists.remove(playlistId);
        } else {
            playlists.put(playlistId, result);
        }
        return regular;
    }

    /**
     * Copy of a playlist in its own (display) order: regular ids are kept,
     * each local: entry is replaced by a fresh local: copy; local entries whose
     * content was already copied are skipped.
     */
    public static LocalizedPlaylists localizeEntries(List playlist, Function lookup) {
        LocalizedPlaylists localized = new LocalizedPlaylists((byte) 1);
        HashSet seen = new HashSet();
        for (String id : (List<String>) playlist) {
            // Repeated and null ids are taken only once.
            if (id == null || localized.order.contains(id)) {
                continue;
            }
            if (!isLocalId(id)) {
                localized.order.add(id);
                continue;
            }
            CacheEntry cached = (CacheEntry) lookup.apply(id);
            // A second local entry with the same contentId is skipped. Ids that the lookup cannot
            // resolve are skipped too.
            if (cached == null || !seen.add(cached.contentId)) {
                continue;
            }
            // A fresh id, so the copy never shares an id with its source.
            String copyId = newLocalId();
            CacheEntry copy = new CacheEntry(copyId, cached.contentId,
                    cached.title, cached.url, cached.type, null);
            // The same extras object is shared by source and copy.
            copy.extras = cached.extras;
            localized.entries.add(copy);
            localized.order.add(copyId);
        }
        return localized;
    }

    /** The cached entry, wherever it lives. */
    public final synchronized CacheEntry findEntry(String id) {
        // Map iteration order is unspecified. If an id occurs in several playlists, which match is
        // returned is not fixed.
        for (List list : (Collection<List>) playlists.values()) {
            for (CacheEntry e : (List<CacheEntry>) list) {
                if (e.id.equals(id)) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Whether the given content is already a local: copy in the playlist. */
    public final synchronized boolean containsEntry(String playlistId, String contentId) {
        List list = (List) playlists.get(playlistId);
        if (list == null || contentId == null) {
            return false;
        }
        for (CacheEntry e : (List<CacheEntry>) list) {
            if (contentId.equals(e.contentId)) {
                return true;
            }
        }
        return false;
    }

    /** Drops locals of deleted playlists; true if something was removed. */
    public final synchronized boolean retainPlaylists(Set existingIds) {
        // Returns true only if at least one playlist was dropped.
        return playlists.keySet().retainAll(new HashSet(existingIds));
    }

    public final synchronized boolean loadFromJson(String jsonString) {
        // Clearing happens first, so on a parse error the map keeps only the playlists read before
        // the failure.
        playlists.clear();
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return true;
        }
        try {
            JSONObject root = new JSONObject(jsonString);
            // A missing or non-object "playlists" key throws, and the method returns false.
            // "version" is not read.
            JSONObject playlistsObj = root.getJSONObject("playlists");
            JSONArray names = playlistsObj.names();
            if (names == null) {
                return true;
            }
            for (int p = 0; p < names.length(); p++) {
                String playlistId = names.getString(p);
                JSONArray arr = playlistsObj.optJSONArray(playlistId);
                if (arr == null) {
                    continue;
                }
                ArrayList entries = new ArrayList();
                for (int e = 0; e < arr.length(); e++) {
                    try {
                        // A malformed entry is skipped on its own. The rest of the playlist still
                        // loads.
                        entries.add(CacheEntry.parse(arr.getJSONObject(e)));
                    } catch (JSONException skip) {
                    }
                }
                // Empty playlists are not stored, matching applyOrder.
                if (!entries.isEmpty()) {
                    playlists.put(playlistId, entries);
                }
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Returns the ids to display: the cache listing order with local items
     * interleaved right after their predecessor entry.
     */
    public final synchronized ArrayList orderedIds(String playlistId, List listingOrder) {
        // Copied, so the caller's list is never modified.
        ArrayList result = listingOrder == null
                ? new ArrayList() : new ArrayList(listingOrder);
        List local = (List) playlists.get(playlistId);
        if (local == null) {
            return result;
        }
        int headInsertAt = 0;
        for (CacheEntry e : (List<CacheEntry>) local) {
            if (e.previousId == null) {
                // Entries without a predecessor go on top, keeping their relative order.
                result.add(headInsertAt++, e.id);
                continue;
            }
            // The search covers local ids already inserted, so a chain of locals resolves when
            // each predecessor comes earlier in the list. Example: listing [a, b], locals x (after
            // a), y (no predecessor), z (after a missing id) give [y, a, x, b, z].
            int i = result.indexOf(e.previousId);
            if (i >= 0) {
                result.add(i + 1, e.id);
            } else {
                // An unknown predecessor puts the entry at the end.
                result.add(e.id);
            }
        }
        return result;
    }

    public final synchronized String toJson() throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject playlistsObj = new JSONObject();
        // Playlists are written in sorted key order.
        ArrayList keys = new ArrayList(playlists.keySet());
        // Sorting gives the same output for the same contents, whatever the map order.
        Collections.sort(keys);
        for (String playlistId : (List<String>) keys) {
            JSONArray arr = new JSONArray();
            for (CacheEntry e : (List<CacheEntry>) playlists.get(playlistId)) {
                arr.put(e.toJson());
            }
            playlistsObj.put(playlistId, arr);
        }
        root.put("version", 1);
        root.put("playlists", playlistsObj);
        return root.toString();
    }

    /** Content ids used locally anywhere. */
    public final synchronized HashSet allEntryIds() {
        HashSet ids = new HashSet();
        for (List list : (Collection<List>) playlists.values()) {
            for (CacheEntry e : (List<CacheEntry>) list) {
                // Can include null if an entry has no contentId.
                ids.add(e.contentId);
            }
        }
        return ids;
    }
}
