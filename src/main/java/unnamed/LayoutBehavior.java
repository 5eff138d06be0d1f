/*
 * ListHelpers subclass that adds no fields or behaviour; both constructors run only the implicit
 * super call.
 */
package unnamed;

public final class LayoutBehavior extends ListHelpers {
    public LayoutBehavior(final ListHelpers other) {
    }

    public LayoutBehavior() {
    }
}
