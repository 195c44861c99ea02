/*
 * Drives a receiver app over HTTP, where every command is sent to baseUrl plus "PlayTo". The
 * constructor normalises the URL and posts a background check for the app, and verify repeats that
 * check with a prompt. setAVTransportURI packs the current item into a form-encoded query and
 * POSTs it as the body. Transport commands post "action=..." bodies and then call
 * AvTransportRenderer so that its local state follows. The checking and found flags are shared
 * between checkChannel and verify.
 */
package com.telleto.vivid.devices.dial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.telleto.vivid.CastUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.activities.PlaybackActivity;
import com.telleto.vivid.devices.AvTransportRenderer;
import com.telleto.vivid.devices.Renderer;
import com.telleto.vivid.playlist.MediaPlaylist;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public class DialRenderer extends AvTransportRenderer implements Renderer {

    /**
     * After the constructor this always ends with "/", so appPath can be appended directly.
     */
    String baseUrl;
    String appPath = "PlayTo";
    /**
     * Stops a second check from starting while one is running; it is cleared in onPostExecute.
     */
    boolean checking;
    /**
     * In the code shown this is only ever set to true, once the app URL answers.
     */
    boolean found = false;
    static final Logger LOG = Logger.getLogger(DialRenderer.class.getName());

    public DialRenderer(String appUrl, Context context) {
        super(context, true);
        baseUrl = appUrl;
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        LOG.setLevel(Level.SEVERE);
        try {
            // Deferred through app.post so the check starts after construction. Passing false
            // means no dialog is shown if the app is missing.
            app.post(new Runnable() {
                @Override
                public void run() {
                    checkChannel(false);
                }
            });
        } catch (Exception e) {
            LOG.severe(e.getMessage());
        }
    }


    /**
     * Writes data as the body, reads the whole response and discards it, then returns the
     * connection. A null path targets the app root. Any failure returns null.
     */
    protected HttpURLConnection sendRequest(String method, String path, String data) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) buildUrl(path, null).openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestMethod(method);
            // Waits 15 seconds for the connection and 10 seconds for each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "text/plain");
            // getOutputStream already opens the connection, so the later connect call has no
            // further effect.
            OutputStream out = conn.getOutputStream();
            // write the message we want to send
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            wr.write(data);
            wr.flush();
            wr.close();
            out.close();
            conn.connect();

            try {
                // The body is only drained. An error status makes getInputStream throw, which is
                // logged at info level, and getResponseCode still reads the status.
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append("\r\n");
                }
                rd.close();
            } catch (Exception ex) {
                LOG.info("Failed inside " + ex.getCause());
            }
            int responseCode = conn.getResponseCode();
            LOG.info("Dial conn.getResponseCode() " + responseCode);
        } catch (Exception e) {
            LOG.severe("Failed" + e.getMessage());
            return null;
        }
        return conn;
    }

    void checkChannel(final boolean prompt) {

        if (checking == false) {
            LOG.info("Checking for Dial Channel");
            checking = true;
            try {

                new AsyncTask<Void, Void, Void>() {


                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // A plain GET on the app URL. A readable reply marks the app as found.
                            // An HTTP error makes getInputStream throw, which leaves found
                            // unchanged.
                            HttpURLConnection rc = (HttpURLConnection) buildUrl(null, null).openConnection();
                            try {
                                if (rc.getInputStream() != null)
                                    found = true;
                            } finally {
                                rc.disconnect();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        try {
                            // Cleared on the UI thread after the background work, so the next
                            // checkChannel call can run.
                            checking = false;
                            LOG.info("App Status: " + (found ? "Found" : "Not Found"));
                            // The dialog appears only for a prompted check that did not find the
                            // app. Its OK button casts the context to PlaybackActivity to open
                            // device setup.
                            if (!found && prompt == true) {

                                android.app.AlertDialog dialog = CastUtils.createDialog(context, null, context.getString(R.string.message_firetv_app));
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        ((PlaybackActivity) context).openDeviceSetup(app.getSelectedDevice());
                                        dialog.cancel();
                                    }
                                });

                                dialog.show();

                            }
                        } catch (Exception e) {
                            LOG.info(e.getMessage());
                        }
                    }
                }.execute();
            } catch (Exception e) {
                LOG.info(e.getMessage());
            }

        }
    }

    @Override
    public boolean verify() {

        // Always returns true, because the check runs asynchronously and its result arrives later.
        if (!found)
            checkChannel(true);
        return true;
    }



    /**
     * Example: path "x" and query "q=1" give baseUrl + "PlayTo/x?q=1". A malformed URL returns
     * null, and sendRequest then fails and returns null.
     */
    public URL buildUrl(String path, String query) {
        URL url = null;
        try {
            String urlStr = baseUrl + appPath;
            if (path != null)
                urlStr += "/" + path;
            if (query != null)
                urlStr += '?' + query;
            url = new URL(urlStr);
            LOG.info("getUrl returns: " + url);
        } catch (MalformedURLException e) {
            LOG.severe("MalformedURL" + e.getMessage());
        }
        return url;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isSupported(String contentFormat) {
        return true;
    }

    /**
     * Posts "action=<name>" to the app root. The connection is not examined but closed, and failures
     * are only logged.
     */
    void sendAction(String path) {
        try {
            // For example, "Pause" sends the body "action=Pause" to the app root.
            HttpURLConnection conn = sendRequest("POST", null, "action=" + path);
            if (conn != null)
                conn.disconnect();
        } catch (Exception e) {
            LOG.severe("Send Action" + e.getMessage());
        }
    }

    @Override
    public boolean canSkip() {
        return true;
    }

    @Override
    public void rewind() {
        sendAction("Rewind");
    }

    @Override
    public void fastForward() {
        sendAction("Forward");
    }


    @Override
    public void startPlayback() {
        LOG.info("Play");
        // Play is posted only when no load is pending; the superclass call runs in both cases.
        if (!pendingLoad)
            sendAction("Play");
        super.startPlayback();
    }

    @Override
    public boolean isBuffering() {
        return true;
    }

    @Override
    public void pause(UnsignedIntegerFourBytes instanceId) {
        LOG.info("Pause");
        sendAction("Pause");
        super.pause(instanceId);
    }


    @Override
    public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) {
        // ModelUtil.fromTimeString turns the target into seconds, for example "00:01:30" into 90.
        sendCommand("seekTo", String.valueOf(ModelUtil.fromTimeString(target)));

        super.seek(instanceId, unit, target);
    }


    @Override
    public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String url, String metadata) {
        LOG.info("setAVTransportURI");
        try {
            super.setAVTransportURI(instanceId, url, metadata);
            // Nothing is sent when the superclass set no current item.
            if (currentItem == null) return;

            String thumbUrl = CastUtils.getThumbnailUrl(currentItem);
            String creator = currentItem.getCreator();
            String mimeType = "mp4";
            String streamType = "video";
            // Order of precedence: live gives image/jpg, a AudioItem item gives audio/mp3, a URL
            // containing "m3u" gives hls, and everything else stays video/mp4.
            if (live) {
                mimeType = "jpg";
                streamType = "image";
            } else if (org.jupnp.support.model.item.AudioItem.class.isAssignableFrom(currentItem.getClass())) {
                mimeType = "mp3";
                streamType = "audio";
            } else if (url.contains("m3u")) {
                mimeType = "hls";
            }
            // The receiver is told to report back to hostAddress every 3000 ms.
            Uri.Builder uriBuilder = new Uri.Builder()
                    .appendQueryParameter("url", url)
                    .appendQueryParameter("streamType", streamType)
                    .appendQueryParameter("title", currentItem.getTitle())
                    .appendQueryParameter("socketUrl", hostAddress)
                    .appendQueryParameter("updateInterval", Long.toString(3000));

            if (!CastUtils.isEmptyString(creator))
                uriBuilder.appendQueryParameter("artist", creator);
            if (!CastUtils.isEmptyString(thumbUrl))
                uriBuilder.appendQueryParameter("thumb", thumbUrl);

            // When volume is positive, its value is sent as durationLimit together with a
            // localized message.
            if (volume > 0) {
                uriBuilder.appendQueryParameter("durationLimit", Integer.toString(volume));
                uriBuilder.appendQueryParameter("durationMessage", context.getString(R.string.limit_duration));
            }

            String desc = CastUtils.getSubtitleUrl(currentItem);
            if (desc != null)
                uriBuilder.appendQueryParameter("subTitles", desc + "?format=vtt");

            String headers = CastUtils.getMetadataJson(currentItem);
            if (headers != null)
                uriBuilder.appendQueryParameter("headers", headers);

            // When a real URL exists, a type detected from it replaces the mime type chosen above.
            String realUrl = MediaPlaylist.getInstance().getRealUrl(url, null);
            if (!org.apache.commons.lang3.StringUtils.isBlank(realUrl)) {
                LOG.info("realUrl: " + realUrl);
                mimeType = CastUtils.detectMimeType(realUrl, CastUtils.getMetadata(currentItem)).toString();
                uriBuilder.appendQueryParameter("realUrl", realUrl);

            }

            uriBuilder.appendQueryParameter("streamFormat", mimeType);
            // The server is started before the POST goes out, so it is already running when the
            // receiver gets the request.
            startServer();

            // The encoded query, such as "url=...&streamType=video...", is posted as the body to
            // the app root.
            HttpURLConnection conn = sendRequest("POST", null, uriBuilder.build().getEncodedQuery());
            if (conn != null)
                conn.disconnect();

        } catch (Exception e) {
            // Any failure is only printed, and nothing is sent after it.
            e.printStackTrace();
        }
    }

    @Override
    public void stop(UnsignedIntegerFourBytes instanceId) {
        LOG.info("Stop");
        // The Stop action is posted first, then the superclass updates its own transport state.
        sendAction("Stop");
        super.stop(instanceId);
    }


}
