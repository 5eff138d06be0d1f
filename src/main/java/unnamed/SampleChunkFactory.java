/*
 * Builds one list of SampleChunk objects for a selected group, with one entry per track in that
 * group. Every entry shares a single SpatialFormatFilter, the extractor and the group's offset.
 */
package unnamed;

public final class SampleChunkFactory implements SessionFactory {

  public final AudioCapabilities2 chunkSource;
  public final ChunkExtractor extractor;
  public final boolean primaryTrackExcluded;

  public final int[] offsets;

  public SampleChunkFactory(
      AudioCapabilities2 chunkSource,
      ChunkExtractor extractor,
      boolean primaryTrackExcluded,
      int[] offsets) {
    this.chunkSource = chunkSource;
    this.extractor = extractor;
    this.primaryTrackExcluded = primaryTrackExcluded;
    this.offsets = offsets;
  }

  @Override
  public final DeviceFilter createSession(int selectedIndex, SampleTable trackGroup, int[] formatMap) {
    // A new filter is made for each session and shared by all chunks in it.
    SpatialFormatFilter trackSpectrum = new SpatialFormatFilter(chunkSource, extractor);
    // selectedIndex must be a valid index into offsets.
    int offset = offsets[selectedIndex];
    ImmutableListBuilder builder = ImmutableListFactory.builder();
    // formatMap must hold at least trackGroup.length entries, since it is read once per track.
    for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
      builder.add(
          new SampleChunk(selectedIndex, trackGroup, trackIndex, extractor, formatMap[trackIndex], primaryTrackExcluded, trackSpectrum, offset));
    }
    return builder.build();
  }
}
