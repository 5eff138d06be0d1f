package unnamed;

import android.graphics.Bitmap;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import frontier.sonostube.Media.StorageMedia;
import frontier.sonostube.Media.YouTubeMedia;
import frontier.sonostube.Player.PlayerService;
import frontier.sonostube.Utils;

import java.io.ByteArrayOutputStream;

/**
 * Route handler of PlayerService's HTTP server (kind 5, target the service): serves the current
 * item at the paths PlayerUtility hands to the Sonos rooms. For a stored item "/<id>.<audioExt>" is
 * its audio file (or its video when it has none), "/<id>.<videoExt>" its video and "/<id>.jpeg" its
 * thumbnail; for a YouTube item "/<id>.mp4" redirects to the speaker stream and "/<id>.jpeg" to the
 * picture. Anything else is 404.
 */
public final class TaggedCallback implements HttpServerRequestCallback {
    public final Object target;
    public final byte kind;

    public TaggedCallback(Object target, byte kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        PlayerService service = (PlayerService) target;
        String path = request.getPath();
        StorageMedia storage = Utils.curStorageVideo;
        YouTubeMedia media = Utils.curYTVideo;
        if (storage != null && path.equals("/" + storage.mediaId + "." + storage.audioExt)) {
            if (storage.audioFile != null) response.sendFile(storage.audioFile);
            else service.serveUri(response, storage.videoUri);
        } else if (storage != null && path.equals("/" + storage.mediaId + "." + storage.videoExt)) {
            service.serveUri(response, storage.videoUri);
        } else if (storage != null && storage.thumbnail != null && path.equals("/" + storage.mediaId + ".jpeg")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            storage.thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
            response.send("image/jpeg", out.toByteArray());
        } else if (storage == null && media != null && Utils.sonosAudioStreamUrl != null && path.equals("/" + media.mediaId + ".mp4")) {
            response.redirect(Utils.sonosAudioStreamUrl);
        } else if (Utils.imgStreamUrl != null && (storage != null || media != null)
                && path.equals("/" + (storage != null ? storage.mediaId : media.mediaId) + ".jpeg")) {
            response.redirect(Utils.imgStreamUrl);
        } else {
            response.code(404);
            response.end();
        }
    }
}
