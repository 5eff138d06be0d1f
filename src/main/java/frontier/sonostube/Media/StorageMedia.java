/*
 * Holds one locally stored media item: an id and title, where its video is (a content Uri plus a
 * file path), an optional audio file, file extensions, MIME types, a duration and a thumbnail
 * bitmap. All fields are public and are set either by the full constructor or by copying another
 * instance, and equality is decided by the id alone.
 */
package frontier.sonostube.Media;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public class StorageMedia {

    public StorageMedia( String id, String title, Uri videoUri, String videoPath,
                         File audioFile, String videoExt, String audioExt, long duration, String videoMimeType,
                         String audioMimeType,
                         Bitmap thumbnail)
    {
        this.mediaId = id;
        this.title = title;
        this.videoUri = videoUri;
        this.videoPath = videoPath;
        this.audioFile = audioFile;
        this.videoExt = videoExt;
        this.audioExt = audioExt;
        this.duration = duration;
        this.videoMimeType = videoMimeType;
        this.audioMimeType = audioMimeType;
        this.thumbnail = thumbnail;
    }

    /**
     * Copies field by field, so the new item shares the same Uri, File and Bitmap objects as the
     * source rather than holding duplicates of them.
     */
    public StorageMedia(StorageMedia storageMedia) {
        this.mediaId = storageMedia.mediaId;
        this.title = storageMedia.title;
        this.videoUri = storageMedia.videoUri;
        this.videoPath = storageMedia.videoPath;
        this.audioFile = storageMedia.audioFile;
        this.videoExt = storageMedia.videoExt;
        this.audioExt = storageMedia.audioExt;
        this.duration = storageMedia.duration;
        this.videoMimeType = storageMedia.videoMimeType;
        this.audioMimeType = storageMedia.audioMimeType;
        this.thumbnail = storageMedia.thumbnail;
    }

    public String mediaId;
    public String title;
    public Uri videoUri;
    public String videoPath;
    public File audioFile;
    public String videoExt;
    public String audioExt;
    public long duration;
    public String videoMimeType;
    public String audioMimeType;
    public Bitmap thumbnail;

    /**
     * Two items are equal only when both ids are non-null, non-empty and match. Any null or empty
     * id yields false, even when an object is compared with itself.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof StorageMedia) {
            if(mediaId != null) {
                StorageMedia storageMedia = (StorageMedia)obj;
                if(storageMedia.mediaId != null) {
                    if(!mediaId.equals("") && !storageMedia.mediaId.equals(""))
                        return mediaId.equals(storageMedia.mediaId);
                }
            }
        }
        return false;
    }
}
