/*
 * ResultFactory for Uri models. It accepts only MediaStore URIs, and only on API 29 or later.
 * create keys the result by the URI and builds a UriFetcher with both loaders, the size, the
 * options and the data class. The application context is kept, so the factory does not hold the
 * Context passed in.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

public final class UriModelLoaderFactory implements ResultFactory {
    public final Context appContext;
    public final ResultFactory fileLoader;
    public final Class dataClass;
    public final ResultFactory streamLoader;

    public UriModelLoaderFactory(Context context, ResultFactory fileLoader, ResultFactory streamLoader, Class dataClass) {
        this.appContext = context.getApplicationContext();
        this.fileLoader = fileLoader;
        this.streamLoader = streamLoader;
        this.dataClass = dataClass;
    }

    @Override
    public final boolean accepts(Object model) {
        // Any model that is not a Uri throws on the cast.
        Uri uri = (Uri) model;
        return Build.VERSION.SDK_INT >= 29 && UriUtil.isMediaStoreUri(uri);
    }

    @Override
    public final LoadResult create(Object model, int width, int height, LoadOptions options) {
        // Width, height and options pass to the fetcher unchanged; the key depends on the URI
        // alone.
        Uri uri = (Uri) model;
        SourceKey key = new SourceKey(uri);
        Object state = UriFetcher.sharedState;
        return new LoadResult(key, new UriFetcher(this.appContext, this.fileLoader, this.streamLoader, uri, width, height, options, this.dataClass));
    }
}
