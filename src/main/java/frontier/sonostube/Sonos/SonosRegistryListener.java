/*
 * Binds a UPnP service, listens to its registry and, through deviceAdded, claims one Sonos player
 * by setting Utils.sonosing and Utils.mainDevice under a class lock. The player's identity string
 * yields its IP and port, and a worker thread then calls loadRooms, which fills Utils with tone
 * and volume settings, saved addresses and the current room. Each failure along that path clears
 * both shared flags and binds the service again, so discovery resumes. discoverSonos adds a timed
 * retry on top of this.
 */
package frontier.sonostube.Sonos;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import frontier.sonostube.Activity.MainActivity;
import frontier.sonostube.R;
import frontier.sonostube.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

/**
 * Watches UPnP discovery and takes the first Sonos player found as Utils.mainDevice, then loads
 * the whole topology from it. It serves the main page and the discovery page, which asks the saved
 * addresses through loadRooms first and runs one search of its own.
 */
public class SonosRegistryListener extends DefaultRegistryListener {
    private static final DeviceType SONOS_DEVICE_TYPE = new UDADeviceType("ZonePlayer");

    private Activity activity;
    /**
     * Guards unbindService so that it runs only after a bind that reported success.
     */
    private boolean sonosServiceBinded = false;
    private AndroidUpnpService upnpService = null;
    private ServiceConnection sonosServiceConnection = new ServiceConnection() {
        // On connect, the listener registers itself, replays the devices the registry already
        // knows so that earlier finds are not missed, and then sends a fresh search for the Sonos
        // device type.
        public void onServiceConnected(ComponentName className, IBinder service) {
            upnpService = (AndroidUpnpService)service;
            upnpService.getRegistry().addListener(SonosRegistryListener.this);

            for (Device device : upnpService.getRegistry().getDevices(SONOS_DEVICE_TYPE))
                deviceAdded(device);

            UDADeviceTypeHeader header = new UDADeviceTypeHeader(SONOS_DEVICE_TYPE);
            upnpService.getControlPoint().search(header);
        }

        public void onServiceDisconnected(ComponentName className) {
            upnpService = null;
        }
    };

    public SonosRegistryListener(Activity activity) {
        this.activity = activity;
    }

    /**
     * Discovery-start, remote-add and local-add events all go to deviceAdded, whose own checks
     * decide whether a device is taken.
     */
    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
        deviceAdded(device);
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        deviceAdded(device);
    }

    @Override
    public void localDeviceAdded(Registry registry, LocalDevice device) {
        deviceAdded(device);
    }

    /**
     * Retries every 5000 ms until a main device is set or the activity is finishing; each retry
     * unbinds and rebinds the service.
     */
    public void discoverSonos() {
        startDiscovery();
        // The check runs on the main looper 5 seconds after binding; if a player has been claimed
        // by then, nothing further happens.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (Utils.mainDevice == null) {
                stopDiscovery();
                if (!activity.isFinishing())
                    discoverSonos();
            }
        }, 5000);
    }

    public void startDiscovery() {
        // BIND_AUTO_CREATE starts SonosUpnpService if needed, and the application context is used
        // for both bind and unbind, which must match.
        sonosServiceBinded = activity.getApplicationContext().bindService(
                new Intent(activity, SonosUpnpService.class),
                sonosServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopDiscovery() {
        // Removing the listener first stops further registry callbacks from reaching deviceAdded
        // before the service is released.
        if (upnpService != null)
            upnpService.getRegistry().removeListener(this);

        if (sonosServiceBinded) {
            sonosServiceBinded = false;
            activity.getApplicationContext().unbindService(sonosServiceConnection);
        }
    }

    private void deviceAdded(final Device device) {
        final Device mainDevice = device;
        String sDevice = device.getIdentity().toString();

        // An early exit without the lock: once a player is claimed or a load is in progress, later
        // devices are ignored.
        if (Utils.sonosing || Utils.mainDevice != null)
            return;

        String devName = mainDevice.getDisplayString();

        if (!devName.toLowerCase().contains("sonos"))
            return;

        // When a prefix is set, discovery is limited to devices whose identity text contains
        // Utils.ipAddressPrefix.
        if (Utils.ipAddressPrefix != null && !sDevice.contains(Utils.ipAddressPrefix))
            return;

        // The checks repeat under the class lock so that two threads reporting devices at once
        // cannot both claim a main device; the first thread to enter sets both flags.
        synchronized (SonosRegistryListener.class) {
            if (Utils.sonosing || Utils.mainDevice != null)
                return;
            Utils.sonosing = true;
            Utils.mainDevice = device;
        }
        // Discovery stops once a player is claimed; each failure path below undoes the claim and
        // restarts discovery.
        stopDiscovery();

        // The identity text must contain this marker exactly once, and the text after it is parsed
        // for host and port.
        String[] splitBySonosDescriptor = sDevice.split("Descriptor: http://");
        if (splitBySonosDescriptor.length != 2) {
            Utils.mainDevice = null;
            Utils.sonosing = false;
            startDiscovery();
            return;
        }

        String sIPorts = splitBySonosDescriptor[1];
        // Drops a fixed 27-character tail; a shorter remainder counts as not found.
        String sIPPort = sIPorts.length() < 27 ? "" : sIPorts.substring(0, sIPorts.length() - 27);
        // After the tail is dropped, the remainder must be host:port; "host:1400" splits into two
        // parts, while anything else, such as no colon or a trailing colon, fails.
        String[] ip_port = sIPPort.split(":");
        if (ip_port.length != 2) {
            Utils.mainDevice = null;
            Utils.sonosing = false;
            startDiscovery();
            return;
        }

        String ip = ip_port[0];
        // A port that is not numeric counts as not found, before the worker thread starts.
        int port;
        try {
            port = Integer.parseInt(ip_port[1]);
        } catch (NumberFormatException e) {
            Utils.mainDevice = null;
            Utils.sonosing = false;
            startDiscovery();
            return;
        }

        // Find Available Sonos
        new Thread(() -> {
            // Network calls run off the main thread; results go back to the UI through
            // runOnUiThread. No topology, or no controllers from it, counts as a failed find: the
            // state is reset and discovery restarts.
            if (!loadRooms(ip, port)) {
                Utils.mainDevice = null;
                Utils.sonosing = false;
                startDiscovery();
                return;
            }

            // Only a MainActivity is updated: its button refresh is posted to the UI thread, while
            // checkSonosTopology runs here on the worker thread.
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.runOnUiThread(() -> mainActivity.updateControllerButton());
                mainActivity.checkSonosTopology(true);
            }

            // sonosing is cleared only after loading, so deviceAdded keeps ignoring devices for
            // the whole load; mainDevice stays set afterwards.
            Utils.sonosing = false;
        }).start();
    }

    /**
     * Blocking: loads the rooms from the player at ip:port into Utils, saves the addresses of all
     * players and the port, and marks the current room's players active. False when the player
     * gives no topology or no rooms.
     */
    public boolean loadRooms(String ip, int port) {
        SonosController sonosController = new SonosController(ip, port);
        boolean isTopology = sonosController.getGroupTopology();
        if (!isTopology || Utils.allControllers.isEmpty()) {
            return false;
        }

        try { Utils.savedIPs.clear(); } catch (ArrayIndexOutOfBoundsException ignored) {}
        Utils.savedPort = port;
        // Each controller's address is added once, and the list is then stored as a string set,
        // together with the port, under the saved-address keys.
        for (SonosController sc : Utils.allControllers.values()) {
            try { if (! Utils.savedIPs.contains(sc.ip)) Utils.savedIPs.add(sc.ip); } catch (Exception ignored) {}
        }
        Utils.sharedPref.edit().putStringSet(activity.getString(R.string.key_saved_ips),
                new HashSet<>(Utils.savedIPs)).apply();
        Utils.sharedPref.edit().putInt(activity.getString(R.string.key_saved_port), Utils.savedPort).apply();

        List<Map.Entry<String, SonosController>> controllers1 = new ArrayList<>(Utils.allControllers.entrySet());
        for (Map.Entry<String, SonosController> entry : controllers1) {
            String uuid = entry.getKey();
            if (uuid == null) continue;

            // Defaults are written first so that every uuid has values even when its controller is
            // null; real readings then overwrite them.
            Utils.basses.put(uuid, 0);
            Utils.trebles.put(uuid, 0);
            Utils.loudnesses.put(uuid, true);
            Utils.volumes.put(uuid, 0);
            Utils.mutes.put(uuid, false);

            SonosController controller = entry.getValue();
            if (controller == null) continue;

            Utils.basses.put(uuid, controller.getBass());
            Utils.trebles.put(uuid, controller.getTreble());
            Utils.loudnesses.put(uuid, controller.getLoudness());
            Utils.volumes.put(uuid, controller.getVolume());
            Utils.mutes.put(uuid, controller.getMute());
        }

        // If the saved room is null or unknown, the first group key is chosen, otherwise the first
        // single, and the choice is persisted; with neither available, curUUID stays null.
        if (Utils.curUUID == null || ! Utils.allControllers.containsKey(Utils.curUUID)) {
            Utils.curUUID = null;
            if (! Utils.allGroups.isEmpty())
                Utils.curUUID = Utils.allGroups.entrySet().iterator().next().getKey();
            else if (! Utils.allSingles.isEmpty())
                Utils.curUUID = Utils.allSingles.get(0);
            if (Utils.curUUID != null) {
                Utils.sharedPref.edit().putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID).apply();
            }
        } else if (! Utils.allSingles.contains(Utils.curUUID)) {
            // A known uuid that is not a single is looked up among the groups: if it is a member,
            // curUUID becomes that group's key, and if it already is a key, the loop stops with
            // curUUID unchanged.
            for (Map.Entry<String, List<String>> entry : Utils.allGroups.entrySet()) {
                if (entry.getKey().equals(Utils.curUUID)) break;
                if (entry.getValue().contains(Utils.curUUID)) {
                    Utils.curUUID = entry.getKey();
                    Utils.sharedPref.edit().putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID).apply();
                    break;
                }
            }
        }

        if (Utils.curUUID != null) {
            SonosController curController = Utils.allControllers.get(Utils.curUUID);
            if (curController != null) {
                curController.active = true;
                Utils.onAlarms = curController.listAlarms();
            }

            // For a group, the key's controller was marked active above, so the loop over its
            // members skips the key.
            if (! Utils.allSingles.contains(Utils.curUUID)) {
                for (Map.Entry<String, List<String>> entry : Utils.allGroups.entrySet()) {
                    if (entry.getKey().equals(Utils.curUUID)) {
                        for (String memberUUID : entry.getValue()) {
                            if (memberUUID.equals(Utils.curUUID)) continue;

                            SonosController controller = Utils.allControllers.get(memberUUID);
                            if (controller != null) controller.active = true;
                        }
                        break;
                    }
                }
            }
        }
        return true;
    }
}
