/*
 * Closing the bundle closes only the TransportDatabase supplied by firstStream; the other
 * providers are left untouched.
 */
package unnamed;

import java.io.Closeable;

public final class ClosableBundle implements Closeable
{
	public Provider header;

	public ObjectWrapper config;

	public Provider secondStream;

	public Dependency fallbackStream;

	public Provider firstStream;

	public Provider closeableProvider;

	@Override
	public final void close()
	{
		( (TransportDatabase) this.firstStream.get() ).close();
	}

}
