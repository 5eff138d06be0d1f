/*
 * Background job for a Sonos speaker; which job runs depends on the constructor that built it.
 * Diagnostics asks the speaker for its transport state over UPnP and times a ranged HTTP fetch of
 * the audio URL, writing both results to the debug log. The settings probe reads volume, mute,
 * bass, treble and loudness, and stores each non-null result in an AppGlobals cache keyed by host
 * under DelegatingHandler.LOCK.
 */
package unnamed;

import android.os.SystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one of two jobs: mode 0 logs Sonos start diagnostics, mode 1 probes a speaker's settings.
 */
public final class SonosProbeTask implements Runnable {
  public final byte mode;
  public final SonosZone speaker;
  public final String url;

  /**
   * The (zone, URL) argument order selects diagnostics; the reverse order in the other constructor
   * selects the settings probe.
   */
  public SonosProbeTask(SonosZone speaker, String audioUrl) {
    this.mode = 0;  // diagnostics
    this.speaker = speaker;
    this.url = audioUrl;
  }

  public SonosProbeTask(String host, SonosZone player) {
    this.mode = 1;    // settings probe
    this.url = host;
    this.speaker = player;
  }

  @Override
  public void run() {
    switch (this.mode) {
      case 0: {   // diagnostics
        SonosZone player = speaker;
        String audioUrl = url;

        if (player != null) {
          String str, r = player.sendAction("/MediaRenderer/AVTransport/Control",
                  "urn:schemas-upnp-org:service:AVTransport:1",
                  "GetTransportInfo", "<InstanceID>0</InstanceID>", true);
          if (r == null) {
            str = "nothing (no answer)";
          } else {
            // A missing tag yields "?", so a partial answer still logs what it contains.
            Matcher m1 = Pattern.compile("<CurrentTransportState>([^<]*)<").matcher(r);
            Matcher m2 = Pattern.compile("<CurrentTransportStatus>([^<]*)<").matcher(r);
            str = (m1.find() ? m1.group(1) : "?") + ", status " + (m2.find() ? m2.group(1) : "?");
          }
          Logger3.d("Sonos start: the speaker says " + str);
        }
        if (audioUrl != null) {
          long start = SystemClock.elapsedRealtime();
          double secs;
          String str;
          // Stays "?" if the URL cannot be parsed, so the failure message still has a host to
          // name.
          String host = "?";
          HttpURLConnection con = null;
          try {
            URL url = new URL(audioUrl);
            host = url.getHost();
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            // Asks for only the start of the file; a server that ignores Range is still cut off by
            // the read loop.
            con.setRequestProperty("Range", "bytes=0-65535");
            int status = con.getResponseCode();
            long total = 0;
            // Statuses of 400 and up read the error stream, which can be null. In that case the
            // loop reads nothing and total stays 0.
            try (InputStream in = status < 400
                    ? con.getInputStream() : con.getErrorStream()) {
              byte[] chunk = new byte[16384];
              // Reads at most about 64 KiB of the answer.
              for (int readCount; total < 65536 && in != null;
                   total += (long) readCount) {
                readCount = in.read(chunk);
                if (readCount <= 0) break;
              }
            }
            secs = (SystemClock.elapsedRealtime() - start) / 1000.0;
            // Locale.US keeps the decimal point a dot whatever the device language, as in "1.3 s".
            str = host + " answers HTTP " + status + ", " + total + " bytes in "
                    + String.format(Locale.US, "%.1f s", secs);
          } catch (Exception ex) {
            secs = (SystemClock.elapsedRealtime() - start) / 1000.0;
            str = host + " doesn't answer in " + String.format(Locale.US, "%.1f s", secs)
                    + ": " + AppRegistry.describe(ex);
          }
          finally {
            if (con != null) con.disconnect();
          }
          Logger3.d("Sonos start: the audio's server " + str);
        }
        return;    // Diagnostics end
      }
      case 1: {    // Get Setting Probe
        String host = url;
        SonosZone player = speaker;
        // Records how many volume changes had started before the read, for comparison under the
        // lock.
        int vcount = SonosZone.getCounter(SonosZone.volumeSetsStarted, host).get();
        Integer v = player.getVolume();
        Boolean m = player.getMute();
        synchronized (DelegatingHandler.LOCK) {
          // A volume read while a volume change was started or still running is dropped.
          if (v != null
                  && (SonosZone.getCounter(SonosZone.volumeSetsStarted, host).get() != vcount
                      || SonosZone.getCounter(SonosZone.volumeSetsActive, host).get() > 0))
            v = null;
          // Null reads are skipped, so a failed query leaves the previously cached value in place.
          if (v != null)
            AppGlobals.channelCache.put(host, v);
          if (m != null)
            AppGlobals.thumbnailCache.put(host, m);
        }
        // These reads also happen outside the lock, which is held only while the caches are
        // updated.
        Integer b = player.getBass();
        Integer t = player.getTreble();
        Boolean l = player.getLoudness();
        synchronized (DelegatingHandler.LOCK) {
          if (b != null)
            AppGlobals.searchCache.put(host, b);
          if (t != null)
            AppGlobals.videoCache.put(host, t);
          if (l != null)
            AppGlobals.playlistCache.put(host, l);
        }
      }
    }
  }
}
