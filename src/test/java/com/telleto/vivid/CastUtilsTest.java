/*
 * Exercises CastUtils's self-contained helpers and the SRT-to-VTT converter under Robolectric:
 * subtitle conversion, DIDL serialization and parsing for each item type, URL, JSON and number
 * helpers, playlist filtering, and MIME detection against a local TestServer. Each test builds its
 * own input and shares no state with the others, and the MIME tests close their server themselves.
 */
package com.telleto.vivid;

import static org.junit.Assert.*;

import com.telleto.vivid.playlist.PlaylistEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.item.*;
import org.jupnp.util.MimeType;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CastUtilsTest {
    @Test
    public void srtBecomesVttWithoutCueNumbers() throws Exception {
        // Two numbered cues; the expected output drops the cue numbers, turns the comma before
        // milliseconds into a dot, and starts with a WEBVTT header and a blank line.
        String srt = "1\n00:00:01,500 --> 00:00:03,000\nHello\n\n2\n00:00:04,000 --> 00:00:05,250\nWorld\n";
        ByteArrayOutputStream vtt = new ByteArrayOutputStream();
        SrtToVttConverter.convertSrtToVtt(new ByteArrayInputStream(srt.getBytes()), vtt);
        assertEquals("WEBVTT\n\n00:00:01.500 --> 00:00:03.000\nHello\n\n00:00:04.000 --> 00:00:05.250\nWorld\n",
                vtt.toString());
    }

    /** Each item type goes through toDidlString and back through DidlParser with its class, title and DLNA info. */
    @Test
    public void didlRoundTripKeepsTypeTitleDlnaSubtitleAndCaption() throws Exception {
        String thumb = "http://127.0.0.1/t.jpg", sub = "http://127.0.0.1/s.srt";
        // The video item is built with a subtitle URL, and caption properties for the same URL are
        // added to it.
        Item video = CastUtils.createVideoItem("http://127.0.0.1/v.mp4", "Video", thumb, MimeType.valueOf("video/mp4"), sub);
        CastUtils.addCaptionProperties(video, sub);
        // Each case holds an item, the class it must parse back into, and a text that must appear
        // in its protocol info's additional info.
        Object[][] cases = {
                {video, VideoItem.class, "DLNA.ORG_PN=AVC_MP4_BL_L3L_SD_AAC"},
                {CastUtils.createMediaItemForType("http://127.0.0.1/a.mp3", "Audio", thumb, MimeType.valueOf("audio/mpeg")),
                        AudioItem.class, "DLNA.ORG_OP=11"},
                {CastUtils.createMediaItemForType("http://127.0.0.1/i.png", "Image", thumb, MimeType.valueOf("image/png")),
                        ImageItem.class, "DLNA.ORG_PN=PNG_LRG"}};
        for (Object[] c : cases) {
            Item item = (Item) c[0];
            String didl = CastUtils.toDidlString(item);
            Item back = new CastUtils.DidlParser().parse(didl).getItems().get(0);
            assertSame(c[1], back.getClass());
            assertEquals(item.getTitle(), back.getTitle());
            // The serialized DIDL is the failure message, so a mismatch shows the XML.
            assertTrue(didl, back.getFirstResource().getProtocolInfo().getAdditionalInfo().contains((String) c[2]));
            assertEquals(URI.create(thumb), back.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class));
        }
        // After parsing, the video's first resource is a MediaResource whose getUri holds the
        // subtitle URL.
        Item back = new CastUtils.DidlParser().parse(CastUtils.toDidlString(video)).getItems().get(0);
        assertEquals(URI.create(sub), ((MediaResource) back.getFirstResource()).getUri());
        assertEquals(sub, CastUtils.getSubtitleUrl(back));
        // findResourceByType returns the first resource whose type starts with one of the given
        // kinds: the thumbnail matches "image", and with "audio" alone nothing matches, giving
        // null.
        assertEquals(thumb, CastUtils.findResourceByType(back, new String[]{"audio", "image"}));
        assertNull(CastUtils.findResourceByType(back, new String[]{"audio"}));
    }

    @Test
    public void urlHelpers() {
        assertEquals("http://example.com/a", CastUtils.normalizeUrl(" example.com/a "));
        assertEquals("http://example.com", CastUtils.normalizeUrl("://example.com"));
        assertEquals("https://example.com/a?b=1", CastUtils.normalizeUrl("https://example.com/a?b=1"));
        // A dotted host or a host with a port passes, while words separated by a space do not.
        assertTrue(CastUtils.looksLikeUrl("www.example"));
        assertTrue(CastUtils.looksLikeUrl("localhost:8080"));
        assertFalse(CastUtils.looksLikeUrl("cat videos"));
        // The number at the end of the path is read, ignoring any query, and a non-numeric tail
        // gives 0.
        assertEquals(42, CastUtils.parseTrailingId("42?x=1"));
        assertEquals(42, CastUtils.parseTrailingId("/items/42"));
        assertEquals(0, CastUtils.parseTrailingId("/items/abc"));
    }

    @Test
    public void jsonMapRoundTrip() {
        Map<String, String> map = CastUtils.parseJsonMap(CastUtils.mapToJson(Collections.singletonMap("Referer", "http://a/")));
        assertEquals(Collections.singletonMap("Referer", "http://a/"), map);
        // Input that is not JSON gives an empty map rather than an error, and a null map
        // serializes to null.
        assertTrue(CastUtils.parseJsonMap("not json").isEmpty());
        assertNull(CastUtils.mapToJson(null));
    }

    @Test
    public void numberHelpers() {
        // 3723004 ms is 3600000 (1 h) + 120000 (2 min) + 3000 (3 s) + 4 ms, giving "01:02:03.004".
        assertEquals("01:02:03.004", CastUtils.formatDuration(3723004L));
        // Reads the four bytes starting at the offset as a big-endian int, here bytes 1 to 4; with
        // only three bytes from offset 0 there is too little data and the result is -1.
        assertEquals(0xC0A80105, CastUtils.readIntAt(new byte[]{0, (byte) 0xC0, (byte) 0xA8, 1, 5}, 1));
        assertEquals(-1, CastUtils.readIntAt(new byte[]{1, 2, 3}, 0));
    }

    @Test
    public void filterEntriesMatchesIdOrNameAndHidesRestricted() {
        PlaylistEntry news = new PlaylistEntry("n1", "Evening News", false), adult = new PlaylistEntry("x", "Late news", true);
        List<PlaylistEntry> all = Arrays.asList(news, adult);
        // Matching ignores case and checks id or name; with false the restricted entry is dropped
        // even though its name matches, and a null query keeps every entry.
        assertEquals(Arrays.asList(news), CastUtils.filterEntries(all, "NEWS", false));
        assertEquals(all, CastUtils.filterEntries(all, "news", true));
        assertEquals(Arrays.asList(adult), CastUtils.filterEntries(all, "X", true));
        assertEquals(all, CastUtils.filterEntries(all, null, true));
    }

    @Test
    public void detectMimeTypeStripsParametersAndLowerCases() throws Exception {
        try (TestServer server = new TestServer()) {
            // The content type is upper-case and carries a parameter, which detection must strip.
            server.answer("/v", 200, "video/MP4; charset=x", new byte[0]);
            MimeType mime = CastUtils.detectMimeType(server.url("/v"), Collections.singletonMap("Referer", "http://a/"));
            assertEquals("video/mp4", mime.toString());
            // Detection issues a HEAD request and passes along the given headers.
            assertEquals("HEAD", server.requests.get(0).method);
            assertEquals("http://a/", server.requests.get(0).headers.get("Referer").get(0));
        }
    }

    @Test
    public void detectMimeTypeWithNoAnswerFallsBackOnTheUrl() throws Exception {
        // With the server closed the connection fails, so the type is guessed from the URL's
        // extension, falling back to application/octet-stream when there is none.
        TestServer closed = new TestServer();
        closed.close();
        assertEquals("video/mp4", CastUtils.detectMimeType(closed.url("/v.mp4"), Collections.emptyMap()).toString());
        assertEquals("application/octet-stream", CastUtils.detectMimeType(closed.url("/v"), Collections.emptyMap()).toString());
    }
}
