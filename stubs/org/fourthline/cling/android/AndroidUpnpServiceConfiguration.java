package org.fourthline.cling.android;

import org.fourthline.cling.UpnpServiceConfiguration;

/** Replacement for Cling's Android configuration: keeps each device's advertised max-age. */
public class AndroidUpnpServiceConfiguration implements UpnpServiceConfiguration {
    @Override
    public Integer getRemoteDeviceMaxAgeSeconds() {
        return null;
    }
}
