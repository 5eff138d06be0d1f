/*
 * Records an uncaught exception as a crash report before handing it on. The stack trace is
 * rendered to a string and prefixed with the thread name. It is then submitted as a LoggerTask to
 * the shared Logger3 executor, and afterwards the wrapped handler, if any, receives the same
 * thread and throwable.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class CrashReportingHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Handler to chain to; it may be null, in which case handling ends after the report.
     */
    public final Thread.UncaughtExceptionHandler delegate;

    public CrashReportingHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.delegate = uncaughtExceptionHandler;
    }

    public final void uncaughtException(Thread thread, Throwable th) {
        try {
            StringWriter stringWriter = new StringWriter();
            th.printStackTrace(new PrintWriter(stringWriter));
            String str = "Crash in thread " + thread.getName() + "\n" + stringWriter.toString().trim();
            ExecutorService executor = Logger3.executor;
            // Waits at most two seconds for the report to be written.
            try {
                long currentTimeMillis = System.currentTimeMillis();
                executor.submit(new LoggerTask((byte) 0, currentTimeMillis, str)).get(2L, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        } catch (Throwable unused) {
        }
        // Any failure while building or logging the report is swallowed, so this call still runs.
        if (this.delegate != null) {
            this.delegate.uncaughtException(thread, th);
        }
    }
}
