/*
 * Discards written bytes and only adds their number to count.
 */
package unnamed;

import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream
{
	public long count;

	@Override
	public final void write( final byte[] b )
	{
		this.count += (long) b.length;
	}

	@Override
	public final void write ( final int b )
	{
		this.count += 1L;
	}

	@Override
	public final void write ( final byte[] b, final int off, final int len )
	{
		int b1;
		// Same bounds rules as OutputStream; b1 >= 0 catches off + len overflowing int.
		if ( off >= 0 && off <= b.length && len >= 0
				&& ( b1 = off + len ) <= b.length && b1 >= 0 )
		{
			this.count += (long) len;
			return;
		}
		throw new IndexOutOfBoundsException();
	}
}
