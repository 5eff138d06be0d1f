/*
 * Protobuf-lite style message with a DEFAULT_INSTANCE that is registered when the class loads;
 * dispatchMethod answers the runtime's requests by number.
 */
package unnamed;

public final class ProtoPayload extends ProtoLiteMessage {
    private static final ProtoPayload DEFAULT_INSTANCE;
    private int flags;
    private int version;
    private ProtoFieldList entries = MutableObjectList.EMPTY_LIST;
    private String label = "";

    static {
        ProtoPayload protoPayload = new ProtoPayload();
        DEFAULT_INSTANCE = protoPayload;
        ProtoLiteMessage.registerDefaultInstance(ProtoPayload.class, protoPayload);
    }

    @Override // unnamed.ProtoLiteMessage
    public final Object dispatchMethod(int method) {
        // Method 1 gives byte 1, 3 the raw message info built from the default instance, 4 a new
        // instance, 5 a ProtoDefaultValue on the default instance and 6 the default instance
        // itself; any other number, 2 included, throws NullPointerException through throw null.
        int index = method - 1;
        if (index == 0) {
            return (byte) 1;
        }
        if (index == 2) {
            Object[] objects = {"", "", "", ""};
            ProtoPayload protoPayload = DEFAULT_INSTANCE;
            return new ProtoRawInfo(protoPayload, "", objects);
        }
        if (index == 3) {
            return new ProtoPayload();
        }
        if (index != 4) {
            if (index == 5) {
                return DEFAULT_INSTANCE;
            }
            throw null;
        }
        return new ProtoDefaultValue(DEFAULT_INSTANCE);
    }
}
