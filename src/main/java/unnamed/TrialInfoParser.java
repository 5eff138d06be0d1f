/*
 * Looks up the trial entry in a Block Store response, decodes its bytes as UTF-8 text of the form
 * "start" or "start,end", and passes the resulting TimeRange, or null, to
 * SupportHelper.updateTimeRange.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;

import java.nio.charset.StandardCharsets;

/**
 * Reads the trial record that Block Store gave back and hands it to SupportHelper.updateTimeRange.
 */
public final class TrialInfoParser {

    public final Context context;

    public TrialInfoParser(Context context) {
        this.context = context;
    }

    public final void parseTrial(final RetrieveBytesResponse response) {
        final var result = response.getBlockstoreDataMap().get("frontier.sonostube.trial");
        TimeRange value = null;
        if (result != null) {
            var bytes = result.getBytes();
            if (bytes != null && bytes.length != 0) {
                try {
                    var str =
                            new String(bytes, StandardCharsets.UTF_8);
                    var components = str.split(",");
                    var start = Long.parseLong(components[0].trim());
                    // With a single field, end equals start; for example "100" gives start 100 and
                    // end 100.
                    var end = components.length > 1 ? Long.parseLong(components[1].trim()) : start;
                    if (start > 0) {
                        // The end is raised to at least start, so "100,50" gives the range 100 to
                        // 100.
                        value = new TimeRange(start, Math.max(end, start));
                    }
                } catch (RuntimeException exc) {
                }
                // Malformed or non-positive values fall back to a minimal range.
                if (value == null) {
                    value = new TimeRange(1L, 1L);
                }
            }
        }
        // value stays null when the key is missing or the bytes are null or empty, and that null
        // is passed on as is.
        SupportHelper.updateTimeRange(this.context, value);
    }
}
