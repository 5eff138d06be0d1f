/*
 * Model loader for Uri values that accepts only the file, content and android.resource schemes.
 * For each accepted Uri it builds a LoadResult pairing a UriKey with a fetcher chosen by
 * resolverHolder.kind.
 */
package unnamed;

import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class UriModelLoader implements ResultFactory {
    public static final Set supportedSchemes;
    public final ResolverHolder resolverHolder;

    static {
        supportedSchemes = Collections.unmodifiableSet((Set<?>) new HashSet(Arrays.asList("file", "content", "android.resource")));
    }

    public UriModelLoader(final ResolverHolder resolverHolder) {
        this.resolverHolder = resolverHolder;
    }

    @Override
    public final boolean accepts(final Object o) {
        // A Uri without a scheme yields null, which the set does not contain, so it is rejected. A
        // non-Uri argument throws ClassCastException.
        return UriModelLoader.supportedSchemes.contains(((Uri) o).getScheme());
    }

    @Override
    public final LoadResult create(final Object o, final int width, final int height, final LoadOptions options) {
        final Uri uri = (Uri)o;
        final UriKey key = new UriKey(uri);
        final ResolverHolder resolverHolder = this.resolverHolder;
        final ConnectionOwner connectionOwner;
        // Kinds 0 and 1 both build a UriStreamFetcher and pass the kind on as its mode byte; any
        // other kind uses DirectUriFetcher. All three receive the same resolver, uri and flag.
        switch (resolverHolder.kind) {
            case 0:
                connectionOwner = new UriStreamFetcher(resolverHolder.contentResolver, uri, resolverHolder.flag, (byte) 0);
                break;
            case 1:
                connectionOwner = new UriStreamFetcher(resolverHolder.contentResolver, uri, resolverHolder.flag, (byte) 1);
                break;
            default:
                final Object sharedState = DirectUriFetcher.sharedState;
                connectionOwner = new DirectUriFetcher(resolverHolder.contentResolver, uri, resolverHolder.flag);
        }
        return new LoadResult(key, connectionOwner);
    }
}
