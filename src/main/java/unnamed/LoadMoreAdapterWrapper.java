/*
 * Wraps a RecyclerView adapter and appends one load-more row, view type -2, after the wrapped
 * items, sending every other position, view type, holder and bind to the wrapped adapter. The
 * constructor registers a data observer on the wrapped adapter and builds an enabled load-more
 * config. Attaching adds a scroll listener and, for grid layouts, wraps the span lookup; detaching
 * removes the listener, unregisters the observer and drops the RecyclerView. Binding the load-more
 * row sets mLoadingMore before posting a load task, so repeat binds post nothing while it stays
 * set.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;

import java.util.ArrayList;
import java.util.List;

public final class LoadMoreAdapterWrapper extends RecyclerAdapter {
    public final AdapterDataObserver mDataObserver;
    public final BufferedSource mLoadMoreConfig;
    public boolean mLoadMoreEnabled;
    public ResultCallback2 mLoadMoreListener;
    /**
     * True from the moment a load task is posted until it is cleared elsewhere; while true,
     * binding the load-more row posts nothing.
     */
    public boolean mLoadingMore;
    public ProgressBar mProgressBar;
    public RecyclerView mRecyclerView;
    public final RecyclerAdapter mWrappedAdapter;
    public final ScrollListener2 mScrollListener = new ScrollListener2(this, (byte) 2);

    public LoadMoreAdapterWrapper(RecyclerAdapter recyclerAdapter) {
        ComponentHub componentHub = new ComponentHub(this, (byte) 28);
        this.mDataObserver = new AdapterDataObserver(this, (byte) 0);
        if (recyclerAdapter == null) {
            // A null adapter fails here, and the throw stops construction even if fail returns.
            Preconditions.fail("adapter can not be null!");
            throw null;
        }
        this.mWrappedAdapter = recyclerAdapter;
        recyclerAdapter.mObservable.registerObserver(this.mDataObserver);
        BufferedSource bufferedSource = new BufferedSource();
        bufferedSource.enabled = true;
        bufferedSource.loadMoreCallback = componentHub;
        this.mLoadMoreConfig = bufferedSource;
    }

    @Override // unnamed.RecyclerAdapter
    public final int getItemCount() {
        // One extra row when either the config or mLoadMoreEnabled allows it: ten wrapped items
        // give eleven.
        int itemCount = this.mWrappedAdapter.getItemCount();
        if (isLoadMoreVisible()) {
            return itemCount + 1;
        }
        return this.mLoadMoreEnabled ? itemCount + 1 : itemCount;
    }

    /**
     * The load-more row, and every row of a wrapped adapter without stable ids, report -1.
     */
    @Override // unnamed.RecyclerAdapter
    public final long getItemId(int position) {
        int itemViewType = getItemViewType(position);
        RecyclerAdapter recyclerAdapter = this.mWrappedAdapter;
        if (!recyclerAdapter.mHasStableIds || itemViewType == -2) {
            return -1L;
        }
        return recyclerAdapter.getItemId(position);
    }

    /**
     * Only the position just past the wrapped items, 10 when there are ten, is the load-more row,
     * and only while getItemCount counts it.
     */
    @Override // unnamed.RecyclerAdapter
    public final int getItemViewType(int position) {
        // -2 marks the trailing load-more row
        return ((position != this.mWrappedAdapter.getItemCount() || !(isLoadMoreVisible() || this.mLoadMoreEnabled)) ? 0 : 1) != 0 ? -2 : this.mWrappedAdapter.getItemViewType(position);
    }

    @Override // unnamed.RecyclerAdapter
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.mRecyclerView = recyclerView;
        recyclerView.j(this.mScrollListener);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // The new lookup is built around the previous one, which it keeps.
            gridLayoutManager.K = new SpanSizeLookupWrapper(this, gridLayoutManager, gridLayoutManager.K);
        }
    }

    @Override // unnamed.RecyclerAdapter
    public final void onBindViewHolder(RecyclerView.ViewHolder baseViewHolder, int position, List payloads) {
        // Holders other than the load-more row are bound by the wrapped adapter.
        if (!(baseViewHolder instanceof ViewHolderItem)) {
            this.mWrappedAdapter.onBindViewHolder(baseViewHolder, position, payloads);
            return;
        }
        RecyclerView recyclerView = this.mRecyclerView;
        if (recyclerView == null) {
            Preconditions.fail("mRecyclerView is null, you should setAdapter(recyclerAdapter);");
        } else {
            // Skips when the list can still scroll up, no listener is set, or a load is already
            // under way.
            if (recyclerView.canScrollVertically(-1) || this.mLoadMoreListener == null || this.mLoadingMore) {
                return;
            }
            this.mLoadingMore = true;
            this.mRecyclerView.post(new TaskDispatcher2(this, (byte) 2));
        }
    }

    @Override // unnamed.RecyclerAdapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Wrapped view types are created by the wrapped adapter; -2 inflates the load_more layout
        // and keeps its progress bar in mProgressBar.
        if (viewType != -2) {
            return this.mWrappedAdapter.onCreateViewHolder(viewGroup, viewType);
        }
        View inflate = StringFormat.inflate(viewGroup, R.layout.load_more, viewGroup, false);
        this.mProgressBar = (ProgressBar) inflate.findViewById(R.id.load_more_progress);
        ViewHolderItem viewHolderItem = new ViewHolderItem(inflate);
        ViewGroup.LayoutParams layoutParams = inflate.getLayoutParams();
        // Sets the full-span flag when the row's layout params support it.
        if (layoutParams instanceof LayoutParamsFullSpan) {
            ((LayoutParamsFullSpan) layoutParams).fullSpan = true;
        }
        return viewHolderItem;
    }

    @Override // unnamed.RecyclerAdapter
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // The scroll listener is removed from the list read from the RecyclerView; a null list is
        // skipped.
        ArrayList arrayList = recyclerView.p0;
        if (arrayList != null) {
            arrayList.remove(this.mScrollListener);
        }
        this.mWrappedAdapter.mObservable.unregisterObserver(this.mDataObserver);
        this.mRecyclerView = null;
    }

    public final boolean isLoadMoreVisible() {
        // True whenever the config is enabled, since an item count is not negative.
        return this.mLoadMoreConfig.enabled && this.mWrappedAdapter.getItemCount() >= 0;
    }
}
