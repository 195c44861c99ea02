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

import org.b.a.d.f_2;
import org.b.a.d.h.ag;
import org.b.a.g.e.aa;
import org.b.a.g.e.ab;
import org.b.a.g.e.m;
import org.b.a.g.e.w;
import org.b.a.g.e.x;
import org.b.a.g.e.y;
import org.b.a.g.e.z;

public abstract class AvTransportRenderer extends org.b.a.g.a.c_2 {
    protected VividApp app;
    protected String hostAddress;
    protected org.b.a.g.e.i mediaInfo;
    protected Context context;
    protected org.b.a.g.e.c.e currentItem;
    boolean pendingLoad;

    protected boolean live = false;

    public void setDuration(double duration) {
        this.duration = duration;

        String durationStr = CastUtils.formatDuration((long) duration * 1000);
        try {
            // getMediaInfo here declares no checked exception; this keeps the catch below legal
            if (false) {
                throw (org.b.a.g.a.b_2) null;
            }
            org.b.a.g.e.i info = getMediaInfo(getDefaultInstanceID());
            mediaInfo = new org.b.a.g.e.i(info.getCurrentURI(), info.getCurrentURIMetaData(), info.getNumberOfTracks(), durationStr, info.getPlayMedium());
        } catch (org.b.a.g.a.b_2 e) {
            e.printStackTrace();
        }
    }

    static final Logger logger = Logger.getLogger(AvTransportRenderer.class.getName());

    protected String currentUri = "";
    protected String currentMetadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:sec=\"http://www.sec.co.kr/\"></DIDL-Lite>";
    protected String previousUri;
    protected String previousMetadata;
    protected String nextUri;
    protected String nextMetadata;
    protected double speed;
    protected double duration;
    protected TimerTask positionTask;
    protected double position = 0L;
    protected aa transportState = aa.NO_MEDIA_PRESENT;

    protected x[] transportActions = new x[0];

    protected Timer timer = new Timer();
    static int nextPort = 9000;
    ServerSocket serverSocket;
    Socket clientSocket;
    protected int volume = 0;
    int serverPort = nextPort++;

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

    protected void setTransportState(aa newState) {
        if (newState != aa.CUSTOM)
            newState.setValue(null);

        if (transportState == newState)
            return;

        transportState = newState;
        if (transportState == aa.PLAYING) {
            if (canSeek())
                transportActions = new x[]{x.Pause, x.Stop, x.Seek};
            else
                transportActions = new x[]{x.Pause, x.Stop};
        } else if (transportState == aa.PAUSED_PLAYBACK) {
            transportActions = new x[]{x.Play, x.Stop};
        } else {
            transportActions = new x[]{};
        }

        if (newState == aa.STOPPED) {
            if (positionTask != null) {
                positionTask.cancel();
                positionTask = null;
            }
        }

        this.getLastChange().setEventedValue(this.getDefaultInstanceID(), new org.b.a.g.d.b_2[]{
                new org.b.a.g.a.b.b_2.x(transportState),
                new org.b.a.g.a.b.b_2.l(transportActions),
        });
        super.getLastChange().fire(super.getPropertyChangeSupport());

    }

    protected boolean isHlsUrl(String url) {
        return url.contains("hls") || url.contains("m3u8");
    }

    public boolean isSupported(String contentFormat) {
            return true;
    }

    public AvTransportRenderer(Context context) {
        this(context, false);
    }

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

    void handleCommand(String command) {
        if (command != null) {
            String[] parts = command.split(":");
            if (parts.length < 2)
                return;

            command = parts[0].toLowerCase();
            String param = parts[1].toLowerCase();

            if (command.equals("playstate")) {
                if (param.equals("loading"))
                    setTransportState(aa.TRANSITIONING);
                else if (param.equals("playing"))
                    setTransportState(aa.PLAYING);
                else if (param.equals("paused"))
                    setTransportState(aa.PAUSED_PLAYBACK);
                else if (param.equals("stopped")) {
                    if (transportState != aa.CUSTOM)
                        setTransportState(aa.STOPPED);
                } else if (param.equals("error")) {
                }
            } else if (command.equals("position")) {
                position = Double.parseDouble(param.trim());
            } else if (command.equals("duration")) {
                setDuration(Double.parseDouble(param));
            } else if (command.equals("error")) {
                aa newState = transportState;

                if (!isRecoverable()) {
                    newState = aa.CUSTOM;
                    newState.setValue(param);
                } else
                    newState = aa.PLAYING;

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

    public void startPlayback() {
        if (live || pendingLoad) {
            // live item or a freshly set URI: don't start yet
            pendingLoad = false;
            return;
        }
        setTransportState(aa.TRANSITIONING);
        if (positionTask == null) {
            positionTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        AvTransportRenderer.this.getMediaInfo(org.b.a.g.a.c_2.getDefaultInstanceID());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            timer.scheduleAtFixedRate(positionTask, 5000, 5000);
        }
    }

    @Override
    protected x[] getCurrentTransportActions(ag instanceId) {
        return transportActions;
    }

    @Override
    public org.b.a.g.e.h getDeviceCapabilities(ag ag) {
        return new org.b.a.g.e.h(
                new w[]{w.NETWORK});
    }

    @Override
    public org.b.a.g.e.i getMediaInfo(ag ag) {
        return mediaInfo;
    }

    @Override
    public m getPositionInfo(ag ag) {
        org.b.a.g.e.i info = getMediaInfo(ag);

        String positionStr = f_2.toTimeString((long)position);
        String durationStr = f_2.toTimeString((long)duration);

        if (info != null && duration == 0 && info.getMediaDuration() != null) {
            durationStr = info.getMediaDuration();
        }

        return new m(0, durationStr, currentMetadata, currentUri, positionStr, positionStr, Integer.MAX_VALUE, (int)position);
    }

    @Override
    public y getTransportInfo(ag ag) {
        y info = new y(transportState, ab.OK, Double.toString(this.speed));
        return info;
    }

    @Override
    public z getTransportSettings(ag ag) {
        z settings = new z();
        return settings;
    }

    public ag[] getInstanceIds() {
        return new ag[]{new ag(0)};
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
    public void next(ag ag) {
        previousUri = currentUri;
        previousMetadata = currentMetadata;
        setAVTransportURI(ag, nextUri, nextMetadata);

        nextMetadata = null;
        nextUri = null;
    }

    @Override
    public void pause(ag ag) {
        setTransportState(aa.PAUSED_PLAYBACK);
    }

    @Override
    public void play(ag ag, String s) {
        if (s == null || TextUtils.equals(s, "1")) {
            startPlayback();
        } else if (s.charAt(0) == '-') {
            rewind();
        } else {
            fastForward();
        }
    }

    @Override
    public void previous(ag ag) {
        nextUri = currentUri;
        nextMetadata = currentMetadata;
        setAVTransportURI(ag, previousUri, previousMetadata);
        previousMetadata = null;
        previousUri = null;
    }

    @Override
    public void record(ag ag) {

    }

    @Override
    public void seek(ag ag, String s, String s1) {

    }

    @Override
    public void setAVTransportURI(ag ag, String s, String s1) {
        logger.info("setAVTransportURI: " + s);
        position = 0;
        currentItem = null;
        currentUri = s;
        currentMetadata = s1;
        pendingLoad = true;

        if (!DeviceManagerImpl.getInstance().isMuted())
            volume = app.getVolume();
        else
            volume = 0;

        setTransportState(aa.TRANSITIONING);

        try {
            live = false;
            if (s1 != null && s1.length() > 0) {
                currentItem = (org.b.a.g.e.c.e) new CastUtils.DidlParser().parse(s1).getItems().get(0);
                live = currentItem instanceof org.b.a.g.e.c.d;
            }

            URI uri = new URI(s);

            this.getLastChange().setEventedValue(this.getDefaultInstanceID(), new org.b.a.g.d.b_2[]{
                    new org.b.a.g.a.b.b_2.a_2(uri),
                    new org.b.a.g.a.b.b_2.k(uri),
                    new org.b.a.g.a.b.b_2.j(s1),
                    new org.b.a.g.a.b.b_2.b_3(s1)
            });
            super.getLastChange().fire(propertyChangeSupport);

            String durationStr = currentItem.getFirstResource().getDuration();
            if (org.apache.a.a.c_2.c(durationStr)) {
                durationStr = "00:00:00";
            }
            duration = CastUtils.parseTimeString(durationStr) / 1000;
            mediaInfo = new org.b.a.g.e.i(currentUri, currentMetadata, new ag(s == null ? 0 : 1), durationStr, w.NETWORK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setNextAVTransportURI(ag ag, String s, String s1) {
        this.nextUri = s;
        this.nextMetadata = s1;
    }

    @Override
    public void setPlayMode(ag ag, String s) {

    }

    @Override
    public void setRecordQualityMode(ag ag, String s) {

    }

    @Override
    public void stop(ag ag) {
        live = false;
        setTransportState(aa.STOPPED);
    }

    private class CommandServerThread extends Thread {

        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket(serverPort);
            } catch (IOException ioe) {
                logger.severe("Starting Socket Failed");
                return;
            }

            while (!serverSocket.isClosed()) {
                BufferedReader input;
                try {
                    clientSocket = serverSocket.accept();

                    input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

                    String line = null;
                    while ((line = input.readLine()) != null) {
                        handleCommand(line);
                    }
                    return;
                } catch (Exception e) {
                    logger.warning(e.getMessage());
                }
            }
        }
    }
}
