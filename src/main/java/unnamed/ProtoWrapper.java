/*
 * Builder subclass that only passes the message it builds from to ProtoLiteBuilder.
 */
package unnamed;

public final class ProtoWrapper extends ProtoLiteBuilder {

    public ProtoWrapper(ProtoLiteMessage protoLiteMessage) {
        super(protoLiteMessage);
    }
}
