/*
 * Predicate that decides whether an audio Format may be selected given the device's spatial audio
 * support. Filtering is skipped when config.filterEnabled is false or capabilities.spatialOverride
 * is true. Stereo, mono and unknown-count formats always pass, and AC-4, AC-3 and E-AC-3 pass
 * unless immersive output is active. Any other multichannel format passes only when an available,
 * enabled Spatializer reports it can spatialize an equivalent PCM layout.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.Spatializer;
import android.os.Build;

import java.util.Objects;

public final class SpatialFormatFilter implements Predicate {
    public final AudioCapabilities2 capabilities;
    public final SelectionParameters config;

    public SpatialFormatFilter(AudioCapabilities2 capabilities, SelectionParameters config) {
        this.capabilities = capabilities;
        this.config = config;
    }

    @Override
    public final boolean apply(Object candidate) {
        int channelCount;
        Format format = (Format) candidate;
        AudioCapabilities2 capabilities = this.capabilities;
        if (!this.config.filterEnabled
            || (capabilities.spatialOverride != null && capabilities.spatialOverride)) {
            return true;
        }
        channelCount = format.channelCount;
        String mimeType = format.mimeType;
        // A count of -1 means unknown and is let through like mono and stereo.
        if (channelCount == -1 || channelCount <= 2) {
            return true;
        }
        if (mimeType != null) {
            switch (mimeType) {
                case "audio/ac4":
                case "audio/ac3":
                case "audio/eac3":
                case "audio/eac3-joc":
                    // Multichannel AC-4, AC-3 and E-AC-3 pass outright unless the device is on API
                    // 32 or later with immersive output enabled; in that case they fall through to
                    // the spatializer check below like any other codec.
                    if (Build.VERSION.SDK_INT < 32
                        || capabilities.helper == null
                        || !((Boolean) capabilities.helper.immersiveEnabled).booleanValue()) {
                        return true;
                    }
                    break;
            }
        }
        // Without an available, enabled spatializer on API 32 or later, any multichannel format
        // that reaches this point is rejected by the final return false.
        if (Build.VERSION.SDK_INT >= 32
            && capabilities.helper != null
            && ((Boolean) capabilities.helper.immersiveEnabled).booleanValue()
            && ((Spatializer) capabilities.helper.spatializer) != null
            && ((Spatializer) capabilities.helper.spatializer).isAvailable()
            && ((Spatializer) capabilities.helper.spatializer) != null
            && ((Spatializer) capabilities.helper.spatializer).isEnabled()) {
            Spatializer spatializer = capabilities.helper.spatializer;
            boolean canBeSpatialized = false;
            if (spatializer != null && capabilities.helper.immersiveEnabled && spatializer.isAvailable()
                && capabilities.helper.spatializer != null && capabilities.helper.spatializer.isEnabled()) {
                // Build a PCM format with a matching channel mask to query the spatializer
                int effectiveChannels;
                if (Objects.equals(mimeType, "audio/eac3-joc")) {
                    // E-AC-3 JOC with 16 channels is queried as a 12-channel layout, and AC-4 with
                    // 18 or 21 channels is queried as 24.
                    effectiveChannels = channelCount == 16 ? 12 : channelCount;
                } else if (Objects.equals(mimeType, "audio/iamf")) {
                    effectiveChannels = channelCount == -1 ? 6 : channelCount;
                } else if (Objects.equals(mimeType, "audio/ac4") && (channelCount == 18 || channelCount == 21)) {
                    effectiveChannels = 24;
                } else {
                    effectiveChannels = channelCount;
                }
                int channelMask = format.channelMask;
                // The format's own mask is reused only when it is known and the count was not
                // remapped; for example, E-AC-3 JOC at 16 channels gets whatever mask
                // MediaUtil.channelMaskFor(12) returns.
                if (channelMask == -1 || channelCount != effectiveChannels) {
                    channelMask = MediaUtil.channelMaskFor(effectiveChannels);
                }
                // A zero mask means no layout exists for that count, which leaves canBeSpatialized
                // false and rejects the format.
                if (channelMask != 0) {
                    AudioFormat.Builder builder = new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(channelMask);
                    if (format.sampleRate != -1) {
                        builder.setSampleRate(format.sampleRate);
                    }
                    canBeSpatialized = capabilities.helper.spatializer
                            .canBeSpatialized(capabilities.attributes.toPlatformAttributes(), builder.build());
                }
            }
            return canBeSpatialized;
        }
        return false;
    }
}
