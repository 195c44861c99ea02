/*
 * Discovers renderers over mDNS and turns each resolved service into a device through the
 * subclass's buildDevice. One JmDNS instance and one Wi-Fi multicast lock are held in static
 * fields shared by every subclass. The first attach creates them and subscribes that instance for
 * its service types, and stop on any instance closes them for all. A service reported before it
 * can be registered is retried once through handler three seconds later, and refresh re-registers
 * every service JmDNS already lists.
 */
package com.telleto.vivid.devices;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.telleto.Analytics;

public abstract class ZeroconfDevice<T> extends BaseDevice implements javax.jmdns.ServiceListener {
    private static final String className = ZeroconfDevice.class.getName();
    private static final Logger LOG = Logger.getLogger(className);
    private static javax.jmdns.JmDNS jmdns = null;
    private static WifiManager.MulticastLock multicastLock;

    protected static javax.jmdns.JmDNS getJmdns() {
        return jmdns;
    }

    protected Context context;

    public ZeroconfDevice(String tag) {
        super(tag);
        LOG.setLevel(Level.SEVERE);
    }

    protected abstract org.jupnp.model.meta.Device buildDevice(String name, InetAddress address, int port, javax.jmdns.ServiceInfo info);

    /**
     * Looks up a device by the URL key that BaseDevice uses; a null address gives no key and
     * therefore no device.
     */
    protected org.jupnp.model.meta.Device findDeviceByAddress(Inet4Address address, int port) {
        URL url = buildUrl(address, port);
        if (url == null) {
            return null;
        }
        org.jupnp.model.meta.Device result = getDevice(url.toString());
        return result;
    }

    /**
     * Closes the shared JmDNS and releases the lock, so a later attach builds both anew. An
     * IOException during shutdown leaves jmdns set, so it is not recreated.
     */
    @Override
    public void stop() {
        super.stop();
        if (jmdns != null) {
            LOG.info("Starting jmDNS shutdown.");
            try {
                jmdns.unregisterAllServices();
                jmdns.close();
                jmdns = null;
            } catch (IOException e) {
                logError(e);
            }
            LOG.info("jmDNS shutdown completed.");
        }
        if (multicastLock != null) {
            LOG.info("Releasing Mutlicast Lock...");
            multicastLock.release();
            multicastLock = null;
        }
    }

    @Override
    public void attach(final DeviceHost host) {
        super.attach(host);
        if (jmdns == null) {
            context = host.getContext();
            LOG.info("Starting jmDNS.");
            try {
                final WifiManager wifi = (WifiManager) host.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The multicast lock lets the Wi-Fi interface deliver multicast packets, which
                // mDNS needs.
                multicastLock = wifi.createMulticastLock("mydebuginfo");
                multicastLock.acquire();
                // Verbose JmDNS console logging is enabled only when LOG's level is INFO or finer.
                if (LOG.getLevel().intValue() <= Level.INFO.intValue()) {
                    Logger logger = Logger.getLogger(javax.jmdns.JmDNS.class.getName());
                    ConsoleHandler console = new ConsoleHandler();
                    logger.addHandler(console);
                    logger.setLevel(Level.FINER);
                    console.setLevel(Level.FINER);
                }
                jmdns = javax.jmdns.JmDNS.create();
                for (String t : getServiceTypes()) {
                    getJmdns().addServiceListener(t, this);
                }
            } catch (Exception e) {
                LOG.severe(e.getMessage());
                logError(e);
            }
        }
    }

    /**
     * When registerService cannot use the info, for example because it has no IPv4 address yet,
     * the same info is handed to handler to retry three seconds later.
     */
    @Override
    public void serviceAdded(javax.jmdns.ServiceEvent event) {
        String host = event.getName();
        LOG.info("AP Service Added " + host);
        if (!registerService(event.getInfo())) {
            handler.sendMessageDelayed(Message.obtain(handler, -1, event.getInfo()), 3000);
        }
    }

    /**
     * Returns true as soon as the info has an IPv4 address, whether an existing device was found
     * or a new one was built, and even if building returned null. False means there was no info or
     * no IPv4 address.
     */
    protected boolean registerService(javax.jmdns.ServiceInfo resolvedInfo) {
        boolean handled = false;
        if (resolvedInfo != null) {
            try {
                Inet4Address address = resolvedInfo.getInet4Address();
                if (address != null) {
                    org.jupnp.model.meta.Device device = findDeviceByAddress(address, resolvedInfo.getPort());
                    if (device == null) {
                        device = createDeviceFromInfo(resolvedInfo);
                    }
                    handled = true;
                }
            } catch (Exception e) {
                logError(e);
            }
        }
        return handled;
    }

    protected abstract javax.jmdns.ServiceInfo getServiceInfo(String name);

    /**
     * Prefers the first IPv4 address, otherwise the generic address. The subclass's buildDevice
     * decides what device results, and any exception is logged and null is returned.
     */
    protected org.jupnp.model.meta.Device createDeviceFromInfo(javax.jmdns.ServiceInfo resolvedInfo) {
        org.jupnp.model.meta.Device device = null;
        if (resolvedInfo != null) {
            try {
                InetAddress address;
                if (resolvedInfo.getInet4Addresses().length > 0) {
                    address = resolvedInfo.getInet4Addresses()[0];
                } else {
                    address = resolvedInfo.getInetAddress();
                }
                if (address != null) {
                    device = buildDevice(resolvedInfo.getName(), address, resolvedInfo.getPort(), resolvedInfo);
                }
            } catch (Exception e) {
                logError(e);
            }
        }
        return device;
    }

    /**
     * Removes the device from the host and clears its map entry. Info without an IPv4 address
     * finds no device and does nothing.
     */
    @Override
    public void serviceRemoved(javax.jmdns.ServiceEvent event) {
        String host = event.getName();
        LOG.info("AP Service Removed " + host);
        javax.jmdns.ServiceInfo resolvedInfo = event.getInfo();
        if (resolvedInfo != null) {
            org.jupnp.model.meta.Device device = findDeviceByAddress(resolvedInfo.getInet4Address(), resolvedInfo.getPort());
            if (device != null) {
                getHost().removeDevice(this, device);
                putDevice(buildUrl(resolvedInfo.getInet4Address(), resolvedInfo.getPort()).toString(), null);
            }
        }
    }

    @Override
    public void serviceResolved(javax.jmdns.ServiceEvent event) {
        String host = event.getName();
        LOG.info("AP Service Resolved " + host);
        registerService(event.getInfo());
    }

    /**
     * Registers every service JmDNS currently lists for each type; registerService finds already
     * known addresses and does not rebuild them.
     */
    @Override
    public void refresh() {
        try {
            super.refresh();
            if (jmdns == null)
                return;

            for (String t : getServiceTypes()) {
                javax.jmdns.ServiceInfo[] services = jmdns.list(t);

                for (javax.jmdns.ServiceInfo info : services) {
                    registerService(info);
                }
            }
        } catch (Exception e) {
            Analytics.logException(tag, e);
        }
    }

    /**
     * Empty by default, so a subclass that does not override this gets no listeners and refresh
     * does nothing.
     */
    protected String [] getServiceTypes() {return new String[] {};}

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the instance.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Retries a service whose first registration failed: it looks the service up, builds
            // it from the stored info, and if that still yields nothing, asks the subclass for
            // fresh info by name and builds from that. message.what is not checked.
            javax.jmdns.ServiceInfo resolvedInfo = (javax.jmdns.ServiceInfo) message.obj;
            org.jupnp.model.meta.Device device = findDeviceByAddress(resolvedInfo.getInet4Address(), resolvedInfo.getPort());

            if ( device == null) {
                device = createDeviceFromInfo(resolvedInfo);
                if (device == null) {
                    javax.jmdns.ServiceInfo info = getServiceInfo(resolvedInfo.getName());
                    if (info != null) {
                        device = createDeviceFromInfo(info);
                    }
                }
            }
        }
    };

}
