/*
 * Extends the jupnp Res description with a title, subtitle and a separate URI field; the full
 * constructor passes every value to Res and leaves these three null.
 */
package com.telleto.vivid;

import java.net.URI;

public class MediaResource extends org.jupnp.support.model.Res {
    protected String title;
    protected String subtitle;
    /**
     * Separate from the URI given to Res through the constructor; getUri reads only this field, so
     * it stays null until setUri is called.
     */
    protected URI uri;

    public MediaResource() {

    }

    public MediaResource(URI uri, org.jupnp.support.model.ProtocolInfo protocolInfo, Long size, String duration, Long bitrate, Long sampleFrequency, Long bitsPerSample, Long nrAudioChannels, Long colorDepth, String protection, String resolution, String value) {
        super(uri, protocolInfo, size, duration, bitrate, sampleFrequency, bitsPerSample, nrAudioChannels, colorDepth, protection, resolution, value);
    }

    public URI getUri() {
        return uri;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
