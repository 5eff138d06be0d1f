/*
 * Carries the metadata of one YouTube item as public strings: id, kind, title, duration, source,
 * views, time, thumbnail and image URLs, likes and more. Several constructors fill different
 * subsets, depending on how much the caller knows. Any field a constructor leaves out stays null
 * and position stays -1. Items sort by title.
 */
package frontier.sonostube.Media;

public class YouTubeMedia implements Comparable<YouTubeMedia> {
    public String mediaId;
    public String kind;
    public String title;
    public String duration;
    public String categoryId;
    public String source;
    public String description;
    public String quality;
    public String views;
    public String time;
    public String thumbnailURL;
    public String imgURL;
    public String likes;
    public String dislikes;
    public String subscribers;
    /**
     * Boxed, so it can be null; only the copy constructor ever sets it.
     */
    public Integer items;
    /**
     * Starts at -1 in every constructor except the copy one; YouTubePlaylistVideoAdapter.playAll
     * sets it to 0 on the first item before playing it.
     */
    public int position = -1;

    /**
     * Copies all seventeen fields, including position, so later assignments to the copy's fields
     * leave the original's fields unchanged.
     */
    public YouTubeMedia(YouTubeMedia youTubeMedia) {
        this.mediaId = youTubeMedia.mediaId;
        this.kind = youTubeMedia.kind;
        this.title = youTubeMedia.title;
        this.duration = youTubeMedia.duration;
        this.categoryId = youTubeMedia.categoryId;
        this.source = youTubeMedia.source;
        this.description = youTubeMedia.description;
        this.quality = youTubeMedia.quality;
        this.views = youTubeMedia.views;
        this.time = youTubeMedia.time;
        this.thumbnailURL = youTubeMedia.thumbnailURL;
        this.imgURL = youTubeMedia.imgURL;
        this.likes = youTubeMedia.likes;
        this.dislikes = youTubeMedia.dislikes;
        this.subscribers = youTubeMedia.subscribers;
        this.items = youTubeMedia.items;
        this.position = youTubeMedia.position;
    }

    /**
     * Sets only the id and kind; everything else stays null and position stays -1.
     */
    public YouTubeMedia(String mediaId, String kind) {
        this.mediaId = mediaId;
        this.kind = kind;
    }

    /**
     * Fixes kind to "youtube#video", as the next constructor also does; the other constructors
     * take kind from the caller.
     */
    public YouTubeMedia(String mediaId, String title, String source, String thumbnailURL, String imgURL) {
        this.mediaId = mediaId;
        this.kind = "youtube#video";
        this.title = title;
        this.source = source;
        this.thumbnailURL = thumbnailURL;
        this.imgURL = imgURL;
    }

    public YouTubeMedia(String mediaId, String title, String duration, String source, String views, String thumbnailURL, String imgURL) {
        this.mediaId = mediaId;
        this.kind = "youtube#video";
        this.title = title;
        this.duration = duration;
        this.source = source;
        this.views = views;
        this.thumbnailURL = thumbnailURL;
        this.imgURL = imgURL;
    }

    public YouTubeMedia(String mediaId, String kind, String title, String source, String description,
                        String time, String thumbnailURL, String imgURL) {
        this.mediaId = mediaId;
        this.kind = kind;
        this.title = title;
        this.source = source;
        this.description = description;
        this.time = time;
        this.thumbnailURL = thumbnailURL;
        this.imgURL = imgURL;
    }

    public YouTubeMedia(String mediaId, String kind, String title, String duration, String categoryId, String source, String description, String quality, String views, String time, String thumbnailURL, String imgURL) {
        this.mediaId = mediaId;
        this.kind = kind;
        this.title = title;
        this.duration = duration;
        this.categoryId = categoryId;
        this.source = source;
        this.description = description;
        this.quality = quality;
        this.views = views;
        this.time = time;
        this.thumbnailURL = thumbnailURL;
        this.imgURL = imgURL;
    }

    /**
     * Same as the previous constructor plus like and dislike counts, which are kept as strings.
     */
    public YouTubeMedia(String mediaId, String kind, String title, String duration, String categoryId, String source, String description, String quality, String views, String time, String thumbnailURL, String imgURL, String likes, String dislikes) {
        this.mediaId = mediaId;
        this.kind = kind;
        this.title = title;
        this.duration = duration;
        this.categoryId = categoryId;
        this.source = source;
        this.description = description;
        this.quality = quality;
        this.views = views;
        this.time = time;
        this.thumbnailURL = thumbnailURL;
        this.imgURL = imgURL;
        this.likes = likes;
        this.dislikes = dislikes;
    }

    /**
     * Orders by title using String's case-sensitive comparison, so "Zed" sorts before "apple".
     * Both titles must be non-null, or a NullPointerException is thrown.
     */
    @Override
    public int compareTo(YouTubeMedia youTubeMedia) {
        return title.compareTo(youTubeMedia.title);
    }
}
