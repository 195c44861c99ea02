/*
 * Tests DeviceManagerImpl against DialTv servers on loopback. A TV enters the jUPnP registry by
 * running RetrieveRemoteDescriptors on a RemoteDevice that points at the TV's root URL. The
 * manager then offers it as a renderer device whose AV transport is a DialRenderer. setUp starts
 * one TV and the manager, and tearDown stops both. The static helpers startManager, discover and
 * await are shared with PlayerTest. The tests cover naming, icons by manufacturer, selection and
 * removal, the picker's add-by-address dialog, and the prompt shown when the receiver app is
 * missing.
 */
package com.telleto.vivid.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.telleto.vivid.CastUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.activities.PlaybackActivity;
import com.telleto.vivid.devices.dial.DialRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.RetrieveRemoteDescriptors;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import tv.DialTv;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    DeviceManagerImpl manager;
    /**
     * The field initialiser gives each test instance a new TV, which setUp starts.
     */
    DialTv tv = new DialTv("Living Room", "Acme");

    /** Starts the manager with an activity as its context, the phone's Wi-Fi address being 127.0.0.1. */
    public static DeviceManagerImpl startManager() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Makes the phone's Wi-Fi address loopback, the same address every TV in these tests
        // listens on.
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        // The activity is only created, not set up; the manager keeps it as its context, which
        // pickerAddsDialTvByAddress reads back.
        return DeviceManagerImpl.start(Robolectric.buildActivity(PlaybackActivity.class).get());
    }

    /** Puts the TV in the registry as SSDP discovery does, and waits for its renderer device. */
    public static Device discover(DeviceManagerImpl manager, DialTv tv) throws Exception {
        URL root = new URL("http://127.0.0.1:" + tv.getPort() + "/");
        // The identity has a random UDN and a max age of 1800 s, and the two nulls leave its
        // remaining fields unset.
        RemoteDeviceIdentity identity = new RemoteDeviceIdentity(new UDN(UUID.randomUUID()), 1800, root, null, null);
        // run() fetches the description from the TV on this thread; the renderer device appears
        // later, hence the await.
        new RetrieveRemoteDescriptors(manager.getControlPoint(), new RemoteDevice(identity)).run();
        await(() -> find(manager, tv) != null);
        return find(manager, tv);
    }

    static Device find(DeviceManagerImpl manager, DialTv tv) {
        for (Device device : manager.getDevices()) {
            // Matches on the base URL's port, since each TV listens on its own free port of the
            // same loopback address.
            if (device.getDetails().getBaseURL().getPort() == tv.getPort())
                return device;
        }
        return null;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 s in all; the
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        tv.start();
        manager = startManager();
    }

    @After
    public void tearDown() {
        manager.stop();
        tv.stop();
    }

    @Test
    public void discoveredDialTvBecomesRendererDeviceUntilRemoved() throws Exception {
        assertTrue(manager.getDevices().isEmpty());
        Device device = discover(manager, tv);
        // The name is the friendly name with " 1" appended, as CastUtils.getDeviceName returns it.
        assertEquals("Living Room 1", CastUtils.getDeviceName(device));
        assertTrue(((LocalService) device.findService(DeviceManagerImpl.AV_TRANSPORT)).getManager().getImplementation() instanceof DialRenderer);
        assertEquals(R.drawable.dial, shadowOf(((IconDevice) device).getIcon()).getCreatedFromResId());
        manager.selectDevice(device);
        assertTrue(manager.isConnected());

        // Removing the only remote device from the registry must clear both the selection and the
        // device list.
        RemoteDevice remote = manager.getControlPoint().getRegistry().getRemoteDevices().iterator().next();
        manager.getControlPoint().getRegistry().removeDevice(remote);
        await(() -> manager.getDevice() == null);
        assertTrue(manager.getDevices().isEmpty());
        assertFalse(manager.isConnected());

        // A TV from a second manufacturer must get a different icon resource.
        DialTv amazon = new DialTv("Stick", "Amazon");
        amazon.start();
        try {
            assertEquals(R.drawable.amazon, shadowOf(((IconDevice) discover(manager, amazon)).getIcon()).getCreatedFromResId());
        } finally {
            amazon.stop();
        }
    }

    @Test
    public void pickerAddsDialTvByAddress() throws Exception {
        PlaybackActivity activity = (PlaybackActivity) manager.getContext();
        manager.getCastManager().showDevicePicker(activity, null);
        // Item 0 of the picker opens the add-by-address dialog, whose view is the EditText.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(add).getView();

        // An octet above 255 is rejected: the field shows the error and the dialog stays open.
        field.setText("127.0.0.300");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.error_invalid_ip), field.getError().toString());
        assertTrue(add.isShowing());

        // A valid host and port are accepted; the dialog closes and the TV is added as the only
        // device.
        field.setText("127.0.0.1:" + tv.getPort());
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(add.isShowing());
        await(() -> find(manager, tv) != null);
        assertEquals(1, manager.getDevices().size());
    }

    @Test
    public void manualAddTakesAnAddressThatCarriesAHostName() throws Exception {
        // An address that carries a host name must still be accepted by addManual, here through
        // the manager's first provider.
        InetAddress named = InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
        assertTrue(manager.providers.get(0).addManual("TV", (Inet4Address) named, tv.getPort()));
        await(() -> find(manager, tv) != null);
    }

    @Test
    public void selectingNotifiesListenersAndPromptsOnlyWhenReceiverAppIsMissing() throws Exception {
        // Makes any AsyncTask started by selection run at once on the calling thread, so the
        // looper idles below see its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<Device> selected = new ArrayList<>();
        manager.addDeviceListener(selected::add);
        Device present = discover(manager, tv);
        shadowOf(Looper.getMainLooper()).idle();
        // The TV answers GET /apps/PlayTo, so selection notifies the listener and shows no dialog.
        manager.selectDevice(present);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(present, selected.get(0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        DialTv missing = new DialTv("Bedroom", "Acme");
        // This TV answers 404 for the PlayTo app, so selecting it must show the install prompt.
        missing.setAppInstalled(false);
        missing.start();
        try {
            Device device = discover(manager, missing);
            shadowOf(Looper.getMainLooper()).idle();
            manager.selectDevice(device);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(prompt);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_firetv_app), shadowOf(prompt).getMessage().toString());
        } finally {
            missing.stop();
        }
    }
}
