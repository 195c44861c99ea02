package com.telleto.vivid.playlist;

import org.jupnp.support.model.container.Container;
import org.jupnp.util.MimeType;

import java.util.Map;

public class MediaPlaylist extends Container {
    private static MediaPlaylist instance;

    public static synchronized MediaPlaylist getInstance() {
        if (instance == null)
            instance = new MediaPlaylist();
        return instance;
    }

    public void add(String url, MimeType mime, String title, String thumb) {
    }

    public void addItem(String url, MimeType mime, String sourceId, String format) {
    }

    public void addContainer(String didl) {
    }

    public String getRealUrl(String url, Map<String, String> headers) {
        return null;
    }

    public String resolve(String url, Map<String, String> headers) {
        return url;
    }
}
