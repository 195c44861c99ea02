package com.telleto.vivid.devices;

import java.net.Inet4Address;

/**
 * A source of devices: the device manager attaches it and follows the activity with it.
 */
public interface DeviceProvider {
    void attach(DeviceHost host);

    void stop();

    void suspend();

    void resume();

    void refresh();

    boolean addManual(String name, Inet4Address address, int port);

    String getName();

    int getPort();

    boolean isManualSupported();

    String getManualMessage();
}
