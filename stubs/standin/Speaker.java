/*
 * Serves two rooms of a UPnP speaker household. The constructor starts one HTTP server per room
 * and a daemon thread that answers SSDP M-SEARCH datagrams with each room's description location.
 * Each POST is routed by path and SOAPACTION, and its arguments are pulled from the body by tag.
 * act then runs under the object's lock, so groups, transports, rendering settings and alarms
 * change together. A group member acts on its coordinator's transport, and the playback position
 * is worked out on each read from posMs and anchorNs. Play starts a background fetch whose gen
 * stamp lets a later Stop, new URI, regrouping or refetch discard its outcome.
 */
package standin;

/*
 * Stand-in (not a real device): a Sonos household of two rooms on this machine, each a UPnP
 * device with its own HTTP port (SOAP control and the device description), plus an SSDP
 * responder. It keeps the state the app reads back: the zone groups (joining with x-rincon:,
 * leaving, handing coordination over), each group's transport (URI, state, a position that
 * advances while playing; the room fetches the media URI it is given and stops with an error
 * when that URI does not serve), volume, mute, bass, treble, loudness, EQ settings and the alarms.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Speaker implements Closeable {

    private static final String TOPOLOGY = "urn:schemas-upnp-org:service:ZoneGroupTopology:1";
    private static final String TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String ALARMS = "urn:schemas-upnp-org:service:AlarmClock:1";
    private static final String ZONE_PLAYER = "urn:schemas-upnp-org:device:ZonePlayer:1";

    /** A UPnP fault with its error code (402 invalid args, 701 transition not available, ...). */
    private static final class Fault extends Exception {
        final int code;

        Fault(int code) {
            super("UPnP error " + code);
            this.code = code;
        }
    }

    private static final class Room {
        final String uuid, name, model;
        final Map<String, Integer> eq = new LinkedHashMap<>();  // the EQ types this model has
        HttpServer server;
        int port, volume, bass, treble;
        boolean mute, loudness = true;
        String coordinator;
        // The transport; a group member plays its coordinator's.
        String uri = "", meta = "", state = "STOPPED", status = "OK";
        long posMs, anchorNs, durMs = -1;
        boolean loaded;  // data of the URI came
        int gen;

        Room(String uuid, String name, String model, int volume) {
            this.uuid = uuid;
            this.name = name;
            this.model = model;
            this.volume = volume;
            coordinator = uuid;
        }
    }

    private final String host;
    private final List<Room> rooms = new ArrayList<>();
    private final List<Map<String, String>> alarms = new ArrayList<>();
    private final MulticastSocket ssdp;
    private int topologyVersion = 1, alarmVersion = 1;

    Speaker(String host, int[] ports, int ssdpPort) throws IOException {
        this.host = host;
        rooms.add(new Room("RINCON_000E58A0B1C201400", "Living Room", "Sonos Beam", 20));
        rooms.add(new Room("RINCON_000E58A0B1C301400", "Kitchen", "Sonos One", 30));
        rooms.get(0).eq.put("DialogLevel", 0);
        rooms.get(0).eq.put("SpeechEnhanceEnabled", 0);
        rooms.get(0).eq.put("NightMode", 0);
        alarms.add(alarm("1", "07:00:00", "WEEKDAYS", "1", rooms.get(0).uuid, "20"));
        alarms.add(alarm("2", "09:30:00", "WEEKENDS", "0", rooms.get(1).uuid, "15"));
        for (int i = 0; i < rooms.size(); i++) {
            Room r = rooms.get(i);
            r.server = HttpServer.create(new InetSocketAddress(host, ports[i]), 0);
            r.server.setExecutor(Executors.newCachedThreadPool());
            r.server.createContext("/", ex -> handle(r, ex));
            r.server.start();
            r.port = r.server.getAddress().getPort();
        }
        ssdp = new MulticastSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(ssdpPort));
        // Multicast searches arrive where the network allows it; unicast ones always do.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            try {
                ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 0), ni);
            } catch (IOException ignored) {
            }
        Thread t = new Thread(this::answerSearches, "ssdp-standin");
        t.setDaemon(true);
        t.start();
    }

    private static Map<String, String> alarm(String id, String start, String recurrence, String enabled, String room, String volume) {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("ID", id);
        a.put("StartTime", start);
        a.put("Duration", "01:00:00");
        a.put("Recurrence", recurrence);
        a.put("Enabled", enabled);
        a.put("RoomUUID", room);
        a.put("ProgramURI", "x-rincon-buzzer:0");
        a.put("ProgramMetaData", "");
        a.put("PlayMode", "SHUFFLE_NOREPEAT");
        a.put("Volume", volume);
        a.put("IncludeLinkedZones", "0");
        return a;
    }

    int port(int room) {
        return rooms.get(room).port;
    }

    int ssdpPort() {
        return ssdp.getLocalPort();
    }

    @Override
    public void close() {
        ssdp.close();
        for (Room r : rooms)
            r.server.stop(0);
    }

    private String location(Room r) {
        return "http://" + host + ":" + r.port + "/xml/device_description.xml";
    }

    // ---------------------------------------------------------------- SSDP

    private void answerSearches() {
        byte[] buf = new byte[2048];
        // Only M-SEARCH requests are answered: this stub sends no ssdp:alive or ssdp:byebye NOTIFY
        // messages, whereas a real UPnP device announces itself on the multicast group unprompted,
        // so a client that only listens for announcements never finds these rooms.
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(text);
                if (!text.startsWith("M-SEARCH") || !text.contains("ssdp:discover") || !st.find())
                    continue;
                for (Room r : rooms) {
                    String want = st.group(1), type;
                    if (want.equals("ssdp:all") || want.equals(ZONE_PLAYER))
                        type = ZONE_PLAYER;
                    else if (want.equals("upnp:rootdevice") || want.equals("uuid:" + r.uuid))
                        type = want;
                    else
                        continue;
                    byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age = 1800\r\nEXT:\r\nLOCATION: " + location(r)
                            + "\r\nSERVER: Linux UPnP/1.0 Sonos/79.1-56030 (ZPS9)\r\nST: " + type + "\r\nUSN: uuid:" + r.uuid
                            + (type.startsWith("uuid:") ? "" : "::" + type) + "\r\nX-RINCON-HOUSEHOLD: Sonos_StandIn\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException ignored) {
                // closed, or one bad datagram
            }
        }
    }

    // ---------------------------------------------------------------- HTTP: description and SOAP

    private void handle(Room room, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), reply, type = "text/xml; charset=\"utf-8\"";
        int status = 200;
        if (ex.getRequestMethod().equals("GET") && path.equals("/xml/device_description.xml")) {
            reply = description(room);
        } else if (ex.getRequestMethod().equals("POST")) {
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
            String service = action.contains("#") ? action.substring(0, action.indexOf('#')) : "";
            String name = action.substring(action.indexOf('#') + 1);
            try {
                String expected = path.equals("/ZoneGroupTopology/Control") ? TOPOLOGY
                        : path.equals("/MediaRenderer/AVTransport/Control") ? TRANSPORT
                        : path.equals("/MediaRenderer/RenderingControl/Control") ? RENDERING
                        : path.equals("/AlarmClock/Control") ? ALARMS : null;
                if (expected == null || !expected.equals(service))
                    throw new Fault(401);
                Map<String, String> args = new LinkedHashMap<>();
                Matcher m = Pattern.compile("<(\\w+)>(.*?)</\\1>", Pattern.DOTALL).matcher(body);
                while (m.find())
                    args.put(m.group(1), unescape(m.group(2)));
                if (!args.getOrDefault("InstanceID", "0").equals("0"))
                    throw new Fault(718);
                String out;
                synchronized (this) {
                    out = act(room, service, name, args);
                }
                reply = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:"
                        + name + "Response xmlns:u=\"" + service + "\">" + out + "</u:" + name + "Response></s:Body></s:Envelope>";
            } catch (Fault f) {
                status = 500;
                reply = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>"
                        + f.code + "</errorCode></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
            }
        } else {
            // Any other method or path gets a bare 404 here, including GENA SUBSCRIBE on the
            // advertised eventSubURL paths and GETs of the SCPDURL files, whereas a real player
            // serves its service descriptions and accepts event subscriptions; a client of these
            // rooms has to poll for state instead.
            status = 404;
            reply = "";
            type = "text/plain";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Server", "Linux UPnP/1.0 Sonos/79.1-56030 (ZPS9)");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        ex.close();
    }

    private String description(Room r) {
        String services = "";
        // The description lists only these four services, while a real player advertises more,
        // such as DeviceProperties and GroupRenderingControl.
        for (String s : new String[] {"AlarmClock", "ZoneGroupTopology"})
            services += "<service><serviceType>urn:schemas-upnp-org:service:" + s + ":1</serviceType><serviceId>urn:upnp-org:serviceId:" + s
                    + "</serviceId><controlURL>/" + s + "/Control</controlURL><eventSubURL>/" + s + "/Event</eventSubURL><SCPDURL>/xml/" + s + "1.xml</SCPDURL></service>";
        String renderer = "";
        for (String s : new String[] {"AVTransport", "RenderingControl"})
            renderer += "<service><serviceType>urn:schemas-upnp-org:service:" + s + ":1</serviceType><serviceId>urn:upnp-org:serviceId:" + s
                    + "</serviceId><controlURL>/MediaRenderer/" + s + "/Control</controlURL><eventSubURL>/MediaRenderer/" + s + "/Event</eventSubURL><SCPDURL>/xml/" + s + "1.xml</SCPDURL></service>";
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + ZONE_PLAYER + "</deviceType><friendlyName>" + host + " - " + r.model + "</friendlyName>"
                + "<manufacturer>Sonos, Inc.</manufacturer><manufacturerURL>http://www.sonos.com</manufacturerURL>"
                + "<modelNumber>S1</modelNumber><modelDescription>" + r.model + "</modelDescription><modelName>" + r.model + "</modelName>"
                + "<softwareVersion>79.1-56030</softwareVersion><roomName>" + escape(r.name) + "</roomName><displayName>" + r.model + "</displayName>"
                + "<UDN>uuid:" + r.uuid + "</UDN><serviceList>" + services + "</serviceList><deviceList><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + escape(r.name) + " - " + r.model + " Media Renderer</friendlyName>"
                + "<manufacturer>Sonos, Inc.</manufacturer><modelName>" + r.model + "</modelName><UDN>uuid:" + r.uuid + "_MR</UDN>"
                + "<serviceList>" + renderer + "</serviceList></device></deviceList></device></root>\n";
    }

    // ---------------------------------------------------------------- the actions

    private String act(Room room, String service, String name, Map<String, String> a) throws Fault {
        Room c = find(room.coordinator);
        switch (service + "#" + name) {
            case TOPOLOGY + "#GetZoneGroupState":
                return "<ZoneGroupState>" + escape(topology()) + "</ZoneGroupState>";

            case TRANSPORT + "#SetAVTransportURI": {
                String uri = arg(a, "CurrentURI");
                if (uri.startsWith("x-rincon:")) {
                    Room target = find(uri.substring(9));
                    if (target == null || target == room)
                        throw new Fault(402);
                    standalone(room);
                    Room newCoordinator = find(target.coordinator);
                    room.coordinator = newCoordinator.uuid;
                    topologyVersion++;
                    return "";
                }
                if (!uri.matches("(?i)https?://.+"))
                    throw new Fault(714);
                if (c != room)
                    standalone(room);
                room.gen++;
                room.uri = uri;
                room.meta = a.getOrDefault("CurrentURIMetaData", "");
                room.state = "STOPPED";
                room.status = "OK";
                room.posMs = 0;
                room.durMs = -1;
                room.loaded = false;
                return "";
            }
            case TRANSPORT + "#Play":
                if (c.uri.isEmpty())
                    throw new Fault(701);
                if (c.state.equals("PAUSED_PLAYBACK")) {
                    c.state = c.loaded ? "PLAYING" : "TRANSITIONING";
                    c.anchorNs = System.nanoTime();
                } else if (c.state.equals("STOPPED")) {
                    fetch(c);
                }
                return "";
            case TRANSPORT + "#Pause":
                if (c.state.equals("STOPPED"))
                    throw new Fault(701);
                c.posMs = position(c);
                c.state = "PAUSED_PLAYBACK";
                return "";
            case TRANSPORT + "#Stop":
                c.gen++;
                c.state = "STOPPED";
                c.posMs = 0;
                return "";
            case TRANSPORT + "#Seek": {
                if (c.uri.isEmpty())
                    throw new Fault(701);
                String unit = arg(a, "Unit"), target = arg(a, "Target");
                if (unit.equals("TRACK_NR")) {
                    if (!target.equals("1"))
                        throw new Fault(711);
                    target = "0:00:00";
                } else if (!unit.equals("REL_TIME")) {
                    throw new Fault(710);
                }
                if (!target.matches("\\d{1,2}:\\d{2}:\\d{2}(\\.\\d+)?"))
                    throw new Fault(711);
                String[] t = target.split("[:.]");
                long ms = (Long.parseLong(t[0]) * 3600 + Long.parseLong(t[1]) * 60 + Long.parseLong(t[2])) * 1000;
                if (c.durMs > 0 && ms > c.durMs)
                    throw new Fault(711);
                position(c);
                c.posMs = ms;
                c.anchorNs = System.nanoTime();
                return "";
            }
            case TRANSPORT + "#GetTransportInfo":
                position(c);
                return "<CurrentTransportState>" + c.state + "</CurrentTransportState><CurrentTransportStatus>" + c.status
                        + "</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case TRANSPORT + "#GetPositionInfo": {
                long pos = position(c);
                return "<Track>" + (c.uri.isEmpty() ? 0 : 1) + "</Track><TrackDuration>" + time(Math.max(0, c.durMs)) + "</TrackDuration><TrackMetaData>"
                        + escape(c.meta) + "</TrackMetaData><TrackURI>" + escape(c.uri) + "</TrackURI><RelTime>" + time(pos)
                        + "</RelTime><AbsTime>NOT_IMPLEMENTED</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
            }
            case TRANSPORT + "#BecomeCoordinatorOfStandaloneGroup":
                String delegated = c == room && members(room).size() > 1 ? members(room).get(1).uuid : "";
                standalone(room);
                return "<DelegatedGroupCoordinatorID>" + delegated + "</DelegatedGroupCoordinatorID><NewGroupID>" + room.uuid + ":" + topologyVersion + "</NewGroupID>";
            case TRANSPORT + "#DelegateGroupCoordinationTo": {
                Room next = find(arg(a, "NewCoordinator"));
                if (c != room)
                    throw new Fault(800);
                if (next == null || next == room || !next.coordinator.equals(room.uuid))
                    throw new Fault(402);
                handOver(room, next);
                if (!bool(arg(a, "RejoinGroup")))
                    standalone(room);
                return "";
            }

            case RENDERING + "#GetVolume":
                channel(a);
                return "<CurrentVolume>" + room.volume + "</CurrentVolume>";
            case RENDERING + "#SetVolume":
                channel(a);
                room.volume = number(a, "DesiredVolume", 0, 100);
                return "";
            case RENDERING + "#GetMute":
                channel(a);
                return "<CurrentMute>" + (room.mute ? 1 : 0) + "</CurrentMute>";
            case RENDERING + "#SetMute":
                channel(a);
                room.mute = bool(arg(a, "DesiredMute"));
                return "";
            case RENDERING + "#GetBass":
                return "<CurrentBass>" + room.bass + "</CurrentBass>";
            case RENDERING + "#SetBass":
                room.bass = number(a, "DesiredBass", -10, 10);
                return "";
            case RENDERING + "#GetTreble":
                return "<CurrentTreble>" + room.treble + "</CurrentTreble>";
            case RENDERING + "#SetTreble":
                room.treble = number(a, "DesiredTreble", -10, 10);
                return "";
            case RENDERING + "#GetLoudness":
                channel(a);
                return "<CurrentLoudness>" + (room.loudness ? 1 : 0) + "</CurrentLoudness>";
            case RENDERING + "#SetLoudness":
                channel(a);
                room.loudness = bool(arg(a, "DesiredLoudness"));
                return "";
            case RENDERING + "#ResetBasicEQ":
                room.bass = 0;
                room.treble = 0;
                room.loudness = true;
                return "<Bass>0</Bass><Treble>0</Treble><Loudness>1</Loudness><LeftVolume>" + room.volume + "</LeftVolume><RightVolume>" + room.volume + "</RightVolume>";
            case RENDERING + "#GetEQ":
                if (!room.eq.containsKey(arg(a, "EQType")))
                    throw new Fault(402);
                return "<CurrentValue>" + room.eq.get(a.get("EQType")) + "</CurrentValue>";
            case RENDERING + "#SetEQ":
                if (!room.eq.containsKey(arg(a, "EQType")))
                    throw new Fault(402);
                room.eq.put(a.get("EQType"), number(a, "DesiredValue", 0, 1));
                return "";

            case ALARMS + "#ListAlarms": {
                StringBuilder list = new StringBuilder("<Alarms>");
                for (Map<String, String> alarm : alarms) {
                    list.append("<Alarm");
                    alarm.forEach((k, v) -> list.append(' ').append(k).append("=\"").append(escape(v)).append('"'));
                    list.append("/>");
                }
                return "<CurrentAlarmList>" + escape(list + "</Alarms>") + "</CurrentAlarmList><CurrentAlarmListVersion>"
                        + rooms.get(0).uuid + ":" + alarmVersion + "</CurrentAlarmListVersion>";
            }
            case ALARMS + "#UpdateAlarm": {
                Map<String, String> alarm = null;
                for (Map<String, String> x : alarms)
                    if (x.get("ID").equals(arg(a, "ID")))
                        alarm = x;
                if (alarm == null || find(arg(a, "RoomUUID")) == null || !arg(a, "StartLocalTime").matches("\\d{2}:\\d{2}:\\d{2}")
                        || !arg(a, "Duration").matches("\\d{2}:\\d{2}:\\d{2}") || !arg(a, "Recurrence").matches("ONCE|DAILY|WEEKDAYS|WEEKENDS|ON_[0-6]+"))
                    throw new Fault(402);
                number(a, "Volume", 0, 100);
                alarm.put("StartTime", a.get("StartLocalTime"));
                for (String k : new String[] {"Duration", "Recurrence", "RoomUUID", "ProgramURI", "ProgramMetaData", "PlayMode", "Volume"})
                    alarm.put(k, arg(a, k));
                alarm.put("IncludeLinkedZones", bool(arg(a, "IncludeLinkedZones")) ? "1" : "0");
                alarm.put("Enabled", bool(arg(a, "Enabled")) ? "1" : "0");
                alarmVersion++;
                return "";
            }
            // Every action not handled above faults with 401, so standard actions a real player
            // answers, such as GetMediaInfo, Next or CreateAlarm, fail here.
            default:
                throw new Fault(401);
        }
    }

    private static String arg(Map<String, String> a, String name) throws Fault {
        String v = a.get(name);
        if (v == null)
            throw new Fault(402);
        return v;
    }

    private static int number(Map<String, String> a, String name, int min, int max) throws Fault {
        try {
            int n = Integer.parseInt(arg(a, name).trim());
            if (n >= min && n <= max)
                return n;
        } catch (NumberFormatException ignored) {
        }
        throw new Fault(402);
    }

    private static boolean bool(String v) throws Fault {
        switch (v.trim().toLowerCase(Locale.ROOT)) {
            case "1": case "true": return true;
            case "0": case "false": return false;
            default: throw new Fault(402);
        }
    }

    private static void channel(Map<String, String> a) throws Fault {
        if (!arg(a, "Channel").matches("Master|LF|RF"))
            throw new Fault(402);
    }

    // ---------------------------------------------------------------- groups

    private Room find(String uuid) {
        for (Room r : rooms)
            if (r.uuid.equals(uuid))
                return r;
        return null;
    }

    /** A group: its coordinator first, then the members in room order. */
    private List<Room> members(Room coordinator) {
        List<Room> out = new ArrayList<>(List.of(coordinator));
        for (Room r : rooms)
            if (r != coordinator && r.coordinator.equals(coordinator.uuid))
                out.add(r);
        return out;
    }

    private String topology() {
        StringBuilder x = new StringBuilder("<ZoneGroupState><ZoneGroups>");
        for (Room c : rooms) {
            if (!c.coordinator.equals(c.uuid))
                continue;
            x.append("<ZoneGroup Coordinator=\"").append(c.uuid).append("\" ID=\"").append(c.uuid).append(':').append(topologyVersion).append("\">");
            for (Room m : members(c))
                x.append("<ZoneGroupMember UUID=\"").append(m.uuid).append("\" Location=\"").append(location(m)).append("\" ZoneName=\"")
                        .append(escape(m.name)).append("\" Icon=\"x-rincon-roomicon:").append(m.name.toLowerCase(Locale.ROOT).replace(" ", ""))
                        .append("\" Configuration=\"1\" SoftwareVersion=\"79.1-56030\" BootSeq=\"12\" Invisible=\"0\" IsZoneBridge=\"0\"/>");
            x.append("</ZoneGroup>");
        }
        return x.append("</ZoneGroups><VanishedDevices></VanishedDevices></ZoneGroupState>").toString();
    }

    /** Makes a room its own group; the rest of a group it led keeps playing under the next member. */
    private void standalone(Room r) {
        if (r.coordinator.equals(r.uuid)) {
            List<Room> group = members(r);
            if (group.size() > 1)
                handOver(r, group.get(1));
        }
        r.coordinator = r.uuid;
        r.gen++;
        r.uri = "";
        r.meta = "";
        r.state = "STOPPED";
        r.status = "OK";
        r.posMs = 0;
        r.durMs = -1;
        r.loaded = false;
        topologyVersion++;
    }

    /** Moves coordination, and the group's transport, from one room to another in its group. */
    private void handOver(Room from, Room to) {
        to.posMs = position(from);
        to.anchorNs = System.nanoTime();
        to.uri = from.uri;
        to.meta = from.meta;
        to.state = from.state;
        to.status = from.status;
        to.durMs = from.durMs;
        to.loaded = from.loaded;
        to.gen++;
        from.gen++;
        for (Room m : members(from))
            m.coordinator = to.uuid;
        if (to.state.equals("TRANSITIONING"))
            fetch(to);
        topologyVersion++;
    }

    // ---------------------------------------------------------------- the transport

    /** The position now; a track whose length is known stops at its end. */
    private long position(Room c) {
        if (!c.state.equals("PLAYING"))
            return c.posMs;
        long pos = c.posMs + (System.nanoTime() - c.anchorNs) / 1_000_000;
        if (c.durMs > 0 && pos >= c.durMs) {
            c.state = "STOPPED";
            c.posMs = 0;
            return 0;
        }
        return pos;
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /**
     * Starts playing the way a room does: it fetches the URI, plays once data comes, and stops
     * with an error when the URI does not serve. The length is read from an MP4 header, if any.
     */
    private void fetch(Room c) {
        int gen = ++c.gen;
        String uri = c.uri;
        c.loaded = false;
        c.state = "TRANSITIONING";
        c.status = "OK";
        c.anchorNs = System.nanoTime();
        Thread t = new Thread(() -> {
            boolean started = false;
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection(Proxy.NO_PROXY);
                con.setConnectTimeout(5000);
                con.setReadTimeout(15000);
                if (con.getResponseCode() / 100 != 2)
                    throw new IOException("HTTP " + con.getResponseCode());
                try (InputStream in = con.getInputStream()) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        if (head.size() < 16 << 20)
                            head.write(buf, 0, n);
                        synchronized (this) {
                            if (c.gen != gen)
                                return;
                            if (!started && c.state.equals("TRANSITIONING")) {
                                c.state = "PLAYING";
                                c.anchorNs = System.nanoTime();
                            }
                            c.loaded = true;
                        }
                        started = true;
                    }
                }
                long dur = mp4Duration(head.toByteArray());
                synchronized (this) {
                    if (c.gen == gen && dur > 0)
                        c.durMs = dur;
                }
                if (!started)
                    throw new IOException("empty");
            } catch (IOException | RuntimeException e) {
                synchronized (this) {
                    if (c.gen == gen && !started) {
                        c.state = "STOPPED";
                        c.status = "ERROR_OCCURRED";
                    }
                }
            }
        }, "speaker-fetch");
        t.setDaemon(true);
        t.start();
    }

    /** The movie length from an MP4 'mvhd' box, in ms, or -1. */
    static long mp4Duration(byte[] b) {
        for (int i = 4; i + 32 < b.length; i++)
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
                boolean v1 = b[i + 4] == 1;
                long scale = readInt(b, i + (v1 ? 24 : 16), 4);
                long length = readInt(b, i + (v1 ? 28 : 20), v1 ? 8 : 4);
                return scale > 0 ? length * 1000 / scale : -1;
            }
        return -1;
    }

    private static long readInt(byte[] b, int at, int n) {
        long v = 0;
        for (int i = 0; i < n; i++)
            v = v << 8 | (b[at + i] & 0xFF);
        return v;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
