package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/** Replacement for Cling's device served by this app; the app serves none, listeners only name the type. */
public class LocalDevice extends Device {
    public LocalDevice(DeviceIdentity identity, DeviceType type, String displayString) {
        super(identity, type, displayString);
    }
}
