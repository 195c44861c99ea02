/*
 * Declares what a browser tab gives its view manager: content and action views, search, and back
 * and forward navigation.
 */
package com.telleto.vivid.views;

import android.view.View;

/**
 * A tab of the browser screen.
 */
public interface ViewTab {
    View getContentView();

    View getActionView();

    SearchProvider getSearchProvider();

    boolean canGoBack();

    boolean canGoForward();

    boolean goBack();

    boolean goForward();

    void setViewManager(ViewManager viewManager);
}
