/*
 * Captures the TLS version, the cipher suite, and the peer and local certificate lists of a
 * connection. Instances compare and hash by all four fields. fromSslSession reads these from an
 * SSLSession and converts the standard names through OkHttp's forJavaName lookups. When
 * certificates are absent, it falls back to empty lists.
 */
package unnamed;

import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import okhttp3.CipherSuite;
import okhttp3.TlsVersion;
import okhttp3.internal.Util;

/**
 * Any transport layer security for the connection along with the identification of the peer.
 **/
public final class TlsSessionInfo {
   public final TlsVersion tlsVersion;
   public final List peerCertificates;
   public final CipherSuite cipherSuite;
   public final List localCertificates;

   public TlsSessionInfo(TlsVersion tlsVersion, CipherSuite cipherSuite, List peerCertificates, List localCertificates) {
      this.tlsVersion = tlsVersion;
      this.cipherSuite = cipherSuite;
      this.peerCertificates = peerCertificates;
      this.localCertificates = localCertificates;
   }

    public static TlsSessionInfo fromSslSession(SSLSession sSLSession) {
      String cipherSuiteName = sSLSession.getCipherSuite();
      if (cipherSuiteName == null) {
          // A null cipher suite or protocol is an IllegalStateException.
          throw new IllegalStateException("cipherSuite == null");
      }

      CipherSuite cipherSuite = CipherSuite.forJavaName(cipherSuiteName);
      String protocol = sSLSession.getProtocol();
      if (protocol == null) {
          throw new IllegalStateException("tlsVersion == null");
      }

      TlsVersion tlsVersion = TlsVersion.forJavaName(protocol);
      Certificate[] certificates;

      // An unverified peer throws SSLPeerUnverifiedException, which is caught and treated as
      // having no certificates. The result then carries an empty peer list instead of failing.
      try {
         certificates = sSLSession.getPeerCertificates();
      } catch (SSLPeerUnverifiedException e) {
         certificates = null;
      }

      List peerCertificates;
      if (certificates != null) {
         peerCertificates = Util.immutableListOf(certificates);
      } else {
         peerCertificates = Collections.emptyList();
      }

      // getLocalCertificates returns null when no local certificates were sent, and that also
      // becomes an empty list.
      certificates = sSLSession.getLocalCertificates();
      List localCertificates;
      if (certificates != null) {
         localCertificates = Util.immutableListOf(certificates);
      } else {
         localCertificates = Collections.emptyList();
      }

      return new TlsSessionInfo(tlsVersion, cipherSuite, peerCertificates, localCertificates);
   }

   @Override
   public final boolean equals(Object other) {
      if (other instanceof TlsSessionInfo) {
         TlsSessionInfo that = (TlsSessionInfo)other;
         // cipherSuite is compared by reference while the other fields use equals. Certificate
         // lists match only with equal certificates in the same order.
         if (tlsVersion.equals(that.tlsVersion) && cipherSuite == that.cipherSuite && peerCertificates.equals(that.peerCertificates) && localCertificates.equals(that.localCertificates)) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final int hashCode() {
      // Combines the four hashes with multiplier 31, seeded with 17 * 31 = 527. Example: hashes v,
      // c, p and l give 31*(31*(31*(v+527)+c)+p)+l.
      return 31 * (31 * (31 * (tlsVersion.hashCode() + 527) + cipherSuite.hashCode()) + peerCertificates.hashCode()) + localCertificates.hashCode();
   }
}
