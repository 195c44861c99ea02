package com.telleto.vivid.devices;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.b.a.d.h.ab;
import org.b.a.d.h.ae;

import com.telleto.Analytics;

public abstract class BaseDevice implements DeviceProvider {
    private static final String simpleName = ZeroconfDevice.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(simpleName);
    private DeviceHost host;
    private HashMap<String, org.b.a.d.d.c_2> devicesByKey = new HashMap<String, org.b.a.d.d.c_2>();
    String tag;

    public BaseDevice(String tag) {
        logger.setLevel(Level.SEVERE);
        this.tag = tag;
    }

    protected URL buildUrl(InetAddress address, int port) {
        URL url = null;
        if (address != null) {
            try {
                url = new URL("http", address.toString().substring(1), port, "/");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    protected org.b.a.d.d.c_2 getDevice(String key) {
        return devicesByKey.get(key);
    }

    protected org.b.a.d.d.g createDeviceFromResource(URL baseURL, String friendlyName, int resourceId, String udn, org.b.a.d.d.i actionCallback, org.b.a.d.d.j stateCallback, org.b.a.d.d.h options) {
        org.b.a.d.d.g device = null;
        try {
            BitmapDrawable icon = (BitmapDrawable) host.getContext().getResources().getDrawable(resourceId);
            device = createDevice(baseURL, friendlyName, icon.getBitmap(), udn, actionCallback, stateCallback, options);
        } catch (Exception e) {
            logError(e);
        }
        return device;
    }

    protected org.b.a.d.d.g createDevice(URL baseURL, String friendlyName, Bitmap icon, String udn, org.b.a.d.d.i actionCallback, org.b.a.d.d.j stateCallback, org.b.a.d.d.h options) {
        org.b.a.d.d.g device = null;
        try {
            ab deviceType = new ab("MediaRenderer", 1);
            org.b.a.d.d.d info = new org.b.a.d.d.d(baseURL, friendlyName, actionCallback, stateCallback, null, null, null, new org.b.a.d.h.i[]{new org.b.a.d.h.i("DMR", org.b.a.d.h.i.a_2.V1_5)}, new org.b.a.d.h.h(new String[0]));
            ae deviceInfo = new ae(udn != null ? udn : UUID.randomUUID().toString());
            device = new IconDevice(new org.b.a.d.d.e(deviceInfo), deviceType, info, icon, options);
            host.getControlPoint().getRegistry().addDevice(device, new org.b.a.d.c_2(false));
            putDevice(baseURL != null ? baseURL.toString() : friendlyName, device);
        } catch (Exception e) {
            logError(e);
        }
        return device;
    }

    protected void putDevice(String key, org.b.a.d.d.c_2 device) {
        devicesByKey.put(key, device);
    }

    @Override
    public void stop() {
    }

    @Override
    public void attach(DeviceHost host) {
        this.host = host;
    }

    protected void logError(Exception e) {
        Analytics.logException(tag, e);
    }

    @Override
    public void suspend() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void refresh() {
    }

    protected DeviceHost getHost() {
        return host;
    }

}
