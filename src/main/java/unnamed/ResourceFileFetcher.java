/*
 * Looks up each source key in the disk cache in turn and starts loading the first cached file it
 * can. isCancelled returns true once a fetcher has started and false when the source keys run out.
 * For each cached file it tries that file's model loaders in order and starts the first one with a
 * load path. cancel stops the current fetcher, and results come back through onDataReady and
 * onLoadFailed, which forward them to the callback with the current model.
 */
package unnamed;

import java.io.File;
import java.util.List;

public final class ResourceFileFetcher implements Cancelable2, LoadCallback {

    public SourceKey currentModel;
    public List modelLoaders;
    /**
     * Next loader to try; it persists across calls so a later call resumes after the loader
     * already tried.
     */
    public int loaderIndex;
    public volatile LoaderData loadData;
    public File cacheFile;
    /**
     * Starts at -1 so that the first increment looks at key 0.
     */
    public int sourceIndex = -1;
    public final List sourceKeys;
    public final FetchHelper options;
    public final FetchCallback callback;

    public ResourceFileFetcher(List sourceKeys, FetchHelper options, FetchCallback callback) {
        this.sourceKeys = sourceKeys;
        this.options = options;
        this.callback = callback;
    }

    @Override
    public final boolean isCancelled() {
        do {
            if (modelLoaders != null && loaderIndex < modelLoaders.size()) {
                loadData = null;
                boolean isNotCancelled = false;

                while (!isNotCancelled && (loaderIndex < modelLoaders.size())) {
                    List loaders = modelLoaders;
                    int index = loaderIndex;
                    loaderIndex = index + 1;
                    DataLoader loader = (DataLoader) loaders.get(index);
                    loadData = loader.buildLoadData(cacheFile, options.width, options.height, options.loadOptions);
                    // A loader counts only if it built load data and options has a load path for
                    // the fetcher's data class; the fetcher then starts with this object as its
                    // callback.
                    if (loadData != null && options.loadPathFor(loadData.fetcher.dataClass()) != null) {
                        isNotCancelled = true;
                        loadData.fetcher.loadData(options.priority, this);
                    }
                }

                return isNotCancelled;
            }

            ++sourceIndex;
            if (sourceIndex >= sourceKeys.size()) {
                return false;
            }

            SourceKey key = (SourceKey) sourceKeys.get(sourceIndex);
            CacheFileKey cacheKey = new CacheFileKey(key, options.signature);
            // On a miss, the loop moves to the next key; on a hit, the file's loaders replace the
            // previous list and loaderIndex restarts at 0.
            cacheFile = options.diskCacheProvider.getDiskCache().get(cacheKey);
            File file = cacheFile;
            if (file != null) {
                currentModel = key;
                List loaders = options.context.getRegistry().getModelLoaders(cacheFile);
                modelLoaders = loaders;
                loaderIndex = 0;
            }
        } while (true);
    }

    @Override
    public final void cancel() {
        LoaderData data = loadData;
        if (data != null) {
            data.fetcher.cancel();
        }
    }

    @Override
    public final void onLoadFailed(Exception e) {
        FetchCallback cb = callback;
        SourceKey model = currentModel;
        LoaderData data = loadData;
        // Reports the failure with the model and fetcher of the attempt in progress.
        cb.onFetchFailed(model, e, data.fetcher, 3);
    }

    @Override
    public final void onDataReady(Object o) {
        FetchCallback cb = callback;
        SourceKey model = currentModel;
        LoaderData data = loadData;
        cb.onFetchReady(model, o, data.fetcher, 3, currentModel);
    }
}
