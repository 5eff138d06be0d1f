package standin;

/*
 * Stand-ins (not the real hosts): starts, on this machine, the web stand-in (WebStandIn: the
 * video API, feeds, suggestions, app configuration, stream parser, media files, GeoIP, Dropbox's
 * sign-in page and files) and the speaker stand-in (Speaker: two Sonos rooms and their SSDP
 * answers), and points the app at them:
 *   - system property `standin.hosts`: the URL-prefix map that the app's HTTP client applies
 *     (PREFIX=REPLACEMENT pairs, comma-separated; see HostMap);
 *   - system property `standin.ssdp`: host:port where the SSDP search is answered by unicast;
 *   - plain-HTTP requests that bypass the client (java.net.URL) to a mapped host go through a
 *     small HTTP proxy here, which maps them the same way; HTTPS requests that bypass it (the
 *     store page, thumbnails) go to the same proxy, which refuses the tunnel, so no test leaves
 *     this machine;
 *   - https URLs that the map covers are mapped for the whole JVM by a URL stream handler (set
 *     once; it reads `standin.hosts` at each connection): the Dropbox SDK's own HTTP client opens
 *     its connections itself, with no proxy;
 *   - the Sonos address and port are the app's own saved-address settings (or the address typed
 *     on the discovery page); `sonosHost`/`sonosPort` give them.
 * Ports: start(true) takes free ones (tests), the rooms' too unless standin.sonos.port is set
 * (the start's start.nosearch); start(false) takes the properties
 * standin.http.port (8123), standin.sonos.port (1400; the second room one above) and
 * standin.ssdp.port (1900). standin.dir names the folder of catalogue.txt and app_config.json
 * (default stubs/standin). The media files are made in the background at the first start, with
 * Debian's ffmpeg.
 */

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class StandIns implements Closeable {

    public final String hosts, webBase, sonosHost, ssdp;
    public final int sonosPort, sonosPort2, ssdpPort;
    private final WebStandIn web;
    private final Speaker speaker;
    private final ProxySelector previous;
    private final ServerSocket proxy;
    private static CompletableFuture<Path> media;
    /** A URL made with the JVM's own https handler before the stand-ins' one was set; URLs made on it keep that handler. */
    private static URL https;

    private StandIns(boolean freePorts) throws IOException {
        String host = System.getProperty("standin.host", "127.0.0.1");
        int sonos = Integer.getInteger("standin.sonos.port", freePorts ? 0 : 1400);
        web = new WebStandIn(host, freePorts ? 0 : Integer.getInteger("standin.http.port", 8123),
                Paths.get(System.getProperty("standin.dir", "stubs/standin")), media());
        speaker = new Speaker(host, new int[] {sonos, sonos == 0 ? 0 : sonos + 1}, freePorts ? 0 : Integer.getInteger("standin.ssdp.port", 1900));
        webBase = web.base;
        sonosHost = host;
        sonosPort = speaker.port(0);
        sonosPort2 = speaker.port(1);
        ssdpPort = speaker.ssdpPort();
        ssdp = host + ":" + ssdpPort;
        List<String> pairs = new ArrayList<>();
        for (String[] p : web.pairs)
            pairs.add(p[0] + "=" + p[1]);
        hosts = String.join(",", pairs);
        System.setProperty("standin.hosts", hosts);
        System.setProperty("standin.ssdp", ssdp);
        mapHttps();
        proxy = new ServerSocket(0, 50, InetAddress.getByName(host));
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed())
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> forward(client), "standin-proxy").start();
                } catch (IOException ignored) {
                    // closed
                }
        }, "standin-proxy");
        accept.setDaemon(true);
        accept.start();
        previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String u = uri.toString();
                if ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()) && !WebStandIn.map(web.pairs, u).equals(u))
                    return List.of(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
                return previous != null ? previous.select(uri) : List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    /**
     * Clients that open their own connections with no proxy (the Dropbox SDK's) reach the stand-ins too: an
     * https URL that `standin.hosts` maps is opened as the plain-HTTP URL it maps to; others keep the JVM's
     * handler. Java takes one such factory per JVM, so it is set once and reads the property at each call.
     */
    private static synchronized void mapHttps() throws MalformedURLException {
        if (https != null)
            return;
        https = new URL("https://standin.invalid/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return openConnection(url, null);
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy p) throws IOException {
                    String mapped = HostMap.map(url.toString());
                    if (!mapped.equals(url.toString()))
                        return new URL(mapped).openConnection(Proxy.NO_PROXY);
                    URL own = new URL(https, url.toString());
                    return p == null ? own.openConnection() : own.openConnection(p);
                }

                @Override
                protected int getDefaultPort() {
                    return 443;
                }
            });
        } catch (Error alreadySet) {
            // Set by the stand-ins loaded in another class loader of this JVM (an earlier test's sandbox); it maps the same way.
        }
    }

    /** Hands one proxy request on to the web stand-in, its URL mapped, and the answer back. */
    private void forward(Socket client) {
        URI web = URI.create(webBase);
        try (client; Socket server = new Socket(web.getHost(), web.getPort())) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0)
                    return;
                head.write(b);
            }
            String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
            String[] request = lines[0].split(" ", 3);
            if (request[0].equals("CONNECT")) {
                client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            URI target = URI.create(WebStandIn.map(this.web.pairs, request[1]));
            StringBuilder out = new StringBuilder(request[0] + " " + (target.getRawPath().isEmpty() ? "/" : target.getRawPath())
                    + (target.getRawQuery() == null ? "" : "?" + target.getRawQuery()) + " " + request[2] + "\r\n");
            for (int i = 1; i < lines.length; i++)
                if (!lines[i].matches("(?i)(proxy-)?connection:.*"))
                    out.append(lines[i]).append("\r\n");
            server.getOutputStream().write(out.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            Thread body = new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                } catch (IOException ignored) {
                    // the exchange ended
                }
            });
            body.setDaemon(true);
            body.start();
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) {
            // the client or the stand-in closed
        }
    }

    /** Starts every stand-in; with freePorts the ports are chosen free. */
    public static StandIns start(boolean freePorts) throws IOException {
        return new StandIns(freePorts);
    }

    @Override
    public void close() {
        ProxySelector.setDefault(previous);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        System.clearProperty("standin.hosts");
        System.clearProperty("standin.ssdp");
        web.close();
        speaker.close();
    }

    /** Media files for the stream formats, made once a run in the background: 20 s of test picture and tone. */
    private static synchronized CompletableFuture<Path> media() {
        if (media == null)
            media = CompletableFuture.supplyAsync(() -> {
                String[][] jobs = {
                        {"18.mp4", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=10:duration=20", "-f", "lavfi", "-i", "sine=frequency=440:duration=20",
                                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-b:v", "150k", "-c:a", "aac", "-b:a", "64k"},
                        {"136.mp4", "-f", "lavfi", "-i", "testsrc=size=1280x720:rate=10:duration=20",
                                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-b:v", "300k"},
                        {"140.m4a", "-f", "lavfi", "-i", "sine=frequency=440:duration=20", "-c:a", "aac", "-b:a", "128k"}};
                try {
                    Path dir = Files.createTempDirectory("standin-media");
                    dir.toFile().deleteOnExit();
                    List<Process> running = new ArrayList<>();
                    for (String[] job : jobs) {
                        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
                        cmd.addAll(List.of(job).subList(1, job.length));
                        cmd.addAll(List.of("-movflags", "+faststart", dir.resolve(job[0]).toString()));
                        running.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
                        dir.resolve(job[0]).toFile().deleteOnExit();
                    }
                    for (Process p : running)
                        if (p.waitFor() != 0)
                            System.err.println("standin: ffmpeg failed: " + p.info().commandLine().orElse(""));
                    return dir;
                } catch (IOException | InterruptedException e) {
                    System.err.println("standin: no media files (" + e + "); install ffmpeg");
                    return Paths.get("/nonexistent");
                }
            });
        return media;
    }

    /** Starts the stand-ins (args: "free" for free ports), prints the settings and waits. */
    public static void main(String[] args) throws Exception {
        StandIns s = start(args.length > 0 && args[0].equals("free"));
        System.out.println("standin.hosts=" + s.hosts);
        System.out.println("standin.ssdp=" + s.ssdp);
        System.out.println("sonos rooms: " + s.sonosHost + ":" + s.sonosPort + " and " + s.sonosHost + ":" + s.sonosPort2);
        System.out.println("web stand-in: " + s.webBase + " (stop with Ctrl-C)");
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        Thread.currentThread().join();
    }
}
