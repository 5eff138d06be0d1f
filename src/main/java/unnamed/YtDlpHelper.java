/*
 * Loads a yt-dlp build into an embedded Chaquopy Python runtime and turns extracted format lists
 * into stream URLs. initialize builds a list of candidate versions: the latest GitHub release, the
 * cached one, then a fixed fallback. It downloads any candidate not already on disk and tries each
 * through the urlparser module's load_yt_dlp until one loads. Files in the app's files directory
 * hold the binary, its version, a previous copy kept during replacement, and a version marked
 * incompatible. On success, the module's read_mix and parse_url are kept in static fields for
 * later calls.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class YtDlpHelper {
    /**
     * Set together with downloadRelease only after a successful load.
     */
    public static volatile PyObject readMixFunction;
    /**
     * Non-null once initialize has succeeded, after which initialize returns at once.
     */
    public static volatile PyObject downloadRelease;
    /**
     * The version string that loaded, or null before any success.
     */
    public static volatile String loadedVersion = null;
    /**
     * Format ids outside this set are skipped before they reach the switch in buildFormatUrlMap.
     */
    public static final HashSet supportedFormatIds = new HashSet(Arrays.asList(
            "137", "136", "135","134", "133", "160", "299", "298", "248","247","244", "303", "302","271","308","313","315",
            "18","36",
            "22","17",
            "140",
            "hls"
    ));
    /**
     * Accepts tags made of a four-digit number, then two two-digit numbers, with an optional
     * further numeric group, all separated by dots.
     */
    public static final Pattern versionPattern = Pattern.compile("^\\d{4}\\.\\d{2}\\.\\d{2}(\\.\\d+)?$");
    public static void log(String s) {
        Logger3.d("YouTubeExtractor_".concat(s));
    }

    /**
     * Keeps the first URL seen for each stream key, so later formats that map to the same key
     * never overwrite it. Entries with a missing or null format_id or url are skipped. Any
     * JSONException discards the partial map and returns null.
     */
    public static HashMap buildFormatUrlMap(JSONArray fArr) {
        HashMap streamMap = new HashMap();
        try {
            for (int i = 0; i < fArr.length(); i++) {
                JSONObject fObj = fArr.getJSONObject(i);
                String fId = fObj.has("format_id") && !fObj.isNull("format_id") ? fObj.getString("format_id") : null;
                if (fId != null && supportedFormatIds.contains(fId) && fObj.has("url") && !fObj.isNull("url")) {
                    String streamKey = switch (fId) {
                        case "hls"  -> "hls";
                        case "18"   -> "b360";
                        case "22"   -> "b720";
                        case "36"   -> "b180";
                        case "17"   -> "b144";
                        case "313"  -> "v2160";
                        case "315"  -> "v2160f";
                        case "308"  -> "v1440f";
                        case "271"  -> "v1440";
                        case "248"  -> "v1080";
                        case "303"  -> "v1080f";
                        case "247"  -> "v720";
                        case "302"  -> "v720f";
                        case "244"  -> "v480";
                        case "137"  -> "p1080";
                        case "299"  -> "p1080f";
                        case "136"  -> "p720";
                        case "298"  -> "p720f";
                        case "135"  -> "p480";
                        case "134"  -> "p360";
                        case "133"  -> "p240";
                        case "160"  -> "p144";
                        case "140"  -> "audio";
                        default     -> null;
                    };
                    if(streamKey != null && !streamMap.containsKey(streamKey)) {
                        streamMap.put(streamKey, fObj.getString("url"));
                    }
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return streamMap;
    }

    /**
     * Returns the latest yt-dlp release tag if it matches the version pattern.
     * Returns null on any failure or if the tag doesn't match the version pattern.
     *
     * @return the tag name (e.g. "2026.10.26.2") or null
     */
    public static String fetchLatestRelease() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("https://github.com/yt-dlp/yt-dlp/releases/latest").openConnection();
            // Redirects are not followed, so the Location header of the 3xx reply can be read; the
            // release tag is its last path segment.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            if (code / 100 == 3 && location != null) {
                // Because $ must follow the tag, a Location ending in /releases/tag/X yields X,
                // while a trailing query or fragment makes the match fail.
                Matcher m = Pattern.compile("/releases/tag/([^/?#]+)$").matcher(location);
                if (m.find() && versionPattern.matcher(m.group(1)).matches()) {
                    return m.group(1);
                }
            }
        } catch (Exception e) {
            log("fetchLatestVersion: " + e);
        } finally {
            if (c != null) c.disconnect();
        }
        return null;
    }

    /**
     * Saves the release asset to a temporary file next to out, then swaps it in and moves the old
     * out to yt-dlp.previous for the caller to restore or delete. Any HTTP, size or rename problem
     * throws IOException, and the finally block removes the temporary file.
     */
    public static void download(String version, File out, File versionFile) throws IOException {
        File tmp = new File(out.getParentFile(), "yt-dlp.download");
        HttpURLConnection c = null;
        try {
            URL url = new URL("https://github.com/yt-dlp/yt-dlp/releases/download/" + version + "/yt-dlp");
            int redirects = 0;
            // redirects are followed by hand, at most five
            while (true) {
                if (redirects >= 5) throw new IOException("too many redirects");
                c = (HttpURLConnection) url.openConnection();
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(5000);
                c.setReadTimeout(15000);
                int code = c.getResponseCode();
                if (code / 100 == 3) {
                    String loc = c.getHeaderField("Location");
                    c.disconnect(); c = null;
                    if (loc == null) throw new IOException("redirect without location");
                    // Relative Location values are resolved against the current URL.
                    url = new URL(url, loc);
                    redirects++;
                    continue;
                }
                if (code != 200) throw new IOException("HTTP " + code);
                try (InputStream in = c.getInputStream()) {
                    FileUtils.copyToFile(tmp, in);
                }
                // Bodies under 102400 bytes are rejected before out is touched.
                if (tmp.length() < 100 * 1024) throw new IOException("download too small: " + tmp.length());
                File previous = new File(out.getParentFile(), "yt-dlp.previous");
                previous.delete();
                // If the old file can't be moved aside, it is deleted, so there is no previous
                // copy to restore.
                if (out.exists() && !out.renameTo(previous)) {
                    out.delete();
                }
                if (!tmp.renameTo(out)) {
                    // On a failed swap, the old copy is moved back when one was kept.
                    if (previous.exists()) previous.renameTo(out);
                    throw new IOException("rename failed");
                }

                // The version file is written only after out holds the new build.
                writeFile(versionFile, version);
                log("downloaded " + version + " (" + out.length() + " bytes)");
                break;
            }
        } finally {
            if (c != null) c.disconnect();
            if (tmp.exists()) tmp.delete();
        }
    }

    /** Reads a file and trims whitespace, returns null if missing/empty. */
    public static String readFileTrimmed(File file) {
        try {
            if (file.exists()) {
                String value = FileUtils.readText(file).trim();
                if (!value.isEmpty()) return value;
            }
        } catch (IOException ignored) {}
        return null;
    }

    /** Writes content to a file, ignoring errors. */
    public static void writeFile(File file, String content) {
        try (OutputStream out = FileUtils.newOutputStream(file)) {
            Charset charset = StandardCharsets.UTF_8;
            WritableByteChannel channel = Channels.newChannel(out);
            channel.write((charset == null ? Charset.defaultCharset() : charset).encode(content));
        } catch (IOException ignored) {}
    }

    /**
     * Synchronized, so concurrent callers run one at a time. After a success, later calls return
     * at once; a failed run leaves downloadRelease null, so a later call tries again.
     */
    public static synchronized void initialize(Context ctx) {
        if(downloadRelease != null || ctx == null) return;
        Context context = ctx.getApplicationContext();
        long start = System.currentTimeMillis();
        try {
            if (!Python.isStarted()) {
                // Python is started once per process, and later calls reuse the running instance.
                Python.start(new AndroidPlatform(context));
            }
            PyObject module = Python.getInstance().getModule("urlparser");

            File dir = context.getFilesDir();
            File out = new File(dir, "yt-dlp");
            File versionFile = new File(dir, "yt-dlp.version");
            File incompatibleFile = new File(dir, "yt-dlp.incompatible");

            // A version file counts only when the binary itself exists.
            String cachedVersion = out.exists() ? readFileTrimmed(versionFile) : null;
            String incompatibleVersion = readFileTrimmed(incompatibleFile);

            SharedPreferences prefs = context.getSharedPreferences("yt_dlp", Context.MODE_PRIVATE);
            long lastCheck = prefs.getLong("last_release_check", 0);
            // A missing cached version also counts as stale, so a first run always asks for the
            // latest release.
            boolean stale = cachedVersion == null || (System.currentTimeMillis() - lastCheck) > 12 * 60 * 60 * 1000; // 12 hours in millisecond, do release check

            // Fetch only if stale
            String latestVersion = stale ? fetchLatestRelease() : null;

            log("initLib cached=" + cachedVersion + " latest=" + latestVersion +" incompatible=" + incompatibleVersion);

            //the ordering has the highest priority first
            List<String> canUse = new ArrayList<>();
            // Candidates in priority order. Nulls, duplicates and the version recorded as
            // incompatible are dropped, but the fallback is kept even if recorded. With latest X
            // marked incompatible and cached Y, the list is Y, then the fallback.
            for (String v: new String[]{latestVersion, cachedVersion, "2026.10.26"}) {
                if (v == null) continue;
                if (v.equals(incompatibleVersion) && !v.equals("2026.10.26")) continue;
                if (!canUse.contains(v)) {
                    canUse.add(v);
                }
            }
            File previous = new File(dir, "yt-dlp.previous");

            for (String version : canUse) {
                String putBack = null; // the version to restore if loading fails

                // Download/overwrite only if this version isn't already on disk
                if (!version.equals(cachedVersion) || !out.exists()) {

                    // putBack is set only when an existing binary is about to be replaced; an
                    // already-present cached version leaves it null.
                    putBack = out.exists() ? cachedVersion : null;

                    try {
                        download(version, out, versionFile);
                    } catch (IOException e) {
                        log("download " + version + " failed: " + e);
                        continue; // fall back to a lower priority version
                    }
                }
                // Reset the check timer once the latest release is on disk or is known to be incompatible
                if(latestVersion != null && (version.equals(latestVersion) || latestVersion.equals(incompatibleVersion))){
                    // Writing the timestamp here keeps the release check from running again for 12
                    // hours.
                    prefs.edit().putLong("last_release_check", System.currentTimeMillis()).apply();
                }

                // Try to load what we have (cached OR just downloaded).
                PyObject ex = module.callAttr("load_yt_dlp", out.getAbsolutePath());

                if (ex == null) { //ex is null unless something failed
                    // Once a version loads, the kept previous copy is no longer needed, and a
                    // version that loads clears its own incompatible mark.
                    previous.delete();
                    if (version.equals(incompatibleVersion)) incompatibleFile.delete();
                    // read_mix and parse_url are read from the module only after load_yt_dlp
                    // reported no failure.
                    readMixFunction = module.get("read_mix");
                    downloadRelease = module.get("parse_url");
                    loadedVersion = version;
                    log("initLib loaded " + loadedVersion + " in " + (System.currentTimeMillis() - start) + " ms");
                    return;
                }

                //exception != null == loading failed
                log("load " + version + " failed: " + ex);
                String msg = ex.toString();
                //2026.10.26 is the fallback version and is never marked incompatible
                //mark others incompatible only on import, exit or syntax errors
                if (!version.equals("2026.10.26")  && (msg.startsWith("ImportError") || msg.startsWith("ModuleNotFoundError") || msg.startsWith("SystemExit") || msg.startsWith("SyntaxError"))) {
                    writeFile(incompatibleFile, version);
                }

                //if downloaded version loading failed put back the cached one, redownload later
                out.delete();
                versionFile.delete();
                // Restoring needs the previous copy that download left behind. If the next
                // candidate equals putBack, it then loads without a download. Otherwise
                // cachedVersion becomes null, so every later candidate is downloaded.
                if (putBack != null && previous.exists() && previous.renameTo(out)) {
                    writeFile(versionFile, putBack);
                    log("put back " + putBack);
                    cachedVersion = putBack;
                } else {
                    cachedVersion = null;
                }
            }

        } catch (Throwable t) {
            // Any failure, including errors while starting Python, is only logged, and the fields
            // stay null so initialize can run again.
            log("initLib exception: " + t);
        }
    }

}
