/*
 * One class plays many roles; the byte kind, fixed at construction, picks which branch of several
 * interface methods runs. The roles are header matching, mapping an input to a string or a list,
 * JSON parsing, a device capability probe, dialog dismissal, and diagnostic text lines read from
 * shared global state at call time. The static helpers build a message by string concatenation and
 * throw an unchecked exception. The IOException helpers instead rethrow through sneakyThrow
 * without declaring it. A method called on an instance whose kind it has no case for runs its
 * default branch.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticsSupplier implements InfoProvider, JsonParser, Validator, EventListener, Formatter, CardSource {
    public final byte kind;

    public static void throwClassCast() {
        throw new ClassCastException();
    }

    public static void throwIllegalArgumentCode(int code, String message) {
        String text = new StringBuilder(message).append(code).toString();
        throw new IllegalArgumentException(text);
    }

    public static void throwIndexOutOfBounds(String message, int index, Object separator, int size) {
        String text = new StringBuilder(message).append(index).append(separator).append(size).toString();
        throw new IndexOutOfBoundsException(text);
    }

    public static void throwIllegalArgument(String message, Object value) {
        throw new IllegalArgumentException(new StringBuilder(message).append(value).toString());
    }

    public static void throwIllegalStateDetails(String message, Object first, Object second, Object third, Object fourth) {
        throw new IllegalStateException(new StringBuilder(message).append(first).append(second).append(third).append(fourth).toString());
    }

    public static void throwIllegalArgumentCaused(String message, Object value, Throwable cause) {
        throw new IllegalArgumentException(new StringBuilder(message).append(value).toString(), cause);
    }

    public static void throwRuntime(Throwable cause) {
        throw new RuntimeException(cause);
    }

    /**
     * The IOException is thrown and caught at once so sneakyThrow can rethrow it unchanged, which
     * lets a method with no throws clause raise a checked exception.
     */
    public static void throwIo(String message, Object value) {
        try {
            throw new IOException(new StringBuilder(message).append(value).toString());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void throwIllegalState(String message, Object value) {
        throw new IllegalStateException(new StringBuilder(message).append(value).toString());
    }

    public static void throwIoMessage(String message, Object value) {
        try {
            String text = new StringBuilder(message).append(value).toString();
            throw new IOException(text);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final boolean matchesHeader(int i, int i2, int i3, int i4, int i5) {
        // Kind 24 rejects every header. Any other kind returns false only when all compared values
        // equal a fixed sequence: three values when i is 2, where i5 is ignored, and four values
        // otherwise.
        switch (this.kind) {
            case 24:
                return false;
            default:
                if (i == 2) {
                    return i2 != 80 || i3 != 73 || i4 != 67;
                }
                return i2 != 65 || i3 != 80 || i4 != 73 || i5 != 67;
        }
    }

    @Override
    public final Object apply(Object input) {
        // Every kind except 12 casts the input to a media item and calls prepare() before
        // info.items is read. It then returns a copy of those items mapped through a kind-22
        // Preconditions.
        if (this.kind != 12) {
            MediaItem3 mediaItem = (MediaItem3) input;
            mediaItem.prepare();
            return JsonParserFactory.copyOf(CastSegment.map(mediaItem.info.items, new Preconditions((byte) 22)));
        }
        KeyValuePair pair = (KeyValuePair) input;
        // Kind 12 renders a pair as key, colon, space, value, e.g. "codec: aac".
        return pair.key + ": " + pair.value;
    }

    @Override
    public final Object parseJson(Object input) throws JSONException {
        // A non-String input fails the cast with ClassCastException, and malformed text raises
        // JSONException.
        return new JSONObject((String) input);
    }

    // On API 34, copying to a hardware bitmap may fail; that marks devices needing the gainmap decode workaround.
    @Override
    public final Object get() {
        boolean needsWorkaround;
        if (Build.VERSION.SDK_INT == 34) {
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
            Bitmap hardwareCopy = bitmap.copy(Bitmap.Config.HARDWARE, false);
            // The 1x1 source is recycled straight after the copy attempt, since only whether the
            // copy came back null decides the answer.
            bitmap.recycle();
            needsWorkaround = hardwareCopy == null;
            // Level 2 is Log.VERBOSE, so the result is logged only when verbose logging is enabled
            // for this tag.
            if (Log.isLoggable("GainmapWorkaroundCalc", 2)) {
                Log.v("GainmapWorkaroundCalc", "calculateNeedsGainmapDecodeWorkaround=" + needsWorkaround);
            }
            if (hardwareCopy != null) {
                hardwareCopy.recycle();
            }
        } else {
            // Any API level other than 34 reports false without creating a bitmap.
            needsWorkaround = false;
        }
        return Boolean.valueOf(needsWorkaround);
    }

    @Override
    public final void onEvent(Dialog2 dialog, Bundle2 args) {
        switch (this.kind) {
            case 18:
                dialog.dismiss();
                break;
            case 19:
                dialog.dismiss();
                break;
            case 20:
                dialog.dismiss();
                break;
            case 28:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }

    @Override
    public final String value() {
        // Each kind returns one diagnostic line. Kinds 0 to 7 have their own case, and any other
        // kind reports playlist counts.
        switch (this.kind) {
            case 0:
                return AppGlobals.notified ? "yes" : "no";
            case 1:
                Locale locale = Locale.US;
                // Locale.US keeps the digits and zone offset independent of the device locale, and
                // each call formats the current time.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", locale).format(new Date());
            case 2:
                return AppGlobals.selectedQuality;
            case 3:
                // The seven placeholders are filled in argument order, with each boolean shown as
                // "on" or "off". %.1f rounds the first value to one decimal, so 0.75 prints as
                // 0.8.
                return String.format(Locale.US, "video delay %.1f s, picture in picture %s, pause when call %s, disable alarms %s, dark mode %s, autoplay %s, play order %s", AppGlobals.volume, AppGlobals.wifiOnly ? "on" : "off", AppGlobals.isMuted ? "on" : "off", AppGlobals.isFullscreen ? "on" : "off", AppGlobals.autoHide ? "on" : "off", AppGlobals.isVisible ? "on" : "off", AppGlobals.sortMode);
            case 4:
                String version = YtDlpHelper.loadedVersion;
                // Stays "not loaded yet" while loadedVersion is null.
                return version == null ? "not loaded yet" : version;
            case 5:
                ArrayList rooms = new ArrayList();
                // Iterates a copied list of the map's values rather than the map's own view.
                Iterator iterator = new ArrayList(AppGlobals.itemsById.values()).iterator();
                while (iterator.hasNext()) {
                    SonosZone zone = (SonosZone) iterator.next();
                    rooms.add(zone.roomName + " (" + zone.host + ")");
                }
                if (rooms.isEmpty()) {
                    return "no rooms found";
                }
                // Two zones give "2 rooms: Kitchen (host1), Den (host2)".
                return rooms.size() + " rooms: " + String.join(", ", rooms);
            case 6:
                // lastError is used as the key of the selected zone. A null key and a key with no
                // entry both yield "none".
                SonosZone selectedZone = AppGlobals.lastError == null ? null : (SonosZone) AppGlobals.itemsById.get(AppGlobals.lastError);
                return selectedZone == null ? "none" : selectedZone.roomName + " (" + selectedZone.host + ")";
            case 7:
                // Connection state is judged only by whether errorMessage is non-null.
                return AppGlobals.errorMessage == null ? "not connected" : "connected";
            default:
                return DialogState.playlists.size() + " SonosTube playlists (" + DialogState.playlistStorage.localFiles().size() + " local files on this phone), " + DialogState.favorites.size() + " favorite playlists";
        }
    }

    public DiagnosticsSupplier(byte kind) {
        this.kind = kind;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast never fails at runtime, so the original exception, checked or not,
        // reaches the caller unchanged. The RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
