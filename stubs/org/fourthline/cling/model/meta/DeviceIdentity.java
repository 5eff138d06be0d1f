package org.fourthline.cling.model.meta;

/** Replacement for Cling's device identity: the device's unique name (UDN). */
public class DeviceIdentity {
    protected final String udn;

    public DeviceIdentity(String udn) {
        this.udn = udn;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") UDN: " + udn;
    }
}
