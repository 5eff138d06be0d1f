/*
 * Implements Delegate by holding one DelegateTarget that is fixed at construction.
 */
package unnamed;

public final class DelegateWrapper implements Delegate
{
    public final DelegateTarget delegate;

    public DelegateWrapper(final DelegateTarget delegate) {
        this.delegate = delegate;
    }
}
