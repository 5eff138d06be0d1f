/*
 * One RecyclerView scroll listener serves several screens; the type byte picks the behaviour and
 * tells which class target is cast to. onScrollStateChanged mostly posts a UI task to the target's
 * activity, and for type 2 starts a load-more call on the adapter wrapper once scrolling stops at
 * the end of the list. onScrolled saves the first position and its pixel offset so a screen can
 * restore its scroll later. When scrolling down past 80% of the items, it asks for the next page
 * or shows a one-time "no more" toast, guarded by flags on the target and by shared AppGlobals
 * fields. Type 0 instead moves the thumbs of a FastScroller.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import frontier.sonostube.R;

import java.util.ArrayList;

public final class LoadMoreScrollListener extends OnScrollListener
{

    @SuppressWarnings("unused")
    private void noopScroll(final RecyclerView hotelListRecyclerView, final int dx, final int dy) {
    }

    /**
     * Selects the branch: 0 FastScroller, 1 FavoritePlaylistFragment, 2 LoadMoreAdapterWrapper, 3
     * VideoListFragment, 4 SearchFragment, 5 PlaylistController, 6 SubscriptionVideosFragment; 7
     * and any other value fall to the YoutubePlaylistFragment branches.
     */
    public final byte type;
    /**
     * The object the branch for type casts to, so the two must match or the cast fails.
     */
    public final Object target;

    public LoadMoreScrollListener(Object object, final byte type) {
        this.type = type;
        target = object;
    }

    @Override
    public final void onScrollStateChanged(final RecyclerView hotelListRecyclerView, final int n) {
        // Types 0, 3 and 6 have no case here, so they ignore state changes.
        switch (type) {
            case 1: {
                final FavoritePlaylistFragment fs = (FavoritePlaylistFragment) target;
                fs.activity.runOnUiThread(new UiTask3(fs, (byte) 1));
            }
            break;
            case 2: {
                final LoadMoreAdapterWrapper x = (LoadMoreAdapterWrapper) target;
                // Load-more runs only when the footer is visible, no load is in flight, the new
                // state is 0, and a listener is set.
                if (!x.isLoadMoreVisible() || x.loadingMore || n != 0 || x.loadMoreListener == null) {
                    break;
                }
                final LayoutManager layoutManager2;
                // Each layout-manager branch breaks out unless the largest value it gets reaches
                // F() - 1; a null layout manager also breaks out.
                if ((layoutManager2 = hotelListRecyclerView.getLayoutManager()) instanceof LinearLayoutManager) {
                    if (((LinearLayoutManager) layoutManager2).S0() < layoutManager2.F() - 1) {
                        break;
                    }
                }
                else if (layoutManager2 instanceof StaggeredGridLayoutManager) {
                    int span = ((StaggeredGridLayoutManager)layoutManager2).p;
                    // Gathers one value per span from h(...), scanning each span's view list
                    // forward or backward depending on w, and then keeps the maximum, so any span
                    // reaching F() - 1 is enough.
                    int[] array = new int[span];
                    for (int n2 = 0; n2 < ((StaggeredGridLayoutManager)layoutManager2).p; ++n2) {
                        BufferState bufferState = ((StaggeredGridLayoutManager)layoutManager2).q[n2];
                        boolean b = ((StaggeredGridLayoutManager)bufferState.f).w;
                        ArrayList<View> arrayList = bufferState.a;
                        array[n2] = (b ? bufferState.h(0, arrayList.size(), true, false) : bufferState.h(arrayList.size() - 1, -1, true, false));
                    }
                    int n3 = array[0];
                    for (int i = 0; i < span; ++i) {
                        final int n4 = array[i];
                        if (n4 > n3) {
                            n3 = n4;
                        }
                    }
                    if (n3 < layoutManager2.F() - 1) {
                        break;
                    }
                }
                else if (layoutManager2 == null || ((GridLayoutManager)layoutManager2).S0() < layoutManager2.F() - 1) {
                    break;
                }
                // Set before calling the listener so later idle events skip the load; this method
                // never clears it.
                x.loadingMore = true;
                x.loadMoreListener.onLoadMore(x.loadMoreConfig);
            }
            break;
            case 4: {
                final SearchFragment qs = (SearchFragment) target;
                qs.activity.runOnUiThread(new ResultsTask(qs, (byte) 9));
            }
            break;
            case 5: {
                final PlaylistController ps = (PlaylistController) target;
                ps.activity.runOnUiThread(new RefreshRunnable(ps, (byte) 5));
            }
            break;
            case 7: {
                final YoutubePlaylistFragment ls = (YoutubePlaylistFragment) target;
                ls.activity.runOnUiThread(new PlaylistLoadTask(ls, (byte) 2));
            }
        }
    }

    @Override
    public final void onScrolled(final RecyclerView hotelListRecyclerView, final int n, final int n2) {
        // Every branch that saves a position uses the first child's top minus the list's top
        // padding as the offset, or 0 when there is no child; for example, a top of 20 with
        // padding 32 gives -12.
        switch (type) {
            case 1: {
                final FavoritePlaylistFragment fs = (FavoritePlaylistFragment) target;
                fs.savedScrollIndex = fs.layoutManager.R0();
                final View child = hotelListRecyclerView.getChildAt(0);
                fs.savedScrollOffset = ((child == null) ? 0 : (child.getTop() - hotelListRecyclerView.getPaddingTop()));
                int n3;
                int n4;
                // The fetch check runs only while scrolling down (dy > 0). For example, with F() =
                // 50 the threshold is 40.0, so R0() = 30 plus v() = 10 triggers it.
                if (n2 > 0) {
                    n3 = fs.layoutManager.v();
                    n4 = fs.layoutManager.F();
                    if (fs.layoutManager.R0() + n3 >= n4 * 0.8) {
                        // This task is posted every time the threshold is hit while an override
                        // exists, even before the end checks.
                        if (AppGlobals.queryOverride != null) {
                            fs.activity.runOnUiThread(new RefreshEndTask(this, (byte) 0));
                        }
                        if (!fs.reachedEnd) {
                            // A non-empty override loads more. A null override shows the toast
                            // once, through noMoreVideos. An empty override does neither.
                            if (AppGlobals.queryOverride != null && !AppGlobals.queryOverride.isEmpty()) {
                                fs.loadMore();
                            }
                            else if (AppGlobals.queryOverride == null && !fs.noMoreVideos) {
                                fs.noMoreVideos = true;
                                fs.activity.showToast(R.string.sonostube_no_more_videos);
                                fs.activity.runOnUiThread(new RefreshEndTask(this, (byte) 1));
                            }
                        }
                    }
                    break;
                }
                break;
            }
            case 4: {
                final SearchFragment qs = (SearchFragment) target;
                qs.savedScrollPosition = qs.layoutManager.R0();
                final View child2 = hotelListRecyclerView.getChildAt(0);
                qs.savedScrollOffset = ((child2 == null) ? 0 : (child2.getTop() - hotelListRecyclerView.getPaddingTop()));
                int n5;
                int n6;
                if (n2 > 0) {
                    n5 = qs.layoutManager.v();
                    n6 = qs.layoutManager.F();
                    if (qs.layoutManager.R0() + n5 >= n6 * 0.8) {
                        if (AppGlobals.lastQuery != null) {
                            qs.activity.runOnUiThread(new SearchStepTask(this, (byte) 0));
                        }
                        // isSearching picks between continuing the search with nextQuery and
                        // loading trends; queryRequested and nextRequested make each fallback task
                        // post only once.
                        if (AppGlobals.isSearching) {
                            if (AppGlobals.nextQuery != null && !qs.isQueryLoading) {
                                if (AppGlobals.lastQuery != null && !AppGlobals.lastQuery.isEmpty()) {
                                    qs.searchQuery(AppGlobals.nextQuery);
                                }
                                else if (AppGlobals.lastQuery == null && !qs.queryRequested) {
                                    qs.queryRequested = true;
                                    qs.activity.runOnUiThread(new SearchStepTask(this, (byte) 1));
                                }
                            }
                        }
                        else if (!qs.isLoadingNext) {
                            if (AppGlobals.lastQuery != null && !AppGlobals.lastQuery.isEmpty()) {
                                qs.loadTrends();
                            }
                            else if (AppGlobals.lastQuery == null && !qs.nextRequested) {
                                qs.nextRequested = true;
                                qs.activity.runOnUiThread(new SearchStepTask(this, (byte) 2));
                            }
                        }
                    }
                    break;
                }
                break;
            }
            case 5: {
                final PlaylistController ps = (PlaylistController) target;
                ps.savedScrollPosition = ps.layoutManager.R0();
                final View child3 = hotelListRecyclerView.getChildAt(0);
                ps.savedScrollOffset = ((child3 == null) ? 0 : (child3.getTop() - hotelListRecyclerView.getPaddingTop()));
                int n7;
                int n8;
                if (n2 > 0) {
                    n7 = ps.layoutManager.v();
                    n8 = ps.layoutManager.F();
                    if (ps.layoutManager.R0() + n7 >= n8 * 0.8) {
                        // defaultIndex -1 marks the end and gives one toast, guarded by
                        // noMoreVideos; above 0 it loads videos; exactly 0 only posts task 0.
                        if (AppGlobals.defaultIndex != -1) {
                            ps.activity.runOnUiThread(new SonosTask2(this, (byte) 0));
                        }
                        if (!ps.loading) {
                            if (AppGlobals.defaultIndex > 0) {
                                ps.loadVideos();
                            }
                            else if (AppGlobals.defaultIndex == -1 && !ps.noMoreVideos) {
                                ps.noMoreVideos = true;
                                ps.activity.showToast(R.string.sonostube_no_more_videos);
                                ps.activity.runOnUiThread(new SonosTask2(this, (byte) 1));
                            }
                        }
                    }
                    break;
                }
                break;
            }
            case 0: {
                final FastScroller ws = (FastScroller) target;
                final int scrollOffsetX = hotelListRecyclerView.computeHorizontalScrollOffset();
                final int scrollOffsetY = hotelListRecyclerView.computeVerticalScrollOffset();
                final int touchSlop = ws.touchSlop;
                final int state = ws.recyclerView.computeVerticalScrollRange();
                final int viewHeight = ws.viewHeight;
                // A bar is shown only when content exceeds the view and the view is at least
                // touchSlop long; with both hidden, the scroller goes to state 0 and returns.
                ws.verticalVisible = (state - viewHeight > 0 && viewHeight >= touchSlop);
                final int state2 = ws.recyclerView.computeHorizontalScrollRange();
                final int viewWidth = ws.viewWidth;
                ws.horizontalVisible = (state2 - viewWidth > 0 && viewWidth >= touchSlop);
                if (!ws.verticalVisible) {
                    if (!ws.horizontalVisible) {
                        if (ws.state != 0) {
                            ws.setState(0);
                        }
                        break;
                    }
                }
                else {
                    // For example, viewHeight 1000, range 4000 and offset 1000 give thumb Y = 1000
                    // * 1500 / 4000 = 375 and height min(1000, 1000000 / 4000) = 250, using
                    // integer division.
                    ws.verticalThumbY = (int)(viewHeight * (scrollOffsetY + viewHeight / 2.0f) / state);
                    ws.verticalThumbHeight = Math.min(viewHeight, viewHeight * viewHeight / state);
                }
                if (ws.horizontalVisible) {
                    ws.horizontalThumbX = (int)(viewWidth * (scrollOffsetX + viewWidth / 2.0f) / state2);
                    ws.horizontalThumbWidth = Math.min(viewWidth, viewWidth * viewWidth / state2);
                }
                final byte state3 = ws.state;
                // Only states 0 and 1 are moved to 1; any other state the scroller is in is left
                // unchanged.
                if (state3 == 0 || state3 == 1) {
                    ws.setState(1);
                }
                break;
            }
            case 6: {
                final SubscriptionVideosFragment ss = (SubscriptionVideosFragment) target;
                ss.savedPosition = ss.layoutManager.R0();
                final View child4 = hotelListRecyclerView.getChildAt(0);
                ss.savedOffset = ((child4 == null) ? 0 : (child4.getTop() - hotelListRecyclerView.getPaddingTop()));
                int n9;
                int n10;
                if (n2 > 0) {
                    n9 = ss.layoutManager.v();
                    n10 = ss.layoutManager.F();
                    // The flag stops the recent-videos toast from repeating, and an empty list
                    // never shows it.
                    if (ss.layoutManager.R0() + n9 >= n10 * 0.8 && !ss.loading && ((ArrayList) ss.adapter.items).size() > 0) {
                        ss.loading = true;
                        ss.activity.showToast(R.string.sonostube_no_more_recent_videos);
                    }
                    break;
                }
                break;
            }
            // Type 2 does all its work in onScrollStateChanged.
            case 2:
                break;
            case 3: {
                final VideoListFragment vs = (VideoListFragment) target;
                vs.savedPosition = vs.layoutManager.R0();
                final View child6 = hotelListRecyclerView.getChildAt(0);
                vs.savedOffset = ((child6 == null) ? 0 : (child6.getTop() - hotelListRecyclerView.getPaddingTop()));
                break;
            }
            default: {
                final YoutubePlaylistFragment youtubePlaylistFragment = (YoutubePlaylistFragment) target;
                youtubePlaylistFragment.savedPosition = youtubePlaylistFragment.layoutManager.R0();
                final View child5 = hotelListRecyclerView.getChildAt(0);
                youtubePlaylistFragment.savedOffset = ((child5 == null) ? 0 : (child5.getTop() - hotelListRecyclerView.getPaddingTop()));
                int n11;
                int n12;
                if (n2 > 0) {
                    n11 = youtubePlaylistFragment.layoutManager.v();
                    n12 = youtubePlaylistFragment.layoutManager.F();
                    if (youtubePlaylistFragment.layoutManager.R0() + n11 >= n12 * 0.8) {
                        if (AppGlobals.queryOverride != null) {
                            youtubePlaylistFragment.activity.runOnUiThread(new PlaylistScrollTask(this, (byte) 0));
                        }
                        if (!youtubePlaylistFragment.reachedEnd) {
                            if (AppGlobals.queryOverride != null && !AppGlobals.queryOverride.isEmpty()) {
                                youtubePlaylistFragment.loadVideos();
                            }
                            else if (AppGlobals.queryOverride == null && !youtubePlaylistFragment.loading) {
                                youtubePlaylistFragment.loading = true;
                                youtubePlaylistFragment.activity.showToast(R.string.sonostube_no_more_videos);
                                youtubePlaylistFragment.activity.runOnUiThread(new PlaylistScrollTask(this, (byte) 1));
                            }
                        }
                    }
                    break;
                }
                break;
            }
        }
    }
}
