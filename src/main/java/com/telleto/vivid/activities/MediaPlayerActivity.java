package com.telleto.vivid.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.telleto.Analytics;
import com.telleto.vivid.CastUtils;
import com.telleto.vivid.views.VideoPlayerView;

/**
 * Hosts the full-screen VideoPlayerView and plays the media that CastUtils.createPlayIntent
 * describes: the URL as data, the mime type as the player's second argument, and the artwork
 * from thumbUrl or from the item in metadata (DIDL-Lite).
 */
public class MediaPlayerActivity extends Activity {
    VideoPlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerView = new VideoPlayerView(this);
        setContentView(playerView);

        Intent intent = getIntent();
        String artworkUrl = intent.getStringExtra("thumbUrl");
        String headers = null;
        String subtitleUrl = null;
        String metadata = intent.getStringExtra("metadata");
        if (metadata != null) {
            try {
                org.jupnp.support.model.item.Item item = new CastUtils.DidlParser().parse(metadata).getItems().get(0);
                artworkUrl = CastUtils.getThumbnailUrl(item);
                // Headers recorded for the item with CastUtils.putMetadata, if any
                headers = CastUtils.getMetadataJson(item);
                subtitleUrl = CastUtils.getSubtitleUrl(item);
            } catch (Exception e) {
                Analytics.logError("MediaPlayer", e);
            }
        }
        playerView.playMedia(intent.getDataString(), intent.getStringExtra("mimeType"), null, null, null,
                artworkUrl, false, true, false, false, headers, subtitleUrl);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        playerView.setOrientation(newConfig.orientation);
    }
}
