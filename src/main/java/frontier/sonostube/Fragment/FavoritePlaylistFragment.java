/*
 * Shows one playlist's videos in a dialog, fetching them page by page from YouTube on a background
 * thread and handing them to FavoritePlaylistVideoAdapter. Paging state lives in the shared Utils
 * fields: ytPageToken is "" before the first page, a non-empty string while more pages exist, and
 * null at the end, and ytVideoIdList remembers every id already shown. Each fetch first lists
 * playlist items, then requests duration and statistics for the kept ids, and only items that got
 * a duration reach the adapter on the UI thread. Further pages are requested from the scroll
 * listener, the load-more footer and loadAgain after each fetch, while swipe-to-refresh resets
 * everything and starts over.
 */
package frontier.sonostube.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import frontier.sonostube.LoadMoreWrapper.LoadMoreWrapper;
import frontier.sonostube.Media.FavoritePlaylistVideoAdapter;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.R;
import frontier.sonostube.Utils;
import frontier.sonostube.YouTube.YouTube;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritePlaylistFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Static, so the scroll position outlives this instance; index -1 means nothing saved yet, and
	 * top is the first visible row's pixel offset below the list's top padding.
	 */
	private static int index = -1, top = -1;

	private FavoritePlaylistVideoAdapter fPlaylistAdapter = null;
	private LinearLayoutManager itemListLayoutManager = null;
	private ProgressBar loadingIndicator = null;
	private SwipeRefreshLayout swipe = null;
	private RecyclerView rvVideos = null;
	private LoadMoreWrapper mWrapper = null;

	/**
	 * fetching is true from the start of fetchYouTubePlaylistVideos until its worker thread
	 * finishes, fetchedAllVideos limits the "no more videos" toast to once per load, and
	 * refreshPending holds a refresh that arrived mid-fetch; they are volatile because the worker
	 * thread reads and writes them too.
	 */
	private volatile boolean fetching = false;
	private volatile boolean fetchedAllVideos = false;
	private volatile boolean refreshPending = false;
	private String playlistId;
	private String playlistTitle;

	public FavoritePlaylistFragment() {
		// Required empty public constructor
	}

	/**
	 * onCreate reads the same values back from the arguments bundle set in newInstance, so they
	 * also return when the framework recreates the fragment through the empty constructor.
	 */
	private FavoritePlaylistFragment(String playlistId, String playlistTitle) {
		this.playlistId = playlistId;
		this.playlistTitle = playlistTitle;
	}

	public static FavoritePlaylistFragment newInstance(String playlistId, String playlistTitle) {
		FavoritePlaylistFragment fragment = new FavoritePlaylistFragment(playlistId, playlistTitle);
		Bundle args = new Bundle();
		args.putString("playlistId", playlistId);
		args.putString("playlistTitle", playlistTitle);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			playlistId = args.getString("playlistId");
			playlistTitle = args.getString("playlistTitle");
		}

		// Built once per fragment rather than per view, so every onCreateView attaches the same
		// adapter together with the items it has already loaded.
		itemListLayoutManager = new LinearLayoutManager(getContext());
		fPlaylistAdapter = new FavoritePlaylistVideoAdapter(activity, this, playlistId);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favorite_playlist, container, false);

		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				if (Utils.darkMode) {
					window.setNavigationBarColor(getResources().getColor(R.color.navi_dark));
				} else {
					window.setNavigationBarColor(getResources().getColor(R.color.navi_light));
				}
			}
		}

		ImageButton playButton = view.findViewById(R.id.favorite_playlist_videos_play_button);
		ImageButton closeButton = view.findViewById(R.id.favorite_playlist_videos_close_button);
		swipe = view.findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);
		swipe.setColorSchemeResources(R.color.red);

		TextView title = view.findViewById(R.id.favorite_playlist_videos_title);
		title.setTypeface(Utils.boldPanton);
		title.setText(playlistTitle);

		playButton.setOnClickListener(v -> fPlaylistAdapter.playAll());
		closeButton.setOnClickListener(v -> dismiss());

		// Setup widgets
		loadingIndicator = view.findViewById(R.id.favorite_playlist_videos_load);

		rvVideos = view.findViewById(R.id.favorite_playlist_videos_list);
		rvVideos.setHasFixedSize(false);
		rvVideos.setLayoutManager(itemListLayoutManager);
		rvVideos.setAdapter(fPlaylistAdapter);
		rvVideos.clearOnScrollListeners();

		SimpleItemAnimator itemAnimator = (SimpleItemAnimator) rvVideos.getItemAnimator();
		if (itemAnimator != null) {
			// Turning off change animations means rebinding rows through updateData does not
			// crossfade each changed row.
			itemAnimator.setSupportsChangeAnimations(false);
		}

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Returning false leaves the touch to the RecyclerView, so the list still scrolls after
		// the keyboard is hidden.
		rvVideos.setOnTouchListener((v, event) -> {
			if (imm != null) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return false;
		});

		rvVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Saved on every scroll so onResume can restore the same position later.
				index = itemListLayoutManager.findFirstVisibleItemPosition();
				View firstItem = recyclerView.getChildAt(0);
				top = (firstItem == null) ? 0 : (firstItem.getTop() - recyclerView.getPaddingTop());

				if (dy > 0) {
					int visibleItemCount = itemListLayoutManager.getChildCount();
					int totalItemCount = itemListLayoutManager.getItemCount();
					int pastVisibleItems = itemListLayoutManager.findFirstVisibleItemPosition();
					// Pages ahead once the last visible row passes 80% of the loaded items, e.g.
					// 20 items, 5 visible, first visible at 11: 5 + 11 = 16 >= 16, so the next
					// page is requested.
					if ((visibleItemCount + pastVisibleItems) >= (totalItemCount * 0.8)) {
						if (Utils.ytPageToken != null) {
							activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(true));
						}

						// A "" token means the first page is still loading, so nothing is
						// requested here; null means the list has ended, which is reported only
						// once.
						if (!fetching) {
							if (Utils.ytPageToken != null && !Utils.ytPageToken.equals("")) {
								fetchYouTubePlaylistVideos();
							} else if (Utils.ytPageToken == null && !fetchedAllVideos) {
								fetchedAllVideos = true;
								activity.showToast(R.string.sonostube_no_more_videos);
								activity.runOnUiThread(() -> swipe.setRefreshing(false));
							}
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Re-checks the bottom-of-list condition every time scrolling starts or stops, not
				// just on downward movement.
				loadAgain();
			}
		});

		// The wrapper adds a load-more footer to the adapter; it starts disabled, the scroll
		// listener enables it while a token exists, and a fetch that reaches the last page
		// disables it again.
		mWrapper = LoadMoreWrapper.with(fPlaylistAdapter);
		mWrapper.setLoadMoreEnabled(false);
		mWrapper.setListener(wrapper -> {
			if (wrapper.getLoadMoreEnabled()) {
				fetchYouTubePlaylistVideos();
			}
		}).into(rvVideos);

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Starts from an empty shared id list and the "" token, which makes the first fetch show
		// the loading indicator.
		if (playlistId != null) {
			try {
				Utils.ytVideoIdList.clear();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			Utils.ytPageToken = "";
			fetchedAllVideos = false;
			fetchYouTubePlaylistVideos();
		} else {
			activity.showToast(R.string.sonostube_playlist_not_exist);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Because index and top are static, the restored position can come from an earlier
		// instance of this dialog.
		if (index != -1) {
			itemListLayoutManager.scrollToPositionWithOffset(index, top);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// toInfo is a one-shot flag: clearing it here makes the next close go back to the library.
		if (Utils.toInfo) {
			Utils.toInfo = false;
			activity.selectInfo();
		} else {
			activity.backToLibrary();
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRefresh() {
		if (playlistId != null) {
			// While an earlier fetch is still running, the refresh is deferred; that fetch runs it
			// again once it has finished, so two fetches never run at once.
			refreshPending = true;
			if (fetching) {
				return;
			}
			refreshPending = false;

			try {
				Utils.ytVideoIdList.clear();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			Utils.ytPageToken = "";

			try {
				fPlaylistAdapter.clear();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			// Drops pooled row views along with the cleared adapter data before the first page is
			// fetched again.
			rvVideos.getRecycledViewPool().clear();
			fPlaylistAdapter.updateData();
			fetchedAllVideos = false;
			fetchYouTubePlaylistVideos();
		} else {
			activity.showToast(R.string.sonostube_playlist_not_exist);
			swipe.setRefreshing(false);
		}
	}

	private void fetchYouTubePlaylistVideos() {
		// A second request while one is running only stops the spinner; onRefresh avoids this path
		// by deferring through refreshPending instead.
		if (fetching) {
			activity.runOnUiThread(() -> swipe.setRefreshing(false));
			return;
		}
		fetching = true;

		// A null token means the last page was already loaded, so the flag is released at once
		// without starting a thread.
		if (Utils.ytPageToken == null) {
			if (!fetchedAllVideos) {
				fetchedAllVideos = true;
				activity.showToast(R.string.sonostube_no_more_videos);

				activity.runOnUiThread(() -> swipe.setRefreshing(false));
			}

			fetching = false;
			return;
		} else if (Utils.ytPageToken.equals("")) {
			// The full-screen indicator is only for the first page; later pages rely on the
			// load-more footer.
			loadingIndicator.setVisibility(View.VISIBLE);
		}

		// Per-page collections: the list keeps playlist order, and the map lets the second request
		// fill in details by id.
		Map<String, YouTubeMedia> _ytVideoMap = new HashMap<>();
		List<String> _ytVideoIdList = new ArrayList<>();

		new Thread(() -> {
			// Runs off the UI thread; a null response skips parsing but still reaches the cleanup
			// below that hides the indicator and clears fetching.
			JSONObject response = YouTube.listYouTubePlaylistVideos(playlistId, Utils.ytPageToken);

			if (response != null) {
				try {
					// A missing nextPageToken or an empty item list both mark the last page by
					// setting the token to null and disabling the footer.
					if (response.has("nextPageToken")) {
						Utils.ytPageToken = response.getString("nextPageToken");
					} else {
						Utils.ytPageToken = null;
						activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(false));
					}

					JSONArray jArray = response.getJSONArray("items");
					if (jArray.length() == 0) {
						Utils.ytPageToken = null;
						activity.runOnUiThread(() -> mWrapper.setLoadMoreEnabled(false));
					}

					for (int i = 0; i < jArray.length(); i++) {
						JSONObject vInfo = jArray.getJSONObject(i);

						if (vInfo.has("snippet")) {
							JSONObject snippet = vInfo.getJSONObject("snippet");

							// Items whose liveBroadcastContent is anything other than "none" are
							// skipped.
							if (snippet.has("liveBroadcastContent") && !snippet.getString("liveBroadcastContent").equals("none")) {
								continue;
							} else if (snippet.has("resourceId")) {
								JSONObject resourceId = snippet.getJSONObject("resourceId");
								String videoId = resourceId.has("videoId") ? resourceId.getString("videoId") : null;

								// The shared list removes duplicates across pages; the id is
								// recorded before the title check, so an untitled item still
								// counts as seen.
								if (videoId != null && !Utils.ytVideoIdList.contains(videoId)) {
									Utils.ytVideoIdList.add(videoId);
								} else {
									continue;
								}

								String title = snippet.has("title") ? StringEscapeUtils.unescapeXml(snippet.getString("title")) : null;
								if (title == null) {
									continue;
								}

								String description = snippet.has("description") ? snippet.getString("description") : null;
								String channelTitle = snippet.has("channelTitle") ? snippet.getString("channelTitle") : null;
								String publishedAt = snippet.has("publishedAt") ? snippet.getString("publishedAt") : null;

								String thumbnail = null, highThumbnail = null;
								if (snippet.has("thumbnails")) {
									JSONObject thumbnails = snippet.getJSONObject("thumbnails");

									// The list thumbnail comes from "medium"; the large one takes
									// the first present of maxres, standard and high, then falls
									// back to the video-id thumbnail and finally to the list
									// thumbnail.
									if (thumbnails.has("medium")) {
										JSONObject mediumVal = thumbnails.getJSONObject("medium");
										if (mediumVal.has("url")) {
											thumbnail = mediumVal.getString("url");
										}
									}

									if (thumbnails.has("maxres")) {
										JSONObject highVal = thumbnails.getJSONObject("maxres");
										if (highVal.has("url")) {
											highThumbnail = highVal.getString("url");
										}
									} else if (thumbnails.has("standard")) {
										JSONObject highVal = thumbnails.getJSONObject("standard");
										if (highVal.has("url")) {
											highThumbnail = highVal.getString("url");
										}
									} else if (thumbnails.has("high")) {
										JSONObject highVal = thumbnails.getJSONObject("high");
										if (highVal.has("url")) {
											highThumbnail = highVal.getString("url");
										}
									}
								}

								if (thumbnail == null) {
									thumbnail = YouTube.getVideoThumbnail(videoId);
								}
								if (highThumbnail == null) {
									highThumbnail = thumbnail;
								}

								// Save video info into class
								_ytVideoIdList.add(videoId);
								_ytVideoMap.put(videoId, new YouTubeMedia(videoId, "youtube#video", title, channelTitle, description, publishedAt, thumbnail, highThumbnail));
							}
						}
					}

					if (_ytVideoIdList.size() > 0) {
						// One request fetches contentDetails and statistics for every id kept on
						// this page.
						JSONObject response2 = YouTube.getVideoDetails(_ytVideoIdList.toArray(), "contentDetails,statistics");
						if (response2 != null) {
							JSONArray jArray2 = response2.getJSONArray("items");

							for (int i = 0; i < jArray2.length(); i++) {
								JSONObject vInfo = jArray2.getJSONObject(i);

								String id = vInfo.has("id") ? vInfo.getString("id") : null;
								if (id == null) {
									continue;
								}

								String duration = null, definition = null;
								if (vInfo.has("contentDetails")) {
									JSONObject contentDetails = vInfo.getJSONObject("contentDetails");

									if (contentDetails.has("regionRestriction")) {
										JSONObject regionRestriction = contentDetails.getJSONObject("regionRestriction");

										// Ignore video which is blocked in the viewer's country
										if (regionRestriction.has("blocked")) {
											JSONArray blocked = regionRestriction.getJSONArray("blocked");
											boolean blockIP = false;

											for (int j = 0; j < blocked.length(); j++) {
												if (blocked.getString(j).equalsIgnoreCase(Utils.ipRegionCode)) {
													blockIP = true;
													break;
												}
											}

											if (blockIP) {
												continue;
											}
										}
									}

									if (contentDetails.has("duration")) {
										duration = contentDetails.getString("duration");
										// Zero-length videos ("PT0S") are skipped, so they also
										// fail the final duration check.
										if (duration.equals("PT0S")) {
											continue;
										}

										duration = Utils.convertDuration(duration);
									}
									if (contentDetails.has("definition")) {
										definition = contentDetails.getString("definition");
									}
								}

								String viewCount = null, likeCount = null, dislikeCount = null;
								if (vInfo.has("statistics")) {
									JSONObject statistics = vInfo.getJSONObject("statistics");

									if (statistics.has("viewCount")) {
										viewCount = statistics.getString("viewCount");
										// Counts arrive as strings and are passed through
										// converCount before display.
										viewCount = Utils.converCount(viewCount);
									}
									if (statistics.has("likeCount")) {
										likeCount = statistics.getString("likeCount");
										likeCount = Utils.converCount(likeCount);
									}
									if (statistics.has("dislikeCount")) {
										dislikeCount = statistics.getString("dislikeCount");
										dislikeCount = Utils.converCount(dislikeCount);
									}
								}

								// Save video info into class
								YouTubeMedia media = _ytVideoMap.get(id);
								// Ids returned that are not in this page's map are ignored.
								if (media != null) {
									media.duration = duration;
									media.quality = definition;
									media.views = viewCount;
									media.likes = likeCount;
									media.dislikes = dislikeCount;
								}
							}
						}
					}

					// Keeps playlist order and drops every item whose duration stayed null: not
					// returned by the details request, region-blocked, zero-length or without a
					// duration field.
					List<YouTubeMedia> temp = new ArrayList<>();
					for (String _videoId : _ytVideoIdList) {
						YouTubeMedia media = _ytVideoMap.get(_videoId);
						if (media != null) {
							if (media.duration != null) {
								temp.add(media);
							}
						}
					}

					// Adapter changes are made on the UI thread since this code runs on the worker
					// thread.
					activity.runOnUiThread(() -> {
						fPlaylistAdapter.addItemList(temp);
						rvVideos.getRecycledViewPool().clear();
						fPlaylistAdapter.updateData();
					});
				} catch (JSONException ignored) {
				}
			}

			// Runs for every outcome, including a null response or a parse error.
			activity.runOnUiThread(() -> {
				loadingIndicator.setVisibility(View.GONE);
				swipe.setRefreshing(false);
			});

			// fetching is cleared before the deferred onRefresh runs so that its fetching check
			// passes; loadAgain is skipped then because the refresh starts over from the first
			// page.
			fetching = false;
			if (refreshPending) {
				activity.runOnUiThread(this::onRefresh);
				return;
			}
			loadAgain();
		}).start();
	}

	/**
	 * Fetches the next page when the list sits at its bottom yet can scroll up, meaning its
	 * content is taller than the view; a first page that does not fill the screen therefore starts
	 * no automatic fetch here.
	 */
	private void loadAgain() {
		activity.runOnUiThread(() -> {
			if (!rvVideos.canScrollVertically(1) && rvVideos.canScrollVertically(-1)) {
				if (!fetching) {
					if (Utils.ytPageToken != null && !Utils.ytPageToken.equals("")) {
						fetchYouTubePlaylistVideos();
					} else if (Utils.ytPageToken == null && !fetchedAllVideos) {
						fetchedAllVideos = true;
						activity.runOnUiThread(() -> swipe.setRefreshing(false));
						activity.showToast(R.string.sonostube_no_more_videos);
					}
				}
			}
		});
	}
}
