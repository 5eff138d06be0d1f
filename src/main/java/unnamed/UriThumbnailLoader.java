/*
 * Decides which Uris it can load and builds a LoadRequest for them, with mode choosing the kind.
 * Mode 0 takes any local content Uri through a UriFetcher; mode 1 takes content Uris without a
 * "video" path segment, and modes 2 and above those with one, both through ThumbnailFetchers.
 * accepts is the filter, and create returns null when a request breaks the mode's size or option
 * limits.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

public final class UriThumbnailLoader implements ResultFactory {
    public final Context context;

    public final byte mode;

    /**
     * Modes 1 and 2 keep the application context, so the loader does not hold on to a
     * shorter-lived context. Other modes keep the context they are given.
     */
    public UriThumbnailLoader(Context context, byte mode) {
        this.mode = mode;

        switch (mode) {
            case 1:
                this.context = context.getApplicationContext();
                break;
            case 2:
                this.context = context.getApplicationContext();
                break;
            default:
                this.context = context;
                break;
        }
    }

    @Override
    public final boolean accepts(Object obj) {
        boolean z;

        switch (this.mode) {
            case 0:
                z = UriChecks.isLocalContentUri((Uri) obj);
                break;

            case 1:
                Uri uri = (Uri) obj;

                if (UriChecks.isLocalContentUri(uri)) {
                    Uri imageUri = (Uri) obj;
                    // A Uri counts as video only if one path segment is exactly "video";
                    // List.contains uses equality, so "videos" does not match.
                    z = !imageUri.getPathSegments().contains("video");
                }
                else {
                    z = false;
                }

                break;

            default:
                Uri uri2 = (Uri) obj;

                if (UriChecks.isLocalContentUri(uri2)) {
                    Uri uri3 = (Uri) obj;

                    boolean contains2 = uri3.getPathSegments().contains("video");
                    z = contains2;
                }
                else {
                    z = false;
                }

                break;
        }

        return z;
    }

    @Override
    public final LoadRequest create(Object obj, int width, int height, LoadOptions options) {
        LoadRequest request = null;
        Uri uri = (Uri) obj;
        byte b = this.mode;
        Context context = this.context;

        switch (b) {
            case 0:
                request = new LoadRequest(new CacheKey(uri), new UriFetcher(context, uri, (byte) 0));
                break;
            case 1:
                // Both dimensions must be set (not Integer.MIN_VALUE) and fit within 512 by 384.
                // For example, 600 by 300 gives a null request because 600 > 512.
                if (width == Integer.MIN_VALUE || height == Integer.MIN_VALUE || width > 512 || height > 384) {
                }
                else {
                    request = new LoadRequest(new CacheKey(uri),
                            ThumbnailFetchers.build(context, uri, new ComponentHub(context.getContentResolver(), (byte) 1)));
                }
                break;
            default:
                request = null;
                if (width == Integer.MIN_VALUE || height == Integer.MIN_VALUE || width > 512 || height > 384) {

                }
                else {
                    // Video thumbnails also need the FRAME_POSITION option to be exactly -1. A
                    // missing option or any other frame position leaves the request null.
                    Long value = (Long) options.get(FrameOptions.FRAME_POSITION);
                    if (value != null && value == -1L) {
                        request = new LoadRequest(new CacheKey(uri),
                                ThumbnailFetchers.build(context, uri, new DelegatingHandler(context.getContentResolver(), (byte) 2)));
                    }
                }
                break;
        }

        return request;
    }
}
