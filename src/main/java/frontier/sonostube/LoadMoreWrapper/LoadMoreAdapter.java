/*
 * The footer always sits at the position equal to the wrapped count, so every wrapped position
 * maps to itself and only the last row belongs to this adapter. Two flags steer it:
 * mLoadMoreEnabled decides whether the footer exists, and mLoadingMore stops a second request
 * while one is out. Binding the footer sets mLoadingMore. The observer the constructor puts on the
 * wrapped adapter clears it on every change except a move, and setLoadMoreEnabled clears it too.
 * LoadMoreWrapper creates the adapter and sets mLoadMoreListener.
 */
package frontier.sonostube.LoadMoreWrapper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.R;

import java.util.List;

/**
 * Wraps a list's adapter and adds a footer row (R.layout.load_more) while loading more is
 * enabled. When the footer is bound, that is when the list reaches its end, the listener is asked
 * for more; it is asked again only after the wrapped list changed or loading more was switched
 * on or off.
 * Changes of the wrapped adapter pass through with the same positions, the footer comes last.
 */
public class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // View type of the footer row
    private static final int FOOTER = -2;

    /**
     * Receives this adapter, for example so the listener can read getLoadMoreEnabled.
     */
    public interface OnLoadMoreListener {
        void onLoadMore(@NonNull LoadMoreAdapter adapter);
    }

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mWrappedAdapter;
    private boolean mLoadMoreEnabled = true;
    /**
     * True from the footer's request until the wrapped list changes; while it is true, binding the
     * footer again asks for nothing.
     */
    private boolean mLoadingMore;
    OnLoadMoreListener mLoadMoreListener;

    @SuppressWarnings("unchecked")
    LoadMoreAdapter(RecyclerView.Adapter<?> adapter) {
        mWrappedAdapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mLoadingMore = false;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mLoadingMore = false;
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                mLoadingMore = false;
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mLoadingMore = false;
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mLoadingMore = false;
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // A move leaves mLoadingMore as it is.
                notifyItemMoved(fromPosition, toPosition);
            }
        });
    }

    public boolean getLoadMoreEnabled() {
        return mLoadMoreEnabled;
    }

    void setLoadMoreEnabled(boolean enabled) {
        // The same value returns early, so the footer row is never inserted or removed twice.
        if (enabled == mLoadMoreEnabled) return;
        mLoadingMore = false;
        mLoadMoreEnabled = enabled;
        // The footer's position is the wrapped count: with 10 items it is inserted or removed at
        // position 10.
        if (enabled) notifyItemInserted(mWrappedAdapter.getItemCount());
        else notifyItemRemoved(mWrappedAdapter.getItemCount());
    }

    @Override
    public int getItemCount() {
        return mWrappedAdapter.getItemCount() + (mLoadMoreEnabled ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 wrapped items and the footer on, position 10 gives FOOTER and positions 0 to 9
        // give the wrapped type; with the footer off, every position goes to the wrapped adapter.
        return mLoadMoreEnabled && position == mWrappedAdapter.getItemCount() ? FOOTER : mWrappedAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return getItemViewType(position) == FOOTER ? RecyclerView.NO_ID : mWrappedAdapter.getItemId(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != FOOTER) return mWrappedAdapter.onCreateViewHolder(parent, viewType);
        View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.load_more, parent, false);
        // ViewHolder is abstract, hence the empty anonymous subclass for the footer.
        return new RecyclerView.ViewHolder(footer) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Delegates with empty payloads, so wrapped rows always go through the payload version.
        // For an adapter that doesn't override it, that version falls back to the plain bind.
        onBindViewHolder(holder, position, java.util.Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (getItemViewType(position) != FOOTER) {
            mWrappedAdapter.onBindViewHolder(holder, position, payloads);
        } else if (!mLoadingMore && mLoadMoreListener != null) {
            // Asked after the layout pass, which must not see the list change
            mLoadingMore = true;
            holder.itemView.post(() -> {
                // mLoadMoreEnabled is checked again because loading may have been switched off
                // between the bind and this posted run.
                if (mLoadMoreEnabled) mLoadMoreListener.onLoadMore(this);
            });
        }
    }
}
