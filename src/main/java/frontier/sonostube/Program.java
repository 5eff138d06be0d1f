/*
 * Static helpers shared by the main activity, working mostly through static fields on Utils.
 * readConfig fetches a remote JSON config, falling back to a second URL, and copies its values
 * into Utils: notice text, rate method, parser URLs, API keys and their weights. parseURL and
 * getRandYTKeyIdx read those fields, so they only give useful results after a config has been
 * loaded. Startup prompts run as a chain: startPowerSaverIntent may show a power-manager dialog
 * and then hands off to startNotificationCheckIntent. The rest covers locale, brightness, version
 * comparison, paging through a stored playlist, temp-file cleanup by base name, query-string
 * decoding and search suggestions; the synchronized methods all lock on the Program class.
 */
package frontier.sonostube;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;
import com.arthenica.mobileffmpeg.FFmpeg;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Model.VersionCodeFetcher;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Program {


    /**
     * When Utils.englishUI is positive the stored Utils.langCode is applied; any other value (zero
     * or negative) forces "en". Both paths delegate to the Resources overload below.
     */
    public static void setAppLanguage(final MainActivity mainActivity) {
        if (Utils.englishUI > 0) {
            setAppLanguage(mainActivity.getResources(), Utils.langCode);
        } else {
            setAppLanguage(mainActivity.getResources(), "en");
        }
    }

    /**
     * Blocking fetch: executeForJSONObject runs the request on the calling thread, which is why
     * updateConfig calls this from a new Thread. The primary URL is tried first and the mirror
     * only when it fails. If both fail, nothing is parsed and Utils keeps its previous values with
     * no error reported; a JSONException can only come from the parsing step. Holds the Program
     * class lock, like the private parsing overload it calls.
     */
    public synchronized static void readConfig(final MainActivity mainActivity) throws JSONException {
        ANResponse response = AndroidNetworking.get("https://config.example/s/placeholder/app_config.json")
                .setPriority(Priority.HIGH)
                .build()
                .executeForJSONObject();
        if (response.isSuccess()) {
            readConfig((JSONObject) response.getResult(), mainActivity);
        } else {
            response = AndroidNetworking.get("https://config-mirror.example/download?cid=PLACEHOLDER&resid=PLACEHOLDER&authkey=PLACEHOLDER")
                    .setPriority(Priority.HIGH)
                    .build()
                    .executeForJSONObject();
            if (response.isSuccess()) {
                readConfig((JSONObject) response.getResult(), mainActivity);
            }
        }
    }

    /**
     * Returns the parser's JSON array for a video, or null. When only one parser URL is
     * configured, it is used alone with no fallback, and null is returned when neither is set.
     * When both are set, Utils.firstChoiceParser ("google" or "amazon", case-insensitive) decides
     * the order, and any other value picks one at random. The second URL is queried only if the
     * first request fails.
     */
    public static JSONArray parseURL(final String videoId) {
        String firstChoiceParserURL = "";
        String secondChoiceParserURL = "";
        if (Utils.parserURLGoogle.equals("") || Utils.parserURLAmazon.equals("")) {
            if (!Utils.parserURLGoogle.equals("")) {
                firstChoiceParserURL = Utils.parserURLGoogle;
            } else if (!Utils.parserURLAmazon.equals("")) {
                firstChoiceParserURL = Utils.parserURLAmazon;
            } else {
                return null;
            }
        } else if (Utils.firstChoiceParser.equalsIgnoreCase("google")) {
            firstChoiceParserURL = Utils.parserURLGoogle;
            secondChoiceParserURL = Utils.parserURLAmazon;
        } else if (Utils.firstChoiceParser.equalsIgnoreCase("amazon")) {
            firstChoiceParserURL = Utils.parserURLAmazon;
            secondChoiceParserURL = Utils.parserURLGoogle;
        } else {
            // nextInt(2) yields 0 or 1, so with an unrecognised first_choice each parser leads on
            // roughly half of the calls.
            int randVal = new Random().nextInt(2);
            if (randVal == 0) {
                firstChoiceParserURL = Utils.parserURLGoogle;
                secondChoiceParserURL = Utils.parserURLAmazon;
            } else {
                firstChoiceParserURL = Utils.parserURLAmazon;
                secondChoiceParserURL = Utils.parserURLGoogle;
            }
        }

        if (firstChoiceParserURL.equals("")) {
            return null;
        }
        // Both requests send the video id plus the noProxy string taken from the config's parser
        // section, so the two parsers receive identical parameters.
        ANResponse response = AndroidNetworking.get(firstChoiceParserURL)
                .addQueryParameter("videoId", videoId)
                .addQueryParameter("noProxy", Utils.bNoProxy)
                .setPriority(Priority.HIGH)
                .build()
                .executeForJSONArray();
        if (response.isSuccess()) {
            return (JSONArray) response.getResult();
        } else if (!secondChoiceParserURL.equals("")) {
            response = AndroidNetworking.get(secondChoiceParserURL)
                    .addQueryParameter("videoId", videoId)
                    .addQueryParameter("noProxy", Utils.bNoProxy)
                    .setPriority(Priority.HIGH)
                    .build()
                    .executeForJSONArray();
            if (response.isSuccess()) {
                return (JSONArray) response.getResult();
            }
        }

        return null;
    }

    /**
     * Compares dotted version strings numerically, part by part, returning -1, 0 or 1. Missing
     * trailing parts count as zero, so "1.2" vs "1.2.0" gives 0, and "1.10" vs "1.9" gives 1
     * because 10 > 9 as integers. Any part that is not an integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int compareVersion(String currentVer, String maxVer) {
        String[] vals1 = currentVer.split("\\.");
        String[] vals2 = maxVer.split("\\.");
        int i = 0;
        while (i < vals1.length || i < vals2.length) {
            if (i < vals1.length && i < vals2.length) {
                if (Integer.parseInt(vals1[i]) < Integer.parseInt(vals2[i])) {
                    return -1;
                } else if (Integer.parseInt(vals1[i]) > Integer.parseInt(vals2[i])) {
                    return 1;
                }
            } else if (i < vals1.length) {
                if (Integer.parseInt(vals1[i]) != 0) {
                    return 1;
                }
            } else if (Integer.parseInt(vals2[i]) != 0) {
                return -1;
            }
            i++;
        }
        return 0;
    }

    /**
     * The layout attributes are edited on the caller's thread, but setAttributes is posted to the
     * UI thread because window changes must happen there.
     */
    public static void setBrightness(final MainActivity mainActivity, int value) {
        WindowManager.LayoutParams layout = mainActivity.getWindow().getAttributes();
        // Maps the 0–255 scale onto the window's 0.0–1.0 brightness; for example 128 becomes about
        // 0.502.
        layout.screenBrightness = value / 255.0f;
        mainActivity.runOnUiThread(() -> mainActivity.getWindow().setAttributes(layout));
    }

    /**
     * Returns brightness on a 0–255 scale, the inverse of setBrightness.
     */
    public static int getBrightness(final MainActivity mainActivity) {
        int brightness = 255;
        float screenBrightness = mainActivity.getWindow().getAttributes().screenBrightness;
        // A negative window value means no per-window override is set, so the system-wide setting
        // is read instead. If that setting is missing, the default of 255 is returned.
        if (screenBrightness < 0) {
            try {
                brightness = Settings.System.getInt(mainActivity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Truncates rather than rounds: a window value of 0.5 gives 127, not 128.
            brightness = (int) (screenBrightness * 255);
        }
        return brightness;
    }

    /**
     * appName must be a package name. getPackageInfo throws NameNotFoundException when no package
     * by that name is visible, which is the only path that returns false.
     */
    @SuppressWarnings("all")
    public static boolean isAppInstalled(final Activity activity, String appName) {
        PackageManager pm = activity.getPackageManager();
        boolean bInstalled = true;
        try {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            bInstalled = false;
        }

        return bInstalled;
    }

    /**
     * "zh-Hans" and "zh-Hant" are mapped to the CN and TW Chinese locales; any other string is
     * used as a bare language code. The process-wide default Locale is also changed, so later
     * locale-sensitive formatting follows it. The resource configuration is copied before the
     * locale is set, then written back with the current display metrics.
     */
    public static void setAppLanguage(final Resources res, final String lang) {
        Locale locale;
        if (lang.equalsIgnoreCase("zh-Hans")) {
            locale = new Locale("zh", "CN");
        } else if (lang.equalsIgnoreCase("zh-Hant")) {
            locale = new Locale("zh", "TW");
        } else {
            locale = new Locale(lang);
        }
        Locale.setDefault(locale);
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Hands out the stored playlist in pages of 50 and records where the next page starts, using a
     * separate cursor for the detail view and the main list. Example with 120 ids: start 0 returns
     * [0,50) and sets the cursor to 50. Start 100 returns [100,120) and sets the cursor to -1,
     * marking the end. With exactly 100 ids, start 50 returns [50,100) and sets the cursor to 100,
     * and the next call then returns null because 100 is not below the size. Null is also returned
     * for an unknown playlist id or a start of -1. The returned subList is a view backed by the
     * stored list.
     */
    public synchronized static List<String> getSonosTubePlaylistVideos(final String playlistId, int startPoint, boolean bForDetail) {
        List<String> srcList = Utils.stPlaylists.get(playlistId);
        if (srcList == null) {
            return null;
        }
        final int loadStep = 50;
        int numSrcList = srcList.size();

        if (startPoint < 0 || startPoint >= numSrcList) {
            return null;
        }
        int endPoint = startPoint + loadStep;
        if (endPoint <= numSrcList) {
            if (bForDetail) {
                Utils.detailLoadPoint = endPoint;
            } else {
                Utils.stLoadPoint = endPoint;
            }
            return srcList.subList(startPoint, endPoint);
        } else {
            if (bForDetail) {
                Utils.detailLoadPoint = -1;
            } else {
                Utils.stLoadPoint = -1;
            }
            return srcList.subList(startPoint, numSrcList);
        }
    }

    /**
     * Avoids repeating the maker when the model string already starts with it, ignoring case. For
     * example, maker "Acme" with model "Acme One" returns "Acme One", while model "One" returns
     * "Acme One". When one value is null the other is returned on its own, and "" is returned when
     * both are null.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (manufacturer != null && model != null) {
            if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                return model;
            } else {
                return manufacturer + " " + model;
            }
        } else {
            if (model != null) {
                return model;
            } else if (manufacturer != null) {
                return manufacturer;
            } else {
                return "";
            }
        }
    }

    /**
     * Returns capture group 1 of the first match, or null when nothing matches. The pattern
     * therefore needs at least one group, or group(1) throws. The regex is compiled again on every
     * call.
     */
    public static String match(String pattern, String text) {
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Builds a 32-character lowercase hex MD5. BigInteger drops leading zero bits, so a digest
     * whose first byte is 0x0a prints as 31 characters and gets one '0' prepended. getBytes uses
     * the platform default charset. If MD5 is unavailable, the input is returned unchanged instead
     * of a hash.
     */
    public static String getMd5(String in) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(in.getBytes());
            BigInteger number = new BigInteger(1, digest);
            StringBuilder sb = new StringBuilder(number.toString(16));
            while (sb.length() < 32) {
                sb.insert(0, "0");
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ignored) {
        }
        return in;
    }

    /**
     * Linear scan of Utils.detailList comparing mediaId. Returns the first matching index, or -1
     * when the id is null or not present.
     */
    public static int getIndexOfDetailList(String mediaId) {
        if (mediaId == null) {
            return -1;
        }
        for (int i = 0; i < Utils.detailList.size(); ++i) {
            if (mediaId.equals(Utils.detailList.get(i).mediaId)) {
                return i;
            }
        }
        return -1;
    }

    public static int getRandYTKeyIdx() {

        // Weighted random pick of an API key; keys without a weight count as 1
        int totalWeight = 0;
        int numKeys = Utils.apiKeys.size();
        int numKeyWeights = Utils.apiKeyWeights.size();
        for (int i = 0; i < numKeys; ++i) {
            if (i < numKeyWeights) {
                totalWeight += Utils.apiKeyWeights.get(i);
            } else {
                ++totalWeight;
            }
        }

        // Example: with three keys and weights [3,1], the total is 5 because the third key counts
        // as 1. A rand of 2.7 reaches zero at key 0, 3.5 reaches it at key 1, and 4.6 reaches it
        // at key 2. Weights listed beyond the number of keys are ignored.
        int idx = -1;
        double rand = Math.random()*totalWeight;
        for (int i = 0; i < numKeys; ++i) {
            rand -= i < numKeyWeights ? (double) Utils.apiKeyWeights.get(i) : 1.0;
            if (rand <= 0.0) {
                idx = i;
                break;
            }
        }
        // idx stays -1 when no key is reached, for example with an empty key list; returning 0
        // then keeps the result usable as an index. readConfig only calls this after at least one
        // key has been added.
        return Math.max(idx,0);
    }

    /**
     * Empties Utils.autoplayHistory; an ArrayIndexOutOfBoundsException thrown by clear is
     * swallowed.
     */
    public static void clearRelatedHistory() {
        try {
            Utils.autoplayHistory.clear();
        } catch (ArrayIndexOutOfBoundsException ignored) {}
    }

    /**
     * Trims the cache once it holds more than 22 entries. The oldest file by lastModified is
     * found, and every file sharing its base name (extension removed) is deleted, so all variants
     * of one item go together. For example, with 23 files and "abc.m4a" the oldest, both "abc.m4a"
     * and "abc.webm" are removed. Only one base name is removed per call, so a directory far over
     * the limit shrinks over several calls.
     */
    public synchronized static void updateTmpDir(final File tmpDir) {
        if (tmpDir != null && tmpDir.exists()) {
            File[] files = tmpDir.listFiles();
            if (files != null) {
                int len = files.length;
                if (len > 22) {
                    File fileToDelete = null;
                    String fileName;
                    long minDate = Long.MAX_VALUE;
                    long date;
                    for (final File file:files) {
                        date = file.lastModified();
                        if (date < minDate) {
                            minDate = date;
                            fileToDelete = file;
                        }
                    }
                    if (fileToDelete != null) {
                        fileName = getFileName(fileToDelete);
                        for (final File file:files) {
                            if (fileName.equals(getFileName(file))) {
                                //noinspection ResultOfMethodCallIgnored
                                file.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes every file whose name without its extension equals mediaId. mediaId must not be
     * null, since equals is called on it.
     */
    public synchronized static void deleteFilesFromTmpDir(final File tmpDir, String mediaId) {
        if (tmpDir != null && tmpDir.exists()) {
            File[] files = tmpDir.listFiles();
            if (files != null) {
                for (final File file:files) {
                    if (mediaId.equals(getFileName(file))) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Deletes each direct child. File.delete does not remove a non-empty subdirectory, so nested
     * content survives.
     */
    public synchronized static void clearTmpDir(final File tmpDir) {
        if (tmpDir != null && tmpDir.exists()) {
            File[] files = tmpDir.listFiles();
            if (files != null) {
                for (final File file:files) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
    }

    /**
     * Strips only the last extension: "a.b.mp3" becomes "a.b" and "noext" stays as is. A name like
     * ".hidden" becomes "", because the whole name matches the pattern. Synchronized on the class,
     * like the cleanup methods that call it.
     */
    private synchronized static String getFileName(final File file) {
        String regex = "[.][^.]+$";
        return file.getName().replaceFirst(regex, "");
    }

    /**
     * Converts density-independent pixels to pixels using the context's display density; for
     * example 16dp at a density of 2.0 gives 32px.
     */
    public static float convertDPToPixel(final Context context, final float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Looks up one key in an "&"-separated query string and returns its decoded value, or null.
     * The key match ignores case. For "a=1&b=x+y" with query_pattern "b", the result is "x y".
     * Pairs without a value are skipped. Because of split("="), a value containing '=' is cut
     * short: "k=a=b" returns "a" for key "k". A null query_pattern never matches.
     */
    public static String responseFromQuery(final String query, final String query_pattern) {
        final String[] pairs = query.split("&");
        for (String pair:pairs) {
            final String[] elements = pair.split("=");
            if (elements.length>=2) {
                String key = stringByDecodingURLFormat(elements[0]);
                if (query_pattern != null && query_pattern.equalsIgnoreCase(key)) {
                    return stringByDecodingURLFormat(elements[1]);
                }
            }
        }
        return null;
    }

    /**
     * Turns '+' into a space and then percent-decodes as UTF-8. Returns null only when UTF-8 is
     * reported unsupported. A malformed % escape makes URLDecoder throw IllegalArgumentException,
     * which is not caught here or in responseFromQuery.
     */
    private static String stringByDecodingURLFormat(final String query_info) {
        String result = query_info.replace("+", " ");
        try {
            result = URLDecoder.decode(result, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            return null;
        }
        return result;
    }

    /**
     * Blocking request to a search-suggestion endpoint. The response is an array whose element 1
     * holds the suggestion list, and that inner array is returned. A failed request, a response
     * with fewer than two elements, or an element 1 that is not an array all give null.
     */
    public static JSONArray autocomplete(final String query) {
        ANResponse response = AndroidNetworking.get("http://suggestqueries.google.com/complete/search")
                .addQueryParameter("client", "firefox")
                .addQueryParameter("ds", "yt")
                .addQueryParameter("q", query)
                .setPriority(Priority.HIGH)
                .build()
                .executeForJSONArray();
        if (response.isSuccess()) {
            JSONArray resultArray = (JSONArray) response.getResult();
            if (resultArray.length() >= 2) {
                try {
                    return resultArray.getJSONArray(1);
                } catch (JSONException ignored) {}
            }
        }
        return null;
    }

    /**
     * Runs on the UI thread. The native job is cancelled only while Utils.bRunningFFmpeg is set,
     * and the flag is cleared in either case.
     */
    public static void cancelFFmpeg(final MainActivity mainActivity) {
        mainActivity.runOnUiThread(() -> {
            if (Utils.bRunningFFmpeg) {
                FFmpeg.cancel();
            }
            Utils.bRunningFFmpeg = false;
        });
    }

    /**
     * First step of the startup prompt chain, and it always ends by reaching
     * startNotificationCheckIntent except through the positive button. With the skip flag saved it
     * goes straight to the notification check. Otherwise it walks Utils.POWERMANAGER_INTENTS and
     * shows a dialog for the first intent that resolves to an activity. The neutral button saves
     * the skip flag and continues the chain, and the negative button just continues it. The
     * positive button opens the settings screen and leaves the dialog open, because autoDismiss is
     * off.
     */
    @SuppressLint("BatteryLife")
    public static void startPowerSaverIntent(final MainActivity mainActivity) {
        SharedPreferences.Editor editor;
        // Shared preferences are created lazily here because this may run before anything else has
        // set Utils.sharedPref.
        if (Utils.sharedPref == null) {
            Utils.sharedPref = mainActivity.getApplicationContext().getSharedPreferences(mainActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        }

        boolean skipCheck = Utils.sharedPref.getBoolean(mainActivity.getString(R.string.key_skip_app_check), false);
        if (!skipCheck) {
            // The editor is created once and shared by the neutral-button handler and the no-match
            // branch below; each caller applies its own change.
            editor = Utils.sharedPref.edit();
            boolean bFound = false;
            for (Intent intent : Utils.POWERMANAGER_INTENTS) {
                if (isCallable(mainActivity, intent)) {
                    // Dialog colours follow Utils.darkMode: light text on black in dark mode, dark
                    // text on white otherwise, with a mid-grey body either way.
                    int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                    final int finalContentColor = contentColor;

                    int messageID = R.string.sonostube_enable_protected_app;
                    // On one manufacturer the message depends on which settings activity the
                    // intent targets. Two target classes get specific wording, and any other class
                    // keeps the generic protected-app message.
                    if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                        if (intent != null) {
                            ComponentName componentName = intent.getComponent();
                            if (componentName != null) {
                                switch (componentName.getClassName()) {
                                    case "com.huawei.systemmanager.optimize.process.ProtectActivity":
                                        messageID = R.string.sonostube_dont_close;
                                        break;
                                    case "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity":
                                    case "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity":
                                        messageID = R.string.sonostube_manage_maually;
                                        break;
                                }
                            }
                        }
                    }

                    final int finalMessageID = messageID;
                    if (intent != null) {
                        // The dialog is built on the UI thread, so this method may be called from
                        // a background thread.
                        mainActivity.runOnUiThread(() -> new MaterialDialog.Builder(mainActivity)
                            .titleColor(titleColor)
                            .backgroundColor(backgroundColor)
                            .contentColor(finalContentColor)
                            .title(R.string.app_name)
                            .content(finalMessageID)
                            .autoDismiss(false)
                            .cancelable(false)
                            .neutralText(R.string.sonostube_not_show_again)
                            .onNeutral((@NonNull MaterialDialog dialog, @NonNull DialogAction which) -> {
                                editor.putBoolean(mainActivity.getString(R.string.key_skip_app_check), true);
                                editor.apply();
                                dialog.dismiss();
                                startNotificationCheckIntent(mainActivity);
                            })
                            .negativeText(R.string.sonostube_cancel)
                            .onNegative((@NonNull MaterialDialog dialog, @NonNull DialogAction which) -> {
                                dialog.dismiss();
                                startNotificationCheckIntent(mainActivity);
                            })
                            .positiveText(R.string.sonostube_device_settings)
                            .onPositive((@NonNull MaterialDialog dialog, @NonNull DialogAction which) -> mainActivity.runOnUiThread(() -> {
                                // If launching the settings activity throws SecurityException, a
                                // help web page is opened instead. The page is chosen from the
                                // lowercase manufacturer name, with a general page for unlisted
                                // makers and a root page when the manufacturer is null. Other
                                // exception types are not caught.
                                try {
                                    mainActivity.startActivity(intent);
                                } catch (java.lang.SecurityException e) {
                                    if (Build.MANUFACTURER != null) {
                                        switch (Build.MANUFACTURER.toLowerCase()) {
                                            case "xiaomi":
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/xiaomi")));
                                                break;
                                            case "samsung":
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/samsung")));
                                                break;
                                            case "huawei":
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/huawei")));
                                                break;
                                            case "lenovo":
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/lenovo")));
                                                break;
                                            case "oneplus":
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/oneplus")));
                                                break;
                                            case "htc":
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/htc")));
                                                break;
                                            case "asus":
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/asus")));
                                                break;
                                            case "oppo":
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/oppo")));
                                                break;
                                            case "sony":
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/sony")));
                                                break;
                                            case "nokia":
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/nokia")));
                                                break;
                                            case "wiko":
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/wiko")));
                                                break;
                                            case "google":
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/google")));
                                                break;
                                            case "meizu":
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/meizu")));
                                                break;
                                            default:
                                                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/general")));
                                                break;
                                        }
                                    } else {
                                        mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com")));
                                    }
                                }
                            }))
                            .positiveColorRes(R.color.blue)
                            .negativeColorRes(R.color.red)
                            .neutralColorRes(R.color.red)
                            .show());
                    } else {
                        startNotificationCheckIntent(mainActivity);
                    }
                    // Only the first callable intent is used; the break stops any further dialogs
                    // from stacking up.
                    bFound = true;
                    break;
                }
            }
            // No power manager screen is available on this device
            if (!bFound) {
                // Saving the skip flag here stops the intent scan from repeating on later launches
                // of a device with no matching settings screen.
                editor.putBoolean(mainActivity.getString(R.string.key_skip_app_check), true);
                editor.apply();
                startNotificationCheckIntent(mainActivity);
            }
        } else {
            startNotificationCheckIntent(mainActivity);
        }
    }


    /**
     * Second step of the prompt chain. The dialog is shown only when the skip flag is unset and
     * isNotificationEnabled reports notifications off. Neutral saves the skip flag, negative just
     * dismisses, and positive tries to open the system notification settings for this app.
     */
    public static void startNotificationCheckIntent(final MainActivity mainActivity) {
        if (Utils.sharedPref == null) {
            Utils.sharedPref = mainActivity.getApplicationContext().getSharedPreferences(mainActivity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        }

        boolean skipCheck = Utils.sharedPref.getBoolean(mainActivity.getString(R.string.key_skip_notification_check), false);
        if (!skipCheck && !isNotificationEnabled(mainActivity)) {
            final SharedPreferences.Editor editor = Utils.sharedPref.edit();

            int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
            final int finalTitleColor = titleColor;
            int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
            final int finalBackgroundColor = backgroundColor;
            int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
            final int finalContentColor = contentColor;

            mainActivity.runOnUiThread(() -> new MaterialDialog.Builder(mainActivity)
                .titleColor(finalTitleColor)
                .backgroundColor(finalBackgroundColor)
                .contentColor(finalContentColor)
                .title(R.string.app_name)
                .content(String.format(mainActivity.getString(R.string.sonostube_enable_notification), mainActivity.getString(R.string.sonostube_playback_service)))
                .autoDismiss(false)
                .cancelable(false)
                .neutralText(R.string.sonostube_not_show_again)
                .onNeutral((@NonNull MaterialDialog dialog, @NonNull DialogAction which) -> {
                    editor.putBoolean(mainActivity.getString(R.string.key_skip_notification_check), true);
                    editor.apply();
                    dialog.dismiss();
                })
                .negativeText(R.string.sonostube_cancel)
                .onNegative((@NonNull MaterialDialog dialog, @NonNull DialogAction which) -> dialog.dismiss())
                .positiveText(R.string.sonostube_device_notification)
                .onPositive((@NonNull MaterialDialog dialog, @NonNull DialogAction which) -> {
                    try {
                        Intent intent = new Intent();
                        // The settings intent depends on the API level. API 26 and up pass the
                        // package through the provider extra. API 21–25 pass the package and uid
                        // through legacy extras. Older releases open the app's details page.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName());
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("app_package", mainActivity.getPackageName());
                            intent.putExtra("app_uid", mainActivity.getApplicationInfo().uid);
                        } else {
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                        }
                        mainActivity.startActivity(intent);
                    } catch (Exception out) {
                        mainActivity.runOnUiThread(() -> new MaterialDialog.Builder(mainActivity)
                            .titleColor(finalTitleColor)
                            .backgroundColor(finalBackgroundColor)
                            .contentColor(finalContentColor)
                            .title(R.string.app_name)
                            .content(R.string.sonostube_manual_notification)
                            .negativeText(R.string.sonostube_close)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onNegative((@NonNull MaterialDialog materialDialog, @NonNull DialogAction which1) -> materialDialog.dismiss())
                            .negativeColorRes(R.color.red)
                            .show());
                    }
                })
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .neutralColorRes(R.color.red)
                .show());
        }
    }

    /**
     * Returns false when notifications are off for the whole app. On API 26 and up it also returns
     * false when the fixed playback channel exists with IMPORTANCE_NONE. A channel that has not
     * been created yet, or a missing notification service, counts as enabled.
     */
    private static boolean isNotificationEnabled(final MainActivity mainActivity) {
        boolean notificationEnabled = NotificationManagerCompat.from(mainActivity).areNotificationsEnabled();
        if (!notificationEnabled) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelName = "com.sonostube.player";

            if (TextUtils.isEmpty(channelName)){
                return false;
            }

            NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null){
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelName);
                if (notificationChannel != null){
                    return notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
            }

        }

        return true;
    }


    /**
     * Throttles config refreshes through Utils.errorCount. Each call below 3 only increments it.
     * The call that finds 3 resets it to 0 and refreshes, so starting from 0 the fourth call
     * triggers the refresh. The refresh runs on a new thread because readConfig blocks on the
     * network. It then starts the version fetch and shows Utils.currentNotice if it is non-empty.
     */
    public synchronized static void updateConfig(final MainActivity mainActivity) {
        if (Utils.errorCount >= 3) {
            Utils.errorCount = 0;
            new Thread(() -> {
                try {
                    readConfig(mainActivity);
                    new VersionCodeFetcher(mainActivity).execute();
                    if (!Utils.currentNotice.equals("")) {
                        int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                        final int finalTitleColor = titleColor;
                        int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                        final int finalBackgroundColor = backgroundColor;
                        int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                        final int finalContentColor = contentColor;

                        // The notice dialog must be posted to the UI thread because this code runs
                        // on the worker thread started above.
                        mainActivity.runOnUiThread(() -> new MaterialDialog.Builder(mainActivity)
                            .titleColor(finalTitleColor)
                            .backgroundColor(finalBackgroundColor)
                            .contentColor(finalContentColor)
                            .title(R.string.app_name)
                            .content(Utils.currentNotice)
                            .negativeText(R.string.sonostube_close)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onNegative((@NonNull MaterialDialog dialog, @NonNull DialogAction which) -> dialog.dismiss())
                            .negativeColorRes(R.color.red)
                            .show());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }).start();
        } else {
            Utils.errorCount++;
        }
    }

    /**
     * Copies recognised keys from the config into Utils, and keys that are absent leave the
     * current values alone. Sections gated by "max_version" apply only while the app version is
     * less than or equal to that limit. Note that a missing "notice" or "parser" object is
     * skipped, but a present key of the wrong JSON type throws JSONException to the caller.
     */
    private synchronized static void readConfig(final JSONObject jsonObject, final MainActivity mainActivity) throws JSONException {
        JSONObject nestedObject;
        if (jsonObject.has("latest_version")) {
            Utils.latestVersion = jsonObject.getString("latest_version");
        }

        // An empty Utils.appVer is treated as "0.0.0", which passes every max_version gate. For
        // example, app version "1.4.0" against max "1.5" compares as -1, so the gated section
        // applies.
        String compareVersion ="0.0.0";
        if (!Utils.appVer.equals("")) {
            compareVersion = Utils.appVer;
        }

        if (jsonObject.has("notice")) {
            nestedObject = jsonObject.getJSONObject("notice");
            if (nestedObject.has("max_version")) {
                if (compareVersion(compareVersion, nestedObject.getString("max_version")) <= 0) {
                    if (nestedObject.has("message")) {
                        String notice = nestedObject.getString("message");
                        // A notice is taken only when it is non-empty and differs, ignoring case,
                        // from Utils.previousNotice. It is then saved under key_notice, which
                        // requires Utils.sharedPref to be set whenever an activity is passed.
                        if (!notice.equals("") && !notice.equalsIgnoreCase(Utils.previousNotice)) {
                            Utils.currentNotice = notice;
                            if (mainActivity != null) {
                                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                editor.putString(mainActivity.getString(R.string.key_notice), Utils.currentNotice);
                                editor.apply();
                            }
                        }
                    }
                }
            }
        }

        if (jsonObject.has("max_key_tries")) {
            Utils.maxKeyTries = jsonObject.getInt("max_key_tries");
        }

        // "push" and "no" select their methods (case-insensitive); any other string falls back to
        // Standard.
        if (jsonObject.has("rate_method")) {
            String method = jsonObject.getString("rate_method");
            if (method.equalsIgnoreCase("push")) {
                Utils.rateMethod = Utils.RateMethod.Push;
            } else if (method.equalsIgnoreCase("no")) {
                Utils.rateMethod = Utils.RateMethod.No;
            } else {
                Utils.rateMethod = Utils.RateMethod.Standard;
            }
        }

        JSONArray arrayItem, array_1;
        if (jsonObject.has("parser")) {
            int i;
            nestedObject = jsonObject.getJSONObject("parser");

            boolean bMinRequirements = false;
            if (nestedObject.has("max_version")) {
                if (compareVersion(compareVersion, nestedObject.getString("max_version")) <= 0) {
                    bMinRequirements = true;
                }
            }

            // no_proxy and first_choice are read even when the version gate fails; parseURL uses
            // both on each request.
            if (nestedObject.has("no_proxy")) {
                Utils.bNoProxy = nestedObject.getString("no_proxy");
            }

            if (nestedObject.has("first_choice")) {
                Utils.firstChoiceParser = nestedObject.getString("first_choice");
            }

            // For each parser, the list for the user's region is used when present, and otherwise
            // the US list. A region without its own list also falls back to the US list. One URL
            // is picked at random on every refresh. An empty list makes nextInt(0) throw
            // IllegalArgumentException.
            if (Utils.userRegion == Utils.UserRegion.Europe && nestedObject.has("source_europe_google")) {
                array_1 = nestedObject.getJSONArray("source_europe_google");
                i = new Random().nextInt(array_1.length());
                Utils.parserURLGoogle = array_1.getString(i);
            } else if (Utils.userRegion == Utils.UserRegion.Asia && nestedObject.has("source_asia_google")) {
                array_1 = nestedObject.getJSONArray("source_asia_google");
                i = new Random().nextInt(array_1.length());
                Utils.parserURLGoogle = array_1.getString(i);
            } else if (nestedObject.has("source_us_google")) {
                array_1 = nestedObject.getJSONArray("source_us_google");
                i = new Random().nextInt(array_1.length());
                Utils.parserURLGoogle = array_1.getString(i);
            }

            if (Utils.userRegion == Utils.UserRegion.Europe && nestedObject.has("source_europe_amazon")) {
                array_1 = nestedObject.getJSONArray("source_europe_amazon");
                i = new Random().nextInt(array_1.length());
                Utils.parserURLAmazon = array_1.getString(i);
            } else if (Utils.userRegion == Utils.UserRegion.Asia && nestedObject.has("source_asia_amazon")) {
                array_1 = nestedObject.getJSONArray("source_asia_amazon");
                i = new Random().nextInt(array_1.length());
                Utils.parserURLAmazon = array_1.getString(i);
            } else if (nestedObject.has("source_us_amazon")) {
                array_1 = nestedObject.getJSONArray("source_us_amazon");
                i = new Random().nextInt(array_1.length());
                Utils.parserURLAmazon = array_1.getString(i);
            }

            // Switches off the local parser only when the version gate passed and at least one
            // parser URL is set. Nothing in this method sets bLocalParser back to true.
            if (bMinRequirements) {
                if (!Utils.parserURLGoogle.equals("")) {
                    Utils.bLocalParser = false;
                } else if (!Utils.parserURLAmazon.equals("")) {
                    Utils.bLocalParser = false;
                }
            }
        }

        // Weights are appended to Utils.apiKeyWeights, not replaced. Weights are parsed before
        // keys so that the key pick below already sees them; index i of the weights lines up with
        // index i of the keys.
        if (jsonObject.has("yt_key_weights")) {
            arrayItem = jsonObject.getJSONArray("yt_key_weights");
            for (int i = 0; i < arrayItem.length(); ++i) {
                Utils.apiKeyWeights.add(arrayItem.getInt(i));
            }
        }

        if (jsonObject.has("yt_keys")) {
            arrayItem = jsonObject.getJSONArray("yt_keys");
            for (int i = 0; i < arrayItem.length(); ++i) {
                Utils.apiKeys.add(arrayItem.getString(i));
            }
            // After the keys are appended, one is chosen by weight as the active key, so the pick
            // counts every key collected so far, including ones from earlier refreshes.
            if (!Utils.apiKeys.isEmpty()) {
                int idx = getRandYTKeyIdx();
                Utils.apiKey = Utils.apiKeys.get(idx);
            }
        }
    }

    /**
     * True when at least one activity resolves for the intent under MATCH_DEFAULT_ONLY. A null
     * intent or context, or any exception from the query, gives false, which makes
     * startPowerSaverIntent skip that intent.
     */
    private static boolean isCallable(final Context context, final Intent intent) {
        boolean isCallable = false;
        if (intent != null && context != null) {
            try {
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                isCallable = list.size() > 0;
            } catch (Exception ignored) {}
        }

        return isCallable;
    }

}
