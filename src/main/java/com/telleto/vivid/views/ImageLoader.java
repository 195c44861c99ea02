package com.telleto.vivid.views;

import com.telleto.vivid.GlideImageLoader;
import com.telleto.vivid.ImageLoadRequest;
import com.telleto.vivid.VividApp;

/**
 * The loader the views use for remote images: Glide's.
 */
public class ImageLoader {
    private static ImageLoadRequest instance;

    public static synchronized ImageLoadRequest getInstance() {
        if (instance == null)
            instance = new GlideImageLoader(VividApp.getInstance());
        return instance;
    }
}
