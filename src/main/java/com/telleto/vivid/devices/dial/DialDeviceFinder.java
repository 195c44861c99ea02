/*
 * Discovers DIAL receivers and turns each one into a device entry backed by a DialRenderer.
 * Registry events reach onDeviceAdded and onDeviceRemoved once attach has registered this object
 * with the host. Manual entries go through addManual and addDevice, which build a RemoteDevice
 * from a URL and queue a DescribeTask on the control point's async executor. probeDevice then GETs
 * the descriptor URL to read the Application-URL header, and createDevice builds a LocalService
 * whose manager creates the renderer. attach must come first: it stores the context used for
 * names, dialogs and renderers, and the host whose control point every other method uses.
 */
package com.telleto.vivid.devices.dial;

import android.app.Activity;
import android.content.Context;

import com.telleto.Analytics;
import com.telleto.vivid.R;
import com.telleto.vivid.CastUtils;
import com.telleto.vivid.devices.BaseDevice;
import com.telleto.vivid.devices.DeviceHost;
import com.telleto.vivid.devices.DeviceListener;
import com.telleto.vivid.devices.DialServiceFactory;
import com.telleto.vivid.devices.ServiceManager;
import com.telleto.vivid.devices.cast.CastDeviceFinder;

import java.net.Inet4Address;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.jupnp.transport.RouterException;

/**
 * Acts both as a device source, through BaseDevice, and as a listener on the host's device add and
 * remove events.
 */
public final class DialDeviceFinder extends BaseDevice implements DeviceListener {
    CastDeviceFinder castFinder;
    /**
     * Set in attach from the host. While it is still null, getName and getManualMessage fall back
     * to fixed values.
     */
    Context context;
    protected static final Logger LOG = Logger.getLogger(DialDeviceFinder.class.getName());

    public DialDeviceFinder(CastDeviceFinder castDeviceFinder) {
        super("DialDeviceFinder");
        this.castFinder = castDeviceFinder;
        // With the level at SEVERE, the info and warning calls in this class produce no output.
        LOG.setLevel(Level.SEVERE);
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void attach(DeviceHost host) {
        // Errors are sent to analytics rather than thrown. The context is stored before
        // super.attach runs.
        try {
            this.context = host.getContext();
            super.attach(host);
            // From here on, every device the host adds or removes is passed to onDeviceAdded or
            // onDeviceRemoved.
            host.addListener(this);
        } catch (Exception e) {
            Analytics.logException("DialDeviceFinder", e);
        }
    }

    /**
     * The URL must be absolute. A malformed one throws, and the exception is caught and logged
     * below. Without a control point nothing is queued.
     */
    void addDevice(String friendlyName, String uuid, String appUrl, int port) {
        try {
            // a random UDN is only used for the identity; the task still gets the given uuid
            UDN udn = new UDN(uuid != null ? uuid : UUID.randomUUID().toString());
            // The int goes into the identity's second slot, which jUPnP's RemoteDeviceIdentity
            // treats as the max-age value; addManual passes 3000.
            RemoteDeviceIdentity identity = new RemoteDeviceIdentity(udn, port, new URL(appUrl), null, null);
            RemoteDevice rd = new RemoteDevice(identity);
            if (this.getHost().getControlPoint() != null) {

                DescribeTask describeService = new DescribeTask(getHost().getControlPoint(), rd, friendlyName, uuid, appUrl);
                // Runs asynchronously, so this method returns before the description has been
                // fetched.
                getHost().getControlPoint().getConfiguration().getAsyncProtocolExecutor().execute(describeService);
            }
        } catch (Exception e) {
            Analytics.logException("DialDeviceFinder", e);
        }

    }

    void createDevice(String friendlyName, String uuid, final String appUrl, RemoteDevice device) {
        try {
            // Called from probeDevice. The anonymous manager below makes the service instance a
            // DialRenderer built with this appUrl and the stored context.
            LocalService service = new DialServiceFactory().read(DialRenderer.class);
            service.setManager(new ServiceManager(service, null) {
                protected DialRenderer createRenderer() {
                    return new DialRenderer(appUrl, context);
                }

                @Override
                protected Object createServiceInstance() {
                    return createRenderer();
                }
            });
            // Forces the instance to be created now. This constructs the DialRenderer, which
            // schedules its channel check.
            service.getManager().getImplementation();
            // Example: the friendly name "Living Room" with model number "X1" gives "Living Room
            // X1"; with no model number it stays "Living Room".
            String name = friendlyName == null ? device.getDetails().getFriendlyName() : friendlyName;
            String modelName = device.getDetails().getModelDetails().getModelNumber();
            ManufacturerDetails manufacturerDetails = device.getDetails().getManufacturerDetails();
            if (modelName != null)
                name += " " + modelName;
            // The icon comes from a case-insensitive "amazon" substring test on the manufacturer;
            // every other manufacturer gets the generic DIAL icon.
            createDeviceFromResource(device.getIdentity().getDescriptorURL(), name, manufacturerDetails.getManufacturer().toLowerCase().contains("amazon") ? R.drawable.amazon : R.drawable.dial, uuid, manufacturerDetails, device.getDetails().getModelDetails(), service);
        } catch (Exception e) {
            // On any failure the error is only logged and no device is created.
            LOG.severe(e.getMessage());
        }


    }

    // Retrieves the remote descriptors; the registry then reports the device, which is probed as a discovered one
    class DescribeTask extends org.jupnp.protocol.RetrieveRemoteDescriptors {
        String deviceName;
        String deviceId;
        String appUrl;

        public DescribeTask(org.jupnp.UpnpService upnpService, RemoteDevice rd, String deviceName, String deviceUuid, String appUrl) {
            super(upnpService, rd);
            this.deviceId = deviceUuid;
            this.deviceName = deviceName;
            this.appUrl = appUrl;
        }


        /**
         * The device is returned unchanged, so that it goes into the registry and is probed there.
         */
        @Override
        protected RemoteDevice describeServices(RemoteDevice describedDevice) {
            return describedDevice;
        }
    }

    @Override
    public void onDeviceAdded(Device device) {
        // Only instances of RemoteDevice are probed, and everything else is ignored.
        if (device instanceof RemoteDevice) {
            probeDevice((RemoteDevice) device);
        }
    }


    /**
     * Only devices whose type is "dial", in any case, go further. The GET goes through the control
     * point's router and blocks the calling thread until it returns.
     */
    void probeDevice(RemoteDevice device) {

        LOG.info("Device Type: " + device.getType().getType());
        LOG.info("### STARTING: " + device.getDisplayString());
        if (device.getType().getType().equalsIgnoreCase("dial")) {

            String appUrl = null;
            try {
                URL deviceUrl = device.getIdentity().getDescriptorURL();
                StreamRequestMessage request = new StreamRequestMessage(org.jupnp.model.message.UpnpRequest.Method.GET, deviceUrl);
                org.jupnp.model.message.StreamResponseMessage response = getHost().getControlPoint().getRouter().send(request);
                if (response != null) {
                    // If the header is absent, appUrl stays null. The renderer constructor then
                    // throws, and createDevice catches and logs that, so no device is added.
                    appUrl = response.getHeaders().getFirstHeader("Application-URL");
                    // Google devices are not added here; only warn when Play Services is unusable
                    if (device.getDetails().getManufacturerDetails().getManufacturer().toLowerCase().contains("google")) {
                        // The check only runs for a nonzero status, and the dialog appears only
                        // when GooglePlayServicesUtilLight.isUserRecoverableError rejects that status.
                        final int isAvailable = com.google.android.gms.common.GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context);
                        if (isAvailable != com.google.android.gms.common.ConnectionResult.SUCCESS) {
                            if (!com.google.android.gms.common.GooglePlayServicesUtilLight.isUserRecoverableError(isAvailable))
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CastUtils.showDialog(context, context.getString(R.string.error_title), context.getString(R.string.error_chromecast_found) + " " + com.google.android.gms.common.GooglePlayServicesUtilLight.getErrorString(isAvailable));
                                    }
                                });
                        }
                    } else {
                        // The UDN's string form is passed on as the uuid.
                        createDevice(device.getDetails().getFriendlyName(), device.getIdentity().getUdn().toString(), appUrl, device);
                    }
                } else {
                    LOG.warning("Failed to retrieve device details: " + device.getDisplayString());
                }
            } catch (IllegalArgumentException ex) {
                // Both failure kinds are only logged, and no device is created.
                LOG.warning("Device descriptor retrieval failed: " + device.getIdentity().getDescriptorURL() + ", possibly invalid URL: " + ex);
            } catch (RouterException ex) {
                LOG.warning("Device descriptor retrieval failed: " + device.getIdentity().getDescriptorURL() + ", possibly invalid URL: " + ex);
            }
        }
    }

    @Override
    public boolean addManual(String name, Inet4Address address, int port) {
        // Appends "apps/" to the base URL for the address and port. The null uuid makes addDevice
        // use a random UDN. The method returns true before any description has been fetched.
        String url = buildUrl(address, port).toString() + "apps/";
        addDevice(name, null, url, 3000);
        return true;
    }

    @Override
    public void onDeviceRemoved(Device device) {
        // Null devices are ignored, and any other error is sent to analytics.
        if (device != null)
            try {
                LOG.info("Device Type: " + device.getType().getType());
                LOG.info("### ENDING: " + device.getDisplayString());
                if (device.getType().getType().equalsIgnoreCase("dial")) {
                    List<Device> devices = getHost().getDevices();
                    // Scans from the end and stops at the first match, so each event removes at
                    // most one entry.
                    for (int i = devices.size() - 1; i >= 0; i--) {
                        // Compares the identifier string of each host entry with the string form
                        // of the removed device's UDN.
                        if (devices.get(i).getIdentity().getUdn().getIdentifierString().equals(device.getIdentity().getUdn().toString())) {
                            getHost().removeDevice(this, devices.get(i));
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Analytics.logException("DialDeviceFinder", e);
            }
    }


    @Override
    public void refresh() {
        super.refresh();
    }


    @Override
    public String getName() {
        // Before attach there is no context, so a fixed name is returned instead of the localized
        // one.
        return context == null ? "Dial" : context.getString(R.string.device_dial);
    }

    @Override
    public int getPort() {
        // Fixed port that this finder reports to its host.
        return 8008;
    }

    @Override
    public boolean isManualSupported() {
        return true;
    }

    @Override
    public String getManualMessage() {
        // Returns null before attach, since the localized message needs the context.
        return context == null ? null : context.getString(R.string.manual_dial_ip_message);
    }


}
