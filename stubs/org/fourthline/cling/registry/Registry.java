/*
 * A class in this stub, where Cling's Registry is an interface; expired devices are dropped only
 * when a device is added or looked up, and no listener hears of the removal.
 */
package org.fourthline.cling.registry;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DeviceType;

/**
 * Replacement for Cling's registry: the devices found, by UDN, until their max-age runs out, and the
 * listeners told of each new one.
 */
public class Registry {
    private final UpnpServiceConfiguration configuration;
    private final Map<String, RemoteDevice> devices = new LinkedHashMap<>();
    private final Map<String, Long> expiries = new LinkedHashMap<>();
    private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<>();

    public Registry(UpnpServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    public void addListener(DefaultRegistryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DefaultRegistryListener listener) {
        listeners.remove(listener);
    }

    public synchronized Collection<Device> getDevices(DeviceType type) {
        removeExpired();
        List<Device> found = new ArrayList<>();
        for (RemoteDevice device : devices.values())
            if (device.getType() != null && device.getType().implementsVersion(type)) found.add(device);
        return found;
    }

    /** Adds a device found on the network (or renews it); listeners hear of a device not yet known. */
    public void addDevice(String udn, RemoteDevice device, int advertisedMaxAgeSeconds) {
        Integer maxAge = configuration.getRemoteDeviceMaxAgeSeconds();
        int seconds = maxAge != null ? maxAge : advertisedMaxAgeSeconds;
        boolean isNew;
        synchronized (this) {
            removeExpired();
            isNew = !devices.containsKey(udn);
            devices.put(udn, device);
            expiries.put(udn, seconds <= 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + seconds * 1000L);
        }
        // Listeners run on the calling thread, after the lock is released, whereas Cling hands
        // them to its listener executor.
        if (isNew)
            for (DefaultRegistryListener listener : listeners) listener.remoteDeviceAdded(this, device);
    }

    private void removeExpired() {
        long now = SystemClock.elapsedRealtime();
        for (Iterator<Map.Entry<String, Long>> it = expiries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> entry = it.next();
            if (entry.getValue() < now) {
                devices.remove(entry.getKey());
                it.remove();
            }
        }
    }
}
