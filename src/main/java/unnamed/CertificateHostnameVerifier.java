/*
 * Checks that a TLS peer's certificate covers the host being connected to, looking only at its
 * subject alternative names. verify takes the first peer certificate and hands it to matchesName.
 * matchesName uses getSubjectAltNames to pick either the IP entries or the DNS entries and
 * compares them with the host. getAllSubjectNames collects both kinds of entries with the same
 * helper. The class keeps no state, so the shared INSTANCE can serve any number of connections.
 */
package unnamed;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class CertificateHostnameVerifier implements HostnameVerifier {
    public static final CertificateHostnameVerifier INSTANCE = new CertificateHostnameVerifier();

    /**
     * Returns the IP entries first, then the DNS entries, in a list sized for both up front.
     */
    public static ArrayList getAllSubjectNames(X509Certificate certificate) {
        // Type 7 holds IP addresses, type 2 DNS names.
        List ipAddresses = getSubjectAltNames(certificate, 7);
        List dnsNames = getSubjectAltNames(certificate, 2);
        ArrayList names = new ArrayList(ipAddresses.size() + dnsNames.size());
        names.addAll(ipAddresses);
        names.addAll(dnsNames);
        return names;
    }

    /**
     * Each entry from the certificate is a list whose first item is the type number and second the
     * value. Entries shorter than two items, of another type or with a null value are dropped. A
     * certificate with no names, or one that fails to parse, gives the immutable empty list, so
     * callers must not add to the result.
     */
    public static List getSubjectAltNames(X509Certificate certificate, int altType) {
        ArrayList arrayList = new ArrayList();
        try {
            Collection subjectAlternativeNames = certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames == null) {
                return Collections.EMPTY_LIST;
            }
            Iterator it = subjectAlternativeNames.iterator();
            while (it.hasNext()) {
                List list = (List) it.next();
                if (list != null && list.size() >= 2) {
                    Integer num = (Integer) list.get(0);
                    if (num != null && num.intValue() == altType) {
                        String str = (String) list.get(1);
                        if (str != null) {
                            arrayList.add(str);
                        }
                    }
                }
            }
            return arrayList;
        } catch (CertificateParsingException unused) {
            return Collections.EMPTY_LIST;
        }
    }

    public static boolean matchesName(String host, X509Certificate certificate) {
        // A host matching CertificateUtils.g is compared only with type 7 entries, ignoring case,
        // and never falls through to the DNS rules below.
        if (CertificateUtils.g.matcher(host).matches()) {
            List ipAddresses = getSubjectAltNames(certificate, 7);
            int size = ipAddresses.size();
            for (int i = 0; i < size; i++) {
                if (host.equalsIgnoreCase((String) ipAddresses.get(i))) {
                    return true;
                }
            }
            return false;
        }
        String hostName = host.toLowerCase(Locale.US);
        for (Object altName : getSubjectAltNames(certificate, 2)) {
            String pattern = (String) altName;
            if (hostName != null && hostName.length() != 0 && !hostName.startsWith(".") && !hostName.endsWith("..") && pattern != null && pattern.length() != 0 && !pattern.startsWith(".") && !pattern.endsWith("..")) {
                // Both sides get a trailing dot so that "a.b" and "a.b." compare equal.
                String absoluteHost = hostName.endsWith(".") ? hostName : hostName.concat(".");
                String absolutePattern = pattern.endsWith(".") ? pattern : pattern.concat(".");
                String lowerPattern = absolutePattern.toLowerCase(Locale.US);
                if (!lowerPattern.contains("*")) {
                    if (absoluteHost.equals(lowerPattern)) {
                        return true;
                    }
                }
                // A wildcard only stands for the single leftmost label.
                if (lowerPattern.startsWith("*.") && lowerPattern.indexOf(42, 1) == -1 && absoluteHost.length() >= lowerPattern.length() && !"*.".equals(lowerPattern)) {
                    String suffix = lowerPattern.substring(1);
                    if (absoluteHost.endsWith(suffix)) {
                        int length = absoluteHost.length() - suffix.length();
                        // The part of the host before the suffix must hold no dot. With pattern
                        // "*.b.c.", host "a.b.c." leaves "a" and matches, while "x.a.b.c." leaves
                        // "x.a" and fails.
                        if (length <= 0 || absoluteHost.lastIndexOf(46, length - 1) == -1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override // javax.net.ssl.HostnameVerifier
    public final boolean verify(String host, SSLSession session) {
        try {
            // The first peer certificate is the peer's own. An unverified peer throws an
            // SSLException subclass and is rejected.
            return matchesName(host, (X509Certificate) session.getPeerCertificates()[0]);
        } catch (SSLException unused) {
            return false;
        }
    }
}
