/*
 * Mutable builder for track selection parameters. It covers video size, frame rate and bitrate
 * limits, audio limits, and preferred languages, roles and MIME types per track kind. It also
 * holds the adaptiveness flags, the tunneling mode, overrides per track group and the indices of
 * disabled renderers. Setters return this so calls chain, build hands the builder itself to the
 * TrackSelectionParams constructor, and copyFrom loads an existing parameter set back in.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

public class TrackSelectionParamsBuilder {
   public boolean adaptiveSelectionEnabled;
   public boolean allowAudioMixedChannelCountAdaptiveness;
   public boolean allowVideoMixedMimeTypeAdaptiveness;
   public HashSet disabledRendererIndices;
   public int maxAudioBitrate;
   public int maxAudioChannelCount;
   public int maxVideoBitrate;
   public int maxVideoFrameRate;
   public int maxVideoHeight;
   public int maxVideoWidth;
   public int minVideoBitrate;
   public int minVideoFrameRate;
   public HashMap overrides;
   public DeviceFilter preferredAudioLanguages;
   public DeviceFilter preferredAudioMimeTypes;
   public DeviceFilter preferredAudioRoles;
   public DeviceFilter preferredTextLanguages;
   public DeviceFilter preferredTextMimeTypes;
   public DeviceFilter preferredTextRoles;
   public DeviceFilter preferredVideoLanguages;
   public DeviceFilter preferredVideoRoles;
   public int tunnelingMode;
   public SelectionMode trackSelectionMode;

   /**
    * Every max starts at Integer.MAX_VALUE and both mins at 0, and every preference starts as
    * DeviceFilter.ANY. Both adaptiveness flags and adaptive selection start on, the tunneling mode
    * starts at 0, and the override map and disabled set start empty.
    */
   public TrackSelectionParamsBuilder() {
      this.maxVideoWidth = Integer.MAX_VALUE;
      this.maxVideoHeight = Integer.MAX_VALUE;
      this.maxVideoFrameRate = Integer.MAX_VALUE;
      this.maxVideoBitrate = Integer.MAX_VALUE;
      this.maxAudioBitrate = Integer.MAX_VALUE;
      this.maxAudioChannelCount = Integer.MAX_VALUE;
      this.allowVideoMixedMimeTypeAdaptiveness = true;
      this.allowAudioMixedChannelCountAdaptiveness = true;
      IndexedListIterator emptyList = ImmutableListFactory.EMPTY;
      DeviceFilter any = DeviceFilter.ANY;
      this.preferredTextLanguages = any;
      this.preferredAudioRoles = any;
      this.preferredTextRoles = any;
      this.preferredVideoRoles = any;
      this.preferredAudioMimeTypes = any;
      this.minVideoBitrate = 0;
      this.minVideoFrameRate = 0;
      this.preferredTextMimeTypes = any;
      this.trackSelectionMode = SelectionMode.DEFAULT;
      this.preferredAudioLanguages = any;
      this.adaptiveSelectionEnabled = true;
      this.preferredVideoLanguages = any;
      this.tunnelingMode = 0;
      this.overrides = new HashMap();
      this.disabledRendererIndices = new HashSet();
   }

   public TrackSelectionParams build() {
      return new TrackSelectionParams(this);
   }

   /**
    * Matches on the rendererIndex of each override's trackGroup, so every override for that
    * renderer goes whatever its key. Removing through the iterator is what HashMap allows during
    * iteration; removing through the map inside this loop would throw
    * ConcurrentModificationException.
    */
   public TrackSelectionParamsBuilder removeOverridesForRenderer(int rendererIndex) {
      Iterator iterator = this.overrides.values().iterator();

      while(iterator.hasNext()) {
         if (((QueueItemBinding)iterator.next()).trackGroup.rendererIndex == rendererIndex) {
            iterator.remove();
         }
      }

      return this;
   }

   /**
    * Sets both viewport limits back to Integer.MAX_VALUE.
    */
   public TrackSelectionParamsBuilder resetViewportSize() {
      return this.setViewportSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
   }

   /**
    * Copies scalars and filter references directly but wraps the disabled set and the override map
    * in new collections. Later add or remove calls on the builder therefore leave the collections
    * of params untouched, though their elements are shared.
    */
   public final void copyFrom(TrackSelectionParams params) {
      this.maxVideoWidth = params.maxVideoWidth;
      this.maxVideoHeight = params.maxVideoHeight;
      this.maxVideoFrameRate = params.maxVideoFrameRate;
      this.maxVideoBitrate = params.maxVideoBitrate;
      this.maxAudioBitrate = params.maxAudioBitrate;
      this.maxAudioChannelCount = params.maxAudioChannelCount;
      this.allowVideoMixedMimeTypeAdaptiveness = params.allowVideoMixedMimeTypeAdaptiveness;
      this.allowAudioMixedChannelCountAdaptiveness = params.allowAudioMixedChannelCountAdaptiveness;
      this.preferredAudioRoles = params.preferredAudioRoles;
      this.preferredTextLanguages = params.preferredTextLanguages;
      this.preferredTextRoles = params.preferredTextRoles;
      this.preferredVideoRoles = params.preferredVideoRoles;
      this.preferredAudioMimeTypes = params.preferredAudioMimeTypes;
      this.minVideoBitrate = params.minVideoBitrate;
      this.minVideoFrameRate = params.minVideoFrameRate;
      this.preferredTextMimeTypes = params.preferredTextMimeTypes;
      this.trackSelectionMode = params.trackSelectionMode;
      this.preferredAudioLanguages = params.preferredAudioLanguages;
      this.adaptiveSelectionEnabled = params.adaptiveSelectionEnabled;
      this.preferredVideoLanguages = params.preferredVideoLanguages;
      this.tunnelingMode = params.tunnelingMode;
      this.disabledRendererIndices = new HashSet(params.disabledRendererIndices);
      this.overrides = new HashMap(params.overrides);
   }

   /**
    * Stores the fixed code -3, which differs from the default 0.
    */
   public TrackSelectionParamsBuilder setUnsetTunnelingMode() {
      this.tunnelingMode = -3;
      return this;
   }

   /**
    * Changes only the width and height caps; the frame rate and bitrate limits stay as they were.
    */
   public TrackSelectionParamsBuilder setViewportSize(int width, int height) {
      this.maxVideoWidth = width;
      this.maxVideoHeight = height;
      return this;
   }

   /**
    * Keeps at most one override per renderer. Any existing override for the same renderer index is
    * dropped first, then this one is stored under its trackGroup key.
    */
   public TrackSelectionParamsBuilder addOverride(QueueItemBinding override) {
      SampleTable trackGroup = override.trackGroup;
      this.removeOverridesForRenderer(trackGroup.rendererIndex);
      this.overrides.put(trackGroup, override);
      return this;
   }

   /**
    * Calls the varargs setter with no arguments, which leaves an empty list of preferred audio
    * languages.
    */
   public TrackSelectionParamsBuilder clearPreferredAudioLanguages() {
      return this.setPreferredAudioLanguages();
   }

   /**
    * Each language is null-checked, throwing NullPointerException on the first null, and
    * normalized through ArrayUtils.normalizeLanguage, with order kept. The field is assigned only
    * after the loop, so a throw leaves the old preference in place.
    */
   public TrackSelectionParamsBuilder setPreferredAudioLanguages(String... languages) {
      ImmutableListBuilder builder = ImmutableListFactory.builder();
      int count = languages.length;

      for(int index = 0; index < count; ++index) {
         String language = languages[index];
         Objects.requireNonNull(language);
         builder.add((Object)ArrayUtils.normalizeLanguage(language));
      }

      this.preferredAudioLanguages = builder.build();
      return this;
   }

   public TrackSelectionParamsBuilder disableAdaptiveSelection() {
      this.adaptiveSelectionEnabled = false;
      return this;
   }

   /**
    * A null language clears the text preference to an empty list rather than storing a null entry.
    */
   public TrackSelectionParamsBuilder setPreferredTextLanguage(String language) {
      return language == null ? this.setPreferredTextLanguages() : this.setPreferredTextLanguages(language);
   }

   /**
    * Unlike the audio setter, this stores the strings as given, with no null check or
    * normalization.
    */
   public TrackSelectionParamsBuilder setPreferredTextLanguages(String... languages) {
      this.preferredTextLanguages = ImmutableListFactory.of((Object[])languages);
      return this;
   }

   /**
    * The index is boxed to Integer, so add and remove act on values, not positions. Adding an
    * index already present, or removing one that is absent, changes nothing.
    */
   public TrackSelectionParamsBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
      HashSet indices = this.disabledRendererIndices;
      if (disabled) {
         indices.add(rendererIndex);
         return this;
      } else {
         indices.remove(rendererIndex);
         return this;
      }
   }

   // Leaves every field at its default value.
   public TrackSelectionParamsBuilder(int unused) {
   }
}
