/*
 * Runs the CastManager from a real device manager against a DialTv on loopback. setUp starts the
 * TV and the manager, waits for discovery, and registers a listener that gathers transport states
 * and error messages. The listener is called off the test thread, so both lists are copy-on-write
 * and tests poll them with await. Each test selects the device, calls playMedia or send, and
 * checks what the TV recorded through launched; tearDown stops the manager and the TV.
 */
package com.telleto.vivid;

import static com.telleto.vivid.devices.DevicesTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.telleto.vivid.devices.AvTransportRenderer;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.devices.DevicesTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.DialTv;

@RunWith(RobolectricTestRunner.class)
public class CastingTest {
    static final String MOVIE = "http://127.0.0.1:1/movie.mp4";
    DialTv tv = new DialTv("Den", "Acme");
    DeviceManagerImpl manager;
    CastManager cast;
    Device device;
    /**
     * Listener callbacks add from other threads while the test thread reads, hence
     * CopyOnWriteArrayList.
     */
    final List<TransportState> states = new CopyOnWriteArrayList<>();
    final List<String> messages = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        tv.start();
        manager = DevicesTest.startManager();
        device = DevicesTest.discover(manager, tv);
        cast = manager.getCastManager();
        cast.addListener(new PlaybackListener() {
            @Override
            public boolean onTrackChanged(Item track) {
                return true;
            }

            @Override
            public void onMessage(String message, int code) {
                messages.add(message);
            }

            @Override
            public void onState(TransportState state) {
                states.add(state);
            }
        });
    }

    @After
    public void tearDown() {
        manager.stop();
        tv.stop();
    }

    /**
     * Waits until the TV has recorded a body at index, then parses that form-encoded body by
     * prefixing "?".
     */
    Uri launched(int index) throws Exception {
        await(() -> tv.getBodies().size() > index);
        return Uri.parse("?" + tv.getBodies().get(index));
    }

    @Test
    public void playMediaLaunchesOnTheTvAndFollowsItsState() throws Exception {
        manager.selectDevice(device);
        // With a device selected playMedia returns true, and the launch carries the url, the
        // title, a streamType and streamFormat taken from the MIME type, the thumbnail, a loopback
        // socketUrl and a JSON headers map with the page as Referer.
        assertTrue(cast.playMedia(manager.getContext(), MOVIE, MimeType.valueOf("video/mp4"), 0, "Movie",
                "http://127.0.0.1:1/thumb.jpg", "http://127.0.0.1:1/page", false, Collections.emptyMap(), 0, null));
        Uri launch = launched(0);
        assertEquals(MOVIE, launch.getQueryParameter("url"));
        assertEquals("Movie", launch.getQueryParameter("title"));
        assertEquals("video", launch.getQueryParameter("streamType"));
        assertEquals("mp4", launch.getQueryParameter("streamFormat"));
        assertEquals("http://127.0.0.1:1/thumb.jpg", launch.getQueryParameter("thumb"));
        assertTrue(launch.getQueryParameter("socketUrl").startsWith("127.0.0.1:"));
        assertEquals("http://127.0.0.1:1/page", CastUtils.parseJsonMap(launch.getQueryParameter("headers")).get("Referer"));

        await(() -> states.contains(TransportState.PLAYING));
        assertTrue(cast.isCastActive());
        // An error the TV reports arrives through onMessage with the text after "error:".
        tv.report("error:boom");
        await(() -> messages.contains("boom"));

        // Stopping sends "action=Stop"; the last state seen becomes STOPPED and the cast is no
        // longer active.
        cast.stopCast();
        await(() -> tv.getBodies().contains("action=Stop"));
        await(() -> states.get(states.size() - 1) == TransportState.STOPPED);
        assertFalse(cast.isCastActive());
    }

    @Test
    public void uriWithNoMetadataReplacesTheMediaInfo() throws Exception {
        manager.selectDevice(device);
        AvTransportRenderer renderer = (AvTransportRenderer) cast.getRenderer();
        cast.playMedia(manager.getContext(), MOVIE, MimeType.valueOf("video/mp4"), 0, "Movie", null, null, false, null, 0, null);
        // The TV reports the movie's duration before it plays.
        await(() -> states.contains(TransportState.PLAYING));
        // The duration the TV reported, 60000 ms, is formatted as "00:01:00.000".
        assertEquals("00:01:00.000", renderer.getMediaInfo(null).getMediaDuration());
        // Sending with empty metadata replaces the current URI and resets the duration to
        // "00:00:00".
        assertTrue(cast.send("http://127.0.0.1:1/next.mp4", "", 0));
        assertEquals("http://127.0.0.1:1/next.mp4", renderer.getMediaInfo(null).getCurrentURI());
        assertEquals("00:00:00", renderer.getMediaInfo(null).getMediaDuration());
    }

    @Test
    public void nothingIsSentWithNoDeviceSelected() {
        // With no device selected, playMedia returns false and the TV receives nothing.
        assertFalse(cast.playMedia(manager.getContext(), MOVIE, MimeType.valueOf("video/mp4"), 0, "Movie", null, null,
                false, null, 0, null));
        assertTrue(tv.getBodies().isEmpty());
    }

    @Test
    public void audioAndHlsGetTheirStreamTypeAndFormat() throws Exception {
        manager.selectDevice(device);
        cast.playMedia(manager.getContext(), "http://127.0.0.1:1/song.mp3", MimeType.valueOf("audio/mpeg"), 0, "Song",
                null, null, false, null, 0, null);
        // audio/mpeg gives streamType "audio"; the second launch, at index 1, gives streamFormat
        // "hls" for the m3u8 MIME type.
        assertEquals("audio", launched(0).getQueryParameter("streamType"));
        cast.playMedia(manager.getContext(), "http://127.0.0.1:1/live.m3u8", MimeType.valueOf("application/x-mpegURL"), 0,
                "Live", null, null, false, null, 0, null);
        assertEquals("hls", launched(1).getQueryParameter("streamFormat"));
    }
}
