package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/** Replacement for Cling's device found on the network. */
public class RemoteDevice extends Device {
    public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, String displayString) {
        super(identity, type, displayString);
    }
}
