package standin;

/**
 * Stand-in plumbing, not app code: points the app's outside hosts at stand-in servers on this machine.
 * The system property {@code standin.hosts} lists {@code PREFIX=REPLACEMENT} pairs, comma-separated; the
 * longest prefix that a URL starts with is replaced. No property or no match leaves the URL as it is.
 */
public final class HostMap {
    private HostMap() {
    }

    public static String map(String url) {
        String hosts = System.getProperty("standin.hosts");
        if (hosts == null || url == null) return url;
        String prefix = null, replacement = null;
        for (String pair : hosts.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String p = pair.substring(0, eq).trim();
            if (url.startsWith(p) && (prefix == null || p.length() > prefix.length())) {
                prefix = p;
                replacement = pair.substring(eq + 1).trim();
            }
        }
        return prefix == null ? url : replacement + url.substring(prefix.length());
    }
}
