/*
 * Scores one video track against the selection parameters and its formatSupport flags so that
 * candidates can be ranked. The constructor derives everything once, from the track's timeline
 * data (size, frame rate, bitrate, codecs, colour info, selection flags), the parameters and
 * formatSupport, and stores the limit checks, list ranks and scores in final fields.
 * compareCandidates orders two tracks field by field, and getSampleCount exposes a support level
 * from 0 to 2. isSameTrack decides whether two tracks match by MIME type, security and the
 * dolbyVision flag.
 */
package unnamed;

import java.util.Objects;

public final class VideoFormatInfo extends MediaTrack {
    public final ChunkExtractor params;
    public final boolean unsupported;
    public final boolean withinLimits;
    public final boolean meetsMinimums;
    public final boolean hardwareAccelerated;
    public final boolean highFrameRate;
    public final int bitrate;
    public final int pixelCount;
    public final int bitrateRank;
    public final int bitrateScore;
    public final int fallbackScore;
    public final int formatScore;
    public final int profileIndex;
    public final int frameScore;
    public final byte support;
    public final boolean secure;
    public final boolean hardwareAccelerated2;
    public final boolean dolbyVision;
    public final boolean decodeOnly;
    public final String mimeType;
    public final byte codecIndex;
    public final boolean hasRequiredProfile;

    public VideoFormatInfo(final int groupId, final AudioFormatInfo2 group, final int trackIndex, final ChunkExtractor params, final int formatSupport, final String allowedAuxiliaryMimeTypes, final int maxVideoBitrate, final boolean allowLargerVideoIfExceedsMinimumBitrate) {
        super(groupId, group, trackIndex);
        this.params = params;
        final boolean allowUnsupportedVideoTracks = params.allowUnsupported;
        // A mask chosen by allowUnsupported (24 or 16); formatSupport is tested against it in the
        // final support check.
        final int levelPreviewEndHour = allowUnsupportedVideoTracks ? 24 : 16;
        this.unsupported = false;
        // Every known dimension stays within the configured maximums
        this.withinLimits = allowLargerVideoIfExceedsMinimumBitrate
                && (this.timeline.width == -1 || this.timeline.width <= params.maxWidth)
                && (this.timeline.height == -1 || this.timeline.height <= params.maxHeight)
                && (this.timeline.frameRate == -1.0f || this.timeline.frameRate <= params.maxFrameRate)
                && (this.timeline.bitrate == -1 || this.timeline.bitrate <= params.maxBitrate);
        // Requires every known dimension, rate and bitrate to be non-negative; -1 counts as
        // unknown and passes.
        this.meetsMinimums = allowLargerVideoIfExceedsMinimumBitrate
                && (this.timeline.width == -1 || this.timeline.width >= 0)
                && (this.timeline.height == -1 || this.timeline.height >= 0)
                && (this.timeline.frameRate == -1.0f || this.timeline.frameRate >= 0.0f)
                && (this.timeline.bitrate == -1 || this.timeline.bitrate >= 0);
        this.hardwareAccelerated = FormatSupport.isSupported(formatSupport, false);
        final float frameRate = this.timeline.frameRate;
        // Known frame rates of 10 or more count as high; -1 means unknown and is never high.
        this.highFrameRate = frameRate != -1.0f && frameRate >= 10.0f;
        this.bitrate = this.timeline.bitrate;
        final int width = this.timeline.width;
        // Stays -1 unless both width and height are known; for example, 1920 by 1080 gives
        // 2073600.
        int pixelCount = -1;
        if (width != -1) {
            final int height = this.timeline.height;
            if (height != -1) {
                pixelCount = width * height;
            }
        }
        this.pixelCount = pixelCount;
        int bitrateRank = 0;
        int bitrateScore;
        // Keeps the first fallback index whose score is positive, together with that score. With
        // no match the rank becomes Integer.MAX_VALUE and the score 0, so such a track ranks
        // behind any that matched.
        while (true) {
            if (bitrateRank >= params.fallbacks.size) {
                bitrateScore = 0;
                bitrateRank = Integer.MAX_VALUE;
                break;
            }
            bitrateScore = FormatSelector.getFormatScore(this.timeline, (String) params.fallbacks.get(bitrateRank), false);
            if (bitrateScore > 0) {
                break;
            }
            ++bitrateRank;
        }
        this.bitrateRank = bitrateRank;
        this.bitrateScore = bitrateScore;
        final int selectionFlags = this.timeline.selectionFlags;
        final ReversibleComparator comparator = FormatSelector.comparator;
        this.fallbackScore = selectionFlags != 0 && selectionFlags == 0 ? Integer.MAX_VALUE : 0;
        this.decodeOnly = (selectionFlags == 0 || (selectionFlags & 0x1) != 0b0);
        // Whether any decoder is found for the auxiliary MIME types is passed into the format
        // score.
        final boolean noDecoder = FormatSelector.findDecoder(allowedAuxiliaryMimeTypes) == null;
        this.formatScore = FormatSelector.getFormatScore(this.timeline, allowedAuxiliaryMimeTypes, noDecoder);
        String mimeType = this.timeline.codecs;
        // Only a 0x100 value in these bits replaces the codecs string with the one CodecList
        // derives; 0x80 or 0x100 both mark the track secure below.
        final int decoderSupport = formatSupport & 0x180;
        if (decoderSupport == 0x100) {
            final String codecString = CodecList.getCodecString(this.timeline);
            if (codecString != null) {
                mimeType = codecString;
            }
        }
        // Position of the MIME type in params.filters, with the first match winning; no match or a
        // null MIME type leaves Integer.MAX_VALUE.
        int profileIndex = Integer.MAX_VALUE;
        for (int i = 0; i < params.filters.size; ++i) {
            if (mimeType != null && mimeType.equals(params.filters.get(i))) {
                profileIndex = i;
                break;
            }
        }
        this.profileIndex = profileIndex;
        this.frameScore = FormatSelector.getRateScore(this.timeline, params.maxSamples);
        this.secure = (decoderSupport == 0x80 || decoderSupport == 0x100);
        this.hardwareAccelerated2 = (decoderSupport == 0x80);
        this.dolbyVision = ((formatSupport & 0x40) == 0x40);
        this.mimeType = mimeType;
        // Codec rank: dolby-vision 5, av01 4, hevc 3, vp9 2, avc 1, and 0 for any other or null
        // MIME type.
        this.codecIndex = (byte)(this.mimeType == null ? 0 : ((!this.mimeType.equals("video/dolby-vision")) ? (!this.mimeType.equals("video/x-vnd.on2.vp9")) ? (!this.mimeType.equals("video/av01")) ? (!this.mimeType.equals("video/hevc")) ? (!this.mimeType.equals("video/avc")) ? 0 : 1 : 3 : 4 : 2 : 5));
        boolean hasRequiredProfile = false;
        // True only for a 0x80 decoder value whose colour info has transfer function 6 or 7;
        // missing colour info leaves it false.
        if (this.hardwareAccelerated2) {
            final ColorSettings colorInfo = this.timeline.colorInfo;
            if (colorInfo != null) {
                hasRequiredProfile = (colorInfo.transferFunction == 7 || colorInfo.transferFunction == 6);
            } else {
                final ColorSettings defaultColorInfo = ColorSettings.DEFAULT;
            }
        }
        this.hasRequiredProfile = hasRequiredProfile;
        // Level 0 when flag 0x4000 is set, support fails with the tunneling allowance, or limits
        // are exceeded without seamless allowance. Level 2 when the track also passes the plain
        // support check, meets minimums and limits, has a known bitrate and shares a bit with the
        // mask. Level 1 otherwise.
        this.support = (byte) ((this.timeline.selectionFlags & 0x4000) == 0 && FormatSupport.isSupported(formatSupport, params.tunnelingAllowed) && (this.withinLimits || params.seamlessAllowed)
                ? (FormatSupport.isSupported(formatSupport, false) && this.meetsMinimums && this.withinLimits && this.timeline.bitrate != -1 && (formatSupport & levelPreviewEndHour) != 0 ? 2 : 1)
                : 0);
    }
    
    /**
     * The first field that differs decides, so the chain order is the priority: hardware
     * acceleration first, dolbyVision last. The two ranks, where the first match is 0 and none is
     * Integer.MAX_VALUE, are compared the other way round, so the lower rank wins.
     */
    public static int compareCandidates(final VideoFormatInfo videoFormatInfo, final VideoFormatInfo videoFormatInfo2) {
        Ordering natural = Ordering.NATURAL;
        return ComparisonChain.START.compareBoolean(videoFormatInfo.hardwareAccelerated, videoFormatInfo2.hardwareAccelerated).compareComparable(videoFormatInfo2.bitrateRank, videoFormatInfo.bitrateRank, natural).compareInt(videoFormatInfo.bitrateScore, videoFormatInfo2.bitrateScore).compareInt(videoFormatInfo.fallbackScore, videoFormatInfo2.fallbackScore).compareComparable(videoFormatInfo.frameScore, videoFormatInfo2.frameScore, natural).compareBoolean(videoFormatInfo.decodeOnly, videoFormatInfo2.decodeOnly).compareInt(videoFormatInfo.formatScore, videoFormatInfo2.formatScore).compareBoolean(videoFormatInfo.highFrameRate, videoFormatInfo2.highFrameRate).compareBoolean(videoFormatInfo.withinLimits, videoFormatInfo2.withinLimits).compareBoolean(videoFormatInfo.meetsMinimums, videoFormatInfo2.meetsMinimums).compareComparable(videoFormatInfo2.profileIndex, videoFormatInfo.profileIndex, natural).compareBoolean(videoFormatInfo.secure, videoFormatInfo2.secure).compareBoolean(videoFormatInfo.dolbyVision, videoFormatInfo2.dolbyVision).result();
    }
    
    @Override
    public final int getSampleCount() {
        // Exposes the 0, 1 or 2 support level computed in the constructor.
        return this.support;
    }
    
    @Override
    public final boolean isSameTrack(final MediaTrack mediaTrack) {
        final VideoFormatInfo videoFormatInfo = (VideoFormatInfo)mediaTrack;
        // The MIME check passes when this track is flagged unsupported or both MIME types are
        // equal, two nulls included; the secure and dolbyVision flags must then agree as well.
        if (this.unsupported || Objects.equals(this.mimeType, videoFormatInfo.mimeType)) {
            this.params.getClass();
            return this.secure == videoFormatInfo.secure && this.dolbyVision == videoFormatInfo.dolbyVision;
        }
        return false;
    }
}
