/*
 * Keeps a FloatTarget and passes each setValue(i, f) call to the static FloatTarget.applyValue
 * with that target.
 */
package unnamed;

public final class ForwardingFloatSetter extends FloatSetter {
    public final FloatTarget target;

    public ForwardingFloatSetter(FloatTarget floatTarget) {
        super(floatTarget);
        this.target = floatTarget;
    }

    @Override
    public final void setValue(int i, float f) {
        FloatTarget.applyValue(this.target, i, f);
    }
}
