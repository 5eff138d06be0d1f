package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class TrialInfoParser {

    public final ContextInfoProvider callback;

    public TrialInfoParser(ContextInfoProvider callback) {
        this.callback = callback;
    }

    /**
     * The callback receives null when the entry is absent or its data is null or empty; otherwise
     * it always receives a range.
     */
    public final void parseTrial(final Object response) {
        final var result = (DataEntry) Collections.unmodifiableMap(((ResponseHolder) response).entries)
                .get("frontier.sonostube.trial");
        TimeRange value = null;
        if (result != null) {
            var bytes = result.data;
            if (bytes != null && bytes.length != 0) {
                try {
                    var str =
                            new String(result.data, StandardCharsets.UTF_8);
                    var components = str.split(",");
                    var start = Long.parseLong(components[0].trim());
                    // Text is "start" or "start,end". "100" gives (100,100), and "100,50" gives
                    // (100,100) because end is raised to start.
                    var end = components.length > 1 ? Long.parseLong(components[1].trim()) : start;
                    // Start must be positive. Zero, negative or unparsable text falls back to
                    // (1,1) below.
                    if (start > 0) {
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
        this.callback.updateTimeRange(value);
    }
}
