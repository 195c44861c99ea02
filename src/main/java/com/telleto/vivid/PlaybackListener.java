package com.telleto.vivid;

import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.Item;

/**
 * Hears what the selected device's transport does while casting.
 */
public interface PlaybackListener {
    boolean onTrackChanged(Item track);

    void onMessage(String message, int code);

    void onState(TransportState state);
}
