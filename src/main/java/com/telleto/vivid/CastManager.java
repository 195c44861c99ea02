/*
 * Casts media to the device selected in DeviceManagerImpl by sending AVTransport actions
 * (SetAVTransportURI, Play, Pause, Seek, Stop) through the jUPnP control point, and shows the
 * dialogs for choosing a device or adding one by address. The play methods build a DIDL-Lite item
 * from the URL and its details. send then runs the actions on the UPnP executor while the caller
 * waits up to 30 seconds. Before the first action, listen subscribes to the service's events, and
 * each LastChange event goes to onLastChange, which updates state, tells the listeners and carries
 * out the seek that send left in pendingSeek. Every action looks the service up again, so choosing
 * another device redirects the next one.
 */
package com.telleto.vivid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telleto.Analytics;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.devices.DeviceProvider;
import com.telleto.vivid.devices.Renderer;
import com.telleto.vivid.media.MediaEntry;
import com.telleto.vivid.playlist.MediaPlaylist;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.gena.LocalGENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Plays media on the selected device through its AVTransport service and the UPnP control point, so
 * a local renderer (DialRenderer) and a remote UPnP renderer are driven the same way. The device's
 * transport state reaches the listeners through a subscription to its LastChange events.
 */
public class CastManager {
    static final Logger LOG = Logger.getLogger(CastManager.class.getName());
    static final int SEND_TIMEOUT_SECONDS = 30;

    /**
     * Copy-on-write, so the event thread can iterate over the listeners while the UI thread adds
     * or removes them without a ConcurrentModificationException.
     */
    final List<PlaybackListener> listeners = new CopyOnWriteArrayList<>();
    String lastPlayedUrl;
    /**
     * Starts as the shared playlist until a caller sets another container.
     */
    Container currentContainer = MediaPlaylist.getInstance();
    int currentIndex;
    /**
     * The one live event subscription; it is read and replaced only inside the synchronized listen
     * and stopListening.
     */
    SubscriptionCallback subscription;
    /**
     * Written from the event thread in onLastChange and read by isCastActive on other threads,
     * hence volatile; it stays NO_MEDIA_PRESENT until the first event with a transport state
     * arrives.
     */
    volatile TransportState state = TransportState.NO_MEDIA_PRESENT;
    /** Seconds to seek to once the media sent last plays. */
    final AtomicInteger pendingSeek = new AtomicInteger();
    /**
     * Pause and play for this app's own renderer; only getDirectStream hands it out.
     */
    final Lifecycle directStream = new Lifecycle() {
        volatile boolean attached;

        @Override
        public void pause() {
            // attached stays true from pause until the next resume.
            attached = true;
            post(service -> new Pause(service) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                    LOG.warning(message);
                }
            });
        }

        @Override
        public void resume() {
            attached = false;
            post(service -> new Play(service) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                    LOG.warning(message);
                }
            });
        }

        @Override
        public boolean isAttached() {
            return attached;
        }
    };

    /**
     * Null when no manager exists, no device is selected, or the device has no AVTransport
     * service; callers treat null as nothing to cast to.
     */
    Service getService() {
        DeviceManagerImpl manager = DeviceManagerImpl.getInstance();
        Device device = manager == null ? null : manager.getDevice();
        return device == null ? null : device.findService(DeviceManagerImpl.AV_TRANSPORT);
    }

    /**
     * Subtitle, headers and duration are added only when given. The duration is in milliseconds
     * and the resource gets whole seconds, e.g. 125000 becomes 125, written as 00:02:05.
     */
    Item createItem(String url, MimeType mime, String title, String thumb, Map<String, String> headers, int duration,
                    String subtitle) {
        Item item = CastUtils.createMediaItemForType(url, title, thumb, mime);
        if (subtitle != null)
            CastUtils.addCaptionProperties(item, subtitle);
        if (headers != null)
            CastUtils.putMetadata(item, headers);
        if (duration > 0)
            item.getFirstResource().setDuration(ModelUtil.toTimeString(duration / 1000));
        return item;
    }

    /**
     * The duration is in milliseconds; the referrer goes to the device as the Referer header.
     * streaming has no use here: the device fetches the media from its URL.
     */
    public boolean playMedia(Context context, String url, MimeType mime, int position, String title, String thumb,
                             String referrer, boolean streaming, Map<String, String> headers, int duration, String subtitle) {
        if (getService() == null)
            return false;
        // Copies the map, so the Referer added below never reaches the caller's map.
        Map<String, String> requestHeaders = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
        // A Referer the caller already set wins over referrer.
        if (referrer != null && !requestHeaders.containsKey("Referer"))
            requestHeaders.put("Referer", referrer);
        Item item = createItem(url, mime, title, thumb, requestHeaders, duration, subtitle);
        return send(url, CastUtils.toDidlString(item), position);
    }

    /** sourceId, format and forceTranscode have no use here: nothing transcodes or proxies media. */
    public boolean playItem(Context context, String url, MimeType mime, int positionSeconds, String sourceId, String format,
                            String artworkUrl, boolean forceTranscode, Map<String, String> headers, int duration, String subtitleUrl) {
        if (getService() == null)
            return false;
        // The title is the URL's last path segment, e.g. a URL ending in /clips/movie.mp4 gives
        // movie.mp4.
        Item item = createItem(url, mime, Uri.parse(url).getLastPathSegment(), artworkUrl, headers, duration, subtitleUrl);
        return send(url, CastUtils.toDidlString(item), positionSeconds);
    }

    /** containerId carries the DIDL-Lite text of the item. */
    public boolean playContainer(Context context, String url, MimeType mime, int positionSeconds, String containerId) {
        return send(url, containerId, positionSeconds);
    }

    public void handleMedia(MediaEntry site, String url, String referrer, String title, String thumb, MimeType mime,
                            boolean send, Map<String, String> headers, String subtitle) {
        // Precondition: the manager's context is an Activity, or this cast throws.
        Activity activity = (Activity) DeviceManagerImpl.getInstance().getContext();
        // Casting needs both the send flag and a device with AVTransport; otherwise the item opens
        // in the on-phone player through CastUtils.createPlayIntent.
        if (send && getService() != null) {
            // Starts at position 0, and duration 0 leaves the item without a duration.
            playMedia(activity, url, mime, 0, title, thumb, referrer, site.needsStreaming(), headers, 0, subtitle);
        } else {
            Item item = createItem(url, mime, title, thumb, headers, 0, subtitle);
            activity.startActivity(CastUtils.createPlayIntent(activity, item));
        }
    }

    /**
     * SetAVTransportURI and Play in turn off the calling thread; answers whether the device took them.
     * When position > 0, Seek follows once the device reports PLAYING (a receiver app takes it only
     * once it has loaded the media).
     */
    boolean send(final String url, final String metadata, final int position) {
        final Service service = getService();
        if (service == null)
            return false;
        try {
            // Stored before the task runs, so the first PLAYING event can pick it up even if it
            // arrives before Play returns.
            pendingSeek.set(position);
            // The caller blocks on get; a timeout, an interruption or an exception inside the task
            // lands in the catch and gives false.
            return executor().submit(() -> {
                // Subscribes before SetAVTransportURI so the transport events for this media are
                // heard.
                listen(service);
                // call runs the action on this executor thread and answers true only when the
                // invocation has no failure; a failed URI stops here, before Play.
                if (!call(new SetAVTransportURI(service, url, metadata) {
                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                        LOG.warning(message);
                    }
                }))
                    return false;
                boolean played = call(new Play(service) {
                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                        LOG.warning(message);
                    }
                });
                // Cleared so that a later PLAYING event does not seek to this position.
                if (!played)
                    pendingSeek.set(0);
                return played;
            }).get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            Analytics.logException("Cast", e);
            return false;
        }
    }

    /** UPnP's own threads, for the calls that would block the caller. */
    ExecutorService executor() {
        return DeviceManagerImpl.getInstance().getControlPoint().getConfiguration().getSyncProtocolExecutorService();
    }

    ControlPoint getControlPoint() {
        return DeviceManagerImpl.getInstance().getControlPoint().getControlPoint();
    }

    /**
     * Runs the action synchronously on the current thread, which is why send and post call it from
     * the executor rather than from the UI thread.
     */
    boolean call(ActionCallback callback) {
        callback.setControlPoint(getControlPoint());
        callback.run();
        return callback.getActionInvocation().getFailure() == null;
    }

    /** Subscribes to the service's events, once per service. */
    synchronized void listen(Service service) {
        // Compared by identity: the same Service object keeps the current subscription, and any
        // other service ends it first.
        if (subscription != null && subscription.getService() == service)
            return;
        stopListening();
        subscription = new SubscriptionCallback(service) {
            @Override
            protected void failed(GENASubscription subscription, UpnpResponse response, Exception e, String message) {
                LOG.warning(message);
            }

            @Override
            protected void established(GENASubscription subscription) {
            }

            @Override
            protected void ended(GENASubscription subscription, CancelReason reason, UpnpResponse response) {
            }

            @Override
            protected void eventReceived(GENASubscription subscription) {
                // The AVTransport service sends its changes as one LastChange XML document; events
                // without it are ignored.
                Object value = subscription.getCurrentValues().get("LastChange");
                if (value != null)
                    onLastChange(((StateVariableValue) value).toString());
            }

            @Override
            protected void eventsMissed(GENASubscription subscription, int numberOfMissedEvents) {
            }
        };
        // run sends the subscribe request; the callbacks above then run on jUPnP's threads.
        subscription.setControlPoint(getControlPoint());
        subscription.run();
    }

    public synchronized void stopListening() {
        if (subscription != null) {
            // jUPnP's end() locks the callback, then the local subscription; an event locks them the
            // other way round. Ending the local subscription itself first keeps the event's order.
            GENASubscription local = subscription.getSubscription();
            if (local instanceof LocalGENASubscription) {
                getControlPoint().getRegistry().removeLocalSubscription((LocalGENASubscription) local);
                ((LocalGENASubscription) local).end(null);
            }
            subscription.end();
        }
        // Cleared even when nothing was subscribed, so the next listen always subscribes afresh.
        subscription = null;
    }

    void onLastChange(String xml) {
        try {
            // Only instance 0 is read below; values for other instances in the document are
            // ignored.
            LastChange lastChange = new LastChange(new AVTransportLastChangeParser(), xml);
            AVTransportVariable.CurrentTrackMetaData track = lastChange.getEventedValue(0, AVTransportVariable.CurrentTrackMetaData.class);
            // Only the first item of the metadata goes to the listeners; empty metadata skips the
            // track change.
            if (track != null && track.getValue() != null && !track.getValue().isEmpty()) {
                Item item = new CastUtils.DidlParser().parse(track.getValue()).getItems().get(0);
                for (PlaybackListener listener : listeners)
                    listener.onTrackChanged(item);
            }
            AVTransportVariable.TransportState transportState = lastChange.getEventedValue(0, AVTransportVariable.TransportState.class);
            if (transportState != null) {
                state = transportState.getValue();
                for (PlaybackListener listener : listeners)
                    listener.onState(state);
                // getAndSet(0) uses the seek once: with position 90 the first PLAYING event seeks
                // to 00:01:30, and later ones pass 0, which seek ignores.
                if (state == TransportState.PLAYING)
                    seek(pendingSeek.getAndSet(0));
                // A CUSTOM state carries what the receiver reported, such as an error.
                if (state == TransportState.CUSTOM) {
                    for (PlaybackListener listener : listeners)
                        listener.onMessage(state.getValue(), 0);
                }
            }
        } catch (Exception e) {
            // Malformed XML or metadata is logged and the rest of the event is dropped.
            Analytics.logException("Cast", e);
        }
    }

    public void showDevicePicker(final Activity activity, final Runnable onSelected) {
        final DeviceManagerImpl manager = DeviceManagerImpl.getInstance();
        // The list below holds the devices known at this moment; it does not update while the
        // dialog is open.
        manager.refresh();
        // Devices come first, then one manual-add entry per provider that supports it; the click
        // handler tells them apart by type.
        final List<Object> entries = new ArrayList<Object>(manager.getDevices());
        for (DeviceProvider provider : manager.getProviders()) {
            if (provider.isManualSupported())
                entries.add(provider);
        }
        // Layout resource 0 is never inflated, because getView builds every row itself without
        // reusing convertView.
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(activity, 0, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return createRow(activity, entries.get(position));
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.select_device)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Object entry = entries.get(which);
                        // A provider entry opens the manual dialog instead of selecting a device,
                        // and onSelected is not run.
                        if (entry instanceof DeviceProvider) {
                            showManualAdd(activity, (DeviceProvider) entry);
                            return;
                        }
                        manager.selectDevice((Device) entry);
                        if (onSelected != null)
                            onSelected.run();
                    }
                })
                .show();
    }

    View createRow(Activity activity, Object entry) {
        // 12dp in pixels; at density 2 that gives 24px padding and a 72px square icon.
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        ImageView icon = new ImageView(activity);
        row.addView(icon, new LinearLayout.LayoutParams(3 * padding, 3 * padding));
        TextView name = new TextView(activity);
        name.setPadding(padding, 0, 0, 0);
        row.addView(name);
        if (entry instanceof Device) {
            name.setText(CastUtils.getDeviceName((Device) entry));
            CastUtils.loadDeviceIcon(activity, (Device) entry, icon, "gmd-cast");
        } else {
            name.setText(activity.getString(R.string.manual_add, ((DeviceProvider) entry).getName()));
        }
        return row;
    }

    /** Asks for the address ("a.b.c.d", or "a.b.c.d:port" for another port than the provider's). */
    void showManualAdd(final Activity activity, final DeviceProvider provider) {
        final EditText field = new EditText(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(provider.getName())
                .setMessage(provider.getManualMessage())
                .setView(field)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // The listener is set after show, as the button exists only then; replacing the default
        // handler keeps the dialog open when the input is rejected.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] parts = field.getText().toString().trim().split(":", 2);
                // The port text must be 1 to 5 digits; any other port, or an address
                // Patterns.IP_ADDRESS rejects, shows the error and keeps the dialog open.
                if (!Patterns.IP_ADDRESS.matcher(parts[0]).matches() || (parts.length > 1 && !parts[1].matches("\\d{1,5}"))) {
                    field.setError(activity.getString(R.string.error_invalid_ip));
                    return;
                }
                try {
                    // Any failure here, including an address that is not IPv4, shows the same
                    // error and keeps the dialog open.
                    Inet4Address address = (Inet4Address) InetAddress.getByName(parts[0]);
                    // Without a port part, the provider's own port is used.
                    provider.addManual(provider.getName(), address, parts.length > 1 ? Integer.parseInt(parts[1]) : provider.getPort());
                    dialog.dismiss();
                } catch (Exception e) {
                    field.setError(activity.getString(R.string.error_invalid_ip));
                }
            }
        });
    }

    /** Sends the action made for the selected device's service off the calling thread, if one is selected. */
    void post(final Function<Service, ActionCallback> action) {
        // Looked up on the calling thread; with no device selected, the action is dropped
        // silently.
        final Service service = getService();
        // The caller gets no result; the action's own failure method logs any error.
        if (service != null)
            executor().execute(() -> call(action.apply(service)));
    }

    void seek(final int position) {
        // Zero or negative positions send nothing, which is how an empty pendingSeek is skipped.
        if (position > 0) {
            post(service -> new Seek(service, ModelUtil.toTimeString(position)) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                    LOG.warning(message);
                }
            });
        }
    }

    public void stopCast() {
        post(service -> new Stop(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                LOG.warning(message);
            }
        });
    }

    public boolean isCastActive() {
        // Read once, so all three comparisons see the same value while events keep updating it.
        TransportState current = state;
        // A device is needed as well, so a PLAYING state left over after the device went away
        // reads as inactive.
        return getService() != null && (current == TransportState.PLAYING || current == TransportState.PAUSED_PLAYBACK
                || current == TransportState.TRANSITIONING);
    }

    public boolean supportsHls() {
        Renderer renderer = getRenderer();
        // Without an own renderer (a remote device, or none), HLS is assumed to be supported.
        return renderer == null || renderer.isSupported("application/x-mpegURL");
    }

    /** The selected device's AVTransport implementation when it is a renderer of this app's own. */
    public Renderer getRenderer() {
        Service service = getService();
        // A LocalService is one this app hosts in its own registry; a remote device's service
        // gives no implementation here.
        if (service instanceof LocalService) {
            Object implementation = ((LocalService) service).getManager().getImplementation();
            if (implementation instanceof Renderer)
                return (Renderer) implementation;
        }
        return null;
    }

    /**
     * The playback on this app's own renderer, or null for another device. The browser holds it
     * (pause: the device pauses) and lets it go (resume: the device plays on).
     */
    public Lifecycle getDirectStream() {
        return getRenderer() != null ? directStream : null;
    }

    public void addListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    public String getLastPlayedUrl() {
        return lastPlayedUrl;
    }

    public void setLastPlayedUrl(String url) {
        lastPlayedUrl = url;
    }

    public Container getCurrentContainer() {
        return currentContainer;
    }

    public void setCurrentContainer(Container container) {
        currentContainer = container;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }
}
