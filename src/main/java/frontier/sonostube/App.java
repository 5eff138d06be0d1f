package frontier.sonostube;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;

import com.chaquo.python.android.PyApplication;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ApiCallBuilder;
import unnamed.ApiClientSettings;
import unnamed.ApiFeature;
import unnamed.ApiFeatures;
import unnamed.AppRegistry;
import unnamed.AppState;
import unnamed.ArgumentChecks;
import unnamed.CallbackExecutor;
import unnamed.CallbackRunner;
import unnamed.ClientOptions;
import unnamed.CrashReportingHandler;
import unnamed.DebugLogger;
import unnamed.DefaultValues;
import unnamed.DeviceInfo;
import unnamed.ExecutorHolder;
import unnamed.HttpCache;
import unnamed.HttpClient;
import unnamed.HttpClientBuilder;
import unnamed.HttpClientHolder;
import unnamed.KeyRetrievalCall;
import unnamed.KeyRetrievalRequest;
import unnamed.ListenerRegistry;
import unnamed.LocaleListHolder;
import unnamed.LocaleListWrapper;
import unnamed.LocaleUtils;
import unnamed.LogFileWriter;
import unnamed.LruMemoryCache;
import unnamed.MediaTaskRunnable;
import unnamed.SupportHelper;
import unnamed.ThumbnailLoader2;
import unnamed.TimeoutUtil;
import unnamed.TrialClient;
import unnamed.TrialInfoParser;
import unnamed.TrialRequest;
import unnamed.TrialResultListener;
import unnamed.TrialTask;
import unnamed.UserAgentAdapter;

public class App extends PyApplication {
    public final static int defaultValue;

    static {
        defaultValue = 0;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppState.label = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Read only so that the registry class gets initialized
        ConcurrentHashMap registryEntries = AppRegistry.entries;
        File cacheDir = getCacheDir();
        File logFile = new File(cacheDir, "DebugLog");
        String startMessage = "SonosTube " + SupportHelper.getVersionLabel(this) + " started on " + DeviceInfo.getDeviceName() + ", Android " + Build.VERSION.RELEASE;
        // The log writer is queued before the first log call so the start banner goes into the
        // DebugLog file in the cache directory.
        DebugLogger.executor.execute(new LogFileWriter(logFile, (byte) 16));
        DebugLogger.log("==== " + startMessage + " ====");
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Wraps the previous default handler rather than replacing it, so it can still be reached
        // after crash reporting.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportingHandler(defaultHandler));
        File previousPicturesDir = ThumbnailLoader2.cacheDir;
        File filesDir = getFilesDir();
        ThumbnailLoader2.cacheDir = new File(filesDir, "LocalPictures");
        // Must be assigned before any of the preference reads below, which all go through
        // AppState.sharedPrefs.
        AppState.sharedPrefs = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Client with short timeouts
        HttpClientBuilder quickBuilder = new HttpClientBuilder(new HttpClient());
        quickBuilder.connectTimeout = TimeoutUtil.toTimeout(2L);
        quickBuilder.readTimeout = TimeoutUtil.toTimeout(2L);
        quickBuilder.writeTimeout = TimeoutUtil.toTimeout(2L);
        AppState.downloadTask = new HttpClient(quickBuilder);

        // Client with a 10 MB disk cache and long timeouts
        Context applicationContext = getApplicationContext();
        HttpClient previousClient = HttpClientHolder.client;
        HttpClientBuilder cachedBuilder = new HttpClientBuilder(new HttpClient());
        File httpCacheDir = new File(applicationContext.getCacheDir(), "cache_an");
        // The size is 10 × 1024 × 1024 = 10485760 bytes.
        cachedBuilder.cache = new HttpCache(httpCacheDir, 10485760L);
        cachedBuilder.connectTimeout = TimeoutUtil.toTimeout(60L);
        cachedBuilder.readTimeout = TimeoutUtil.toTimeout(60L);
        cachedBuilder.writeTimeout = TimeoutUtil.toTimeout(60L);
        HttpClientHolder.client = new HttpClient(cachedBuilder);

        if (ListenerRegistry.instance == null) {
            synchronized (ListenerRegistry.class) {
                if (ListenerRegistry.instance == null) {
                    ListenerRegistry registry = new ListenerRegistry((byte) 0);
                    Collections.newSetFromMap(new ConcurrentHashMap<>());
                    ListenerRegistry.instance = registry;
                }
            }
        }
        if (LruMemoryCache.instance == null) {
            synchronized (LruMemoryCache.class) {
                if (LruMemoryCache.instance == null) {
                    // Fails onCreate before an instance is published, so a bad maxSize is not left
                    // half set up.
                    if (LruMemoryCache.maxSize <= 0) {
                        throw new IllegalArgumentException("maxSize <= 0");
                    }
                    new LinkedHashMap<>(0, 0.75F, true);
                    LruMemoryCache memoryCache = new LruMemoryCache();
                    Looper mainLooper = Looper.getMainLooper();
                    new Handler(mainLooper);
                    LruMemoryCache.instance = memoryCache;
                }
            }
        }

        // Initialize region with the system country
        String systemCountry = Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
            AppState.selectedId = systemCountry;
            AppState.searchText = systemCountry;

            String storedRegion = AppState.sharedPrefs.getString(getString(R.string.key_sel_region_code), null);
            // A region the user stored wins over the system country.
            if (storedRegion != null) {
                AppState.scope = storedRegion;
            } else {
                AppState.scope = AppState.selectedId;
            }

            // English UI preference, -1 = not decided yet
            AppState.selectedIndex = AppState.sharedPrefs.getInt(getString(R.string.key_english_ui), -1);
            String defaultLocale = LocaleUtils.getLanguageCode(Locale.getDefault());
            LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
            LocaleListHolder localeListHolder = new LocaleListHolder(new LocaleListWrapper(locales));
            boolean hasEnglish = false;
            // Scans the full system locale list. Any English entry sets hasEnglish. While
            // languageCode is still "en", the first non-English locale that has a translation
            // replaces it.
            for (int i = 0; i < localeListHolder.wrapper.locales.size(); i++) {
                Locale locale = localeListHolder.wrapper.locales.get(i);
                String langCode = LocaleUtils.getLanguageCode(locale);
                if (langCode == null) {
                    continue;
                }

                if (langCode.equalsIgnoreCase("en")) {
                    hasEnglish = true;
                } else if (AppState.languageCode.equalsIgnoreCase("en") && AppState.translations.containsKey(langCode)) {
                    AppState.languageCode = langCode;
                }
            }

            // The default locale overrides the scan when it is translated, not English, and
            // differs from the current choice.
            if (defaultLocale != null && AppState.translations.containsKey(defaultLocale) && !defaultLocale.equalsIgnoreCase("en") && !defaultLocale.equalsIgnoreCase(AppState.languageCode)) {
                AppState.languageCode = defaultLocale;
            }
            // The English UI preference only matters once a non-English language was picked.
            if (!AppState.languageCode.equalsIgnoreCase("en")) {
                if (hasEnglish) {
                    // The choice is decided and saved only while it is -1, so a stored user choice
                    // is never overwritten here.
                    if (AppState.selectedIndex == -1) {
                        // English is in the list. A non-English device default gives 1, and an
                        // English default gives 0.
                        if (defaultLocale != null && !defaultLocale.equalsIgnoreCase("en")) {
                            AppState.selectedIndex = 1;
                        } else
                            AppState.selectedIndex = 0;
                        SharedPreferences.Editor edit = AppState.sharedPrefs.edit();
                        edit.putInt(getString(R.string.key_english_ui), AppState.selectedIndex);
                        edit.apply();
                    }
                } else if (AppState.selectedIndex == -1) {
                    AppState.selectedIndex = 1;
                    SharedPreferences.Editor edit = AppState.sharedPrefs.edit();
                    edit.putInt(getString(R.string.key_english_ui), AppState.selectedIndex);
                    edit.apply();
                }
            }

            // Load previous state
            AppState.sessionToken = AppState.sharedPrefs.getString(getString(R.string.key_notice), "");
            AppState.paused = AppState.sharedPrefs.getBoolean(getString(R.string.key_activated), false);

            SharedPreferences sharedPrefs = AppState.sharedPrefs;
            String keyTrialStart = getString(R.string.key_trial_start);
            SupportHelper.appContext = getApplicationContext();
            // 0L means no trial start is stored yet.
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
                        // Locale.US keeps month numbers and the AM/PM marker parseable whatever
                        // the device language is.
                        Date parsedDate = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US).parse(legacyLimitDateText);
                        // An unparseable or epoch-zero legacy date becomes 1L. That is nonzero, so
                        // it still counts as a recorded start and gets saved below.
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
                trialSyncTime = System.currentTimeMillis();
            }
            AppState.lastSyncTime = trialSyncTime;
            // Writes only when a start time exists and it differs from the stored one. This avoids
            // rewriting the same value on every launch.
            if (trialSyncTime != 0L && trialSyncTime != sharedPrefs.getLong(keyTrialStart, 0L)) {
                SupportHelper.saveTrialStart(trialSyncTime, this);
            }
            Context trialContext = getApplicationContext();
            TrialInfoParser parser = new TrialInfoParser(trialContext, (byte) 10);
            try {
                List<String> keys = Collections.singletonList("frontier.sonostube.trial");
                // Checks the list before it is handed to the request.
                ArgumentChecks.checkNotNull("Keys cannot be set to null", keys);
                KeyRetrievalRequest retrievalRequest = new KeyRetrievalRequest(keys, false);
                Context clientContext = trialContext.getApplicationContext();
                TrialClient client = new TrialClient(clientContext, TrialClient.API, ClientOptions.NONE, ApiClientSettings.DEFAULT);
                ApiCallBuilder callBuilder = new ApiCallBuilder();
                callBuilder.features = new ApiFeature[]{ApiFeatures.READ_FEATURE};
                callBuilder.remoteCall = new KeyRetrievalCall(client, retrievalRequest);
                callBuilder.autoResolveMissingFeatures = false;
                callBuilder.methodKey = 1668;
                TrialRequest request = client.execute(0, callBuilder.build());
                TrialResultListener firstListener = new TrialResultListener(parser);
                TrialTask task = (TrialTask) request.task;
                CallbackExecutor mainExecutor = ExecutorHolder.MAIN_EXECUTOR;
                // The listener is attached before awaiting, so the first result reaches the
                // parser.
                task.addListener(new CallbackRunner(mainExecutor, firstListener, (byte) 0));
                request.await();
                TrialResultListener secondListener = new TrialResultListener(parser);
                task.addListener(new CallbackRunner(mainExecutor, secondListener));
                request.await();
            } catch (RuntimeException ignored) {
                parser.updateTimeRange(null);
            }

            // Per-version review flag
            AppState.loading = AppState.sharedPrefs.getBoolean(getString(R.string.key_review) + AppState.label, false);
            // String sets from preferences have no defined order, so the list order can differ
            // from the order the entries were saved in.
            Set<String> savedDownloads = AppState.sharedPrefs.getStringSet(getString(R.string.key_saved_ips), null);
            if (savedDownloads == null) {
                AppState.pendingDownloads = Collections.synchronizedList(new ArrayList<>());
            } else {
                AppState.pendingDownloads = Collections.synchronizedList(new ArrayList<>(savedDownloads));
            }

            // Restore the saved current uuid, if any
            AppState.lastError = AppState.sharedPrefs.getString(getString(R.string.key_cur_uuid), null);

            AppState.selectedQuality = AppState.sharedPrefs.getString(getString(R.string.key_preferred_media_type), "auto");
            // An unknown stored quality falls back to "auto".
            if (!AppState.qualityOptions.contains(AppState.selectedQuality)) {
                AppState.selectedQuality = "auto";
            }

            // Whether "My Sonos" has been shown already
            AppState.isRecording = AppState.sharedPrefs.getBoolean(getString(R.string.key_shown_my_sonos), false);

            AppState.hasPendingShare = AppState.sharedPrefs.getBoolean(getString(R.string.key_rotation_tip), false);

            AppState.isVisible = AppState.sharedPrefs.getBoolean(getString(R.string.key_autoplay), true);
            AppState.volume = AppState.sharedPrefs.getFloat(getString(R.string.key_video_delay), 0f);
            AppState.wifiOnly = AppState.sharedPrefs.getBoolean(getString(R.string.key_enable_pip), true);
            AppState.isMuted = AppState.sharedPrefs.getBoolean(getString(R.string.key_pause_call), false);
            AppState.showHints = AppState.sharedPrefs.getBoolean(getString(R.string.key_skip_segments), true);
            AppState.isFullscreen = AppState.sharedPrefs.getBoolean(getString(R.string.key_disable_alarm), false);
            AppState.autoHide = AppState.sharedPrefs.getBoolean(getString(R.string.key_dark_mode), true);
            AppState.adapter = new UserAgentAdapter("SonosTubeAndroid/" + AppState.label, DefaultValues.DEFAULT_INSTANCE);
            AppState.isOffline = AppState.sharedPrefs.getBoolean(getString(R.string.key_enable_volume_decrease), false);
            String savedHistory = AppState.sharedPrefs.getString(getString(R.string.key_search_history), "");
            // Splitting "" would yield one empty entry, so an empty value leaves the list as it
            // was. String.split also drops trailing empty entries.
            if (!savedHistory.isEmpty()) {
                // Entries are joined with the "®" character when stored.
                String[] parts = savedHistory.split("®");
                List<String> loadedHistory = Arrays.asList(parts);

                // Arrays.asList is fixed-size, so it is copied into an ArrayList that can grow.
                AppState.pendingItems = new ArrayList<>(loadedHistory);
            }
            String recentlyWatched = AppState.sharedPrefs.getString(getString(R.string.key_playback_history), "");
            if (!recentlyWatched.isEmpty()) {
                String[] parts = recentlyWatched.split("®");
                List<String> loadedWatched = Arrays.asList(parts);

                // Same copy as above, so the list can be added to later.
                AppState.historyItems = new ArrayList<>(loadedWatched);
            }

            // Load fonts
            AppState.regularFont = Typeface.createFromAsset(getAssets(), "fonts/Nunito-Bold.ttf");
            AppState.boldFont = Typeface.createFromAsset(getAssets(), "fonts/Nunito-SemiBold.ttf");
            AppState.italicFont = Typeface.createFromAsset(getAssets(), "fonts/Nunito-Regular.ttf");
            AppState.boldItalicFont = Typeface.createFromAsset(getAssets(), "fonts/Nunito-Light.ttf");
    }

    @Override
    public final void onTerminate() {
        MediaTaskRunnable instance = new MediaTaskRunnable((byte) 1);
        // Runs on its own thread, and onTerminate does not wait for it to finish.
        new Thread(instance).start();
        super.onTerminate();
    }
}
