/*
 * Defines the loader contract: load a URL into an ImageView, optionally over a placeholder,
 * returning the loader for chaining.
 */
package com.telleto.vivid;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface ImageLoadRequest {
    public interface BitmapListener {
        void onBitmapLoaded(String url, Bitmap bitmap);
    }

    public ImageLoadRequest load(String url, ImageView view);

    public ImageLoadRequest load(String url, ImageView view, Drawable placeholder);
}
