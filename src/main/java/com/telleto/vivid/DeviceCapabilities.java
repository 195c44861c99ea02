package com.telleto.vivid;

import android.os.Build;

public class DeviceCapabilities {
    /**
     * Whether this phone can run the app's media features (Android 5.0 and later).
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 21;
    }
}
