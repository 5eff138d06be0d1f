/*
 * Presents a child media source's timeline to the player, showing either the child's initial
 * timeline or a single-window placeholder until the child reports a real one. A period requested
 * before that point is kept as pendingPeriod, and its child period is created only in
 * onTimelineChanged, after its placeholder period UID has been mapped and its start position
 * clipped. Periods requested after the first load are created on the child at once.
 * timelineLoaded, sourceStarted and pendingPeriod are the shared state. releaseSource resets the
 * first two, so a later prepare starts the child again. With lazy preparation on a single-window
 * child, starting the child waits for the first createPeriod.
 */
package unnamed;

import android.util.Pair;

/**
 * Wraps a {@link MediaSource} and masks its top-level timeline with a placeholder until the wrapped
 * source provides its actual timeline.
 */
public final class MaskingMediaSource extends BaseMediaSource {

  /**
   * True only when lazy preparation was requested and the child reports a single window.
   * prepareSource then leaves the child unstarted.
   */
  public final boolean canSkipTimeline;
  /**
   * Scratch window and period objects reused by onTimelineChanged and updatePendingPosition; each
   * use overwrites their contents.
   */
  public final WindowHolder windowHolder;
  public final PeriodHolder periodHolder;

  public final MediaSource mediaSource;
  public boolean hasInitialTimeline;
  public boolean timelineLoaded;
  public boolean sourceStarted;
  /**
   * Holder created before the timeline loaded. Its child period is created in onTimelineChanged,
   * and releasePeriod clears it.
   */
  public MediaPeriodHolder pendingPeriod;

  /**
   * Its replacedWindowUid and replacedPeriodUid record which real child UIDs the placeholder UIDs
   * stand for. They are null when no mapping applies.
   */
  public DefaultUid maskedTimeline;

  public MaskingMediaSource(MediaSource mediaSource, boolean useLazyPreparation) {
    this.mediaSource = mediaSource;
    canSkipTimeline = useLazyPreparation && mediaSource.isSingleWindow();
    windowHolder = new WindowHolder();
    periodHolder = new PeriodHolder();
    Timeline initialTimeline = mediaSource.getInitialTimeline();
    if (initialTimeline != null) {
      // An initial timeline already carries real UIDs, so no placeholder mapping is recorded.
      maskedTimeline = new DefaultUid(initialTimeline, null, null);
      hasInitialTimeline = true;
    } else {
      MediaItem mediaItem = mediaSource.getMediaItem();
      // Without an initial timeline, a one-window placeholder built from the media item is
      // published under the placeholder window and period UIDs.
      maskedTimeline = new DefaultUid(
              new SingleWindowTimeline(mediaItem), WindowHolder.SINGLE_WINDOW_UID, DefaultUid.PLACEHOLDER_PERIOD_UID);
    }
  }

  @Override
  public final Timeline getInitialTimeline() {
    return mediaSource.getInitialTimeline();
  }

  @Override
  public final MediaItem getMediaItem() {
    return mediaSource.getMediaItem();
  }

  @Override
  public final boolean isSingleWindow() {
    return mediaSource.isSingleWindow();
  }

  @Override
  public final void prepareSource(TransferListener mediaTransferListener) {
    handler = ArrayUtils.createHandler(null);
    if (!canSkipTimeline) {
      sourceStarted = true;
      prepareChildSource(null, mediaSource);
    }
  }

  @Override
  public final void releasePeriod(MediaPeriod2 mediaPeriod) {
    // The cast assumes every period passed in was returned by this source's createPeriod.
    MediaPeriodHolder maskingPeriod = (MediaPeriodHolder) mediaPeriod;
    // mediaPeriod is still null for a holder whose child period was never created, so there is
    // nothing to release on the child.
    if (maskingPeriod.mediaPeriod != null) {
      MediaSource source = maskingPeriod.mediaSource;
      MediaPeriod2 period = maskingPeriod.mediaPeriod;
      source.releasePeriod(period);
    }
    // Clearing the reference stops onTimelineChanged from creating a child period for a holder
    // that is already released.
    if (mediaPeriod == pendingPeriod) {
      pendingPeriod = null;
    }
  }

  @Override
  public final void releaseSource() {
    // After the reset, the next timeline from the child goes through the first-load branch of
    // onTimelineChanged again.
    timelineLoaded = false;
    sourceStarted = false;
    super.releaseSource();
  }

  @Override
  public final void setMediaItemInternal(MediaItem newMediaItem) {
    // The timeline is kept and only the media item is swapped. An existing
    // ForwardingWindowTimeline is unwrapped first, so repeated calls never nest wrappers.
    if (hasInitialTimeline) {
      DefaultUid oldMaskingTimeline = maskedTimeline;
      Timeline wrapped = oldMaskingTimeline.timeline;
      ForwardingWindowTimeline timeline = wrapped instanceof ForwardingWindowTimeline ? new ForwardingWindowTimeline(((ForwardingWindowTimeline) wrapped).timeline, newMediaItem) : new ForwardingWindowTimeline(wrapped, newMediaItem);
      maskedTimeline = new DefaultUid(timeline, oldMaskingTimeline.replacedWindowUid, oldMaskingTimeline.replacedPeriodUid);
    } else {
      maskedTimeline = new DefaultUid(
              new SingleWindowTimeline(newMediaItem),
              WindowHolder.SINGLE_WINDOW_UID,
              DefaultUid.PLACEHOLDER_PERIOD_UID);
    }
    mediaSource.setMediaItemInternal(newMediaItem);
  }

  @Override
  public final MediaPeriodId maskMediaPeriodId(Integer childId, MediaPeriodId mediaPeriodId) {
    Object periodUid = mediaPeriodId.periodUid;
    // Child ids that use the real period UID recorded as replaced are reported upward with the
    // placeholder UID. This is the reverse of the mapping applied in createPeriod.
    if (maskedTimeline.replacedPeriodUid != null && maskedTimeline.replacedPeriodUid.equals(periodUid)) {
      periodUid = DefaultUid.PLACEHOLDER_PERIOD_UID;
    }
    return mediaPeriodId.copyWithPeriodUid(periodUid);
  }

  @Override
  public final long maskPositionUs(Integer childId, long positionUs) {
    // Positions and window indices pass through unchanged, since masking only swaps UIDs.
    return positionUs;
  }

  @Override
  public final int maskWindowIndex(Integer childId, int windowIndex) {
    return windowIndex;
  }

  @Override
  public final void onTimelineChanged(Integer childId, MediaSource mediaSource, Timeline timeline) {
    DefaultUid newTimeline;
    MediaPeriodId newPeriodId = null;
    // After the first load, the new timeline replaces the old one and the UID mapping is kept. The
    // pending period's override position is clipped again against the new durations.
    if (timelineLoaded) {
      DefaultUid oldMaskingTimeline = maskedTimeline;
      maskedTimeline = new DefaultUid(timeline, oldMaskingTimeline.replacedWindowUid, oldMaskingTimeline.replacedPeriodUid);
      if (pendingPeriod != null) {
        long positionUs = pendingPeriod.preparePositionOverrideUs;
        updatePendingPosition(positionUs);
      }
    } else if (timeline.isEmpty()) {
      // An empty timeline has no window to read. Unless an initial timeline existed, the
      // placeholder UIDs are kept.
      newTimeline = hasInitialTimeline ? new DefaultUid(timeline, maskedTimeline.replacedWindowUid, maskedTimeline.replacedPeriodUid) : new DefaultUid(timeline, WindowHolder.SINGLE_WINDOW_UID, DefaultUid.PLACEHOLDER_PERIOD_UID);
      maskedTimeline = newTimeline;
    } else {
      WindowHolder window = windowHolder;
      // First non-empty load. Window 0 of the real timeline supplies the default position and the
      // real window UID.
      timeline.getWindow(0, window);
      long defaultPositionUs = window.defaultPositionUs;
      Object windowUid = window.uid;
      long positionUs = defaultPositionUs;

      // Update the timeline and pending period, and get new period UID.
      if (pendingPeriod != null) {
        long periodPositionUs = pendingPeriod.preparePositionUs;
        PeriodHolder oldPeriod = periodHolder;
        maskedTimeline.getPeriodByUid(pendingPeriod.id.periodUid, oldPeriod);
        // This turns the pending period's requested position into window time, using the period
        // offset from the placeholder timeline.
        periodPositionUs += oldPeriod.positionInWindowUs;
        
        maskedTimeline.fillWindow(0, window, 0L);
        // If the request equals the placeholder's default position, it was only a default request,
        // and the child's real default is used instead. For example, if the placeholder default is
        // 0, a request of 0 with offset 0 becomes a real default of 5,000,000.
        positionUs = periodPositionUs == window.defaultPositionUs ? defaultPositionUs : periodPositionUs;
      }
      // Converts the window position into the period UID and period position within the new
      // timeline.
      Pair<Object, Long> periodPositionUs = timeline.getPeriodPositionUs(window, periodHolder, 0, positionUs);
      Object periodUid = (Object) periodPositionUs.first;
      positionUs = (Long) periodPositionUs.second;
      
      // Without an initial timeline, the placeholder UIDs from now on stand for the real window
      // and period found above.
      newTimeline = hasInitialTimeline ? new DefaultUid(timeline, maskedTimeline.replacedWindowUid, maskedTimeline.replacedPeriodUid) : new DefaultUid(timeline, windowUid, periodUid);

      // Keep existing period position if possible, update otherwise.
      maskedTimeline = newTimeline;
      if (pendingPeriod != null) {
        // Returns false when the pending period's UID is missing from the new masked timeline. In
        // that case no child period is created here.
        boolean foundOldPeriod = updatePendingPosition(positionUs);
        if (foundOldPeriod) {
          MediaPeriodId id = pendingPeriod.id;
          Object oldPeriodUid = id.periodUid;
          Object newPeriodUid =
              maskedTimeline.replacedPeriodUid != null && oldPeriodUid.equals(DefaultUid.PLACEHOLDER_PERIOD_UID)
                  ? maskedTimeline.replacedPeriodUid
                  : oldPeriodUid;
          newPeriodId = id.copyWithPeriodUid(newPeriodUid);
        }
      }
    }
    hasInitialTimeline = true;
    timelineLoaded = true;
    // The masked timeline is published before the pending child period is created.
    refreshSourceInfo(maskedTimeline);
    if (newPeriodId != null) {
      MediaPeriodHolder mediaPeriodHolder = pendingPeriod;
      mediaPeriodHolder.createPeriod(newPeriodId);
    }
  }

  @Override
  public final MediaPeriodHolder createPeriod(
      MediaPeriodId id, Allocator allocator, long startPositionUs) {
    MediaPeriodHolder mediaPeriod = new MediaPeriodHolder(id, allocator, startPositionUs);
    // A freshly built holder must not have a source yet.
    Assertions.checkState(mediaPeriod.mediaSource == null);
    mediaPeriod.mediaSource = mediaSource;
    if (timelineLoaded) {
      Object periodUid = id.periodUid;
      // A placeholder period UID is translated to the real UID recorded in the masked timeline
      // before it reaches the child.
      Object newPeriodUid =
          maskedTimeline.replacedPeriodUid != null && periodUid.equals(DefaultUid.PLACEHOLDER_PERIOD_UID)
              ? maskedTimeline.replacedPeriodUid
              : periodUid;
      mediaPeriod.createPeriod(id.copyWithPeriodUid(newPeriodUid));
    } else {
      // A later call before loading overwrites this, so only the most recent such holder stays
      // pending.
      pendingPeriod = mediaPeriod;
      if (!sourceStarted) {
        // On the lazy path, the first createPeriod is what starts the child source.
        sourceStarted = true;
        prepareChildSource(null, mediaSource);
      }
    }
    return mediaPeriod;
  }

  // Internal methods.

  public final boolean updatePendingPosition(long newPositionUs) {
    // Both callers check that pendingPeriod is non-null before calling.
    MediaPeriodHolder mediaPeriod = pendingPeriod;
    MediaPeriodId id = mediaPeriod.id;
    // -1 means the UID is not in the masked timeline. The position is then left untouched and the
    // method reports false.
    int periodIndex = maskedTimeline.getIndexOfPeriod(id.periodUid);
    if (periodIndex == -1) {
      return false;
    }
    DefaultUid oldMaskingTimeline = maskedTimeline;
    PeriodHolder period = periodHolder;
    oldMaskingTimeline.getPeriod(periodIndex, period, false);
    long periodDurationUs = periodHolder.durationUs;
    // -9223372036854775807L marks an unknown duration
    long clippedPositionUs =
        periodDurationUs != -9223372036854775807L && newPositionUs >= periodDurationUs
            ? Math.max(0, periodDurationUs - 1)
            : newPositionUs;
    // A position at or past a known duration is clamped to the last microsecond. For example, with
    // a duration of 10,000,000, a position of 12,000,000 becomes 9,999,999, and a duration of 0
    // gives 0.
    mediaPeriod.preparePositionOverrideUs = clippedPositionUs;
    return true;
  }
}
