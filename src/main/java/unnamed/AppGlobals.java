/*
 * Holds the app's process-wide state as static fields: playback streams and panels, search filters
 * and paging tokens, caches, host discovery flags, and the item and group lists behind the main
 * list. Small static methods forward formatting and parsing to Utils. buildServerUrl refreshes
 * Utils.ip and stores serverUrl, and isAllowedUrl then compares media URLs against that address.
 * populateDisplayRows sorts orderedIds and groupedIds in place, rebuilds displayRows from them
 * with titles looked up in itemsById, and then asks the activity to refresh its group title.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.dropbox.core.DbxRequestConfig;

public abstract class AppGlobals {
	public static String label = "";
	public static String selectedId;

	// Typography
	public static Typeface regularFont, boldFont, italicFont, boldItalicFont;
	public static SharedPreferences sharedPrefs;
	public static String regionCode = "global";
	public static String countryCode = "";

	// Vendor-specific screens for auto-start and background permissions
	public static final List autoStartIntents = Utils.POWERMANAGER_INTENTS;

	public static String languageCode = "en";

	// Prompt text per language for improving the translation
	public static final Map<String, String> translationPrompts = Utils.langFeedbacks;

	public static boolean          started           = false;
	public static volatile boolean loading           = false;
	public static volatile String  serverVersion     = "0.0.0";
	public static volatile String  zoneName          = "";
	public static volatile String  zoneId            = "";
	public static volatile String  groupId           = "";
	public static volatile ArrayList zoneList        = new ArrayList<>();
	public static int              retryLimit        = 10;
	public static volatile long    lastSyncTime      = 0L;
	public static volatile boolean paused            = false;
	public static volatile String  pageToken         = "";
	public static volatile String  continuationToken = "";
	public static volatile boolean fetching          = false;
	public static int              playbackState     = 0;
	public static int              refreshInterval   = 5;
	public static volatile int     offset            = 0;
	public static boolean          searchOpen        = false;
	public static boolean          hasActiveFilter   = false;
	public static boolean          isFullscreen      = false;
	public static boolean          isOffline         = false;
	public static boolean          scope             = false;
	public static volatile ArrayList queueItems      = new ArrayList<>();
	public static volatile ArrayList historyItems    = new ArrayList<>();
	/**
	 * A synchronized wrapper over a LinkedHashSet keeps insertion order and drops duplicate ids;
	 * single calls are locked, but iterating it needs a lock on the set itself.
	 */
	public static final Set        pendingIds        = Collections.synchronizedSet(new LinkedHashSet<>());
	public static String           sharedText        = null;
	public static boolean          hasPendingShare   = false;
	/**
	 * These are final only as references, so each two-element array's contents can still be
	 * changed by any caller.
	 */
	public static final int[] widthRange  = new int[]{0, 0};
	public static final int[] heightRange = new int[]{0, 0};
	public static final int[] marginRange = new int[]{0, 0};

	// --- State ---
	public static MediaItem2 primaryPlayer   = null;
	public static MediaItem  mainStream      = null;
	public static MediaItem  secondaryStream = null;
	public static MediaItem  fallbackStream  = null;
	public static MediaItem  backupStream    = null;
	public static PanelView  leftPanel       = null;
	public static PanelView  rightPanel      = null;
	public static PanelView  bottomPanel     = null;
	public static HashMap    imageCache      = new HashMap<>();
	public static String     lastQuery       = null;
	public static boolean    loopEnabled     = false;
	public static boolean    wifiOnly        = true;
	public static float      volumeLevel     = 0.0F;
	public static boolean    muted           = false;
	public static boolean    isVisible       = true;
	public static boolean    shuffleEnabled  = false;
	public static boolean    autoPlay        = true;
	public static int        selectedIndex   = -1;
	public static String     nextQuery       = null;
	public static DbxRequestConfig adapter   = null;
	/**
	 * Arrays.asList gives a fixed-size list, so adding or removing a scope throws, though
	 * replacing an element is allowed.
	 */
	public static final List cloudScopes     = Arrays.asList(new String[]{"files.content.write", "files.content.read"});
	public static boolean    firstLaunch     = true;
	public static boolean    signedIn        = false;
	public static double     latitude        = 0.0;
	public static double     longitude       = 0.0;
	public static final ConcurrentHashMap activeRequests = new ConcurrentHashMap<>();
	public static boolean    serverRunning   = false;
	public static StreamServer streamServer  = null;

	// Local address of the device and the stream server built on it
	public static volatile String serverUrl    = null;
	/**
	 * Both buildServerUrl and isAllowedUrl build addresses from this port, so changing it changes
	 * which URLs isAllowedUrl accepts.
	 */
	public static final short     serverPort   = 2252;

	public static List             discoveredHosts = Collections.synchronizedList(new ArrayList<>());
	public static boolean          scanning        = false;
	public static volatile boolean scanComplete    = false;
	public static String           selectedHost    = null;

	/**
	 * itemsById maps an id to a MediaEntry, orderedIds holds the ids outside any group, groupedIds
	 * maps a group key to a List of ids, and displayRows is the flat output that
	 * populateDisplayRows rebuilds from these three.
	 */
	public static LinkedHashMap      itemsById   = new LinkedHashMap<>();
	public static ArrayList          orderedIds  = new ArrayList<>();
	public static LinkedHashMap      groupedIds  = new LinkedHashMap<>();
	public static volatile ArrayList displayRows = new ArrayList<>();

	/**
	 * These caches are plain LinkedHashMaps that keep insertion order and have no locking of their
	 * own.
	 */
	public static final LinkedHashMap searchCache    = new LinkedHashMap<>();
	public static final LinkedHashMap videoCache     = new LinkedHashMap<>();
	public static final LinkedHashMap playlistCache  = new LinkedHashMap<>();
	public static final LinkedHashMap channelCache   = new LinkedHashMap<>();
	public static final LinkedHashMap thumbnailCache = new LinkedHashMap<>();
	public static volatile boolean    cacheLoaded    = false;

	// --- Filter spinner options and selections ---
	// Each spinner has a list of options and tracks the currently selected value.
	public static final ArrayList<String> qualityOptions  = new ArrayList<>(Arrays.asList("auto", "hd"));
	public static String                  selectedQuality = "auto";

	/**
	 * The option lists are the very list objects held in Utils, not copies, so a change through
	 * either name shows in both.
	 */
	public static final ArrayList<String> typeOptions = Utils.allTypes;
	/**
	 * The default selection is a comma-separated string of three types rather than one entry.
	 */
	public static String                  selectedType = "video,playlist,channel";

	public static final ArrayList<String> orderOptions = Utils.allSorts;
	public static String                  selectedOrder = "relevance";

	public static final ArrayList<String> dateOptions = Utils.allUploads;
	public static String                  selectedDate = "Anytime";

	public static final ArrayList<String> durationOptions = Utils.allDurations;
	public static String                  selectedDuration = "any";

	public static final ArrayList<String> featureOptions = Utils.allQualities;
	public static String                  selectedFeature = "any";

	public static boolean            filterApplied     = false;
	public static boolean            safeSearch        = false;
	public static volatile boolean   requestPending    = false;
	public static String             nextPageToken     = null;
	public static volatile String    prevPageToken     = null;
	public static final ArrayList    searchResults     = new ArrayList<>();
	public static final ArrayList    visibleItems      = new ArrayList<>();
	public static volatile String    currentVideoId    = null;
	public static final ArrayList    relatedItems      = new ArrayList<>();
	public static volatile String    currentTitle      = null;
	public static String             currentChannel    = null;
	/**
	 * activeIndex and visibleItems are derived by updateVisibleItems from defaultIndex,
	 * overrideIndex, allItems and excludedItems, so set those inputs and then call it.
	 */
	public static volatile int       activeIndex       = -1;
	public static final ArrayList    allItems          = new ArrayList<>();
	public static volatile int       defaultIndex      = -1;
	public static volatile int       overrideIndex     = -1;
	public static volatile ArrayList excludedItems     = new ArrayList<>();
	public static String             currentPlaylistId = null;
	public static volatile ArrayList playQueue         = new ArrayList<>();
	public static volatile ArrayList playHistory       = new ArrayList<>();
	/**
	 * An AtomicInteger lets threads take distinct counter values without a lock.
	 */
	public static final AtomicInteger requestCounter   = new AtomicInteger();
	public static String             lastVideoId       = null;
	public static String             lastPlaylistId    = null;
	public static String             lastChannelId     = null;
	public static int                columnCount       = 1;
	public static PlaybackOrder      sortMode          = PlaybackOrder.KeepOrder;
	public static volatile int       repeatMode        = 1;
	public static int                minSearchLength   = 3;
	public static int                pageCount         = 1;

	public static String formatCount(String value) {
		return Utils.converCount(value);
	}

	public static String formatIsoDuration(String duration) {
		return Utils.convertDuration(duration);
	}

	public static String formatTimeAgo(MainActivity activity, String timestamp) {
		return Utils.convertTime(activity, timestamp);
	}

	public static String formatTime(long millis, boolean forceHours) {
		return Utils.formatMilliseconds(millis, forceHours);
	}

	public static String[] splitAfter(String text, String marker, String delimiter) {
		return Utils.getInfoFromUrl(text, marker, delimiter);
	}

	// Checks whether a media URL points to this device's stream server.
	public static boolean isAllowedUrl(String url) {
		// A null or empty URL skips every check and returns true.
		if (url != null && !url.isEmpty()) {
			// The volatile serverUrl is read once, so the whole check uses one value even if
			// buildServerUrl runs on another thread meanwhile.
			String currentUrl = serverUrl;
			String localUrl;
			if (Utils.ip == null) {
				localUrl = null;
			} else {
				localUrl = StringHelper.buildWith(new StringBuilder("http://").append(Utils.ip).append(":"), serverPort, "/");
			}
			// Accepts a URL that starts with serverUrl or with the address built from Utils.ip.
			// When serverUrl is null only the Utils.ip form counts, and when both are null every
			// URL passes.
			if ((currentUrl == null ? localUrl != null : !url.startsWith(currentUrl)) && (localUrl == null || !url.startsWith(localUrl))) {
				// Example: with serverUrl for address a and Utils.ip set to address b, a URL on
				// b's stream server fails the first prefix but matches the second, so it passes.
				return false;
			}
		}
		return true;
	}

	// Reduces a shared YouTube link to a short canonical form.
	public static String normalizeYoutubeUrl(String input) {
		String secondSegment = null;
		if (input == null) {
			return null;
		}
		Matcher matcher = Pattern.compile("https?://\\S+").matcher(input);
		String link;
		if (matcher.find()) {
			link = matcher.group();
		} else {
			link = input.trim();
		}
		// A bare "youtu.be/abc" gets a scheme so that Uri.parse sees "youtu.be" as the host
		// instead of as part of the path.
		String fullLink = !link.startsWith("http") ? "https://".concat(link) : link;
		Uri uri;
		try {
			uri = Uri.parse(fullLink);
		} catch (Exception e) {
			return input;
		}
		String host = uri.getHost();
		String firstSegment = "";
		String lowerHost;
		if (host == null) {
			lowerHost = "";
		} else {
			// Lowercasing with Locale.US makes "YouTube.com" match the suffix checks regardless of
			// the device's language.
			lowerHost = uri.getHost().toLowerCase(Locale.US);
		}
		List<String> pathSegments = uri.getPathSegments();
		if (!pathSegments.isEmpty()) {
			firstSegment = pathSegments.get(0);
		}
		if (pathSegments.size() > 1) {
			secondSegment = pathSegments.get(1);
		}
		try {
			if (lowerHost.endsWith("youtu.be") && !firstSegment.isEmpty()) {
				return "youtube.com/watch?v=".concat(firstSegment);
			}
			if (lowerHost.endsWith("youtube.com")) {
				String videoId = uri.getQueryParameter("v");
				String listId = uri.getQueryParameter("list");
				// Segments not listed here fall through to the "@handle" check below.
				switch (firstSegment) {
					case "shorts":
					case "v":
					case "live":
					case "embed":
						if (secondSegment != null) {
							return "youtube.com/watch?v=".concat(secondSegment);
						}
						// When a rewrite is not possible, the original input is returned,
						// including any text around the link, not just the extracted link.
						return input;
					case "c":
						if (secondSegment != null) {
							// "/c/name" is rewritten to the "/user/@name" form, matching the form
							// produced for "/@name" below.
							return "youtube.com/user/@".concat(secondSegment);
						}
						return input;
					case "user":
						if (secondSegment != null) {
							return "youtube.com/user/".concat(secondSegment);
						}
						return input;
					case "watch":
						// For "/watch" only the v parameter is kept, so "watch?v=abc&list=xyz"
						// becomes "youtube.com/watch?v=abc".
						if (videoId != null && !videoId.isEmpty()) {
							return "youtube.com/watch?v=".concat(videoId);
						}
						return input;
					case "channel":
						if (secondSegment != null) {
							return "youtube.com/channel/".concat(secondSegment);
						}
						return input;
					case "playlist":
						if (listId != null && !listId.isEmpty()) {
							return "youtube.com/playlist?list=".concat(listId);
						}
						return input;
					default:
						break;
				}
				// Example: "youtube.com/@name" becomes "youtube.com/user/@name"; a lone "@" is
				// left as it is.
				if (firstSegment.startsWith("@") && firstSegment.length() > 1) {
					input = "youtube.com/user/".concat(firstSegment);
				}
			}
		} catch (UnsupportedOperationException e) {
			// Opaque URIs have no query parameters
		}
		// Non-YouTube hosts and unmatched YouTube paths come back unchanged.
		return input;
	}

	public static MediaItem getActiveStream() {
		// secondaryStream takes priority over fallbackStream; the result is null when both are
		// null, and mainStream and backupStream are not consulted.
		MediaItem zone = secondaryStream;
		if (zone != null) {
			return zone;
		}
		return fallbackStream;
	}

	public static long parseTimeToSeconds(String time) {
		return Utils.secFromDuration(time);
	}

	public static String stripLeadingZero(String text) {
		// Removes one leading zero only when a digit follows it: "05:30" becomes "5:30", "007"
		// becomes "07", while "0" and "0:30" stay unchanged.
		return text != null && text.length() > 1 && text.charAt(0) == '0' && Character.isDigit(text.charAt(1)) ? text.substring(1) : text;
	}

	public static void updateVisibleItems() {
		// overrideIndex is read once so that activeIndex and the decision to apply exclusions
		// agree even if another thread changes the field.
		int override = overrideIndex;
		// Example: an override of 2 sets activeIndex to 2 and filters out excludedItems; an
		// override of -1 uses defaultIndex and copies allItems unfiltered.
		activeIndex = override >= 0 ? override : defaultIndex;
		ArrayList items = visibleItems;
		items.clear();
		items.addAll(allItems);
		if (override >= 0) {
			// removeAll compares with equals and drops every matching occurrence, not just the
			// first.
			items.removeAll(excludedItems);
		}
	}

	public static String buildServerUrl(Context context)
	{
		// Rebuilds the stream URL from the current device IP. Also refreshes Utils.ip.

		Utils.updateDeviceIp(context);
		// The result is stored in the volatile serverUrl before being returned, so isAllowedUrl on
		// other threads sees the new address.
		serverUrl = StringHelper.buildWith(new StringBuilder("http://").append(Utils.ip).append(":"), serverPort, "/");

		return serverUrl;
	}

	// Sorts the items and groups and rebuilds the rows shown in the list.
	public static void populateDisplayRows(MainActivity activity) {
		// Lists of zero or one id are not sorted; the comparators with different codes order
		// ungrouped ids, ids within a group and group keys.
		if (orderedIds.size() > 1) {
			orderedIds.sort(new ItemComparator((byte) 22));
		}
		for (String key : (Set<String>) groupedIds.keySet()) {
			List group = (List) groupedIds.get(key);
			if (group != null && group.size() > 1) {
				group.sort(new ItemComparator((byte) 20));
				// Writing back an existing key does not change the map's structure, so it is
				// allowed during the keySet loop without a ConcurrentModificationException.
				groupedIds.put(key, group);
			}
		}
		int index = 0;
		// LinkedHashMap cannot be reordered in place, so the sorted keys are copied into a new map
		// that replaces the field; code still holding the old map keeps the old order.
		if (groupedIds.size() > 1) {
			ArrayList keys = new ArrayList<>(groupedIds.keySet());
			keys.sort(new ItemComparator((byte) 21));
			LinkedHashMap sortedGroups = new LinkedHashMap<>();
			for (int i = 0; i < keys.size(); i++) {
				String key = (String) keys.get(i);
				sortedGroups.put(key, (List) groupedIds.get(key));
			}
			groupedIds = sortedGroups;
		}
		try {
			displayRows.clear();
		} catch (ArrayIndexOutOfBoundsException e) {}
		if (groupedIds.isEmpty()) {
			// With no groups, each ordered id becomes one row whose index is its position in
			// orderedIds, and an id missing from itemsById gets an empty title.
			for (int i = 0; i < orderedIds.size(); i++) {
				MediaEntry entry = (MediaEntry) itemsById.get(orderedIds.get(i));
				ArrayList rows = displayRows;
				List ids = orderedIds;
				if (entry == null) {
					rows.add(new ListRow(1, i, "", (String) ids.get(i), ""));
				} else {
					rows.add(new ListRow(1, i, "", (String) ids.get(i), entry.title));
				}
			}
		} else if (groupedIds.size() == 1 && orderedIds.isEmpty()) {
			Map.Entry group = (Map.Entry) groupedIds.entrySet().iterator().next();
			String key = (String) group.getKey();
			List ids = (List) group.getValue();
			for (; index < ids.size(); index++) {
				MediaEntry entry = (MediaEntry) itemsById.get(ids.get(index));
				ArrayList rows = displayRows;
				if (entry == null) {
					rows.add(new ListRow(1, -1, key, (String) ids.get(index), ""));
				} else {
					rows.add(new ListRow(1, -1, key, (String) ids.get(index), entry.title));
				}
			}
		} else {
			// Each non-empty group adds a header row followed by one row per item; null or empty
			// groups add nothing.
			for (String key : (Set<String>) groupedIds.keySet()) {
				StringBuilder builder = new StringBuilder();
				List ids = (List) groupedIds.get(key);
				if (ids != null && !ids.isEmpty()) {
					// Header text joins the titles of the group's items with " + "
					String lastId = (String) ids.get(ids.size() - 1);
					for (String id : (List<String>) ids) {
						MediaEntry entry = (MediaEntry) itemsById.get(id);
						if (entry != null) {
							boolean isLast = id.equals(lastId);
							String title = entry.title;
							if (isLast) {
								builder.append(title);
								continue;
							}
							builder.append(title);
							builder.append(" + ");
						}
					}
					displayRows.add(new ListRow(3, -1, key, key, builder.toString()));
					for (int i = 0; i < ids.size(); i++) {
						MediaEntry entry = (MediaEntry) itemsById.get(ids.get(i));
						ArrayList rows = displayRows;
						if (entry == null) {
							rows.add(new ListRow(1, -1, key, (String) ids.get(i), ""));
						} else {
							rows.add(new ListRow(1, -1, key, (String) ids.get(i), entry.title));
						}
					}
				}
			}
			// A row of kind 2 with empty fields separates the grouped rows from the ungrouped
			// ones, which keep their position in orderedIds as the index.
			if (!orderedIds.isEmpty()) {
				displayRows.add(new ListRow(2, -1, "", "", ""));
				for (int i = 0; i < orderedIds.size(); i++) {
					MediaEntry entry = (MediaEntry) itemsById.get(orderedIds.get(i));
					ArrayList rows = displayRows;
					List ids = orderedIds;
					if (entry == null) {
						rows.add(new ListRow(1, i, "", (String) ids.get(i), ""));
					} else {
						rows.add(new ListRow(1, i, "", (String) ids.get(i), entry.title));
					}
				}
			}
		}
		// A null activity rebuilds only the data and skips the title refresh.
		if (activity != null) {
			activity.updateGroupTitle();
		}
	}
}
