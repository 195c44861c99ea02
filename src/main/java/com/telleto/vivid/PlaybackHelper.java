package com.telleto.vivid;

public class PlaybackHelper {
    public void show() {
    }

    public boolean isShowing() {
        return false;
    }

    public void dismiss() {
    }
}
