package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/** Replacement for Cling's device: identity, type and the maker/model text of its description. */
public abstract class Device {
    private final DeviceIdentity identity;
    private final DeviceType type;
    private final String displayString;

    protected Device(DeviceIdentity identity, DeviceType type, String displayString) {
        this.identity = identity;
        this.type = type;
        this.displayString = displayString;
    }

    public DeviceIdentity getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    /** Manufacturer, model name and model number, as the device describes itself. */
    public String getDisplayString() {
        return displayString;
    }
}
