package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.DeviceType;

/** Replacement for Cling's search-target header for a device type: the ST value of an M-SEARCH. */
public class UDADeviceTypeHeader {
    private final DeviceType type;

    public UDADeviceTypeHeader(DeviceType type) {
        this.type = type;
    }

    public String getString() {
        return type.toString();
    }
}
