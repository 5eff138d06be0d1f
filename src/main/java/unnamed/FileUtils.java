package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers of the AppGlobals version (YtDlpHelper's download and version file).
 */
public final class FileUtils {
    /** Writes everything the stream gives to the file, replacing what the file held. */
    public static void copyToFile(File file, InputStream in) throws IOException {
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The file's text, read as UTF-8. */
    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A stream that writes the file from its start. */
    public static OutputStream newOutputStream(File file) throws IOException {
        return new FileOutputStream(file);
    }
}
