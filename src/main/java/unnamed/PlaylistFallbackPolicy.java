/*
 * Reacts to a playlist load error by asking for a fallback selection. If one is given, it excludes
 * either through the tracker's queue holder or through the failing URI's MediaHandle for the
 * selected duration. Before asking, it counts how many playlist entries and variants are excluded
 * at that moment and passes the counts in FallbackOptions. The listener removes itself from the
 * tracker when the playlist changes.
 */
package unnamed;

import android.net.Uri;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;

public final class PlaylistFallbackPolicy implements PlaylistListener {

    public final PlaylistTracker tracker;

    public PlaylistFallbackPolicy(PlaylistTracker playlistTracker) {
        this.tracker = playlistTracker;
    }

    @Override // unnamed.PlaylistListener
    public final boolean onPlaylistError(Uri uri, LoadInfo loadInfo, boolean z) {
        PlaylistTracker playlistTracker = this.tracker;
        HashMap hashMap = playlistTracker.bundles;
        // Errors are handled only while no playlist is active; otherwise the method returns false.
        if (playlistTracker.activePlaylist == null) {
            QueueHolder queueHolder = playlistTracker.queueHolder;
            boolean z2 = queueHolder != null && queueHolder.enabled;
            // One timestamp is used for every exclusion check, so all counts refer to the same
            // instant.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            MediaHandle mediaHandle2 = (MediaHandle) hashMap.get(uri);
            // getClass throws NullPointerException if the URI has no entry in bundles.
            mediaHandle2.getClass();
            PlaylistInfo playlistInfo = mediaHandle2.playlist;
            int entryCount = playlistInfo.entries.size();
            Iterator iterator = FrozenList.copyOf(playlistInfo.entries.values()).unmodifiableIterator();
            int excludedEntries = 0;
            while (iterator.hasNext()) {
                if (playlistTracker.isUriExcluded((Uri) iterator.next(), elapsedRealtime)) {
                    excludedEntries++;
                }
            }
            int variantCount = playlistTracker.variants.size();
            FrozenListIterator variantIterator = playlistTracker.variants.listIterator(0);
            int excludedVariants = 0;
            while (variantIterator.hasNext()) {
                PlaylistInfo variant = (PlaylistInfo) variantIterator.next();
                // With the queue holder enabled, variants are checked by their URI; otherwise the
                // tracker's variant check is used.
                if (z2 ? playlistTracker.isUriExcluded(variant.getUri(), elapsedRealtime) : playlistTracker.isVariantExcluded(variant, elapsedRealtime)) {
                    excludedVariants++;
                }
            }
            FallbackOptions fallbackOptions = new FallbackOptions(z2, entryCount, excludedEntries, variantCount, excludedVariants);
            playlistTracker.errorPolicy.getClass();
            // The errorPolicy getClass call only checks that the policy is non-null; the selection
            // itself comes from ByteCodec.selectFallback.
            FallbackSelection selection = ByteCodec.selectFallback(fallbackOptions, loadInfo);
            if (selection != null) {
                long j = selection.durationMs;
                // A selection of type 1 with the queue holder enabled excludes through the holder.
                // Any other selection excludes the URI through its handle for durationMs.
                if (z2 && selection.type == 1) {
                    QueueHolder queueHolder2 = playlistTracker.queueHolder;
                    queueHolder2.getClass();
                    return queueHolder2.exclude(j);
                }
                MediaHandle mediaHandle3 = (MediaHandle) hashMap.get(uri);
                if (mediaHandle3 != null) {
                    return mediaHandle3.excludeUntil(uri, j, null);
                }
            }
        }
        // False is also returned when there is no selection or no handle for the URI.
        return false;
    }

    @Override // unnamed.PlaylistListener
    public final void onPlaylistChanged() {
        this.tracker.listeners.remove(this);
    }
}
