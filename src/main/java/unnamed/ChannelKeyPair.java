/*
 * Immutable holder that keeps a channel together with a selection key, both fixed once in the
 * constructor.
 */
package unnamed;

import java.nio.channels.SelectionKey;
import java.nio.channels.Channel;

public final class ChannelKeyPair
{
    public final Channel channel;
    public final SelectionKey key;

    public ChannelKeyPair(Channel channel, SelectionKey key) {
        this.channel = channel;
        this.key = key;
    }
}
