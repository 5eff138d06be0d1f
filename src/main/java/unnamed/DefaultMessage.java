/*
 * Declares a protobuf-lite message with two int fields. One default instance is created and
 * registered with the base class when the class loads. dynamicMethod answers the runtime's
 * requests by index: a new instance, that default instance, a wrapper around it, or raw schema
 * info.
 */
package unnamed;

public final class DefaultMessage extends ProtoLiteMessage {
    private static final DefaultMessage DEFAULT_INSTANCE;
    private int bitField0_;
    private int flags_;

    static {
        DefaultMessage defaultMessage = new DefaultMessage();
        DEFAULT_INSTANCE = defaultMessage;
        ProtoLiteMessage.registerDefaultInstance(DefaultMessage.class, defaultMessage);
    }

    public static DefaultMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Protobuf-lite dispatch on the requested method index
    @Override
    public final Object dynamicMethod(int i) {
        // The index is shifted down by one. For example, i = 4 maps to case 3 and returns a fresh
        // DefaultMessage, and i = 1 returns the byte 1. An index of 2, or any index outside 1 to
        // 6, reaches throw null, which throws a NullPointerException.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                throw null;
            case 2:
                return new ProtoRawInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", ProtoFieldInfo.TYPE});
            case 3:
                return new DefaultMessage();
            case 4:
                return new ProtoDefaultValue(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }
}
