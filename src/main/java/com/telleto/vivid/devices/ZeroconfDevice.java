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

public abstract class ZeroconfDevice<T> extends BaseDevice implements javax.a.e {
    private static final String className = ZeroconfDevice.class.getName();
    private static final Logger logger2 = Logger.getLogger(className);
    private static javax.a.a_2 jmdns = null;
    private static WifiManager.MulticastLock multicastLock;

    protected static javax.a.a_2 getJmdns() {
        return jmdns;
    }

    protected Context context;

    public ZeroconfDevice(String tag) {
        super(tag);
        logger2.setLevel(Level.SEVERE);
    }

    protected abstract org.b.a.d.d.c_2 buildDevice(String name, InetAddress address, int port, javax.a.d info);

    protected org.b.a.d.d.c_2 findDeviceByAddress(Inet4Address address, int port) {
        URL url = buildUrl(address, port);
        if (url == null) {
            return null;
        }
        org.b.a.d.d.c_2 result = getDevice(url.toString());
        return result;
    }

    @Override
    public void stop() {
        super.stop();
        if (jmdns != null) {
            logger2.info("Starting jmDNS shutdown.");
            try {
                jmdns.b();
                jmdns.close();
                jmdns = null;
            } catch (IOException e) {
                logError(e);
            }
            logger2.info("jmDNS shutdown completed.");
        }
        if (multicastLock != null) {
            logger2.info("Releasing Mutlicast Lock...");
            multicastLock.release();
            multicastLock = null;
        }
    }

    @Override
    public void attach(final DeviceHost host) {
        super.attach(host);
        if (jmdns == null) {
            context = host.getContext();
            logger2.info("Starting jmDNS.");
            try {
                final WifiManager wifi = (WifiManager) host.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                multicastLock = wifi.createMulticastLock("mydebuginfo");
                multicastLock.acquire();
                if (logger2.getLevel().intValue() <= Level.INFO.intValue()) {
                    Logger logger = Logger.getLogger(javax.a.a_2.class.getName());
                    ConsoleHandler console = new ConsoleHandler();
                    logger.addHandler(console);
                    logger.setLevel(Level.FINER);
                    console.setLevel(Level.FINER);
                }
                jmdns = javax.a.a_2.a();
                for (String t : getServiceTypes()) {
                    getJmdns().a(t, this);
                }
            } catch (Exception e) {
                logger2.severe(e.getMessage());
                logError(e);
            }
        }
    }

    @Override
    public void a(javax.a.c_2 event) {
        String host = event.c();
        logger2.info("AP Service Added " + host);
        if (!registerService(event.d())) {
            handler.sendMessageDelayed(Message.obtain(handler, -1, event.d()), 3000);
        }
    }

    protected boolean registerService(javax.a.d resolvedInfo) {
        boolean handled = false;
        if (resolvedInfo != null) {
            try {
                Inet4Address address = resolvedInfo.g();
                if (address != null) {
                    org.b.a.d.d.c_2 device = findDeviceByAddress(address, resolvedInfo.j());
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

    protected abstract javax.a.d getServiceInfo(String name);

    protected org.b.a.d.d.c_2 createDeviceFromInfo(javax.a.d resolvedInfo) {
        org.b.a.d.d.c_2 device = null;
        if (resolvedInfo != null) {
            try {
                InetAddress address;
                if (resolvedInfo.h().length > 0) {
                    address = resolvedInfo.h()[0];
                } else {
                    address = resolvedInfo.f();
                }
                if (address != null) {
                    device = buildDevice(resolvedInfo.c(), address, resolvedInfo.j(), resolvedInfo);
                }
            } catch (Exception e) {
                logError(e);
            }
        }
        return device;
    }

    @Override
    public void b(javax.a.c_2 event) {
        String host = event.c();
        logger2.info("AP Service Removed " + host);
        javax.a.d resolvedInfo = event.d();
        if (resolvedInfo != null) {
            org.b.a.d.d.c_2 device = findDeviceByAddress(resolvedInfo.g(), resolvedInfo.j());
            if (device != null) {
                getHost().removeDevice(this, device);
            }
        }
    }

    @Override
    public void c(javax.a.c_2 event) {
        String host = event.c();
        logger2.info("AP Service Resolved " + host);
        registerService(event.d());
    }

    @Override
    public void refresh() {
        try {
            super.refresh();
            if (jmdns == null)
                return;

            for (String t : getServiceTypes()) {
                javax.a.d[] services = jmdns.a(t);

                for (javax.a.d info : services) {
                    registerService(info);
                }
            }
        } catch (Exception e) {
            Analytics.logException(tag, e);
        }
    }

    protected String [] getServiceTypes() {return new String[] {};}

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            javax.a.d resolvedInfo = (javax.a.d) message.obj;
            org.b.a.d.d.c_2 device = findDeviceByAddress(resolvedInfo.g(), resolvedInfo.j());

            if ( device == null) {
                device = createDeviceFromInfo(resolvedInfo);
                if (device == null) {
                    javax.a.d info = getServiceInfo(resolvedInfo.c());
                    if (info != null) {
                        device = createDeviceFromInfo(info);
                    }
                }
            }
        }
    };

}
