package unnamed;

import java.util.regex.Pattern;

/**
 * Shared helpers of the TLS library copies.
 */
public final class CertificateUtils {
    /** Matches a host that is an IP address literal (IPv6 with colons, or dotted IPv4). */
    public static final Pattern g = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");
}
