/*
 * Formats one queued debug-log entry and appends it to the file Logger3 keeps open, rolling the
 * file over when it would grow past 512 KiB. It runs on Logger3's single writer thread, one entry
 * at a time, and reads and updates Logger3.stream and bytesWritten there. The payload is read as a
 * String whatever the kind. Each line is dated, has its URLs shortened, is masked and sanitized,
 * and the whole entry is then written in one call.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes one entry of the debug log (kind 0: the payload is its text) on Logger3's writer thread.
 */
public final class LoggerTask implements Runnable {
    public final byte kind;
    public final Object payload;
    /**
     * The wall-clock time in ms when Logger3.log was called, not when the entry is written, so a
     * line that waited in the queue keeps its own time.
     */
    public final long timestamp;

    public LoggerTask(byte kind, long timestamp, Object payload) {
        this.kind = kind;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        long ts = this.timestamp;
        Object payload = this.payload;
        String text = (String) payload;
        // With no open stream (logDir not set yet, or opening failed), the entry is dropped before
        // any formatting.
        if (Logger3.stream != null) {
            // Every line of one entry gets the same prefix: the call time in dateFormat, then a
            // space.
            String prefix = Logger3.dateFormat.format(new Date(ts)) + " ";
            StringBuilder sb = new StringBuilder();
            // The limit of -1 keeps trailing empty strings, so "a\n" gives two lines and the
            // second is written as a bare prefix.
            String[] lines = text.split("\n", -1);
            int lineCount = lines.length;
            int lineIndex = 0;
            while (true) {
                // Stays null until the first URL match, so a line without URLs is kept as it is.
                StringBuilder rebuilt = null;
                if (lineIndex >= lineCount) {
                    break;
                }
                String line = lines[lineIndex];
                sb.append(prefix);
                Matcher matcher = Logger3.urlPattern.matcher(line);
                int copied = 0;
                // Each URL keeps its scheme and host from group 1; only the path in group 2 is
                // shortened.
                while (matcher.find()) {
                    String path = matcher.group(2);
                    int pos = 0;
                    int trunc;
                    // Cuts the path at its first '?' or '#', e.g. "/watch?v=abc" becomes "/watch".
                    while (true) {
                        if (pos >= path.length()) {
                            trunc = 0;
                            break;
                        }
                        // cut the query string or fragment
                        if (path.charAt(pos) == '?' || path.charAt(pos) == '#') {
                            path = path.substring(0, pos);
                            trunc = 1;
                            break;
                        }
                        pos++;
                    }
                    // After the cut, at most 60 characters of the path remain.
                    if (path.length() > 60) {
                        path = path.substring(0, 60);
                        trunc = 1;
                    }
                    if (rebuilt == null) {
                        rebuilt = new StringBuilder();
                    }
                    // Copies the text between the previous match and this one, then the shortened
                    // URL; copied marks the end of the last match.
                    rebuilt.append(line, copied, matcher.start());
                    rebuilt.append(matcher.group(1));
                    rebuilt.append(path);
                    rebuilt.append(trunc != 0 ? "" : "");
                    copied = matcher.end();
                }
                if (rebuilt != null) {
                    line = rebuilt.append(line, copied, line.length()).toString();
                }
                // Masking runs on the shortened line, so a value that sat in a removed query
                // string is already gone; each pattern is replaced by its partner text in
                // Logger3.replacements.
                int patternIndex = 0;
                while (true) {
                    Pattern[] patterns = Logger3.patterns;
                    if (patternIndex >= patterns.length) {
                        break;
                    }
                    line = patterns[patternIndex].matcher(line).replaceAll(Logger3.replacements[patternIndex][1]);
                    patternIndex++;
                }
                // Any control character left, such as a carriage return, becomes a space, so the
                // entry keeps one line per split part.
                sb.append(Logger3.sanitize(line));
                sb.append('\n');
                lineIndex++;
            }
            byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
            // roll the log over once it would exceed 512 KiB
            if (Logger3.bytesWritten + bytes.length > 524288L) {
                // E.g. 524000 bytes written plus a 400-byte entry exceeds 524288: the stream is
                // closed, previous.txt is replaced by current.txt, and openLog reopens current.txt
                // and resets bytesWritten from its length.
                File current = new File(Logger3.logDir, "current.txt");
                File previous = new File(Logger3.logDir, "previous.txt");
                try {
                    FileOutputStream out = Logger3.stream;
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                }
                // openLog leaves stream untouched when the directory is missing and can't be made,
                // so clearing it here keeps the closed stream from being used again.
                Logger3.stream = null;
                previous.delete();
                current.renameTo(previous);
                Logger3.openLog();
            }
            try {
                FileOutputStream out = Logger3.stream;
                if (out != null) {
                    // bytesWritten grows only after a successful write; a failed write is ignored
                    // and the entry is lost.
                    out.write(bytes);
                    Logger3.bytesWritten += (long) bytes.length;
                }
                return;
            } catch (IOException e) {
                return;
            }
        }
        return;
    }
}
