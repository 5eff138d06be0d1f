package org.fourthline.cling;

/** Replacement for Cling's service configuration (no registry serves Cling): the settings the registry reads. */
public interface UpnpServiceConfiguration {
    /** Seconds a found device stays in the registry; null keeps the age the device advertises, 0 never expires it. */
    Integer getRemoteDeviceMaxAgeSeconds();
}
