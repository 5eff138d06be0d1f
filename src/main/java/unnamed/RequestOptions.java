/*
 * Chainable image request options. Setters store a value, usually set a matching bit in flags, and
 * return the options. apply merges another instance by copying only the values whose bits that
 * instance has set. With auto-cloning on, every mutator reruns on a clone, which has auto-cloning
 * and locking turned off, so the recursion ends after one step. isEqualTo and hashCode use the
 * same fields.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Options applied to a request. Once locked, changing an option throws; with auto-cloning
 * enabled, changes are made on a copy instead.
 */
public abstract class RequestOptions implements Cloneable  {

  /** Bits marking which options are set. */
  public int flags;
  public int errorId;
  public boolean isTransformationRequired;
  /**
   * Checked by throwIfLocked at the end of each mutator; clone resets it.
   */
  public boolean isLocked;
  public Resources.Theme theme;
  public boolean isAutoCloneEnabled;
  public boolean sharedPoolEnabled;

  /** Cache strategies. */
  public FilterMode diskCacheStrategy = FilterMode.DEFAULT;

  public Priority priority = Priority.NORMAL;
  public boolean isCacheable = true;
  /**
   * Both stay -1 until override, or apply with bit 0x200, sets them.
   */
  public int overrideHeight = -1;
  public int overrideWidth = -1;
  public SignatureKey signature = EmptySignature.INSTANCE;
  public Options options = new Options();
  public ArrayBackedMap transformations = new ArrayBackedMap(0);
  public Class resourceClass = Object.class;
  /**
   * True until a per-class transformation is added; apply copies it together with the
   * transformation map.
   */
  public boolean isScaleOnlyOrNoTransform = true;

  public static boolean isSet(int flags, int mask) {
    return (flags & mask) != 0;
  }

  /**
   * Applies the given options to this {@link RequestOptions}.
   */
  public RequestOptions apply(RequestOptions other) {
    // Only the clone receives other's values; this instance is left unchanged.
    if (isAutoCloneEnabled) {
      return clone().apply(other);
    }

    // An option is copied only when the other instance marks it as set, so defaults in other never
    // overwrite values set here.
    if (isSet(other.flags, 1048576)) {
      sharedPoolEnabled = other.sharedPoolEnabled;
    }
    if (isSet(other.flags, 4)) {
      diskCacheStrategy = other.diskCacheStrategy;
    }
    if (isSet(other.flags, 8)) {
      priority = other.priority;
    }
    // Bits 16 and 32 exclude each other, as do 64 and 128, and 8192 and 16384. Taking one of them
    // from other clears its partner here. Example: this has 0x20 with errorId 5 and other has
    // 0x10. errorId becomes 0, 0x20 is cleared, and the OR below adds 0x10.
    if (isSet(other.flags, 16)) {
      this.errorId = 0;
      this.flags &= ~0x20;
    }
    if (isSet(other.flags, 32)) {
      this.errorId = other.errorId;
      this.flags &= ~0x10;
    }
    if (isSet(other.flags, 64)) {
      flags &= ~0x80;
    }
    if (isSet(other.flags, 128)) {
      flags &= ~0x40;
    }
    if (isSet(other.flags, 256)) {
      isCacheable = other.isCacheable;
    }
    if (isSet(other.flags, 512)) {
      overrideWidth = other.overrideWidth;
      overrideHeight = other.overrideHeight;
    }
    if (isSet(other.flags, 1024)) {
      signature = other.signature;
    }
    if (isSet(other.flags, 4096)) {
      resourceClass = other.resourceClass;
    }
    if (isSet(other.flags, 8192)) {
      flags &= ~0x4000;
    }
    if (isSet(other.flags, 16384)) {
      flags &= ~0x2000;
    }
    if (isSet(other.flags, 32768)) {
      theme = other.theme;
    }
    if (isSet(other.flags, 131072)) {
      isTransformationRequired = other.isTransformationRequired;
    }
    // Transformations are merged key by key, so entries here for classes that other lacks are
    // kept.
    if (isSet(other.flags, 2048)) {
      transformations.putAll(other.transformations);
      isScaleOnlyOrNoTransform = other.isScaleOnlyOrNoTransform;
    }

    // All of other's bits are added here, and its option values are merged whatever its flags are.
    flags |= other.flags;
    options.values.putAllFrom(other.options.values);

    throwIfLocked();
    return this;
  }

  @Override
  public RequestOptions clone() {
    try {
      RequestOptions result = (RequestOptions) super.clone();

      // New maps give the clone its own options and transformations, so later changes to either
      // copy leave the other untouched. The entries themselves are shared.
      result.options = new Options();
      result.options.values.putAllFrom(options.values);

      result.transformations = new ArrayBackedMap(0);
      result.transformations.putAll(transformations);

      // A clone can always be modified and edits itself directly, even if its source was locked or
      // auto-cloning.
      result.isLocked = false;
      result.isAutoCloneEnabled = false;
      return result;
    } catch (CloneNotSupportedException e) {
      ErrorUtil.rethrow(e);
      return null;
    }
  }

  public final RequestOptions encodeMetadataPersistentStateType(Class clazz) {
    if (isAutoCloneEnabled) {
      return clone().encodeMetadataPersistentStateType(clazz);
    }

    resourceClass = clazz;
    // Bit 0x1000 (4096) is the bit apply checks before copying resourceClass.
    flags |= 0x1000;
    throwIfLocked();
    return this;
  }

  /** Sets the {@link FilterMode} to use to cache resource data. */
  public final RequestOptions setDiskCacheStrategy(FilterMode strategy) {
    if (isAutoCloneEnabled) {
      return clone().setDiskCacheStrategy(strategy);
    }

    diskCacheStrategy = strategy;
    flags |= 4;
    throwIfLocked();
    return this;
  }

  public final RequestOptions setCaptureModeId(int newCaptureModeId) {
    if (isAutoCloneEnabled) {
      return clone().setCaptureModeId(newCaptureModeId);
    }

    this.errorId = newCaptureModeId;
    // Sets 0x20 and clears 0x10, the same exclusive pair that apply keeps.
    flags = (flags | 0x20) & ~0x10;
    throwIfLocked();
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof RequestOptions) {
      return isEqualTo((RequestOptions) o);
    }
    return false;
  }

  public final boolean isEqualTo(RequestOptions other) {
    // flags, sharedPoolEnabled, isScaleOnlyOrNoTransform and the lock and auto-clone state take no
    // part in equality.
    return errorId == other.errorId
        && isCacheable == other.isCacheable
        && overrideHeight == other.overrideHeight
        && overrideWidth == other.overrideWidth
        && isTransformationRequired == other.isTransformationRequired
        && diskCacheStrategy.equals(other.diskCacheStrategy)
        && priority == other.priority
        && options.equals(other.options)
        && transformations.equals(other.transformations)
        && resourceClass.equals(other.resourceClass)
        && signature.equals(other.signature)
        && ArrayUtilBase.bothNullOrEqual(theme, other.theme);
  }

  public final RequestOptions optionalTransform(DownsampleMode downsampleStrategy,
      BitmapTransform transformation) {
    if (isAutoCloneEnabled) {
      return clone().optionalTransform(downsampleStrategy, transformation);
    }

    // The downsample mode is stored as an option; passing false leaves isTransformationRequired
    // unchanged.
    setOption(DownsampleMode.OPTION, downsampleStrategy);
    return transform(transformation, false);
  }

  @Override
  public int hashCode() {
    // 1065353216 is the bit pattern of 1.0F.
    int result = ArrayUtilBase.hashInt(1065353216, 17);
    result = ArrayUtilBase.hashInt(errorId, result);
    // Constant and null inputs fill fixed slots. Every varying input is a field that isEqualTo
    // compares, so equal options produce equal hashes.
    result = ArrayUtilBase.hashObject(result, null);
    result = ArrayUtilBase.hashInt(0, result);
    result = ArrayUtilBase.hashObject(result, null);
    result = ArrayUtilBase.hashInt(0, result);
    result = ArrayUtilBase.hashObject(result, null);
    result = ArrayUtilBase.hashInt(isCacheable ? 1 : 0, result);
    result = ArrayUtilBase.hashInt(overrideHeight, result);
    result = ArrayUtilBase.hashInt(overrideWidth, result);
    result = ArrayUtilBase.hashInt(isTransformationRequired ? 1 : 0, result);
    result = ArrayUtilBase.hashInt(1, result);
    result = ArrayUtilBase.hashInt(0, result);
    result = ArrayUtilBase.hashInt(0, result);
    result = ArrayUtilBase.hashObject(result, diskCacheStrategy);
    result = ArrayUtilBase.hashObject(result, priority);
    result = ArrayUtilBase.hashObject(result, options);
    result = ArrayUtilBase.hashObject(result, transformations);
    result = ArrayUtilBase.hashObject(result, resourceClass);
    result = ArrayUtilBase.hashObject(result, signature);
    result = ArrayUtilBase.hashObject(result, theme);
    return result;
  }

  /**
   * Override the size in pixels of the resource to load.
   *
   * @param width The width in pixels to use to load the resource into memory.
   * @param height The height in pixels to use to load the image into memory.
   */
  public final RequestOptions override(int width, int height) {
    if (isAutoCloneEnabled) {
      return clone().override(width, height);
    }

    this.overrideWidth = width;
    this.overrideHeight = height;

    // Bit 0x200 makes apply copy width and height together.
    flags |= 0x200;
    throwIfLocked();
    return this;
  }

  public final RequestOptions setLowPriority() {
    if (isAutoCloneEnabled) {
      return clone().setLowPriority();
    }

    // Bit 8 lets apply carry the LOW priority into other options.
    priority = Priority.LOW;
    flags |= 8;
    throwIfLocked();
    return this;
  }

  /**
   * Removes the given option and its value if previously set.
   *
   * @param option the object to remove.
   */
  public final RequestOptions removeOption(OptionKey option) {
    if (isAutoCloneEnabled) {
      return clone().removeOption(option);
    }

    // No flag bit is cleared; only the entry is removed from the option values.
    options.values.remove(option);
    throwIfLocked();
    return this;
  }

  public final void throwIfLocked() {
    if (!isLocked) {
      return;
    }
    StateChecks.fail("You cannot modify locked T, consider clone()");
  }

  /**
   * Applies the given option to the current request.
   *
   * @param option Object options.
   * @param value Object value.
   */
  public final RequestOptions setOption(OptionKey option, Object value) {
    if (isAutoCloneEnabled) {
      return clone().setOption(option, value);
    }

    Util.checkNotNull(option);
    options.values.put(option, value);
    throwIfLocked();
    return this;
  }

  /**
   * Sets an explicit signature to applied to the data being loaded and to the disk cached data.
   */
  public final RequestOptions setSignature(SignatureKey signature) {
    if (isAutoCloneEnabled) {
      return clone().setSignature(signature);
    }

    this.signature = signature;
    flags |= 0x400;
    throwIfLocked();
    return this;
  }

  /** Prevent the resource retrieved from cache being stored in the in memory cache. */
  public final RequestOptions skipMemoryCache() {
    if (isAutoCloneEnabled) {
      return clone().skipMemoryCache();
    }

    this.isCacheable = false;
    // Sets isCacheable to false together with bit 0x100, so apply also carries it.
    flags |= 0x100;
    throwIfLocked();
    return this;
  }

  /**
   * Sets a theme to use when creating Drawables, or removes it when {@code theme} is null.
   */
  public final RequestOptions setTheme(Resources.Theme theme) {
    if (isAutoCloneEnabled) {
      return clone().setTheme(theme);
    }

    this.theme = theme;
    int currentFlags = this.flags;
    // The theme is mirrored as an option keyed by ThemeOptions.THEME, so bit 0x8000 and the option
    // are set or cleared together. Auto-cloning is already off at this point, so the returned
    // value is this.
    if (theme != null) {
      this.flags = currentFlags | 0x8000;
      return setOption(ThemeOptions.THEME, theme);
    }
    this.flags = currentFlags & ~0x8000;
    return removeOption(ThemeOptions.THEME);
  }

  public final RequestOptions transform(Transformation transformation,
      boolean ensureNoneToTransform) {
    if (isAutoCloneEnabled) {
      return clone().transform(transformation, ensureNoneToTransform);
    }

    DrawableTransformation drawableTransformation =
        new DrawableTransformation(transformation, ensureNoneToTransform);

    // One transformation is registered for four resource classes. Bitmap gets it directly,
    // Drawable and BitmapDrawable get a DrawableTransformation wrapper, and AnimatedFrameDrawable
    // gets an AnimatedFrameTransformation.
    transform(Bitmap.class, transformation, ensureNoneToTransform);
    transform(Drawable.class, drawableTransformation, ensureNoneToTransform);
    transform(BitmapDrawable.class, drawableTransformation, ensureNoneToTransform);
    transform(AnimatedFrameDrawable.class,
        new AnimatedFrameTransformation(transformation),
        ensureNoneToTransform);

    throwIfLocked();
    return this;
  }

  /**
   * Applies the given {@link Transformation} to resources of the given class.
   *
   * @param resourceMetadataPersistentStateType The class of the resource to transform.
   * @param transforms The transformation to apply.
   */
  public final RequestOptions transform(
      Class resourceMetadataPersistentStateType, Transformation transforms,
      boolean ensureNoneToTransform) {
    if (isAutoCloneEnabled) {
      return clone().transform(resourceMetadataPersistentStateType, transforms,
          ensureNoneToTransform);
    }

    transformations.put(resourceMetadataPersistentStateType, transforms);
    int currentFlags = this.flags;
    // 0x10800 is 0x800 (a transformation is present, checked by apply) plus 0x10000. With
    // ensureNoneToTransform, 0x30800 also sets 0x20000, the bit apply uses to copy
    // isTransformationRequired.
    this.flags = 0x10800 | currentFlags;
    // Clear this value and set it only based on passed in transformations.
    isScaleOnlyOrNoTransform = false;
    if (ensureNoneToTransform) {
      this.flags = currentFlags | 0x30800;
      this.isTransformationRequired = true;
    }

    throwIfLocked();
    return this;
  }

  public final RequestOptions useSharedPool() {
    if (isAutoCloneEnabled) {
      return clone().useSharedPool();
    }

    sharedPoolEnabled = true;
    flags |= 0x100000;
    throwIfLocked();
    return this;
  }
}
