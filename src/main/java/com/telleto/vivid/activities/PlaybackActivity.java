/*
 * Builds the browser screen in code and keeps its tabs in a list whose last element is the visible
 * tab; the inner Tabs class is the ViewManager that tabs use to push, pop and report progress.
 * Back first walks the current tab's history, then closes tabs, and leaves the activity only when
 * one tab without history remains. The activity also starts the device manager, drives its resume,
 * suspend and stop from its own lifecycle, and registers its PlaybackHelper with the app.
 */
package com.telleto.vivid.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telleto.vivid.CastUtils;
import com.telleto.vivid.PlaybackHelper;
import com.telleto.vivid.R;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.views.BrowserView;
import com.telleto.vivid.views.SuggestionView;
import com.telleto.vivid.views.ViewManager;
import com.telleto.vivid.views.ViewTab;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The browser screen: the address bar with the device button, a progress bar, and the current tab
 * of a stack of tabs with its action view. The stack is its own ViewManager, as Activity's
 * setProgress(int) is final.
 */
public class PlaybackActivity extends AppCompatActivity {
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    static final int FORWARD = 1;
    /**
     * The tab stack: the last element is the current tab, and the first is never popped.
     */
    final List<ViewTab> tabs = new ArrayList<>();
    final ViewManager viewManager = new Tabs();
    VividApp app;
    DeviceManagerImpl deviceManager;
    PlaybackHelper playbackHelper;
    SuggestionView addressView;
    ImageButton deviceButton;
    ProgressBar progressBar;
    FrameLayout actionFrame;
    FrameLayout contentFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (VividApp) getApplication();
        // Started before the views are built, so the device button and the tabs find a manager.
        deviceManager = DeviceManagerImpl.start(this);
        playbackHelper = new PlaybackHelper(this);
        // Registered with the app so code outside this activity can show the send hint; onDestroy
        // takes it back.
        app.setPlaybackHelper(playbackHelper);

        addressView = new SuggestionView(this);
        addressView.getField().setHint(R.string.address_hint);
        // Any editor action, not only Go, opens the address.
        addressView.getField().setOnEditorActionListener((v, actionId, event) -> {
            openAddress();
            return true;
        });
        addressView.getSearchButton().setImageResource(R.drawable.appicon48);
        addressView.getSearchButton().setOnClickListener(v -> openAddress());
        BrowserView.setAddressView(addressView);

        deviceButton = new ImageButton(this);
        deviceButton.setImageResource(R.drawable.playto_tv);
        deviceButton.setContentDescription(getString(R.string.select_device));
        deviceButton.setOnClickListener(v ->
                deviceManager.getCastManager().showDevicePicker(this, this::updateDeviceButton));

        actionFrame = new FrameLayout(this);
        LinearLayout bar = new LinearLayout(this);
        // Width 0 with weight 1 lets the address field take the space that the action frame and
        // the device button leave.
        bar.addView(addressView, new LinearLayout.LayoutParams(0, WRAP, 1));
        bar.addView(actionFrame, new LinearLayout.LayoutParams(WRAP, WRAP));
        bar.addView(deviceButton, new LinearLayout.LayoutParams(WRAP, WRAP));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Percent scale that setProgress in Tabs feeds.
        progressBar.setMax(100);
        progressBar.setVisibility(View.INVISIBLE);
        contentFrame = new FrameLayout(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(MATCH, WRAP));
        root.addView(progressBar, new LinearLayout.LayoutParams(MATCH, WRAP));
        // Height 0 with weight 1: the tab content fills what remains below the bar and the
        // progress bar.
        root.addView(contentFrame, new LinearLayout.LayoutParams(MATCH, 0, 1));
        setContentView(root);

        // Pushed last, as pushView needs contentFrame and actionFrame to exist.
        viewManager.pushView(new BrowserView(this));
    }

    public ViewManager getViewManager() {
        return viewManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceManager.resume();
    }

    @Override
    protected void onPause() {
        // The device manager is suspended before the superclass pause runs.
        deviceManager.suspend();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        deviceManager.stop();
        playbackHelper.dismiss();
        // Cleared only while it is still this activity's helper, so a newer activity's helper
        // stays registered.
        if (app.getPlaybackHelper() == playbackHelper)
            app.setPlaybackHelper(null);
        // BrowserView holds the address view statically, so it is cleared here along with each
        // tab's manager.
        BrowserView.setAddressView(null);
        for (ViewTab tab : tabs)
            tab.setViewManager(null);
        super.onDestroy();
    }

    /** Opens the address bar's URL in the current tab. */
    void openAddress() {
        String text = addressView.getText().trim();
        if (text.isEmpty())
            return;
        // Precondition for the last step: the current tab is a BrowserView, or the cast throws.
        String url = CastUtils.normalizeUrl(text);
        addressView.getField().clearFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(addressView.getWindowToken(), 0);
        ((BrowserView) viewManager.getCurrentView()).setMediaSite(app.findSite(url), url);
    }

    void updateDeviceButton() {
        org.jupnp.model.meta.Device device = deviceManager.getDevice();
        // Only the content description changes; the icon stays the same for every device.
        deviceButton.setContentDescription(device != null ? CastUtils.getDeviceName(device)
                : getString(R.string.select_device));
    }

    @Override
    public void onBackPressed() {
        ViewTab tab = viewManager.getCurrentView();
        // History inside the tab comes first, then the top tab closes, and only a single tab with
        // no history leaves the activity.
        if (tab.canGoBack())
            tab.goBack();
        else if (tabs.size() > 1)
            viewManager.popView();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, FORWARD, Menu.NONE, R.string.forward);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(FORWARD).setEnabled(viewManager.getCurrentView().canGoForward());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports the item as handled only when the tab could go forward.
        if (item.getItemId() == FORWARD)
            return viewManager.getCurrentView().goForward();
        return super.onOptionsItemSelected(item);
    }

    class Tabs implements ViewManager {
        @Override
        public Activity getActivity() {
            return PlaybackActivity.this;
        }

        /** Shows the tab over the current one, which stays in place, hidden, until this one is popped. */
        @Override
        public void pushView(ViewTab view) {
            ViewTab current = getCurrentView();
            // Hidden, not removed, so the tab keeps its page and state under the new one.
            if (current != null)
                current.getContentView().setVisibility(View.GONE);
            tabs.add(view);
            view.setViewManager(Tabs.this);
            // A content view already in the frame is not added a second time, which would throw.
            if (view.getContentView().getParent() == null)
                contentFrame.addView(view.getContentView());
            showActionView(view);
        }

        /** Closes the current tab and shows the previous one; the first tab stays. */
        @Override
        public void popView() {
            // The first tab is never popped.
            if (tabs.size() < 2)
                return;
            ViewTab top = tabs.remove(tabs.size() - 1);
            contentFrame.removeView(top.getContentView());
            top.setViewManager(null);
            ViewTab current = getCurrentView();
            current.getContentView().setVisibility(View.VISIBLE);
            showActionView(current);
        }

        void showActionView(ViewTab tab) {
            actionFrame.removeAllViews();
            View action = tab.getActionView();
            if (action != null) {
                // A view can have only one parent, so the action view is detached from any other
                // before it is added here.
                if (action.getParent() != null)
                    ((ViewGroup) action.getParent()).removeView(action);
                actionFrame.addView(action);
            }
        }

        @Override
        public ViewTab getCurrentView() {
            return tabs.isEmpty() ? null : tabs.get(tabs.size() - 1);
        }

        @Override
        public void setProgress(int progress) {
            progressBar.setProgress(progress);
            // Visible only strictly between 0 and 100: 0 and 100 both hide it, and 50 shows it
            // half full.
            progressBar.setVisibility(progress > 0 && progress < 100 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void showAdRemoval() {
        // A purchase turns on ad blocking in the settings that getFeature reads; otherwise the
        // upgrade message shows.
        if (deviceManager.isPurchased())
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("adBlocking", true).apply();
        else
            CastUtils.showUpgradeMessage(this);
    }

    public boolean canRemoveAds() {
        // Relies on getFeature giving a Boolean for adBlocking; a value of another type stored
        // under that key makes this cast throw.
        return !(Boolean) app.getFeature("adBlocking");
    }

    public View getSnackbarView() {
        return contentFrame;
    }

    /** Opens the device's own page in a new tab. */
    public void openDeviceSetup(org.jupnp.model.meta.Device device) {
        URL url = device != null ? CastUtils.getDeviceBaseUrl(device) : null;
        // No device, or a device without a base URL, opens nothing.
        if (url == null)
            return;
        BrowserView tab = new BrowserView(this);
        tab.setMediaSite(app.findSite(url.toString()), url.toString());
        viewManager.pushView(tab);
    }
}
