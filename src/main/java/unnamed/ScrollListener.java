/*
 * Scroll callbacks for a RecyclerView serving one of two screens chosen by category. With category
 * 0, dynamicObject is a PlaybackManager and mainObject the MainActivity; any other value treats
 * them as a CalendarFragment and its month adapter. In the playback list, scroll-state changes
 * post an ErrorToast to the UI thread, and scrolling records the top position and loads the next
 * page near the end. In the calendar, the shown month follows the scroll direction and, once
 * scrolling stops with a snap helper, the centred view.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

public final class ScrollListener extends cm1 {

    public final byte category;
    public final Object dynamicObject;
    public final Object mainObject;

    public ScrollListener(Object dynamicObject, Object mainObject, byte category) {
        super();
        this.category = category;
        this.dynamicObject = dynamicObject;
        this.mainObject = mainObject;
    }

    @Override
    public final void a(RecyclerView recyclerView, int newState) {

        switch (category) {
            case 0:
                // Runs on every scroll-state change, not only when scrolling stops.
                PlaybackManager p = (PlaybackManager) dynamicObject;
                p.activity.runOnUiThread(new ErrorToast(p, (byte) 0x01));
                break;
            default:
                com.google.android.material.datepicker.e adapter =
                        (com.google.android.material.datepicker.e) mainObject;

                CalendarFragment fragment = (CalendarFragment) dynamicObject;

                // Acts only once scrolling stops and a snap helper exists; layoutManager.e()
                // selects the vertical helper and d() the horizontal one, and with neither no view
                // is found.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (fragment.snapHelper != null) {
                        LinearLayoutManager layoutManager =
                                ((LinearLayoutManager) fragment.recyclerView.getLayoutManager());
                        View snapView;
                        if (layoutManager.e()) {
                            snapView = PageSnapHelper.findCenterView(layoutManager,
                                    fragment.snapHelper.getVerticalHelper(layoutManager));
                        } else if (layoutManager.d()) {
                            snapView = PageSnapHelper.findCenterView(layoutManager,
                                    fragment.snapHelper.getHorizontalHelper(layoutManager));
                        } else {
                            snapView = null;
                        }
                        if (snapView != null) {

                            final int position;
                            // position is vh.b() of RecyclerView.O(snapView), or -1 when that is
                            // null; -1 leaves the current month unchanged.
                            nm1 vh = RecyclerView.O(snapView);
                            if (vh != null) {
                                position = vh.b();
                            } else {
                                position = -1;
                            }

                            if (position != -1) {
                                fragment.currentMonth = adapter.o(position);
                                fragment.monthLabel.setText(adapter.o(position).c());
                                fragment.onMonthSelected(position);
                            }
                        }
                        // Runs after every idle check with a snap helper, even when no centred
                        // view or position was found.
                        fragment.updateNavigation();
                    }
                }
                break;
        }
    }

    @Override
    public final void b(RecyclerView recyclerView, int dx, int dy) {

        switch (category) {
            case 0:
                PlaybackManager p = (PlaybackManager) dynamicObject;
                p.positionLoadingIndicator();
                // R0() and the top child's offset below the padding go into static fields; an
                // empty list stores offset 0.
                PlaybackManager.unsetIndex = p.layoutManager.R0();
                View topChild = recyclerView.getChildAt(0);
                PlaybackManager.unsetPosition = topChild == null ? 0 : topChild.getTop() - recyclerView.getPaddingTop();
                if (dy > 0) { // only load when scrolling down
                    int lastVisibleItem = p.layoutManager.v();
                    int totalItemCount = p.layoutManager.F();
                    // Only downward scrolls get here, and loading triggers when R0() plus v()
                    // reaches 80% of F(); e.g. with F() 50, a sum of 40 or more.
                    if (p.layoutManager.R0() + lastVisibleItem >= totalItemCount * 0.8) {
                        int columnCount = AppGlobals.columnCount;
                        // columnCount 3 drives video pages and 4 playlist pages; any other value
                        // loads nothing.
                        if (columnCount == 3) {

                            // A positive activeIndex loads the next page; -1 shows the no-more
                            // toast once per manager via noMoreVideosShown, and 0 does neither.
                            // videoLoading blocks overlapping loads, but the DelayedAction is
                            // posted regardless.
                            if (AppGlobals.activeIndex != -1) {
                                ((MainActivity) mainObject).runOnUiThread(new DelayedAction(this, (byte) 0x00));
                            }
                            if (!p.videoLoading) {
                                if (AppGlobals.activeIndex > 0) {
                                    p.loadNextVideoPage();
                                } else if (AppGlobals.activeIndex == -1
                                        && !p.noMoreVideosShown) {
                                    p.noMoreVideosShown = true;
                                    ((MainActivity) mainObject).showResourceToast(R.string.sonostube_no_more_videos);
                                }
                            }

                        } else if (columnCount == 4) {

                            // Same pattern with channelId: a non-empty id loads the next playlist
                            // page, null shows the toast once, and an empty id does neither. The
                            // DelayedAction is posted for any non-null id, even while loading.
                            if (AppGlobals.channelId != null) {
                                ((MainActivity) mainObject).runOnUiThread(new DelayedAction(this, (byte) 0x01));
                            }

                            if (!p.playlistLoading) {
                                if (AppGlobals.channelId != null && !AppGlobals.channelId.isEmpty()) {
                                    p.loadNextPlaylistPage();
                                } else if (AppGlobals.channelId == null && !p.noMorePlaylistShown) {
                                    p.noMorePlaylistShown = true;
                                    ((MainActivity) mainObject).showResourceToast(R.string.sonostube_no_more_videos);
                                }
                            }

                        }
                    } // load next page when 80% scrolled
                }
                break;
            default:

                com.google.android.material.datepicker.e adapter =
                        (com.google.android.material.datepicker.e) mainObject;

                CalendarFragment fragment = (CalendarFragment) dynamicObject;

                final int position;
                final RecyclerView rv = fragment.recyclerView;
                // Scrolling left (dx < 0) takes R0(), otherwise S0(). currentMonth follows only
                // without a snap helper, because a() sets it from the centred view, but the label
                // and onMonthSelected update on every scroll event.
                if (dx < 0) {
                    position = ((LinearLayoutManager) rv.getLayoutManager()).R0();
                } else {
                    position = ((LinearLayoutManager) rv.getLayoutManager()).S0();
                }
                if (fragment.snapHelper == null) {
                    fragment.currentMonth = adapter.o(position);
                }

                fragment.monthLabel.setText(adapter.o(position).c());
                fragment.onMonthSelected(position);
                break;
        }
    }
}
