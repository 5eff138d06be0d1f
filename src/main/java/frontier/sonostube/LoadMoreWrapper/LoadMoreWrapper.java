package frontier.sonostube.LoadMoreWrapper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Builds a LoadMoreAdapter around a list's adapter:
 * {@code LoadMoreWrapper.with(adapter).setListener(listener).into(recyclerView)}.
 */
public class LoadMoreWrapper {
    private final LoadMoreAdapter mLoadMoreAdapter;

    private LoadMoreWrapper(LoadMoreAdapter loadMoreAdapter) {
        mLoadMoreAdapter = loadMoreAdapter;
    }

    public static LoadMoreWrapper with(RecyclerView.Adapter<?> adapter) {
        return new LoadMoreWrapper(new LoadMoreAdapter(adapter));
    }

    public LoadMoreWrapper setListener(LoadMoreAdapter.OnLoadMoreListener listener) {
        mLoadMoreAdapter.mLoadMoreListener = listener;
        return this;
    }

    // Shows or hides the footer; call it on the main thread once the list is shown
    public void setLoadMoreEnabled(boolean enabled) {
        mLoadMoreAdapter.setLoadMoreEnabled(enabled);
    }

    public void into(RecyclerView recyclerView) {
        recyclerView.setAdapter(mLoadMoreAdapter);
    }
}
