package unnamed;

import java.io.File;

/**
 * Queued on Logger3's writer thread at the start: the debug log goes into the given directory
 * (kind 16: open the log there).
 */
public final class LogFileWriter implements Runnable {
    public final File dir;
    public final byte kind;

    public LogFileWriter(File dir, byte kind) {
        this.dir = dir;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Logger3.logDir = dir;
        Logger3.openLog();
    }
}
