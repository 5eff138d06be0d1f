/*
 * Drives frame-by-frame playback of an animated image. Each frame is loaded by a bitmap request
 * against the FrameDecoder into a FrameTarget that holds the main-looper Handler. loadNextFrame
 * advances the decoder and starts at most one load at a time. onFrameReady swaps in the decoded
 * frame, updates the loop state of every registered AnimatedFrameDrawable, hands the replaced
 * frame to the handler and asks for the next frame. The flags running, cleared and loadPending,
 * together with pendingFrame, decide whether a finished frame is shown, held or handed off.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

public final class GifFrameLoader {

  public final ImageRequestManager requestManager;
  public final Handler handler;
  public final BitmapRecycler bitmapPool;
  public final FrameDecoder frameSource;
  public final ArrayList callbacks;
  public int size;
  public int width;
  public int height;
  public boolean running;
  public boolean cleared;
  public boolean loadPending;
  public ImageRequestBuilder requestBuilder;
  public FrameTarget currentFrame;
  public FrameTarget nextFrame;
  public FrameTarget pendingFrame;
  public Bitmap firstFrame;

  public GifFrameLoader(com.bumptech.glide.a imageLoader, FrameDecoder gifDecoder, int width, int height, Bitmap firstFrame) {
    BitmapRecycler bitmapPool = imageLoader.g;
    ContextWrapper loaderContext = imageLoader.i;
    Context baseContext = loaderContext.getBaseContext();
    ImageRequestManager requestManager = com.bumptech.glide.a.b(baseContext).c(baseContext);
    Context builderContext = loaderContext.getBaseContext();
    ImageRequestManager builderManager = com.bumptech.glide.a.b(builderContext).c(builderContext);
    // Frame requests use the given size, turn off the disk cache strategy, skip the memory cache
    // and use the shared pool.
    ImageRequestBuilder requestBuilder = new ImageRequestBuilder(builderManager.owner, builderManager, Bitmap.class, builderManager.context)
        .apply(ImageRequestManager.BITMAP_OPTIONS)
        .apply(new ImageOptions().setDiskCacheStrategy(FilterMode.NONE).useSharedPool().skipMemoryCache().override(width, height));

    this.callbacks = new ArrayList<>();
    this.requestManager = requestManager;
    Handler handler = new Handler(Looper.getMainLooper(), new FrameCallback(this, (byte) 0));
    this.bitmapPool = bitmapPool;
    this.handler = handler;
    this.requestBuilder = requestBuilder;
    this.frameSource = gifDecoder;
    this.setFirstFrame(NoOpTransformation.INSTANCE, firstFrame);
  }

  public final void loadNextFrame() {
    if (this.running) {
      if (!this.loadPending) {
        // A frame that finished while playback was stopped is shown now instead of starting a new
        // load.
        if (this.pendingFrame != null) {
          FrameTarget pending = this.pendingFrame;
          this.pendingFrame = null;
          this.onFrameReady(pending);
        } else {
          this.loadPending = true;
          FrameDecoder decoder = this.frameSource;
          FrameHeader header = decoder.header;
          int frameCount = header.frameCount;
          int framePointer;
          int delay;
          // Delay of the current frame, -1 for an invalid frame pointer.
          if (frameCount > 0 && (framePointer = decoder.framePointer) >= 0) {
            delay = framePointer >= 0 && framePointer < frameCount ? ((FrameInfo) header.frames.get(framePointer)).delay : -1;
          } else {
            delay = 0;
          }
          long targetTime = SystemClock.uptimeMillis() + delay;
          // The pointer advances cyclically. With 3 frames, pointer 2 has its delay read and then
          // becomes 0, and the new target is due that many milliseconds from now.
          int frameIndex = decoder.framePointer = (decoder.framePointer + 1) % decoder.header.frameCount;
          this.nextFrame = new FrameTarget(handler, frameIndex, targetTime);
          ImageRequestBuilder builder = this.requestBuilder;
          // A fresh random signature makes each frame request distinct, even though every request
          // loads the same decoder.
          ValueKey signature = new ValueKey(Math.random());
          ImageRequestBuilder frameRequest = builder.apply(new ImageOptions().setSignature(signature)).load(decoder);
          frameRequest.into(this.nextFrame, null, frameRequest, RequestExecutors.DEFAULT);
        }
      }
    }
  }

  public final void onFrameReady(FrameTarget delayTarget) {
    this.loadPending = false;
    // After a clear the frame is not shown but passed to the handler with what 2. While playback
    // is stopped the frame is kept for loadNextFrame.
    if (this.cleared) {
      this.handler.obtainMessage(2, delayTarget).sendToTarget();
    } else if (!this.running) {
      this.pendingFrame = delayTarget;
    } else {
      if (delayTarget.resource != null) {
        // The first-frame bitmap goes back to the pool once a decoded frame is available to show.
        if (this.firstFrame != null) {
          this.bitmapPool.objectPutReuse(this.firstFrame);
          this.firstFrame = null;
        }

        FrameTarget previousFrame = this.currentFrame;
        this.currentFrame = delayTarget;
        // Iterating from the end keeps the indices still to be visited valid if an entry is
        // removed during the loop.
        for (int i = this.callbacks.size() - 1; i >= 0; --i) {
          AnimatedFrameDrawable callback = (AnimatedFrameDrawable) this.callbacks.get(i);
          Drawable.Callback origCallback;
          Drawable origDrawable;
          // Walks up through wrapping drawables to the outermost callback. A null at the end means
          // the drawable has no view to draw into, so its animation is stopped.
          for (origCallback = callback.getCallback(); origCallback instanceof Drawable; origCallback = origDrawable.getCallback()) {
            origDrawable = (Drawable) origCallback;
          }

          if (origCallback == null) {
            callback.stop();
            callback.invalidateSelf();
          } else {
            callback.invalidateSelf();
            GifFrameLoader gifFrameLoader = (GifFrameLoader) callback.state.frameLoader;
            FrameTarget shownFrame = gifFrameLoader.currentFrame;
            int shownIndex = shownFrame != null ? shownFrame.index : -1;
            int lastIndex = gifFrameLoader.frameSource.header.frameCount - 1;

            // A loop is counted each time the shown frame is the last one. A maxLoopCount of -1
            // never stops the animation.
            if (shownIndex == lastIndex) {
              ++callback.loopCount;
            }

            if (callback.maxLoopCount != -1 && callback.loopCount >= callback.maxLoopCount) {
              callback.stop();
            }
          }
        }
        if (previousFrame != null) {
          this.handler.obtainMessage(2, previousFrame).sendToTarget();
        }
      }
      // Runs even when the target has no resource, so a failed frame does not halt playback.
      this.loadNextFrame();
    }
  }

  public final void setFirstFrame(Transformation transformation, Bitmap firstFrame) {
    Util.checkNotNull("Argument must not be null", firstFrame);
    this.firstFrame = firstFrame;
    this.requestBuilder = this.requestBuilder.apply(new ImageOptions().transform(transformation, true));
    // Size and dimensions come only from the first frame; later frames do not update them.
    this.size = ArrayUtilBase.bitmapByteSize(firstFrame);
    this.width = firstFrame.getWidth();
    this.height = firstFrame.getHeight();
  }

}
