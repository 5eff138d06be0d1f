/*
 * Stateless task whose call returns null, exposed as one shared INSTANCE.
 */
package unnamed;

public final class NullCallable extends AbstractTask implements AlignmentTask {
    public static final NullCallable INSTANCE = new NullCallable();

    @Override
    public final Object call() {
        return null;
    }
}
