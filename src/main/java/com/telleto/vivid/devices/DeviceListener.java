package com.telleto.vivid.devices;

public interface DeviceListener {
    void onDeviceAdded(org.b.a.d.d.c_2 device);

    void onDeviceRemoved(org.b.a.d.d.c_2 device);
}
