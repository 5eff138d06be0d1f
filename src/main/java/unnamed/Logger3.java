package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The app's debug log. Each line is queued on one writer thread and written by LoggerTask
 * to current.txt in logDir, dated, with URLs shortened and the patterns below masked; the file rolls
 * over to previous.txt at 512 KiB. Lines logged before logDir is set are dropped.
 */
public final class Logger3 {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    // group 1: scheme and host, group 2: the rest of the address
    public static final Pattern urlPattern = Pattern.compile("(https?://[^/\\s]+)(/\\S*)");
    // pairs of a pattern and what its matches become
    public static final String[][] replacements = {
            {"AIza[0-9A-Za-z_-]{35}", "<key>"},
            {"(?i)(bearer|token|key)([=: ]+)[0-9A-Za-z._-]{16,}", "$1$2<hidden>"}};
    public static final Pattern[] patterns = new Pattern[replacements.length];
    public static File logDir;
    public static FileOutputStream stream;
    public static long bytesWritten;

    static {
        for (int i = 0; i < replacements.length; i++) {
            patterns[i] = Pattern.compile(replacements[i][0]);
        }
    }

    public static void log(String message) {
        executor.execute(new LoggerTask((byte) 0, System.currentTimeMillis(), message));
    }

    public static void d(String message) {
        log(message);
    }

    public static void debug(String message) {
        log(message);
    }

    // Opens current.txt in logDir for appending; runs on the writer thread.
    public static void openLog() {
        if (logDir == null || (!logDir.isDirectory() && !logDir.mkdirs())) {
            return;
        }
        File current = new File(logDir, "current.txt");
        try {
            stream = new FileOutputStream(current, true);
            bytesWritten = current.length();
        } catch (IOException e) {
            stream = null;
        }
    }

    // Control characters other than tabs become spaces, so each entry stays on its line.
    public static String sanitize(String line) {
        StringBuilder sb = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            sb.append(c != '\t' && Character.isISOControl(c) ? ' ' : c);
        }
        return sb.toString();
    }
}
