/*
 * Player event callbacks in which every method has an empty default body. An implementer overrides
 * only the events it handles and ignores the rest.
 */
package unnamed;

public interface PlayerListener {
    default void onAudioAttributesChanged(final MediaAttributes attributes) {
    }

    default void onCues(final Captions captions) {
    }

    default void onDeviceInfoChanged(final MediaAttributes attributes) {
    }

    default void onDeviceVolumeChanged(final int volume) {
    }

    /**
     * Receives the player and a set of events together as one batch, alongside the single-event
     * callbacks.
     */
    default void onEvents(final PlayerHandle player, final EventFlags events) {
    }

    default void onIsLoadingChanged(final boolean isLoading) {
    }

    default void onIsPlayingChanged(final boolean isPlaying) {
    }

    default void onMaxSeekToPreviousPositionChanged(final int position) {
    }

    default void onMediaItemTransition(final MediaEntry mediaEntry, final int reason) {
    }

    default void onMediaMetadataChanged(final MediaMetadataInfo metadata) {
    }

    default void onMetadata(final MetadataEntries metadata) {
    }

    /**
     * The reason code comes first and the new playWhenReady value second, so callers must pass
     * arguments in that order.
     */
    default void onPlayWhenReadyChanged(final int reason, final boolean playWhenReady) {
    }

    default void onPlaybackParametersChanged(final PlaybackSettings settings) {
    }

    default void onPlaybackStateChanged(final int state) {
    }

    default void onPlaybackSuppressed(final int reason, final boolean suppressed) {
    }

    default void onPlaybackSuppressionReasonChanged(final int reason) {
    }

    default void onPlayerError(final PlayerError error) {
    }

    default void onPlayerErrorChanged(final PlayerErrorInfo error) {
    }

    default void onPlaylistMetadataChanged(final PlaylistMetadata metadata) {
    }

    /**
     * After the reason code come the positions before and after the jump, in that order.
     */
    default void onPositionDiscontinuity(final int reason, final PlaybackPosition oldPosition, final PlaybackPosition newPosition) {
    }

    default void onRenderedFirstFrame() {
    }

    default void onRepeatModeChanged(final int repeatMode) {
    }

    default void onShuffleModeEnabledChanged(final boolean enabled) {
    }

    default void onSkipSilenceEnabledChanged(final boolean enabled) {
    }

    /**
     * Width is passed before height.
     */
    default void onSurfaceSizeChanged(final int width, final int height) {
    }

    default void onTrackSelectionParametersChanged(final TrackSelectionSettings settings) {
    }

    default void onTracksChanged(final TrackInfo tracks) {
    }

    default void onVolumeChanged(final float volume) {
    }
}
