package unnamed;

/**
 * A sink that takes text one line at a time.
 */
public abstract class LogSink {
    public abstract void writeLine(String line);
}
