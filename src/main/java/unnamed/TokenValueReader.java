package unnamed;

public final class TokenValueReader extends ValueReader
{
	public final byte kind;

	public TokenValueReader ( final byte v )
	{
		this.kind = v;
	}

	@Override
	public final Object read( final TokenReader r ) throws TokenException
	{
		switch ( this.kind )
		{
			case 0:
			{
				final long value = r.readLong();
				r.advance();
				return value;
			}
			case 1:
			{
				final long value;
				try
				{
					value = r.readLong();
					if ( value < 0L )
					{
						throw new TokenException("expecting a non-negative number, got: " + value, r.position());
					}
					r.advance();
				}
				catch ( final ReadException e )
				{
					throw TokenException.wrap(e);
				}
				return value;
			}
			default:
				try
				{
					final String s = r.readString();
					r.advance();
					return s;
				}
				catch ( final ReadException e )
				{
					throw TokenException.wrap(e);
				}
		}
	}
}
