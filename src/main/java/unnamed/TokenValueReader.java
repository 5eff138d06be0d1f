/*
 * Reads one JSON value from a Jackson parser by kind: 0 a long, 1 a long that must not be
 * negative, any other kind the token's text. Each branch advances past the token it read. Kind 1
 * and the text branch wrap Jackson parse errors as JsonReadException; kind 0 lets them propagate.
 */
package unnamed;

import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.json.JsonReader;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public final class TokenValueReader extends JsonReader
{
	public final byte kind;

	public TokenValueReader ( final byte v )
	{
		this.kind = v;
	}

	@Override
	public final Object read( final JsonParser r ) throws IOException, JsonReadException
	{
		switch ( this.kind )
		{
			case 0:
			{
				final long value = r.getLongValue();
				r.nextToken();
				return value;
			}
			case 1:
			{
				final long value;
				try
				{
					value = r.getLongValue();
					if ( value < 0L )
					{
						throw new JsonReadException("expecting a non-negative number, got: " + value, r.getTokenLocation());
					}
					r.nextToken();
				}
				catch ( final JsonParseException e )
				{
					throw JsonReadException.fromJackson(e);
				}
				return value;
			}
			default:
				try
				{
					final String s = r.getText();
					r.nextToken();
					return s;
				}
				catch ( final JsonParseException e )
				{
					throw JsonReadException.fromJackson(e);
				}
		}
	}
}
