package org.fourthline.cling.model.meta;

/** Replacement for Cling's identity of a device on the network: its UDN and the URL of its description. */
public class RemoteDeviceIdentity extends DeviceIdentity {
    private final String descriptorURL;

    public RemoteDeviceIdentity(String udn, String descriptorURL) {
        super(udn);
        this.descriptorURL = descriptorURL;
    }

    @Override
    public String toString() {
        return super.toString() + ", Descriptor: " + descriptorURL;
    }
}
