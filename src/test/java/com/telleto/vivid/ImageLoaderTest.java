/*
 * Tests two image loaders against a local TestServer that serves a PNG from the app's resources.
 * Each test registers the route and starts a load, either into a 32×32 ImageView or with no view.
 * It then polls the view, or reads a listener map, until the decoded bitmap is there, idling the
 * main looper so posted UI work runs. The first two tests use com.telleto.vivid.ImageLoader; the
 * third uses the views package singleton, which shows a placeholder and then a TransitionDrawable.
 */
package com.telleto.vivid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    /**
     * Polls up to 200 times at 25 ms, about 5 s, until the view's drawable is no longer the given
     * one, idling the main looper each round so posted drawable changes run. It returns whatever
     * the view holds at that point, so a timeout shows up as the caller's failed assertion rather
     * than as an exception.
     */
    static Drawable waitForImage(ImageView view, Drawable before) throws InterruptedException {
        for (int i = 0; i < 200 && view.getDrawable() == before; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getDrawable();
    }

    /**
     * The view is never attached to a window, so these layout params are the only size it carries.
     */
    static ImageView newView() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(32, 32));
        return view;
    }

    @Test
    public void imageLoaderPutsDownloadedPngIntoTaggedView() throws Exception {
        try (TestServer server = new TestServer()) {
            server.answer("/i.png", 200, "image/png", Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/dial.png")));
            ImageView view = newView();
            new ImageLoader(RuntimeEnvironment.getApplication()).setLoadMode(ImageLoader.LoadMode.CORRECT)
                    .load(server.url("/i.png"), view);
            // This is checked before any waiting: load has set the tag to a ColorDrawable by the
            // time it returns, while the bitmap comes later.
            assertTrue(view.getTag() instanceof ColorDrawable);
            // The view starts with no drawable, so null as the old value ends the polling once
            // anything is set.
            Drawable image = waitForImage(view, null);
            assertTrue(image instanceof BitmapDrawable);
            assertTrue(((BitmapDrawable) image).getBitmap().getWidth() > 0);
        }
    }

    @Test
    public void blockingLoadWithNoViewTellsTheListenerAndABadUrlGivesNull() throws Exception {
        try (TestServer server = new TestServer()) {
            server.answer("/i.png", 200, "image/png", Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/dial.png")));
            Map<String, Bitmap> loaded = new HashMap<>();
            ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
            loader.setListener(loaded::put);
            // With a null view the call blocks until the download is done, so the listener map is
            // already filled when load returns, and no polling is needed.
            loader.load(server.url("/i.png"), null);
            assertTrue(loaded.get(server.url("/i.png")).getWidth() > 0);
            // A raw space makes the bad URL. The listener still gets an entry for it, holding
            // null, which is why containsKey and get are both checked.
            loader.load(server.url("/a b.png"), null);
            assertTrue(loaded.containsKey(server.url("/a b.png")));
            assertNull(loaded.get(server.url("/a b.png")));
        }
    }

    @Test
    public void glideLoaderFromViewsReplacesPlaceholder() throws Exception {
        try (TestServer server = new TestServer()) {
            server.answer("/g.png", 200, "image/png", Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/dial.png")));
            ImageView view = newView();
            Drawable placeholder = new ColorDrawable(0xff0000ff);
            com.telleto.vivid.views.ImageLoader.getInstance().load(server.url("/g.png"), view, placeholder);
            // One idle runs the posted placeholder assignment, so the placeholder is what the view
            // shows before the download lands.
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(placeholder, view.getDrawable());
            // Waits until the drawable differs from the placeholder; layer 1 of the transition
            // must be the downloaded bitmap.
            TransitionDrawable loaded = (TransitionDrawable) waitForImage(view, placeholder);
            assertTrue(loaded.getDrawable(1) instanceof BitmapDrawable);
            // Confirms that the request reached the server as a plain GET on the exact path.
            assertEquals("GET /g.png", server.requests.get(0).method + " " + server.requests.get(0).path);
        }
    }
}
