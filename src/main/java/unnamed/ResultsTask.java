/*
 * Runs one UI update on a SearchFragment, chosen by kind, and posts further instances of itself
 * through runOnUiThread. Kinds cover showing and hiding progress, stopping the swipe refresh,
 * end-of-results toasts, refreshing the group button, paging when the list reaches its bottom, and
 * resetting to trends. Branches read and write search state kept in AppData2 and in the fragment's
 * own flags.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;

import org.json.JSONException;

public final class ResultsTask implements Runnable
{
	/**
	 * Kinds 0 to 16 are handled, several sharing a branch; any other value only stops the refresh
	 * indicator.
	 */
	public final byte kind;

	public final SearchFragment owner;

	public ResultsTask ( final SearchFragment f, final byte v )
	{
		this.kind = v;
		this.owner = f;
	}

	@Override
	public final void run ()
	{
		final View localView;
		final SearchFragment searchFragment = this.owner;
		switch ( this.kind )
		{
			case 0:
				searchFragment.progressBar.setVisibility(View.VISIBLE);
				break;
			case 1:
			{
				final MessageDialog dialog = new MessageDialog(searchFragment.activity);
				dialog.applyDefaults();
				// Shows AppData2.refreshToken in a dialog with only a close button that ignores
				// back and outside touches.
				dialog.message = AppData2.refreshToken;
				dialog.setNegativeText(R.string.sonostube_close);
				dialog.cancelable = false;
				dialog.cancelOnTouchOutside = false;
				dialog.autoDismiss = false;
				dialog.onNegative = new SimpleCallback((byte) 4);
				dialog.show();
				break;
			}
			case 2:
				searchFragment.activity.showResourceToast(R.string.sonostube_no_more_results);
				searchFragment.swipeRefresh.setRefreshing(false);
				break;
			case 3:
				searchFragment.resetSearch(false);
				break;
			case 4:
				localView = searchFragment.rootView;
				// Button is looked up once and cached; while the root view is null it stays null
				// and the updates below are skipped.
				if (searchFragment.groupButton == null && localView != null)
				{
					( searchFragment.groupButton = (Button) localView.findViewById(R.id.sonos_group_button) )
							.setTypeface(AppData2.regularFont);
				}
				// With no entries in itemsById the button shows the discovering text and it and
				// its parent are disabled; otherwise it shows room names and is enabled, only when
				// those are non-null.
				if (AppData2.itemsById.isEmpty())
				{
					final TextView button = searchFragment.groupButton;
					if ( button != null )
					{
						button.setText(R.string.sonostube_discovery_info_discovering);
						searchFragment.groupButton.setEnabled(false);
						( (View) searchFragment.groupButton.getParent() ).setEnabled(false);
					}
				}
				else
				{
					final String sonosGroupName = MainActivity.getRoomNames();
					final TextView button = searchFragment.groupButton;
					if ( button != null && sonosGroupName != null )
					{
						button.setText(sonosGroupName);
						searchFragment.groupButton.setEnabled(true);
						( (View) searchFragment.groupButton.getParent() ).setEnabled(true);
					}
				}
				break;
			case 5:
			case 7:
				searchFragment.isEmptyPending = false;
				searchFragment.progressBar.setVisibility(View.GONE);
				searchFragment.swipeRefresh.setRefreshing(false);
				break;
			case 6:
			case 15:
				searchFragment.endlessScroll.setEnabled(false);
				break;
			case 8:
				searchFragment.swipeRefresh.setRefreshing(false);
				break;
			case 9:
				// Paging triggers only when the list cannot scroll down yet can scroll up, i.e. at
				// the bottom of content taller than the view.
				if (!searchFragment.resultsList.canScrollVertically(1)
						&& searchFragment.resultsList.canScrollVertically(-1))
				{
					// In search mode a non-empty lastQuery fetches nextQuery, and a null lastQuery
					// posts the no-more-results toast once via queryRequested; outside search
					// trends load the same way, with kind 11 guarded by nextRequested. An empty
					// lastQuery does neither.
					if (AppData2.isSearching)
					{
						if (AppData2.nextQuery != null && !searchFragment.isQueryLoading)
						{
							if (AppData2.lastQuery != null && !AppData2.lastQuery.isEmpty())
							{
								searchFragment.searchQuery(AppData2.nextQuery);
							}
							else if (AppData2.lastQuery == null && !searchFragment.queryRequested)
							{
								searchFragment.queryRequested = true;
								searchFragment.activity.runOnUiThread(new ResultsTask(searchFragment, (byte)10));
							}
						}
					}
					else if (!searchFragment.isLoadingNext)
					{
						if (AppData2.lastQuery != null  && !AppData2.lastQuery.isEmpty())
						{
							searchFragment.loadTrends();
						}
						else if (AppData2.lastQuery == null && !searchFragment.nextRequested)
						{
							searchFragment.nextRequested = true;
							searchFragment.activity.runOnUiThread(new ResultsTask(searchFragment, (byte)11));
						}
					}
				}
				break;
			case 10:
				searchFragment.swipeRefresh.setRefreshing(false);
				searchFragment.activity.showResourceToast(R.string.sonostube_no_more_results);
				break;
			case 11:
				searchFragment.swipeRefresh.setRefreshing(false);
				searchFragment.activity.showResourceToast(R.string.sonostube_no_more_videos);
				break;
			case 12:
				searchFragment.progressBar.setVisibility(View.VISIBLE);
				break;
			case 13:
				try
				{
					AppData2.ctaIds.clear();
				}
				catch (ArrayIndexOutOfBoundsException e)
				{}
				// Cached view holders are discarded along with ctaIds before TaskDispatcher2 kind
				// 17 redraws the adapter.
				searchFragment.resultsList.getRecycledViewPool().clear();
				searchFragment.resultAdapter.activity.runOnUiThread(new TaskDispatcher2(searchFragment.resultAdapter,(byte) 17));
				break;
			case 14:
				try
				{
					QueueUtil.ensureInitialized(searchFragment.activity);
					final TrendsRequest trendsRequest = new TrendsRequest(searchFragment.activity);
					new Thread(new FetchContinuation(trendsRequest,(byte) 1)).start();
					if ( AppData2.refreshToken.isEmpty() == false )
					{
						searchFragment.activity.runOnUiThread(new ResultsTask(searchFragment, (byte)1));
					}
					// Outside search mode all search state is reset and nextRequested cleared, so
					// the end-of-list toast can show again after trends load.
					if (! AppData2.isSearching )
					{
						try
						{
							AppData2.resultIds.clear();
						}
						catch (ArrayIndexOutOfBoundsException e)
						{}
						AppData2.lastQuery = "";
						searchFragment.clearSearchState();
						try
						{
							SearchFragment.savedQueries.clear();
						}
						catch (ArrayIndexOutOfBoundsException e)
						{}
						AppData2.isSearching = false;
						AppData2.nextQuery = null;
						SystemClassLoader.logWithTag("Search_Fetch Trends");
						searchFragment.nextRequested = false;
						searchFragment.loadTrends();
					}
					searchFragment.activity.playbackNotifier.notifyChanged();
				}
				catch (final JSONException e)
				{
					// keep 'er movin!
				}
				break;
			case 16:
				searchFragment.activity.showResourceToast(R.string.sonostube_no_more_videos);
				searchFragment.swipeRefresh.setRefreshing(false);
				break;
			default:
				searchFragment.swipeRefresh.setRefreshing(false);
		}
	}
}
