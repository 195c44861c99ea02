/*
 * Runs one jUPnP service and gathers its devices and those of the attached providers into one list
 * of cast targets. start stops any earlier manager, starts jUPnP with the nested Configuration and
 * hooks up the registry listener. It then attaches the DIAL finder, which wraps the Cast finder,
 * and then the Cast finder itself. Registry callbacks pass remote adds and removes to the host
 * listeners and clear the selection when the selected device leaves. selectDevice tells the
 * selection listeners. getDevices and isConnected read the live registry and keep only devices
 * that have an AVTransport service.
 */
package com.telleto.vivid.devices;

import android.content.Context;
import android.media.AudioManager;

import com.telleto.Analytics;
import com.telleto.vivid.CastManager;
import com.telleto.vivid.devices.cast.CastDeviceFinder;
import com.telleto.vivid.devices.dial.DialDeviceFinder;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.DiscoveryOptions;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one device manager: runs jUPnP, follows the activity with the device providers, lists the
 * devices a user can cast to and keeps the selected one.
 */
public class DeviceManagerImpl implements DeviceHost {
    /**
     * Hears selectDevice. Inside this class the bare name DeviceListener means this nested type,
     * while registry adds and removes go to com.telleto.vivid.devices.DeviceListener.
     */
    public interface DeviceListener {
        void onDeviceSelected(Device device);
    }

    /** Names the network interface UPnP is confined to; unset means the device's usual ones. */
    static final String INTERFACE_PROPERTY = "vivid.upnp.interface";
    /**
     * getDevices keeps only devices with this service, so isConnected is false for a selected
     * device that lacks it.
     */
    public static final UDAServiceType AV_TRANSPORT = new UDAServiceType("AVTransport");

    /**
     * Set by start and cleared by stop only while it still points at the manager being stopped, so
     * getInstance returns null before the first start and after the current manager stops.
     */
    private static DeviceManagerImpl instance;
    /**
     * The activity context given to start; isMuted and any provider calling getContext depend on
     * it.
     */
    Context context;
    /**
     * Created and started in start; every method here that touches the registry needs that to have
     * happened first.
     */
    org.jupnp.UpnpService upnpService;
    final CastManager castManager = new CastManager();
    /**
     * Copy-on-write lists let a loop over a snapshot run while another thread adds or removes
     * entries, as registry callbacks and UI calls may do at once.
     */
    final List<DeviceProvider> providers = new CopyOnWriteArrayList<>();
    final List<com.telleto.vivid.devices.DeviceListener> listeners = new CopyOnWriteArrayList<>();
    final List<DeviceListener> deviceListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because selectDevice and deviceGone both write it, and deviceGone runs from jUPnP
     * registry callbacks.
     */
    volatile Device selected;
    /**
     * False until setPurchased is called.
     */
    boolean purchased;

    /**
     * Only remote adds and removes reach the listeners. A local add is not passed on, and a local
     * removal only clears the selection.
     */
    final DefaultRegistryListener registryListener = new DefaultRegistryListener() {
        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            for (com.telleto.vivid.devices.DeviceListener listener : listeners)
                listener.onDeviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            for (com.telleto.vivid.devices.DeviceListener listener : listeners)
                listener.onDeviceRemoved(device);
            deviceGone(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            deviceGone(device);
        }
    };

    public static DeviceManagerImpl getInstance() {
        return instance;
    }

    /**
     * Synchronized so that two concurrent starts cannot both build a manager. instance is set
     * before the providers attach, so getInstance already returns this manager while they attach.
     */
    public static synchronized DeviceManagerImpl start(Context activityContext) {
        if (instance != null)
            instance.stop();
        DeviceManagerImpl manager = new DeviceManagerImpl();
        manager.context = activityContext;
        instance = manager;
        manager.upnpService = new UpnpServiceImpl(new Configuration());
        manager.upnpService.startup();
        manager.upnpService.getRegistry().addListener(manager.registryListener);
        CastDeviceFinder castFinder = new CastDeviceFinder();
        manager.attach(new DialDeviceFinder(castFinder));
        manager.attach(castFinder);
        return manager;
    }

    /**
     * The provider is added to the list before its attach runs, so a provider that calls
     * unregister from attach is taken out again.
     */
    void attach(DeviceProvider provider) {
        providers.add(provider);
        provider.attach(this);
    }

    /**
     * A null selection never equals the device, so nothing changes then. Selection listeners are
     * not told that the device went away.
     */
    void deviceGone(Device device) {
        if (device.equals(selected))
            selected = null;
    }

    public void suspend() {
        for (DeviceProvider provider : providers)
            provider.suspend();
    }

    public void resume() {
        for (DeviceProvider provider : providers)
            provider.resume();
    }

    /**
     * Providers refresh first, then a UPnP search asks devices on the network to announce
     * themselves again.
     */
    public void refresh() {
        for (DeviceProvider provider : providers)
            provider.refresh();
        upnpService.getControlPoint().search();
    }

    /**
     * The registry listener is removed before shutdown, so any removals reported during shutdown
     * reach neither the listeners nor the selection. instance is cleared only if it is still this
     * manager, so stopping an older manager leaves a newer one in place.
     */
    public void stop() {
        for (DeviceProvider provider : providers)
            provider.stop();
        providers.clear();
        castManager.stopListening();
        upnpService.getRegistry().removeListener(registryListener);
        upnpService.shutdown();
        if (instance == this)
            instance = null;
    }

    /** The picker's choice: listeners hear it, and a renderer of this app's own checks its receiver. */
    public void selectDevice(Device device) {
        // Set before notifying, so a listener that reads getDevice sees the new choice. The
        // renderer is verified whatever device was chosen, and the result of verify is ignored.
        selected = device;
        for (DeviceListener listener : deviceListeners)
            listener.onDeviceSelected(device);
        Renderer renderer = castManager.getRenderer();
        if (renderer != null)
            renderer.verify();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<DeviceProvider> getProviders() {
        return providers;
    }

    public CastManager getCastManager() {
        return castManager;
    }

    /** Purchases go through the app store's billing, which is not rebuilt: this answers unpaid. */
    public boolean isPurchased() {
        return purchased;
    }

    /** For tests only. */
    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public boolean isMuted() {
        // Reads the mute state of the music stream through the activity context, so it needs start
        // to have run.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    public boolean isConnected() {
        // The field is read once, so the null check and the lookup use the same value even if
        // deviceGone clears it in between. The result is true only while that device is still in
        // the registry with an AVTransport service.
        Device device = selected;
        return device != null && getDevices().contains(device);
    }

    public Device getDevice() {
        return selected;
    }

    public void addDeviceListener(DeviceListener listener) {
        deviceListeners.add(listener);
    }

    public void removeDeviceListener(DeviceListener listener) {
        deviceListeners.remove(listener);
    }

    @Override
    public Context getContext() {
        return context;
    }

    /** The device whose UDN is key. */
    @Override
    public Device getDevice(String key) {
        // A linear scan that compares the UDN's string form with key, so key must be given in that
        // form. The first match wins; no match gives null.
        for (Device device : upnpService.getRegistry().getDevices()) {
            if (device.getIdentity().getUdn().toString().equals(key))
                return device;
        }
        return null;
    }

    @Override
    public void unregister(DeviceProvider provider) {
        // Drops the provider from both lists without calling its stop.
        providers.remove(provider);
        listeners.remove(provider);
    }

    @Override
    public void addDevice(DeviceProvider provider, Device device) {
        // Local devices are registered with advertising off, so they are not announced on the
        // network. Any other device must be a RemoteDevice for the cast to succeed.
        if (device instanceof LocalDevice)
            upnpService.getRegistry().addDevice((LocalDevice) device, new DiscoveryOptions(false));
        else
            upnpService.getRegistry().addDevice((RemoteDevice) device);
    }

    @Override
    public void addListener(com.telleto.vivid.devices.DeviceListener listener) {
        listeners.add(listener);
    }

    @Override
    public org.jupnp.UpnpService getControlPoint() {
        return upnpService;
    }

    @Override
    public void removeDevice(DeviceProvider provider, Device device) {
        // Removes by UDN alone, so whatever registry entry has that UDN is removed.
        upnpService.getRegistry().removeDevice(device.getIdentity().getUdn());
    }

    /** The registry's devices that have an AVTransport service. */
    @Override
    public List<Device> getDevices() {
        // Builds a fresh list on each call; it does not follow later registry changes.
        List<Device> devices = new ArrayList<>();
        for (Device device : upnpService.getRegistry().getDevices()) {
            if (device.findService(AV_TRANSPORT) != null)
                devices.add(device);
        }
        return devices;
    }

    /**
     * jUPnP set up for this app: it runs under Android (the runtime check is off), its HTTP client is
     * Jetty's, and with INTERFACE_PROPERTY set it uses that interface only; on a loopback interface it
     * neither listens for nor sends multicast.
     */
    static class Configuration extends DefaultUpnpServiceConfiguration {
        Configuration() {
            super(false);
        }

        /**
         * The property is read on each call, so every interface check and every loopback check
         * sees its current value.
         */
        static String interfaceName() {
            return System.getProperty(INTERFACE_PROPERTY);
        }

        static boolean onLoopback() {
            try {
                // An unset property, an unknown name (getByName gives null) or a failing lookup
                // all count as not loopback; a failing lookup is also logged.
                NetworkInterface iface = interfaceName() == null ? null : NetworkInterface.getByName(interfaceName());
                return iface != null && iface.isLoopback();
            } catch (Exception e) {
                Analytics.logException("Device", e);
                return false;
            }
        }

        @Override
        public StreamClient createStreamClient() {
            // Jetty's client runs on the configuration's synchronous protocol executor.
            return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
        }

        @Override
        protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
            return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
                @Override
                protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                    if (interfaceName() == null)
                        return super.isUsableNetworkInterface(iface);
                    // With the property set, only the interface with exactly that name is used,
                    // and only while it is up. For example, naming "wlan0" while it is down leaves
                    // no usable interface.
                    return iface.getName().equals(interfaceName()) && iface.isUp();
                }

                @Override
                protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                    if (interfaceName() == null)
                        return super.isUsableAddress(iface, address);
                    return address instanceof Inet4Address;
                }
            };
        }

        @Override
        public MulticastReceiver createMulticastReceiver(NetworkAddressFactory networkAddressFactory) {
            // The loopback check runs when jUPnP builds this part, so the property must be set
            // before start to take effect here.
            return onLoopback() ? null : super.createMulticastReceiver(networkAddressFactory);
        }

        @Override
        public DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory) {
            return onLoopback() ? null : super.createDatagramIO(networkAddressFactory);
        }
    }
}
