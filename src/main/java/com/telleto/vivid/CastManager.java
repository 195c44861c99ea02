package com.telleto.vivid;

import android.app.Activity;
import android.content.Context;

import com.telleto.vivid.devices.Renderer;
import com.telleto.vivid.media.MediaEntry;

import org.jupnp.support.model.container.Container;
import org.jupnp.util.MimeType;

import java.util.Map;

public class CastManager {
    String lastPlayedUrl;
    Container currentContainer;
    int currentIndex;

    public boolean playMedia(Context context, String url, MimeType mime, int position, String title, String thumb,
                             String referrer, boolean streaming, Map<String, String> headers, int duration, String subtitle) {
        return false;
    }

    public boolean playItem(Context context, String url, MimeType mime, int positionSeconds, String sourceId, String format,
                            String artworkUrl, boolean forceTranscode, Map<String, String> headers, int duration, String subtitleUrl) {
        return false;
    }

    public boolean playContainer(Context context, String url, MimeType mime, int positionSeconds, String containerId) {
        return false;
    }

    public void handleMedia(MediaEntry site, String url, String referrer, String title, String thumb, MimeType mime,
                            boolean send, Map<String, String> headers, String subtitle) {
    }

    public void showDevicePicker(Activity activity, Runnable onSelected) {
    }

    public void stopCast() {
    }

    public boolean isCastActive() {
        return false;
    }

    public boolean supportsHls() {
        return true;
    }

    public Renderer getRenderer() {
        return null;
    }

    public Lifecycle getDirectStream() {
        return null;
    }

    public void addListener(PlaybackListener listener) {
    }

    public void removeListener(PlaybackListener listener) {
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
