/*
 * Lists what a device provider needs from its owner: the Android context, the shared UPnP control
 * point, adding, removing and looking up devices, and registering listeners.
 */
package com.telleto.vivid.devices;

import android.content.Context;

import java.util.List;

public interface DeviceHost {
    Context getContext();

    org.jupnp.model.meta.Device getDevice(String key);

    void unregister(DeviceProvider provider);

    void addDevice(DeviceProvider provider, org.jupnp.model.meta.Device device);

    void addListener(DeviceListener listener);

    org.jupnp.UpnpService getControlPoint();

    void removeDevice(DeviceProvider provider, org.jupnp.model.meta.Device device);

    List<org.jupnp.model.meta.Device> getDevices();
}
