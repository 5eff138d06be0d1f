/*
 * Combines several child loaders, each wrapped with its own list of track types, and answers
 * loading queries across all of them. Next-load and buffered positions are minimums over the
 * children, with Long.MIN_VALUE meaning a child, or the whole set, has nothing left.
 * continueLoading keeps pushing the children at the earliest load position, or at or before the
 * requested position, until a pass makes no progress. lastSeekTimeUs keeps the last buffered
 * position taken from children with track type 1, 2 or 4, so it can be reported when only other
 * children have data.
 */
package unnamed;

import java.util.List;

public final class CompositeSequenceableLoader implements SequenceableLoader {
    public final DeviceFilter loaders;
    public long lastSeekTimeUs;

    public CompositeSequenceableLoader(List loaders, List trackTypeLists) {
        ImmutableListBuilder builder = ImmutableListFactory.builder();
        int loadersSize = loaders.size();
        int trackTLSze = trackTypeLists.size();
        // Loaders and track type lists are paired by index, so both lists must be the same length.
        Assertions.checkArgument(loadersSize == trackTLSze);
        for (int i = 0; i < loaders.size(); i++) {
            builder.appendElement(new ChildLoaderWrapper((SequenceableLoader) loaders.get(i), (List) trackTypeLists.get(i)));
        }
        this.loaders = builder.build();
        // This value is the unset marker that getBufferedPositionUs tests before using the stored
        // position.
        this.lastSeekTimeUs = -9223372036854775807L;
    }

    @Override
    public final boolean isLoading() {
        for (int i = 0; i < this.loaders.size; i++) {
            if (((ChildLoaderWrapper) this.loaders.get(i)).loader.isLoading()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final long getNextLoadPositionUs() {
        long nextLoadPositionUs = Long.MAX_VALUE;
        for (int i = 0; i < this.loaders.size; i++) {
            long childNextLoadPositionUs = ((ChildLoaderWrapper) this.loaders.get(i)).loader.getNextLoadPositionUs();
            // Children reporting Long.MIN_VALUE are skipped; if every child does, MAX_VALUE
            // survives and the method returns Long.MIN_VALUE.
            if (childNextLoadPositionUs != Long.MIN_VALUE) {
                nextLoadPositionUs = Math.min(nextLoadPositionUs, childNextLoadPositionUs);
            }
        }
        if (nextLoadPositionUs == Long.MAX_VALUE) {
            return Long.MIN_VALUE;
        }
        return nextLoadPositionUs;
    }

    @Override
    public final boolean continueLoading(SeekParameters2 seekParameters) {
        boolean madeProgress = false;
        boolean updated;
        do {
            updated = false;
            // The minimum is recomputed on each pass because loading can move children forward.
            long nextLoadPositionUs = getNextLoadPositionUs();
            if (nextLoadPositionUs == Long.MIN_VALUE) {
                return madeProgress;
            }
            for (int i = 0; i < this.loaders.size; i++) {
                long childNextLoadPositionUs = ((ChildLoaderWrapper) this.loaders.get(i)).loader.getNextLoadPositionUs();
                // With children at 100 and 300 and positionUs 500, both are continued; with
                // positionUs 0, only the child at 100 is.
                boolean isBehindSeek = childNextLoadPositionUs != Long.MIN_VALUE && childNextLoadPositionUs <= seekParameters.positionUs;
                if (childNextLoadPositionUs == nextLoadPositionUs || isBehindSeek) {
                    updated |= ((ChildLoaderWrapper) this.loaders.get(i)).loader.continueLoading(seekParameters);
                }
            }
            if (updated) {
                madeProgress = true;
            }
        } while (updated);
        return madeProgress;
    }

    @Override
    public final long getBufferedPositionUs() {
        long audioVideoBufferedPositionUs = Long.MAX_VALUE;
        long audioVideoBufferedPositionUs2 = Long.MAX_VALUE;
        for (int i = 0; i < this.loaders.size; i++) {
            ChildLoaderWrapper wrapper = (ChildLoaderWrapper) this.loaders.get(i);
            long bufferedPositionUs = wrapper.loader.getBufferedPositionUs();
            ImmutableListFactory trackTypes = wrapper.trackTypes;
            // Only children with track type 1, 2 or 4 feed the first minimum; every child with a
            // known position feeds the second.
            boolean isAudioVideoOrText = trackTypes.contains(1) || trackTypes.contains(2) || trackTypes.contains(4);
            if (isAudioVideoOrText && bufferedPositionUs != Long.MIN_VALUE) {
                audioVideoBufferedPositionUs = Math.min(audioVideoBufferedPositionUs, bufferedPositionUs);
            }
            if (bufferedPositionUs != Long.MIN_VALUE) {
                audioVideoBufferedPositionUs2 = Math.min(audioVideoBufferedPositionUs2, bufferedPositionUs);
            }
        }
        if (audioVideoBufferedPositionUs != Long.MAX_VALUE) {
            this.lastSeekTimeUs = audioVideoBufferedPositionUs;
            return audioVideoBufferedPositionUs;
        } else if (audioVideoBufferedPositionUs2 != Long.MAX_VALUE) {
            long lastUs = this.lastSeekTimeUs;
            // When no such child has a position, a stored value wins over the other children's
            // minimum. For example, if an earlier call stored 4000000 and now only a child without
            // those types reports 9000000, the result is 4000000.
            return lastUs != -9223372036854775807L ? lastUs : audioVideoBufferedPositionUs2;
        } else {
            return Long.MIN_VALUE;
        }
    }

    @Override
    public final void seekToUs(long positionUs) {
        // Each seek goes through the wrapper rather than straight to the child loader.
        for (int i = 0; i < this.loaders.size; i++) {
            ((ChildLoaderWrapper) this.loaders.get(i)).seekToUs(positionUs);
        }
    }
}
