/*
 * Formats the app version with the phone's manufacturer, model and Android release as three lines
 * for support.
 */
package com.telleto.vivid.support;

import android.os.Build;

/**
 * What a support message reports of this phone.
 */
public class DiagnosticInfo {
    String appVersion;

    public DiagnosticInfo(String appVersion) {
        this.appVersion = appVersion;
    }

    @Override
    public String toString() {
        return "App: " + appVersion + "\n Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n Android: " + Build.VERSION.RELEASE;
    }
}
