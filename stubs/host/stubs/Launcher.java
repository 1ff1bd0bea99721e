// Stand-in for the phone: the launcher that starts the app under Robolectric (not a test).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.theme.ThemeManager;
import com.mivofen.dalitouch.MainActivity;
import com.mivofen.dalitouch.R;
import com.mivofen.dalitouch.ui.StatusBarFragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start, not a test: does the phone's part and no more. It says Bluetooth LE is present and on,
 * starts the theme-server stand-in and two panel stand-ins, starts MainActivity under Robolectric,
 * answers the first-run login prompt with Cancel as a new user may, lets the main looper run a few
 * seconds while the panels advertise, then writes a PNG of the window and prints its path and the
 * status bar's text. It asserts nothing.
 */
public final class Launcher {

    public static void main(String[] args) {
        final Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Phone {

        @Test
        public void start() throws Exception {
            final ThemeServer server = new ThemeServer();
            ThemeManager.server = server.url();
            final Application app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            final PanelDevice first = new PanelDevice(app, "00:11:22:33:44:01", 1);
            final PanelDevice second = new PanelDevice(app, "00:11:22:33:44:02", 3);
            second.fixedName = true;
            second.rssi = -78;
            for (int i = 0; i < 30; i++) {
                if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                    System.out.println("login prompt: " + shadowOf(ShadowDialog.getLatestDialog()).getTitle() + " (Cancel)");
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                }
                first.advertise();
                second.advertise();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(30);
            }

            final View window = activity.getWindow().getDecorView();
            final Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawn twice, the second time after the thumbnails' fade-in has run.
            window.draw(new Canvas(screen));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            window.draw(new Canvas(screen));
            final String path = "target/dalitouch-start.png";
            try (FileOutputStream out = new FileOutputStream(path)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            final StatusBarFragment status = (StatusBarFragment) activity.getFragmentManager()
                    .findFragmentById(R.id.fragStatusBar);
            System.out.println("screenshot: " + new java.io.File(path).getAbsolutePath());
            System.out.println("status bar: " + status.statusText.getText());
            System.out.println("panels listed: " + activity.engine.devices.size());
            server.stop();
        }
    }
}
