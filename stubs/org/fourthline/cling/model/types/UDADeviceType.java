package org.fourthline.cling.model.types;

/** Replacement for Cling's UPnP-forum device type: namespace {@code schemas-upnp-org}, version 1. */
public class UDADeviceType extends DeviceType {
    public UDADeviceType(String type) {
        super("schemas-upnp-org", type, 1);
    }
}
