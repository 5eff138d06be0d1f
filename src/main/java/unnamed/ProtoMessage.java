/*
 * Message type whose single shared default instance is created and registered with
 * ProtoLiteMessage when the class loads. dispatch answers by code: 1 gives the byte 1, 3 the field
 * layout info, 4 a new instance, 5 a ProtoDefaultValue over the default, 6 the default itself; any
 * other code throws NullPointerException.
 */
package unnamed;

public final class ProtoMessage extends ProtoLiteMessage
{
	private static final ProtoMessage DEFAULT_INSTANCE;

	private int bitField;

	private int count;

	private ProtoField first;

	private ProtoField second;

	static
	{
		DEFAULT_INSTANCE = new ProtoMessage();

		ProtoLiteMessage.registerDefault(ProtoMessage.class,
		                                                        DEFAULT_INSTANCE);
	}

	@Override
	public final Object dispatch ( final int method )
	{
		final int index = method - 1;
		if ( index == 0 )
		{
			return (byte)1;
		}
		if ( index == 2 )
		{
			return new ProtoRawInfo(DEFAULT_INSTANCE,"",new Object[] {"","","","",ProtoFieldTypes.DEFAULT});
		}
		if ( index == 3 )
		{
			return new ProtoMessage();
		}
		if ( index == 4 )
		{
			return new ProtoDefaultValue(DEFAULT_INSTANCE);
		}
		if ( index == 5 )
		{
			return DEFAULT_INSTANCE;
		}
		throw null;
	}

}
