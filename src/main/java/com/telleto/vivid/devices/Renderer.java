package com.telleto.vivid.devices;

/**
 * A renderer this app drives itself, behind a local device's AVTransport service.
 */
public interface Renderer {
    boolean verify();

    boolean isConnected();

    boolean isSupported(String contentFormat);
}
