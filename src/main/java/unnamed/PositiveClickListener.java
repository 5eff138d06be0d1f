/*
 * One class implements many single-method callback interfaces. Each method casts target to the
 * type it needs, and kind picks among behaviours where one interface serves several callers. The
 * database task either clears dropped-event records or re-reads the contexts that have pending
 * events. The other methods forward to a list builder or an error callback, schedule timers, apply
 * zoom, read strings, serve the current media over HTTP, reload videos, act on dialog events and
 * track window insets. A target of the wrong type fails at the cast.
 */
package unnamed;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import frontier.sonostube.Player.PlayerService;
import frontier.sonostube.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;

public final class PositiveClickListener
        implements ResultListener3, EventListener, Listener, InsetsListener2, Observer, Task<Object>,
                   CardSource, Consumer2, InsetsListener, ItemListener, ResultCallback2 {

    /**
     * kind selects the branch in runDatabaseTask, dispatchAt and onEvent, so it must match the
     * type held in target.
     */
    public final byte kind;
    public final Object target;

    public PositiveClickListener(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * creator is not stored; this form always sets kind 14 and keeps the event id as target.
     */
    public PositiveClickListener(ExecutionContext creator, String eventId) {
        this.kind = 14;
        this.target = eventId;
    }

    @Override
    public Object runDatabaseTask() {
        byte k = this.kind;
        final Object t = this.target;
        switch (k) {
            // Both statements run in one transaction. endTransaction in finally rolls back unless
            // setTransactionSuccessful was reached, so the delete and the timestamp update take
            // effect together or not at all.
            case 20: {
                TransportDatabase db = (TransportDatabase) ((TransportStorage) t).resourceContext;
                SQLiteDatabase sqlite = db.getWritableDatabase();
                sqlite.beginTransaction();
                try {
                    sqlite.compileStatement("DELETE FROM log_event_dropped").execute();
                    // The clock's current time is concatenated straight into the SQL as the new
                    // upload timestamp.
                    sqlite.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms="
                            + db.clock.now()).execute();
                    sqlite.setTransactionSuccessful();
                } finally {
                    sqlite.endTransaction();
                }
                return null;
            }
            // Every kind other than 20 takes this path and expects a TransportRunnable as target.
            default: {
                TransportRunnable runnable = (TransportRunnable) t;
                SQLiteDatabase sqlite = ((TransportDatabase) runnable.database).getWritableDatabase();
                sqlite.beginTransaction();
                ArrayList<LogEvent> events;
                try {
                    // distinct yields one row per context that has at least one event, however
                    // many events it has.
                    String sql = "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id";
                    try (Cursor cursor = sqlite.rawQuery(sql, new String[0])) {
                        ArrayList<LogEvent> list = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            LogEventBuilder builder = LogEvent.builder();
                            builder.setBackendName(cursor.getString(1));
                            builder.priority = PriorityMapper.fromInt(cursor.getInt(2));
                            String extrasEncoded = cursor.getString(3);
                            // Flag 0 is Base64.DEFAULT; a null column leaves extras null.
                            builder.extras = extrasEncoded == null ? null : Base64.decode(extrasEncoded, 0);
                            list.add(builder.build());
                        }
                        events = list;
                    }
                    sqlite.setTransactionSuccessful();
                } finally {
                    sqlite.endTransaction();
                }
                // The writes run after the transaction has ended, and each event is written with
                // the arguments 1 and false.
                for (LogEvent e : events) {
                    ((ContentWriteTask) runnable.writer).write(e, 1, false);
                }
                return null;
            }
        }
    }

    @Override
    public void accept(Object obj) {
        ((ImmutableListBuilder) target).add((UploadResult) obj);
    }

    @Override
    public void onFailure(Exception error, Object value, ContentWriteTask writeTask) {
        ((ErrorCallback) target).onError(error, value);
    }

    @Override
    public void dispatchAt(long delayMs, ByteBufferReader2 callback) {
        byte k = this.kind;
        // Kind 7 uses scheduleAt and every other kind uses schedule; both pass the request's
        // timer.
        switch (k) {
            case 7: {
                RequestState state = (RequestState) this.target;
                TimerScheduler.scheduleAt(delayMs, callback, state.timer);
                return;
            }
            default: {
                RequestState state = (RequestState) this.target;
                TimerScheduler.schedule(delayMs, callback, state.timer);
                return;
            }
        }
    }

    @Override
    public void applyScale(float scale) {
        PlayerFragment f = (PlayerFragment) target;

        ZoomState zs = f.zoom.state;
        // Listeners are notified only when the scale actually changes, but the layout is refreshed
        // on every call.
        if (zs.scale != scale) {
            zs.scale = scale;
            zs.notifyScaleChanged(false);
        }

        f.updateLayout(f.size);
    }

    @Override
    public void announceLabel() {
        ButtonHolder btn = (ButtonHolder) target;
        HttpClient2.announce(btn.button, btn.button.getContentDescription());
    }

    @Override
    public Object decodeString(Object reader) {
        String charset = (String) target;
        BufferChain rdr = (BufferChain) reader;
        // A null charset name passes a null Charset to readString; the reader is cleared after
        // each read.
        String decoded = rdr.readString(
                charset != null ? Charset.forName(charset) : null
        );
        rdr.clear();
        return decoded;
    }

    /**
     * Picks a reply by the suffix of the request path. For the primary item, id plus fileExtension
     * serves the local file or else a URI, id plus altExtension serves defaultUri, and id plus
     * .jpeg serves the artwork or redirects. Without a primary item, the secondary item's .mp4 and
     * .jpeg paths redirect. A path that matches no branch, or a branch whose data is null, returns
     * without touching the response.
     */
    public void serveMedia(HttpRequest3 request, HttpResponse3 response) {
        PlayerService ps = (PlayerService) this.target;
        PlayerService service = PlayerService.instance;
        if (AppGlobals.primaryPlayer != null) {
            if (request.uri.endsWith("/" + AppGlobals.primaryPlayer.id + "." + AppGlobals.primaryPlayer.fileExtension)) {
                MediaItem2 item = AppGlobals.primaryPlayer;
                File file = item.file;
                if (file != null) {
                    try {
                        ObjectWrapper headers = response.headers;
                        if (headers.getHeader("Content-Type") == null) {
                            // Look the MIME type up by the file's extension
                            String absolutePath = file.getAbsolutePath();
                            Hashtable types = MimeTypes.types;
                            // The extension is the text after the last dot of the full path, so
                            // /a/song.mp3 gives mp3. With no dot, or an unknown extension, the
                            // header is set to null.
                            int dot = absolutePath.lastIndexOf(".");
                            String mimeType = null;
                            if (dot != -1) {
                                mimeType = (String) types.get(absolutePath.substring(dot + 1));
                            }
                            headers.setHeader("Content-Type", mimeType);
                        }
                        FileInputStream in = new FileInputStream(file);
                        // The file is streamed through a 64000-byte buffer, with the file's length
                        // as the size.
                        response.send( new BufferedInputStream(in, 64000), file.length() );
                    } catch (FileNotFoundException e) {
                        // A missing file answers 404.
                        response.status = 404;
                        response.end();
                    }
                } else {
                    // Without a local file, the item's uri is served, or defaultUri when uri is
                    // null.
                    Uri uri = item.uri != null ? item.uri : item.defaultUri;
                    ps.serveUri(response, uri);
                }
            } else {
                if (request.uri.endsWith("/" + AppGlobals.primaryPlayer.id + "." + AppGlobals.primaryPlayer.altExtension)) {
                    ps.serveUri(response, AppGlobals.primaryPlayer.defaultUri);
                } else {
                    if (request.uri.endsWith("/" + AppGlobals.primaryPlayer.id + ".jpeg")) {
                        if (AppGlobals.primaryPlayer.artwork != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The artwork is re-encoded to JPEG at quality 100 in memory on each
                            // request; available() on a ByteArrayInputStream equals the full byte
                            // count.
                            AppGlobals.primaryPlayer.artwork.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] b = baos.toByteArray();
                            ByteArrayInputStream bis = new ByteArrayInputStream(b);
                            response.send( bis, bis.available());
                        } else {
                            if (AppGlobals.pendingTitle != null) {
                                // No artwork, so the request is sent by a 302 redirect to
                                // pendingTitle.
                                response.status = 302;
                                response.headers.setHeader("Location", AppGlobals.pendingTitle);
                                response.end();
                            }
                        }
                    }
                }
            }
        } else {
            if (AppGlobals.secondaryPlayer != null) {
                // Here fileExtension is matched as the name in front of .mp4, not as an extension
                // after an id.
                if (request.uri.endsWith("/" + AppGlobals.secondaryPlayer.fileExtension + ".mp4")) {
                    if (AppGlobals.bottomPanel != null) {
                        String source = (String) AppGlobals.bottomPanel.url;
                        response.status = 302;
                        response.headers.setHeader("Location", source);
                        response.end();
                    }
                } else {
                    if (request.uri.endsWith("/" + AppGlobals.secondaryPlayer.fileExtension + ".jpeg")) {
                        if (AppGlobals.pendingTitle != null) {
                            response.status = 302;
                            response.headers.setHeader("Location", AppGlobals.pendingTitle);
                            response.end();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResult(BufferedSource result) {
        YoutubePlaylistFragment f = (YoutubePlaylistFragment) target;
        // Videos reload only when the result is marked complete.
        if (result.complete) {
            f.loadVideos();
        }
    }

    @Override
    public void onEvent(Dialog2 dialog, Bundle2 bundle) {
        // Every branch ends by dismissing the dialog; kinds not listed fall through to the
        // subscription branch.
        switch (kind) {
            case 3: {
                PlaybackHistoryFragment f = (PlaybackHistoryFragment) target;
                try {
                    // Both clears swallow ArrayIndexOutOfBoundsException, so the adapter refresh
                    // and the saving step still run.
                    AppGlobals.historyItems.clear();
                } catch (ArrayIndexOutOfBoundsException ignore) {}
                try {
                    f.historyAdapter.items.clear();
                } catch (ArrayIndexOutOfBoundsException ignore) {}
                f.videosRecyclerView.getRecycledViewPool().clear();
                f.historyAdapter.refresh();
                // An empty string is stored under the history key, and apply writes it
                // asynchronously.
                SharedPreferences.Editor editor = AppGlobals.sharedPrefs.edit();
                editor.putString(f.activity.getString(R.string.key_playback_history), "");
                editor.apply();
                f.activity.showToast(R.string.sonostube_playback_history_cleared);
                dialog.dismiss();
                return;
            }
            case 4: {
                DeviceListAdapter f = (DeviceListAdapter) target;
                f.refresh();
                dialog.dismiss();
                return;
            }
            case 10: {
                PlaylistChangeListener f = (PlaylistChangeListener) target;
                f.notifyChanged();
                dialog.dismiss();
                return;
            }
            case 11: {
                PlaylistAdapter f = (PlaylistAdapter) target;
                f.showEmptyState();
                dialog.dismiss();
                return;
            }
            case 15: {
                MediaListAdapter f = (MediaListAdapter) target;
                f.refreshOnUiThread();
                dialog.dismiss();
                return;
            }
            // Records the channel by channelId with a two-element list, title first and
            // description second, then reloads subscriptions for the activity.
            default: {
                SubscriptionVideosFragment fragment = (SubscriptionVideosFragment) target;
                ArrayList<String> list = new ArrayList<>();
                list.add(fragment.title);
                list.add(fragment.description);
                DialogState.subscriptions.put(fragment.channelId, list);
                DialogState.reloadSubscriptions(fragment.activity);
                fragment.activity.showToast(R.string.sonostube_subscribed);
                dialog.dismiss();
                return;
            }
        }
    }

    @Override
    public void onCancel() {
        ((Cancelable) target).cancel();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        InsetsTracker tracker = (InsetsTracker) target;
        ArrayList<NodeRegistration> arr = tracker.registrations;
        // Combines the insets of the two type masks with minOf, once for the current insets and
        // once ignoring visibility.
        EdgeInsets insets = EdgeInsets.minOf(windowInsetsCompat.mImpl.getInsets(519), windowInsetsCompat.mImpl.getInsets(64));
        EdgeInsets ignoringVisibility = EdgeInsets.minOf(windowInsetsCompat.mImpl.getInsetsIgnoringVisibility(519), windowInsetsCompat.mImpl.getInsetsIgnoringVisibility(64));
        // The tracker is updated and the registrations are walked only when either combined value
        // has changed.
        if (!insets.equals(tracker.minInsets) || !ignoringVisibility.equals(tracker.maxInsets)) {
            tracker.minInsets = insets;
            tracker.maxInsets = ignoringVisibility;
            for (int i = arr.size() - 1; i >= 0; --i) {
                ArrayList registrations = arr.get(i).entries;
                int j = registrations.size() - 1;
                if (j >= 0) {
                    throw StringFormat2.outOfBounds(j, registrations);
                }
            }
        }
        // The insets are returned unchanged.
        return windowInsetsCompat;
    }
}
