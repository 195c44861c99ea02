package com.telleto.vivid.views;

import android.app.Activity;

/**
 * Keeps a screen's tabs as a stack and shows the current one.
 */
public interface ViewManager {
    Activity getActivity();

    void pushView(ViewTab view);

    void popView();

    ViewTab getCurrentView();

    void setProgress(int progress);
}
