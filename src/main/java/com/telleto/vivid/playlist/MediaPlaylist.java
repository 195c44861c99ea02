package com.telleto.vivid.playlist;

import android.net.Uri;

import com.telleto.Analytics;
import com.telleto.vivid.CastUtils;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The queue: the items the user sent or queued, as one UPnP playlist container.
 */
public class MediaPlaylist extends Container {
    private static MediaPlaylist instance;

    private MediaPlaylist() {
        super("queue", "0", "Queue", null, PlaylistContainer.CLASS, 0);
    }

    public static synchronized MediaPlaylist getInstance() {
        if (instance == null)
            instance = new MediaPlaylist();
        return instance;
    }

    public void add(String url, MimeType mime, String title, String thumb) {
        Item item = CastUtils.createMediaItemForType(url, title, thumb, mime);
        if (item != null)
            addItem(item);
    }

    /** An item from a media source: sourceId is its id there; its title is the URL's file name. */
    public void addItem(String url, MimeType mime, String sourceId, String format) {
        Item item = CastUtils.createMediaItemForType(url, Uri.parse(url).getLastPathSegment(), null, mime);
        if (item == null)
            return;
        if (sourceId != null)
            item.setId(sourceId);
        addItem(item);
    }

    /** Appends the items of a DIDL-Lite document. */
    public void addContainer(String didl) {
        try {
            for (Item item : new CastUtils.DidlParser().parse(didl).getItems())
                addItem(item);
        } catch (Exception e) {
            Analytics.logException("Queue", e);
        }
    }

    /** Where the media really lives when the URL redirects elsewhere, else null. */
    public String getRealUrl(String url, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet())
                    conn.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            if (code / 100 == 3 && location != null) {
                String real = new URL(new URL(url), location).toString();
                if (!real.equals(url))
                    return real;
            }
        } catch (Exception e) {
            Analytics.logException("Queue", e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }

    /** The URL to use for a thumbnail: its real URL when there is one, else the URL as given. */
    public String resolve(String url, Map<String, String> headers) {
        String real = getRealUrl(url, headers);
        return real != null ? real : url;
    }
}
