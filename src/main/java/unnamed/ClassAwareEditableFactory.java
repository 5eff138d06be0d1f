/*
 * Editable factory that depends on the static editableClass. Once editableClass is set, each new
 * Editable is a WatcherSpannableBuilder of that class wrapping the given text. While it is null,
 * the platform's default Editable is returned instead.
 */
package unnamed;

import android.text.Editable;

public final class ClassAwareEditableFactory extends Editable.Factory {
    public static volatile ClassAwareEditableFactory instance;
    public static Class editableClass;
    public static final Object lock = new Object();

    @Override
    public final Editable newEditable(CharSequence charSequence) {
        Class editableClass = ClassAwareEditableFactory.editableClass;
        return editableClass != null ? new WatcherSpannableBuilder(editableClass, charSequence) : super.newEditable(charSequence);
    }
}
