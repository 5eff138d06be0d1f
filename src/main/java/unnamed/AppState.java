package unnamed;

import com.dropbox.core.DbxRequestConfig;

/**
 * Start-up values that only the AppGlobals-version screens read; the shared ones live in Utils.
 */
public final class AppState {
    // Whether "My Sonos" has been shown already
    public static boolean isRecording;
    // Skip sponsored segments
    public static boolean showHints;
    // The Dropbox client settings
    public static DbxRequestConfig adapter;
}
