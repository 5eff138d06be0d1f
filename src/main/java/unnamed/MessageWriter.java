/*
 * Builder that makes its wrapped message mutable before setting the given header on it.
 */
package unnamed;

public final class MessageWriter extends MessageBuilder {
    public MessageWriter(ProtoLiteMessage message) {
        super(message);
    }

    public final void write(MessageHeader header) {
        this.ensureMutable();
        OneofMessage.setHeader((OneofMessage)this.instance, header);
    }
}
