/*
 * Checks panel discovery and demo mode by driving MainActivity's engine with PanelDevice objects,
 * whose advertise calls every registered LE scan callback at once. Each test starts the activity,
 * makes panels advertise and lets the main looper run with idle. It then reads activity.engine's
 * device list, the grid cells, the status bar text or the options menu. Time-based checks set a
 * DaliDevice's lastSeen by hand rather than waiting real seconds.
 */
package com.mivofen.dalitouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import app.theme.DaliDevice;
import app.theme.ThemeManager;
import com.mivofen.dalitouch.ui.SignalBarsView;
import stubs.PanelDevice;

import org.junit.Test;

/** Scan and demo mode. */
public class ScanTest extends AppTestBase {

    @Test
    public void panelsAreListedInAddressOrderWithLayoutAndSignal() {
        start(false);
        PanelDevice a = new PanelDevice(app, "00:11:22:33:44:01", 1);
        // Panel b uses fixedName, so its layout 3 is advertised as the manufacturer-data bytes {3,
        // 0} rather than a DT_ short name; panel a keeps the default signal of -60.
        PanelDevice b = new PanelDevice(app, "00:11:22:33:44:02", 3);
        b.fixedName = true;
        b.rssi = -80;
        a.advertise();
        b.advertise();
        idle(100);
        assertEquals(2, activity.engine.devices.size());
        // Index 0 is expected to hold the panel ending :02, even though it advertised second.
        assertEquals("00:11:22:33:44:02", activity.engine.getDevice(0).address);
        assertEquals(3, activity.engine.getDevice(0).info.layoutId);
        GridView grid = (GridView) content().getView();
        // Cells are bound after layout passes, so the test polls until both cells exist and the
        // first one has its id text; asserting earlier could find an empty grid.
        waitFor("cells bound", () -> grid.getChildCount() == 2
                && ((TextView) grid.getChildAt(0).findViewById(R.id.txtId)).getText().length() > 0);
        // The id cell shows the layout number with one space on each side, here " 3 " for panel b.
        assertEquals(" 3 ", ((TextView) grid.getChildAt(0).findViewById(R.id.txtId)).getText().toString());
        SignalBarsView bars = grid.getChildAt(0).findViewById(R.id.viewSigBars);
        assertEquals(-80, bars.signalLevel);
        assertNotNull(((android.widget.ImageView) grid.getChildAt(0).findViewById(R.id.imgItem)).getDrawable());
    }

    @Test
    public void knownPanelIsUpdatedInPlaceAndBadSuffixIsNotListed() {
        start(false);
        PanelDevice a = new PanelDevice(app, "00:11:22:33:44:01", 1);
        a.advertise();
        idle(50);
        // Kept so the test can show that the second advertisement updates this same object instead
        // of adding a new entry.
        DaliDevice listed = activity.engine.getDevice(0);
        a.rssi = -50;
        a.layout = 2;
        a.advertise();
        PanelDevice bad = new PanelDevice(app, "00:11:22:33:44:03", 1);
        // DT_x1 has a suffix that is not a number, and this panel is expected to stay out of the
        // list.
        bad.shortName = "DT_x1";
        bad.advertise();
        idle(50);
        assertEquals(1, activity.engine.devices.size());
        assertSame(listed, activity.engine.getDevice(0));
        assertEquals(-50, listed.signal);
        assertEquals(2, listed.info.layoutId);
    }

    @Test
    public void panelUnseenFor15sIsOutOfRangeAndScanRestarts() {
        start(false);
        PanelDevice a = new PanelDevice(app, "00:11:22:33:44:01", 1);
        a.advertise();
        idle(50);
        DaliDevice listed = activity.engine.getDevice(0);
        assertNotNull(listed.bluetoothDevice);
        // Backdating lastSeen imitates silence. At 14 s unseen the signal must still be the
        // advertised -60, and at 15 s it must become -255.
        listed.lastSeen = System.currentTimeMillis() - 14000;
        idle(2600);
        assertEquals(-60, listed.signal);
        listed.lastSeen = System.currentTimeMillis() - 15000;
        idle(2600);
        assertEquals(-255, listed.signal);
        // the rescan at 5.15 s drops the peripheral handles until the panel is seen again
        assertNull(listed.bluetoothDevice);
        a.advertise();
        // No idle is needed, because advertise calls onLeScan directly and at once, which restores
        // the handle and the -60 signal.
        assertNotNull(listed.bluetoothDevice);
        assertEquals(-60, listed.signal);
    }

    @Test
    public void scanMenuClearsListAndRememberedPanel() {
        start(false);
        PanelDevice a = new PanelDevice(app, "00:11:22:33:44:01", 1);
        a.advertise();
        idle(50);
        // The remembered address is set directly, so the scan action can be seen clearing it
        // together with the list.
        DaliDevice.connectedAddress = a.device.getAddress();
        clickMenu(R.id.action_scan);
        assertTrue(activity.engine.devices.isEmpty());
        assertNull(DaliDevice.connectedAddress);
        assertEquals("scanning...", status());
    }

    @Test
    public void rememberedPanelIsSelectedWhenItAdvertises() {
        start(false);
        // The address is stored under connectedDevice before the panel appears, so the panel's
        // first advertisement should make it the selected device.
        activity.getPreferences(0).edit().putString("connectedDevice", "00:11:22:33:44:01").apply();
        new PanelDevice(app, "00:11:22:33:44:01", 1).advertise();
        idle(100);
        assertNotNull(activity.engine.selectedDevice);
        assertEquals("00:11:22:33:44:01", activity.engine.selectedDevice.address);
    }

    @Test
    public void demoModeAddsOnePanelPerLayoutAndRemovesThem() throws Exception {
        start(false);
        // An empty layout_9.jpg in the app's files directory is expected to count as a layout, so
        // demo mode adds a sixth panel whose layout id is 9.
        new java.io.FileOutputStream(app.getFileStreamPath("layout_9.jpg")).close();
        clickMenu(R.id.action_demoMode);
        assertEquals(6, activity.engine.devices.size());
        assertEquals("6 test devices added", status());
        assertTrue(activity.engine.getDevice(5).simulated);
        assertEquals(9, activity.engine.getDevice(5).info.layoutId);
        // A second click toggles demo mode off and must leave the list empty.
        clickMenu(R.id.action_demoMode);
        assertTrue(activity.engine.devices.isEmpty());
    }

    @Test
    public void themeWithoutDemoModeHidesTheItem() {
        start(false);
        // 22 is the theme id that ThemesTest installs, and that theme's flags hide demo mode and
        // the layouts menu.
        activity.getPreferences(0).edit().putInt("themeId", 22).apply();
        ThemeManager.instance.loadCurrentTheme();
        idle(20);
        android.view.Menu menu = org.robolectric.Shadows.shadowOf(activity).getOptionsMenu();
        // onPreparePanel is called by hand so the item visibility matches the newly loaded theme
        // before the test reads it.
        activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertFalse(menu.findItem(R.id.action_demoMode).isVisible());
        assertFalse(menu.findItem(R.id.action_manageLayouts).isVisible());
    }
}
