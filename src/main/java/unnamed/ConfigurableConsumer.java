/*
 * A callback whose action is picked by the kind byte its constructor sets. Kind 0 treats the
 * receiver as a TrackHolder and, when the held format's bitrate is -1, replaces the track info
 * with one whose format carries the event's width and height. Any other kind passes the event to a
 * PlayerListener's onMetadata.
 */
package unnamed;

public final class ConfigurableConsumer implements Callback {
    public final byte kind;
    public final Event payload;

    /**
     * Sets kind 1, so invoke hands the event to a PlayerListener.
     */
    public ConfigurableConsumer(Event event) {
        this.kind = 1;
        this.payload = event;
    }

    /**
     * Sets kind 0, so invoke updates a TrackHolder from the event.
     */
    public ConfigurableConsumer(SessionOwner sessionOwner, Event event) {
        this.kind = 0;
        this.payload = event;
    }

    @Override
    public final void invoke(Object receiver) {
        Event event = this.payload;
        switch (this.kind) {
            case 0:
                TrackHolder trackHolder = (TrackHolder) receiver;
                // A holder with no info is left as it is.
                if (trackHolder.info != null) {
                    Format trackInfo = (Format) trackHolder.info.format;
                    // Only a bitrate of -1 triggers the rebuild; the new TrackInfo keeps the old
                    // track type and language and gets a format made from the old format's builder
                    // with the new width and height.
                    if (trackInfo.bitrate == -1) {
                        FormatBuilder formatBuilder = trackInfo.toBuilder();
                        formatBuilder.width = event.width;
                        formatBuilder.height = event.height;
                        trackHolder.info = new TrackInfo(new Format(formatBuilder), trackHolder.info.trackType, (String) trackHolder.info.language, (byte) 8);
                    }
                }
                int unused = event.width;
                return;
            default:
                ((PlayerListener) receiver).onMetadata(event);
        }
    }
}
