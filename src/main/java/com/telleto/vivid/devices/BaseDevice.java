/*
 * Base for device providers that build UPnP MediaRenderer devices for renderers found by other
 * means. It registers them in the host's control point registry and indexes them by key, so later
 * lookups find the same object. attach has to run before any createDevice call, because both the
 * icon resources and the registry come from the host. The lifecycle hooks do nothing here.
 */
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

import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;

import com.telleto.Analytics;

public abstract class BaseDevice implements DeviceProvider {
    private static final String simpleName = ZeroconfDevice.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(simpleName);
    private DeviceHost host;
    /**
     * Keyed by the base URL string, or by the friendly name when there is no URL; a null value
     * marks a removed device.
     */
    private HashMap<String, org.jupnp.model.meta.Device> devicesByKey = new HashMap<String, org.jupnp.model.meta.Device>();
    String tag;

    public BaseDevice(String tag) {
        logger.setLevel(Level.SEVERE);
        this.tag = tag;
    }

    /**
     * Builds an http URL from the address's text form, the port and the path "/". A null address,
     * or a malformed result, gives null.
     */
    protected URL buildUrl(InetAddress address, int port) {
        URL url = null;
        if (address != null) {
            try {
                url = new URL("http", address.getHostAddress(), port, "/");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    protected org.jupnp.model.meta.Device getDevice(String key) {
        return devicesByKey.get(key);
    }

    /**
     * Loads the icon from a drawable resource. A drawable that is not a BitmapDrawable throws
     * ClassCastException, which is logged, and null is returned.
     */
    protected org.jupnp.model.meta.LocalDevice createDeviceFromResource(URL baseURL, String friendlyName, int resourceId, String udn, org.jupnp.model.meta.ManufacturerDetails manufacturerDetails, org.jupnp.model.meta.ModelDetails modelDetails, org.jupnp.model.meta.LocalService service) {
        org.jupnp.model.meta.LocalDevice device = null;
        try {
            BitmapDrawable icon = (BitmapDrawable) host.getContext().getResources().getDrawable(resourceId);
            device = createDevice(baseURL, friendlyName, icon.getBitmap(), udn, manufacturerDetails, modelDetails, service);
        } catch (Exception e) {
            logError(e);
        }
        return device;
    }

    /**
     * Any failure, including the registry rejecting the device, is logged and yields null, and the
     * device is then not stored.
     */
    protected org.jupnp.model.meta.LocalDevice createDevice(URL baseURL, String friendlyName, Bitmap icon, String udn, org.jupnp.model.meta.ManufacturerDetails manufacturerDetails, org.jupnp.model.meta.ModelDetails modelDetails, org.jupnp.model.meta.LocalService service) {
        org.jupnp.model.meta.LocalDevice device = null;
        try {
            UDADeviceType deviceType = new UDADeviceType("MediaRenderer", 1);
            org.jupnp.model.meta.DeviceDetails info = new org.jupnp.model.meta.DeviceDetails(baseURL, friendlyName, manufacturerDetails, modelDetails, null, null, null, new org.jupnp.model.types.DLNADoc[]{new org.jupnp.model.types.DLNADoc("DMR", org.jupnp.model.types.DLNADoc.Version.V1_5)}, new org.jupnp.model.types.DLNACaps(new String[0]));
            // A null udn gets a random UUID, so the same renderer built twice without one gets two
            // identities.
            UDN deviceInfo = new UDN(udn != null ? udn : UUID.randomUUID().toString());
            device = new IconDevice(new org.jupnp.model.meta.DeviceIdentity(deviceInfo), deviceType, info, icon, service);
            // DiscoveryOptions(false) adds the device to the local registry without advertising it
            // on the network.
            host.getControlPoint().getRegistry().addDevice(device, new org.jupnp.model.DiscoveryOptions(false));
            // Stored under the same URL form that buildUrl produces, so a lookup through buildUrl
            // with the same address and port finds it.
            putDevice(baseURL != null ? baseURL.toString() : friendlyName, device);
        } catch (Exception e) {
            logError(e);
        }
        return device;
    }

    protected void putDevice(String key, org.jupnp.model.meta.Device device) {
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
