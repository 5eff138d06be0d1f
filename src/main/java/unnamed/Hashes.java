/*
 * Holds a shared empty byte array and a 31-multiplier byte hash.
 */
package unnamed;

import java.nio.ByteBuffer;

public abstract class Hashes
{
	public static final byte[] EMPTY_BYTES = new byte[0];

	static
	{
		final ByteBuffer buffer = ByteBuffer.wrap(EMPTY_BYTES);
	}

	public static int hashBytes ( int hash, final int offset, final int length, final byte[] bytes )
	{
		int i = offset;
		// Bytes add as signed values; starting hash 1 with byte 2 gives 33.
		for ( ; i < offset + length; ++ i )
		{
			hash = hash * 31 + bytes[i];
		}
		return hash;
	}
}
