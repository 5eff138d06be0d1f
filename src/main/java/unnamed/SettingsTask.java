/*
 * A Runnable whose kind selects one startup or maintenance job. Kind 0 copies stored app locales
 * to the system on API 33 and later, then sets a synced flag. Kind 1 initializes YtDlpHelper, kind
 * 2 queues kind 3 on a new single-thread executor, and kind 3 runs ActionBarLike.execute. Any
 * other kind saves the local playlist items, then releases persisted read permissions for URIs
 * that are no longer referenced.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;

import frontier.sonostube.Activity.DiscoveryActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public final class SettingsTask implements Runnable {
    /**
     * Values 0 to 3 each have their own case. Any other value runs the save-and-release branch.
     */
    public final byte kind;
    public final Context context;

    public SettingsTask(Context context, byte kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        Context context = this.context;

        switch (kind) {
            case 0:
                // Copies the stored app locales to the system locale service when none are set there yet
                int sdkInt = Build.VERSION.SDK_INT;
                // Below API 33 the whole locale copy is skipped, but localesSynced is still set.
                if (sdkInt >= 33) {
                    ComponentName componentName =
                            new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    if (context.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                        ww0 applicationLocales;
                        if (sdkInt >= 33) {
                            WeakRegistry weakRegistry = AppCompatDelegateRegistry.delegates;
                            IndexedIterator it = new IndexedIterator(weakRegistry);
                            Object localeManager = null;
                            // Takes the locale service from the first registered delegate whose
                            // weak reference and context are both still alive. If there is none,
                            // ww0.b is used.
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                AppCompatDelegateRegistry delegate =
                                        (AppCompatDelegateRegistry) ((WeakReference) it.next()).get();
                                if (delegate != null) {
                                    Context delegateContext = ((ContextHolder) delegate).context;
                                    if (delegateContext != null) {
                                        localeManager = delegateContext.getSystemService("locale");
                                        break;
                                    }
                                }
                            }
                            if (localeManager != null) {
                                LocaleList locales = ApiCompat.getApplicationLocales2(localeManager);
                                applicationLocales = new ww0(new LocaleListWrapper(locales));
                            } else {
                                applicationLocales = ww0.b;
                            }
                        } else {
                            ww0 requestedLocales = AppCompatDelegateRegistry.requestedLocales;
                            applicationLocales = requestedLocales == null ? ww0.b : requestedLocales;
                        }
                        // Stored tags from mg0.F are pushed only when the system reports no app
                        // locales, so locales already set there are kept.
                        if (applicationLocales.a.localeList.isEmpty()) {
                            String languageTags = mg0.F(context);
                            Object systemService = context.getSystemService("locale");
                            if (systemService != null) {
                                LocaleList forLanguageTags = LocaleList.forLanguageTags(languageTags);
                                ApiCompat.setApplicationLocales2(systemService, forLanguageTags);
                            }
                        }
                        // The last argument 1 is DONT_KILL_APP, so recording completion does not
                        // restart the process.
                        context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                AppCompatDelegateRegistry.localesSynced = true;
                return;
            case 1:
                long[] delays = DiscoveryActivity.retryDelays;
                YtDlpHelper.initialize(context);
                return;
            case 2:
                // Core size 0, at most 1 thread and zero keep-alive, so the thread ends once kind
                // 3 is done. Each kind-2 run builds a new executor.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())
                        .execute(new SettingsTask(context, (byte) 3));
                return;
            case 3:
                ActionBarLike.execute(context, new PlaybackOptions((byte) 1), ActionBarLike.defaultTarget, false);
                return;
            default:
                // Saves the local playlist items, then releases the URI permissions that are no longer needed
                synchronized (DialogState.class) {
                    try {
                        File file = new File(context.getFilesDir(), "SonosTubeLocalItems");
                        DialogState.writeFileAtomically(file, DialogState.playlistStorage.toJson());
                    } catch (JSONException | IOException e) {
                        String message = "Storage: the local files of the playlists weren't saved ("
                                + e.getClass().getSimpleName() + ")";
                        ConcurrentHashMap entries = LogRegistry.entries;
                        AppRegistry.log(message);
                    }
                }
                VideoItem videoItem = AppGlobals.fallbackStream;
                // null when there is no fallback stream, so no name matches it.
                String currentUri = videoItem != null ? videoItem.uri : null;
                ArrayList uris = new ArrayList();
                HashSet activeUris = CacheChecker.activeUris();
                HashSet localItemNames = DialogState.localItemNames;
                // The candidate list and the rewrite of localItemNames happen under one lock, so
                // both steps see the same set.
                synchronized (localItemNames) {
                    HashSet storedUris = DialogState.playlistStorage.localUris();
                    for (String name : (HashSet<String>) localItemNames) {
                        // A name is released only if it is not stored in a playlist, not the
                        // current stream and not an active cache URI. For example, with names {a,
                        // b, c}, stored {a}, current b and no active URIs, only c is released.
                        if (!storedUris.contains(name) && !name.equals(currentUri) && !activeUris.contains(name)) {
                            uris.add(Uri.parse(name));
                        }
                    }
                    // Afterwards the set holds the stored URIs, the current one and the kept
                    // active cache URIs, so released names are not seen again.
                    DialogState.localItemNames.retainAll(activeUris);
                    DialogState.localItemNames.addAll(storedUris);
                    if (currentUri != null) {
                        DialogState.localItemNames.add(currentUri);
                    }
                }
                // Releases run after the lock is dropped, using the copied list.
                Iterator uriIterator = uris.iterator();
                while (uriIterator.hasNext()) {
                    Uri uri = (Uri) uriIterator.next();
                    try {
                        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION. A RuntimeException, such as
                        // one for a URI with no held grant, is swallowed so the rest are still
                        // released.
                        context.getContentResolver().releasePersistableUriPermission(uri, 1);
                    } catch (RuntimeException ignored) {
                    }
                }
                return;
        }
    }
}
