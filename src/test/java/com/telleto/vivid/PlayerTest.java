/*
 * Drives MediaPlayerActivity through Robolectric as CastUtils.createPlayIntent launches it, and
 * reads private fields of VideoView and VideoPlayerView by reflection to see what the player was
 * given. setUp starts DeviceManagerImpl on a plain host activity and builds two video items; start
 * builds the screen and takes the VideoPlayerView as the first child of the content frame.
 * Prepared and error callbacks are fired through the listeners held by the VideoView shadow. The
 * send tests run a DialTv server found through the DevicesTest helpers. tearDown stops the manager
 * and any TV so the next test starts with neither running.
 */
package com.telleto.vivid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.VideoView;

import com.telleto.vivid.activities.MediaPlayerActivity;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.devices.DevicesTest;
import com.telleto.vivid.playlist.MediaPlaylist;
import com.telleto.vivid.views.VideoPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.DialTv;

/** The player screen as CastUtils.createPlayIntent starts it; the shadows play the MediaPlayer's part. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Loopback URLs on port 9; the tests use them as the identities they compare against the
     * VideoView's mUri.
     */
    static final String ONE = "http://127.0.0.1:9/one.mp4", TWO = "http://127.0.0.1:9/two.mp4";
    Activity host;
    Item one, two;
    ActivityController<MediaPlayerActivity> screen;
    MediaPlayerActivity activity;
    VideoPlayerView player;
    VideoView videoView;
    DialTv tv;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Started here so each test and helper can reach DeviceManagerImpl.getInstance().
        DeviceManagerImpl.start(host);
        one = CastUtils.createMediaItemForType(ONE, "One", "http://127.0.0.1:9/one.jpg", MimeType.valueOf("video/mp4"));
        // Item two has no artwork URL, so null is passed for it.
        two = CastUtils.createMediaItemForType(TWO, "Two", null, MimeType.valueOf("video/mp4"));
    }

    @After
    public void tearDown() {
        // Guarded because a test may leave no instance behind.
        if (DeviceManagerImpl.getInstance() != null)
            DeviceManagerImpl.getInstance().stop();
        if (tv != null)
            tv.stop();
    }

    void start(Item item) {
        screen = Robolectric.buildActivity(MediaPlayerActivity.class, CastUtils.createPlayIntent(host, item)).setup();
        activity = screen.get();
        // The cast fails if the activity puts anything other than the VideoPlayerView first in the
        // content frame.
        player = (VideoPlayerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        videoView = player.getVideoView();
    }

    /**
     * Fields are looked up by name at run time, so renaming one in VideoView or VideoPlayerView
     * breaks these tests only when they run, not when they compile.
     */
    Object field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    @Test
    public void intentUrlHeadersAndArtworkReachThePlayer() {
        // Metadata is set before start so the Referer travels in the play intent and ends up in
        // the VideoView's headers.
        CastUtils.putMetadata(one, Collections.singletonMap("Referer", "http://127.0.0.1:9/page"));
        start(one);
        assertFalse(activity.isFinishing());
        assertEquals(Uri.parse(ONE), field(videoView, "mUri"));
        assertEquals("http://127.0.0.1:9/page", ((Map<?, ?>) field(videoView, "mHeaders")).get("Referer"));
        assertEquals("http://127.0.0.1:9/one.jpg", field(player, "artworkUrl"));
    }

    @Test
    public void preparedHidesLoadingView() {
        start(one);
        View loading = activity.findViewById(R.id.loadingView);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Fires the listener the player registered, with a fresh MediaPlayer, as the platform does
        // once the media is prepared.
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void firstErrorRetriesWithIdentityEncodingSecondShowsError() {
        start(one);
        MediaPlayer.OnErrorListener errors = shadowOf(videoView).getOnErrorListener();
        // First error: the listener returns true and reloads the same URI with an Accept-Encoding
        // header that allows only identity.
        assertTrue(errors.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals(Uri.parse(ONE), field(videoView, "mUri"));
        assertEquals("identity;q=1, *;q=0;", ((Map<?, ?>) field(videoView, "mHeaders")).get("Accept-Encoding"));
        // A second error on the same item gets no further retry; instead the error text appears in
        // the status switcher.
        assertTrue(errors.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        // Robolectric's ViewAnimator shadow keeps its own current child, so TextSwitcher writes child 1 each time.
        TextSwitcher status = activity.findViewById(R.id.statusView);
        assertEquals(View.VISIBLE, status.getVisibility());
        TextView text = (TextView) status.getChildAt(1);
        assertEquals(activity.getString(R.string.error_playing), text.getText().toString());
        // Light on the player's black background.
        assertTrue(Color.luminance(text.getCurrentTextColor()) > 0.5f);
    }

    @Test
    public void nextAndPrevMoveThroughContainerAndStopAtEnds() {
        Container container = new Container();
        container.addItem(one);
        container.addItem(two);
        DeviceManagerImpl.getInstance().getCastManager().setCurrentContainer(container);
        DeviceManagerImpl.getInstance().getCastManager().setCurrentIndex(0);
        start(one);
        Object controller = field(player, "mediaController");
        View.OnClickListener next = (View.OnClickListener) field(controller, "mNextListener");
        View.OnClickListener prev = (View.OnClickListener) field(controller, "mPrevListener");
        // Starting from index 0: next goes to TWO, next at the end stays on TWO, prev goes to ONE,
        // prev at the start stays on ONE, and next goes to TWO again. A repeated URL is how
        // stopping at the ends shows.
        String[] expected = {TWO, TWO, ONE, ONE, TWO};
        View.OnClickListener[] presses = {next, next, prev, prev, next};
        for (int i = 0; i < presses.length; i++) {
            presses[i].onClick(null);
            assertEquals("press " + i, Uri.parse(expected[i]), field(videoView, "mUri"));
        }
        // Send after moving reads the kept mime type; with no device selected, the player closes.
        activity.findViewById(R.id.send).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void queueAddsItemToPlaylistAndMakesItCurrent() {
        start(one);
        // Only the last playlist item is checked, so items already in the playlist don't affect
        // the result.
        activity.findViewById(R.id.queue).performClick();
        List<Item> items = MediaPlaylist.getInstance().getItems();
        assertEquals(ONE, items.get(items.size() - 1).getFirstResource().getValue());
        assertSame(MediaPlaylist.getInstance(), DeviceManagerImpl.getInstance().getCastManager().getCurrentContainer());
    }

    /** Starts the player on the DIAL stand-in's selected device at 125.4 s and taps send. */
    void sendToTv() throws Exception {
        // A fresh TV for each send test, kept in the field so tearDown stops it.
        tv = new DialTv("Living Room", "Acme");
        tv.start();
        // startManager sets the shadow Wi-Fi address to loopback before starting the manager; the
        // discovered TV then becomes the selected renderer.
        DeviceManagerImpl manager = DevicesTest.startManager();
        manager.selectDevice(DevicesTest.discover(manager, tv));
        start(one);
        // Position in milliseconds; the TV later receives it in whole seconds, so 125400 ms
        // arrives as seekTo:125.
        videoView.seekTo(125400);
        activity.findViewById(R.id.send).performClick();
    }

    @Test
    public void sendReachesDialTvAndSeeksToPlayerPositionOnceItPlays() throws Exception {
        sendToTv();
        // await polls for up to about 10 s; the first POST body is the launch request, and its url
        // parameter is the encoded item URL.
        DevicesTest.await(() -> !tv.getBodies().isEmpty());
        assertTrue(tv.getBodies().get(0).contains("url=" + Uri.encode(ONE)));
        // The receiver app reads the seek on its command socket, which it opens once launched.
        DevicesTest.await(() -> tv.getCommands().contains("seekTo:125"));
    }

    @Test
    public void dialTvPlayingFinishesActivity() throws Exception {
        sendToTv();
        // Sending alone does not close the screen; it closes once the TV reports playing over the
        // command socket, which await waits for.
        assertFalse(activity.isFinishing());
        DevicesTest.await(() -> activity.isFinishing());
        // Even while finishing, the screen shows the stop button for the remote playback.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopButton).getVisibility());
        // The timer that polls the player for the status goes with the screen.
        Timer statusTimer = (Timer) field(player, "hideTimer");
        screen.destroy();
        // A cancelled Timer throws IllegalStateException on schedule, so this proves that
        // destroying the screen cancelled it.
        assertThrows(IllegalStateException.class, () -> statusTimer.schedule(new TimerTask() {
            public void run() {}
        }, 0));
    }
}
