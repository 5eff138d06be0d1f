/*
 * Builds an HLS playlist request that carries pathway-steering query parameters and hands it to
 * the extractor, with a callback wrapped around this object as the listener. The constructor
 * creates a handler on the looper returned by ArrayUtils. Before requestPlaylist is called,
 * prepared, uri, chunkSource with a selected pathway, and extractor must all be set, because the
 * method asserts or null-checks each of them. buildLoadInfo is independent and copies a load
 * request's format fields into an ImportSource record.
 */
package unnamed;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class HlsPlaylistRequester {

    public PathwaySource chunkSource;
    public LoadRunner extractor;
    public Uri uri;
    public final MultiCallback listener;
    public final LoaderHost host;
    public final HandlerPoster handlerWrapper;
    public PlaylistOutput playlistDataOutput;
    public EventDispatcher eventDispatcher;
    public HandlerPoster callbackHandler;

    public boolean prepared;

    public HlsPlaylistRequester(LoaderHost host) {
        this.host = host;
        this.listener = new MultiCallback(this, (byte) 17);
        Looper looper = ArrayUtils.getLooper();
        this.handlerWrapper = new HandlerPoster(new Handler(looper, null));
    }

    public final void requestPlaylist() {
        // Fails fast unless prepared was set. The pathway must also be selected, because its id
        // becomes a query value.
        Assertions.checkState(prepared);
        Uri baseUri = this.uri;
        Objects.requireNonNull(baseUri);
        Uri.Builder uriBuilder = baseUri.buildUpon();
        PathwayInfo pathwayInfo = (PathwayInfo) this.chunkSource.pathwayInfo;
        Assertions.checkState(pathwayInfo.pathwaySelected);
        String pathwayId = pathwayInfo.pathwayId;
        String throughput = String.valueOf(pathwayInfo.bandwidth.estimate());
        EntryChecks.checkNotNull("_HLS_pathway", pathwayId);
        EntryChecks.checkNotNull("_HLS_throughput", throughput);
        ParamMap queryParams = ParamMap.fromArray(2, new Object[]{
                "_HLS_pathway", pathwayId,
                "_HLS_throughput", throughput
        }, null);
        // Copying into a TreeMap appends parameters in key order, so _HLS_pathway always comes
        // before _HLS_throughput, for example ?_HLS_pathway=a&_HLS_throughput=500000.
        for (Map.Entry param : new TreeMap<>(queryParams).entrySet()) {
            uriBuilder.appendQueryParameter((String) param.getKey(), (String) param.getValue());
        }

        Map headers = Collections.EMPTY_MAP;
        Uri requestUri = uriBuilder.build();
        Objects.requireNonNull(requestUri);

        DataSpec dataSpec = new DataSpec(requestUri, 1, null, headers, 0L, -1L, 0);
        // The loader comes fresh from the host on each call, and the request is handed to the
        // extractor together with this object's listener.
        LoadRequest loadRequest = new LoadRequest(this.host.createLoader(), dataSpec, 8, new ParserSelector((byte) 15));
        Objects.requireNonNull(this.extractor);
        extractor.load(loadRequest, this.listener, 0);
    }

    public static ImportSource buildLoadInfo(LoadRequest loadRequest, long absoluteStartTimeMs,
                                             long absoluteEndTimeMs) {

        ImportOptions dataInfo = new ImportOptions(loadRequest.context, loadRequest.id, absoluteStartTimeMs);
        FormatInfo formatInfo = loadRequest.format;

        dataInfo.mime = formatInfo.mime;
        dataInfo.codecs = formatInfo.codecs;
        // The start time goes into the constructor, while the end time is stored separately in
        // timeMs.
        dataInfo.timeMs = absoluteEndTimeMs;
        dataInfo.label = formatInfo.label;

        return new ImportSource(dataInfo);
    }

}
