package standin;

/*
 * Stand-in (not the real service): the video catalogue that WebStandIn answers from, loaded from
 * catalogue.txt. It holds channels, videos, playlists and the GeoIP address table, and does the
 * matching, ordering and relating that the video host's search does.
 */

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalogue {

    static final class Channel {
        String id, title, username, handle, description;
        long subscribers;
        Instant published;
    }

    static final class Video {
        String id, channelId, title, categoryId, definition, live, description;
        int seconds;
        long views, likes;
        Instant published;
        List<String> blocked, topics;
    }

    static final class Playlist {
        String id, channelId, title, description;
        Instant published;
        List<String> videoIds;
    }

    final Map<String, Channel> channels = new LinkedHashMap<>();
    final Map<String, Video> videos = new LinkedHashMap<>();
    final Map<String, Playlist> playlists = new LinkedHashMap<>();
    private final List<String[]> geo = new ArrayList<>();

    Catalogue(Path file) throws IOException {
        Instant now = Instant.now();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "channel": {
                    Channel c = new Channel();
                    c.id = f[1]; c.title = f[2]; c.username = f[3]; c.handle = f[4];
                    c.subscribers = Long.parseLong(f[5]); c.published = daysBefore(now, f[6]); c.description = f[7];
                    channels.put(c.id, c);
                    break;
                }
                case "video": {
                    Video v = new Video();
                    v.id = f[1]; v.channelId = f[2]; v.title = f[3]; v.categoryId = f[4];
                    v.seconds = Integer.parseInt(f[5]); v.views = Long.parseLong(f[6]); v.likes = Long.parseLong(f[7]);
                    v.published = daysBefore(now, f[8]); v.definition = f[9]; v.blocked = list(f[10]);
                    v.live = f[11]; v.topics = list(f[12]); v.description = f[13];
                    videos.put(v.id, v);
                    break;
                }
                case "playlist": {
                    Playlist p = new Playlist();
                    p.id = f[1]; p.channelId = f[2]; p.title = f[3]; p.published = daysBefore(now, f[4]);
                    p.videoIds = list(f[5]); p.description = f[6];
                    playlists.put(p.id, p);
                    break;
                }
                case "geo":
                    geo.add(new String[] {f[1], f[2]});
                    break;
                default:
                    throw new IOException("unknown record: " + line);
            }
        }
    }

    private static Instant daysBefore(Instant now, String days) {
        // Whole seconds, as the host's timestamps have no fraction.
        return now.minusSeconds(Long.parseLong(days) * 86400 + 3600).truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
    }

    private static List<String> list(String s) {
        return s.isEmpty() ? List.of() : Arrays.asList(s.split(","));
    }

    Channel channel(String id) {
        Channel c = channels.get(id);
        return c != null ? c : new Channel();
    }

    boolean isBlocked(Video v, String region) {
        return region != null && v.blocked.stream().anyMatch(region::equalsIgnoreCase);
    }

    /** The uploads of a channel, newest first. */
    List<Video> uploads(String channelId) {
        List<Video> out = new ArrayList<>();
        for (Video v : videos.values())
            if (v.channelId.equals(channelId))
                out.add(v);
        out.sort(Comparator.comparing((Video v) -> v.published).reversed());
        return out;
    }

    long channelViews(String channelId) {
        return uploads(channelId).stream().mapToLong(v -> v.views).sum();
    }

    /**
     * Videos related to one video, best first: a shared channel weighs two, each shared topic one;
     * ties go to the more viewed. Unrelated videos and the video itself are left out.
     */
    List<Video> related(String videoId) {
        Video base = videos.get(videoId);
        List<Video> out = new ArrayList<>();
        if (base == null)
            return out;
        Map<Video, Integer> score = new LinkedHashMap<>();
        for (Video v : videos.values()) {
            if (v == base)
                continue;
            int s = v.channelId.equals(base.channelId) ? 2 : 0;
            for (String t : v.topics)
                if (base.topics.contains(t))
                    s++;
            if (s > 0) {
                score.put(v, s);
                out.add(v);
            }
        }
        out.sort(Comparator.comparing((Video v) -> score.get(v)).thenComparing(v -> v.views).reversed());
        return out;
    }

    /** The query words that the text of an item must all hold, lower case, without punctuation. */
    static List<String> words(String q) {
        List<String> out = new ArrayList<>();
        for (String w : q.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+"))
            if (!w.isEmpty())
                out.add(w);
        return out;
    }

    /**
     * How well a text answers the query: 0 when a word is missing, else the number of word hits,
     * where hits in the title count three times.
     */
    static int relevance(List<String> words, String title, String rest) {
        String t = " " + String.join(" ", words(title)) + " ";
        String r = " " + String.join(" ", words(rest)) + " ";
        int score = 0;
        for (String w : words) {
            int hits = 3 * count(t, w) + count(r, w);
            if (hits == 0)
                return 0;
            score += hits;
        }
        return words.isEmpty() ? 1 : score;
    }

    private static int count(String text, String word) {
        int n = 0;
        for (int i = text.indexOf(" " + word); i >= 0; i = text.indexOf(" " + word, i + 1))
            n++;
        return n;
    }

    /** The country of an IPv4 address from the address table, or null. */
    String country(String ip) {
        long addr = ipv4(ip);
        if (addr < 0)
            return null;
        for (String[] g : geo) {
            String[] net = g[0].split("/");
            int bits = Integer.parseInt(net[1]);
            long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            if ((addr & mask) == (ipv4(net[0]) & mask))
                return g[1];
        }
        return null;
    }

    static long ipv4(String ip) {
        String[] p = ip.split("\\.");
        if (p.length != 4)
            return -1;
        long a = 0;
        for (String s : p) {
            if (!s.matches("\\d{1,3}") || Integer.parseInt(s) > 255)
                return -1;
            a = a * 256 + Integer.parseInt(s);
        }
        return a;
    }
}
