/*
 * Tracks the playback position against the end of the current ad and schedules message 3 on the
 * owner's handler. When an ad has reached or passed its end, the first call records the period, ad
 * group and ad index and arms a delayed message. If a later call finds the same ad still there
 * after intervalMs, it posts an update message to the surface listener instead. In every other
 * case pending is cleared, and during an ad message 3 is armed for the time left at the current
 * speed.
 */
package unnamed;

import android.os.SystemClock;

import java.util.Objects;

public final class PositionUpdater {
	public final PositionOwner
			owner;

	public final int
			intervalMs;

	public int
			lastPeriodIndex,
			lastWindowIndex;

	public Object lastPeriodUid;
	public long lastUpdateTimeMs;
	public boolean pending;

	public PositionUpdater(PositionOwner owner, int intervalMs) {
		this.owner = owner;
		this.intervalMs = intervalMs;
	}


	public final void updatePosition() {
		PositionOwner owner = this.owner;
		PeriodInfo period = owner.periodHolder;
		HandlerPoster handlerPoster = owner.handler;
		PlayerCore mediaPlayer = owner.player;

		MediaTimeline timeline = mediaPlayer.getCurrentTimeline();

		Object periodUid;
		if (timeline.isEmpty()) {
			periodUid = null;
		} else {
			periodUid = timeline.getUidOfPeriod(mediaPlayer.getWindowIndex());
		}

		int adGroupIndex = mediaPlayer.getAdGroupIndex();
		int adIndex = mediaPlayer.getAdIndexInAdGroup();

		long currentTimeMs = mediaPlayer.getCurrentPosition();

		long subTimeMs;
		// For content, the period's offset is subtracted to make the position relative to the
		// period, and the period's duration becomes the end. During an ad, the player's duration
		// is the end.
		if (periodUid != null && adGroupIndex == -1) {
			timeline.getPeriodByUid(periodUid, period);
			currentTimeMs -= ArrayUtils.usToMs(period.offsetUs);
			subTimeMs = ArrayUtils.usToMs(period.durationUs);
		} else if (adGroupIndex != -1) {
			subTimeMs = mediaPlayer.getDuration();
		} else {
			// With no period and no ad, the end stays at this sentinel, which turns off both
			// scheduling branches below.
			subTimeMs = -9223372036854775807L;
		}

		boolean isPlayingAd = mediaPlayer.isPlayingAd();

		if (isPlayingAd && subTimeMs != -9223372036854775807L && currentTimeMs >= subTimeMs) {
			owner.clock.getClass();
			long currentRealtime = SystemClock.elapsedRealtime();
			// lastWindowIndex holds the ad group index and lastPeriodIndex holds the ad index,
			// whatever their names suggest.
			if (this.pending && Objects.equals(periodUid, lastPeriodUid) && adGroupIndex == lastWindowIndex && adIndex == lastPeriodIndex) {
				if (currentRealtime - lastUpdateTimeMs >= this.intervalMs) {
					SurfaceListener listener = owner.surfaceListener;
					UpdateMessage progress = new UpdateMessage(3, this.intervalMs);

					listener.target.post(new MessageTask(2, progress, 1003));
				}
				return;
			}
			pending = true;
			lastUpdateTimeMs = currentRealtime;
			lastPeriodUid = periodUid;
			lastWindowIndex = adGroupIndex;
			lastPeriodIndex = adIndex;

			handlerPoster.remove(3);
			handlerPoster.looperHandler.sendEmptyMessageDelayed(3, intervalMs);
			return;
		}

		handlerPoster.remove(3);
		if (isPlayingAd && subTimeMs != -9223372036854775807L) {
			mediaPlayer.ensureReady();
			// Delay until the end, scaled by the current playback speed.
			int delayTimeMs = (int) Math.ceil((subTimeMs - currentTimeMs) / mediaPlayer.playbackParams.speed.value);
			// Example: end 30000 ms, position 27000 ms, speed 2.0 gives ceil(1500.0) = 1500 ms.
			handlerPoster.looperHandler.sendEmptyMessageDelayed(3, delayTimeMs);
		}
		pending = false;
	}
}
