package com.telleto.vivid.devices;

import android.content.Context;

import java.util.List;

public interface DeviceHost {
    Context getContext();

    org.b.a.d.d.c_2 getDevice(String key);

    void unregister(DeviceProvider device);

    void addDevice(DeviceProvider zeroconfDevice, org.b.a.d.d.c_2 device);

    void addListener(DeviceListener listener);

    org.b.a.a.c_2 getControlPoint();

    void removeDevice(DeviceProvider zeroconfDevice, org.b.a.d.d.c_2 device);

    List<org.b.a.d.d.c_2> getDevices();
}
