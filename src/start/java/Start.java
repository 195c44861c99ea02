import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.telleto.vivid.activities.PlaybackActivity;
import com.telleto.vivid.views.BrowserView;
import com.telleto.vivid.views.SuggestionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: launches the app and its browser screen in Robolectric, opens -Durl through
 * the address bar, prints what the screen holds and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class).setup().get();

        // -Dtv: (lead) start the DIAL TV stand-in here and add it through the device picker

        String url = System.getProperty("url", "");
        SuggestionView address = find(activity.getWindow().getDecorView(), SuggestionView.class);
        if (!url.isEmpty() && !url.equals("${url}")) {
            address.getField().setText(url);
            address.getField().onEditorAction(EditorInfo.IME_ACTION_GO);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        BrowserView tab = (BrowserView) activity.getViewManager().getCurrentView();
        System.out.println("Address: " + address.getText());
        System.out.println("Loaded: " + shadowOf(tab.getWebView()).getLastLoadedUrl());
        System.out.println("Tab title: " + tab.getTitle());
        System.out.println("Title bar: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Prints the visible views that carry a text or a description. */
    static void print(View view) {
        if (!view.isShown())
            return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (text == null || text.length() == 0)
            text = view.getContentDescription();
        if (text != null && text.length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
