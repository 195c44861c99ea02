package com.telleto.vivid.activities;

import android.app.Activity;
import android.view.View;

public class PlaybackActivity extends Activity {
    public void showAdRemoval() {
    }

    public boolean canRemoveAds() {
        return false;
    }

    public View getSnackbarView() {
        return null;
    }

    public void openDeviceSetup(org.jupnp.model.meta.Device device) {
    }
}
