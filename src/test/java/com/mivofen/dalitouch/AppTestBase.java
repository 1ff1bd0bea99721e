package com.mivofen.dalitouch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.widget.GridView;

import app.theme.DaliDevice;
import app.theme.ThemeManager;
import com.mivofen.dalitouch.ui.ItemViewFragment;
import com.mivofen.dalitouch.ui.StatusBarFragment;
import imageloader.BackgroundTask;
import imageloader.ImageCache;
import stubs.PanelDevice;
import stubs.ThemeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher does: BLE present and on, the theme-server stand-in running. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    public ThemeServer server;
    public Context app;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    @Before
    public void startHost() throws Exception {
        server = new ThemeServer();
        ThemeManager.server = server.url();
        DaliDevice.connectedAddress = null;
        DaliDevice.initialized = false;
        ImageCache.instance = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Starts the app; a first-run login prompt is answered with Cancel unless keepPrompt. */
    public MainActivity start(boolean keepPrompt) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(50);
        if (!keepPrompt && dialog() != null) {
            ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle(50);
        }
        return activity;
    }

    /** Runs the main looper for ms of app time, letting the image loads it starts finish on the way. */
    public void idle(long ms) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundTask.EXECUTOR;
        for (long t = 0; t <= ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms)));
            // a task just handed to a new thread is not counted yet: look until three looks find none
            for (int quiet = 0; quiet < 3; quiet = pool.getActiveCount() > 0 ? 0 : quiet + 1) {
                sleep(2);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    public void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public String status() {
        return ((StatusBarFragment) activity.getFragmentManager().findFragmentById(R.id.fragStatusBar))
                .statusText.getText().toString();
    }

    public Fragment content() {
        return activity.getFragmentManager().findFragmentById(R.id.fragContent);
    }

    /** The showing dialog, or null. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public CharSequence dialogTitle() {
        return shadowOf(dialog()).getTitle();
    }

    /** Lists the panel and taps its cell as the user does, taps times in quick succession. */
    public void tapPanel(PanelDevice panel, int taps) {
        panel.advertise();
        idle(50);
        GridView grid = (GridView) content().getView();
        waitFor("cell", () -> grid.getChildCount() > 0);
        for (int i = 0; i < taps; i++) {
            grid.performItemClick(grid.getChildAt(0), 0, 0);
        }
        idle(50);
    }

    /** Taps the panel as tapPanel does; returns the panel view once it shows. */
    public ItemViewFragment connect(PanelDevice panel) {
        tapPanel(panel, 1);
        waitFor("panel view", () -> content() instanceof ItemViewFragment);
        idle(100);
        return (ItemViewFragment) content();
    }

    /** Selects an options-menu item as the user does, after the menu has been prepared. */
    public void clickMenu(int id) {
        idle(20);
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(id);
        assertTrue("menu item " + id + " visible", item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle(50);
    }
}
