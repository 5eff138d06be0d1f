/*
 * Sets up the application's global state once per process, when Android creates the application
 * object, by filling static fields on Utils, SupportHelper, AppState and ThumbnailLoader2 from
 * package info, the system locales and shared preferences. The order matters: Utils.sharedPref is
 * assigned before any preference read, and the language code and English-UI flag are settled
 * before Utils.loadLangTrans runs. The trial start comes from the stored value or a legacy date
 * string, is clamped, saved and then refined asynchronously through Blockstore on the main thread.
 * onTerminate stops the current player on a background thread.
 */
package frontier.sonostube;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.LocaleList;

import com.chaquo.python.android.PyApplication;

import frontier.sonostube.Sonos.SonosController;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import androidx.core.os.LocaleListCompat;

import com.androidnetworking.AndroidNetworking;
import com.dropbox.core.DbxRequestConfig;
import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import okhttp3.OkHttpClient;

import unnamed.AppRegistry;
import unnamed.AppState;
import unnamed.CrashReportingHandler;
import unnamed.LocaleUtils;
import unnamed.LogFileWriter;
import unnamed.Logger3;
import unnamed.SupportHelper;
import unnamed.ThumbnailLoader2;
import unnamed.TrialInfoParser;

/**
 * Application subclass of the Python-enabled base; all of its work is in the two lifecycle
 * callbacks, which set and use static fields held in other classes.
 */
public class App extends PyApplication {
    public final static int defaultValue;

    static {
        // Assigned once in this static block and always 0.
        defaultValue = 0;
    }

    @Override
    public final void onCreate() {
        // The base class setup runs before anything here uses the application context.
        super.onCreate();

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the lookup fails, Utils.appVer keeps its earlier value, and the review-flag key
            // and the Dropbox client identifier below are built from it.
            Utils.appVer = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Read only so that the registry class gets initialized
        ConcurrentHashMap registryEntries = AppRegistry.entries;
        File cacheDir = getCacheDir();
        File logFile = new File(cacheDir, "DebugLog");
        String startMessage = "SonosTube " + SupportHelper.getAppVersionInfo(this) + " started on " + Program.getDeviceName() + ", Android " + Build.VERSION.RELEASE;
        // The log writer for cacheDir/DebugLog is queued on Logger3's executor before the first
        // log line, so the start banner can reach that file.
        Logger3.executor.execute(new LogFileWriter(logFile, (byte) 16));
        Logger3.log("==== " + startMessage + " ====");
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is captured first and handed to the new one, so it is
        // wrapped rather than lost.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportingHandler(defaultHandler));
        File previousPicturesDir = ThumbnailLoader2.head;
        File filesDir = getFilesDir();
        // Local pictures live under the files directory, which Android does not clear the way it
        // can clear the cache directory.
        ThumbnailLoader2.head = new File(filesDir, "LocalPictures");
        // Must be assigned before any of the preference reads below, which all go through
        // Utils.sharedPref.
        Utils.sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Client with short timeouts
        Utils.okHttpClient = new OkHttpClient.Builder().connectTimeout(2L, TimeUnit.SECONDS).readTimeout(2L, TimeUnit.SECONDS).writeTimeout(2L, TimeUnit.SECONDS).build();

        // The networking library's client with a 10 MB disk cache ("cache_an") and 60 s timeouts,
        // its request queue and its image loader
        AndroidNetworking.initialize(getApplicationContext());

        // Initialize region with the system country
        String systemCountry = Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
            // The country is lowercased with the root locale, so "US" becomes "us" whatever the
            // device language is; it is empty when the default locale has no country.
            Utils.regionCode = systemCountry;
            Utils.ipRegionCode = systemCountry;

            String storedRegion = Utils.sharedPref.getString(getString(R.string.key_sel_region_code), null);
            // A region the user picked earlier wins over the system country.
            if (storedRegion != null) {
                Utils.selRegionCode = storedRegion;
            } else {
                Utils.selRegionCode = Utils.regionCode;
            }

            // English UI preference, -1 = not decided yet
            Utils.englishUI = Utils.sharedPref.getInt(getString(R.string.key_english_ui), -1);
            // This can be null, and every later use checks for that.
            String defaultLocale = LocaleUtils.getLanguageCode(Locale.getDefault());
            LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
            LocaleListCompat localeList = LocaleListCompat.wrap(locales);
            boolean hasEnglish = false;
            // The system locales are walked in priority order: any "en" sets hasEnglish, and a
            // supported non-English language replaces Utils.langCode only while it is still "en".
            // So with [fr, en, de], both supported and langCode "en", fr is chosen and de is
            // skipped.
            for (int i = 0; i < localeList.size(); i++) {
                Locale locale = localeList.get(i);
                String langCode = LocaleUtils.getLanguageCode(locale);
                if (langCode == null) {
                    continue;
                }

                if (langCode.equalsIgnoreCase("en")) {
                    hasEnglish = true;
                } else if (Utils.langCode.equalsIgnoreCase("en") && Utils.langFeedbacks.containsKey(langCode)) {
                    Utils.langCode = langCode;
                }
            }

            // A supported, non-English default locale overrides the code picked in the loop, e.g.
            // loop gave fr but the default is de, so de wins.
            if (defaultLocale != null && Utils.langFeedbacks.containsKey(defaultLocale) && !defaultLocale.equalsIgnoreCase("en") && !defaultLocale.equalsIgnoreCase(Utils.langCode)) {
                Utils.langCode = defaultLocale;
            }
            // The English-UI choice is made only once, while the stored value is still -1, and
            // only when the language is not English. With English among the system locales it is 1
            // if the default locale is non-English, else 0. Without English it is 1. The choice is
            // written with apply, so later launches read it back instead of deciding again.
            if (!Utils.langCode.equalsIgnoreCase("en")) {
                if (hasEnglish) {
                    if (Utils.englishUI == -1) {
                        if (defaultLocale != null && !defaultLocale.equalsIgnoreCase("en")) {
                            Utils.englishUI = 1;
                        } else
                            Utils.englishUI = 0;
                        SharedPreferences.Editor edit = Utils.sharedPref.edit();
                        edit.putInt(getString(R.string.key_english_ui), Utils.englishUI);
                        edit.apply();
                    }
                } else if (Utils.englishUI == -1) {
                    Utils.englishUI = 1;
                    SharedPreferences.Editor edit = Utils.sharedPref.edit();
                    edit.putInt(getString(R.string.key_english_ui), Utils.englishUI);
                    edit.apply();
                }
            }

            // Runs only after langCode and englishUI are final, because both are set above.
            Utils.loadLangTrans(this);

            // Load previous state
            Utils.previousNotice = Utils.sharedPref.getString(getString(R.string.key_notice), "");
            Utils.activated = Utils.sharedPref.getBoolean(getString(R.string.key_activated), false);

            SharedPreferences sharedPrefs = Utils.sharedPref;
            String keyTrialStart = getString(R.string.key_trial_start);
            // SupportHelper needs the context and last-seen values before any trial code below
            // calls into it.
            SupportHelper.appContext = getApplicationContext();
            // 0 means no trial start has been stored.
            long trialSyncTime = sharedPrefs.getLong(keyTrialStart, 0L);
            SupportHelper.lastSeenKey = getString(R.string.key_trial_last_seen);
            SupportHelper.lastSeen = sharedPrefs.getLong(SupportHelper.lastSeenKey, 0L);
            if (trialSyncTime == 0L) {
                // try to restore date from the older limit date preference
                String legacyLimitKey = getString(R.string.key_limit_date);
                String legacyLimitDateText = sharedPrefs.getString(legacyLimitKey, null);
                if (legacyLimitDateText == null) {
                    trialSyncTime = 0L;
                } else {
                    try {
                        // The pattern is day-month-year with a 12-hour clock and an AM/PM marker,
                        // parsed with the US locale so the marker matches English text.
                        Date parsedDate = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US).parse(legacyLimitDateText);
                        if (parsedDate != null && parsedDate.getTime() != 0L) {
                            trialSyncTime = parsedDate.getTime();
                        } else
                            trialSyncTime = 1L;
                    } catch (ParseException ignored) {
                        trialSyncTime = 1L;
                    }
                }
            }
            // More than 100 years (of 365 days) ahead
            if (trialSyncTime > SupportHelper.currentTrialTime() + 3153600000000L) {
                // The reset uses the wall clock, not SupportHelper.currentTrialTime().
                trialSyncTime = System.currentTimeMillis();
            }
            SupportHelper.trialStart = trialSyncTime;
            // The Utils-version trial check reads the same start.
            Utils.limitDate = trialSyncTime != 0L ? new Date(trialSyncTime) : null;
            // A write happens only when the start is known and differs from what is stored, e.g.
            // after a legacy migration or the clamp above; an unchanged start causes no write.
            if (trialSyncTime != 0L && trialSyncTime != sharedPrefs.getLong(keyTrialStart, 0L)) {
                SupportHelper.saveTrialStart(trialSyncTime, this);
            }
            Context trialContext = getApplicationContext();
            TrialInfoParser parser = new TrialInfoParser(trialContext);
            try {
                List<String> keys = Collections.singletonList("frontier.sonostube.trial");
                // Only the one key is requested, not every stored entry.
                RetrieveBytesRequest retrievalRequest = new RetrieveBytesRequest.Builder().setKeys(keys).setRetrieveAll(false).build();
                Task<RetrieveBytesResponse> task = Blockstore.getClient(trialContext.getApplicationContext()).retrieveBytes(retrievalRequest);
                // The record that comes back, or null when none can be read, reaches the trial
                // start on the main thread.
                task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, parser::parseTrial);
                // When retrieval fails, the time range is updated with no record.
                task.addOnFailureListener(TaskExecutors.MAIN_THREAD, e -> SupportHelper.updateTimeRange(trialContext, null));
            } catch (RuntimeException ignored) {
                // A synchronous failure from building the request or getting the client takes the
                // same path as an asynchronous failure.
                SupportHelper.updateTimeRange(trialContext, null);
            }

            // Per-version review flag
            Utils.reviewed = Utils.sharedPref.getBoolean(getString(R.string.key_review) + Utils.appVer, false);
            // The stored set has no defined order, so the restored list order is arbitrary.
            // Copying it keeps the preference's own set from being modified, and the synchronized
            // wrapper locks each single call, though iteration still needs an outside lock.
            Set<String> savedDownloads = Utils.sharedPref.getStringSet(getString(R.string.key_saved_ips), null);
            if (savedDownloads == null) {
                Utils.savedIPs = Collections.synchronizedList(new ArrayList<>());
            } else {
                Utils.savedIPs = Collections.synchronizedList(new ArrayList<>(savedDownloads));
            }
            // The port the saved players answer on; Sonos players use 1400.
            Utils.savedPort = Utils.sharedPref.getInt(getString(R.string.key_saved_port), 1400);

            // Restore the saved current uuid, if any
            Utils.curUUID = Utils.sharedPref.getString(getString(R.string.key_cur_uuid), null);

            Utils.preferredMediaType = Utils.sharedPref.getString(getString(R.string.key_preferred_media_type), "auto");
            // An unknown stored value, such as one no longer in allMediaTypes, falls back to
            // "auto".
            if (!Utils.allMediaTypes.contains(Utils.preferredMediaType)) {
                Utils.preferredMediaType = "auto";
            }

            // Whether "My Sonos" has been shown already
            AppState.isRecording = Utils.sharedPref.getBoolean(getString(R.string.key_shown_my_sonos), false);

            Utils.rotationTVShown = Utils.sharedPref.getBoolean(getString(R.string.key_rotation_tip), false);

            Utils.autoplay = Utils.sharedPref.getBoolean(getString(R.string.key_autoplay), true);
            Utils.videoDelay = Utils.sharedPref.getFloat(getString(R.string.key_video_delay), 0f);
            Utils.enabledPIP = Utils.sharedPref.getBoolean(getString(R.string.key_enable_pip), true);
            Utils.enabledAdvancedSync = Utils.sharedPref.getBoolean(getString(R.string.key_enable_advanced_sync), false);
            Utils.pauseWhenCall = Utils.sharedPref.getBoolean(getString(R.string.key_pause_call), false);
            // Read from the skip-segments key, default on.
            AppState.showHints = Utils.sharedPref.getBoolean(getString(R.string.key_skip_segments), true);
            Utils.disableAlarm = Utils.sharedPref.getBoolean(getString(R.string.key_disable_alarm), false);
            Utils.darkMode = Utils.sharedPref.getBoolean(getString(R.string.key_dark_mode), true);
            // The Dropbox client identifier is "SonosTubeAndroid/" followed by the app version
            // read above.
            AppState.adapter = DbxRequestConfig.newBuilder("SonosTubeAndroid/" + Utils.appVer).build();
            Utils.enabledDevolume = Utils.sharedPref.getBoolean(getString(R.string.key_enable_volume_decrease), false);
            String savedHistory = Utils.sharedPref.getString(getString(R.string.key_search_history), "");
            if (!savedHistory.isEmpty()) {
                // The history is stored as one string joined by "®", so "a®b" gives [a, b];
                // trailing empty entries are dropped by split. Copying into an ArrayList makes the
                // fixed-size asList result growable. An empty value leaves Utils.searchHistory as
                // it was.
                String[] parts = savedHistory.split("®");
                List<String> loadedHistory = Arrays.asList(parts);

                Utils.searchHistory = new ArrayList<>(loadedHistory);
            }
            String recentlyWatched = Utils.sharedPref.getString(getString(R.string.key_playback_history), "");
            if (!recentlyWatched.isEmpty()) {
                // Same "®" format and copying as the search history.
                String[] parts = recentlyWatched.split("®");
                List<String> loadedWatched = Arrays.asList(parts);

                Utils.playbackHistory = new ArrayList<>(loadedWatched);
            }

            // Load fonts
            Utils.boldPanton = Typeface.createFromAsset(getAssets(), "fonts/Nunito-Bold.ttf");
            // createFromAsset throws at startup if a font asset is missing.
            Utils.semiBoldPanton = Typeface.createFromAsset(getAssets(), "fonts/Nunito-SemiBold.ttf");
            Utils.regularPanton = Typeface.createFromAsset(getAssets(), "fonts/Nunito-Regular.ttf");
            Utils.lightPanton = Typeface.createFromAsset(getAssets(), "fonts/Nunito-Light.ttf");
    }

    @Override
    public final void onTerminate() {
        // Stops the current room. Runs on its own thread, and onTerminate does not wait for it to
        // finish.
        new Thread(() -> {
            // Nothing is stopped when no uuid is saved or no controller is registered for it.
            SonosController controller = Utils.curUUID != null ? Utils.allControllers.get(Utils.curUUID) : null;
            if (controller != null) {
                controller.stop();
            }
        }).start();
        // Called right after the thread starts, without waiting for it.
        super.onTerminate();
    }
}
