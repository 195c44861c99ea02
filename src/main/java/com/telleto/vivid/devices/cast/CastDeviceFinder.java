package com.telleto.vivid.devices.cast;

import com.telleto.vivid.devices.BaseDevice;

import java.net.Inet4Address;

/**
 * Stand-in for the Google Cast device finder. Cast devices are found and driven through Google Play
 * services' Cast framework, which is not available here: this provider attaches like the others and
 * finds no devices.
 */
public class CastDeviceFinder extends BaseDevice {
    public CastDeviceFinder() {
        super("CastDeviceFinder");
    }

    @Override
    public boolean addManual(String name, Inet4Address address, int port) {
        return false;
    }

    @Override
    public String getName() {
        return "Cast";
    }

    @Override
    public int getPort() {
        return 8009;
    }

    @Override
    public boolean isManualSupported() {
        return false;
    }

    @Override
    public String getManualMessage() {
        return null;
    }
}
