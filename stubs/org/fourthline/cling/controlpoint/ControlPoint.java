package org.fourthline.cling.controlpoint;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.registry.Registry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Replacement for Cling's control point (no registry serves Cling): a search sends an SSDP M-SEARCH for
 * the search target, reads the answers for MX + 1 seconds, fetches the description at each LOCATION and
 * adds the device it describes to the registry. The M-SEARCH goes to the SSDP group 239.255.255.250:1900,
 * or to the {@code host:port} of the system property {@code standin.ssdp} (a stand-in speaker on this machine).
 */
public class ControlPoint {
    private static final int MX = 3;
    private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    private final Registry registry;

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    public void search(UDADeviceTypeHeader header) {
        Thread thread = new Thread(() -> search(header.getString()), "ssdp-search");
        thread.setDaemon(true);
        thread.start();
    }

    private void search(String searchTarget) {
        String target = System.getProperty("standin.ssdp", "239.255.255.250:1900");
        int colon = target.lastIndexOf(':');
        byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: " + MX
                + "\r\nST: " + searchTarget + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(200);
            socket.send(new DatagramPacket(request, request.length,
                    new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)))));
            long end = System.currentTimeMillis() + (MX + 1) * 1000L;
            byte[] buffer = new byte[2048];
            while (System.currentTimeMillis() < end) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                Map<String, String> headers = new HashMap<>();
                for (String line : new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).split("\r?\n")) {
                    int at = line.indexOf(':');
                    if (at > 0) headers.put(line.substring(0, at).trim().toUpperCase(), line.substring(at + 1).trim());
                }
                String location = headers.get("LOCATION");
                if (location == null) continue;
                Matcher maxAge = MAX_AGE.matcher(headers.getOrDefault("CACHE-CONTROL", ""));
                try {
                    describe(location, maxAge.find() ? Integer.parseInt(maxAge.group(1)) : 1800);
                } catch (Exception e) {
                    // a description that cannot be fetched or read adds no device
                }
            }
        } catch (IOException e) {
            // no network: the search finds nothing
        }
    }

    /** Fetches and reads the description of a root device, then hands the device to the registry. */
    private void describe(String location, int maxAgeSeconds) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        Element device;
        try (InputStream in = connection.getInputStream()) {
            device = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("device").item(0);
        } finally {
            connection.disconnect();
        }
        String udn = text(device, "UDN");
        if (udn == null) return;
        StringBuilder display = new StringBuilder();
        for (String name : new String[]{"manufacturer", "modelName", "modelNumber"}) {
            String value = text(device, name);
            if (value != null) display.append(display.length() > 0 ? " " : "").append(value);
        }
        registry.addDevice(udn, new RemoteDevice(new RemoteDeviceIdentity(udn, location),
                DeviceType.valueOf(text(device, "deviceType")), display.toString()), maxAgeSeconds);
    }

    private static String text(Element element, String name) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            if (name.equals(child.getNodeName())) return child.getTextContent().trim();
        return null;
    }
}
