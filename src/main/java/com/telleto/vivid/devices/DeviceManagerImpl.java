package com.telleto.vivid.devices;

import android.content.Context;

import com.telleto.vivid.CastManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceManagerImpl implements DeviceHost {
    public interface DeviceListener {
        void onDeviceSelected(org.jupnp.model.meta.Device device);
    }

    private static DeviceManagerImpl instance;
    Context context;
    org.jupnp.UpnpService upnpService;
    CastManager castManager = new CastManager();
    final List<org.jupnp.model.meta.Device> devices = new ArrayList<>();
    org.jupnp.model.meta.Device selected;

    public static DeviceManagerImpl getInstance() {
        return instance;
    }

    public static DeviceManagerImpl start(Context context) {
        instance = new DeviceManagerImpl();
        instance.context = context;
        return instance;
    }

    public CastManager getCastManager() {
        return castManager;
    }

    public boolean isPurchased() {
        return false;
    }

    public boolean isMuted() {
        return false;
    }

    public boolean isConnected() {
        return selected != null && devices.contains(selected);
    }

    public org.jupnp.model.meta.Device getDevice() {
        return selected;
    }

    public void addDeviceListener(DeviceListener listener) {
    }

    public void removeDeviceListener(DeviceListener listener) {
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public org.jupnp.model.meta.Device getDevice(String key) {
        return null;
    }

    @Override
    public void unregister(DeviceProvider device) {
    }

    @Override
    public void addDevice(DeviceProvider provider, org.jupnp.model.meta.Device device) {
    }

    @Override
    public void addListener(com.telleto.vivid.devices.DeviceListener listener) {
    }

    @Override
    public org.jupnp.UpnpService getControlPoint() {
        return upnpService;
    }

    @Override
    public void removeDevice(DeviceProvider provider, org.jupnp.model.meta.Device device) {
    }

    @Override
    public List<org.jupnp.model.meta.Device> getDevices() {
        return devices;
    }
}
