/*
 * Implements a UPnP AVTransport service for a renderer that is driven over a plain TCP line
 * protocol. Once startServer runs, the connected client sends playstate, position, duration and
 * error lines, and each one updates the transport state that UPnP control points read and receive
 * through LastChange events. Control actions such as SetAVTransportURI, Play, Pause, Next and
 * Previous update the current and queued URIs and the state. sendCommand writes "command:data"
 * lines back to the same client socket. setAVTransportURI has to run before Play, because it sets
 * pendingLoad and the first Play after it only clears that flag.
 */
package com.telleto.vivid.devices;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.telleto.vivid.CastUtils;
import com.telleto.vivid.VividApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;

public abstract class AvTransportRenderer extends org.jupnp.support.avtransport.AbstractAVTransportService {
    protected VividApp app;
    protected String hostAddress;
    protected org.jupnp.support.model.MediaInfo mediaInfo;
    protected Context context;
    protected org.jupnp.support.model.item.Item currentItem;
    /**
     * Set by setAVTransportURI and cleared by the next startPlayback, which then returns without
     * starting, so a newly set URI needs two Play calls before the polling task starts.
     */
    protected boolean pendingLoad;

    /**
     * True when the current item's metadata parses to an image item. While it is set,
     * startPlayback never starts, and only stop or a new URI clears it.
     */
    protected boolean live = false;

    /**
     * Stores the duration in seconds and rebuilds mediaInfo with the formatted duration, copying
     * every other field from the current mediaInfo. The cast applies before the multiplication, so
     * 12.7 becomes 12 and then 12000. It relies on mediaInfo already being built by
     * setAVTransportURI, because getMediaInfo returns null before that.
     */
    public void setDuration(double duration) {
        this.duration = duration;

        String durationStr = CastUtils.formatDuration((long) duration * 1000);
        try {
            // getMediaInfo here declares no checked exception; this keeps the catch below legal
            if (false) {
                throw (org.jupnp.support.avtransport.AVTransportException) null;
            }
            org.jupnp.support.model.MediaInfo info = getMediaInfo(getDefaultInstanceID());
            mediaInfo = new org.jupnp.support.model.MediaInfo(info.getCurrentURI(), info.getCurrentURIMetaData(), info.getNumberOfTracks(), durationStr, info.getPlayMedium());
        } catch (org.jupnp.support.avtransport.AVTransportException e) {
            e.printStackTrace();
        }
    }

    static final Logger logger = Logger.getLogger(AvTransportRenderer.class.getName());

    protected String currentUri = "";
    /**
     * Until a URI is set, getPositionInfo reports an empty URI and this empty DIDL-Lite document
     * as the track metadata.
     */
    protected String currentMetadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:sec=\"http://www.sec.co.kr/\"></DIDL-Lite>";
    /**
     * These fields form a one-slot history. next and previous swap the current pair with these,
     * and setNextAVTransportURI fills the next pair.
     */
    protected String previousUri;
    protected String previousMetadata;
    protected String nextUri;
    protected String nextMetadata;
    protected double speed;
    /**
     * Holds seconds. getPositionInfo formats it, and falls back to mediaInfo's string when it is
     * 0.
     */
    protected double duration;
    protected TimerTask positionTask;
    /**
     * The last position, in seconds, reported by a position line from the client;
     * setAVTransportURI resets it to 0.
     */
    protected double position = 0L;
    protected TransportState transportState = TransportState.NO_MEDIA_PRESENT;

    /**
     * Holds the actions advertised for the current state. setTransportState rebuilds it and
     * getCurrentTransportActions returns it as is.
     */
    protected TransportAction[] transportActions = new TransportAction[0];

    protected Timer timer = new Timer();
    static int nextPort = 9000;
    ServerSocket serverSocket;
    /**
     * The one connected client. The listener thread writes it and sendCommand reads it.
     */
    Socket clientSocket;
    protected int volume = 0;
    /**
     * Each instance takes the next value of the static counter at construction, so the first
     * renderer listens on 9000, the second on 9001, and so on. The counter is never reset.
     */
    int serverPort = nextPort++;

    /**
     * Writes one "command:data" line to the connected client, so ("volume", "50") sends volume:50.
     * With no client it does nothing. A PrintStream records write errors instead of throwing them,
     * so the catch only covers getOutputStream failing.
     */
    protected void sendCommand(String command, String data) {
        if (clientSocket != null) {
            logger.info("Sending command " + command);
            try {
                PrintStream printer = new PrintStream(clientSocket.getOutputStream());
                printer.println(command + ":" + data);
            } catch (IOException e) {
                e.printStackTrace();
                logger.severe(e.toString());
            }
        }
    }

    /**
     * Updates the state, rebuilds the advertised actions and fires one LastChange event carrying
     * both values. It returns early when the state is unchanged, so no event is sent. For example,
     * a second error while already in CUSTOM stores the new message on the CUSTOM constant but
     * fires nothing.
     */
    protected void setTransportState(TransportState newState) {
        // Only CUSTOM keeps its value string; every other state has its value cleared before it is
        // stored and evented.
        if (newState != TransportState.CUSTOM)
            newState.setValue(null);

        if (transportState == newState)
            return;

        transportState = newState;
        if (transportState == TransportState.PLAYING) {
            // canSeek decides whether Seek is offered while playing.
            if (canSeek())
                transportActions = new TransportAction[]{TransportAction.Pause, TransportAction.Stop, TransportAction.Seek};
            else
                transportActions = new TransportAction[]{TransportAction.Pause, TransportAction.Stop};
        } else if (transportState == TransportState.PAUSED_PLAYBACK) {
            transportActions = new TransportAction[]{TransportAction.Play, TransportAction.Stop};
        } else {
            // Stopped, transitioning, no media and CUSTOM offer no actions.
            transportActions = new TransportAction[]{};
        }

        // Stopping cancels the polling task and nulls it, so the next startPlayback schedules a
        // fresh one; a cancelled TimerTask cannot be scheduled again.
        if (newState == TransportState.STOPPED) {
            if (positionTask != null) {
                positionTask.cancel();
                positionTask = null;
            }
        }

        this.getLastChange().setEventedValue(this.getDefaultInstanceID(), new org.jupnp.support.lastchange.EventedValue[]{
                new org.jupnp.support.avtransport.lastchange.AVTransportVariable.TransportState(transportState),
                new org.jupnp.support.avtransport.lastchange.AVTransportVariable.CurrentTransportActions(transportActions),
        });
        super.getLastChange().fire(super.getPropertyChangeSupport());

    }

    protected boolean isHlsUrl(String url) {
        // This is a case-sensitive substring test on the whole URL. A path ending in .m3u8
        // matches, and so does any URL with "hls" anywhere in it, including the host.
        return url.contains("hls") || url.contains("m3u8");
    }

    public boolean isSupported(String contentFormat) {
            return true;
    }

    public AvTransportRenderer(Context context) {
        this(context, false);
    }

    /**
     * The field initializer assigns serverPort before this body runs, so hostAddress already
     * carries this instance's port, for example the local Wi-Fi address followed by :9000 for the
     * first renderer.
     */
    public AvTransportRenderer(Context context, boolean requiresServerAddress) {
        logger.setLevel(Level.SEVERE);
        app = (VividApp) context.getApplicationContext();
        this.context = context;
        if (requiresServerAddress) {
            WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);

            InetAddress addr = CastUtils.getLocalAddress(wifiMgr);
            hostAddress = addr.getHostAddress() + ":" + serverPort;
        }
    }

    /**
     * Parses one client line as name:value, lowercases both, and maps the result onto state. Only
     * the first two colon-separated parts are used, so "error:timeout:5" gives the error text
     * "timeout", and a line without a colon is ignored. A position or duration value that does not
     * parse as a double throws NumberFormatException to the caller.
     */
    void handleCommand(String command) {
        if (command != null) {
            String[] parts = command.split(":");
            if (parts.length < 2)
                return;

            command = parts[0].toLowerCase();
            String param = parts[1].toLowerCase();

            if (command.equals("playstate")) {
                if (param.equals("loading"))
                    setTransportState(TransportState.TRANSITIONING);
                else if (param.equals("playing"))
                    setTransportState(TransportState.PLAYING);
                else if (param.equals("paused"))
                    setTransportState(TransportState.PAUSED_PLAYBACK);
                else if (param.equals("stopped")) {
                    // A stop report does not replace the CUSTOM error state, so the error stays
                    // visible to control points.
                    if (transportState != TransportState.CUSTOM)
                        setTransportState(TransportState.STOPPED);
                } else if (param.equals("error")) {
                }
            } else if (command.equals("position")) {
                // The split leaves any space after the colon in the value, so "position: 42.5"
                // arrives as " 42.5" and trims to 42.5 seconds.
                position = Double.parseDouble(param.trim());
            } else if (command.equals("duration")) {
                setDuration(Double.parseDouble(param));
            } else if (command.equals("error")) {
                TransportState newState = transportState;

                // An unrecoverable error becomes CUSTOM with the error text as its value; a
                // recoverable one is reported as PLAYING.
                if (!isRecoverable()) {
                    newState = TransportState.CUSTOM;
                    newState.setValue(param);
                } else
                    newState = TransportState.PLAYING;

                setTransportState(newState);
            }
        }
    }

    public boolean canPause() {
        return false;
    }

    public boolean canSkip() {
        return false;
    }

    public void rewind() {

    }

    public void fastForward() {

    }

    /**
     * Moves to TRANSITIONING and starts the fixed-rate task. The PLAYING state itself only comes
     * from a playstate:playing line sent by the client.
     */
    public void startPlayback() {
        if (live || pendingLoad) {
            // live item or a freshly set URI: don't start yet
            pendingLoad = false;
            return;
        }
        setTransportState(TransportState.TRANSITIONING);
        if (positionTask == null) {
            positionTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        AvTransportRenderer.this.getMediaInfo(org.jupnp.support.avtransport.AbstractAVTransportService.getDefaultInstanceID());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            // The task first runs after 5 seconds, then every 5 seconds on the shared timer.
            // positionTask stays non-null until STOPPED cancels it, so repeated Play calls do not
            // stack tasks.
            timer.scheduleAtFixedRate(positionTask, 5000, 5000);
        }
    }

    @Override
    protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
        return transportActions;
    }

    @Override
    public org.jupnp.support.model.DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
        return new org.jupnp.support.model.DeviceCapabilities(
                new StorageMedium[]{StorageMedium.NETWORK});
    }

    @Override
    public org.jupnp.support.model.MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
        // Returns null until setAVTransportURI builds a mediaInfo.
        return mediaInfo;
    }

    @Override
    public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
        // position and duration are truncated to whole seconds before formatting, so 75.9 reports
        // 1 minute 15 seconds. When duration is 0 but mediaInfo carries a duration string, that
        // string is reported instead.
        org.jupnp.support.model.MediaInfo info = getMediaInfo(instanceId);

        String positionStr = ModelUtil.toTimeString((long)position);
        String durationStr = ModelUtil.toTimeString((long)duration);

        if (info != null && duration == 0 && info.getMediaDuration() != null) {
            durationStr = info.getMediaDuration();
        }

        // Reports track number 0. The same position string fills both relative and absolute time,
        // with Integer.MAX_VALUE as the relative count and the truncated position as the absolute
        // count.
        return new PositionInfo(0, durationStr, currentMetadata, currentUri, positionStr, positionStr, Integer.MAX_VALUE, (int)position);
    }

    @Override
    public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
        // The speed is reported through Double.toString, so the default of 0 appears as "0.0".
        TransportInfo info = new TransportInfo(transportState, TransportStatus.OK, Double.toString(this.speed));
        return info;
    }

    @Override
    public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
        TransportSettings settings = new TransportSettings();
        return settings;
    }

    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        // Only instance 0 exists, and the methods below do not use the instanceId they receive
        // beyond passing it on.
        return new UnsignedIntegerFourBytes[]{new UnsignedIntegerFourBytes(0)};
    }

    public boolean canSeek() {
        return true;
    }

    public boolean isBuffering() {
        return false;
    }

    public boolean isRecoverable() {
        return false;
    }

    /**
     * Closes any previous client and server socket, then starts a new listener that binds
     * serverPort again. Closing the old server socket makes its pending accept throw, so the old
     * listener sees its own socket closed and ends. Failures while closing are ignored.
     */
    protected void startServer() {
        if (clientSocket != null && !clientSocket.isClosed()) {
            try {
                clientSocket.close();
            } catch (Exception e) {
            }
        }

        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (Exception e) {
            }
        }
        logger.info("Starting Socket Server:" + hostAddress);
        Thread listener = new Thread(new CommandServerThread());
        listener.start();
    }

    @Override
    public void next(UnsignedIntegerFourBytes instanceId) {
        // Shifts the current pair into previous, loads the queued next pair, then clears it. A
        // second Next with nothing queued passes a null URL, the URI parse then fails, and no URI
        // event is sent.
        previousUri = currentUri;
        previousMetadata = currentMetadata;
        setAVTransportURI(instanceId, nextUri, nextMetadata);

        nextMetadata = null;
        nextUri = null;
    }

    @Override
    public void pause(UnsignedIntegerFourBytes instanceId) {
        setTransportState(TransportState.PAUSED_PLAYBACK);
    }

    @Override
    public void play(UnsignedIntegerFourBytes instanceId, String speed) {
        if (speed == null || TextUtils.equals(speed, "1")) {
            startPlayback();
        } else if (speed.charAt(0) == '-') {
            rewind();
        } else {
            fastForward();
        }
    }

    @Override
    public void previous(UnsignedIntegerFourBytes instanceId) {
        // Mirrors next: the current pair becomes the queued next pair, and the previous pair is
        // loaded and then cleared.
        nextUri = currentUri;
        nextMetadata = currentMetadata;
        setAVTransportURI(instanceId, previousUri, previousMetadata);
        previousMetadata = null;
        previousUri = null;
    }

    @Override
    public void record(UnsignedIntegerFourBytes instanceId) {

    }

    @Override
    public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) {

    }

    @Override
    public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String url, String metadata) {
        logger.info("setAVTransportURI: " + url);
        position = 0;
        currentItem = null;
        currentUri = url;
        currentMetadata = metadata;
        // This makes the next Play only clear the flag instead of starting.
        pendingLoad = true;

        // Volume copies the app's level, or is 0 while the device manager reports mute.
        if (!DeviceManagerImpl.getInstance().isMuted())
            volume = app.getVolume();
        else
            volume = 0;

        setTransportState(TransportState.TRANSITIONING);

        try {
            live = false;
            if (metadata != null && metadata.length() > 0) {
                // Only the first DIDL item is used. An image item marks the load as live, which
                // keeps startPlayback from starting.
                currentItem = new CastUtils.DidlParser().parse(metadata).getItems().get(0);
                live = currentItem instanceof org.jupnp.support.model.item.ImageItem;
            }

            URI uri = new URI(url);

            this.getLastChange().setEventedValue(this.getDefaultInstanceID(), new org.jupnp.support.lastchange.EventedValue[]{
                    new org.jupnp.support.avtransport.lastchange.AVTransportVariable.AVTransportURI(uri),
                    new org.jupnp.support.avtransport.lastchange.AVTransportVariable.CurrentTrackURI(uri),
                    new org.jupnp.support.avtransport.lastchange.AVTransportVariable.CurrentTrackMetaData(metadata),
                    new org.jupnp.support.avtransport.lastchange.AVTransportVariable.AVTransportURIMetaData(metadata)
            });
            super.getLastChange().fire(propertyChangeSupport);

            // Duration comes from the item's first resource. With no metadata or no duration it
            // defaults to "00:00:00", which makes duration 0.
            String durationStr = currentItem == null ? null : currentItem.getFirstResource().getDuration();
            if (org.apache.commons.lang3.StringUtils.isEmpty(durationStr)) {
                durationStr = "00:00:00";
            }
            duration = CastUtils.parseTimeString(durationStr) / 1000;
            // mediaInfo is rebuilt last, so getMediaInfo only returns the new values once
            // everything above has succeeded.
            mediaInfo = new org.jupnp.support.model.MediaInfo(currentUri, currentMetadata, new UnsignedIntegerFourBytes(url == null ? 0 : 1), durationStr, StorageMedium.NETWORK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String url, String metadata) {
        // Only queues the pair; next consumes it.
        this.nextUri = url;
        this.nextMetadata = metadata;
    }

    @Override
    public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) {

    }

    @Override
    public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) {

    }

    @Override
    public void stop(UnsignedIntegerFourBytes instanceId) {
        // Clearing live lets the next Play start, even after an image item.
        live = false;
        setTransportState(TransportState.STOPPED);
    }

    /**
     * Listener for the client connection: it binds serverPort, accepts one client at a time, and
     * feeds each received line to handleCommand on this thread.
     */
    private class CommandServerThread extends Thread {

        @Override
        public void run() {
            // Kept in a local, so a later startServer's socket is never taken for this thread's own.
            ServerSocket server;
            try {
                // A bind failure, for example the port already being in use, ends the thread with
                // no retry.
                server = serverSocket = new ServerSocket(serverPort);
            } catch (IOException ioe) {
                logger.severe("Starting Socket Failed");
                return;
            }

            while (!server.isClosed()) {
                BufferedReader input;
                try {
                    // The accepted socket is published in clientSocket, so sendCommand writes to
                    // this same client.
                    clientSocket = server.accept();

                    input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

                    String line = null;
                    while ((line = input.readLine()) != null) {
                        handleCommand(line);
                    }
                    // A client that closes its end normally ends the listener; only an exception
                    // leads back to accepting a new client.
                    return;
                } catch (Exception e) {
                    // Reached on a failed accept, a read error, or an exception from handleCommand
                    // such as an unparsable position. The loop then waits for a new client unless
                    // this socket has been closed.
                    logger.warning(e.getMessage());
                }
            }
        }
    }
}
