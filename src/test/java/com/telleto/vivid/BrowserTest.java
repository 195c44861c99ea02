/*
 * Drives the browser screen of PlaybackActivity under Robolectric, with the real BrowserView and
 * its real WebView clients. setUp starts a local TestServer that serves a page, an MP4, an MP3 and
 * two playlist files, then builds the activity and keeps its current BrowserView as the tab.
 * Robolectric's WebView loads nothing, so the tests play the WebView's part themselves: open types
 * an address and fires onPageStarted, and each test calls the tab's WebViewClient and
 * WebChromeClient callbacks directly, then idles the main looper so posted work runs. Casting
 * tests start a DialTv on loopback through selectTv and read the request bodies it records, and
 * tearDown stops that TV only when one was started.
 */
package com.telleto.vivid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telleto.vivid.activities.MediaPlayerActivity;
import com.telleto.vivid.activities.PlaybackActivity;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.devices.DevicesTest;
import com.telleto.vivid.playlist.MediaPlaylist;
import com.telleto.vivid.views.BrowserView;
import com.telleto.vivid.views.SuggestionView;

import org.jupnp.model.meta.LocalService;
import org.jupnp.support.model.item.Item;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import tv.DialTv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The browser screen's jobs, through the real PlaybackActivity and BrowserView; the WebView's part is played here. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Local HTTP server answering the fixed paths registered in setUp; closed in tearDown.
     */
    TestServer server;
    PlaybackActivity activity;
    BrowserView tab;
    /**
     * Stays null unless a test calls selectTv, which is why tearDown checks it before stopping.
     */
    DialTv tv;

    @Before
    public void setUp() throws IOException {
        // Each answer maps a path to a content type and body; the m3u lists clip.mp4 by a relative
        // name, so it only plays if resolved against the list's own URL.
        server = new TestServer()
                .answer("/page", "text/html", "<html></html>")
                .answer("/clip.mp4", "video/mp4", "mp4")
                .answer("/song.mp3", "audio/mpeg", "mp3")
                .answer("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Clip\nclip.mp4\n");
        // The pls body embeds an absolute URL from server.url, so it is registered once server is
        // assigned rather than in the chain above.
        server.answer("/radio.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + server.url("/song.mp3") + "\n");
        // setup() takes the activity through create, start and resume, so by the next line the
        // view manager already holds a browser view.
        activity = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
        // tab keeps the first view; later tests compare current() against it to tell whether a
        // redirect or popup pushed a new one.
        tab = current();
    }

    @After
    public void tearDown() {
        server.close();
        if (tv != null)
            tv.stop();
    }

    /**
     * Read fresh on each call because redirects, popups and back presses change the current view;
     * the cast assumes the current view is a BrowserView.
     */
    BrowserView current() {
        return (BrowserView) activity.getViewManager().getCurrentView();
    }

    /**
     * The ShadowWebView records the client the tab installed, so tests can call its callbacks as
     * the WebView would.
     */
    static WebViewClient client(BrowserView b) {
        return shadowOf(b.getWebView()).getWebViewClient();
    }

    static WebChromeClient chrome(BrowserView b) {
        return shadowOf(b.getWebView()).getWebChromeClient();
    }

    /**
     * Depth-first search from view for the first view of the given type and, when text is
     * non-null, with exactly that text. The text check casts to TextView, so a non-null text needs
     * a TextView type. Returns null when no view matches.
     */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Advances the paused main looper's clock by millis, running every delayed task that falls due
     * in that span.
     */
    static void idle(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 seconds), and runs main-looper tasks between
     * polls so that background work posting back to the UI thread gets handled; fails the test if
     * the condition is still false.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Types the address into the address bar, presses Go, and lets the tab load it; the WebView starts the page. */
    String open(String address) {
        // Takes the first SuggestionView under the decor view as the address bar.
        SuggestionView bar = find(activity.getWindow().getDecorView(), SuggestionView.class, null);
        bar.getField().setText(address);
        bar.getField().onEditorAction(EditorInfo.IME_ACTION_GO);
        // Gives the Go action 300 ms of looper time so its posted work reaches loadUrl before the
        // last loaded URL is read.
        idle(300);
        BrowserView b = current();
        String url = shadowOf(b.getWebView()).getLastLoadedUrl();
        // Pushing the URL into the shadow's history gives the back and forward steps in the tests
        // an entry to move between.
        shadowOf(b.getWebView()).pushEntryToHistory(url);
        client(b).onPageStarted(b.getWebView(), url, null);
        return url;
    }

    /**
     * A minimal sub-resource GET with no headers; only getUrl carries anything the clients under
     * test read.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /**
     * Looked up on current() rather than tab so it follows a redirect to a new view.
     */
    View toolbar() {
        return current().findViewById(R.id.toolbar);
    }

    /**
     * The send button's tag holds the media URL the toolbar will send, as the probe and playlist
     * tests assert.
     */
    Object sendTag() {
        return current().findViewById(R.id.send).getTag();
    }

    /**
     * Reads the newest platform AlertDialog's message and then presses its positive button, so the
     * dialog is closed before the test goes on.
     */
    static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    @Test
    public void opensSiteWithItsUserAgentProgressBackAndForward() {
        WebView web = tab.getWebView();
        String defaultAgent = web.getSettings().getUserAgentString();
        String url = open("www.youtube.com/watch?v=1");
        assertEquals("http://www.youtube.com/watch?v=1", url);
        // This site switches the WebView to the first configured user agent; opening the second
        // site below restores the default read before either was opened.
        assertEquals(activity.getResources().getStringArray(R.array.user_agent_values)[0],
                web.getSettings().getUserAgentString());

        ProgressBar progress = find(activity.getWindow().getDecorView(), ProgressBar.class, null);
        // The bar stays visible while loading; progress 100 hides it and also runs the script that
        // calls playto.setNumVideos.
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome(tab).onProgressChanged(web, 100);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("playto.setNumVideos"));

        open("vimeo.com/2");
        assertEquals(defaultAgent, web.getSettings().getUserAgentString());
        // Back steps from the second site to the first, and menu item 1 then goes forward again.
        activity.onBackPressed();
        assertEquals(url, web.getUrl());
        shadowOf(activity).clickMenuItem(1);
        assertEquals("http://vimeo.com/2", web.getUrl());
        // The first back returns to the first page; the second has no history left and finishes
        // the activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void redirectOpensNewTabAndBackReturns() {
        String url = open(server.url("/page"));
        // A relative target resolves against the page's server and pushes a new BrowserView
        // instead of loading in the same one.
        tab.redirect("/next");
        shadowOf(getMainLooper()).idle();
        BrowserView redirected = current();
        assertNotSame(tab, redirected);
        // Looper time lets the new view reach loadUrl; the old view is kept but hidden with GONE.
        idle(300);
        assertEquals(server.url("/next"), shadowOf(redirected.getWebView()).getLastLoadedUrl());
        assertEquals(View.GONE, tab.getVisibility());

        // Back pops the redirected view and shows the old one again with its URL unchanged.
        activity.onBackPressed();
        assertSame(tab, current());
        assertEquals(View.VISIBLE, tab.getVisibility());
        assertEquals(url, tab.getWebView().getUrl());
    }

    @Test
    public void adHostsCountedBlockedAndOfferedForRemoval() {
        String url = open(server.url("/page"));
        WebView web = tab.getWebView();
        // With ad blocking off, a request to an ad host passes through (null) but is counted, a
        // navigation to an ad host is swallowed (true), and a link on the page's own server loads
        // (false).
        assertNull(client(tab).shouldInterceptRequest(web, request("http://ad.doubleclick.net/ad.js")));
        assertTrue(client(tab).shouldOverrideUrlLoading(web, "http://ad.doubleclick.net/click"));
        assertTrue(client(tab).shouldOverrideUrlLoading(web, "http://www.taboola.com/x"));
        assertFalse(client(tab).shouldOverrideUrlLoading(web, server.url("/other")));
        // onPageFinished reports the count in adsText; only the intercepted request counted, so
        // the text reads "1 ads found".
        client(tab).onPageFinished(web, url);
        shadowOf(getMainLooper()).idle();
        TextView ads = tab.findViewById(R.id.adsText);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals("1 ads found. Tap to remove them.", ads.getText().toString());
        ads.performClick();
        // Removing ads without a purchase shows the upgrade message.
        assertEquals(activity.getString(R.string.message_upgrade), lastDialogMessage());

        // commit writes synchronously, so the very next intercept already sees adBlocking on.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("adBlocking", true).commit();
        // Now an ad host gets a non-null response in place of the real one.
        assertNotNull(client(tab).shouldInterceptRequest(web, request("http://pagead2.googlesyndication.com/a")));
        client(tab).onPageFinished(web, url);
        shadowOf(getMainLooper()).idle();
        // The count carries over from the first page finish, so 1 + 1 gives "2 ads blocked".
        assertEquals("2 ads blocked", ads.getText().toString());
        assertFalse(activity.canRemoveAds());
    }

    @Test
    public void probeFindsMp4AndShowsToolbarWithHint() throws Exception {
        open(server.url("/page"));
        // The toolbar stays hidden until media is found on the page.
        assertEquals(View.INVISIBLE, toolbar().getVisibility());
        client(tab).shouldInterceptRequest(tab.getWebView(), request(server.url("/page.css")));
        // Both requests go through the interceptor, but the server log checked at the end shows
        // the .css was never fetched, so only the .mp4 was probed.
        client(tab).shouldInterceptRequest(tab.getWebView(), request(server.url("/clip.mp4")));
        // The probe finishes off the main thread, so the test polls instead of idling once.
        waitFor(() -> toolbar().getVisibility() == View.VISIBLE);
        assertEquals(server.url("/clip.mp4"), sendTag());
        // The first find also shows the playback helper's hint telling the user to tap send.
        assertTrue(VividApp.getInstance().getPlaybackHelper().isShowing());
        assertEquals(activity.getString(R.string.message_tap_send), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        assertTrue(server.requests.stream().noneMatch(r -> r.path.equals("/page.css")));
    }

    @Test
    public void probedMp4OnSiteNeedingNoConfirmationOpensLocalPlayer() throws Exception {
        // On this site a probed clip needs no confirmation: it skips the toolbar and starts
        // MediaPlayerActivity with the clip as its data.
        open("vimeo.com/3");
        client(tab).shouldInterceptRequest(tab.getWebView(), request(server.url("/clip.mp4")));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(server.url("/clip.mp4"), started.getDataString());
        assertEquals(View.INVISIBLE, toolbar().getVisibility());
    }

    /** Starts the DIAL TV stand-in on 127.0.0.1 and selects it in the screen's device manager. */
    void selectTv() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        tv = new DialTv("Den", "Acme");
        tv.start();
        DeviceManagerImpl manager = DeviceManagerImpl.getInstance();
        // Confirms the device manager singleton is bound to this activity before a device is
        // chosen.
        assertSame(activity, manager.getContext());
        // DevicesTest.discover waits until the manager has found the TV and returns it as a device
        // to select.
        manager.selectDevice(DevicesTest.discover(manager, tv));
    }

    @Test
    public void sendReachesTheDialTvWithThePageHeaders() throws Exception {
        selectTv();
        String url = open(server.url("/page"));
        // The title and the finished page URL become the cast's title and Referer.
        chrome(tab).onReceivedTitle(tab.getWebView(), "Clip");
        client(tab).onPageFinished(tab.getWebView(), url);
        // play puts the clip into the toolbar; idling lets the toolbar become visible.
        tab.play(server.url("/clip.mp4"));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        current().findViewById(R.id.send).performClick();
        DevicesTest.await(() -> !tv.getBodies().isEmpty());
        // The TV records each request body form-encoded; a leading "?" lets Uri parse it as a
        // query string.
        Uri launch = Uri.parse("?" + tv.getBodies().get(0));
        assertEquals(server.url("/clip.mp4"), launch.getQueryParameter("url"));
        assertEquals("Clip", launch.getQueryParameter("title"));
        // The headers parameter is a JSON map carrying the page as Referer and the WebView's
        // current user agent.
        Map<String, String> headers = CastUtils.parseJsonMap(launch.getQueryParameter("headers"));
        assertEquals(url, headers.get("Referer"));
        assertEquals(tab.getWebView().getSettings().getUserAgentString(), headers.get("User-Agent"));
    }

    @Test
    public void streamButtonPausesAndResumesTheTvAndClosingItsTabResumes() throws Exception {
        selectTv();
        open(server.url("/page"));
        // The redirect pushes a second view; with a TV selected, its action view shows the stream
        // button.
        tab.redirect("/next");
        shadowOf(getMainLooper()).idle();
        BrowserView held = current();
        View stream = held.getActionView().findViewById(R.id.stream);
        assertEquals(View.VISIBLE, stream.getVisibility());
        held.play(server.url("/clip.mp4"));
        shadowOf(getMainLooper()).idle();
        // Send launches the clip, which is body 1 on the TV.
        held.findViewById(R.id.send).performClick();
        DevicesTest.await(() -> tv.getBodies().size() == 1);
        // An action in flight holds the renderer's service lock, and a tap then finds no renderer
        // (jUPnP gives up after 500 ms); each tap waits for the one before it to finish.
        ReentrantLock lock = ReflectionHelpers.getField(((LocalService<?>) DeviceManagerImpl.getInstance().getDevice()
                .findService(DeviceManagerImpl.AV_TRANSPORT)).getManager(), "lock");
        for (int taps = 1; taps <= 3; taps++) {
            // Waits out the previous action before each tap so the tap finds the renderer; taps 1
            // to 3 produce bodies 2 to 4.
            DevicesTest.await(() -> !lock.isLocked());
            stream.performClick();
            int expected = taps + 1;
            DevicesTest.await(() -> tv.getBodies().size() == expected);
        }
        DevicesTest.await(() -> !lock.isLocked());
        // Closing the redirected view returns to the first one and resumes the paused TV, which is
        // body 5.
        activity.onBackPressed();
        assertSame(tab, current());
        DevicesTest.await(() -> tv.getBodies().size() == 5);
        // Bodies after the launch alternate Pause and Play, ending with the Play sent when the
        // view closed.
        assertEquals(Arrays.asList("action=Pause", "action=Play", "action=Pause", "action=Play"), tv.getBodies().subList(1, 5));
    }

    @Test
    public void playlistsExpandToTheirEntries() {
        open(server.url("/page"));
        // Index 0 picks the list's first entry, whose relative name resolves against the list URL
        // to the clip.
        assertTrue(tab.playVideoPlaylist(server.url("/list.m3u"), 0));
        assertEquals(server.url("/clip.mp4"), sendTag());
        // The pls's File1 entry gives the song's URL.
        assertTrue(tab.playAudioPlaylist(server.url("/radio.pls")));
        assertEquals(server.url("/song.mp3"), sendTag());
    }

    @Test
    public void queueAddsTheItemAndMakesQueueCurrent() {
        open(server.url("/page"));
        chrome(tab).onReceivedTitle(tab.getWebView(), "Clip");
        tab.play(server.url("/clip.mp4"));
        MediaPlaylist queue = MediaPlaylist.getInstance();
        // The queue is a singleton that may already hold items, so sizes are compared with the
        // count taken before the tap.
        int before = queue.getItems().size();
        current().findViewById(R.id.queue).performClick();
        assertEquals("Added to Queue", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, queue.getItems().size());
        // The new item is appended at the old size, titled from onReceivedTitle.
        Item item = queue.getItems().get(before);
        assertEquals("Clip", item.getTitle());
        assertEquals(server.url("/clip.mp4"), item.getFirstResource().getValue());
        // Queueing also makes the queue the cast manager's current container.
        assertSame(queue, DeviceManagerImpl.getInstance().getCastManager().getCurrentContainer());
    }

    @Test
    public void queueOnSiteNotFreeNeedsPurchase() {
        // On this site queueing requires a purchase: the upgrade dialog shows and the queue is
        // unchanged.
        open("https://m.youtube.com/watch?v=2");
        tab.play(server.url("/clip.mp4"));
        int before = MediaPlaylist.getInstance().getItems().size();
        current().findViewById(R.id.queue).performClick();
        assertEquals(activity.getString(R.string.message_upgrade), lastDialogMessage());
        assertEquals(before, MediaPlaylist.getInstance().getItems().size());
    }

    /**
     * Records which of proceed or cancel the client called; null means it has called neither yet.
     */
    static class Answer extends SslErrorHandler {
        String given;
        public void proceed() { given = "proceed"; }
        public void cancel() { given = "cancel"; }
    }

    @Test
    public void sslErrorPromptsAndRemembersTheAnswer() {
        open(server.url("/page"));
        WebView web = tab.getWebView();
        Answer answer = new Answer();
        // An untrusted-certificate error on the page's own URL, with no certificate attached.
        client(tab).onReceivedSslError(web, answer, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, server.url("/page")));
        Dialog shown = ShadowDialog.getLatestDialog();
        // The prompt is a support-library AlertDialog, so it is inspected through its own buttons
        // rather than ShadowAlertDialog.
        assertTrue(shown instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) shown;
        assertEquals(activity.getString(R.string.notification_error_ssl_cert_invalid),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancel is tinted red and proceed green.
        assertEquals(activity.getColor(R.color.md_red_500), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.md_green_500), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        // Pressing the positive button proceeds; idling runs the click's handler.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("proceed", answer.given);

        // A second error from the same host proceeds at once and shows no new dialog, since the
        // latest dialog is still the first one.
        Answer again = new Answer();
        client(tab).onReceivedSslError(web, again, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, server.url("/x")));
        assertEquals("proceed", again.given);
        assertSame(shown, ShadowDialog.getLatestDialog());

        // A sub-resource on another host asks again.
        Answer other = new Answer();
        client(tab).onReceivedSslError(web, other, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://localhost/a.js"));
        // The handler stays undecided while the new dialog waits for an answer.
        assertNull(other.given);
        assertNotSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void popupWindowIsBlockedUntilAllowed() {
        open(server.url("/page"));
        WebView web = tab.getWebView();
        // The Message carries a WebViewTransport the way the WebView hands one to onCreateWindow.
        Message msg = Message.obtain(new Handler(getMainLooper()));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        msg.obj = transport;
        // The third argument is the user-gesture flag: without a gesture the window is refused;
        // with one the tab creates a WebView and puts it into the transport.
        assertFalse(chrome(tab).onCreateWindow(web, false, false, msg));
        assertTrue(chrome(tab).onCreateWindow(web, false, true, msg));
        // The popup's BrowserView is the grandparent of the WebView placed in the transport.
        BrowserView popup = (BrowserView) transport.getWebView().getParent().getParent();
        // The popup's first load is not overridden, but it stays behind a popup_blocked banner
        // until Allow is pressed, which makes the popup the current view.
        assertFalse(client(popup).shouldOverrideUrlLoading(popup.getWebView(), server.url("/popup")));
        shadowOf(getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        assertNotNull(find(root, TextView.class, activity.getString(R.string.popup_blocked)));
        find(root, Button.class, activity.getString(R.string.allow)).performClick();
        assertSame(popup, current());
    }
}
