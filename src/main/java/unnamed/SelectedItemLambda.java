/*
 * A one-argument function over the owner's CallbackSet. Both modes scan owner.b backward from its
 * end and pick the last BackCallback whose enabled flag is set, or null when none is. Mode 0
 * stores that pick in owner.c, while any other mode computes it and discards it. Every call
 * returns BackAction.INSTANCE.
 */
package unnamed;

import java.util.ListIterator;

import kotlin.jvm.functions.Function1;

public final class SelectedItemLambda extends ArityLambda implements Function1 {

    public final byte mode;
    public final androidx.activity.b owner;

    public SelectedItemLambda(androidx.activity.b owner, byte mode) {
        super(1);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object value) {
        byte mode = this.mode;
        Object backCallback = null;
        androidx.activity.b owner = this.owner;
        switch (mode) {
            case 0:
                ((ObservedValue) value).getClass();
                // Find the last enabled callback
                CallbackSet callbackList = owner.b;
                // The iterator starts at size, so previous() visits entries from last to first.
                // With A enabled and B disabled, in that order, B is skipped and A is picked.
                ListIterator iterator = callbackList.listIterator(callbackList.size);
                while (iterator.hasPrevious()) {
                    Object object = iterator.previous();
                    if (((BackCallback) object).enabled) {
                        backCallback = object;
                        break;
                    }
                }

                owner.c = (BackCallback) backCallback;
                return BackAction.INSTANCE;
            default:
                ((ObservedValue) value).getClass();
                callbackList = owner.b;
                iterator = callbackList.listIterator(callbackList.size);
                while (iterator.hasPrevious()) {
                    Object object = iterator.previous();
                    if (((BackCallback) object).enabled) {
                        backCallback = object;
                        break;
                    }
                }

                BackCallback lastEnabled = (BackCallback) backCallback;
                return BackAction.INSTANCE;
        }
    }
}
