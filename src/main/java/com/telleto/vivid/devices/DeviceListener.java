/*
 * Callback for devices being added to or removed from the host.
 */
package com.telleto.vivid.devices;

public interface DeviceListener {
    void onDeviceAdded(org.jupnp.model.meta.Device device);

    void onDeviceRemoved(org.jupnp.model.meta.Device device);
}
