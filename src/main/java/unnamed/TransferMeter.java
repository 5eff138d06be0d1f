/*
 * Base data source that feeds transfer statistics to registered TransferListeners. The expected
 * order is start with a DataSpec, then any number of addBytes calls, then finish, which share the
 * session field. start opens a timing window per listener, addBytes accumulates pending bytes, and
 * finish turns them into a bitrate sample and closes the window. A listener is updated only when
 * enabled is true and bit 8 of the spec's flags is clear, and each update runs while holding that
 * listener's lock.
 */
package unnamed;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Objects;

public abstract class TransferMeter implements DataSource {
  public final boolean enabled;
  public final ArrayList listeners;
  // Set in start(), cleared in finish().
  public DataSpec session;
  /**
   * Tracks how many listeners have been added, and every loop iterates up to this value.
   */
  public int count;

  public TransferMeter(boolean enabled) {
      this.enabled = enabled;
      listeners = new ArrayList(1);
  }

  public final void addBytes(int bytes) {
      DataSpec dataSpec = session;
      for (int index = 0; index < count; index++) {
          TransferListener transferListener = (TransferListener) listeners.get(index);
          boolean measured = enabled;
          synchronized (transferListener) {
              measured = measured && (dataSpec.flags & 8) != 8;
              if (measured) {
                  transferListener.pendingBytes += (long) bytes;
              }
          }
      }
  }

  @Override
  public final void addListener(TransferListener transferListener) {
      Objects.requireNonNull(transferListener);
      ArrayList arrayList = listeners;
      // A listener that is already registered is ignored, so count only grows for new listeners.
      if (!arrayList.contains(transferListener)) {
          arrayList.add(transferListener);
          count++;
      }
  }

  public final void finish() {
      DataSpec dataSpec = this.session;
      for (int index = 0; index < this.count; index++) {
          TransferListener transferListener = (TransferListener) this.listeners.get(index);
          boolean measured = this.enabled;
          synchronized (transferListener) {
              measured = measured && (dataSpec.flags & 8) != 8;
              if (measured) {
                  // finish requires a matching start that raised openCount.
                  Assertions.checkState(transferListener.openCount > 0);
                  transferListener.clock.getClass();
                  long elapsedRealtime = SystemClock.elapsedRealtime();
                  // Elapsed time is measured from the listener's sampleStart and truncated to int
                  // milliseconds.
                  int elapsedMs = (int) (elapsedRealtime - transferListener.sampleStart);
                  transferListener.windowElapsedMs += (long) elapsedMs;
                  long total = transferListener.totalBytes;
                  long pending = transferListener.pendingBytes;
                  transferListener.totalBytes = total + pending;
                  if (elapsedMs > 0) {
                      // The sample weight is the square root of the bytes and the value is bits
                      // per second; for example, 100000 bytes in 400 ms gives weight 316 and
                      // 100000 * 8000 / 400 = 2,000,000.
                      transferListener.estimator.addSample((int) Math.sqrt(pending), (((float) pending) * 8000.0f) / ((float) elapsedMs));
                      // The published estimate is updated only after 2000 ms of total window time
                      // or 524288 total bytes.
                      if (transferListener.windowElapsedMs >= 2000 || transferListener.totalBytes >= 524288) {
                          transferListener.bitrateEstimate = (long) transferListener.estimator.estimate();
                      }
                      transferListener.reportSample(elapsedMs, transferListener.pendingBytes, transferListener.bitrateEstimate);
                      transferListener.sampleStart = elapsedRealtime;
                      transferListener.pendingBytes = 0;
                  }
                  transferListener.openCount--;
              }
          }
      }
      // Clears the session once every listener is closed.
      this.session = null;
  }
  public final void verifyListeners() {
      for (int i = 0; i < count; i++) {
          // Throws NullPointerException if any registered slot holds null.
          Objects.requireNonNull((TransferListener) listeners.get(i));
      }
  }
  public final void start( DataSpec dataSpec) {
      this.session = dataSpec;
      for (int i = 0; i < count; i++) {
          TransferListener transferListener = (TransferListener) listeners.get(i);
          boolean measured = enabled;
          synchronized (transferListener) {
              measured = measured && (dataSpec.flags & 8) != 8;
              if (measured) {
                  // Only the first open starts the clock, so overlapping sessions on one listener
                  // share a single timing window.
                  if (transferListener.openCount == 0) {
                      transferListener.clock.getClass();
                      transferListener.sampleStart = SystemClock.elapsedRealtime();
                  }
                  transferListener.openCount++;
              }
          }
      }
  }

}
