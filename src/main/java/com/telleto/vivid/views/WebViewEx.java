package com.telleto.vivid.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The browser tab's WebView, as the layout names it.
 */
public class WebViewEx extends WebView {
    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
