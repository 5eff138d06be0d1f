/*
 * Holds a byte array tagged with the IObjectWrapper descriptor and kind code 3. An argument that
 * is not a byte[] fails the cast.
 */
package unnamed;

public final class ObjectWrapperBytes extends WrapperBase {
    public final byte[] bytes;

    public ObjectWrapperBytes(Object iBinder) {
        super("com.google.android.gms.dynamic.IObjectWrapper", (byte) 3);
        this.bytes = (byte[]) iBinder;
    }
}
