/*
 * Abstract tree node holding a deadline and active flag, with start and stop left to subclasses.
 */
package unnamed;

public abstract class TimedTask extends TreeNode {
    public long deadline;
    public boolean active;

    public abstract void start();

    public abstract void stop();

    public TimedTask(byte kind) {
        super(kind);
    }
}
