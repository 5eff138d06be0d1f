/*
 * Holds the app's shared static state and the helpers that read and write it. Activities,
 * fragments, adapters and worker threads all read and change these fields directly. The room lists
 * run in one direction: code elsewhere fills allControllers, allGroups and allSingles, then
 * updateControllers turns them into the sonosIndices rows that SonosAdapter shows by position.
 * Other helpers format YouTube data (counts, ISO durations, timestamps), parse clock times, find
 * the device's local IPv4 address and store shared text. The library maps are loaded, saved,
 * sorted and deleted as JSON files through private static synchronized helpers, so those four
 * steps share the class lock and never overlap.
 */
package frontier.sonostube;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.dropbox.core.v2.DbxClientV2;

import frontier.sonostube.Media.StorageMedia;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Model.OrderedHashMap;
import frontier.sonostube.Sonos.SonosController;
import frontier.sonostube.Sonos.SonosIndex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import org.fourthline.cling.model.meta.Device;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseHolder2;

/**
 * The app's shared state and small helpers, all static. Fields that nothing in the app assigns
 * start with the value their readers need; the ones that need a Context (fonts, preferences,
 * version, device id, address) are set when the app starts.
 */
public final class Utils {

    public enum PlaybackMode { Local, Cast }
    public enum PlayOrder { KeepOrder, RepeatOne, RepeatAll, Shuffle }
    public enum MediaSource { YouTube, Storage }
    public enum ListMode { Queue, Related, SonosTube, YouTube }
    public enum BillingStore { Google, Amazon }
    public enum NetworkSpeed { Low, Mid, High }
    public enum RateMethod { No, Push, Standard }
    public enum UserRegion { Europe, Asia }

    // App info
    public static String appVer = "";
    public static String currentNotice = "";
    public static String previousNotice = "";
    public static String latestVersion = "0";
    public static int errorCount;
    public static boolean initialized;

    // Billing and trial
    public static boolean activated;
    public static boolean activatedSonosWebs;
    public static boolean bGooglePlayService;
    public static BillingStore billingStore = BillingStore.Google;
    public static String uniDevId;
    public static String curYearMonth;
    public static String preYearMonth;
    public static Date limitDate;
    public static boolean discounted;
    public static long originalPrice;
    public static long discountPrice;
    public static String originalPriceLabel = "";
    public static String discountPriceLabel = "";
    public static String priceLabel = "";

    // Fonts
    public static Typeface regularPanton;
    public static Typeface semiBoldPanton;
    public static Typeface boldPanton;
    public static Typeface lightPanton;

    // Preferences and settings
    public static SharedPreferences sharedPref;
    public static boolean darkMode;
    public static boolean autoplay = true;
    public static boolean enabledPIP = true;
    public static boolean enabledAdvancedSync;
    public static boolean pauseWhenCall;
    public static boolean disableAlarm;
    public static boolean enabledDevolume;
    public static double devolumePerMin;
    public static double totalDevolume;
    public static float videoDelay;
    public static int englishUI;
    public static String langCode = "en";
    /**
     * Taken from the default locale once, when the class loads. Lowercasing with Locale.ROOT keeps
     * locale-specific case rules from changing the letters.
     */
    public static String regionCode = Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
    public static String preferredMediaType = "auto";
    /**
     * Arrays.asList gives a fixed-size list, so adding or removing entries throws
     * UnsupportedOperationException.
     */
    public static final List<String> allMediaTypes = Arrays.asList("auto", "hd", "sd", "ld");
    public static boolean bShowMultiLang;
    /**
     * Maps each app text in English to the same text in langCode. loadLangTrans clears and refills
     * it.
     */
    public static LinkedHashMap<String, String> langTrans = new LinkedHashMap<>();
    public static LinkedHashMap<String, String> curLangTrans = new LinkedHashMap<>();
    public static final Map<Integer, String> checkedTrans = new HashMap<>();

    // Prompt text per language for improving the translation
    public static final Map<String, String> langFeedbacks = new HashMap<>();

    static {
        // Keys are language tags. "zh-Hans" and "zh-Hant" carry a script subtag, the same form
        // that Locale.forLanguageTag reads in loadLangTrans.
        langFeedbacks.put("en", "Improve English Description");
        langFeedbacks.put("de", "Verbesserung der deutschen \u00dcbersetzung");
        langFeedbacks.put("zh-Hans", "\u6539\u8fdb\u4e2d\u6587\u7b80\u4f53\u7ffb\u8bd1");
        langFeedbacks.put("zh-Hant", "\u6539\u9032\u4e2d\u6587\u7e41\u9ad4\u7ffb\u8b6f");
        langFeedbacks.put("es", "Mejorar la traducci\u00f3n al espa\u00f1ol");
        langFeedbacks.put("da", "Forbedre dansk overs\u00e6ttelse");
        langFeedbacks.put("fr", "Am\u00e9liorer la traduction fran\u00e7aise");
        langFeedbacks.put("nl", "Verbeter de Nederlandse vertaling");
        langFeedbacks.put("ko", "\ud55c\uad6d\uc5b4 \ubc88\uc5ed \ud5a5\uc0c1");
        langFeedbacks.put("ja", "\u65e5\u672c\u8a9e\u306e\u7ffb\u8a33\u3092\u5411\u4e0a\u3055\u305b\u308b");
        langFeedbacks.put("it", "Migliorare la traduzione in italiano");
        langFeedbacks.put("no", "Forbedre norsk oversettelse");
        langFeedbacks.put("nn", "Forbetre nynorsk omsetjing");
        langFeedbacks.put("sv", "F\u00f6rb\u00e4ttra svensk \u00f6vers\u00e4ttning");
        langFeedbacks.put("pl", "Poprawa jako\u015bci t\u0142umaczenia na j\u0119zyk polski");
        langFeedbacks.put("pt", "Melhorar a Tradu\u00e7\u00e3o para Portugu\u00eas");
    }

    // The translation page's texts: each of the app's texts in English, with the same text in the
    // language the app translates to (langCode). The info page offers the page once they are read.
    public static void loadLangTrans(Context context) {
        // Copies the current configuration, so the two resource sets differ only in locale and not
        // in screen or other settings.
        Configuration english = new Configuration(context.getResources().getConfiguration());
        english.setLocale(Locale.ENGLISH);
        // Built from the English copy, then only its locale is replaced.
        Configuration local = new Configuration(english);
        // forLanguageTag reads a tag such as "zh-Hans" as a language plus a script. A language
        // with no translated resources falls back to the default resources.
        local.setLocale(Locale.forLanguageTag(langCode));
        Resources englishRes = context.createConfigurationContext(english).getResources();
        Resources localRes = context.createConfigurationContext(local).getResources();
        // Cleared first so that texts from an earlier langCode don't stay after the language
        // changes.
        langTrans.clear();
        // Each public static field of R.string holds a resource id, read here by reflection.
        // getFields returns them in no set order.
        for (Field field : R.string.class.getFields()) {
            if (!field.getName().startsWith("sonostube_")) continue;
            try {
                int id = field.getInt(null);
                // Keyed by the English text, so two ids with the same English text make a single
                // entry, and whichever is read later supplies the translation.
                langTrans.put(englishRes.getString(id), localRes.getString(id));
            } catch (IllegalAccessException | Resources.NotFoundException ignored) {
            }
        }
        // Stays false when no sonostube_ text could be read, so the translation page is not
        // offered.
        bShowMultiLang = !langTrans.isEmpty();
    }

    // Vendor-specific screens for auto-start and background permissions
    public static final List<Intent> POWERMANAGER_INTENTS = Arrays.asList(
        new Intent().setComponent(
            new ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )
        ),
        new Intent().setComponent(
            new ComponentName(
                "com.letv.android.letvsafe",
                "com.letv.android.letvsafe.AutobootManageActivity"
            )
        ),
        new Intent().setComponent(
            new ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"
            )
        ),
        new Intent().setComponent(
            new ComponentName(
                "com.huawei.systemmanager",
                // On Android 9+, use the new "StartupMgr" activity name for startup/autostart management.
                Build.VERSION.SDK_INT >= 28
                    ? "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                    : "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
            )
        ),
        new Intent().setComponent(
            new ComponentName(
                "com.coloros.oppoguardelf",
                "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"
            )
        ),
        new Intent().setComponent(
            new ComponentName(
                "com.coloros.oppoguardelf",
                "com.coloros.powermanager.fuelgaue.PowerSaverModeActivity"
            )
        ),
        new Intent().setComponent(
            new ComponentName(
                "com.coloros.oppoguardelf",
                "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"
            )
        ),
        new Intent().setComponent(
            new ComponentName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            )
        ),
        // --- Battery optimization exemptions ---
        new Intent().setComponent(
            new ComponentName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity"
            )
        )
        .setAction(
            "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"
        )
        .setData(
            Uri.parse(
                "package:frontier.sonostube"
            )
        ),
        new Intent().setComponent(
            new ComponentName(
                "com.oppo.safe",
                "com.oppo.safe.permission.startup.StartupAppListActivity"
            )
        ),
        new Intent().setComponent(
            new ComponentName(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
            )
        ),
        new Intent().setComponent(
            new ComponentName(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"
            )
        ),
        new Intent().setComponent(
            new ComponentName(
                "com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            )
        ),
        new Intent().setComponent(
            new ComponentName(
                "com.asus.mobilemanager",
                "com.asus.mobilemanager.entry.FunctionActivity"
            )
        ),
        new Intent().setComponent(
            new ComponentName(
                "com.asus.mobilemanager",
                "com.asus.mobilemanager.autostart.AutoStartActivity"
            )
        ),

        new Intent().setComponent(
            new ComponentName(
                "com.letv.android.letvsafe",
                "com.letv.android.letvsafe.AutobootManageActivity"
            )
        ).setData(
            Uri.parse(
                "mobilemanager://function/entry/AutoStart"
            )
        ),

        // Meizu - Security center
        new Intent().setComponent(
            new ComponentName(
                "com.meizu.safe",
                "com.meizu.safe.security.SHOW_APPSEC"
            )
        )
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(
            "packageName",
            "frontier.sonostube"
        )
    );

    // Tips already shown
    public static boolean advancedSyncTVShown;
    public static boolean orderTVShown;
    public static boolean replayTVShown;
    public static boolean resyncTVShown;
    public static boolean rotationTVShown;

    // Rating
    public static boolean reviewed;
    public static int canReview;
    public static int canReviewMax;
    public static RateMethod rateMethod = RateMethod.Standard;

    // Navigation
    public static boolean toInfo;
    public static String receivedYouTubeUrl;
    public static final int[] infoScrollPosition = new int[2];
    public static final int[] libraryScrollPosition = new int[2];
    public static final int[] settingsScrollPosition = new int[2];

    // Search
    public static String searchQ;
    public static String pageToken = "";
    public static boolean userQueried;
    public static final List<YouTubeMedia> searchList = new ArrayList<>();
    public static final List<String> mediaIdSet = new ArrayList<>();
    public static List<String> searchHistory = new ArrayList<>();

    // Search filters
    public static final ArrayList<String> allTypes = new ArrayList<>(Arrays.asList("video,playlist,channel", "video", "playlist", "channel"));
    public static final ArrayList<String> allSorts = new ArrayList<>(Arrays.asList("relevance", "date", "viewCount", "rating"));
    public static final ArrayList<String> allUploads = new ArrayList<>(Arrays.asList("Anytime", "Today", "This Week", "This Month"));
    public static final ArrayList<String> allDurations = new ArrayList<>(Arrays.asList("any", "short", "medium", "long"));
    public static final ArrayList<String> allQualities = new ArrayList<>(Arrays.asList("any", "high"));
    /**
     * Each selection starts at the first entry of its list above, so a fresh start searches with
     * no filter applied.
     */
    public static String selType = "video,playlist,channel";
    public static String selSort = "relevance";
    public static String selUpload = "Anytime";
    public static String selDuration = "any";
    public static String selQuality = "any";
    public static String selTopicId = "trend";
    public static String selRegionCode = "global";
    public static boolean bEnableVideoFilters;

    // YouTube API
    public static String apiKey;
    public static final List<String> apiKeys = new ArrayList<>();
    public static final List<Integer> apiKeyWeights = new ArrayList<>();
    public static int maxKeyTries;
    public static final List<String> autoplayHistory = new ArrayList<>();
    // YouTube Data API topic ids of the music genres offered on the search page
    public static final Map<String, String> genreTopicIds = new HashMap<>();

    static {
        genreTopicIds.put("blues", "/m/0155w");
        genreTopicIds.put("classical", "/m/0ggq0m");
        genreTopicIds.put("country", "/m/01lyv");
        genreTopicIds.put("electronic", "/m/02lkt");
        genreTopicIds.put("hip_hop", "/m/0glt670");
        genreTopicIds.put("jazz", "/m/03_d0");
        genreTopicIds.put("pop", "/m/064t9");
        genreTopicIds.put("rock", "/m/06by7");
    }

    // Library
    public static boolean bInEdit;
    public static boolean bLoadedSonosTubePlaylists;
    public static boolean bLoadedFavoritePlaylists;
    public static boolean bLoadedSonosTubeSubscriptions;
    public static DbxClientV2 dropboxClient;
    /**
     * Playlist name to its video ids, as loadLibrary reads them from the "name" and "video_ids"
     * fields.
     */
    public static final OrderedHashMap<String, List<String>> stPlaylists = new OrderedHashMap<>();
    /**
     * Playlist id to a two-item list: the title, then the image url.
     */
    public static final OrderedHashMap<String, List<String>> fPlaylists = new OrderedHashMap<>();
    /**
     * Channel id to a two-item list: the title, then the image url.
     */
    public static final OrderedHashMap<String, List<String>> stSubscriptions = new OrderedHashMap<>();
    public static final Map<String, String> stPlaylistThumbnails = new HashMap<>();
    public static final List<String> stVideoIdList = new ArrayList<>();
    public static int stLoadPoint;
    public static final List<String> ytVideoIdList = new ArrayList<>();
    public static String ytPageToken;
    public static List<String> playbackHistory = new ArrayList<>();

    // Detail list under the player
    public static final List<YouTubeMedia> detailList = new ArrayList<>();
    public static final List<String> detailVideoIdList = new ArrayList<>();
    public static int detailLoadPoint;
    public static String detailPageToken;
    public static String detailPlaylistId;
    public static String detailPlaylistName;
    public static boolean bInEditDetail;

    // Player state
    public static PlaybackMode playbackMode = PlaybackMode.Local;
    public static PlayOrder selPlayOrder = PlayOrder.KeepOrder;
    public static ListMode selListMode;
    public static MediaSource mediaSource;
    public static YouTubeMedia curYTVideo;
    public static YouTubeMedia preYTVideo;
    public static YouTubeMedia nextYTVideo;
    public static StorageMedia curStorageVideo;
    public static boolean isBackground;
    public static boolean isOpenedPlayer;
    public static boolean isPauseIcon;
    public static boolean openedDescription;
    public static boolean bShowAudio;
    public static boolean bRunningFFmpeg;
    public static Notification playerNotification;
    public static boolean showNotificationPlayPause;
    public static boolean showNotificationPrev;
    public static boolean showNotificationNext;

    // Streams
    public static String videoStreamUrl;
    public static String optionalVideoStreamUrl;
    public static String playerAudioStreamUrl;
    public static String sonosAudioStreamUrl;
    public static String imgStreamUrl;
    public static String curVideoHttpPath;
    public static String curAudioHttpPath;
    public static String curImageHttpPath;
    public static String curAudioMeta;
    public static boolean bLocalParser = true;
    public static String bNoProxy = "";
    public static String firstChoiceParser = "";
    public static String parserURLGoogle = "";
    public static String parserURLAmazon = "";
    public static String ipRegionCode;
    public static UserRegion userRegion;
    public static NetworkSpeed networkSpeed;
    /**
     * All entries are lower case. The list has a fixed size, as Arrays.asList gives it.
     */
    public static final List<String> unsupportedExtensions = Arrays.asList(new String[]{"wmv", "avi", "vob", "flv", "mkv", "mpg", "mpeg", "webm", "m2ts", "rmvb"});

    // The stream server of this device
    public static String ip;
    /**
     * The port of this device's stream server, which goes with ip in the links given to the
     * speakers.
     */
    public static final int Port = 2252;
    /**
     * One client shared by all, so OkHttp's connection pool and threads are reused across
     * requests.
     */
    public static OkHttpClient okHttpClient = new OkHttpClient();

    // Sonos
    public static Device mainDevice;
    /**
     * True while a speaker command runs on SonosAdapter's worker or while discovery is running.
     * RediscoveryFragment doesn't start a new search while it is true.
     */
    public static boolean sonosing;
    /**
     * The room or group coordinator that playback goes to. It is saved under key_cur_uuid, and
     * after a regroup SonosAdapter.run moves it to the coordinator of the group that now holds
     * that room.
     */
    public static String curUUID;
    public static String ipAddressPrefix;
    public static List<String> savedIPs = new ArrayList<>();
    public static int savedPort;
    /**
     * Keeps insertion order. SonosAdapter.run takes the first value to read the group topology for
     * every room.
     */
    public static LinkedHashMap<String, SonosController> allControllers = new LinkedHashMap<>();
    /**
     * Rooms that belong to no group. Their rows come last in sonosIndices.
     */
    public static List<String> allSingles = new ArrayList<>();
    /**
     * Coordinator uuid to member uuids. The coordinator is listed among its own members, which is
     * why SonosAdapter's ungroup skips the member equal to the key.
     */
    public static LinkedHashMap<String, List<String>> allGroups = new LinkedHashMap<>();
    /**
     * Final and rebuilt in place by updateControllers. SonosAdapter reads it by position, so the
     * list must be told the data changed after each rebuild, as SonosAdapter.run does with
     * notifyDataSetChanged.
     */
    public static final List<SonosIndex> sonosIndices = new ArrayList<>();
    public static List<Map<String, String>> onAlarms;
    /**
     * Per-room volume cached by uuid, filled when SonosAdapter opens. A room with no entry is
     * drawn at volume 0.
     */
    public static final Map<String, Integer> volumes = new HashMap<>();
    public static final Map<String, Integer> basses = new HashMap<>();
    public static final Map<String, Integer> trebles = new HashMap<>();
    public static final Map<String, Boolean> loudnesses = new HashMap<>();
    public static final Map<String, Boolean> mutes = new HashMap<>();

    // Stores plain text shared to the app; returns true if there was any.
    public static boolean handleShareIntent(Intent intent) {
        // Only ACTION_SEND with type exactly "text/plain" is taken. A missing EXTRA_TEXT leaves
        // the earlier shared link in place. The main page's HelperUtility.startSharedYouTube takes it.
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())
                && "text/plain".equals(intent.getType())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text == null) {
                return false;
            }
            // Any plain text is kept as it is, link or not.
            receivedYouTubeUrl = text;
            return true;
        }
        return false;
    }

    /**
     * Finds this device's IPv4 address on the local network: ip, which the stream server's links
     * carry, and ipAddressPrefix, its first three parts, which the room search keeps to. With no
     * address found, a first call gives "0.0.0.0" and later ones keep the last address.
     */
    public static void updateDeviceIp(Context context) {
        // The application context is used, so the system service doesn't hold on to an activity.
        ConnectivityManager connectivityManager =
            context.getApplicationContext().getSystemService(ConnectivityManager.class);

        // Stays the result when no network gives an IPv4 address. The check at the end then keeps
        // an earlier ip.
        String detectedAddress = "0.0.0.0";

        if (connectivityManager != null) {
            // Set once an address is found. It ends both loops and skips the fallback to the
            // active network.
            boolean selectedCandidate = false;

            try {
                // Prefer Wi-Fi, then Ethernet, skipping VPN networks.
                int[] preferredTransports = new int[] {
                    NetworkCapabilities.TRANSPORT_WIFI,
                    NetworkCapabilities.TRANSPORT_ETHERNET
                };

                // Transports form the outer loop, so any Wi-Fi network with an address wins over
                // every Ethernet one, whatever order getAllNetworks returns.
                for (int transport : preferredTransports) {
                    for (Network network : connectivityManager.getAllNetworks()) {
                        NetworkCapabilities capabilities =
                            connectivityManager.getNetworkCapabilities(network);

                        if (capabilities == null) {
                            continue;
                        }

                        // VPN networks are skipped so the address given to the speakers is the
                        // local one and not a tunnel's.
                        if (capabilities.hasTransport(transport) &&
                            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            String candidate =
                                BaseHolder2.ipv4AddressOf(
                                    connectivityManager.getLinkProperties(network)
                                );

                            // A network with no IPv4 address, as ipv4AddressOf returns it, doesn't
                            // end the search; the next network is tried.
                            if (candidate != null) {
                                detectedAddress = candidate;
                                selectedCandidate = true;
                                break;
                            }
                        }
                    }

                    if (selectedCandidate) {
                        break;
                    }
                }
            }
            catch (RuntimeException exception) {
                // Fall back to the active network below
            }

            // Reached when neither transport gave an address, or when a runtime exception such as
            // a SecurityException stopped the scan.
            if (!selectedCandidate) {
                Network active = connectivityManager.getActiveNetwork();
                String activeAddress = BaseHolder2.ipv4AddressOf(connectivityManager.getLinkProperties(active));

                if (activeAddress != null) {
                    detectedAddress = activeAddress;
                }
            }
        }

        if (!"0.0.0.0".equals(detectedAddress) || ip == null) {
            ip = detectedAddress;
            int lastDot = detectedAddress.lastIndexOf('.');
            // For an address a.b.c.d the prefix becomes a.b.c. The lastDot > 0 check keeps
            // substring from running on a string with no dot.
            if (lastDot > 0) {
                ipAddressPrefix = ip.substring(0, lastDot);
            }
        }
    }

    // Formats a count such as views or subscribers as "999", "1.2K", "3.4M", ...
    public static String converCount(String value) {
        // Throws NumberFormatException when the text is not a number.
        double parsed = Double.parseDouble(value);
        // A negative count gives null.
        if (parsed >= 0.0) {
            if (parsed < 1000.0) {
                // Below 1000 the number is shown whole, e.g. "42" gives "42".
                return String.format(Locale.US, "%.0f", Double.valueOf(parsed));
            }
            String[] suffixes = {"K", "M", "B", "T", "P", "E"};
            // Finds the power of 1000 from the digit count, capped at 6. For 1234, log10 is about
            // 3.09, and divided by 3 it truncates to 1, meaning K.
            int exponent = Math.min((int) (Math.log10(parsed) / 3.0), 6);
            // Multiplying by 10 before rounding keeps one decimal. For 1234: 12340 / 1000 = 12.34,
            // which rounds to 12, and 12 / 10 = 1.2, giving "1.2K".
            double scaled = parsed * 10.0;
            double rounded = Math.round(scaled / Math.pow(1000.0, exponent)) / 10.0;
            // Rounding may push the value to the next unit (e.g. 999.95K -> 1.0M)
            if (rounded >= 1000.0 && exponent < 6) {
                exponent++;
                rounded = Math.round(scaled / Math.pow(1000.0, exponent)) / 10.0;
            }
            // The suffix index is exponent - 1, because exponent 1 means K. The cap of 6 keeps the
            // index within the six suffixes.
            return String.format(Locale.US, "%.1f%s", rounded, suffixes[exponent - 1]);
        }
        return null;
    }

    // Converts an ISO 8601 duration such as "PT1H2M3S" to "01:02:03".
    public static String convertDuration(String duration) {
        // Anything not starting with "PT" gives null, e.g. a duration with a day part such as
        // "P1DT2H".
        if (duration.startsWith("PT")) {
            if (duration.contains("H") || duration.contains("M")) {
                if (!duration.contains("H")) {
                    // Minutes with no hours: "PT4M13S" gives minutes "4" and seconds "13", so
                    // "04:13". "PT4M" gives "04:00".
                    String minutes = duration.substring(duration.indexOf("PT") + 2, duration.indexOf("M"));
                    if (duration.contains("S")) {
                        String seconds = duration.substring(duration.indexOf("M") + 1, duration.indexOf("S"));
                        return String.format(Locale.US, "%02d:%02d",
                                Integer.parseInt(minutes), Integer.parseInt(seconds));
                    }
                    return String.format(Locale.US, "%02d:00", Integer.valueOf(Integer.parseInt(minutes)));
                }
                if (!duration.contains("M")) {
                    // Hours with no minutes: "PT2H5S" gives "02:00:05" and "PT2H" gives
                    // "02:00:00".
                    String hours = duration.substring(duration.indexOf("PT") + 2, duration.indexOf("H"));
                    if (duration.contains("S")) {
                        String seconds = duration.substring(duration.indexOf("H") + 1, duration.indexOf("S"));
                        return String.format(Locale.US, "%02d:00:%02d",
                                Integer.parseInt(hours), Integer.parseInt(seconds));
                    }
                    return String.format(Locale.US, "%02d:00:00", Integer.valueOf(Integer.parseInt(hours)));
                }
                // Hours and minutes: in "PT1H2M3S" hours are "1" (from index 2 up to the H),
                // minutes "2" and seconds "3", so "01:02:03".
                String hours = duration.substring(duration.indexOf("PT") + 2, duration.indexOf("H"));
                String minutes = duration.substring(duration.indexOf("H") + 1, duration.indexOf("M"));
                if (duration.contains("S")) {
                    String seconds = duration.substring(duration.indexOf("M") + 1, duration.indexOf("S"));
                    return String.format(Locale.US, "%02d:%02d:%02d",
                            Integer.parseInt(hours), Integer.parseInt(minutes), Integer.parseInt(seconds));
                }
                return String.format(Locale.US, "%02d:%02d:00", Integer.valueOf(Integer.parseInt(hours)),
                        Integer.valueOf(Integer.parseInt(minutes)));
            }
            // Seconds only: "PT45S" gives "00:45".
            if (duration.contains("S")) {
                String seconds = duration.substring(duration.indexOf("PT") + 2, duration.indexOf("S"));
                return String.format(Locale.US, "00:%02d", Integer.parseInt(seconds));
            }
        }
        // Also reached by "PT" with no H, M or S.
        return null;
    }

    // Returns a localized "time ago" text for an ISO timestamp.
    public static String convertTime(Context activity, String timestamp) {
        // The first format matches timestamps that end in a literal Z, such as the ones YouTube
        // returns.
        DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The trailing 'Z' marks the time as UTC
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = utcFormat.parse(timestamp);
        } catch (ParseException e) {}
        // Fallback for timestamps with a numeric offset such as "+0900", which ZZZ parses.
        if (date == null) {
            DateFormat zonedFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.US);
            date = null;
            try {
                date = zonedFormat.parse(timestamp);
            } catch (ParseException e) {}
        }
        if (date != null) {
            Date now = new Date();
            // The four spans come from one reading of now, so they agree with each other. Each one
            // is truncated toward zero.
            long seconds = (now.getTime() - date.getTime()) / 1000L;
            long minutes = (now.getTime() - date.getTime()) / 60000L;
            long hours = (now.getTime() - date.getTime()) / 3600000L;
            long days = (now.getTime() - date.getTime()) / 86400000L;
            // A timestamp in the future gives a negative difference and so reads "just now".
            if (seconds < 60L) {
                return activity.getString(frontier.sonostube.R.string.sonostube_just_now);
            }
            if (minutes < 60L) {
                // The count picks the plural form and is also the number shown, e.g. 5 minutes
                // goes to sonostube_minutes_ago with 5.
                return activity.getResources()
                        .getQuantityString(frontier.sonostube.R.plurals.sonostube_minutes_ago, (int) minutes,
                        Long.valueOf(minutes));
            }
            if (hours < 24L) {
                return activity.getResources()
                        .getQuantityString(frontier.sonostube.R.plurals.sonostube_hours_ago, (int) hours, Long.valueOf(hours));
            }
            if (days < 30L) {
                return activity.getResources()
                        .getQuantityString(frontier.sonostube.R.plurals.sonostube_days_ago, (int) days, Long.valueOf(days));
            }
            if (days < 365L) {
                // Months are taken as 30 days, e.g. 45 days gives 1 month and 364 days gives 12
                // months.
                long months = days / 30L;
                return activity.getResources()
                        .getQuantityString(frontier.sonostube.R.plurals.sonostube_months_ago, (int) months, months);
            }
            // Years are taken as 365 days, e.g. 400 days gives 1 year.
            long years = days / 365L;
            return activity.getResources()
                    .getQuantityString(frontier.sonostube.R.plurals.sonostube_years_ago, (int) years, years);
        }
        // An unparseable timestamp gives null.
        return null;
    }

    // Formats milliseconds as "m:ss", "h:mm:ss" or, when forced, "hh:mm:ss".
    public static String formatMilliseconds(long millis, boolean forceHours) {
        // Negative values count as 0, and adding 500 rounds to the nearest second. For 3,723,400
        // ms: 3,723,900 / 1000 = 3723 seconds, which is 1 h 2 min 3 s.
        long totalSeconds = ((millis < 0L ? 0L : millis) + 500L) / 1000L;
        long seconds = totalSeconds % 60L;
        long minutes = totalSeconds / 60L % 60L;
        long hours = totalSeconds / 3600L;
        if (forceHours) {
            // Forced form pads all three parts, e.g. 59,500 ms rounds to 60 s and gives
            // "00:01:00".
            return String.format(Locale.US, "%02d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds));
        }
        if (hours > 0L) {
            // Hours show without padding, e.g. 3723 s gives "1:02:03".
            return String.format(Locale.US, "%d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds));
        }
        // Under an hour, e.g. 59,500 ms gives "1:00".
        return String.format(Locale.US, "%d:%02d", Long.valueOf(minutes), Long.valueOf(seconds));
    }

    // Splits the part of the text that follows the marker.
    public static String[] getInfoFromUrl(String text, String marker, String delimiter) {
        int markerIndex = text.indexOf(marker);
        // The delimiter is a regular expression, as String.split reads it. Text "a?v=x&t=3" with
        // marker "v=" and delimiter "&" gives ["x", "t=3"].
        return text.substring(marker.length() + markerIndex).split(delimiter);
    }

    // Parses "s", "m:s" or "h:m:s" into seconds.
    public static long secFromDuration(String time) {
        long result = 0L;
        // Null or empty text gives 0.
        if (time != null && !time.isEmpty()) {
            String[] parts = time.split(":");
            int length = parts.length;
            if (length != 1) {
                if (length != 2) {
                    if (length != 3) {
                        // Four or more parts give 0. A part that is not a number throws
                        // NumberFormatException.
                        return 0L;
                    }
                    // "1:02:03" gives 3600 + 2 * 60 + 3 = 3723.
                    long hourSeconds = Long.parseLong(parts[0]) * 3600L;
                    long minuteSeconds = Long.parseLong(parts[1]) * 60L + hourSeconds;
                    return Long.parseLong(parts[2]) + minuteSeconds;
                }
                // "2:05" gives 2 * 60 + 5 = 125.
                long minuteSeconds = Long.parseLong(parts[0]) * 60L;
                return Long.parseLong(parts[1]) + minuteSeconds;
            }
            // A single part is read as seconds, e.g. "90" gives 90.
            result = Long.parseLong(parts[0]);
        }
        return result;
    }

    // Makes a title safe inside the escaped DIDL-Lite metadata sent to the speakers: characters
    // that would break the markup are replaced, e.g. "Rock & Roll <Live>" becomes
    // "Rock + Roll [Live]".
    public static String convertTitle(String title) {
        // Null gives an empty string, so the metadata never holds the word null.
        return title == null ? "" : title.replace('&', '+').replace('<', '[').replace('>', ']');
    }

    public static Calendar dateToCalendar(Date date) {
        // Uses the device's default time zone, so the calendar's fields are in local time.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTime(date);
        return calendar;
    }

    // Whole days from start to end (negative when end comes first).
    public static long daysBetween(Calendar start, Calendar end) {
        // Truncates toward zero, e.g. 36 hours apart gives 1 and -36 hours gives -1.
        return (end.getTimeInMillis() - start.getTimeInMillis()) / 86400000L;
    }

    /**
     * Rebuilds sonosIndices, the rows of the room list, from allControllers, allSingles and
     * allGroups: each group gets a Group row (named after its members, "A + B") followed by a
     * Controller row per member; then, when there are groups, a Single row heads the ungrouped
     * rooms, each a Controller row carrying its index in allSingles. A lone group with no
     * ungrouped room shows its rooms without the Group row.
     */
    public static void updateControllers(Context activity) {
        try {
            sonosIndices.clear();
        } catch (ArrayIndexOutOfBoundsException ignored) {}
        // Group rows are needed only when there is more than one group or at least one ungrouped
        // room. For allGroups {A: [A, B]} and allSingles [C], the rows are: Group "A + B",
        // Controller A (member 0), Controller B (member 1), Single, Controller C (single index 0).
        boolean groupRows = allGroups.size() > 1 || !allSingles.isEmpty();
        for (Map.Entry<String, List<String>> group : allGroups.entrySet()) {
            List<String> members = group.getValue();
            // A group with no members makes no rows at all.
            if (members == null || members.isEmpty()) continue;
            StringBuilder title = new StringBuilder();
            for (String member : members) {
                SonosController controller = allControllers.get(member);
                // A member missing from allControllers is left out of the title but still gets a
                // Controller row, with an empty name.
                if (controller == null) continue;
                if (title.length() > 0) title.append(" + ");
                title.append(controller.name);
            }
            if (groupRows)
                sonosIndices.add(new SonosIndex(SonosIndex.SonosRow.Group, -1, group.getKey(), -1, group.getKey(),
                        title.toString()));
            for (int i = 0; i < members.size(); i++) {
                SonosController controller = allControllers.get(members.get(i));
                // Passes the member's position within its group and the group's key. Ungrouped
                // rooms pass "" there, which SonosAdapter reads as not grouped.
                sonosIndices.add(new SonosIndex(SonosIndex.SonosRow.Controller, -1, group.getKey(), i, members.get(i),
                        controller == null ? "" : controller.name));
            }
        }
        // The Single header follows group rows only. With rooms but no groups, the rooms are
        // listed with no header.
        if (!sonosIndices.isEmpty() && !allSingles.isEmpty())
            sonosIndices.add(new SonosIndex(SonosIndex.SonosRow.Single, -1, "", -1, "", ""));
        for (int i = 0; i < allSingles.size(); i++) {
            SonosController controller = allControllers.get(allSingles.get(i));
            // Passes the room's position in allSingles and no member position.
            sonosIndices.add(new SonosIndex(SonosIndex.SonosRow.Controller, i, "", -1, allSingles.get(i),
                    controller == null ? "" : controller.name));
        }
    }

    // The library files, in the SonosTube folder of the external storage. Each is a JSON array:
    // playlists as {"name", "video_ids"}, favorite playlists as {"playlist_id", "title",
    // "image_url"}, subscriptions as {"channel_id", "title", "image_url"}. A file under the
    // older name is read when the current one is missing, and saved under the current name.
    private static final String PLAYLISTS = "SonosTubePlaylists";
    private static final String FAVORITES = "FavPlaylists";
    private static final String SUBSCRIPTIONS = "SonosTubeSubscriptions";

    public static boolean loadSonosTubePlaylists(Context activity) {
        // Each pair passes the current file name, the older name, and the JSON field that holds
        // the map key.
        return loadLibrary(stPlaylists, PLAYLISTS, "Playlists", "name");
    }

    public static boolean loadFavoritePlaylists(Context activity) {
        return loadLibrary(fPlaylists, FAVORITES, "FavoritePlaylists", "playlist_id");
    }

    public static boolean loadSonosTubeSubscriptions(Context activity) {
        return loadLibrary(stSubscriptions, SUBSCRIPTIONS, "Subscriptions", "channel_id");
    }

    public static void saveSonosTubePlaylists(Context activity) {
        saveLibrary(stPlaylists, PLAYLISTS, "name");
    }

    public static void saveFavoritePlaylists(Context activity) {
        saveLibrary(fPlaylists, FAVORITES, "playlist_id");
    }

    public static void saveSonosTubeSubscriptions(Context activity) {
        saveLibrary(stSubscriptions, SUBSCRIPTIONS, "channel_id");
    }

    public static void removeSonosTubePlaylists(Context activity) {
        removeLibrary(PLAYLISTS, "Playlists");
    }

    public static void removeFavoritePlaylists(Context activity) {
        removeLibrary(FAVORITES, "FavoritePlaylists");
    }

    public static void removeSonosTubeSubscriptions(Context activity) {
        removeLibrary(SUBSCRIPTIONS, "Subscriptions");
    }

    // Playlists sort by name, favorites and subscriptions by title; the new order is saved.
    public static void sortSonosTubePlaylists(Context activity) {
        // Playlists sort by their name key, ignoring case, e.g. "abc" before "Rock".
        sortLibrary(stPlaylists, Comparator.comparing((String key) -> key, String.CASE_INSENSITIVE_ORDER));
        saveSonosTubePlaylists(activity);
    }

    public static void sortFavoritePlaylists(Context activity) {
        // The first value is the title that loadLibrary stores, so favorites sort by title,
        // ignoring case.
        sortLibrary(fPlaylists, Comparator.comparing((String key) -> fPlaylists.get(key).get(0), String.CASE_INSENSITIVE_ORDER));
        saveFavoritePlaylists(activity);
    }

    public static void sortSonosTubeSubscriptions(Context activity) {
        sortLibrary(stSubscriptions, Comparator.comparing((String key) -> stSubscriptions.get(key).get(0), String.CASE_INSENSITIVE_ORDER));
        saveSonosTubeSubscriptions(activity);
    }

    private static File libraryFile(String name) {
        // The folder is SonosTube at the root of the shared external storage.
        return new File(new File(Environment.getExternalStorageDirectory(), "SonosTube"), name);
    }

    /**
     * Static synchronized, so it shares the class lock with saving, removing and sorting. The call
     * to saveLibrary inside it takes that same lock again, which Java allows.
     */
    private static synchronized boolean loadLibrary(OrderedHashMap<String, List<String>> library, String name, String oldName, String keyName) {
        File file = libraryFile(name);
        // The older name is read only when no file has the current name.
        boolean old = !file.exists();
        if (old) file = libraryFile(oldName);
        try {
            // When neither file exists, readAllBytes throws NoSuchFileException, an IOException,
            // so the method returns false.
            JSONArray entries = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Entries are parsed into a separate map first, so bad JSON partway through leaves the
            // library as it was.
            LinkedHashMap<String, List<String>> loaded = new LinkedHashMap<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                List<String> values = new ArrayList<>();
                // An entry with video_ids becomes its list of ids. Any other entry becomes a
                // two-item list: the title, then the image url.
                if (entry.has("video_ids")) {
                    JSONArray ids = entry.getJSONArray("video_ids");
                    for (int j = 0; j < ids.length(); j++) values.add(ids.getString(j));
                } else {
                    values.add(entry.getString("title"));
                    values.add(entry.getString("image_url"));
                }
                // A key that repeats keeps the values from its last entry.
                loaded.put(entry.getString(keyName), values);
            }
            library.clear();
            for (Map.Entry<String, List<String>> entry : loaded.entrySet()) library.put(entry.getKey(), entry.getValue());
            // Saves the data from the older file under the current name, so later loads find it
            // there. removeLibrary deletes both names.
            if (old) saveLibrary(library, name, keyName);
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    private static synchronized void saveLibrary(OrderedHashMap<String, List<String>> library, String name, String keyName) {
        try {
            JSONArray entries = new JSONArray();
            for (int i = 0; i < library.size(); i++) {
                String key = library.getKey(i);
                List<String> values = library.get(key);
                // Keys with no values are not written.
                if (key == null || values == null) continue;
                JSONObject entry = new JSONObject().put(keyName, key);
                // Playlists are written with their video ids. Favorites and subscriptions need
                // exactly two values, the title and the image url, or the entry is left out.
                if (keyName.equals("name")) {
                    entry.put("video_ids", new JSONArray(values));
                } else if (values.size() == 2) {
                    entry.put("title", values.get(0)).put("image_url", values.get(1));
                } else continue;
                entries.put(entry);
            }
            File file = libraryFile(name);
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            // Passing false replaces the whole file instead of appending to it.
            try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
                outputStream.write(entries.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            // A write error is printed and swallowed, so the caller isn't told the file wasn't
            // saved.
            e.printStackTrace();
        }
    }

    /**
     * Deletes the file under both the current and the older name, so a load can't bring the
     * library back from the older file.
     */
    private static synchronized void removeLibrary(String name, String oldName) {
        //noinspection ResultOfMethodCallIgnored
        libraryFile(name).delete();
        //noinspection ResultOfMethodCallIgnored
        libraryFile(oldName).delete();
    }

    private static synchronized void sortLibrary(OrderedHashMap<String, List<String>> library, Comparator<String> order) {
        // The copy holds the entries while the library is cleared and refilled in sorted order.
        LinkedHashMap<String, List<String>> copy = new LinkedHashMap<>(library);
        List<String> keys = new ArrayList<>(copy.keySet());
        keys.sort(order);
        library.clear();
        for (String key : keys) library.put(key, copy.get(key));
    }
}
