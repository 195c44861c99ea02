/*
 * Loads an image URL into an ImageView through Glide with fit-center scaling, full disk caching
 * and a cross-fade, after turning an optional placeholder resource id into a Drawable.
 */
package com.telleto.vivid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class GlideImageLoader implements ImageLoadRequest {

    Context context;

    public GlideImageLoader(Context c) {
        this.context = c;
    }

    @Override
    public ImageLoadRequest load(String url, ImageView view) {
        return load(url, view, -1);
    }

    public ImageLoadRequest load(String url, ImageView view, int placeholderDrawable) {
        // -1 means no placeholder; any other value is looked up as a drawable resource, so an id
        // that does not exist throws instead of loading without one.
        return load(url, view, placeholderDrawable == -1 ? null : context.getResources().getDrawable(placeholderDrawable));
    }

    @Override
    public ImageLoadRequest load(String url, ImageView view, Drawable placeholder) {
        com.bumptech.glide.Glide.with(context).load(url)
                .apply(com.bumptech.glide.request.RequestOptions.fitCenterTransform()
                        .placeholder(placeholder)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .into(view);
        return this;  // chaining
    }
}
