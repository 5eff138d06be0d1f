/*
 * Holds an HTTP client's settings: connection pool, protocols, authenticators, proxy and socket
 * factories, redirect and retry flags, and three timeouts. One constructor copies every setting
 * from a DownloadTask, the other fills in fixed defaults taken mostly from DownloadTask's and
 * other types' shared constants. The two interceptor lists are the only state built fresh for each
 * instance; all other reference fields point at the objects they were given. Fields without final
 * (certificate cleaner, SSL socket factory, cache, timeouts) can be changed after construction.
 */
package unnamed;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public final class HttpClient {
    public CertificateCleaner certificateCleaner;
    public final ConnectionPool connectionPool;
    public final List connectionSpecs;
    public final ByteCodec cookieJar;
    public final BackAction dns;
    public final ActionModeCallback dispatcher;
    public final boolean followRedirects;
    public final boolean followSslRedirects;
    public final CertificatePinner certificatePinner;
    public final Authenticator authenticator;
    public final Authenticator networkAuthenticator;
    public final Authenticator proxyAuthenticator;
    public final ProxySelector proxySelector;
    public final boolean retryOnConnectionFailure;
    public final SocketFactory socketFactory;
    public SSLSocketFactory sslSocketFactory;
    public final HostnameVerifier hostnameVerifier;
    public final List protocols;
    public Cache cache;
    /**
     * Each client owns its own list objects, so adding an interceptor to one client's list does
     * not alter the source's list or another client's list.
     */
    public final ArrayList interceptors = new ArrayList<>();
    public final ArrayList networkInterceptors = new ArrayList<>();
    public int connectTimeout;
    public int readTimeout;
    public int writeTimeout;

    /**
     * Copies each setting from the source; the interceptor lists get the source's current
     * elements, while every other field shares the source's object.
     */
    public HttpClient(DownloadTask source) {
        this.dispatcher = source.dispatcher;
        this.protocols = source.protocols;
        this.connectionSpecs = source.connectionSpecs;
        this.interceptors.addAll(source.interceptors);
        this.networkInterceptors.addAll(source.networkInterceptors);
        this.proxyAuthenticator = source.proxyAuthenticator;
        this.proxySelector = source.proxySelector;
        this.cookieJar = source.cookieJar;
        this.cache = source.cache;
        this.socketFactory = source.socketFactory;
        this.sslSocketFactory = source.sslSocketFactory;
        this.certificateCleaner = source.certificateCleaner;
        this.hostnameVerifier = source.hostnameVerifier;
        this.certificatePinner = source.certificatePinner;
        this.authenticator = source.authenticator;
        this.networkAuthenticator = source.networkAuthenticator;
        this.connectionPool = source.connectionPool;
        this.dns = source.dns;
        this.followRedirects = source.followRedirects;
        this.followSslRedirects = source.followSslRedirects;
        this.retryOnConnectionFailure = source.retryOnConnectionFailure;
        this.connectTimeout = source.connectTimeout;
        this.readTimeout = source.readTimeout;
        this.writeTimeout = source.writeTimeout;
    }

    /**
     * Builds a client from defaults; certificateCleaner, sslSocketFactory and cache are not
     * assigned here, so they stay null until set directly.
     */
    public HttpClient() {
        this.dispatcher = new ActionModeCallback((byte) 25);
        this.protocols = DownloadTask.defaultProtocols;
        this.connectionSpecs = DownloadTask.defaultConnectionSpecs;
        this.proxyAuthenticator = new Authenticator((byte) 23);
        this.proxySelector = ProxySelector.getDefault();
        this.cookieJar = ByteCodec.DEFAULT;
        this.socketFactory = SocketFactory.getDefault();
        this.hostnameVerifier = CertificateHostnameVerifier.INSTANCE;
        this.certificatePinner = CertificatePinner.DEFAULT;
        this.authenticator = Authenticator.DEFAULT;
        // Both fields hold the same Authenticator instance, so requests and network-level
        // challenges are answered by one object.
        this.networkAuthenticator = this.authenticator;
        this.connectionPool = new ConnectionPool();
        this.dns = BackAction.DEFAULT;
        this.followRedirects = true;
        this.followSslRedirects = true;
        this.retryOnConnectionFailure = true;
        // All three timeouts start at 10000 and stay writable after construction.
        this.connectTimeout = 10000;
        this.readTimeout = 10000;
        this.writeTimeout = 10000;
    }
}
