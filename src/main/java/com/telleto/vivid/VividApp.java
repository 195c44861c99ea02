/*
 * Loads the site list, ad hosts and video script from assets once at startup, then answers the
 * browser's questions about sites, scripts, user agents and settings. onCreate publishes the
 * instance before anything else, so getInstance works for the rest of the process. Settings are
 * read fresh from the default SharedPreferences on each call.
 */
package com.telleto.vivid;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telleto.Analytics;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.media.MediaEntry;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The application: the site list, ad hosts and video script shipped in assets, and the settings
 * (SharedPreferences) the browser reads.
 */
public class VividApp extends Application {
    private static VividApp instance;
    final Map<String, MediaEntry> sites = new HashMap<>();
    final Set<String> adHosts = new HashSet<>();
    String videoScript;
    Handler mainHandler;
    PlaybackHelper playbackHelper;

    public static VividApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code that runs during the loading below can already reach the app.
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        CastUtils.iconSize = 32;
        ImageLoader.setCacheDir(getCacheDir());
        // One try covers all three assets, so a failure in sites.json leaves the ad hosts and the
        // video script unloaded as well.
        try {
            JSONArray list = new JSONArray(readAsset("sites.json"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject site = list.getJSONObject(i);
                // Keyed by host exactly as written in sites.json; free and requiresConfirmation
                // default to true, and the other flags default to false.
                sites.put(site.getString("host"), new MediaEntry(site.getString("url"), site.getString("title"),
                        site.optString("script", null), site.optString("userAgent", null), site.optBoolean("free", true),
                        site.optBoolean("requiresConfirmation", true), site.optBoolean("needsHls"),
                        site.optBoolean("needsStreaming"), site.optBoolean("allowsAllRequests")));
            }
            // One host per line; blank lines and lines starting with # are skipped.
            for (String line : readAsset("adhosts.txt").split("\n")) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#"))
                    adHosts.add(line);
            }
            videoScript = asScript(readAsset("video.js"));
        } catch (Exception e) {
            Analytics.logError("assets", e);
        }
    }

    String readAsset(String name) throws IOException {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    static String asScript(String js) {
        // Empty or missing script text gives null, so callers test for null only; any other text
        // becomes a javascript: URL.
        return js == null || js.isEmpty() ? null : "javascript:" + js;
    }

    SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /** The listed site for the URL's host or a parent domain of it, else a plain entry for the URL. */
    public MediaEntry findSite(String url) {
        // Example: for m.video.example.org it tries m.video.example.org, video.example.org,
        // example.org, then org; with no match it falls back to a plain entry whose URL and title
        // are both the URL.
        String host = url != null ? Uri.parse(url).getHost() : null;
        while (host != null) {
            MediaEntry site = sites.get(host.toLowerCase());
            if (site != null)
                return site;
            int dot = host.indexOf('.');
            host = dot < 0 ? null : host.substring(dot + 1);
        }
        return new MediaEntry(url, url);
    }

    public Set<String> getAdHosts() {
        return adHosts;
    }

    public Object getFeature(String key) {
        Object value = settings().getAll().get(key);
        // An unset adBlocking reads as false, so callers can unbox it; any other unset key gives
        // null.
        if (value == null && key.equals("adBlocking"))
            return Boolean.FALSE;
        return value;
    }

    public String getVideoScript() {
        return videoScript;
    }

    public String getMainScript() {
        return asScript(settings().getString("mainScript", null));
    }

    public String getCustomScript() {
        return asScript(settings().getString("customScript", null));
    }

    public String getUserAgent(String name) {
        String[] names = getResources().getStringArray(R.array.user_agent_names);
        // The names and values arrays are parallel. A name matches case-insensitively, and an
        // unknown name is returned unchanged as the agent string itself.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name))
                return getResources().getStringArray(R.array.user_agent_values)[i];
        }
        return name;
    }

    public String getUserAgentOverride() {
        return settings().getString("userAgent", null);
    }

    public boolean isProbingEnabled() {
        return settings().getBoolean("probing", true);
    }

    public boolean isStreamingEnabled() {
        return settings().getBoolean("streaming", false);
    }

    public PlaybackHelper getPlaybackHelper() {
        return playbackHelper;
    }

    public void setPlaybackHelper(PlaybackHelper helper) {
        playbackHelper = helper;
    }

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public org.jupnp.model.meta.Device getSelectedDevice() {
        DeviceManagerImpl manager = DeviceManagerImpl.getInstance();
        return manager != null ? manager.getDevice() : null;
    }

    public int getVolume() {
        return ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
