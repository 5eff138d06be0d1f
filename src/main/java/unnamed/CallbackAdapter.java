/*
 * Acts as a multi-role adapter: the byte kind and the untyped target decide which of its callback
 * interfaces it is really serving, and each method casts target to the type its role needs, so a
 * method called on an adapter built for another role throws ClassCastException. Constructors pair
 * a kind with its target, some building the target themselves. Menu callbacks forward to an
 * ActionMenuView or a Handler, checksum callbacks feed a CRC32, and map-backed adapters collect
 * SampleTable entries through addEntry and merge them with toTracks.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import frontier.sonostube.Activity.DiscoveryActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

public final class CallbackAdapter implements ConnectionCallbacks, MenuPresenterCallback, SourceFactory, ChainFactory, StreamFactory, ItemListener, LoadListener, ValueSupplier, ChangeListener, PlaylistListener, PlatformListener {
	public final static ConfigHolder defaultConfig;

	public final static String[] PROJECTION;

	public static CallbackAdapter instance;

	static {
		defaultConfig = new ConfigHolder(0, 0, 0, false, false);

		PROJECTION = new String[] {
			"_data",
		};

		instance = null;
	}

	/**
	 * Picks behaviour in the byte-only constructor, createDataSource and toString; the other
	 * methods depend only on the target's runtime type.
	 */
	public final byte kind;

	public Object target;

	public CallbackAdapter(Object target, byte kind) {
		super();
		this.kind = kind;
		this.target = target;
	}

	/**
	 * requireNonNull makes a null client fail here rather than at the first callback.
	 */
	public CallbackAdapter(com.google.android.gms.common.internal.a client) {
		this(null, (byte) 8);

		Objects.requireNonNull(client);

		this.target = client;
	}

	public CallbackAdapter(Context context) {
		this(null, (byte) 26);

		this.target = new ServiceBinding(context, (byte) 3);
	}

	public CallbackAdapter(byte kind, boolean flag) {
		this(null, kind);
	}

	public CallbackAdapter(BackAction headV) {
		this(headV, (byte) 19);
	}

	/**
	 * The target becomes a kind-18 DelegatingHandler around a Wrapper of the allocator and
	 * parameters.
	 */
	public CallbackAdapter(Allocator allocator, ParserOptions defaultParams) {
		this(null, (byte) 14);

		Defaults defaults = Defaults.DEFAULT;

		Wrapper outer = new Wrapper(allocator, defaultParams);

		this.target = new DelegatingHandler(outer, (byte) 18);
	}

	/**
	 * Kind 13 gets an immutable empty map, which toString prints; kind 24 gets the ObjectWrapper
	 * that createDataSource's default branch casts; every other kind gets a LinkedHashMap for
	 * addEntry(SampleTable) and toTracks.
	 */
	public CallbackAdapter(byte kind) {
		this(null, kind);

		switch (kind) {
			case 13 : this.target = Collections.emptyMap(); return;

			case 24 : this.target = new ObjectWrapper((byte) 17); return;

			default : this.target = new LinkedHashMap(); return;
		}
	}

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized CallbackAdapter getInstance() {
		CallbackAdapter instance = CallbackAdapter.instance;

		if (instance == null) {
			instance = new CallbackAdapter((byte) 0, false);

			CallbackAdapter.instance = instance;
		}

		return instance;
	}

	/**
	 * Builds accessibility collection-item info with the heading flag false and the given selected
	 * state, kept as a kind-2 target.
	 */
	public static CallbackAdapter wrap(boolean selected, int rowIndex, int rowSpan, int columnIndex, int columnSpan) {
		return new CallbackAdapter(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected), (byte) 2);
	}

	/**
	 * Posts a kind-6 UiTask to the activity's UI thread; onDisconnected and onStopped post kind 3
	 * instead.
	 */
	@Override
	public final void onStarted() {
		DiscoveryActivity activity = (DiscoveryActivity) this.target;

		activity.runOnUiThread(new UiTask(activity, (byte) 6));
	}

	@Override
	public final void addEntry(MediaEvent2 result) {
		// An errorCode of 0 counts as success; any other code goes to the failure listener's
		// callback, and is dropped if no listener is set.
		boolean success = 0 == result.errorCode;

		com.google.android.gms.common.internal.a client = (com.google.android.gms.common.internal.a) this.target;

		if (success) {
			client.m(null, client.C);
		} else {
			TrialTask failureListener = client.u;
			if (failureListener != null) {
				((ResultCallback) failureListener.callback).onResult(result);
			}
		}
	}

	@Override
	public final void onDisconnected() {
		DiscoveryActivity activity = (DiscoveryActivity) this.target;

		activity.runOnUiThread(new UiTask(activity, (byte) 3));
	}

	@Override
	public final void updateChecksum(Object data) {
		byte[] bytes = (byte[]) data;

		ChecksumStage stage = ((ChecksumHolder) this.target).stage;

		// Bytes are counted into the CRC only while the stage is enabled, but finish runs in both
		// cases.
		if (stage.enabled) {
			stage.checksum.crc.update(bytes, 0, bytes.length);
		}

		stage.finish();
	}

	public final void setListener(Object value) {
		Listener listener = (Listener) value;

		((FeedHolder) this.target).listener = listener;
	}

	@Override
	public final void onStopped() {
		DiscoveryActivity activity = (DiscoveryActivity) this.target;

		activity.runOnUiThread(new UiTask(activity, (byte) 3));
	}

	@Override
	public final boolean onMenuItemClick(MenuBuilder menu, MenuItem item) {
		OverflowHolder overflowHolder = ((ActionMenuView) this.target).G;
		if (overflowHolder != null) {
			Toolbar toolbar = (Toolbar) ((TrialTask) overflowHolder).callback;

			boolean done = false;

			boolean result = false;

			// The first listener returning true stops the loop; the copy-on-write list is iterated
			// as a snapshot, so listeners added during the loop are not called.
			for (Iterator<ItemSelectListener> iter = ((CopyOnWriteArrayList) toolbar.M.i).iterator(); iter.hasNext(); ) {
				if (iter.next().onItemSelected(item)) {
					done = true;

					result = true;

					break;
				}
			}

			// The fallback through toolbar.O runs only when no listener handled the item; without
			// it the result is false.
			if (!done) {
				ListenerRef listenerRef = toolbar.O;

				if (listenerRef != null) {
					result = ((DelegateWrapper) listenerRef).delegate.m.callback.onMenuItemSelected(0, item);
				} else {
					result = false;
				}
			}

			if (result) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Keys each table by its first timestamp: empty tables are ignored, and a later table with the
	 * same first timestamp never replaces the earlier one, so tables starting at 0, 5000 and 0
	 * leave two entries.
	 */
	public final void addEntry(SampleTable table) {
		Map entries = (LinkedHashMap) this.target;

		long[] timestamps = table.timestamps;

		if (timestamps.length > 0) {
			if (!entries.containsKey(Long.valueOf(table.timestamps[0]))) {
				entries.put(Long.valueOf(table.timestamps[0]), table);
			}
		}
	}

	/**
	 * Drops only messages whose token is this menu, which is the token postCallback uses for its
	 * PostTask.
	 */
	@Override
	public final void removeCallbacks(MenuBuilder menu, MenuItemImpl item) {
		((HandlerHolder) this.target).handler.removeCallbacksAndMessages(menu);
	}

	@Override
	public final ResultFactory createDataSource(Allocator allocator) {
		// Kind 5 expects an AssetManager target; every other kind expects an ObjectWrapper.
		switch (kind) {
			case 5 : return new AssetSource((AssetManager) this.target, this, (byte) 0);

			default : return new ObjectSource((ObjectWrapper) this.target);
		}
	}

	@Override
	public final void postCallback(MenuBuilder menu, MenuItemImpl item) {
		HandlerHolder holder = (HandlerHolder) this.target;

		Handler handler = holder.handler;

		// A null token clears every pending callback and message on the handler, so an earlier
		// PostTask is cancelled before a new one is queued.
		handler.removeCallbacksAndMessages(null);

		List entries = holder.entries;

		int size = entries.size();

		int index = -1;

		int i;
		// Matches by identity on each entry's header; with no match nothing is posted.
		for (i = 0; i < size; i++) {
			if (menu == ((ResultHolder) entries.get(i)).header) {
				index = i;

				break;
			}
		}

		i = index;

		if (i == -1) {
			return;
		}

		// next is the entry after the match, or null when the match is last: with three entries
		// and a match at index 2, next is null.
		ResultHolder next = i + 1 < entries.size() ? (ResultHolder) entries.get(i + 1) : null;

		PostTask task = new PostTask(this, next, item, menu);

		// Runs 200 ms later with the menu as token, so removeCallbacks(menu) can cancel it.
		long time = SystemClock.uptimeMillis() + 200L;

		handler.postAtTime(task, menu, time);
	}

	@Override
	public final Loader openAsset(AssetManager manager, String path) {
		return new AssetLoader(manager, path, (byte) 0);
	}

	@Override
	public final Object get() {
		// Each call builds a new ConfigSnapshot from the seven parts, each cast to the type the
		// snapshot constructor takes.
		ComponentConfig instance = (ComponentConfig) this.target;

		return new ConfigSnapshot((ConfigPart) instance.part1, (ConfigPart) instance.part2, (ConfigPart) instance.part3, (ConfigPart) instance.part4, (ConfigOption) instance.part5, (ConfigOption) instance.part6, (Allocator) instance.part7);
	}

	@Override
	public final MediaStream createChain(PlaylistData data, PlaylistOptions options) {
		Object shared = DelegatingHandler.sharedInstance;

		PlaylistChain fetchOperation = new PlaylistChain(data, options);

		List emptyList = Collections.EMPTY_LIST;

		return new DelegatingHandler(fetchOperation);
	}

	@Override
	public final Cursor queryThumbnail(Uri uri) {
		// The uri's last path segment is bound as image_id; the query asks for kind 1 thumbnails
		// and only the PROJECTION column, and ContentResolver.query may return null.
		String[] selectionArgs = new String[] {
			uri.getLastPathSegment(),
		};

		return ((ContentResolver) this.target).query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, PROJECTION, "kind = 1 AND image_id = ?", selectionArgs, null);
	}

	@Override
	public final void dismiss(MenuBuilder menu) {
		MenuPresenterCallback presenterCallback = ((ActionMenuView) this.target).B;

		if (presenterCallback != null) {
			presenterCallback.dismiss(menu);
		}
	}

	@Override
	public final MediaStream createStream() {
		Object shared = DelegatingHandler.sharedInstance;

		MediaStream chain = ((BackAction) this.target).createStream();

		List emptyList = Collections.EMPTY_LIST;

		return new DelegatingHandler(chain);
	}

	/**
	 * When enabled, each queued buffer's remaining bytes, from arrayOffset plus position, go into
	 * the CRC before the buffer is recycled, and array() needs heap buffers. The chain is cleared
	 * either way; then an enabled stage schedules a kind-1 ChecksumHolder, while a disabled one
	 * resets finished and flushes up to stage.count.
	 */
	@Override
	public final void drainBuffer(StreamState state, BufferChain chain) {
		ChecksumStage stage = (ChecksumStage) this.target;

		ChecksumSink sink = stage.checksum;

		if (stage.enabled) {
			while (chain.queue.size() > 0) {
				ByteBuffer buffer = chain.removeFirst();

				CRC32 crc = sink.crc;

				byte[] bytes = buffer.array();

				int offset = buffer.arrayOffset();

				int position = buffer.position();

				crc.update(bytes, offset + position, buffer.remaining());

				BufferChain.recycle(buffer);
			}
		}

		chain.clear();

		if (stage.enabled) {
			TaskExecutor handler = stage.handler;

			handler.schedule(2, new ChecksumHolder(stage, (byte) 1));
		} else {
			sink.finished = false;

			sink.flushUpTo(stage.count);
		}
	}

	/**
	 * Concatenates the collected tables' arrays in map insertion order: tables with 3 and 2 counts
	 * give a 5-element counts array, the first table's values first. Counts are merged by hand
	 * with a check that the total fits in an int; the other arrays go through ArrayUtils2.flatten.
	 */
	public final SampleTable toTracks() {
		ArrayList lengths = new ArrayList();

		ArrayList allOffsets = new ArrayList();

		ArrayList allDurations = new ArrayList();

		ArrayList allTimestamps = new ArrayList();

		for (SampleTable track : ((LinkedHashMap<Long, SampleTable>) this.target).values()) {
			lengths.add(track.counts);
			allOffsets.add(track.offsets);
			allDurations.add(track.durations);
			allTimestamps.add(track.timestamps);
		}

		int[][] allLengths = (int[][]) lengths.toArray(new int[lengths.size()][]);

		long total = 0L;

		for (int[] allLength : allLengths) {
			total += (long) allLength.length;
		}

		int totalInt = (int) total;

		Assertions.checkArgument((long) totalInt == total, "the total number of elements (%s) in the arrays must fit in an int", total);

		int positionIndex = 0;

		int[] resultLengths = new int[totalInt];

		for (int[] allLength : allLengths) {
			System.arraycopy(allLength, 0, resultLengths, positionIndex, allLength.length);

			positionIndex += allLength.length;
		}

		long[][] allOffsetsArr = (long[][]) allOffsets.toArray(new long[allOffsets.size()][]);

		long[] resultOffsets = ArrayUtils2.flatten(allOffsetsArr);

		long[][] allDurationsArr = (long[][]) allDurations.toArray(new long[allDurations.size()][]);

		long[] resultDurations = ArrayUtils2.flatten(allDurationsArr);

		long[][] allTimestampsArr = (long[][]) allTimestamps.toArray(new long[allTimestamps.size()][]);

		long[] resultTimestamps = ArrayUtils2.flatten(allTimestampsArr);

		return new SampleTable(resultLengths, resultOffsets, resultDurations, resultTimestamps);
	}

	@Override
	public final String toString() {
		switch (this.kind) {
			case 13 : return ((Map) this.target).toString();

			default : return super.toString();
		}
	}
}
