/*
 * Turns a JSON array of format objects into a map from quality keys to stream URLs. An object is
 * kept only if its format_id is one of the listed ids and it has a non-null url; the id then picks
 * the key, for example "137" gives p1080 and "140" gives audio. When two objects share an id, the
 * later URL overwrites the earlier one.
 */
package frontier.sonostube.YouTube;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeExtractor {

    // Format ids that are mapped to a quality key below
    private static final Set<String> mediaIDs = new HashSet<>(
            Arrays.asList("137", "136", "135", "134", "133", "160", "18", "36", "22", "17", "140"));

    public static Map<String, String> extract(JSONArray formats) {
        Map<String, String> mediaUrls = new HashMap<>();

        try {
            for (int i = 0; i < formats.length(); i++) {
                JSONObject format = formats.getJSONObject(i);

                // Checking has() and isNull() first skips objects without a usable format_id
                // instead of letting getString throw and discard the whole result.
                if (!format.has("format_id") || format.isNull("format_id") ||
                        !mediaIDs.contains(format.getString("format_id"))) {
                    continue;
                }

                if (!format.has("url") || format.isNull("url")) {
                    continue;
                }

                switch (format.getString("format_id")) {
                    case "137":
                        mediaUrls.put("p1080", format.getString("url"));
                        break;

                    case "136":
                        mediaUrls.put("p720", format.getString("url"));
                        break;

                    case "135":
                        mediaUrls.put("p480", format.getString("url"));
                        break;

                    case "134":
                        mediaUrls.put("p360", format.getString("url"));
                        break;

                    case "133":
                        mediaUrls.put("p240", format.getString("url"));
                        break;

                    case "160":
                        mediaUrls.put("p144", format.getString("url"));
                        break;

                    case "22":
                        mediaUrls.put("b720", format.getString("url"));
                        break;

                    case "18":
                        mediaUrls.put("b360", format.getString("url"));
                        break;

                    case "36":
                        mediaUrls.put("b180", format.getString("url"));
                        break;

                    case "17":
                        mediaUrls.put("b144", format.getString("url"));
                        break;

                    case "140":
                        mediaUrls.put("audio", format.getString("url"));
                        break;
                }
            }

            // An empty array, or one with no matching formats, gives an empty map rather than
            // null.
            return mediaUrls;
        } catch (JSONException jse) {
            jse.printStackTrace();
        }

        // Reached only after a JSONException, so callers get null instead of the partly filled map
        // and must tell null apart from an empty map.
        return null;
    }
}
