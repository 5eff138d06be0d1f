/*
 * Static helpers for writing length-prefixed Parcel fields, checking indexes and arguments,
 * integer math, parsing varint-framed byte chunks, matching package signatures, and sending
 * feedback. Each Parcel field writer wraps its payload in a header. beginHeader writes the tagged
 * id and a zero length slot, the payload follows, and finishHeader moves back to fill in the real
 * byte count, so the two calls must pair around the payload. readVarInt feeds parseChunks, which
 * cuts a byte buffer into typed chunks. The feedback path starts in sendFeedback, which builds the
 * report and attachment and picks a mail app, then goes to sendWithMailApp or shareFeedback, both
 * of which start from buildFeedbackIntent.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public abstract class SafeParcelWriter {

    /**
     * Every Allocator built by createLoader gets this one shared codec instance.
     */
    public static final ByteCodec byteCodec = new ByteCodec((byte) 24);
    public static final Object lock = new Object();

    /**
     * Writes the array as one header-wrapped field: the element count, then for each element
     * either 0 for null, or the element's byte size followed by its writeToParcel output. A null
     * array writes nothing, so the field is simply absent.
     */
    public static void writeParcelableArray(Parcel dest, int param, Parcelable[] values, int flags) {
        if (values == null) return;

        param = beginHeader(dest, param);
        int count = values.length;
        dest.writeInt(count);

        for (int i = 0; i < count; ++i) {
            Parcelable value = values[i];
            if (value == null) {
                dest.writeInt(0);
            } else {
                // the placeholder 1 is overwritten with the element size
                int headerPos = dest.dataPosition();
                dest.writeInt(1);
                int initialPos = dest.dataPosition();
                value.writeToParcel(dest, flags);
                int endPos = dest.dataPosition();
                // Once the element is written its end is known, so the writer jumps back to the
                // placeholder, stores endPos - initialPos, and resumes at the end; an element that
                // writes 12 bytes leaves 12 in that slot.
                dest.setDataPosition(headerPos);
                dest.writeInt(endPos - initialPos);
                dest.setDataPosition(endPos);
            }
        }

        finishHeader(dest, param);
    }

    /**
     * Same layout as writeParcelableArray, but for a List whose items must be Parcelable or null,
     * and every element is written with flags 0; a non-Parcelable item fails at the cast.
     */
    public static void writeParcelableList(Parcel dest, int param, List values) {
        if (values == null) return;

        param = beginHeader(dest, param);
        int count = values.size();
        dest.writeInt(count);

        for (int i = 0; i < count; ++i) {
            Parcelable value = (Parcelable) values.get(i);
            if (value == null) {
                dest.writeInt(0);
            } else {
                // the placeholder 1 is overwritten with the element size
                int headerPos = dest.dataPosition();
                dest.writeInt(1);
                int initialPos = dest.dataPosition();
                value.writeToParcel(dest, 0);
                int endPos = dest.dataPosition();
                dest.setDataPosition(headerPos);
                dest.writeInt(endPos - initialPos);
                dest.setDataPosition(endPos);
            }
        }

        finishHeader(dest, param);
    }

    /**
     * Packs value into the high 16 bits and param into the low 16 of a single int, with no length
     * slot; param 3 with value 5 gives 0x00050003. Only the low 16 bits of value survive the
     * shift.
     */
    public static void writeShort(Parcel dest, int param, int value) {
        dest.writeInt(value << 16 | param);
    }

    /**
     * Writes param with its high 16 bits all set, then a zero placeholder for the length, and
     * returns the position just after the placeholder; finishHeader needs exactly this value to
     * find the slot.
     */
    public static int beginHeader(Parcel dest, int param) {
        dest.writeInt(param | 0xffff0000);
        dest.writeInt(0);
        return dest.dataPosition();
    }

    /**
     * Passes silently when 0 <= index < size. A negative index is reported first; otherwise a
     * negative size throws IllegalArgumentException instead of IndexOutOfBoundsException.
     */
    public static void checkElementIndex(int index, int size) {
        if (index >= 0 && index < size) return;
        String message;
        if (index >= 0) {
            if (size < 0) throw new IllegalArgumentException("negative size: " + size);
            message = Checks.format("%s (%s) must be less than size (%s)", "index", index, size);
        } else {
            message = Checks.format("%s (%s) must not be negative", "index", index);
        }
        throw new IndexOutOfBoundsException(message);
    }

    /**
     * Fills the length slot 4 bytes before i with the number of bytes written since i, then
     * restores the write position. A header started at 100 has its length slot at 104 and returns
     * 108; if the payload ends at 128, 20 is stored at 104.
     */
    public static void finishHeader(Parcel dest, int i) {
        int pos = dest.dataPosition();
        dest.setDataPosition(i - 4);
        dest.writeInt(pos - i);
        dest.setDataPosition(pos);
    }

    /**
     * Checks that start and end form a range within [0, size]. The message is chosen in order: a
     * start outside [0, size] first, then an end outside it, and only otherwise end < start; start
     * 2, end 1, size 5 gives the end-before-start message.
     */
    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size)
            throw new IndexOutOfBoundsException(start >= 0 && start <= size ? end >= 0 && end <= size ? Checks.format("end index (%s) must not be less than start index (%s)", end, start) : badPositionIndex(end, size, "end index") : badPositionIndex(start, size, "start index"));
    }

    /**
     * Only builds the message text; it throws itself just when index is non-negative and size is
     * negative.
     */
    public static String badPositionIndex(int index, int size, String desc) {
        if (index < 0) return Checks.format("%s (%s) must not be negative", desc, index);
        if (size < 0) throw new IllegalArgumentException("negative size: " + size);
        return Checks.format("%s (%s) must not be greater than size (%s)", desc, index, size);
    }

    /**
     * Asks the provider for one diagnostic value and appends a "label: value" line. A null value
     * adds nothing, and any Exception or LinkageError becomes a line with the label, a question
     * mark and the exception's simple class name, so one failing source never stops the report.
     */
    public static void addInfoEntry(ArrayList infos, String label, InfoProvider provider) {
        try {
            String value = provider.value();
            if (value != null) infos.add(label + ": " + value);
        } catch (Exception | LinkageError e) {
            infos.add(StringFormat2.startBuilder(label, ": ? (").append(e.getClass().getSimpleName()).append(")").toString());
        }
    }

    /**
     * Adds in long arithmetic and checks that the sum survives narrowing to int; Integer.MAX_VALUE
     * + 1 gives 2147483648, which narrows to -2147483648, so it throws ArithmeticException.
     */
    public static int checkedAdd2(int a, int b) {
        long result = (long) a + b;
        if ((boolean) (result == (int) result)) return (int) result;
        else throw new ArithmeticException("overflow: checkedAdd(" + a + ", " + b + ")");
    }

    public static Method reflectMethod;
    public static boolean initialized;

    /**
     * Type 1 gives an AltStrategy; 0 and every other value fall to DefaultStrategy, so an unknown
     * type never fails.
     */
    public static HttpClient2 createStrategy(int type) {
        switch (type) {
            case 1:
                return new AltStrategy();
            case 0:
            default:
                return new DefaultStrategy();
        }
    }

    /**
     * Returns {@code num} divided by {@code denom}, rounding up to the nearest integer.
     */
    public static int divideRoundingUp(int num, int denom) {
        RoundingMode mode = RoundingMode.CEILING;
        // A null mode would throw NullPointerException here; the mode is fixed to CEILING, so the
        // CEILING case decides the result.
        mode.getClass();
        if (denom == 0)
            throw new ArithmeticException("/ by zero");
        // Java division truncates toward zero, so div is already the ceiling when rem is 0 or when
        // the true quotient is negative.
        int div = num / denom;
        int rem = num - denom * div;
        if (rem == 0)
            return div;
        // signum is 1 when num and denom share a sign and -1 otherwise: the XOR's sign bit,
        // shifted arithmetically, gives 0 or -1, and OR with 1 turns that into 1 or -1.
        int signum = 1 | (num ^ denom) >> 31;
        int increment;
        switch (mode) {
            case UNNECESSARY:
                Checks.checkRoundingUnnecessary(rem == 0);
                increment = 0;
                break;
            case DOWN:
                increment = 0;
                break;
            case FLOOR:
                increment = (signum >= 0) ? 0 : 1;
                break;
            case UP:
                increment = 1;
                break;
            // For ceiling, only a positive truncated quotient is bumped up: 7 / 2 gives div 3, rem
            // 1, signum 1 and result 4, while -7 / 2 gives div -3, rem -1, signum -1 and result
            // -3.
            case CEILING:
                increment = (signum > 0) ? 1 : 0;
                break;
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN: {
                int absRem = Math.abs(rem);
                int cmpRemToHalfDivisor = absRem - (Math.abs(denom) - absRem);
                if (cmpRemToHalfDivisor == 0)
                    increment = 0;
                else
                    increment = (cmpRemToHalfDivisor > 0) ? 1 : 0;
                break;
            }
            default:
                throw new AssertionError();
        }
        if (increment != 0)
            return div + signum;
        else
            return div;
    }

    /**
     * Returns the package of the single activity that handles the intent when one of its
     * signatures, as a char string, equals an entry in TrustedSignatures.signatures. No match,
     * zero or several handlers, an unresolvable intent or a missing package all give null.
     */
    public static PackageInfo findTrustedPackage(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> matchingActivities = packageManager.queryIntentActivities(intent, 0);
        // A null list fails here with NullPointerException before the size check.
        matchingActivities.getClass();
        if (1 == matchingActivities.size()) {
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0 /* no flags */);
            if (resolveInfo != null) {
                int sdk;
                PackageInfo packageInfo;
                try {
                    sdk = Build.VERSION.SDK_INT;
                    // API 28 and above request signing certificates, and older releases request
                    // legacy signatures; the same sdk value later picks which field is read, so
                    // the request and the read stay in step.
                    packageInfo = (sdk >= 28) ? packageManager.getPackageInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_SIGNING_CERTIFICATES) : packageManager.getPackageInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_SIGNATURES);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
                Signature[] signatures;
                if (sdk >= 28) {
                    SigningInfo si = packageInfo.signingInfo;
                    // The certificate history includes past signing keys, so a package whose key
                    // was rotated still matches on an older one.
                    signatures = (si == null) ? null : si.getSigningCertificateHistory();
                } else {
                    signatures = packageInfo.signatures;
                }
                if (signatures != null) {
                    for (Signature signature : signatures) {
                        for (String sig : TrustedSignatures.signatures) {
                            if (Checks.equal(sig, signature.toCharsString())) {
                                return packageInfo;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Maps a single-bit flag from 1 to 512 to its bit position 0 to 9, for example 32 to 5. Any
     * other value, including combined bits, is passed to Platform.illegalArgument, and 0 is
     * returned if that call returns.
     */
    public static int flagToIndex(int flag) {
        switch (flag) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            case 16:
                return 4;
            case 32:
                return 5;
            case 64:
                return 6;
            case 128:
                return 7;
            case 256:
                return 8;
            case 512:
                return 9;
            default:
                Platform.illegalArgument(StringFormat2.concatInt(flag, "type needs to be >= FIRST and <= LAST, type="));
                return 0;
        }
    }

    /**
     * Decodes a little-endian base-128 integer: each byte adds its low 7 bits at the next 7-bit
     * position, a clear top bit ends the value, and at most 8 bytes are read. Bytes 0xAC 0x02 give
     * 0x2C + (2 << 7) = 300. Running out of bytes throws BufferUnderflowException.
     */
    public static int readVarInt(ByteBuffer bb) {
        int varInt = 0;
        for (int i = 0; i < 8; i++) {
            byte b = bb.get();
            varInt |= (b & 0x7F) << i * 7;
            if ((b & 0x80) == 0) break;
        }
        return varInt;
    }

    public static int log2Ceil(int x) {
        RoundingMode mode = RoundingMode.UNNECESSARY;
        // A non-positive x goes to Platform.illegalArgument, and 0 is returned if that call
        // returns.
        if (x <= 0) {
            Platform.illegalArgument(StringFormat2.surroundInt("x (", x, ") must be > 0"));
            return 0;
        }
        switch (mode) {
            case UNNECESSARY:
                // x & (x - 1) clears the lowest set bit, so it is zero only for powers of two: 8
                // gives 0 and 12 gives 8. That result goes to Checks.checkRoundingUnnecessary
                // before falling through to the floor case.
                Checks.checkRoundingUnnecessary(x > 0 & (x & (x - 1)) == 0);
                // falls through
            case DOWN:
            case FLOOR:
                // This is the index of the highest set bit: 8 has 28 leading zeros, which gives 3.
                return 31 - Integer.numberOfLeadingZeros(x);

            case UP:
            case CEILING:
                return 32 - Integer.numberOfLeadingZeros(x - 1);
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN: {
                int leadingZeros = Integer.numberOfLeadingZeros(x);
                // 0xB504F333 is the largest power of sqrt(2) that fits in 32 unsigned bits
                int cmp = (0xB504F333 >>> leadingZeros) - x >>> 31;
                return 31 - leadingZeros + cmp;
            }
            default:
                throw new AssertionError();
        }
    }

    /**
     * Builds the feedback e-mail {@link Intent} with the support address, subject,
     * {@code text} and, if given, the attached {@code log}.
     */
    public static Intent buildFeedbackIntent(MainActivity activity, String text, Uri log) {
        Intent send = new Intent("android.intent.action.SEND");
        send.putExtra("android.intent.extra.EMAIL", new String[]{"support@mail.example"});
        send.putExtra("android.intent.extra.SUBJECT", String.format(activity.getString(R.string.sonostube_x_feedback), AppGlobals.appVersion));
        // The body passes through EventLog.redact before it enters the intent.
        send.putExtra("android.intent.extra.TEXT", EventLog.redact(text));
        if (log != null) {
            send.putExtra("android.intent.extra.STREAM", log);
            // grant read access to the attached log
            send.setClipData(ClipData.newRawUri("SonosTube-log.txt", log));
            // Flag value 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which covers the URI carried
            // in the ClipData set above.
            send.addFlags(1);
        }
        return send;
    }

    /**
     * Pins the intent to the chosen package and tries the MIME types from most to least specific;
     * the first type that resolves is started and the method returns. A start that throws
     * ActivityNotFoundException or SecurityException is logged and the next type is tried. If none
     * works, the share sheet is used instead.
     */
    public static void sendWithMailApp(MainActivity activity, String packageName, String text, Uri log) {
        Intent intent = buildFeedbackIntent(activity, text, log).setPackage(packageName);
        String[] types = {"message/rfc822", "text/plain", "*/*"};
        for (int i = 0; i < 3; i++) {
            intent.setType(types[i]);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                try {
                    String entry = "Feedback_mail: opened in " + packageName;
                    ConcurrentHashMap registry = ErrorLog.registry;
                    EventLog.info(entry);
                    activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException | SecurityException e) {
                    ErrorLog.error("Feedback_mail: ".concat(ErrorLog.describe(e)));
                }
            }
        }
        shareFeedback(activity, text, log);
    }

    public static void sendFeedback(MainActivity activity, String message) {
        String log = "";
        // Newlines in the message become spaces so the log entry stays on one line; a null message
        // logs the bare tag.
        String entry = "Feedback_mail".concat(message == null ? "" : ": " + message.replace('\n', ' '));
        ConcurrentHashMap registry = ErrorLog.registry;
        EventLog.info(entry);
        Context applicationContext = activity.getApplicationContext();
        ArrayList<String> infos = new ArrayList<>();
        infos.add("Diagnostics");
        // Each entry goes through addInfoEntry, so a null or failing source drops or marks its own
        // line without stopping the rest; the order here is the order in the report.
        addInfoEntry(infos, "Time", new DiagnosticInfo((byte) 1));
        addInfoEntry(infos, "Build", new ContextDiagnostic(applicationContext, (byte) 5));
        addInfoEntry(infos, "Device", new ContextDiagnostic(applicationContext, (byte) 6));
        addInfoEntry(infos, "Language", new SimpleDiagnostic((byte) 27));
        addInfoEntry(infos, "Region", new SimpleDiagnostic((byte) 28));
        addInfoEntry(infos, "Network", new ContextDiagnostic(applicationContext, (byte) 7));
        addInfoEntry(infos, "Free space", new ContextDiagnostic(applicationContext, (byte) 8));
        addInfoEntry(infos, "Free memory", new ContextDiagnostic(applicationContext, (byte) 9));
        addInfoEntry(infos, "Lifetime Service", new SimpleDiagnostic((byte) 29));
        addInfoEntry(infos, "Google Play services", new DiagnosticInfo((byte) 0));
        addInfoEntry(infos, "Video quality", new DiagnosticInfo((byte) 2));
        addInfoEntry(infos, "Settings", new DiagnosticInfo((byte) 3));
        addInfoEntry(infos, "YP", new DiagnosticInfo((byte) 4));
        addInfoEntry(infos, "Sonos", new DiagnosticInfo((byte) 5));
        addInfoEntry(infos, "Room in use", new DiagnosticInfo((byte) 6));
        addInfoEntry(infos, "Dropbox", new DiagnosticInfo((byte) 7));
        addInfoEntry(infos, "Library", new DiagnosticInfo((byte) 8));
        addInfoEntry(infos, "Player", new ActivityDiagnostic(activity, (byte) 0));
        addInfoEntry(infos, "Up next", new SimpleDiagnostic((byte) 26));
        String diagnostics = String.join("\n", infos);
        // The body starts with three line breaks, and the trimmed message is added only when it
        // has non-whitespace text.
        StringBuilder builder = new StringBuilder("\n\n\n");
        if (message != null && !message.trim().isEmpty()) {
            builder.append(message.trim());
            builder.append("\n\n");
        }
        builder.append("----------------------\n");
        builder.append(activity.getString(R.string.sonostube_app_name_));
        builder.append(": SonosTube\n");
        builder.append(activity.getString(R.string.sonostube_app_version));
        builder.append(": ");
        builder.append(SupportHelper.getAppVersionInfo(activity));
        builder.append("\n");
        // An empty device name leaves out the whole device line, just as a null region leaves out
        // the region line below.
        String device = DeviceInfo.deviceName();
        if (!device.isEmpty()) {
            builder.append(activity.getString(R.string.sonostube_device));
            builder.append(": ");
            builder.append(device);
            builder.append("\n");
        }
        builder.append(activity.getString(R.string.sonostube_android_version));
        builder.append(": ");
        builder.append(Build.VERSION.RELEASE);
        builder.append("\n");
        if (AppGlobals.region != null) {
            builder.append(activity.getString(R.string.sonostube_region));
            builder.append(": ");
            builder.append(AppGlobals.region.toUpperCase(Locale.ROOT));
            builder.append("\n");
        }
        String body = builder.append("\n").append(activity.getString(R.string.sonostube_lifetime_service)).append(": ")
                .append(activity.getString(AppGlobals.lifetimeUnlocked ? R.string.sonostube_unlocked : R.string.sonostube_locked))
                .append("\n\n").append(diagnostics).append("\n----------------------\n")
                .append(activity.getString(R.string.sonostube_log_attached)).append("\n").toString();
        try {
            // Reads the log on EventLog.executor with a 5-second limit; a timeout, interruption or
            // failure leaves log empty, which the attachment records as (empty).
            log = (String) EventLog.executor.submit(new LogReader()).get(5L, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
        Uri uri;
        try {
            // Writes the diagnostics and log, redacted and UTF-8 encoded, to a fixed file in a
            // report folder under the cache directory, replacing any earlier file. The file is
            // then shared through FileProvider with the package name plus .files as authority. Any
            // failure is logged and leaves uri null, so the mail goes out without an attachment.
            File dir = new File(activity.getCacheDir(), "report");
            File file = new File(dir, "SonosTube-log.txt");
            dir.mkdirs();
            try (OutputStream stream = new FileOutputStream(file)) {
                stream.write(EventLog.redact(new StringBuilder().append(diagnostics).append("\n\n==== Log (oldest first) ====\n")
                        .append(log.isEmpty() ? "(empty)\n" : log).toString()).getBytes(StandardCharsets.UTF_8));
            }
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
        } catch (Exception e) {
            ErrorLog.error("Feedback_attachment: ".concat(ErrorLog.describe(e)));
            uri = null;
        }
        PackageManager packageManager = activity.getPackageManager();
        ArrayList<String> packages = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // Mail apps are found as the handlers of a mailto: SENDTO intent. Each package is kept
        // once, with its app label at the same index in labels, so a dialog choice maps back to
        // its package.
        for (ResolveInfo info : packageManager.queryIntentActivities(new Intent("android.intent.action.SENDTO",
                Uri.parse("mailto:")), 0)) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo != null && !packages.contains(activityInfo.packageName)) {
                packages.add(info.activityInfo.packageName);
                labels.add(String.valueOf(info.activityInfo.applicationInfo.loadLabel(packageManager)));
            }
        }
        // No mail app falls back to the share sheet, exactly one is used directly, and several are
        // offered in a ChoiceDialog whose MailAppChoice receives the packages, body and
        // attachment.
        if (packages.isEmpty()) {
            shareFeedback(activity, body, uri);
        } else if (packages.size() == 1) {
            sendWithMailApp(activity, packages.get(0), body, uri);
        } else {
            ChoiceDialog.create(activity.getString(R.string.sonostube_send_email), labels, -1, new MailAppChoice(activity, packages, body, uri))
                    .show(activity.getSupportFragmentManager(), "Mail_Fragment");
        }
    }

    /**
     * Sums the elevation of all ancestor views into the drawable's state.
     */
    public static void setParentAbsoluteElevation(View view, ElevatedDrawable drawable) {
        // Nothing happens unless the drawable has an enabled overlay.
        ElevationOverlay overlay = drawable.state.overlay;
        if (overlay != null && overlay.enabled) {
            ViewParent parent = view.getParent();
            float elevation = 0.0F;
            // Adds getElevation of every View ancestor up to the first parent that is not a View;
            // parents at 2 and 4 give 6.
            for (; parent instanceof View; parent = parent.getParent()) {
                elevation += ((View) parent).getElevation();
            }
            ElevatedDrawableState state = drawable.state;
            // updateElevation runs only when the sum has changed, so repeated calls on an
            // unchanged hierarchy do nothing more.
            if (state.parentElevation != elevation) {
                state.parentElevation = elevation;
                drawable.updateElevation();
            }
        }
    }

    /**
     * Fallback path: the body gets a send-to line with the support address in front, the intent is
     * typed text/plain, and the address is copied to the clipboard before a chooser opens.
     */
    public static void shareFeedback(MainActivity activity, String text, Uri log) {
        ConcurrentHashMap registry = ErrorLog.registry;
        EventLog.info("Feedback_mail: no e-mail app, the share sheet is shown");
        Intent intent = buildFeedbackIntent(activity,
                new StringBuilder(String.format(activity.getString(R.string.sonostube_send_to),
                        "support@mail.example")).append("\n").append(text).toString(), log).setType("text/plain");
        // Clipboard failures are swallowed so they never block the share sheet.
        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("SonosTube", "support@mail.example"));
                // Below API 33 the app shows its own toast, since from API 33 the system shows its
                // own clipboard confirmation.
                if (Build.VERSION.SDK_INT < 33) {
                    activity.showToast(R.string.sonostube_address_copied);
                }
            }
        } catch (RuntimeException ignored) {
        }
        try {
            // If no activity can handle the chooser, a no-client toast is shown instead.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.sonostube_send_email)));
        } catch (ActivityNotFoundException e) {
            activity.showToast(R.string.sonostube_no_email_client);
        }
    }

    /**
     * Splits the buffer into typed chunks until it runs out or a header or length does not fit,
     * returning the chunks parsed so far. It works on a read-only view, so the caller's position
     * is untouched and the chunks cannot write back.
     */
    public static ArrayList parseChunks(ByteBuffer b) {
        b = b.asReadOnlyBuffer();
        ArrayList chunks = new ArrayList();
        while (b.hasRemaining()) {
            ByteBuffer initialPosition = b.duplicate();
            int type, length;
            try {
                // In the header byte, bits 3 to 6 hold the type, bit 2 means one extra byte
                // follows and is skipped, and bit 1 means a varint length follows; without bit 1
                // the chunk takes the rest of the buffer. 0x1A gives type 3, no extra byte and a
                // varint length.
                byte flags = b.get();
                type = (flags >> 3) & 0xF;
                if (((flags >> 2) & 1) != 0) b.get();

                if (((flags >> 1) & 1) != 0) length = readVarInt(b);
                else length = b.remaining();
            } catch (BufferUnderflowException e) {
                // A truncated header ends parsing without an error.
                break;
            }

            // A declared length past the limit also ends parsing, and that chunk is dropped.
            if (b.position() + length > b.limit())
                break;
            initialPosition.limit(b.position());
            // Each chunk is a view over the same bytes, spanning from the current position to
            // position + length.
            ByteBuffer chunk = b.duplicate();
            chunk.limit(b.position() + length);
            chunks.add(new ChunkRecord(type, chunk));
            b.position(b.position() + length);
        }
        return chunks;
    }

    /**
     * Walks up the ancestors of {@code textView}; nothing is done with them.
     */
    public static void findViewAncestor(EditorInfo attributes, InputConnection connection, TextView textView) {
        if (connection != null && attributes.hintText == null) {
            for (ViewParent parent = textView.getParent(); parent instanceof View; parent = parent.getParent()) {
            }
        }
    }

    /**
     * Each call builds its own SynchronizedPool capped at maxPoolSize but shares the static
     * byteCodec; the other arguments go to Allocator as they stand.
     */
    public static Allocator createLoader(int maxPoolSize, ValueSupplier byteBufferSupplier) {
        SynchronizedPool bufferPool = new SynchronizedPool(maxPoolSize);
        return new Allocator(bufferPool, byteBufferSupplier, byteCodec, (byte) 26, false);
    }

    /**
     * This writer and the two after it share one pattern: a null value writes nothing, and
     * otherwise the payload sits between beginHeader and finishHeader so its length gets filled
     * in.
     */
    public static void writeBundle(Parcel dest, int param, Bundle val) {
        if (val == null) return;

        param = beginHeader(dest, param);
        dest.writeBundle(val);
        finishHeader(dest, param);
    }

    /**
     * The flags are passed to writeToParcel unchanged.
     */
    public static void writeParcelable(Parcel dest, int param, Parcelable value, int flags) {
        if (value == null) return;

        param = beginHeader(dest, param);
        value.writeToParcel(dest, flags);
        finishHeader(dest, param);
    }

    public static void writeString(Parcel dest, int param, String value) {
        if (value == null) return;

        param = beginHeader(dest, param);
        dest.writeString(value);
        finishHeader(dest, param);
    }

}
