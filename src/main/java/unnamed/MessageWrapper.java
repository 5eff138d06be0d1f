/*
 * Builder bound to a given ProtoLiteMessage, adding nothing beyond ProtoBuilder.
 */
package unnamed;

public final class MessageWrapper extends ProtoBuilder
{
	public MessageWrapper( final ProtoLiteMessage m )
	{
		super(m);
	}
}
