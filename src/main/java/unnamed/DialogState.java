/*
 * Keeps app-wide static state for the playlists, favorites and subscriptions, each read from a
 * JSON array file in the app's files directory into a map. It also holds the local files of
 * playlists in playlistStorage and a Dropbox client. The load methods parse a file, copy a damaged
 * one aside once through backupUnreadable, and still apply what was readable. syncFiles reconciles
 * each file with Dropbox and reloads every file it rewrote locally through reloadAfterSync. Many
 * entry points only start work elsewhere (a new Thread, the single executor, the UI thread or the
 * delayed main handler), each with a task object chosen by a byte code. Static synchronized
 * methods and the synchronized(DialogState.class) blocks share the class lock, edits to
 * playlistStorage lock that object, and loadPlaylists loads the local items first when they aren't
 * loaded yet.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DialogState {
    /**
     * Maps a playlist name to its list of item ids, filled by loadPlaylists from the name and
     * video_ids of each entry in SonosTubePlaylists.
     */
    public static final PermissionHelper playlists = new PermissionHelper();
    /**
     * Maps a channel id to a two-element list of title and image URL, filled by loadSubscriptions
     * from SonosTubeSubscriptions.
     */
    public static final PermissionHelper subscriptions = new PermissionHelper();
    /**
     * Maps a playlist id to a two-element list of title and image URL, filled by loadFavorites
     * from FavPlaylists.
     */
    public static final PermissionHelper favorites = new PermissionHelper();
    /**
     * Its playlists map holds the CacheEntry list of local files for each playlist, read from
     * SonosTubeLocalItems by loadLocalItems; addLocalFiles, removeLocalFiles and
     * updatePlaylistOrder lock this object while they change it.
     */
    public static final PlaylistManager playlistStorage = new PlaylistManager((byte) 3);
    /**
     * Set by loadLocalItems after any attempt, readable or not, so loadPlaylists doesn't read the
     * local items file again after a failed read.
     */
    public static volatile boolean localItemsLoaded = false;
    // The ids of the local items that the playlists hold.
    public static final HashSet<String> localItemNames = new HashSet<>();
    // For every playlist, the cached file, the path or the thumbnail of its first item.
    public static final HashMap<String, String> localPaths = new HashMap<>();

    // The single Dropbox client.
    public static ComponentHub dropboxClient = null;

    // Whether the playlists, favorites and subscriptions files were loaded.
    public static volatile boolean playlistsLoaded = false;
    public static volatile boolean favoritesLoaded = false;
    public static volatile boolean subscriptionsLoaded = false;
    /**
     * Set by connectDropbox when it starts the auth flow, chosen by the mode code of the requested
     * kind: case 0 sets the local flag, case 1 the remote one.
     */
    public static volatile boolean dropboxCheckedLocal = false;
    public static volatile boolean dropboxCheckedRemote = false;
    public static volatile boolean dropboxSyncing = false;

    /**
     * The names of the three synced files in the files directory; reloadAfterSync reloads the
     * first two by name and treats any other name as subscriptions.
     */
    public static final String[] PLAYLIST_FILE_NAMES = {"SonosTubePlaylists", "FavPlaylists", "SonosTubeSubscriptions"};

    // A single worker thread for the background work.
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts to the main thread; scheduleDelayedRefresh removes every pending callback and message
     * on it, not only an earlier refresh, so anything else posted here with a delay would be
     * dropped too.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The time of the last refresh, to not start another one within 30 seconds.
    public static volatile long lastRefreshTime = 0;

    public static volatile boolean localItemsSyncing = false;
    public static volatile boolean pendingWrite = false;
    public static final Object lock = new Object();
    public static boolean remoteDirty = false;
    public static boolean initialized = false;
    public static volatile boolean errorLogged = false;
    // The time of the last logged Dropbox failure.
    public static long lastErrorLogTime = 0;

    // Syncs the given files with Dropbox and logs the result of each; false when one of them failed.
    public static boolean syncFiles(MainActivity conn, TaggedHolder sync,
            java.util.List<String> names, int direction, boolean existingLocalOnly) {
        // Stays true only while every processed file ends with a status other than 5; files
        // skipped by existingLocalOnly don't count.
        boolean allSucceeded = true;
        for (String name : names) {
            // With existingLocalOnly, a LOCAL sync skips a file that isn't on disk.
            if (existingLocalOnly && direction == 2
                    && !new java.io.File(conn.getFilesDir(), name).exists()) continue;
            // Starts at 5, so any path that sets no other status counts as failed: an unreadable
            // local file on a direction 2 sync, an unreadable remote file, or case 0 when no
            // remote file exists.
            int status = 5;
            try {
                // A null result means there is no local text; it counts as readable and becomes an
                // empty array below.
                String local = sync.localStore.readText(name);
                int effective = direction;
                boolean localReadable = true;
                if (local != null) {
                    try {
                        // Parsed only to validate the text; the array is discarded.
                        new org.json.JSONArray(local);
                    } catch (org.json.JSONException e) {
                        localReadable = false;
                    }
                }
                // An unreadable local file is never uploaded; any other sync takes the remote file.
                if (localReadable || direction != 2) {
                    // Only reached with an unreadable local file when the direction isn't 2, and
                    // then the effective direction becomes 1.
                    if (!localReadable) effective = 1;
                    if (local == null) local = "[]";
                    // Null means no remote file; a remote entry whose remoteJson is null counts as
                    // unreadable, and an unreadable remote file skips every write below.
                    RemoteEntry remote = sync.remoteStore.getRemoteEntry(name);
                    boolean remoteReadable = true;
                    if (remote != null) {
                        if (remote.remoteJson == null) {
                            remoteReadable = false;
                        } else {
                            try {
                                new org.json.JSONArray(remote.remoteJson);
                            } catch (org.json.JSONException e) {
                                remoteReadable = false;
                            }
                        }
                    }
                    if (remoteReadable) {
                        switch (StringFormat.modeCode(effective)) {
                            case 0: {
                                // REMOTE wins, the local file is overwritten.
                                if (remote != null) {
                                    String json = remote.remoteJson;
                                    sync.localStore.writeText(name, json);
                                    // Records the remote hash and the canonical hash of the text
                                    // just written for this file.
                                    sync.saveSyncState(name, remote.remoteHash,
                                            TaggedHolder.canonicalHash(json));
                                    // Status 2 means the local file was rewritten, which makes the
                                    // loop reload it through reloadAfterSync.
                                    status = 2;
                                }
                                break;
                            }
                            case 1: {
                                // LOCAL wins, the remote file is overwritten.
                                String remoteHash = remote == null ? null : remote.remoteHash;
                                // buildEntry gets the file's current remote hash, or null when
                                // there is none, and its result is saved as the new sync state
                                // together with the local text's canonical hash.
                                String newOldState = sync.remoteStore.buildEntry(name, local, remoteHash);
                                sync.saveSyncState(name, newOldState, TaggedHolder.canonicalHash(local));
                                // Status 3 leaves the local file as it was, so nothing is
                                // reloaded.
                                status = 3;
                                break;
                            }
                            default: {
                                if (remote != null) {
                                    // The merged text replaces local, so the remote entry, the
                                    // local file and the saved hash all come from the same merged
                                    // array.
                                    local = TaggedHolder.mergePlaylists(local, remote.remoteJson);
                                    String remoteHash = remote.remoteHash;
                                    String newOldState = sync.remoteStore.buildEntry(name, local, remoteHash);
                                    sync.localStore.writeText(name, local);
                                    sync.saveSyncState(name, newOldState, TaggedHolder.canonicalHash(local));
                                    status = 2;
                                } else {
                                    // With no remote file there is nothing to merge: the local
                                    // text is passed on as it is and the local file is not
                                    // rewritten.
                                    String newOldState = sync.remoteStore.buildEntry(name, local, null);
                                    sync.saveSyncState(name, newOldState, TaggedHolder.canonicalHash(local));
                                    status = 3;
                                }
                            }
                        }
                    }
                }
            } catch (java.io.IOException | org.json.JSONException e) {
                status = 5; // an unreadable or invalid file, the other files are synced anyway
            }
            // The label comes from the requested direction, not the effective one, so a sync
            // switched to 1 by an unreadable local file still logs what was asked; a direction
            // outside 1 to 3 logs as null.
            String line = "LibrarySync "
                    + name + " " + (direction == 1 ? "REMOTE" : direction == 2 ? "LOCAL"
                    : (direction == 3 ? "MERGE" : "null")) + ": " + StringFormat2.statusLabel(status);
            ConcurrentHashMap registry = AppRegistry.registry;
            DebugLog.log(line);
            if (status == 5) allSucceeded = false;
            // The reload runs inside the loop on the calling thread, right after the file that
            // changed and before the next file is synced.
            if (status == 2) reloadAfterSync(conn, name);
        }
        return allSucceeded;
    }

    /**
     * The class lock is released as soon as the thread is started.
     */
    public static synchronized void refreshRemote(MainActivity activity) {
        if (activity == null) return;
        new Thread(new BackgroundTask(activity, (byte) 3)).start();
    }

    public static void backupAsync(MainActivity activity) {
        if (activity == null) return;
        // Only the application context is handed to the thread, so the task keeps no reference to
        // the activity.
        final Context appContext = activity.getApplicationContext();
        new Thread(new SettingsTask(appContext, (byte) 4)).start();
    }

    public static synchronized void reloadPlaylists(MainActivity activity) {
        if (activity == null) return;
        new Thread(new ActivityTask(activity, (byte) 20)).start();
    }

    public static synchronized void reloadSubscriptions(MainActivity activity) {
        if (activity == null) return;
        new Thread(new ActivityTask(activity, (byte) 21)).start();
    }

    // Runs the refresh 3 seconds after the last call; a refresh still pending is dropped.
    public static void scheduleDelayedRefresh(MainActivity activity) {
        // Calls at 0 s and 2 s leave only the second one, which runs at 5 s.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(new ActivityTask(activity, (byte) 27), 3000);
    }

    public static synchronized void connectDropbox(MainActivity activity, int kind) {
        if (initDropboxClient(activity)) {
            // Kind 1 syncs in direction 1; any other kind syncs in direction 2.
            int direction = kind == 1 ? 1 : 2;
            // The executor's single thread runs this after any work queued before it.
            executor.execute(new MainActivityTask(activity, direction, (byte) 2));
        } else {
            // Not authorised yet: remember what the auth flow was started for and start it.
            SharedPreferences prefs = AppGlobals.sharedPrefs;
            // Saving the flag before the auth flow makes ensureDropboxChecked return true from now
            // on.
            prefs.edit().putBoolean(activity.getString(R.string.key_dropbox_checked), true).apply();
            switch (StringFormat.modeCode(kind)) {
                case 0: dropboxCheckedLocal = true; break;
                case 1: dropboxCheckedRemote = true; break;
            }
            MapUtils.startAuthFlow(activity, activity.getString(R.string.dropbox_app_key), AppGlobals.adapter, AppGlobals.authScopes);
        }
    }

    // Rebuilds the map of each playlist's first item: its cached file, else its path, else its
    // thumbnail. The page is redrawn when it is shown.
    public static synchronized void rebuildLocalPaths(MainActivity activity) {
        // Cleared first, so a playlist whose ordered list is empty ends up with no entry at all.
        localPaths.clear();
        // Iterates over a copy of the map, so puts into playlists while this runs don't disturb
        // the loop; the id lists themselves are shared.
        HashMap<String, List<String>> snapshot = new HashMap<>(playlists);
        for (String playlist : snapshot.keySet()) {
            java.util.List<String> tracks = playlistStorage
                    .orderedIds(playlist, snapshot.get(playlist));
            if (tracks.isEmpty()) continue;
            String trackId = tracks.get(0);
            // Only a local id is looked up in playlistStorage; any other id goes straight to its
            // thumbnail URL.
            CacheEntry entry = PlaylistManager.isLocalId(trackId)
                    ? playlistStorage.findEntry(trackId) : null;
            java.io.File file = entry == null ? null : ThumbnailLoader2.cachedFile(entry.path);
            String path = file != null ? file.getPath()
                    : entry != null ? entry.path : YoutubeApi.thumbnailUrl(trackId);
            localPaths.put(playlist, path);
        }
        // The redraw task (code 9) is posted to the UI thread and skipped when there is no web
        // fragment.
        if (activity != null && activity.webFragment != null) activity.runOnUiThread(new ActivityTask(activity, (byte) 9));
    }

    public static void pushPlaylistsAsync(MainActivity activity) {
        new Thread(new ActivityTask(activity, (byte) 22)).start();
    }

    // Writes text to the file atomically, so a crash halfway keeps the old content.
    public static void writeFileAtomically(java.io.File target, String text) throws java.io.IOException {
        AtomicFile atomic = new AtomicFile(target);
        java.io.FileOutputStream stream = atomic.startWrite();
        try {
            // UTF-8 here matches readFileText, which decodes with the same charset.
            stream.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            atomic.finishWrite(stream);
        } catch (java.io.IOException e) {
            // failWrite discards the partial new data before the exception is passed on.
            atomic.failWrite(stream);
            throw e; // the old file stays
        }
    }

    // Adds local files to a playlist. For an unknown playlist, the files that are not in use are
    // handed to a background task instead.
    public static void addLocalFiles(MainActivity activity, String playlist,
            java.util.List<CacheEntry> entries) {
        // An unknown playlist name takes this branch whether or not the list of entries is empty.
        if (!playlists.containsKey(playlist)) {
            Set<String> candidates = new HashSet<>();
            for (CacheEntry entry : entries) {
                candidates.add(entry.path);
            }
            // Paths are compared as strings with the URIs already in use; for example, entries a
            // and b with b in use leave only a for the task.
            candidates.removeAll(CacheChecker.usedUris());
            // With nothing new, the method returns without a backup or push.
            if (candidates.isEmpty()) return;
            final Context appContext = activity.getApplicationContext();
            new Thread(new BackgroundTask2(candidates, appContext, (byte) 17)).start();
            return;
        }
        java.util.List<String> order = playlists.get(playlist);
        synchronized (playlistStorage) {
            // An empty list changes nothing here, but the backup and push below still run.
            if (!entries.isEmpty()) {
                java.util.List<String> orderedIds = playlistStorage.orderedIds(playlist, order);
                // The chain continues from the playlist's current last id: with ids a, b and new
                // entries x, y, x gets previous id b and y gets x.
                String lastId = orderedIds.isEmpty() ? null : orderedIds.get(orderedIds.size() - 1);
                // The playlist's entry list is created with its first local file.
                java.util.List<CacheEntry> list = playlistStorage.playlists.get(playlist);
                if (list == null) {
                    list = new ArrayList<>();
                    playlistStorage.playlists.put(playlist, list);
                }
                // Each new entry follows the one before it.
                for (CacheEntry entry : entries) {
                    entry.previousId = lastId;
                    list.add(entry);
                    lastId = entry.id;
                }
            }
        }
        // Both start after the lock on playlistStorage is released.
        backupAsync(activity);
        pushPlaylistsAsync(activity);
    }

    // Runs the refresh at most once in 30 seconds, unless forced.
    public static void refreshIfStale(MainActivity activity, boolean force) {
        if (activity == null) return;
        long now = SystemClock.elapsedRealtime();
        // A lastRefreshTime of 0 means no refresh yet. After a refresh at 100000 ms, a call at
        // 120000 is skipped (20000 is below 30000) and one at 130000 runs; elapsedRealtime isn't
        // moved by clock changes.
        if (force || lastRefreshTime == 0 || now - lastRefreshTime >= 30000L) {
            lastRefreshTime = now;
            executor.execute(new BackgroundTask(activity, (byte) 1));
        }
    }

    // True once Dropbox was checked; else the check is started on the UI thread.
    public static synchronized boolean ensureDropboxChecked(MainActivity activity) {
        if (activity == null) return false;
        if (!AppGlobals.sharedPrefs.getBoolean(activity.getString(R.string.key_dropbox_checked), false)) {
            // Returns false at once without waiting for the check task (code 2) to finish.
            activity.runOnUiThread(new BackgroundTask(activity, (byte) 2));
            return false;
        }
        return true;
    }

    // Logs a failed request, forgets the credential when the access was revoked, and wraps the
    // error in an IOException.
    public static IOException wrapRequestError(MainActivity activity, AppIoException e) {
        // Goes through the rate limit of logDropboxError, so a burst of failures may log only the
        // first.
        logDropboxError("a request", e);
        if (e instanceof AccessRevokedException) revokeDropboxCredential(activity);
        // The IOException is returned for the caller to throw, not thrown here.
        return new IOException(e);
    }

    // Forgets the local files of a playlist.
    public static void removeLocalFiles(MainActivity activity, String playlist) {
        final boolean hadFiles;
        synchronized (playlistStorage) {
            java.util.List<CacheEntry> entries = playlistStorage.playlists.get(playlist);
            hadFiles = entries != null && !entries.isEmpty();
        }
        // A playlist with no list or an empty one returns without a backup.
        if (!hadFiles) return;
        synchronized (playlistStorage) {
            playlistStorage.playlists.remove(playlist);
        }
        backupAsync(activity);
    }

    // Forgets the saved Dropbox credential and the client.
    public static void revokeDropboxCredential(MainActivity activity) {
        synchronized (DialogState.class) {
            // With nothing saved there is nothing to forget, and no log line is written either.
            if (AppGlobals.sharedPrefs.getString(activity.getString(R.string.key_dropbox_credential), null) == null) return;
            AppGlobals.sharedPrefs.edit().remove(activity.getString(R.string.key_dropbox_credential)).apply();
            // Clearing errorMessage and the client along with the preference leaves no copy of the
            // credential in these fields.
            AppGlobals.errorMessage = null;
            dropboxClient = null;
        }
        ConcurrentHashMap registry = AppRegistry.registry;
        DebugLog.log("Dropbox: the access was revoked, the credential is forgotten");
    }

    // The saved Dropbox credential, else the one the auth flow gave (which is then saved). Null when
    // there is none, or when it can't be refreshed and expires within five minutes.
    public static synchronized DropboxCredential loadDropboxCredential(MainActivity activity) {
        // errorMessage is reused to hold the saved credential text and is read again from
        // preferences on every call.
        AppGlobals.errorMessage = AppGlobals.sharedPrefs.getString(activity.getString(R.string.key_dropbox_credential), null);
        if (AppGlobals.errorMessage == null) {
            DropboxCredential permanent = MapUtils.currentCredential();
            // Rejected when it can't be refreshed and expires within 300000 ms: with expiresAt
            // 200000 ms ahead, now plus 300000 is past it, so null; a credential with a refresh
            // token is kept whatever its expiry.
            if (permanent == null || (permanent.refreshToken == null && permanent.expiresAt != null
                    && System.currentTimeMillis() + 300000L > permanent.expiresAt)) {
                return null;
            }
            // Saved only after it passed the check, so later calls read it from preferences.
            AppGlobals.sharedPrefs.edit().putString(activity.getString(R.string.key_dropbox_credential),
                    permanent.toString()).apply();
            return permanent;
        }
        DropboxCredential permanent;
        try {
            // Saved text that won't parse yields null but stays saved.
            permanent = (DropboxCredential) DropboxCredential.PARSER.parse(AppGlobals.errorMessage);
        } catch (CredentialFormatException e) {
            return null;
        }
        if (permanent == null || (permanent.refreshToken == null && permanent.expiresAt != null
                && System.currentTimeMillis() + 300000L > permanent.expiresAt)) {
            return null;
        }
        return permanent;
    }

    public static synchronized boolean initDropboxClient(MainActivity activity) {
        // Each successful call makes a new ComponentHub, replacing the previous client.
        DropboxCredential permanent = loadDropboxCredential(activity);
        if (permanent == null) return false;
        dropboxClient = new ComponentHub(AppGlobals.adapter, permanent);
        return true;
    }

    // Copies an unreadable file once to <name>.unreadable; an existing copy is kept.
    public static void backupUnreadable(java.io.File file) {
        java.io.File backup = new java.io.File(file.getPath() + ".unreadable");
        String text = readFileText(file);
        // Blank text isn't copied, and an existing copy is never replaced, so the first damaged
        // version seen is the one kept.
        if (text == null || text.trim().isEmpty() || backup.exists()) return;
        try {
            writeFileAtomically(backup, text);
        } catch (java.io.IOException e) { /* no copy, the live file stays as it is */ }
    }

    // Null when Dropbox isn't authorised.
    public static TaggedHolder createSyncSession(MainActivity activity) {
        final ComponentHub client;
        synchronized (DialogState.class) {
            // initDropboxClient also locks the class, which the same thread may take again;
            // reading dropboxClient inside this block gives the client that call just made.
            if (!initDropboxClient(activity)) return null;
            client = dropboxClient;
        }
        return new TaggedHolder(
                new DropboxRemote((byte) 6, client, activity, false),
                new ObjectWrapper(activity.getFilesDir(), (byte) 27),
                new NullMediaCallbacks((byte) 16));
    }

    public static synchronized void syncDropboxAsync(MainActivity activity) {
        if (activity == null) return;
        // Starts the sync task (code 0) on its own thread.
        new Thread(new BackgroundTask(activity, (byte) 0)).start();
    }

    public static synchronized boolean loadFavorites(MainActivity activity) {
        java.io.File file = new java.io.File(activity.getFilesDir(), "FavPlaylists");
        String content = readFileText(file);
        // A missing or unreadable file returns false and leaves favorites as they were.
        if (content == null) return false;
        try {
            org.json.JSONArray entries = new org.json.JSONArray(content);
            java.util.ArrayList<String> ids = new java.util.ArrayList<>();
            java.util.ArrayList<java.util.List<String>> meta = new java.util.ArrayList<>();
            boolean damaged = false;
            for (int i = 0; i < entries.length(); i++) {
                try {
                    org.json.JSONObject entry = entries.getJSONObject(i);
                    // An entry missing a key is skipped without marking the file damaged.
                    if (!entry.has("playlist_id") || !entry.has("title") || !entry.has("image_url")) continue;
                    ids.add(entry.getString("playlist_id"));
                    meta.add(new java.util.ArrayList<>(java.util.Arrays.asList(entry.getString("title"), entry.getString("image_url"))));
                } catch (org.json.JSONException e) {
                    // An element that isn't a JSON object marks the file damaged; the other
                    // entries are still read.
                    damaged = true;
                }
            }
            // The file is copied aside, yet the entries that were readable still replace the map.
            if (damaged) backupUnreadable(file);
            try {
                favorites.clear();
            } catch (ArrayIndexOutOfBoundsException e) { }
            // The map is rebuilt from scratch; a repeated id keeps its last entry.
            for (int i = 0; i < ids.size(); i++) {
                favorites.put(ids.get(i), meta.get(i));
            }
            return true;
        } catch (org.json.JSONException e) {
            // When the top-level text isn't a JSON array, it is copied aside and the old favorites
            // are kept.
            backupUnreadable(file);
            return false;
        }
    }

    public static void loadLocalItems(MainActivity activity) {
        // Takes the class lock, the same one the static synchronized load methods hold.
        synchronized (DialogState.class) {
            java.io.File file = new java.io.File(activity.getFilesDir(), "SonosTubeLocalItems");
            String content = readFileText(file);
            // Only a clean read adds the ids and gives back the unused file permissions.
            if (playlistStorage.loadFromJson(content)) {
                Set<String> keys = localItemNames;
                synchronized (keys) {
                    // The name set is locked on itself while the entry ids are added; ids already
                    // in it stay.
                    keys.addAll(playlistStorage.allEntryIds());
                }
                // Runs after the entries are loaded, so the ids just read count as in use.
                releaseStalePermissions(activity);
            } else {
                backupUnreadable(file);
                ConcurrentHashMap registry = AppRegistry.registry;
                DebugLog.log("Storage: the local files of the playlists can't be read");
            }
            localItemsLoaded = true;
        }
    }

    public static synchronized void reloadLocalAsync(MainActivity activity) {
        if (activity == null) return;
        new Thread(new ActivityTask(activity, (byte) 19)).start();
    }

    public static synchronized boolean loadPlaylists(MainActivity activity) {
        // Local items come first because retainPlaylists and rebuildLocalPaths below read
        // playlistStorage.
        if (!localItemsLoaded) loadLocalItems(activity);
        java.io.File file = new java.io.File(activity.getFilesDir(), "SonosTubePlaylists");
        String content = readFileText(file);
        if (content == null) return false;
        try {
            org.json.JSONArray entries = new org.json.JSONArray(content);
            java.util.ArrayList<String> names = new java.util.ArrayList<>();
            java.util.ArrayList<java.util.List<String>> meta = new java.util.ArrayList<>();
            boolean damaged = false;
            for (int i = 0; i < entries.length(); i++) {
                try {
                    org.json.JSONObject entry = entries.getJSONObject(i);
                    // An entry without name or video_ids is skipped without marking damage.
                    if (!entry.has("name") || !entry.has("video_ids")) continue;
                    java.util.ArrayList<String> ids = new java.util.ArrayList<>();
                    org.json.JSONArray videoIds = entry.getJSONArray("video_ids");
                    for (int j = 0; j < videoIds.length(); j++) {
                        // A null id marks damage, but the other ids stay: ids a, null, b give a,
                        // b.
                        if (videoIds.isNull(j)) damaged = true;
                        else ids.add(videoIds.getString(j));
                    }
                    names.add(entry.getString("name"));
                    meta.add(ids);
                } catch (org.json.JSONException e) {
                    damaged = true;
                }
            }
            if (damaged) backupUnreadable(file);
            try {
                playlists.clear();
            } catch (ArrayIndexOutOfBoundsException e) { }
            for (int i = 0; i < names.size(); i++) {
                playlists.put(names.get(i), meta.get(i));
            }
            // Only a clean read drops the local files of the playlists that are gone from it - a
            // partial read may have lost a kept playlist's entry.
            if (!damaged && playlistStorage.retainPlaylists(playlists.keySet())) {
                ConcurrentHashMap registry = AppRegistry.registry;
                DebugLog.log("Storage: the local files of playlists that are gone are dropped");
                // The dropped local files are saved right away.
                backupAsync(activity);
            }
            // Rebuilt after the map was replaced, so the first-item paths match the new lists.
            rebuildLocalPaths(activity);
            return true;
        } catch (org.json.JSONException e) {
            backupUnreadable(file);
            return false;
        }
    }

    public static synchronized void scheduleRefresh(MainActivity activity) {
        if (activity == null) return;
        new Thread(new ActivityTask(activity, (byte) 29)).start();
    }

    public static synchronized boolean loadSubscriptions(MainActivity activity) {
        java.io.File file = new java.io.File(activity.getFilesDir(), "SonosTubeSubscriptions");
        String content = readFileText(file);
        if (content == null) return false;
        try {
            org.json.JSONArray entries = new org.json.JSONArray(content);
            java.util.ArrayList<String> ids = new java.util.ArrayList<>();
            java.util.ArrayList<java.util.List<String>> meta = new java.util.ArrayList<>();
            boolean damaged = false;
            for (int i = 0; i < entries.length(); i++) {
                try {
                    org.json.JSONObject entry = entries.getJSONObject(i);
                    // Follows the same rules as loadFavorites, keyed by channel_id.
                    if (!entry.has("channel_id") || !entry.has("title") || !entry.has("image_url")) continue;
                    ids.add(entry.getString("channel_id"));
                    meta.add(new java.util.ArrayList<>(java.util.Arrays.asList(entry.getString("title"), entry.getString("image_url"))));
                } catch (org.json.JSONException e) {
                    damaged = true;
                }
            }
            if (damaged) backupUnreadable(file);
            try {
                subscriptions.clear();
            } catch (ArrayIndexOutOfBoundsException e) { }
            for (int i = 0; i < ids.size(); i++) {
                subscriptions.put(ids.get(i), meta.get(i));
            }
            return true;
        } catch (org.json.JSONException e) {
            backupUnreadable(file);
            return false;
        }
    }

    public static void logDropboxError(String operation, Exception e) {
        // Failures at 10 s and 25 s log only the first; one at 41 s logs again. A stored 0 means
        // nothing was logged yet.
        long now = SystemClock.elapsedRealtime();
        synchronized (DialogState.class) {
            if (lastErrorLogTime != 0 && now - lastErrorLogTime < 30000L) return; // at most one line in 30 seconds
            lastErrorLogTime = now;
        }
        String kind;
        // The first matching branch decides the text; any other exception is named by its class.
        if (e instanceof AccessRevokedException) {
            kind = "access refused (the app's access was revoked)";
        } else if (e instanceof zk1) {
            kind = "rate limit, retry after " + ((zk1) e).g + " ms";
        } else if (e instanceof SslHandshakeIoException) {
            Throwable cause = e.getCause();
            // Network failures name the class of the cause, or say there is no cause.
            kind = "network (" + (cause == null ? "no cause" : cause.getClass().getSimpleName()) + ")";
        } else if (e instanceof HttpError) {
            kind = ("HTTP " + ((HttpError) e).statusCode);
        } else if (e instanceof ApiException) {
            kind = "server error (" + e.getClass().getSimpleName() + ")";
        } else if (e instanceof RouteException) {
            kind = "route error (" + e.getClass().getSimpleName() + ")";
        } else {
            kind = e.getClass().getSimpleName();
        }
        String line = "Dropbox: " + operation + " failed, " + kind;
        ConcurrentHashMap registry = AppRegistry.registry;
        DebugLog.log(line);
    }

    // The ids of a playlist in their order.
    public static ArrayList<String> getPlaylistTracks(String playlistName) {
        java.util.List<String> array = (java.util.List<String>) playlists.get(playlistName);
        // The order comes from playlistStorage.orderedIds, which is given the id list from the
        // map, or null for an unknown name.
        return playlistStorage.orderedIds(playlistName, array);
    }

    // The text of a stored file, null on a missing or unreadable one.
    public static String readFileText(java.io.File file) {
        try {
            // Reading through AtomicFile pairs with writeFileAtomically; any IOException,
            // including one for a missing file, becomes null.
            return new String(new AtomicFile(file).readFully(),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    // Gives back the persisted file permissions that no local item uses and hands the used ones to
    // ThumbnailLoader2.deleteUnlisted.
    public static void releaseStalePermissions(MainActivity activity) {
        try {
            // Entry ids are compared as URI strings with each persisted permission.
            HashSet<String> referenced = playlistStorage.allEntryIds();
            referenced.addAll(CacheChecker.usedUris());
            int released = 0;
            for (android.content.UriPermission perm : activity.getContentResolver().getPersistedUriPermissions()) {
                if (referenced.contains(perm.getUri().toString())) continue;
                // Only the read grant is given back.
                activity.getContentResolver().releasePersistableUriPermission(perm.getUri(),
                        android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                released++;
            }
            if (released > 0) {
                String line = "Storage: " + released + " file permissions no playlist uses are given back";
                ConcurrentHashMap registry = AppRegistry.registry;
                DebugLog.log(line);
            }
            // Runs even when nothing was released, with the full set of referenced ids and URIs.
            ThumbnailLoader2.deleteUnlisted(referenced);
        } catch (RuntimeException e) {
            // ignored
        }
    }

    // Reloads a file that a sync changed and redraws what shows it.
    public static void reloadAfterSync(MainActivity activity, String boxId) {
        // Any name other than the first two, including SonosTubeSubscriptions, reloads
        // subscriptions.
        switch (boxId) {
            case "FavPlaylists":
                // The loaded flag takes the result, so a failed reload marks favorites as not
                // loaded.
                favoritesLoaded = loadFavorites(activity);
                if (activity.webFragment != null) activity.runOnUiThread(new ActivityTask(activity, (byte) 8));
                break;
            case "SonosTubePlaylists":
                playlistsLoaded = loadPlaylists(activity);
                if (activity.webFragment != null) activity.runOnUiThread(new ActivityTask(activity, (byte) 9));
                break;
            default:
                subscriptionsLoaded = loadSubscriptions(activity);
                // Called on the calling thread, with no check for a web fragment.
                activity.refreshWebView();
                break;
        }
    }

    public static synchronized void refreshFavoritesAsync(MainActivity activity) {
        if (activity == null) return;
        new Thread(new ActivityTask(activity, (byte) 26)).start();
    }

    public static synchronized void refreshSubscriptionsAsync(MainActivity activity) {
        if (activity == null) return;
        new Thread(new ActivityTask(activity, (byte) 28)).start();
    }

    public static synchronized void refreshLocalAsync(MainActivity activity) {
        if (activity == null) return;
        new Thread(new ActivityTask(activity, (byte) 25)).start();
    }

    // Applies a new item order to a playlist.
    public static void updatePlaylistOrder(MainActivity activity, String name, ArrayList<String> newIds) {
        java.util.List<String> current = (java.util.List<String>) playlists.get(name);
        // An unknown playlist changes nothing and starts no backup.
        if (current == null) return;
        List<String> ordered;
        synchronized (playlistStorage) {
            // applyOrder gets an empty list as its third argument; its result is compared with the
            // current ids.
            ordered = playlistStorage.applyOrder(name, newIds, new ArrayList<>());
        }
        // A changed order is stored and the playlists are reloaded on a thread; an unchanged one
        // is only pushed.
        if (!ordered.equals(current)) {
            playlists.put(name, ordered);
            reloadPlaylists(activity);
        } else pushPlaylistsAsync(activity);
        // The backup runs in both cases.
        backupAsync(activity);
    }
}
