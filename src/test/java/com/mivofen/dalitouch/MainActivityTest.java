/*
 * Tests the main activity's start, permissions, debug menu, about box and pause/resume under
 * Robolectric, using the start, controller, idle, waitFor, status and clickMenu helpers from the
 * base class. Several checks poll with waitFor because the work they look for, such as exporting
 * the album or caching thumbnails, finishes after start returns. The pause test relies on the
 * closeOnPause flag to pick between keeping and tearing down the engine, sound pool and image
 * cache.
 */
package com.mivofen.dalitouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.Menu;
import android.widget.GridView;

import app.layout.DeviceListFragment;
import app.theme.ThemeManager;
import imageloader.ImageCache;
import logging.AppLog;
import stubs.PanelDevice;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

/** Start, the debug menu and about, pause and resume. */
public class MainActivityTest extends AppTestBase {

    /**
     * Folder under the public Pictures directory where the activity exports the standard layout
     * images.
     */
    File album() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DALITouch");
    }

    @Test
    public void startShowsDeviceListScanningAndExportsAlbumOnce() {
        activity = start(false);
        assertTrue(content() instanceof DeviceListFragment);
        assertTrue(content().getView() instanceof GridView);
        assertEquals("scanning...", status());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_scan));
        waitFor("album", () -> album().list() != null && album().list().length == 5);
        String[] names = album().list();
        Arrays.sort(names);
        assertEquals("[layout_1.jpg, layout_2.jpg, layout_3.jpg, layout_4.jpg, layout_5.jpg]", Arrays.toString(names));
        waitFor("media scan", () -> org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths()
                .contains(new File(album(), "layout_5.jpg").getAbsolutePath()));

        assertTrue(new File(album(), "layout_3.jpg").delete());
        // Full teardown before the second start, so the export decision is made by a new activity
        // instance.
        controller.pause().stop().destroy();
        start(false);
        idle(200);
        assertFalse(new File(album(), "layout_3.jpg").exists());
    }

    @Test
    public void deniedPermissionsShowLimitedFunctionality() {
        start(false);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Reports both asked permissions as denied; the dialog then lists one limitation for each.
        activity.onRequestPermissionsResult(101,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Limited Functionality", dialogTitle().toString());
        String message = shadowOf((AlertDialog) dialog()).getMessage().toString();
        assertTrue(message.contains("Location access denied: App will not be able to scan!"));
        assertTrue(message.contains("Storage write access denied: App will not be able to export layouts!"));
    }

    @Test
    public void logLevelIsReadFromPrefs() {
        // Activity.getPreferences uses a file named after the activity class, so writing to
        // "MainActivity" seeds the level the activity reads on start.
        app.getSharedPreferences("MainActivity", 0).edit().putInt("logLevel", 3).commit();
        start(false);
        assertEquals(3, AppLog.level);
    }

    @Test
    public void fiveQuickLogoTapsShowDebugMenuWithLogLevelAndExit() {
        start(false);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertFalse(menu.findItem(R.id.action_setLogLevel).isVisible());
        for (int i = 0; i < 4; i++) {
            activity.onLogoClick(null);
        }
        // a pause of 2 s starts the count again
        activity.lastLogoClickTime -= 2000;
        activity.onLogoClick(null);
        assertFalse(menu.findItem(R.id.action_setLogLevel).isVisible());
        for (int i = 0; i < 4; i++) {
            activity.onLogoClick(null);
        }
        assertTrue(menu.findItem(R.id.action_setLogLevel).isVisible());

        clickMenu(R.id.action_setLogLevel);
        assertEquals("Set Log Level", dialogTitle().toString());
        ((AlertDialog) dialog()).getListView().performItemClick(null, 2, 2);
        assertEquals(2, AppLog.level);
        assertEquals(2, activity.getPreferences(0).getInt("logLevel", 0));
        assertNull(dialog());

        clickMenu(R.id.action_exitDebugMode);
        assertFalse(menu.findItem(R.id.action_setLogLevel).isVisible());
    }

    @Test
    public void aboutShowsVersionBuildAndYear() {
        start(false);
        clickMenu(R.id.action_aboutApp);
        assertEquals("DALITouch", dialogTitle().toString());
        // The year is taken from the current calendar, so the expected text follows the clock.
        assertEquals("Version 1.8 (build 36)\n© " + Calendar.getInstance().get(Calendar.YEAR),
                shadowOf((AlertDialog) dialog()).getMessage().toString());
    }

    @Test
    public void pauseClosesEngineAndCleansUpUnlessPickingThenResumeReloads() {
        start(false);
        new PanelDevice(app, "00:11:22:33:44:01", 1).advertise();
        idle(50);
        GridView grid = (GridView) content().getView();
        waitFor("thumbnail cached", () -> ImageCache.instance != null && ImageCache.instance.memoryCache.size() > 0);

        activity.closeOnPause = false;
        controller.pause();
        assertEquals(1, activity.engine.devices.size());
        assertNotNull(activity.soundPool);
        controller.resume();
        assertTrue(activity.closeOnPause);

        controller.pause();
        assertTrue(activity.engine.devices.isEmpty());
        assertNull(activity.engine.bleEngine.adapter);
        assertNull(activity.soundPool);
        assertEquals(0, ImageCache.instance.memoryCache.size());
        assertEquals("", status());

        // Written while paused, so only a resume that rereads preferences can make "Office" the
        // current theme.
        activity.getPreferences(0).edit().putInt("themeId", 11).putString("themeName", "Office").commit();
        controller.resume();
        assertNotNull(activity.soundPool);
        assertEquals("Office", ThemeManager.instance.currentTheme.name);
        assertEquals("scanning...", status());
    }
}
