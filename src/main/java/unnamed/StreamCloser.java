/*
 * Back action with code 15 that empties the buffer chain before closing the owner's stream. The
 * scope argument is not used.
 */
package unnamed;

public final class StreamCloser extends BackAction {
    public final HttpRequest3 owner;
    public StreamCloser(HttpRequest3 owner) { super((byte) 15);
        this.owner = owner;
    }

    @Override
    public final void execute(Scope scope, BufferChain buffers) {
        buffers.clear();
        this.owner.stream.close();
    }

}
