package com.telleto.vivid;

import android.app.Application;

import com.telleto.vivid.media.MediaEntry;

import java.util.HashSet;
import java.util.Set;

public class VividApp extends Application {
    private static VividApp instance;

    public static VividApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public MediaEntry findSite(String url) {
        return new MediaEntry(url, url);
    }

    public Set<String> getAdHosts() {
        return new HashSet<>();
    }

    public Object getFeature(String key) {
        return Boolean.FALSE;
    }

    public String getVideoScript() {
        return null;
    }

    public String getMainScript() {
        return null;
    }

    public String getCustomScript() {
        return null;
    }

    public String getUserAgent(String name) {
        return name;
    }

    public String getUserAgentOverride() {
        return null;
    }

    public boolean isProbingEnabled() {
        return true;
    }

    public boolean isStreamingEnabled() {
        return false;
    }

    public PlaybackHelper getPlaybackHelper() {
        return null;
    }

    public void post(Runnable runnable) {
        runnable.run();
    }

    public org.jupnp.model.meta.Device getSelectedDevice() {
        return null;
    }

    public int getVolume() {
        return 0;
    }
}
