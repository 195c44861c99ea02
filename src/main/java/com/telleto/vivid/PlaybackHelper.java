package com.telleto.vivid;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

/**
 * The hint shown with the send/queue toolbar when a page's media waits for the user: tap send to
 * play it on the TV.
 */
public class PlaybackHelper {
    final Activity activity;
    AlertDialog dialog;

    public PlaybackHelper(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        if (activity.isFinishing() || isShowing())
            return;
        if (dialog == null) {
            dialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.message_tap_send)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }
}
