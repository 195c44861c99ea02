/*
 * A start and stop pair for components with a running lifetime.
 */
package com.telleto.vivid.devices;

public interface Lifecycle {

    void start();

    void stop();
}
