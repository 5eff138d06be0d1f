package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.StoreBytesData;

import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's 48-hour trial: its start, the clock it is measured with, and its backup in Block Store.
 */
public final class SupportHelper {
    /**
     * Start of the trial in wall-clock ms, 0 while it has not started.
     */
    public static volatile long trialStart;

    /**
     * Last trial clock reading; {@link #currentTrialTime()} never goes below it.
     */
    public static volatile long lastSeen;

    /**
     * {@link SystemClock#elapsedRealtime()} at the moment of {@link #lastSeen}.
     */
    public static volatile long lastElapsed;

    /**
     * SharedPreferences key where {@link #lastSeen} is written through.
     */
    public static String lastSeenKey;

    /**
     * Gates correctTrialStart, which acts only while this is set.
     */
    public static volatile boolean clockSkewed;

    /**
     * Trial time last uploaded by {@link #persistTrialState(Context)}.
     */
    public static volatile long lastSavedTime;

    public static Context appContext;

    public static String getAppVersionInfo(Context context) {
        // Used when the package lookup fails.
        String version = Utils.appVer != null ? Utils.appVer : "";

        try {
            android.content.pm.PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName + " (" + (Build.VERSION.SDK_INT >= 28 ? PackageInfoCompat.getLongVersionCode(packageInfo) : packageInfo.versionCode) + ")";
        } catch (Exception ignored) {
        }

        // Flag 2 is ApplicationInfo.FLAG_DEBUGGABLE. For example, this gives "1.2 (34) Debug".
        return (context.getApplicationInfo().flags & 2) != 0 ? version.concat(" Debug") : version;
    }

    public static boolean isTrialExpired() {
        // A trialStart of 0 means the trial never started, so it is never expired.
        if (trialStart != 0) {
            long now = currentTrialTime();
            // Refreshed on every call so the elapsed-time reckoning in currentTrialTime restarts
            // from this reading.
            lastElapsed = SystemClock.elapsedRealtime();

            // Preferences and the hourly backup are written only when the reading actually
            // changed.
            if (now != lastSeen) {
                lastSeen = now;
                if (lastSeenKey != null)
                    Utils.sharedPref.edit().putLong(lastSeenKey, now).apply();
                // back up the trial state at most once an hour
                if (appContext != null && now - lastSavedTime >= 60 * 60 * 1000L)
                    persistTrialState(appContext);
            }
            // 48 h is 172,800,000 ms.
            return now - trialStart >= 48 * 60 * 60 * 1000L;
        }

        return false;
    }

    /**
     * Name under which the trial record is stored.
     */
    private static final String TRIAL_BACKUP_ACCOUNT = "frontier.sonostube.trial";

    /**
     * Uploads the trial state; any error is ignored.
     */
    public static void persistTrialState(Context context) {
        if (trialStart == 0) return;
        // Set before the upload so that a failed upload still counts toward the hourly throttle in
        // isTrialExpired. The max keeps it from being earlier than the start.
        lastSavedTime = Math.max(lastSeen, trialStart);
        // "<trialStart>,<lastSavedTime>"
        String data = trialStart + "," + lastSavedTime;

        try {
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            StoreBytesData payload = new StoreBytesData.Builder().setBytes(bytes).setShouldBackupToCloud(false).setKey(TRIAL_BACKUP_ACCOUNT).build();
            Context app = context.getApplicationContext();
            Blockstore.getClient(app).storeBytes(payload);
        } catch (RuntimeException ignored) {
        }
    }

    public static synchronized void correctTrialStart(Context context) {
        long start = trialStart;
        long now = System.currentTimeMillis();
        // Acts only when skew was flagged and the wall clock now reads more than 24 h before the
        // recorded start.
        if (clockSkewed && start != 0L && now < start - 24 * 60 * 60 * 1000L) {
            // Time already used, clamped to 0..48 h. For example, if lastSeen is 5 h past start,
            // the new start is now - 5 h and 43 h remain.
            long used = Math.max(0L, Math.min(48 * 60 * 60 * 1000L, lastSeen - start));
            String entry = "Trial: started with the clock ahead, moved to now (" + used / (60 * 60 * 1000L) + " h used)";
            ConcurrentHashMap registry = AppRegistry.registry;
            Logger3.log(entry);
            trialStart = now - used;
            // Resets the clock floor so currentTrialTime no longer reports the skewed future time.
            lastSeen = now;
            lastElapsed = SystemClock.elapsedRealtime();
            saveTrialStart(trialStart, context);
        }
    }

    public static long remainingTrialTime() {
        if (trialStart != 0L) {
            // Clamped at 0 once the trial has run out.
            return Math.max(0L, 48 * 60 * 60 * 1000L - (currentTrialTime() - trialStart));
        }
        // The trial has not started, so the full 48 h remain.
        return 48 * 60 * 60 * 1000L;
    }

    public static void saveTrialStart(long start, Context context) {
        // Last seen is stored as at least the start. Removing the limit date key lets it be
        // derived again from the new start.
        Utils.sharedPref.edit().putLong(context.getString(R.string.key_trial_start), start)
                .putLong(context.getString(R.string.key_trial_last_seen), Math.max(lastSeen, start))
                .remove(context.getString(R.string.key_limit_date)).apply();
        // The Utils-version 2-day check reads the same start (a start restored from Block Store
        // or moved by the clock correction included).
        Utils.limitDate = new java.util.Date(start);
        persistTrialState(context.getApplicationContext());
    }

    /**
     * The wall clock, but never behind {@link #lastSeen} advanced by the elapsed time since then.
     */
    public static long currentTrialTime() {
        // Read once so both uses see the same value even if another thread updates lastSeen.
        long seen = lastSeen;
        // Without an elapsed reference (0), only lastSeen is used. For example, with lastSeen
        // 1,000,000 and 60,000 ms elapsed since, this is 1,060,000. If the wall clock is set back
        // to 900,000, the result is still 1,060,000.
        long forwarded = lastElapsed != 0L ? seen + Math.max(0L, SystemClock.elapsedRealtime() - lastElapsed) : seen;
        return Math.max(System.currentTimeMillis(), forwarded);
    }

    /**
     * Folds a record's first time into the earliest known sync time, and saves state when that
     * time or the record changes.
     */
    public static void updateTimeRange(Context ctx, TimeRange power) {
        long min = trialStart;
        if (power != null) {
            long clock = power.firstTime;
            long powerNow = power.lastTime;
            long deviceNow = System.currentTimeMillis();

            long real;
            // When the clock is flagged as skewed and the record starts over a day (86400000 ms)
            // ahead of the device, but within 100 years (3153600000000 ms), the record is moved to
            // device time. Its span is clamped to 0–2 days (172800000 ms). For example, a 5-day
            // span starts at now minus 2 days.
            if (clockSkewed && clock != 0L && clock <= deviceNow + 3153600000000L && deviceNow < clock - 86400000L) {
                real = deviceNow - Math.max(0L, Math.min(172800000L, powerNow - clock));
                powerNow = deviceNow;
                clock = real;
            }

            // lastSeen only ever moves forward.
            if (powerNow > lastSeen) {
                lastSeen = powerNow;
            }

            // Times more than 100 years past the trial clock are ignored. Otherwise the earliest
            // time wins, with 0 meaning unset.
            if (clock <= currentTrialTime() + 3153600000000L) {
                if (min == 0L) {
                    min = clock;
                } else if (clock < min) {
                    min = clock;
                }
            }
        }

        // With no known time, nothing is saved.
        if (min != 0L) {
            // A new earliest time is saved and the skew is rechecked. Otherwise state is persisted
            // only when the record disagrees with the saved values.
            if (min != trialStart) {
                trialStart = min;
                saveTrialStart(min, ctx);
                correctTrialStart(ctx);
            } else if (power == null || power.firstTime != min || power.lastTime > Math.max(lastSeen, min)) {
                persistTrialState(ctx);
            }
        }

    }
}
