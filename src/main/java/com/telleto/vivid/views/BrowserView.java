/*
 * Hosts a WebView tab that browses media sites, injects page scripts and exposes itself to them as
 * window.playto, so page code can report videos, ads, thumbnails, titles and redirects back into
 * Java. Each GET the WebView makes is checked against the app's ad host set, where it is counted
 * and, with ad blocking on, answered empty; other requests are probed with OkHttp, and video, HLS
 * or audio content types feed the same play path the scripts use. play either hands media straight
 * to the cast manager or shows the toolbar with a pulsing send button and waits for the user.
 * onPageStarted resets the per-page counters and flags, and onProgressChanged and onPageFinished
 * inject the scripts again. setViewManager attaches or detaches the tab, and several callbacks act
 * only while attached is true.
 */
package com.telleto.vivid.views;

import okhttp3.Response;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telleto.Analytics;
import com.telleto.vivid.CastManager;
import com.telleto.vivid.CastUtils;
import com.telleto.vivid.Lifecycle;
import com.telleto.vivid.PlaybackHelper;
import com.telleto.vivid.PlaylistParser;
import com.telleto.vivid.PlaylistParserImpl;
import com.telleto.vivid.R;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.activities.PlaybackActivity;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.media.MediaEntry;
import com.telleto.vivid.playlist.MediaPlaylist;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Suppresses the lint warning raised by enabling JavaScript in the constructor. As a ViewTab its
 * content view is the view itself, while its action view is a separately inflated layout that is
 * never added here.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BrowserView extends FrameLayout implements ViewTab {

    /**
     * One logger is shared by every instance, and each constructor call sets it to SEVERE, so the
     * info and fine calls below produce nothing unless the level is changed later.
     */
    private static final Logger LOGGER = Logger.getLogger(BrowserView.class.getName());
    /**
     * Shared by every BrowserView and set through setAddressView; the writes into it are guarded
     * by attached, so only a tab with a view manager updates the address bar.
     */
    private static SuggestionView addressView;
    private static long delayMillis = 5000;
    private static Pattern VIDEO_PATTERN =
            Pattern.compile("([^\\s]+(\\.(?i)(js|html|css|png|jpeg|ico|jpg|gif|svg|woff|bmp|ttf)[^\\w]*)[^\\s]*)");
    /**
     * Loaded once from the app icon by the first constructor and shared by every instance;
     * getDefaultVideoPoster returns it.
     */
    private static Bitmap defaultPoster = null;
    /**
     * Message code for the handler: msg.obj carries the URL, and setMediaSite posts it with a 200
     * ms delay.
     */
    public static final int LOAD_URL = 101;
    /**
     * Captured from each new WebView before any per-site override, so setMediaSite can fall back
     * to the stock user agent when a site names none.
     */
    static String userAgent;
    VividApp app;
    MediaEntry currentSite;
    /**
     * Consumed by the two-argument play: it becomes that call's send flag and is cleared, so one
     * setAutoSend(true) covers only the next play call. While it is true, injectScripts also sets
     * window._playtoAutoPlay in the page.
     */
    boolean autoSend;
    DeviceManagerImpl deviceManager;
    PlaybackHelper playbackHelper;
    CastManager castManager;
    /**
     * Last count reported by setNumVideos: -2 means nothing found yet, -1 means a video was found,
     * and 0 or more means media was found.
     */
    int numVideos = 0;
    /**
     * Sum of ad-host requests intercepted on this page and counts reported by scripts through
     * setNumAds; onPageStarted resets it to 0.
     */
    int numAds = 0;
    long lastTime = 0;
    /**
     * Keeps onProgressChanged from injecting more than once per page; onPageStarted clears it.
     */
    boolean scriptsInserted = false;
    /**
     * False until updateSiteIcon shows a non-null icon for the current page, so only the first
     * usable icon of each page reaches the address bar.
     */
    boolean thumbLoaded = true;
    /**
     * When set, the delayed task posted by the next onPageFinished calls reload(), which loads the
     * page a second time with the site's user agent applied.
     */
    boolean reloadPending = false;
    /**
     * True between onPageStarted and onPageFinished; a finish with no start before it resets the
     * video flags.
     */
    boolean pageLoading;
    /**
     * Cookie, User-Agent and Referer of the current page, rebuilt by updateHeaders after each
     * injection; the short play overloads and sendAndPlay pass this map on.
     */
    Map<String, String> requestHeaders = new HashMap<>();
    /**
     * MIME type of the media last passed to play; it is reused when the same URL comes in again
     * and sent along by the send and queue buttons.
     */
    org.jupnp.util.MimeType mediaInfo;
    /**
     * Page that redirected to this view; when set, it is used in preference to the WebView URL as
     * the base for resolveUrl and as the referrer for casting.
     */
    String referrerUrl;
    /**
     * URL of the page at its last onPageFinished, with one trailing slash removed.
     */
    String currentUrl;
    String pageTitle;
    String thumbUrl;
    /**
     * videoFound keeps injectScripts from rerunning the video script, and mediaFound skips
     * injection entirely; both are cleared by setNumVideos(-2).
     */
    boolean videoFound = false;
    boolean mediaFound = false;
    /**
     * One OkHttp client per view, used only for the asynchronous probes in probeUrl.
     */
    okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient();
    private WebViewEx webView;
    private View actionView;
    View toolbar;
    TextView adsView;
    ImageButton streamButton;
    ImageButton sendButton;
    ImageButton queueButton;
    boolean attached;
    /**
     * Set on the ads text only when the activity reports that ads can be removed, so tapping the
     * ad count opens the ad removal screen.
     */
    View.OnClickListener addressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            ((PlaybackActivity) viewManager.getActivity()).showAdRemoval();
        }
    };
    private ViewManager viewManager;
    /**
     * sslHost remembers the last host that raised a certificate error and sslAccepted remembers
     * the user's answer for it. Further errors on the same host are answered without a dialog, and
     * an error from a different host replaces the remembered host and asks again.
     */
    private boolean sslAccepted;
    private String sslHost;

    /**
     * Bound to the thread that built the view, the UI thread, so work posted from JavaScript
     * interface calls, which arrive on a background thread, touches the WebView and fields on the
     * UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg)
        {
            // LOAD_URL loads the URL in msg.obj. Code 102 takes the "src" entry of the data bundle
            // and falls back to "url", and code 103 takes "url"; both go through setThumbUrl.
            switch (msg.what) {
                case LOAD_URL:
                    loadUrl((String) msg.obj);
                    break;

                case 102:
                    String url = msg.getData().getString("src");
                    if (url != null) {
                        setThumbUrl(url);
                    } else {
                        setThumbUrl(msg.getData().getString("url"));
                    }
                    break;

                case 103:
                    setThumbUrl(msg.getData().getString("url"));
            }
        }
    };

    /**
     * Inflates the layouts, wires the buttons, configures the WebView and installs both clients.
     * The browser layout and the toolbar are added before the findViewById lookups on this view,
     * because those lookups only reach children already in the tree; the action view is never
     * added, so its stream button is found on actionView itself.
     */
    @SuppressWarnings("deprecation")
    public BrowserView(Context context)
    {
        super(context);

        LOGGER.setLevel(Level.SEVERE);

        // Only the first instance decodes the icon; later ones reuse the static bitmap.
        if (defaultPoster == null) {
            defaultPoster = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.appicon)).getBitmap();
        }

        app = (VividApp) context.getApplicationContext();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.browser_view, this, false);

        addView(view);
        webView = (WebViewEx) view.findViewById(R.id.webView);
        // Makes this object's @JavascriptInterface methods callable from page scripts as
        // window.playto; on current platforms methods without the annotation are not reachable
        // from JavaScript.
        webView.addJavascriptInterface(this, "playto");
        // Inflated with attachToRoot false and kept apart for getActionView, so the host decides
        // where it appears.
        actionView = inflater.inflate(R.layout.browser_action_view, this, false);
        toolbar = inflater.inflate(R.layout.playto_toolbar_view, this, false);
        addView(toolbar);

        deviceManager = DeviceManagerImpl.getInstance();
        castManager = deviceManager.getCastManager();
        adsView = (TextView) findViewById(R.id.adsText);

        // The layout may not have a stream button, so it is null-checked. It is visible only if a
        // renderer existed when this view was built.
        streamButton = (ImageButton) actionView.findViewById(R.id.stream);
        if (streamButton != null) {
            streamButton.setVisibility(castManager.getRenderer() != null ? View.VISIBLE : View.GONE);
            streamButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // If a direct stream exists, it resumes when attached and otherwise pauses,
                    // and the WebView is laid out again after the pause.
                    Lifecycle directStream = getDirectStream();
                    if (directStream != null) {
                        if (directStream.isAttached()) {
                            directStream.resume();
                        } else {
                            directStream.pause();
                            webView.requestLayout();
                        }
                    }
                }
            });
        }

        sendButton = (ImageButton) findViewById(R.id.send);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The tag holds the URL that play stored when it asked for confirmation; it
                // becomes the last played URL that sendAndPlay and the playlist read.
                castManager.setLastPlayedUrl(null);
                castManager.setLastPlayedUrl((String) sendButton.getTag());
                sendButton.clearAnimation();
                sendAndPlay();
                if (playbackHelper != null) {
                    if (playbackHelper.isShowing()) {
                        playbackHelper.dismiss();
                    }
                }
            }
        });
        // Queues the same URL that play stored on the send button, by way of the cast manager's
        // last played URL.
        queueButton = (ImageButton) findViewById(R.id.queue);
        queueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                castManager.setLastPlayedUrl((String) queueButton.getTag());
                addToQueue();
            }
        });

        // The field now points at the view with id toolbar in this tree; injectScripts hides it
        // and play shows it when media needs confirmation.
        toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.INVISIBLE);

        // A private app directory for the WebView databases; the directory is created if it is
        // missing.
        String databasePath = app.getApplicationContext()
                                  .getDir("database", Context.MODE_PRIVATE)
                                  .getPath();

        WebSettings settings = webView.getSettings();

        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(context.getCacheDir().getAbsolutePath());
        settings.setBuiltInZoomControls(true);
        // Serves cached resources even when they are stale and goes to the network only on a cache
        // miss.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(databasePath);
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(context.getCacheDir().getAbsolutePath());
        settings.setGeolocationEnabled(false);
        settings.setEnableSmoothTransition(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // Lets injected scripts start media playback without a tap on the page.
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setSaveFormData(true);
        // With multiple windows on, window.open and target links reach onCreateWindow below
        // instead of loading in this WebView.
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);

        // Mixed-content compatibility mode and third-party cookies exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Blocks file URLs from reading other origins or other files through scripts.
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
        }
        // CookieManager is a process-wide singleton, so these settings affect every WebView in the
        // app, not just this one.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        cookieManager.setAcceptCookie(true);
        cookieManager.removeExpiredCookie();

        userAgent = settings.getUserAgentString();

        webView.setWebChromeClient(new WebChromeClient() {
            public Bitmap getDefaultVideoPoster()
            {
                return defaultPoster;
            }

            public View getVideoLoadingProgressView()
            {
                return super.getVideoLoadingProgressView();
            }

            // A page that calls window.close pops the top view of the view manager.
            public void onCloseWindow(WebView window)
            {
                LOGGER.info("onCloseWindow");
                getViewManager().popView();
            }

            // Returning true marks console messages as handled, so the WebView does not log them
            // itself.
            public boolean onConsoleMessage(ConsoleMessage cm)
            {
                super.onConsoleMessage(cm);
                return true;
            }

            // Popups are accepted only when the user triggered them. The new BrowserView's WebView
            // goes back through the transport, and sending resultMsg completes the handoff. The
            // new view gets the view manager but has no parent, so its first navigation in
            // shouldOverrideUrlLoading shows the popup-blocked snackbar, whose Allow action pushes
            // it. Returning false refuses the window.
            public boolean onCreateWindow(WebView view,
                                          boolean dialog, boolean userGesture, Message resultMsg)
            {
                LOGGER.info("onCreateWindow: " + userGesture);
                if (userGesture) {
                    BrowserView browser = new BrowserView(getContext());
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(browser.getWebView());
                    resultMsg.sendToTarget();
                    browser.setViewManager(getViewManager());
                    return true;
                }
                return false;
            }

            public void onExceededDatabaseQuota(String url,
                                                String databaseIdentifier,
                                                long quota,
                                                long estimatedDatabaseSize,
                                                long totalQuota,
                                                WebStorage.QuotaUpdater quotaUpdater)
            {
                super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize,
                                              totalQuota, quotaUpdater);
                // Raises the quota to 5 * 1024 * 1024 = 5,242,880 bytes for the database that
                // exceeded it.
                quotaUpdater.updateQuota(5 * 1024 * 1024);
            }

            // A view with no parent, such as a popup that has not been pushed yet, cancels the
            // alert silently instead of showing a dialog for a page the user cannot see; returning
            // true marks it as handled.
            public boolean onJsAlert(WebView view,
                                     String url, String message, JsResult result)
            {
                LOGGER.info("onJSAlert: " + message + " " + url);
                if (getParent() == null) {
                    result.cancel();
                    return true;
                }
                return super.onJsAlert(view, url, message, result);
            }

            // Confirms every leave-page prompt, so a page's beforeunload handler cannot hold up
            // navigation or going back.
            public boolean onJsBeforeUnload(WebView view,
                                            String url, String message, JsResult result)
            {
                result.confirm();
                return true;
            }

            // Follows the same no-parent rule as alerts and otherwise falls back to the base
            // handling.
            public boolean onJsConfirm(WebView view,
                                       String url, String message, JsResult result)
            {
                LOGGER.info("onJsConfirm: " + message + " " + url);
                if (getParent() == null) {
                    result.cancel();
                    return true;
                } else {
                    return super.onJsAlert(view, url, message, result);
                }
            }

            public boolean onJsPrompt(WebView view, String url,
                                      String message, String defaultValue, JsPromptResult result)
            {
                LOGGER.info("onJsPrompt: " + message + " " + url);
                if (getParent() == null) {
                    result.cancel();
                    return true;
                }
                return super.onJsAlert(view, url, message, result);
            }

            // The branches are exclusive. Below 50 the status reads "loading". The first report
            // above 50 injects the scripts. Only later reports reach the 100 branch, which sets
            // the title. For example, 30 gives loading, 60 injects, 80 gives loading and 100 sets
            // the title; if the first report after start is 100, that call injects and no title is
            // set from it.
            public void onProgressChanged(final WebView view, int progress)
            {
                super.onProgressChanged(view, progress);

                if (progress > 50 && !scriptsInserted) {
                    injectScripts(false);
                } else if (progress == 100) {
                    // With hidden titles turned on, the app name is used in place of the page
                    // title for both the stored title and the status.
                    String title = (String) (BrowserSettings.hidePageTitles()
                            ? getResources().getText(R.string.app_name) : view.getTitle());
                    setTitle(title);
                    setStatus(title);
                } else {
                    setStatus(getContext().getString(R.string.status_loading));
                }

                // Progress reaches the shared progress bar only while this tab is attached.
                if (viewManager != null && attached) {
                    viewManager.setProgress(progress);
                }
            }

            public void onReceivedIcon(WebView view, Bitmap icon)
            {
                super.onReceivedIcon(view, icon);
                updateSiteIcon(view.getUrl(), icon);
            }

            // The URL is mirrored into the shared address bar only when the user is not editing
            // it, so typed text is not overwritten.
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);
                setTitle(title);
                setStatus(title);

                if (addressView != null && !addressView.hasFocus()
                        && attached) {
                    addressView.setText(view.getUrl());
                }
            }

            public void onReceivedTouchIconUrl(WebView view, String url,
                                               boolean precomposed)
            {
                super.onReceivedTouchIconUrl(view, url, precomposed);

                if (addressView != null && attached) {
                    if (!thumbLoaded) {
                    }
                }
            }

            public void onShowCustomView(View view,
                                         CustomViewCallback callback)
            {
                super.onShowCustomView(view, callback);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // A finish with no start before it, for example an in-page navigation, resets the
            // video flags. Going from another URL to one containing the host string checked here
            // marks a reload, so the page loads again 500 ms later with the site's user agent. The
            // scripts are then injected again by force.
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                LOGGER.info("onPageFinished:" + url);

                if (!pageLoading) {
                    setNumVideos(-2);
                }
                pageLoading = false;
                try {
                    if (webView.getUrl() != null &&
                            webView.getUrl().contains("youtube.com") &&
                            (currentUrl == null || !currentUrl.contains("youtube.com"))) {
                        reloadPending = true;
                    }
                    currentUrl = webView.getUrl();
                    if (currentUrl != null && currentUrl.endsWith("/")) {
                        currentUrl = currentUrl.substring(0, currentUrl.length() - 1);
                    }

                    injectScripts(true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (reloadPending) {
                                LOGGER.info("onPageFinished + currentUrl:" + currentUrl);
                                // The site is looked up again from the trimmed URL so that
                                // reload() applies that site's user agent.
                                currentSite = app.findSite(currentUrl);
                                reloadPending = false;
                                reload();
                            }
                        }
                    }, 500);

                    // The ad count is shown once the page has finished, after all intercepted
                    // requests have been counted.
                    updateAdsText();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // An about:blank load in a parented view is treated as backing out past the first page
            // and pops the view. A start on a known ad host also pops the view and skips the rest,
            // so no state is reset for it. Every other start resets the per-page counters and
            // flags, then injects the scripts early; this runs because mediaFound has just been
            // cleared.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon)
            {
                LOGGER.info("onPageStarted:" + url);
                if (viewManager != null && url.equals("about:blank") && getParent() != null) {
                    LOGGER.info("***** goBack was called****** url is " + url);
                    viewManager.popView();
                    super.onPageStarted(view, url, icon);
                    return;
                } else {
                    try {
                        Uri uri = Uri.parse(url);
                        if (app.getAdHosts().contains(uri.getHost())) {
                            if (viewManager != null && getParent() != null) {
                                viewManager.popView();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.severe(e.getMessage());
                    }
                    // Each navigation looks up the site entry again; the result may be null for
                    // sites the app does not know.
                    currentSite = app.findSite(url);
                    super.onPageStarted(view, url, icon);
                    updateSiteIcon(url, icon);

                    thumbLoaded = false;
                    numAds = 0;
                    setNumVideos(-2);
                    adsView.setVisibility(View.GONE);
                    pageLoading = true;
                    scriptsInserted = false;
                    injectScripts(false);

                    if (viewManager != null) {
                        viewManager.setProgress(1);
                    }
                }
            }

            // The first error from a host shows a dialog, and its buttons settle the request and
            // record the answer. Until the user answers, further errors from that host use the
            // previous value of sslAccepted, which starts false, so they are cancelled.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                                           SslError error)
            {
                String host = Uri.parse(error.getUrl()).getHost();
                if (sslHost != null && sslHost.equals(host)) {
                    if (sslAccepted) {
                        handler.proceed();
                    } else {
                        handler.cancel();
                    }
                } else {
                    sslHost = host;

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setMessage(getContext().getString(R.string.notification_error_ssl_cert_invalid));
                    builder.setPositiveButton(R.string.c_continue,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                handler.proceed();
                                dialog.cancel();
                                dialog.dismiss();
                                sslAccepted = true;
                            }
                        });
                    builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                handler.cancel();
                                dialog.cancel();
                                dialog.dismiss();
                                sslAccepted = false;
                            }
                        });
                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                    // Button colours are set after show() because AlertDialog creates its buttons
                    // during show, and getButton returns null before then.
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                        android.support.v4.content.ContextCompat.getColor(context, R.color.md_red_500));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                        android.support.v4.content.ContextCompat.getColor(context, R.color.md_green_500));
                }
            }

            // Only GET requests are examined. Sites that allow all requests skip ad filtering but
            // are still probed. This callback runs on a WebView background thread, so numAds and
            // probeUrl run off the UI thread.
            @TargetApi(21)
            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request)
            {
                String method = request.getMethod();
                if (!method.equalsIgnoreCase("get")) {
                    return null;
                }

                Uri uri = request.getUrl();
                String url = uri.toString();

                if (currentSite != null && currentSite.allowsAllRequests()) {
                    probeUrl(url, request.getRequestHeaders());
                    return super.shouldInterceptRequest(view, request);
                }

                // requests to known ad hosts are counted and, with ad blocking on, answered empty
                if (app.getAdHosts().contains(uri.getHost())) {
                    numAds++;
                    if ((Boolean) app.getFeature("adBlocking")) {
                        return new WebResourceResponse("text/plain", "UTF-8", null);
                    }
                } else {
                    probeUrl(url, request.getRequestHeaders());
                }

                return super.shouldInterceptRequest(view, request);
            }

            // On API 21 and later, the request-based overload above runs first, and its super call
            // reaches this method, so the version check keeps each request from being counted and
            // probed twice.
            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url)
            {
                if (Build.VERSION.SDK_INT < 21) {
                    String domain = Uri.parse(url).getHost();

                    if (app.getAdHosts().contains(domain)) {
                        numAds++;
                        if ((Boolean) app.getFeature("adBlocking")) {
                            return new WebResourceResponse("text/plain", "UTF-8", null);
                        }
                    }

                    probeUrl(url, null);
                }

                return super.shouldInterceptRequest(view, url);
            }

            // The URL is lowercased only for these checks; returning false lets the WebView load
            // the original URL. Returning true cancels the navigation. A three-label host is
            // checked a second time with its last two labels, so "ads.example.com" is also tested
            // as "example.com".
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                try {
                    url = url.toLowerCase();
                    LOGGER.info("shouldOverrideUrlLoading:" + url);

                    if (url.equals("about:blank")) {
                        return true;
                    }

                    if (currentSite != null && currentSite.allowsAllRequests()) {
                        return false;
                    }

                    String domain = Uri.parse(url).getHost();
                    if (domain == null) {
                        return false;
                    }
                    if (app.getAdHosts().contains(domain)) {
                        return true;
                    } else {
                        String[] parts = domain.split("\\.");
                        if (parts.length == 3) {
                            domain = parts[1] + "." + parts[2];
                            if (app.getAdHosts().contains(domain)) {
                                return true;
                            }
                        }
                    }

                    // App-store links are always kept out of the WebView; they are opened with an
                    // external intent only when they contain the marker string checked here.
                    if (url.startsWith("market://") || url.startsWith("itms-apps://") || url.contains("play.google.com/store/apps")) {
                        if (url.contains("exampledev")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            getContext().startActivity(intent);
                        }
                        return true;
                    }
                } catch (Exception e) {
                    LOGGER.severe(e.getMessage());
                }

                // A view that has a manager but no parent is a popup that was never pushed.
                // Navigation goes on inside it, and a 10-second snackbar lets the user bring it on
                // screen; the UI work goes through runOnUiThread because this callback may not be
                // on the UI thread.
                if (viewManager != null && getParent() == null) {
                    LOGGER.info("Pushing BrowserView created as a window");
                    viewManager.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            Snackbar bar = Snackbar.make(((PlaybackActivity) viewManager.getActivity()).getSnackbarView(),
                                R.string.popup_blocked, Snackbar.LENGTH_LONG);
                            bar.setDuration(10 * 1000);
                            bar.setAction(R.string.allow, new OnClickListener() {
                                @Override
                                public void onClick(View v)
                                {
                                    viewManager.pushView(BrowserView.this);
                                }
                            });
                            bar.show();
                        }
                    });
                }
                return false;
            }
        });

        playbackHelper = app.getPlaybackHelper();
    }

    /**
     * Runs only until a page's first icon is set, only while attached, and only when the icon's
     * URL has the same host domain as the page shown. Icons that are not 48 px wide are scaled to
     * 48 by 48. A null icon clears the button image but leaves thumbLoaded false, so a later icon
     * can still land. Failures are logged to analytics under "visits".
     */
    private void updateSiteIcon(String url, Bitmap icon)
    {
        try {
            if (!thumbLoaded && addressView != null && attached) {
                if (CastUtils.getHostDomain(url).equalsIgnoreCase(CastUtils.getHostDomain(webView.getUrl()))) {
                    if (icon != null && icon.getWidth() != 48) {
                        icon = CastUtils.scaleBitmap(icon, 48, 48);
                    }
                    addressView.getSearchButton().setImageBitmap(icon);
                    if (icon != null) {
                        thumbLoaded = true;
                    }
                }
            }
        } catch (Exception e) {
            Analytics.logException("visits", e);
        }
    }

    public static void setAddressView(SuggestionView view)
    {
        addressView = view;
    }

    /**
     * Resolves the URL, then follows playlists. forceHLS forces one parse whatever the extension,
     * and .pls or .m3u URLs (but not .m3u8) keep being parsed. Example: "list.pls" with entries
     * [a.mp3, b.mp3] and track 1 becomes "b.mp3", and the loop stops there. If the list has track
     * or fewer entries, or parsing throws, the last URL reached is returned.
     */
    String expandPlaylist(String url, boolean forceHLS, final int track)
    {
        url = resolveUrl(url);

        try {

            while (forceHLS || url.contains(".pls") || (url.contains(".m3u") && !url.contains(".m3u8"))) {
                forceHLS = false;
                PlaylistParser parser = new PlaylistParserImpl();
                parser.parse(url);
                List<String> list = parser.getUrls();
                if (list.size() <= track) {
                    return url;
                }
                url = list.get(track);
            }
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Does nothing while the WebView has no URL, so the previous headers stay in place. Otherwise
     * the map is rebuilt with the page's current cookies, its user agent and the page as referrer.
     */
    void updateHeaders()
    {
        String url = webView.getUrl();
        if (url != null) {
            requestHeaders.clear();
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                requestHeaders.put("Cookie", cookies);
            }
            requestHeaders.put("User-Agent", webView.getSettings().getUserAgentString());
            requestHeaders.put("Referer", url);
        }
    }

    void setStatus(String title) {
    }

    /**
     * Only audio requests are gated: when the site is not free and nothing has been purchased, it
     * shows the upgrade message and refuses. Any exception while checking lets the action go
     * ahead.
     */
    boolean ensureNetwork(boolean audioOnly)
    {
        try {
            if (audioOnly) {
                if (!currentSite.isFree() && !deviceManager.isPurchased()) {
                    CastUtils.showUpgradeMessage(getContext());
                    return false;
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Appends the last played URL with the current MIME type, title and thumbnail to the shared
     * playlist. If the cast manager is playing from another container, it switches to the playlist
     * and sets the index to size minus 2; with 3 items after the add, the index becomes 1.
     */
    public void addToQueue()
    {
        if (ensureNetwork(true)) {
            Toast.makeText(getContext(), "Added to Queue", Toast.LENGTH_SHORT).show();
            MediaPlaylist playlist = MediaPlaylist.getInstance();
            playlist.add(castManager.getLastPlayedUrl(), mediaInfo, pageTitle, thumbUrl);
            if (castManager.getCurrentContainer() != playlist) {
                castManager.setCurrentContainer(playlist);
                castManager.setCurrentIndex(playlist.getItems().size() - 2);
            }
        }
    }

    String resolveUrl(String url)
    {
        try {
            url = url.trim();
            if (!url.startsWith("/") && url.contains(":")) {
                return url;
            }
            String referrer = referrerUrl == null ? webView.getUrl() : referrerUrl;
            if (referrer == null) {
                return url;
            }

            return URI.create(referrer).resolve(url).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Picks one of three format strings depending on whether ad blocking is on and whether the
     * activity can remove ads, and fills numAds into it. It can be called from a JavaScript
     * interface thread, so the view update goes through runOnUiThread, and the count is checked
     * again there.
     */
    void updateAdsText()
    {
        if (numAds == 0) {
            return;
        }

        if (viewManager == null) {
            return;
        }

        String text = "";
        if ((Boolean) app.getFeature("adBlocking")) {
            text = text + getContext().getText(R.string.num_ads);
            text = String.format(text, numAds);
        } else {
            if (((PlaybackActivity) viewManager.getActivity()).canRemoveAds()) {
                text = text + getContext().getText(R.string.num_ads_can_be_removed);
                text = String.format(text, numAds);
            } else {
                text = text + getContext().getText(R.string.num_ads_enable);
                text = String.format(text, numAds);
            }
        }

        final String adsText = text;
        viewManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (numAds > 0) {
                    adsView.setVisibility(View.VISIBLE);
                    adsView.setText(adsText);
                }
            }
        });
    }

    /**
     * Skips everything once media has been found unless forced. The order is: hide the toolbar,
     * set the autoplay flag, then run the site script, the video script (skipped once a video is
     * found unless forced), the main script and the custom script. The headers are rebuilt last,
     * so cookies set while the page ran are included.
     */
    void injectScripts(boolean force)
    {
        if (force || !mediaFound) {
            try {
                LOGGER.info("Inserting Scripts: " + numVideos);

                if (viewManager != null) {
                    viewManager.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            toolbar.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                if (autoSend) {
                    runScript("javascript:{window._playtoAutoPlay = true;}");
                }

                if (currentSite != null && currentSite.getScript() != null) {
                    runScript(currentSite.getScript());
                }

                if ((force || !videoFound) && app.getVideoScript() != null) {
                    runScript(app.getVideoScript());
                }

                if (app.getMainScript() != null) {
                    runScript(app.getMainScript());
                }

                if (app.getCustomScript() != null) {
                    runScript(app.getCustomScript());
                }

                LOGGER.info("inserted = true; from url: " + currentUrl);
                scriptsInserted = true;
                updateHeaders();

            } catch (Exception e) {
                LOGGER.severe("Inserting scripts failed: " + e.getMessage());
            }
        }
    }

    /**
     * Scripts are stored with a "javascript:" prefix, so before API 19 they run by loading them as
     * a URL, and from API 19 evaluateJavascript runs the body without a navigation.
     */
    void runScript(String script)
    {
        if (Build.VERSION.SDK_INT >= 19) {
            // drop the leading "javascript:" scheme
            webView.evaluateJavascript(script.substring(11), null);
        } else {
            loadUrl(script);
        }
    }

    @Override
    public boolean canGoBack()
    {
        return webView.canGoBack();
    }

    @Override
    public boolean canGoForward()
    {
        return webView.canGoForward();
    }

    void loadUrl(String url)
    {
        try {
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View getActionView()
    {
        return actionView;
    }

    @Override
    public View getContentView()
    {
        return this;
    }

    Lifecycle getDirectStream()
    {
        try {
            if (castManager != null) {
                return castManager.getDirectStream();
            }
        } catch (Exception e) {
            Analytics.logException("Device", e);
        }
        return null;
    }

    /**
     * Lets page scripts read app feature flags as strings; a Boolean true comes back as "true",
     * and a missing feature comes back as an empty string.
     */
    @JavascriptInterface
    public String getFeature(String key)
    {
        Object object = app.getFeature(key);
        if (object != null) {
            return object.toString();
        }
        return "";
    }

    public int getIconResId()
    {
        return -1;
    }

    @Override
    public SearchProvider getSearchProvider()
    {
        return null;
    }

    /**
     * Falls back to the site entry's title when the WebView has none.
     */
    public String getTitle()
    {
        if (webView.getTitle() != null) {
            return webView.getTitle();
        }
        return currentSite.getTitle();
    }

    public ViewManager getViewManager()
    {
        return viewManager;
    }

    public WebView getWebView()
    {
        return webView;
    }

    /**
     * Stops loading, then clears the page's load, unload, pageshow, popstate and beforeunload
     * handlers so none of them run during the back step. Returns false when there is no history or
     * a step throws.
     */
    @Override
    public boolean goBack()
    {
        try {
            webView.stopLoading();
            if (webView.canGoBack()) {
                runScript(
                    "javascript:{ try {window.onload = window.onunload = window.onpageshow = window.onpopstate = window.onbeforeunload = null;}catch(e){}}");
                webView.goBack();
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public boolean goForward()
    {
        try {
            webView.stopLoading();
            if (webView.canGoForward()) {
                webView.goForward();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        requestLayout();
    }

    /**
     * The play overloads fill in defaults one step at a time: type "video", the one-shot autoSend
     * flag as send, audioPlaylist false, and the current requestHeaders.
     */
    @JavascriptInterface
    public boolean play(String address)
    {
        return play(address, "video");
    }

    @JavascriptInterface
    public boolean play(String address, String type)
    {
        boolean ret = play(address, type, autoSend);
        autoSend = false;
        return ret;
    }

    @JavascriptInterface
    public boolean play(String address, String type, boolean send)
    {
        return play(address, type, send, false);
    }

    @JavascriptInterface
    public boolean play(String address, String type, boolean send, boolean audioPlaylist)
    {
        return play(address, type, send, audioPlaylist, requestHeaders);
    }

    /**
     * Called from page scripts and from OkHttp callbacks, so the playlist and MIME work runs on
     * the calling thread and the UI work is posted. Media goes straight to the cast manager only
     * if the site needs no confirmation, it is not an audio playlist, this view is attached and
     * the URL differs from the last played one. Otherwise the URL is stored on both buttons and
     * the toolbar is shown. The method returns true as soon as the work is posted, whatever
     * happens in it.
     */
    @JavascriptInterface
    public boolean play(String address, String type, final boolean send, final boolean audioPlaylist,
                        final Map<String, String> headers)
    {
        LOGGER.info("Browserview::play" + type + ": " + address);

        if (viewManager == null) {
            LOGGER.info("viewManager is null");
            return false;
        }

        if (address != null && !address.isEmpty()) {
            final String playUrl = expandPlaylist(address, false, 0);
            final boolean lastPlayed = playUrl.equals(castManager.getLastPlayedUrl());
            // A repeat of the last played URL reuses the stored MIME type instead of detecting it
            // again.
            final org.jupnp.util.MimeType media = lastPlayed ? mediaInfo : CastUtils.detectMimeType(address, headers);
            viewManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    try {
                        mediaInfo = media;
                        if (!currentSite.requiresConfirmation() && !audioPlaylist && attached && !lastPlayed) {
                            castManager.handleMedia(currentSite, playUrl,
                                referrerUrl != null ? referrerUrl : currentUrl, pageTitle,
                                thumbUrl, media, send, headers, null);
                        } else {
                            sendButton.setTag(playUrl);
                            queueButton.setTag(playUrl);
                            toolbar.setVisibility(View.VISIBLE);
                            // The send button fades out and back over 1.5 s in each direction and
                            // keeps going until its click clears the animation.
                            Animation animation = AnimationUtils.loadAnimation(getContext(),
                                android.R.anim.fade_out);
                            animation.setDuration(1500);
                            animation.setRepeatCount(Animation.INFINITE);
                            animation.setRepeatMode(Animation.REVERSE);
                            sendButton.startAnimation(animation);
                            if (playbackHelper != null) {
                                playbackHelper.show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return true;
        } else {
            LOGGER.info("url is null");
            return false;
        }
    }

    /**
     * audioPlaylist is true here, so audio always goes through the confirmation toolbar and is
     * never handed over straight away.
     */
    @JavascriptInterface
    public boolean playAudio(String url)
    {
        return play(url, "audio", false, true);
    }

    /**
     * forceHLS makes the first URL parse as a playlist even without a playlist extension, and its
     * first entry is played.
     */
    @JavascriptInterface
    public boolean playAudioPlaylist(String url)
    {
        LOGGER.info("playAudioPlaylist: " + url);
        url = expandPlaylist(url, true, 0);
        return playAudio(url);
    }

    /**
     * Picks entry number track from the parsed list; play then expands the chosen URL again with
     * track 0, which only parses further if it looks like a .pls or .m3u.
     */
    @JavascriptInterface
    public boolean playVideoPlaylist(String url, final int track)
    {
        LOGGER.info("playVideoPlaylist: " + url);
        url = expandPlaylist(url, true, track);
        return play(url);
    }

    /**
     * Skips the probe when probing is off, the URL is not http or https, it contains ".ts", it
     * matches the static-asset pattern, it is about:blank or it equals the last played URL.
     * Otherwise it sends an asynchronous GET with the given headers and reads the Content-Type
     * from the response headers.
     */
    public void probeUrl(final String url, final Map<String, String> headers)
    {
        if (!app.isProbingEnabled() || !url.startsWith("http") || url.contains(".ts") || VIDEO_PATTERN.matcher(url).matches() ||
                url.equals("about:blank") || (castManager != null && url.equals(castManager.getLastPlayedUrl()))) {
            return;
        }

        try {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }

            httpClient.newCall(builder.get().build()).enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(okhttp3.Call call, Response response)
                {
                    LOGGER.fine("Success: " + url);
                    try {
                        // Headers are copied under their exact names, so the lowercase lookup
                        // finds lowercase header names; if that fails, response.header searches
                        // without regard to case.
                        Map<String, String> caseMap = new HashMap<>(response.headers().size());
                        for (int i = 0; i < response.headers().size(); i++) {
                            caseMap.put(response.headers().name(i), response.headers().value(i));
                        }

                        String value = caseMap.get("content-type");
                        if (value == null) {
                            value = response.header("Content-Type");
                        }

                        if (value != null) {
                            LOGGER.fine(value);
                            // Parameters after ";" are dropped: "video/mp4; codecs=avc1" gives
                            // "video/mp4", which plays as video without sending, while
                            // "audio/mpeg" goes to play as an audio playlist and so asks for
                            // confirmation.
                            String[] contextType = value.split(";");
                            String mimeType;
                            if (contextType.length > 0) {
                                mimeType = contextType[0].trim();
                            } else {
                                mimeType = "text/plain";
                            }

                            LOGGER.fine("mimeType: " + mimeType);
                            if (mimeType.startsWith("video/mp4") || mimeType.startsWith("application/x-mpegURL") || mimeType.startsWith("application/vnd.apple.mpegurl")) {
                                play(url, "video", false, false, headers);
                            } else if (mimeType.startsWith("audio")) {
                                play(url, "audio", false, true, headers);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closing the response in finally releases its connection even when
                        // reading the headers or play throws.
                        response.close();
                    }
                }

                @Override
                public void onFailure(okhttp3.Call call, IOException e)
                {
                    LOGGER.warning("Failure: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted to the handler because it arrives on the JavaScript bridge thread and has to read and
     * load the WebView on the UI thread. A resolved URL equal to the current page is ignored.
     * Without a view manager the target loads in place and a second load follows the next page
     * finish. With one, a new BrowserView carrying this page as referrer and its title is pushed,
     * but only if this view is the one shown.
     */
    @JavascriptInterface
    public void redirect(final String targetUrl)
    {
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                try {
                    if (targetUrl != null && targetUrl.length() > 0) {
                        LOGGER.info("Redirecting: " + targetUrl);

                        String url = resolveUrl(targetUrl);
                        if (!url.equals(webView.getUrl())) {
                            referrerUrl = webView.getUrl();
                            if (getViewManager() == null) {
                                setMediaSite(app.findSite(url), url);
                                reloadPending = true;
                            } else {

                                if (getViewManager().getCurrentView() == BrowserView.this) {
                                    BrowserView browser = new BrowserView(getContext());
                                    browser.referrerUrl = webView.getUrl();
                                    browser.pageTitle = webView.getTitle();
                                    browser.setMediaSite(app.findSite(url), url);
                                    getViewManager().pushView(browser);
                                    browser.reloadPending = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.severe("Could not redirect");
                }
            }
        });
    }

    /**
     * Reapplies the site's user agent and loads the current URL again through the delayed LOAD_URL
     * message, not WebView.reload.
     */
    public void reload()
    {
        LOGGER.info("reload()");
        setMediaSite(currentSite, webView.getUrl());
    }

    /**
     * Stops without any message if a purchase is needed for this site, the view is detached or
     * there is no device manager. A missing HLS capability only shows a warning. The media is
     * added to the shared playlist, the device vibrates for 200 ms, and the last played URL is
     * cast from position 0, streamed when the app or the site asks for it.
     */
    public void sendAndPlay()
    {
        if (!ensureNetwork(false)) {
            return;
        }

        if (!attached) {
            return;
        }

        if (deviceManager == null) {
            return;
        }

        LOGGER.info("Sending ");
        if (currentSite.needsHls()) {
            if (!castManager.supportsHls()) {
                Toast.makeText(getContext(), R.string.message_needs_hls,
                    Toast.LENGTH_LONG).show();
            }
        }

        try {
            MediaPlaylist playlist = MediaPlaylist.getInstance();
            playlist.add(castManager.getLastPlayedUrl(), mediaInfo, pageTitle, thumbUrl);
        } catch (Exception e) {
            Analytics.logException("ViewMedia", e);
        }

        String referrer = referrerUrl != null ? referrerUrl : currentUrl;

        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);

        castManager.playMedia(getContext(), castManager.getLastPlayedUrl(), mediaInfo, 0,
                      pageTitle, thumbUrl, referrer,
                      app.isStreamingEnabled() || currentSite.needsStreaming(),
                      requestHeaders, 0, null);
    }

    public void setAutoSend(boolean autoSend)
    {
        this.autoSend = autoSend;
    }

    @JavascriptInterface
    public void setMediaSite(MediaEntry site)
    {
        setMediaSite(site, site.getUrl());
    }

    @JavascriptInterface
    public void setMediaSite(MediaEntry site, String url)
    {
        setMediaSite(site, url, true);
    }

    /**
     * Applies the site's user agent, a global override winning over both the site's and the stock
     * one. With search true and a URL, it updates the address bar, logs the host and schedules the
     * load 200 ms later. A malformed URL or a null site throws before the load is scheduled, so
     * nothing loads; with search false only the user agent changes.
     */
    public void setMediaSite(MediaEntry site, String url, boolean search)
    {
        currentSite = site;
        try {
            String userAgent = site.getUserAgent();
            if (userAgent == null || userAgent.length() == 0) {
                userAgent = BrowserView.userAgent;
            } else {
                userAgent = app.getUserAgent(userAgent);
            }

            if (app.getUserAgentOverride() != null) {
                userAgent = app.getUserAgentOverride();
            }

            webView.getSettings().setUserAgentString(userAgent);
            if (search && url != null) {
                if (addressView != null) {
                    addressView.setText(url);
                }

                Analytics.logEvent("visits",
                    "site", (new URL(url)).getHost().toLowerCase());

                Message msg = handler.obtainMessage(LOAD_URL);
                msg.obj = CastUtils.normalizeUrl(url);
                handler.sendMessageDelayed(msg, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the script's count to the requests already intercepted, rather than replacing it.
     */
    @JavascriptInterface
    public void setNumAds(int adCount)
    {
        numAds += adCount;
        updateAdsText();
    }

    /**
     * -2 clears both found flags, -1 marks a video as found, and any value from 0 up marks media
     * as found; values below -2 change only numVideos.
     */
    @JavascriptInterface
    public void setNumVideos(int count)
    {
        LOGGER.info("numVideos: " + count);
        numVideos = count;
        if (count == -2) {
            videoFound = false;
            mediaFound = false;
        } else if (count == -1) {
            videoFound = true;
        } else if (count > -1) {
            mediaFound = true;
        }
    }

    /**
     * Ignores null, data: URIs and a URL equal to the stored thumbnail; others are resolved
     * against the page on the UI thread before they are stored.
     */
    @JavascriptInterface
    public void setThumbUrl(final String url)
    {
        try {
            if (url != null && !url.equals(thumbUrl) && !url.startsWith("data")) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        thumbUrl = resolveUrl(url);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty titles are ignored, so the last non-empty title stays in use.
     */
    @JavascriptInterface
    public void setTitle(String title)
    {
        if (title != null && title.length() > 0) {

            pageTitle = title;
        }
    }

    /**
     * A null manager detaches the view: loading stops, an attached direct stream resumes and the
     * ads text loses its click. A non-null manager makes the ads text clickable only when the
     * activity can remove ads. attached is updated last and is true exactly when a manager is set.
     */
    @Override
    public void setViewManager(ViewManager viewManager)
    {
        this.viewManager = viewManager;
        if (viewManager == null) {
            webView.stopLoading();
            Lifecycle directStream = getDirectStream();
            if (directStream != null && directStream.isAttached()) {
                directStream.resume();
            }
            adsView.setOnClickListener(null);

        } else if (adsView != null) {
            if (((PlaybackActivity) viewManager.getActivity()).canRemoveAds()) {
                adsView.setOnClickListener(addressClickListener);
            }
        }
        attached = viewManager != null;
    }

}
