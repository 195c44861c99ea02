package com.telleto.vivid.playlist.local;

import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;

/**
 * An item on this phone, which carries its own mime type.
 */
public class LocalMediaItem extends Item {
    MimeType mimeType;

    public LocalMediaItem(MimeType mimeType) {
        this.mimeType = mimeType;
    }

    public MimeType getMimeType() {
        return mimeType;
    }
}
