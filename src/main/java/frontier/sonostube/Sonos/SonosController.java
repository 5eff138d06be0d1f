/*
 * Drives a networked audio player over UPnP by posting SOAP requests to its control endpoints,
 * with one instance per player identified by its IP address and port. The private upnp method
 * builds each envelope, sends it synchronously and returns the reply text; every public action is
 * a thin wrapper that picks the service path, service type, action name and argument XML. Reading
 * methods feed the reply into one shared XmlPullParser field and stop at the first element they
 * need, so two parsing calls on the same instance must not overlap. getGroupTopology rebuilds the
 * shared Utils collections of players, single rooms and groups from the zone-group state, while
 * checkGroupTopology parses the same data into new collections and returns them.
 */
package frontier.sonostube.Sonos;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;

import frontier.sonostube.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings({"SameParameterValue", "FieldMayBeFinal"})
public class SonosController implements Comparable<SonosController>{
    // Host part of every request URL that upnp builds; it is final, so the player's address cannot
    // change after construction.
    public final String ip;
    private final int port;
    // Both start as empty strings; the topology parsers fill them from a ZoneGroupMember's UUID
    // and ZoneName attributes, and compareTo orders players by name.
    public String name, uuid;
    public boolean active;
    // A single parser reused by every reading method; setInput resets it for each new reply. It
    // stays null if creation fails, and each reading method then tries to create it again before
    // parsing.
    private XmlPullParser parser = null;


    public SonosController(String ip, int port){
        this.ip = ip;
        this.port = port;
        name = "";
        uuid = "";
        active = false;
        // Any failure to create the namespace-aware parser is ignored here and leaves parser null;
        // the reading methods repeat the same creation lazily.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
        } catch(Exception ignored){}
    }

    // Returns the raw reply body, or null when the request fails, the status is not a success, the
    // body is empty or any exception is thrown, so callers only have to test for null. When
    // escapeXML is true the whole reply is XML-unescaped, so XML that the player carries as
    // escaped text inside a response element turns into real markup that the pull parser can walk
    // as tags.
    private String upnp(String type, String className, String method, String body, boolean escapeXML){
        // The body is inserted verbatim between the action's open and close tags, so any text a
        // caller passes in, such as a URI or metadata, must already be valid XML content.
        String soapString = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" +
                method + " xmlns:u=\"" + className + "\">" + body + "</u:" + method + "></s:Body></s:Envelope>";
        try{
            ANResponse<String> response = AndroidNetworking.post("http://" + ip + ":" + port + type)
                .addHeaders("Content-Type", "text/xml")
                .addHeaders("SOAPACTION", className + "#" + method)
                .addByteBody(soapString.getBytes(StandardCharsets.UTF_8))
                .setPriority(Priority.HIGH)
                .setOkHttpClient(Utils.okHttpClient)
                .build()
                .executeForString();
            // A successful but empty reply is turned into null, the same result as a failure.
            if(response.isSuccess())
                if(!Objects.requireNonNull(response.getResult()).equals(""))
                    return escapeXML ? StringEscapeUtils.unescapeXml(Objects.requireNonNull(response.getResult())) : response.getResult();
        }
        catch(Exception ignored){}
        return null;

    }



    // Asks this player for the household's zone-group state and rebuilds the shared Utils
    // collections from it. It returns true only when a reply was parsed to the end and
    // Utils.updateControllers was called; it returns false when there was no reply or when any
    // step threw.
    public boolean getGroupTopology(){
        try{
            String soapResponse = upnp("/ZoneGroupTopology/Control", "urn:schemas-upnp-org:service:ZoneGroupTopology:1",
                "GetZoneGroupState",
                "", true);
            // Before parsing, this retries the parser creation that may have failed in the
            // constructor; if it fails again, the exception is caught and the method returns
            // false.
            if(parser == null){
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
            }

            if(soapResponse != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(soapResponse.getBytes()), null);
                // The four shared collections are emptied before the walk starts, so a walk that
                // throws partway returns false with them holding only the entries added so far. An
                // ArrayIndexOutOfBoundsException from any single clear is ignored so that the
                // rebuild continues.
                try {Utils.allControllers.clear();} catch(ArrayIndexOutOfBoundsException ignored) {}
                try {Utils.allSingles.clear();} catch(ArrayIndexOutOfBoundsException ignored) {}
                try {Utils.allGroups.clear();} catch(ArrayIndexOutOfBoundsException ignored) {}
                try {Utils.sonosIndices.clear();} catch(ArrayIndexOutOfBoundsException ignored) {}
                // Maps each zone's coordinator UUID to its visible members, in document order. A
                // LinkedHashMap keeps that order when zones are later split into singles and
                // groups.
                LinkedHashMap<String, List<String>> memberOfZone = new LinkedHashMap<>();
                List<String> tempUUIDs;
                // Each member is attached to the coordinator of the most recent ZoneGroup start
                // tag. A member that appears before any ZoneGroup is still stored as a controller
                // but finds no list, so it joins no zone.
                String currentZoneCoordinator = null;
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name = parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        // The tag-name match ignores case. A second ZoneGroup with the same
                        // coordinator replaces the earlier member list with a new empty one.
                        if (name.equalsIgnoreCase("ZoneGroup")) {
                            currentZoneCoordinator = parser.getAttributeValue(null, "Coordinator");
                            memberOfZone.put(currentZoneCoordinator, new ArrayList<>());
                        }
                        else if (name.equalsIgnoreCase("ZoneGroupMember")){
                            String uuid = parser.getAttributeValue(null, "UUID");
                            String zoneName = parser.getAttributeValue(null, "ZoneName");
                            String location = parser.getAttributeValue(null, "Location");
                            // A member is skipped when it lacks a UUID, a zone name or a location,
                            // because all three are needed to build a controller.
                            if(uuid == null || zoneName == null || location == null) {
                                eventType = parser.next();
                                continue;
                            }
                            // Members whose IsZoneBridge or Invisible attribute is "1" are
                            // skipped. They neither become controllers nor count toward their
                            // zone's size.
                            String isZoneBridge = parser.getAttributeValue(null, "IsZoneBridge");
                            if(isZoneBridge != null)
                                if(isZoneBridge.equals("1")){
                                    eventType = parser.next();
                                    continue;
                                }
                            String invisible = parser.getAttributeValue(null, "Invisible");
                            if(invisible != null)
                                if(invisible.equals("1")){
                                    eventType = parser.next();
                                    continue;
                                }

                            String[] pieces = location.substring(7,location.length() - 27).split(":");
                            // Text that does not split into exactly two pieces, such as text with
                            // no port or with extra colons, is skipped without an error.
                            if(pieces.length == 2){
                                String ip2 = pieces[0];
                                int port2 = Integer.parseInt(pieces[1]);
                                SonosController p2 = new SonosController(ip2, port2);
                                p2.uuid = uuid;
                                p2.name = zoneName;
                                // Controllers are keyed by UUID, so a UUID that appears twice
                                // keeps only the last controller built for it.
                                Utils.allControllers.put(uuid, p2);
                                tempUUIDs = memberOfZone.get(currentZoneCoordinator);
                                if(tempUUIDs != null)
                                    tempUUIDs.add(uuid);
                            }
                        }
                    }
                    eventType = parser.next();
                }
                // Zones are classified by their visible member count. For example, a zone with
                // members [A] adds A to allSingles; a zone with members [B, C] stores B -> [B, C]
                // in allGroups; a zone whose members were all skipped appears in neither.
                for(Map.Entry<String, List<String>> zone : memberOfZone.entrySet()){
                    List<String> members = zone.getValue();
                    int size = members.size();
                    if(size == 1)
                        Utils.allSingles.add(zone.getKey());
                    else if(size > 1)
                        Utils.allGroups.put(zone.getKey(), members);
                }
                // Utils.updateControllers is called only after all three collections have been
                // refilled, so whatever it does sees a complete topology.
                Utils.updateControllers(null);
                return true;
            }
        }
        catch(Exception ignored) {}
        return false;
    }

    // Performs the same request, filtering and single/group split as getGroupTopology, but builds
    // new local collections and leaves the Utils state untouched. On success it returns a
    // three-element list: the UUID-to-controller map at index 0, the list of single-room
    // coordinator UUIDs at index 1 and the map from group coordinator to member UUIDs at index 2.
    // Callers must cast the elements by position. It returns null when there is no reply or when
    // parsing throws.
    public List<Object> checkGroupTopology(){
        try{
            String soapResponse = upnp("/ZoneGroupTopology/Control", "urn:schemas-upnp-org:service:ZoneGroupTopology:1",
                    "GetZoneGroupState",
                    "", true);
            if(parser == null){
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if(soapResponse != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(soapResponse.getBytes()), null);
                // These fresh maps and lists let a caller compare a new topology against the
                // current shared state before deciding to replace it.
                LinkedHashMap<String, SonosController> tempAllControllers = new LinkedHashMap<>();
                List<String> tempAllSingles = new ArrayList<>();
                LinkedHashMap<String, List<String>> tempAllGroups = new LinkedHashMap<>();
                LinkedHashMap<String, List<String>> memberOfZone = new LinkedHashMap<>();
                List<String> tempUUIDs;
                String currentZoneCoordinator = null;
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name = parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (name.equalsIgnoreCase("ZoneGroup")) {
                            currentZoneCoordinator = parser.getAttributeValue(null, "Coordinator");
                            memberOfZone.put(currentZoneCoordinator, new ArrayList<>());
                        } else if (name.equalsIgnoreCase("ZoneGroupMember")) {
                            String uuid = parser.getAttributeValue(null, "UUID");
                            String zoneName = parser.getAttributeValue(null, "ZoneName");
                            String location = parser.getAttributeValue(null, "Location");
                            if (uuid == null || zoneName == null || location == null) {
                                eventType = parser.next();
                                continue;
                            }
                            String isZoneBridge = parser.getAttributeValue(null, "IsZoneBridge");
                            if (isZoneBridge != null)
                                if (isZoneBridge.equals("1")) {
                                    eventType = parser.next();
                                    continue;
                                }
                            String invisible = parser.getAttributeValue(null, "Invisible");
                            if (invisible != null)
                                if (invisible.equals("1")) {
                                    eventType = parser.next();
                                    continue;
                                }
                            String[] pieces = location.substring(7, location.length() - 27).split(":");
                            if (pieces.length == 2) {
                                String ip2 = pieces[0];
                                int port2 = Integer.parseInt(pieces[1]);
                                SonosController p2 = new SonosController(ip2, port2);
                                p2.uuid = uuid;
                                p2.name = zoneName;
                                tempAllControllers.put(uuid, p2);
                                tempUUIDs = memberOfZone.get(currentZoneCoordinator);
                                if (tempUUIDs != null)
                                    tempUUIDs.add(uuid);
                            }
                        }
                    }
                    eventType = parser.next();
                }
                for (Map.Entry<String, List<String>> zone : memberOfZone.entrySet()) {
                    List<String> members = zone.getValue();
                    int size = members.size();
                    if (size == 1)
                        tempAllSingles.add(zone.getKey());
                    else if (size > 1)
                        tempAllGroups.put(zone.getKey(), members);
                }
                // The element order here is the contract that callers rely on: controllers, then
                // singles, then groups.
                return new ArrayList<>(Arrays.asList(tempAllControllers, tempAllSingles, tempAllGroups));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Asks this player to leave its group and become the coordinator of a group of its own. It
    // returns the raw reply, or null on failure.
    public String removeFromGroup(){
        String soapResponse = null;
        try{
            soapResponse = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1",
                    "BecomeCoordinatorOfStandaloneGroup", "<InstanceID>0</InstanceID>", false);
        }
        catch(Exception e) {e.printStackTrace();}
        return soapResponse;

    }

    // Sets this player's transport URI to "x-rincon:" followed by the given UUID, with empty
    // metadata. It returns the raw reply, or null on failure.
    public String addToGroup(String p_UUID){
        String soapResponse = null;
        try{
            soapResponse = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1",
                "SetAVTransportURI","<InstanceID>0</InstanceID><CurrentURI>x-rincon:" + p_UUID + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>", false);
        }
        catch(Exception e) {e.printStackTrace();}
        return soapResponse;

    }

    // Sends DelegateGroupCoordinationTo with the given UUID as the new coordinator and RejoinGroup
    // set to True. This method has package access only.
    String changeGroupControllerTo(String p_UUID){
        String soapResponse = null;
        try{
            soapResponse = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1",
                "DelegateGroupCoordinationTo", "<InstanceID>0</InstanceID><NewCoordinator>" + p_UUID + "</NewCoordinator><RejoinGroup>True</RejoinGroup>", false);
        }
        catch(Exception e) {e.printStackTrace();}
        return soapResponse;
    }

    // Sets the transport URI and its metadata without starting playback. Both strings are inserted
    // into the request unescaped.
    public String initialize(String URI, String metadata){
        String soapResponse = null;
        try{
            soapResponse = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1",
                "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + URI + "</CurrentURI><CurrentURIMetaData>" + metadata + "</CurrentURIMetaData>", false);
        }
        catch(Exception e) {e.printStackTrace();}
        return soapResponse;
    }

    // Sends the same SetAVTransportURI request as initialize and then calls Play.
    public String play(String uri, String metadata){
        String p = null;
        String soapResponse;
        try{
            soapResponse = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1",
                "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + uri + "</CurrentURI><CurrentURIMetaData>" + metadata + "</CurrentURIMetaData>", false);
        }
        catch(Exception e) {e.printStackTrace();soapResponse=null;}
        // Play is only attempted when setting the URI returned a reply; otherwise the method
        // returns null without sending Play.
        if(soapResponse != null)
            p = play();
        return p;
    }

    // Sends Play at speed 1 and returns the raw reply, or null. It is private, so outside code
    // starts playback through play(uri, metadata) or seek.
    private String play(){
        String soapResponse = null;
        try{
            soapResponse = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1",
                "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>", false);
        }
        catch(Exception e) {e.printStackTrace();}
        return soapResponse;

    }

    // Sends Pause and returns the raw reply, or null on failure.
    public String pause(){
        String soapResponse = null;
        try{
            soapResponse = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1",
                "Pause", "<InstanceID>0</InstanceID>", false);
        }
        catch(Exception e) {e.printStackTrace();}
        return soapResponse;

    }

    // Sends Stop and discards the reply, so the caller cannot tell whether it succeeded.
    public void stop(){
        try{
            upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1",
                "Stop", "<InstanceID>0</InstanceID>", false);
        }
        catch(Exception e) {e.printStackTrace();}
    }

    // Sends a Seek with unit REL_TIME to the given target string, inserted verbatim, and on a
    // reply sends Play. It returns Play's reply, so the result is null if either step fails.
    public String seek(String time){
        String soapResponse = null;
        try{
            soapResponse = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1",
                "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>" + time + "</Target>", false);
            if(soapResponse != null)
                soapResponse = play();
        }
        catch(Exception e) {e.printStackTrace();}
        return soapResponse;
    }

    // Returns the Master channel volume, or 0 when there is no reply, no CurrentVolume element or
    // the value is not an integer. A real volume of 0 therefore cannot be told apart from a
    // failure.
    public int getVolume(){
        int l_Volume = 0;
        String l_soapResponse;
        try{
            l_soapResponse = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1",
                "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>", true);
            if(parser == null){
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
            }
            if(l_soapResponse != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(l_soapResponse.getBytes()), null);
                String text = null;
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT){
                    String name = parser.getName();
                    if (eventType == XmlPullParser.START_TAG)
                        if (name.equalsIgnoreCase("CurrentVolume")) {
                            // nextText moves the parser to the element's end tag. Once text is
                            // set, the check below ends the loop, so only the first CurrentVolume
                            // is read.
                            text = parser.nextText();
                            l_Volume = Integer.parseInt(text);
                        }
                    if(text != null)
                        break;
                    eventType = parser.next();
                }
            }
        }
        catch(Exception e) {e.printStackTrace();}
        return l_Volume;

    }

    // The volume number is inserted into DesiredVolume as given; the range is not checked here.
    // Exceptions are ignored without a stack trace, and null is returned.
    public String setVolume(int p_volume){
        String soapResponse = null;
        try{
            soapResponse = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1",
                "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + p_volume + "</DesiredVolume>", false);
        }
        catch(Exception ignored) {}

        return soapResponse;
    }

    // Returns true only when the first CurrentMute element holds exactly "1". A missing reply, a
    // missing element or any other value gives false.
    public boolean getMute(){
        boolean l_mute = false;
        String l_soapResponse;
        try{
            l_soapResponse = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1",
                "GetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel>", true);
            if(parser == null){
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
            }
            if(l_soapResponse != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(l_soapResponse.getBytes()), null);
                String text = null;
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT){
                    String name = parser.getName();
                    if (eventType == XmlPullParser.START_TAG)
                        if (name.equalsIgnoreCase("CurrentMute")) {
                            text = parser.nextText();
                            l_mute = text.equals("1");
                        }
                    if(text != null)
                        break;
                    eventType = parser.next();
                }
            }
        }
        catch(Exception e) {e.printStackTrace();}
        return l_mute;

    }

    // The boolean is written into DesiredMute as the text "true" or "false".
    public String setMute(boolean p_mute){
        String soapResponse = null;
        try{
            soapResponse = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1",
                "SetMute", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredMute>" + p_mute + "</DesiredMute>", false);
        }
        catch(Exception e) {e.printStackTrace();}
        return soapResponse;
    }

    // Reads the first CurrentBass element as an integer. It falls back to 0 on any failure, which
    // is indistinguishable from a real bass of 0.
    public int getBass(){
        int l_bass = 0;
        String l_soapResponse;
        try{
            l_soapResponse = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1",
                "GetBass", "<InstanceID>0</InstanceID>", true);
            if(parser == null){
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
            }
            if(l_soapResponse != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(l_soapResponse.getBytes()), null);
                String text = null;
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT){
                    String name = parser.getName();
                    if (eventType == XmlPullParser.START_TAG)
                        if (name.equalsIgnoreCase("CurrentBass")) {
                            text = parser.nextText();
                            l_bass = Integer.parseInt(text);
                        }
                    if(text != null)
                        break;
                    eventType = parser.next();
                }
            }
        }
        catch(Exception e) {e.printStackTrace();}
        return l_bass;

    }

    // Sends the given bass value to the player as is; the range is not checked here.
    public String setBass(int p_bass){
        String soapResponse = null;
        try{
            soapResponse = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1",
                "SetBass", "<InstanceID>0</InstanceID><DesiredBass>" + p_bass + "</DesiredBass>", false);
        }
        catch(Exception e) {e.printStackTrace();}
        return soapResponse;
    }

    // Reads the first CurrentTreble element as an integer, with 0 as the result when there is no
    // reply, no element or the value is not an integer.
    public int getTreble(){
        int l_treble = 0;
        String l_soapResponse;
        try{
            l_soapResponse = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1",
                "GetTreble", "<InstanceID>0</InstanceID>", true);
            if(parser == null){
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
            }
            if(l_soapResponse != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(l_soapResponse.getBytes()), null);
                String text = null;
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT){
                    String name = parser.getName();
                    if (eventType == XmlPullParser.START_TAG)
                        if (name.equalsIgnoreCase("CurrentTreble")) {
                            text = parser.nextText();
                            l_treble = Integer.parseInt(text);
                        }
                    if(text != null)
                        break;
                    eventType = parser.next();
                }
            }
        }
        catch(Exception e) {e.printStackTrace();}
        return l_treble;

    }

    // Sends the given treble value to the player as is, without a range check.
    public String setTreble(int p_treble){
        String soapResponse = null;
        try{
            soapResponse = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1",
                "SetTreble", "<InstanceID>0</InstanceID><DesiredTreble>" + p_treble + "</DesiredTreble>", false);
        }
        catch(Exception e) {e.printStackTrace();}
        return soapResponse;
    }

    // Returns true only when CurrentLoudness is "1" and false for any other value that is read.
    public boolean getLoudness(){
        // Unlike getMute, this default is true, so a missing reply or a parse failure reports
        // loudness as on.
        boolean l_loud = true;
        String l_soapResponse;
        try{
            l_soapResponse = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1",
                "GetLoudness", "<InstanceID>0</InstanceID><Channel>Master</Channel>", true);
            if(parser == null){
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
            }
            if(l_soapResponse != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(l_soapResponse.getBytes()), null);
                String text = null;
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT){
                    String name = parser.getName();
                    if (eventType == XmlPullParser.START_TAG)
                        if (name.equalsIgnoreCase("CurrentLoudness")) {
                            text = parser.nextText();
                            l_loud = text.equals("1");
                        }
                    if(text != null)
                        break;
                    eventType = parser.next();
                }
            }
        }
        catch(Exception e) {e.printStackTrace();}
        return l_loud;

    }

    // The flag is sent as the text "true" or "false" on the Master channel.
    public String setLoudness(boolean p_loudness){
        String soapResponse = null;
        try{
            soapResponse = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1",
                "SetLoudness", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredLoudness>" + p_loudness + "</DesiredLoudness>", false);
        }
        catch(Exception e) {e.printStackTrace();}
        return soapResponse;
    }

    // Sends ResetBasicEQ with the three given values in a single request. The booleans are written
    // as "true" or "false".
    public String resetEQ(int p_bass, int p_treble, boolean p_loud){
        String soapResponse = null;
        try{
            soapResponse = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1",
                "ResetBasicEQ", "<InstanceID>0</InstanceID><Bass>" + p_bass + "</Bass><Treble>" + p_treble + "</Treble><Loudness>" + p_loud + "</Loudness>", false);
        }
        catch(Exception e) {e.printStackTrace();}
        return soapResponse;
    }

    // Reads one of the room's EQ settings (type NightMode or DialogLevel, value 0 or 1). Null when
    // the room does not answer it: models without the setting answer GetEQ with a UPnP fault.
    public Integer getEQ(String type){
        // There is no try block here: upnp catches its own failures and returns null.
        String soapResponse = upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1",
            "GetEQ", "<InstanceID>0</InstanceID><EQType>" + type + "</EQType>", true);
        // A regular expression is used instead of the pull parser. A null reply is matched against
        // an empty string, so it yields no match.
        Matcher matcher = Pattern.compile("<CurrentValue>(-?\\d+)</CurrentValue>").matcher(soapResponse == null ? "" : soapResponse);
        // For example, a reply containing "<CurrentValue>1</CurrentValue>" gives 1, and "-2" gives
        // -2; with no match the result is null.
        return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
    }

    // Returns the raw SetEQ reply, or null. The type and value are not checked here.
    public String setEQ(String type, int p_value){
        return upnp("/MediaRenderer/RenderingControl/Control", "urn:schemas-upnp-org:service:RenderingControl:1",
            "SetEQ", "<InstanceID>0</InstanceID><EQType>" + type + "</EQType><DesiredValue>" + p_value + "</DesiredValue>", false);
    }

    // Translates the player's CurrentTransportState into a short label. PLAYING stays "PLAYING",
    // PAUSED_PLAYBACK becomes "PAUSED", STOPPED stays "STOPPED" and TRANSITIONING becomes
    // "BUFFERING".
    public String getPlaybackStatus(){
        String l_soapResponse;
        try{
            l_soapResponse = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1",
                "GetTransportInfo", "<InstanceID>0</InstanceID>", true);
            if(parser == null){
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
            }
            if(l_soapResponse != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(l_soapResponse.getBytes()), null);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT){
                    String name = parser.getName();
                    if (eventType == XmlPullParser.START_TAG)
                        if (name.equalsIgnoreCase("CurrentTransportState")){
                            // The method returns from inside the loop at the first
                            // CurrentTransportState tag, so later tags are never read.
                            switch (parser.nextText()) {
                                case "PLAYING":
                                    return "PLAYING";
                                case "PAUSED_PLAYBACK":
                                    return "PAUSED";
                                case "STOPPED":
                                    return "STOPPED";
                                case "TRANSITIONING":
                                    return "BUFFERING";
                            }
                            // Any state text not listed above maps to "IDLE".
                            return "IDLE";
                        }
                    eventType = parser.next();
                }
            }
        }
        catch(Exception ignored) {}
        // "ERROR" covers a missing reply, a reply with no CurrentTransportState element and any
        // exception.
        return "ERROR";
    }

    // Returns the position within the current track in milliseconds, or -1 when it cannot be read.
    public long currentTrackTime(){
        long time = -1;
        String s_time,l_soapResponse;
        try{
            l_soapResponse = upnp("/MediaRenderer/AVTransport/Control", "urn:schemas-upnp-org:service:AVTransport:1",
                    "GetPositionInfo", "<InstanceID>0</InstanceID>", true);
            if(parser == null){
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if(l_soapResponse != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(l_soapResponse.getBytes()), null);
                s_time = null;
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT){
                    if (eventType == XmlPullParser.START_TAG)
                        if (parser.getName().equalsIgnoreCase("RelTime")){
                            s_time = parser.nextText();
                            // RelTime is expected as hours:minutes:seconds. For example, "0:03:25"
                            // gives (0*3600 + 3*60 + 25) * 1000 = 205000.
                            String[] d = s_time.split(":");
                            // A value of NOT_IMPLEMENTED leaves time at -1. A value with fewer
                            // than three parts or non-numeric parts throws, which the outer catch
                            // also turns into -1.
                            if(!d[0].equalsIgnoreCase("NOT_IMPLEMENTED"))
                                time = (Long.parseLong(d[0]) * 3600 + Long.parseLong(d[1])*60 +Long.parseLong(d[2])) * 1000;
                        }
                    // The loop stops after the first RelTime element, whether or not it could be
                    // converted.
                    if(s_time != null)
                        break;
                    eventType = parser.next();
                }
            }
        }
        catch(Exception ignored) {}
        return time;
    }

    // Lists the alarms from this player's AlarmClock service. Each alarm with Enabled="1" becomes
    // a map of its attributes, in document order. A failed request gives an empty list, and an
    // exception after some alarms were added returns those alarms.
    public List<Map<String, String>> listAlarms(){
        List<Map<String, String>> ret = new ArrayList<>();
        String l_soapResponse;
        Map<String, String> alarm;
        String name;
        try{
            l_soapResponse = upnp("/AlarmClock/Control", "urn:schemas-upnp-org:service:AlarmClock:1",
                "ListAlarms", "", true);
            if(parser == null){
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
            }
            if(l_soapResponse != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(l_soapResponse.getBytes()), null);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT){
                    name = parser.getName();
                    if (eventType == XmlPullParser.START_TAG)
                        if (name.equalsIgnoreCase("Alarm")) {
                            String enabled = parser.getAttributeValue(null, "Enabled");
                            // Disabled alarms and alarms without an Enabled attribute are left out
                            // of the result.
                            if (enabled != null && enabled.equals("1")) {
                                alarm = new HashMap<>();
                                // An attribute that is missing from the element is stored as a
                                // null value under its key.
                                alarm.put("ID", parser.getAttributeValue(null, "ID"));
                                alarm.put("StartTime", parser.getAttributeValue(null, "StartTime"));
                                alarm.put("Duration", parser.getAttributeValue(null, "Duration"));
                                alarm.put("Recurrence", parser.getAttributeValue(null, "Recurrence"));
                                alarm.put("RoomUUID", parser.getAttributeValue(null, "RoomUUID"));
                                alarm.put("ProgramURI", parser.getAttributeValue(null, "ProgramURI"));
                                alarm.put("ProgramMetaData", parser.getAttributeValue(null, "ProgramMetaData"));
                                alarm.put("PlayMode", parser.getAttributeValue(null, "PlayMode"));
                                alarm.put("Volume", parser.getAttributeValue(null, "Volume"));
                                alarm.put("IncludeLinkedZones", parser.getAttributeValue(null, "IncludeLinkedZones"));
                                ret.add(alarm);
                            }
                        }
                    eventType = parser.next();
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // The result is never null; callers check it for emptiness instead.
        return ret;
    }

    // Writes an alarm back with a new enabled flag. It expects a map with the keys that listAlarms
    // produces, so a listed alarm can be passed back unchanged.
    public void updateAlarm(Map<String, String> p_alarm, boolean p_enabled){
        try{
            // The map's StartTime value is sent as StartLocalTime. A missing key becomes the
            // literal text "null" through string concatenation, and values are inserted without
            // escaping. The reply is discarded.
            upnp("/AlarmClock/Control", "urn:schemas-upnp-org:service:AlarmClock:1", "UpdateAlarm",
                    "<ID>" + p_alarm.get("ID") +
                    "</ID><StartLocalTime>" + p_alarm.get("StartTime") +
                    "</StartLocalTime><Duration>" + p_alarm.get("Duration") +
                    "</Duration><Recurrence>" + p_alarm.get("Recurrence") +
                    "</Recurrence><RoomUUID>" + p_alarm.get("RoomUUID") +
                    "</RoomUUID><ProgramURI>" + p_alarm.get("ProgramURI") +
                    "</ProgramURI><ProgramMetaData>" + p_alarm.get("ProgramMetaData") +
                    "</ProgramMetaData><PlayMode>" + p_alarm.get("PlayMode") +
                    "</PlayMode><Volume>" + p_alarm.get("Volume") +
                    "</Volume><IncludeLinkedZones>" + p_alarm.get("IncludeLinkedZones") +
                    "</IncludeLinkedZones><Enabled>" + p_enabled + "</Enabled>", false);
        }
        catch(Exception e) {e.printStackTrace();}
    }

    @Override
    public int compareTo(SonosController O) {
        // Players are sorted by name. If either name is null the two players compare as equal.
        return (name != null && O.name != null) ? name.compareTo(O.name) : 0;
    }
}
