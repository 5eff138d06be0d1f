/*
 * Receives sample buffers or silence stamped with presentation times in microseconds, plus
 * parameter bundles, and is controlled through start, pause, flush and shutdown.
 */
package unnamed;

import android.os.Bundle;

public interface PlaybackSink {

  void setParameters(Bundle parameters);

  void queueBuffer(int bufferSize, SampleBuffer buffer, long presentationTimeUs, int flags);

  void queueSilence(int bufferIndex, int size, long presentationTimeUs, int flags);

  void flush();

  void shutdown();

  void start();

  void pause();
}
