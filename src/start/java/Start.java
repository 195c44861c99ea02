/*
 * Runs the app's PlaybackActivity under Robolectric as a command. start builds the activity, adds
 * a TV through addTv when -Dtv is true, types the url property into the address bar and presses
 * Go. It then idles the main looper for one second, prints the address, loaded URL and titles,
 * lists the visible texts through print and draws the window into target/screen.png. addTv reads
 * DeviceManagerImpl.getInstance, so the activity must be set up first.
 */
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telleto.vivid.CastUtils;
import com.telleto.vivid.activities.PlaybackActivity;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.views.BrowserView;
import com.telleto.vivid.views.SuggestionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.jupnp.model.meta.Device;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;

import tv.DialTv;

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

        if (Boolean.getBoolean("tv"))
            addTv(activity);

        String url = System.getProperty("url", "");
        SuggestionView address = find(activity.getWindow().getDecorView(), SuggestionView.class);
        // An empty url or the literal ${url} counts as no URL, and nothing is typed.
        if (!url.isEmpty() && !url.equals("${url}")) {
            address.getField().setText(url);
            // Acts as if the keyboard's Go key had been pressed.
            address.getField().onEditorAction(EditorInfo.IME_ACTION_GO);
        }
        // Runs the main-looper tasks due within one second, so the page load posted by Go takes
        // place before the prints read the tab.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Assumes the current tab is a BrowserView; any other tab type makes the cast throw.
        BrowserView tab = (BrowserView) activity.getViewManager().getCurrentView();
        System.out.println("Address: " + address.getText());
        System.out.println("Loaded: " + shadowOf(tab.getWebView()).getLastLoadedUrl());
        System.out.println("Tab title: " + tab.getTitle());
        System.out.println("Title bar: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root);

        // The bitmap has the window's laid-out size; Bitmap.createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /** With -Dtv=true: starts the DIAL TV stand-in and adds it as a user would, through the picker's manual add. */
    static void addTv(PlaybackActivity activity) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        int port = new DialTv("Living Room", "Example").start();
        DeviceManagerImpl manager = DeviceManagerImpl.getInstance();
        manager.getCastManager().showDevicePicker(activity, null);
        // Clicks the entry just past the listed devices, the picker's manual add: with no devices
        // yet, index 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(manager.getDevices().size());
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(add).getView()).setText("127.0.0.1:" + port);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls up to 100 times at 100 ms, about ten seconds, idling the main looper each round so
        // that posted work runs, until a device appears.
        for (int i = 0; i < 100 && manager.getDevices().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        for (Device device : manager.getDevices())
            System.out.println("Device: " + CastUtils.getDeviceName(device));
    }

    /**
     * A depth-first search in child order that returns the first view of the type, checking the
     * view itself before its children; null if none matches.
     */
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
        // isShown is false when the view or any ancestor is not visible, so the whole hidden
        // subtree is skipped.
        if (!view.isShown())
            return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // A TextView with empty text falls back to its content description. For example, the
        // address bar's ImageButton prints as "ImageButton: Go".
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
