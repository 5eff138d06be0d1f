/*
 * Wraps one networked speaker, reached at a host and port, and drives it with UPnP SOAP requests.
 * Every control and query method builds its action-specific parameter XML and passes it to
 * sendAction. sendAction wraps that XML in a SOAP envelope, posts it over HTTP, logs the outcome
 * and returns the raw or unescaped reply, or null. Query methods then pull one value out of the
 * reply, either with a regular expression or with an XmlPullParser that is kept per instance and
 * per thread in parserHolder and created on demand where missing. Shared static state holds
 * per-uuid volume counters, a throttle map for failure logs, each thread's last error and the last
 * logged rooms summary. Two readers parse the zone topology reply: loadZoneGroupState fills the
 * AppGlobals collections, and getZoneGroupState returns a list and leaves the globals alone.
 */
package unnamed;

import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One Sonos zone player, controlled by UPnP SOAP actions sent to its host and port.
 */
public final class SonosZone implements Comparable {

    /**
     * Returns the parser that the calling thread stored in this instance's parserHolder, or null
     * on a thread that has not created one yet.
     */
    public final XmlPullParser getParser() {
        return (XmlPullParser) parserHolder.get();
    }

    public SonosZone(int port, String host) {
        // Remember device IP address and port and make an empty instance.
        // A request on another thread creates the parser on that thread when it is missing.
        this.host = host;
        this.port = port;
        // Name and uuid start as "" rather than null, so log lines that test roomName for null
        // print an empty name for a fresh zone instead of falling back to host.
        this.roomName = "";
        this.uuid = "";
        this.active = false;

        // parserHolder is a per-instance ThreadLocal, so the parser set here serves only this zone
        // on the constructing thread. A failing factory is swallowed and leaves the holder empty,
        // and each parsing method later retries the creation.
        try {
            // create parser instance
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parserHolder.set(factory.newPullParser());
        } catch (Exception ignore) {}
    }

    public final String host;  // IP address

    public final int port;

    public boolean active;

    public String uuid;  // ID for this SonosZone

    public String roomName;

    /**
     * Pull parsers keep input state between setInput and next, so giving each thread its own
     * parser keeps concurrent requests on one zone from reading each other's replies.
     */
    public final ThreadLocal parserHolder = new ThreadLocal();  // per worker thread

    // names of the settings to be gathered from Sonos devices
    public static final String[] settingNames = {
            "DialogLevel",
            "SpeechEnhanceEnabled"
    };

    /**
     * Both counter maps are keyed by uuid and filled on demand by getCounter. volumeSetsActive
     * goes up before each SetVolume request and down in setVolume's finally block, so it counts
     * requests in flight for that uuid.
     */
    public static final ConcurrentHashMap<String, AtomicInteger> volumeSetsStarted = new ConcurrentHashMap();  // per uuid
    public static final ConcurrentHashMap<String, AtomicInteger> volumeSetsActive = new ConcurrentHashMap();  // per uuid

    /**
     * Values are System.currentTimeMillis stamps of the last logged failure. logRequestFailed
     * clears the whole map once it holds more than 200 keys.
     */
    public static final ConcurrentHashMap<String, Long> lastFailureLogTimes = new ConcurrentHashMap();  // per host + action + error. Throttles failure logs.

    /**
     * Volatile, so a summary written on one thread is compared against by the next caller on any
     * other thread.
     */
    public static volatile String roomsSummary = "";  // to reduce log rows at the next refresh e.g. "14 rooms: A, B; 3 groups"

    public volatile String lastState = null;

    // Last error on this worker thread
    public static final ThreadLocal<String> lastError = new ThreadLocal<String>();

    public static void refreshRoomsSummary() {
        // For logging: a compact summary of the known rooms, logged only when it changes.
        // e.g. "14 rooms: A, B; 3 groups"
        StringBuilder rooms = new StringBuilder();
        // Iterates a copy of the values, so the loop does not walk the live map while other code
        // changes it.
        for (Object item : new ArrayList<>(AppGlobals.itemsById.values())) {
            SonosZone z = (SonosZone) item;
            rooms.append(rooms.length() == 0 ? "" : ", ").append(z.roomName).append(" (").append(z.host).append(")");
        }
        String summary = AppGlobals.itemsById.size() + " rooms: " + rooms + "; " + AppGlobals.groupedIds.size() + " groups";
        // Logs only on change. Example: zones A at h1 and B at h2 plus one group give "2 rooms: A
        // (h1), B (h2); 1 groups", and a later call with the same set logs nothing.
        if (!summary.equals(roomsSummary)) {
            roomsSummary = summary;
            Logger.d("Sonos_rooms " + summary);
        }
    }

    public static AtomicInteger getCounter(ConcurrentHashMap<String, AtomicInteger> map, String key) {
        // Gets the counter for a key, creates a new into the map if not yet present
        if (key == null) key = "";
        // ConcurrentHashMap rejects null keys, hence the mapping of null to "". computeIfAbsent is
        // atomic there, so two threads asking for a new uuid at once receive the same counter.
        var counter = map.computeIfAbsent(key, k -> new AtomicInteger());
        return counter;
    }

    // Logs after a request to the device is done.
    public final void logRequestDone(String message, String action, long startTime, String failureReason) {
        // A null message means sendAction found no caption for the action. Failures of such
        // actions are still reported through logRequestFailed.
        if (message == null) return;  // do not log

        // Uses the same monotonic clock as timeStart in sendAction, so wall-clock changes do not
        // distort the duration. Example: 1530 ms gives " after 1.53 s", and Locale.US keeps the
        // decimal point.
        long ms = SystemClock.elapsedRealtime() - startTime;
        String done = failureReason == null ? " done" : " NOT DONE (" + failureReason + ")";
        String text = "Sonos: " + (roomName != null ? roomName : host) + " " + action + done + String.format(Locale.US, " after %.2f s", ms / 1000.0);
        Logger.d(text);
    }

    public final void logRequestFailed(String action, String msg) {
        // Logs a failed Sonos request at most once per 30 s per host, action and message.
        String throttleKey = host + " " + action + " " + msg;
        long nowMs = System.currentTimeMillis();
        Long last = lastFailureLogTimes.get(throttleKey);
        // Example: the same host, action and message failing at t and at t+10 s is logged once;
        // another failure at t+31 s is logged again.
        if (last != null && (nowMs - last) < 30_000) return;
        // Clearing drops every throttle at once, so failures seen shortly before can be logged
        // again right after the clear.
        if (lastFailureLogTimes.size() > 200) lastFailureLogTimes.clear();  // bound the map
        lastFailureLogTimes.put(throttleKey, nowMs);
        Logger.d("Sonos_request failed: " + action + " to " + (roomName != null ? roomName + " " : "") + host + ": " + msg);
    }


    // Pauses or stops only if the Sonos device is playing this app's own content.

    public final void pauseIfOwnContent() {
        // getTrackUri costs one GetPositionInfo round trip before any Pause. It yields null if
        // that request fails and "" if the reply has no TrackURI, and AppGlobals.isAllowedUrl
        // decides for each case.
        String uri = getTrackUri();
        if (AppGlobals.isAllowedUrl(uri))  // own music
            pause();
        else
            Logger.d("Sonos: " + (roomName != null ? roomName : host) + " is on other content, no Pause");
    }

    public final void stopIfOwnContent() {
        // Same check as pauseIfOwnContent, but sends Stop through stopPlayback, whose reply is
        // discarded.
        String uri = getTrackUri();
        if (AppGlobals.isAllowedUrl(uri))  // own music
            stopPlayback();
        else
            Logger.d("Sonos: " + (roomName != null ? roomName : host) + " is on other content, no Stop");
    }

    // Sends a SOAP action to the device.
    // name is the action name, parameters the parameters content, can be "".
    // Returns the answer, unescaped if needResult, or null in case of an error.
    // The reason of a failed HTTP answer is kept in lastError for this thread.
    public final String sendAction(String path, String type, String name, String parameters, boolean needResult) {

        // Compose the request, for example Play

        String content = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<s:Body><u:" + name + " xmlns:u=\"" + type + "\">" + parameters + "</u:" + name + "></s:Body></s:Envelope>";

        // Short description of the action for the log, null = not logged

        String caption = null;
        // The parameters were put into the envelope unescaped, so callers must pass well-formed,
        // already-escaped XML. Only Play, Pause, Stop, SetAVTransportURI and Seek get a caption.
        // Other actions such as GetVolume or SetEQ log no start row, and logRequestDone skips
        // their done row.
        switch (name) {

            case "Play":
            case "Pause":
            case "Stop":
                caption = name;
                break;

            case "SetAVTransportURI": {
                String uri = "";
                Matcher em = Pattern.compile("<CurrentURI>([^<]*)</CurrentURI>").matcher(parameters);
                if (em.find())
                    uri = em.group(1);
                // Check if joining a group
                if (uri.startsWith("x-rincon:")) {
                    Map<String, SonosZone> allItems = AppGlobals.itemsById;
                    // Example: CurrentURI "x-rincon:Z1" drops its 9-character prefix and looks up
                    // "Z1" in itemsById. The caption names that zone's room, or "a group" when the
                    // zone or its name is unknown.
                    SonosZone z = allItems.get(uri.substring(9));
                    caption = "SetAVTransportURI join " + (z != null && z.roomName != null ? z.roomName : "a group");
                } else {
                    // File, radio or so. Remove parameters, keep the last path part.
                    if (uri.indexOf('?') >= 0) uri = uri.substring(0, uri.indexOf('?'));
                    if (uri.indexOf("/") >= 0) uri = uri.substring(uri.lastIndexOf("/") + 1);
                    // Other names are shown only by their extension
                    if (!uri.matches("[A-Za-z0-9_-]{11}\\.[A-Za-z0-9]{1,5}"))
                        uri = "a file" + (uri.lastIndexOf('.') >= 0 ? " (" + uri.substring(uri.lastIndexOf('.') + 1) + ")" : "");
                    caption = "SetAVTransportURI " + uri;
                }
                break;
                }

            case "Seek": {
                //  Call for example 'Seek X' for target time
                Matcher em = Pattern.compile("<Target>([^<]*)</Target>").matcher(parameters);
                // Example: a Target of 00:01:30 gives the caption "Seek 00:01:30". Without a
                // Target element the caption is just "Seek".
                if (em.find())
                    caption = "Seek " + em.group(1);
                else
                    caption = "Seek";
                }
                break;
        }

        long timeStart = SystemClock.elapsedRealtime();  // (milliseconds starting at device boot) now

        // Log a start row if needed

        if (caption != null) {
            String site = roomName != null ? roomName : host;
            Logger.d("Sonos: " + site + " <- " + caption);
        }

        // Reset per call, so getEq never reads an error left by an earlier request on this thread.
        lastError.set(null);

        HttpResponse2 response = null;

        try
        {
            SessionState request = HttpClient2.open("http://" + host + ":" + port + path);

            // Request headers
            List<String> list;
            // request.tags is used as the header map. Each value is added only when absent, so the
            // header lists get no duplicates. Example SOAPACTION value:
            // "urn:schemas-upnp-org:service:AVTransport:1#Play".
            HashMap<String, List<String>> headers = (HashMap<String, List<String>>) request.tags;
            if ((list = headers.get("Content-Type")) == null)
                headers.put("Content-Type", (list = new ArrayList<>()));
            if (!list.contains("text/xml"))
                list.add("text/xml");
            String soapAction = type + "#" + name;
            if ((list = headers.get("SOAPACTION")) == null)
                headers.put("SOAPACTION", (list = new ArrayList<>()));
            if (!list.contains(soapAction))
                list.add(soapAction);

            // Put the message, it is raw bytes
            request.buffer = content.getBytes(StandardCharsets.UTF_8);
            request.retryLimit = 3;
            request.owner = AppGlobals.downloadTask;

            // send the request to the device and receive the response, or wait for its time out.
            response = request.createFreshContext();
            response.mode = 1;
            HttpResult result = ArrayUtils2.execute(response);
            if (!result.isSuccess()) {
                HttpError err = (HttpError) result.failure;
                String error;
                // A failed result without an HttpError counts as "no answer".
                if (err == null) {
                    error = "no answer";
                } else {
                    String details = "";
                    if (err.detail != null) {
                        // Example: status 500, reason "Internal Server Error" and a detail
                        // containing <errorCode>701</errorCode> give "500 Internal Server Error
                        // UPnP error 701". A detail without errorCode adds only a trailing space.
                        // getEq tests this text for "UPnP error".
                        Matcher em = Pattern.compile("<errorCode>(\\d+)</errorCode>").matcher(err.detail);
                        if (em.find())
                            details = "UPnP error " + em.group(1);
                        details = " " + details;
                    }
                    error = err.status + " " + err.reason + details;
                }
                lastError.set(error);
                logRequestDone(caption, name, timeStart, error);
                logRequestFailed(name, error);
                return null;
            }

            // The body is cast to String, so a non-string body throws and ends in the catch below.
            String answer = (String) result.body;
            // An empty body counts as failure but leaves lastError null, so getEq maps it to null
            // rather than -1.
            if (answer.isEmpty())
            {
                String error = "empty answer";
                logRequestDone(caption, name, timeStart, error);
                logRequestFailed(name, error);
                return null;
            }

            // Unescape the answer so that parsing starts from clear data
            if (needResult)
                answer = HtmlUtils.unescape(answer);

            // success
            logRequestDone(caption, name, timeStart, null);
            // Every query method passes needResult true, so escaped markup inside the reply, such
            // as zone group state, becomes tags that the pull parser and the regexes can match.
            // Action calls pass false and get the reply as received.
            return answer;
        }
        catch (Exception e) {
            // Connection errors, timeouts and cast failures are logged with the described reason
            // but leave lastError null, and the method falls through to return null.
            String error = AppRegistry.describeError(e);
            logRequestDone(caption, name, timeStart, error);
            logRequestFailed(name, error);
        }
        return null;
    }

    public final long getPositionMillis() {

        // Sends a GetPositionInfo action to get the position in the track in milliseconds
        //  -1 = xml parser fails or the whole response is null

        long ms = -1;
        try  {
            String response = sendAction("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "GetPositionInfo", "<InstanceID>0</InstanceID>", true);
            // The constructor set a parser only for its own thread, so a request on another thread
            // creates one here first.
            if (getParser() == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parserHolder.set(factory.newPullParser());
            }
            if (response != null && getParser() != null) {
                getParser().setInput(new ByteArrayInputStream(response.getBytes()), null);
                int eventType = getParser().getEventType();
                String elapsed = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // Example: RelTime "1:02:03" gives (3600·1 + 60·2 + 3)·1000 = 3723000 ms.
                        // "NOT_IMPLEMENTED" leaves -1. A value with fewer than three fields
                        // throws, and the catch returns the current value, which is -1.
                        if (getParser().getName().equalsIgnoreCase("RelTime")) {
                            elapsed = getParser().nextText();
                            String[] ss = elapsed.split(":");
                            if (!ss[0].equalsIgnoreCase("NOT_IMPLEMENTED"))
                                ms = (60 * 60 * Long.parseLong(ss[0]) + 60 * Long.parseLong(ss[1]) + Long.parseLong(ss[2])) * 1000;
                        }
                    }
                    // The loop stops after the first RelTime element, whether or not it parsed, so
                    // later elements are never read.
                    if (elapsed != null) break;
                    eventType = getParser().next();
                }
            }
        }
        catch(Exception ignore) {}
        return ms;
    }

    public final String getTrackUri() {

        // Sends a GetPositionInfo action and picks its TrackURI from the Xml content.
        // "" if there is no TrackURI, null means that the response is not available.

        try  {
            String answer = sendAction("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1",
                    "GetPositionInfo", "<InstanceID>0</InstanceID>", true);
            if (answer != null) {
                // Takes the first TrackURI only. An empty element <TrackURI></TrackURI> yields "",
                // the same value as a missing element.
                Matcher em = Pattern.compile("<TrackURI>([^<]*)</TrackURI>").matcher(answer);
                if (em.find())
                    return em.group(1);
                else
                    return "";
            }
        }
        catch(Exception ignore) {}
        return null;
    }

    public final String getTransportState() {

        // Sends a GetTransportInfo action and picks the current transport state from the Xml content.
        // ERROR = request or xml parser fails

        try  {
            String answer = sendAction("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "GetTransportInfo", "<InstanceID>0</InstanceID>", true);
            if (getParser() == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parserHolder.set(factory.newPullParser());
            }
            if (answer != null && getParser() != null) {
                getParser().setInput(new ByteArrayInputStream(answer.getBytes()), null);
                int eventType = getParser().getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT)  {
                    // getName is null for non-tag events, but it is only dereferenced under
                    // START_TAG.
                    String currentTag = getParser().getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (currentTag.equalsIgnoreCase("CurrentTransportState")) {
                            // Returns at the first CurrentTransportState. Example: PAUSED_PLAYBACK
                            // gives "PAUSED", TRANSITIONING gives "BUFFERING", and any other state
                            // such as NO_MEDIA_PRESENT gives "IDLE". A reply without the element,
                            // or any exception, gives "ERROR".
                            switch (getParser().nextText()) {
                                case "STOPPED": return "STOPPED";
                                case "PLAYING": return "PLAYING";
                                case "PAUSED_PLAYBACK": return "PAUSED";
                                case "TRANSITIONING": return "BUFFERING";
                                default: return "IDLE";
                            }
                        }
                    }
                    eventType = getParser().next();
                }
            }
        }
        catch(Exception ignore) {}
        return "ERROR";
    }

    public final String setTransportUri(String uri, String metadata) {
        // uri and metadata are inserted unescaped, so callers must pass them already escaped for
        // XML. Returns the raw reply, or null on failure.
        try
        { return sendAction("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + uri + "</CurrentURI><CurrentURIMetaData>" + metadata + "</CurrentURIMetaData>", false); }
        catch(Exception e)
        { return null; }
    }

    public final String joinGroup(String zoneUuid) {
        // Makes this zone play the group of the given coordinator
        String addr = "x-rincon:" + zoneUuid;
        // The x-rincon: prefix is also what sendAction's caption code recognises, so the log names
        // the room being joined.
        try {
            return sendAction("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + addr + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>", false);
        }
        catch(Exception e)
        { return null; }
    }

    public final boolean updateAlarm(Map vv, boolean on) {

        // Sends UpdateAlarm with the alarm fields as escaped XML, taken from the map.
        // False if a field is missing or the request fails.

        String par = null;
        if (vv != null) {
            StringBuilder tb = new StringBuilder();
            // Uses the first 11 pairs of AlarmFields.tagPairs. s[0] is the element name and s[1]
            // is the map key, except the "(the switch)" entry, which takes "1" or "0" from on.
            for (int k = 0; k < 11; k++) {
                String[] s = AlarmFields.tagPairs[k];
                String value = s[1].equals("(the switch)") ? (on ? "1" : "0") : (String) vv.get(s[1]);
                // Any missing map value aborts before a request is sent, so the device never gets
                // a partial alarm.
                if (value == null) return false;
                StringBuilder escaped = new StringBuilder(value.length() + 16);
                for (int c = 0; c < value.length(); c++) {
                    char ch = value.charAt(c);
                    switch (ch) {
                        case '"': escaped.append("&quot;"); break;
                        case '<': escaped.append("&lt;"); break;
                        case '>': escaped.append("&gt;"); break;
                        // Example: "Rock & Roll" becomes "Rock &amp; Roll".
                        case '&': escaped.append("&amp;"); break;
                        case '\'': escaped.append("&apos;"); break;
                        default: escaped.append(ch);
                    }
                }
                // Example: key value "Rock & Roll" under element N becomes <N>Rock &amp; Roll</N>,
                // in tagPairs order.
                tb.append("<" + s[0] + ">" + escaped + "</" + s[0] + ">");
            }
            par = tb.toString();
        }
        if (par != null) {
            String answer = sendAction("/AlarmClock/Control", "urn:schemas-upnp-org:service:AlarmClock:1", "UpdateAlarm", par, false);
            // Only a reply naming UpdateAlarmResponse counts as success. A null reply or any other
            // body returns false.
            if (answer != null && answer.contains("UpdateAlarmResponse"))
                return true;
        }
        return false;
    }

    public final String delegateCoordination(String newCoordId) {
        // Delegates the group coordination to another zone, this zone rejoins the group
        try
        { return sendAction("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "DelegateGroupCoordinationTo", "<InstanceID>0</InstanceID><NewCoordinator>" + newCoordId + "</NewCoordinator><RejoinGroup>True</RejoinGroup>", false); }
        catch(Exception e)
        { return null; }
    }

    public final String becomeStandaloneCoordinator() {
        // Leaves the group
        try
        { return sendAction("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "BecomeCoordinatorOfStandaloneGroup", "<InstanceID>0</InstanceID>", false); }
        catch(Exception e)
        { return null; }
    }

    public final void stopPlayback() {
        // The reply, or null, is discarded, so callers cannot tell whether Stop succeeded.
        try
        { sendAction("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "Stop", "<InstanceID>0</InstanceID>", false); }
        catch(Exception ignored)
        { }
    }

    public final String pause() {
        // Sends the pause action. An error returns null result.
        try
        { return sendAction("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "Pause", "<InstanceID>0</InstanceID>", false); }
        catch(Exception e)
        { return null; }
    }

    public final String seek(String target, CancelCheck checkCancel) {

        // Seeks to the target time and plays. A stopped zone is started first, then seeked.
        // The cancel check is asked before each action; "" means canceled, null failed.

        String answer = null;
        // Target "00:00:00" skips the GetTransportInfo round trip and always takes the
        // seek-then-play path. A transport state of "ERROR" also takes that path, so only a
        // confirmed STOPPED zone is started before seeking.
        boolean gist = !target.equals("00:00:00") && getTransportState().equals("STOPPED");
        if (gist) {
            // play first, then seek
            try {
                // checkCancel returning true means go on, and false means canceled, which yields
                // "". The check is repeated before the second action, so a cancel between the two
                // actions also returns "".
                if (checkCancel.getAsBoolean()) {
                    try {
                        answer = sendAction("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1",
                                "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>", false);
                    } catch (Exception ignore) {
                    }
                    // A failed Play leaves answer null, so Seek is not sent and null is returned.
                    // Otherwise the result is the Seek reply.
                    if (answer != null) {
                        if (checkCancel.getAsBoolean())
                            answer = sendAction("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>" + target + "</Target>", false);
                        else
                            answer = "";
                    }
                } else {
                        answer = "";
                }
            } catch (Exception ignore) {
            }

        } else {
            // seek first, then play
            try {
                String action = "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>" + target + "</Target>";
                if (checkCancel.getAsBoolean()) {
                    // A failed Seek leaves answer null, and Play is skipped.
                    answer = sendAction("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "Seek", action, false);
                    if (answer != null) {
                        if (checkCancel.getAsBoolean()) {
                            // Cleared first, so a Play that throws returns null rather than the
                            // earlier Seek reply.
                            answer = null;
                            try {
                                answer = sendAction("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1", "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>", false);
                            } catch (Exception ignore) {
                            }
                        } else {
                            answer = "";
                        }
                    }
                } else {
                        answer = "";
                }
            } catch (Exception ignore) {
            }
        }
        return answer;
    }

    public final String setVolume(int value) {

        // Sets new master volume, counting the volume sets per uuid.

        String action = "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + value + "</DesiredVolume>";
        // Both counters rise before the request, so readers can see a set in progress while
        // sendAction is still waiting.
        getCounter(volumeSetsStarted, uuid).incrementAndGet();
        getCounter(volumeSetsActive, uuid).incrementAndGet();
        try {
            return sendAction("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetVolume", action, false);
        }
        catch(Exception e)
        { return null; }
        finally
        {
            // Runs whether sendAction returns or throws, so the in-flight count for this uuid
            // always comes back down.
            getCounter(volumeSetsActive, uuid).decrementAndGet();
            getCounter(volumeSetsStarted, uuid).incrementAndGet();
        }
    }

    public final Boolean getMute() {

        try {
            String answer = sendAction("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel>", true);
            if (getParser() == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parserHolder.set(factory.newPullParser());
            }
            if (answer != null && getParser() != null) {
                getParser().setInput(new ByteArrayInputStream(answer.getBytes()), null);
                int eventType = getParser().getEventType();
                String elapsed = null;
                Boolean mute = null;  // default if reading fails
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String currentTag = getParser().getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (currentTag.equalsIgnoreCase("CurrentMute")) {
                            elapsed = getParser().nextText();
                            // Only "1" means muted. Any other text, such as "0", gives false. A
                            // reply without CurrentMute returns null.
                            mute = elapsed.equals("1");
                        }
                    }
                    // Stops at the first matching element. elapsed stays null until then, so the
                    // loop otherwise runs to the end of the document.
                    if (elapsed != null) break;
                    eventType = getParser().next();
                }
                return mute;
            }
        }
        catch(Exception ignore) {}
        return null;
    }

    public final String setMute(boolean mute) {
        try
        { return sendAction("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredMute>" + mute + "</DesiredMute>", false); }
        catch(Exception e)
        { return null; }
    }

    public final Integer getVolume() {

        String aktion = "<InstanceID>0</InstanceID><Channel>Master</Channel>";
        try  {
            String answer = sendAction("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetVolume", aktion, true);
            if (getParser() == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parserHolder.set(factory.newPullParser());
            }
            if (answer != null && getParser() != null) {
                getParser().setInput(new ByteArrayInputStream(answer.getBytes()), null);
                int eventType = getParser().getEventType();
                String elapsed = null;
                Integer volume = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String currentTag = getParser().getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (currentTag.equalsIgnoreCase("CurrentVolume")) {
                            elapsed = getParser().nextText();
                            // A non-numeric CurrentVolume makes parseInt throw, and the catch
                            // returns null, the same as a failed request.
                            volume = Integer.parseInt(elapsed);
                        }
                    }
                    if (elapsed != null) break;
                    eventType = getParser().next();
                }
                return volume;
            }
        }
        catch(Exception ignore) {}
        return null;
    }

    public final Integer getBass() {

        try {
            String answer = sendAction("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetBass", "<InstanceID>0</InstanceID>", true);
            if (getParser() == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parserHolder.set(factory.newPullParser());
            }
            if (answer != null && getParser() != null) {
                getParser().setInput(new ByteArrayInputStream(answer.getBytes()), null);
                int eventType = getParser().getEventType();
                String elapsed = null;
                Integer volume = null;  // stays null if the reading fails
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String currentTag = getParser().getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (currentTag.equalsIgnoreCase("CurrentBass")) {
                            elapsed = getParser().nextText();
                            // Same pattern as getVolume: the first CurrentBass value as an
                            // Integer, and null when the request, the parse or the element is
                            // missing. Negative values parse because parseInt accepts a leading
                            // minus.
                            volume = Integer.parseInt(elapsed);
                        }
                    }
                    if (elapsed != null) break;
                    eventType = getParser().next();
                }
                return volume;
            }
        }
        catch(Exception ignore) {}
        return null;
    }

    public final Integer getTreble() {

        try {
            String answer = sendAction("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetTreble", "<InstanceID>0</InstanceID>", true);
            if (getParser() == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parserHolder.set(factory.newPullParser());
            }
            if (answer != null && getParser() != null) {
                getParser().setInput(new ByteArrayInputStream(answer.getBytes()), null);
                int eventType = getParser().getEventType();
                Integer volume = null;  // stays null if the reading fails
                String elapsed = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String currentTag = getParser().getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (currentTag.equalsIgnoreCase("CurrentTreble")) {
                            elapsed = getParser().nextText();
                            // Reads the first CurrentTreble like getBass, and returns null when
                            // the request, the parse or the element is missing.
                            volume = Integer.parseInt(elapsed);
                        }
                    }
                    if (elapsed != null) break;
                    eventType = getParser().next();
                }
                return volume;
            }
        }
        catch (Exception ignore) {}
        return null;
    }

    public final Integer getEq(String type) {

        String action = "<InstanceID>0</InstanceID>" +
                "<EQType>" + type + "</EQType>";
        String answer = sendAction("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetEQ", action, true);
        // A null reply is split by cause. An HTTP failure whose detail had a UPnP errorCode
        // returns -1, while timeouts, empty answers and exceptions return null.
        if (answer == null) {
            String error = lastError.get();
            if (error != null && error.contains("UPnP error"))
                // The device does not support such a EQ type. -1 means that.
                return -1;
            else
                return null;
        } else {
            // Example: "<CurrentValue>-3</CurrentValue>" gives -3. A reply without a numeric
            // CurrentValue gives null.
            Matcher em = Pattern.compile("<CurrentValue>(-?\\d+)</CurrentValue>").matcher(answer);
            if (em.find()) {
                return Integer.parseInt(em.group(1));
            } else {
                return null;
            }
        }
    }

    public final Boolean getLoudness() {

        try {
            String answer = sendAction("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "GetLoudness", "<InstanceID>0</InstanceID><Channel>Master</Channel>", true);
            if (getParser() == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parserHolder.set(factory.newPullParser());
            }
            if (answer != null && getParser() != null) {
                getParser().setInput(new ByteArrayInputStream(answer.getBytes()), null);
                int eventType = getParser().getEventType();
                Boolean loudness = null;  // stays null if the reading fails
                String elapsed = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String currentTag = getParser().getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (currentTag.equalsIgnoreCase("CurrentLoudness")) {
                            elapsed = getParser().nextText();
                            // As in getMute, only "1" is true. No CurrentLoudness element, or a
                            // failure, gives null.
                            loudness = elapsed.equals("1");
                        }
                    }
                    if (elapsed != null) break;

                    eventType = getParser().next();
                }
                return loudness;
            }
        }
        catch (Exception ignore) {}
        return null;
    }

    @Override
    public final int compareTo(Object other) {
        // Orders zones by roomName. If either name is null the zones compare equal. other must be
        // a SonosZone, or the cast throws ClassCastException.
        SonosZone a = this, b = (SonosZone) other;
        if (a.roomName == null || b.roomName == null) return 0;
        return a.roomName.compareTo(b.roomName);
    }

    /**
     * Parses a zone group state XML into the global zone lists: all zones, single zones and groups.
     * Zone bridges and invisible zones are left out.
     * Returns false if the XML is null or cannot be parsed.
     */
    public final boolean loadZoneGroupState(String xml) {
        try
        {
            if (getParser() == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parserHolder.set(factory.newPullParser());
            }
            if (xml != null && getParser() != null) {
                getParser().setInput(new ByteArrayInputStream(xml.getBytes()), null);
                try {
                    // The globals are emptied before parsing starts. A parse exception part-way
                    // therefore leaves them holding only the zones read so far, and the method
                    // returns false.
                    AppGlobals.itemsById.clear();
                } catch (ArrayIndexOutOfBoundsException ignore) {}
                try {
                    AppGlobals.singleIds.clear();
                } catch (ArrayIndexOutOfBoundsException ignore) {}
                try {
                    AppGlobals.groupedIds.clear();
                } catch (ArrayIndexOutOfBoundsException ignore) {}
                try {
                    AppGlobals.zoneCache.clear();
                } catch (ArrayIndexOutOfBoundsException ignore) {}
                Map<String, List<String>> zoneEntities = new LinkedHashMap();  // coordinator -> member uuids
                int eventType = getParser().getEventType();
                String coordinator = null;

                while (eventType != XmlPullParser.END_DOCUMENT)  {
                    String currentTag = getParser().getName();
                    if (eventType == XmlPullParser.START_TAG)  {

                        if (currentTag.equalsIgnoreCase("ZoneGroup")) {
                            // Each ZoneGroupMember is attached to the most recent ZoneGroup start
                            // tag, whose Coordinator uuid is the key of its list.
                            coordinator = getParser().getAttributeValue(null, "Coordinator");
                            zoneEntities.put(coordinator, new ArrayList<String>());

                        } else if (currentTag.equalsIgnoreCase("ZoneGroupMember")) {
                            String uuid = getParser().getAttributeValue(null, "UUID");
                            String name = getParser().getAttributeValue(null, "ZoneName");
                            String hostIPString = getParser().getAttributeValue(null, "Location");
                            // Members missing UUID, ZoneName or Location are skipped, and the
                            // parser is advanced here because continue bypasses the next() at the
                            // loop end.
                            if (uuid == null || name == null || hostIPString == null) {
                                eventType = getParser().next();
                                continue;
                            }

                            // Do not include bridges
                            String iszbs = getParser().getAttributeValue(null, "IsZoneBridge");
                            if (iszbs != null && iszbs.equals("1")) {
                                eventType = getParser().next();
                                continue;
                            }
                            // Do not include invisible devices
                            String iszbs2 = getParser().getAttributeValue(null, "Invisible");
                            if (iszbs2 != null && iszbs2.equals("1")) {
                                eventType = getParser().next();
                                continue;
                            }

                            String hostString = hostIPString.substring(7, hostIPString.length() - 27);  // without http:// and the description path, leaving only IP address and port
                            String[] hostXX = hostString.split(":");
                            // Locations that do not split into exactly host and port are skipped.
                            // A non-numeric port makes parseInt throw, which ends the whole parse
                            // with false.
                            if (hostXX.length == 2) {
                                String address = hostXX[0];  // IP
                                int port = Integer.parseInt(hostXX[1]);

                                // Each new zone's constructor creates its own parser on this
                                // thread. The zone replaces any earlier entry with the same uuid
                                // in itemsById.
                                SonosZone zone = new SonosZone(port, address);
                                zone.roomName = name;
                                zone.uuid = uuid;

                                AppGlobals.itemsById.put(uuid, zone);
                                List<String> onegroup = zoneEntities.get(coordinator);
                                if (onegroup != null)
                                    onegroup.add(uuid);
                            }
                        }
                    }
                    eventType = getParser().next();
                }

                // Split into single zones and groups.
                for (Map.Entry<String, List<String>> entry : zoneEntities.entrySet()) {
                    List<String> onegroup2 = entry.getValue();
                    // Example: a group whose members all passed becomes a group entry with its
                    // member list. A group with one member adds its coordinator uuid to singleIds.
                    // A group whose members were all filtered out is left out entirely.
                    if (onegroup2.size() == 1) {
                        AppGlobals.singleIds.add(entry.getKey());
                    } else if (onegroup2.size() > 1)
                        AppGlobals.groupedIds.put(entry.getKey(), onegroup2);
                }

                // Listeners are notified and the summary is logged only after all three
                // collections are complete.
                AppGlobals.onZonesChanged(null);
                refreshRoomsSummary();
                return true;
            }
        }
        catch (Exception ignore) {}
        return false;
    }

    /**
     * Reads the zone group state from this zone.
     * Returns a list of: all zones by uuid, single zone uuids and groups by coordinator; null on failure.
     * Zone bridges and invisible zones are left out.
     */
    public final ArrayList getZoneGroupState() {

        String aktioni = "/ZoneGroupTopology/Control";
        String tyyppi = "urn:schemas-upnp-org:service:ZoneGroupTopology:1";
        // This local holds the action name and hides the roomName field inside this method.
        String roomName = "GetZoneGroupState";
        try
        {
            String answer = sendAction(aktioni, tyyppi, roomName, "", true);
            if (getParser() == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parserHolder.set(factory.newPullParser());
            }
            if (answer != null && getParser() != null) {

                // The response in answer, parsing it
                getParser().setInput(new ByteArrayInputStream(answer.getBytes()), null);
                // Builds the result in local collections, so unlike loadZoneGroupState the
                // AppGlobals lists stay untouched, even when parsing fails.
                Map<String, SonosZone> players = new LinkedHashMap<String, SonosZone>();
                List<String> singles = new ArrayList<String>();
                Map<String, List> groups = new LinkedHashMap<String, List>();
                Map<String, List<String>> zoneEntities = new LinkedHashMap();  // coordinator -> member uuids
                int eventType = getParser().getEventType();
                String coordinator = null;

                while (eventType != XmlPullParser.END_DOCUMENT)  {
                    String currentTag = getParser().getName();
                    if (eventType == XmlPullParser.START_TAG)  {

                        if (currentTag.equalsIgnoreCase("ZoneGroup")) {
                            coordinator = getParser().getAttributeValue(null, "Coordinator");
                            List<String> onegroup = new ArrayList<String>();
                            zoneEntities.put(coordinator, onegroup);

                        } else if (currentTag.equalsIgnoreCase("ZoneGroupMember")) {
                            String uuid = getParser().getAttributeValue(null, "UUID");
                            String name = getParser().getAttributeValue(null, "ZoneName");
                            String hostIPString = getParser().getAttributeValue(null, "Location");
                            if (uuid == null || name == null || hostIPString == null) {
                                eventType = getParser().next();
                                continue;
                            }

                            // Do not include bridges
                            String iszbs = getParser().getAttributeValue(null, "IsZoneBridge");
                            if (iszbs != null && iszbs.equals("1")) {
                                eventType = getParser().next();
                                continue;
                            }
                            // Do not include invisible devices
                            String iszbs2 = getParser().getAttributeValue(null, "Invisible");
                            if (iszbs2 != null && iszbs2.equals("1")) {
                                eventType = getParser().next();
                                continue;
                            }

                            // The coordinator's list is fetched before the Location check, but the
                            // member is added only after the address parses.
                            List<String> onegroup = zoneEntities.get(coordinator);
                            String hostString = hostIPString.substring(7, hostIPString.length() - 27);  // without http:// and the description path, leaving only IP address and port
                            String[] hostXX = hostString.split(":");
                            // leave out a faulty zone
                            if (hostXX.length != 2) {
                                eventType = getParser().next();
                                continue;
                            }

                            String address = hostXX[0];  // IP
                            int port = Integer.parseInt(hostXX[1]);

                            SonosZone zone = new SonosZone(port, address);
                            zone.roomName = name;
                            zone.uuid = uuid;

                            players.put(uuid, zone);
                            if (onegroup != null)
                                onegroup.add(uuid);
                        }
                    }
                    eventType = getParser().next();
                }

                // Split into single zones and groups.
                for (Map.Entry<String, List<String>> entry : zoneEntities.entrySet()) {
                    // Same split as loadZoneGroupState: singles hold coordinator uuids of
                    // one-member groups, and groups whose members were all filtered out are
                    // dropped.
                    List<String> onegroup2 = entry.getValue();
                    if (onegroup2.size() == 1) {
                        singles.add(entry.getKey());
                    } else if (onegroup2.size() > 1)
                        groups.put(entry.getKey(), onegroup2);
                }

                // Fixed positions: index 0 holds all players by uuid, index 1 the single
                // coordinators and index 2 the member lists by coordinator. Callers must read them
                // in this order.
                ArrayList call = new ArrayList();
                call.add(players);  // all players
                call.add(singles);  // coordinators of single zones
                call.add(groups);  // coordinator -> member uuids
                return call;
            }
        }
        catch (Exception ignore) {}
        return null;
    }

    public final String setEq(int value, String type) {

        // sendAction has no caption for SetEQ, so the start row is logged here with the type and
        // the value, and no done row follows.
        StringBuilder tb = new StringBuilder();
        tb.append("Sonos: ").append(roomName != null ? roomName : host).append(" <- SetEQ ").append(type).append(" ").append(value);
        Logger.d(tb.toString());

        String action = "<InstanceID>0</InstanceID><EQType>" + type + "</EQType><DesiredValue>" + value + "</DesiredValue>";
        return sendAction("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1", "SetEQ", action, false);
    }

}
