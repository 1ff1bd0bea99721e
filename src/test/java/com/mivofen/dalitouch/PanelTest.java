/*
 * Tests connecting to a stub panel and using its view under Robolectric: widget download and
 * drawing, touch messages, layout change, dropped connection and leaving the view. The stub panel
 * records every message it receives in received, which the tests count and decode. The connect
 * override keeps the connected panel in a field so later checks can reach that log. Status text
 * and engine fields show the connection state after each step.
 */
package com.mivofen.dalitouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.layout.DeviceListFragment;
import app.ui.item.IndicatorItem;
import app.ui.item.RightAlignedItem;
import com.mivofen.dalitouch.ui.ItemViewFragment;
import stubs.PanelDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Connect and panel view, touch, layout change and disconnect, PIN. */
public class PanelTest extends AppTestBase {

    /**
     * Set by connect, so tests can read the connected stub's received messages.
     */
    PanelDevice panel;

    @Override
    public ItemViewFragment connect(PanelDevice panel) {
        this.panel = panel;
        return super.connect(panel);
    }

    /**
     * Same address for every test. The first widget's last four values match the box the ink check
     * scans (left 0.1, top 0.1, width 0.3, height 0.2 of the image).
     */
    PanelDevice panel(int layout) {
        return new PanelDevice(app, "00:11:22:33:44:01", layout)
                .widget(16, 2, 32768, 0, 0.1f, 0.1f, 0.3f, 0.2f)
                .widget(17, 1, 65535, 0x20, 0.5f, 0.5f, 0.4f, 0.1f);
    }

    /**
     * Calls the listener directly with a view-coordinate event and returns its result, which says
     * whether the touch was handled.
     */
    boolean touch(ItemViewFragment view, int action, float x, float y) {
        return view.touchListener.onTouch(view.imageView,
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void tappingPanelConnectsAndDrawsItsWidgets() {
        start(false);
        ItemViewFragment view = connect(panel(1));
        assertEquals("connected", status());
        assertNotNull(view.imageView.getDrawable());
        assertEquals(2, view.item.info.widgets.size());
        assertTrue(view.item.info.widgets.get(0) instanceof RightAlignedItem);
        assertTrue(view.item.info.widgets.get(1) instanceof IndicatorItem);
        assertEquals("50", view.item.info.widgets.get(0).valueText);
        assertEquals(view.item.info.widgets, view.widgetView.widgets);
        // the value "50" is solid text: over a tenth of its box is inked (hairline outlines give half that)
        Bitmap shot = Bitmap.createBitmap(view.widgetView.getWidth(), view.widgetView.getHeight(), Bitmap.Config.ARGB_8888);
        view.widgetView.draw(new Canvas(shot));
        RectF b = view.imageView.getImageBounds();
        int ink = 0;
        // Scans the first widget's box in the drawn widget layer and counts pixels with alpha
        // above 128.
        for (int y = (int) (b.top + 0.1f * b.height()); y < b.top + 0.3f * b.height(); y++) {
            for (int x = (int) (b.left + 0.1f * b.width()); x < b.left + 0.4f * b.width(); x++) {
                ink += Color.alpha(shot.getPixel(x, y)) > 128 ? 1 : 0;
            }
        }
        // With an image 300x200 the box is 90x40 = 3600 pixels, so more than 360 must be inked.
        assertTrue("ink " + ink, ink > 0.3f * b.width() * 0.2f * b.height() / 10);
        assertEquals(1, view.item.revision.major);
        assertEquals(2, view.item.revision.minor);
        // widget requests 0, 1, 2 (the empty answer ends the download)
        assertEquals(3, panel.received.size());
        assertEquals(-1, activity.engine.widgetIndex);
    }

    @Test
    public void fallbackUuidsConnectToo() {
        start(false);
        PanelDevice p = panel(1);
        p.fallbackUuids = true;
        ItemViewFragment view = connect(p);
        assertEquals("connected", status());
        assertEquals(2, view.item.info.widgets.size());
    }

    @Test
    public void panelOutOfRangeGivesToast() {
        start(false);
        PanelDevice p = panel(1);
        p.rssi = -95;
        tapPanel(p, 1);
        assertEquals("Unable to Connect: touch panel is not in range!", ShadowToast.getTextOfLatestToast());
        assertNull(activity.engine.selectedDevice);
        assertTrue(content() instanceof DeviceListFragment);
    }

    @Test
    public void touchesAreSentNormalisedAndPressPlaysClick() {
        start(false);
        ItemViewFragment view = connect(panel(1));
        float w = view.imageView.getImageBounds().width();
        float h = view.imageView.getImageBounds().height();
        float left = view.imageView.getImageBounds().left;
        float top = view.imageView.getImageBounds().top;
        assertTrue(w > 0 && h > 0);
        int before = panel.received.size();
        assertTrue(touch(view, MotionEvent.ACTION_DOWN, left + w / 2, top + h / 4));
        assertEquals("(50% | 25%)", status());
        // A 10 px move is neither handled nor sent, as the count of three messages below shows.
        assertFalse(touch(view, MotionEvent.ACTION_MOVE, left + w / 2 + 10, top + h / 4));
        // Far past the right edge, x is sent as 0xff 0xff.
        assertTrue(touch(view, MotionEvent.ACTION_MOVE, left + w + 50, top + h / 4));
        assertTrue(touch(view, MotionEvent.ACTION_UP, left + w + 50, top + h / 4));
        idle(50);
        assertEquals(before + 3, panel.received.size());
        byte[] down = panel.received.get(before);
        // Eight bytes: the six checked below plus two that this firmware adds and V0.5 leaves out.
        assertEquals(8, down.length);
        assertArrayEquals(new byte[] {(byte) 0x00, (byte) 0x80, (byte) 0x00, (byte) 0x40, 1, 0},
                java.util.Arrays.copyOf(down, 6));
        byte[] move = panel.received.get(before + 1);
        assertEquals(2, move[4]);
        assertEquals((byte) 0xff, move[0]);
        assertEquals((byte) 0xff, move[1]);
        assertEquals(0, panel.received.get(before + 2)[4]);
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.tink));
    }

    @Test
    public void oldFirmwareSendsNoChecksum() {
        start(false);
        PanelDevice p = panel(1);
        p.revision = "V0.5";
        connect(p);
        assertEquals(6, panel.received.get(0).length);
    }

    @Test
    public void layoutChangeReloadsImageAndWidgets() {
        start(false);
        ItemViewFragment view = connect(panel(1));
        int before = panel.received.size();
        // A layout switch repeats the three widget requests of a connect.
        panel.switchLayout(2);
        idle(100);
        assertEquals("layout changed", status());
        assertEquals(2, view.item.info.layoutId);
        assertEquals(2, view.item.info.widgets.size());
        assertEquals(before + 3, panel.received.size());
        // Over 4 s later the status goes back from "layout changed" to "connected".
        idle(4100);
        assertEquals("connected", status());
    }

    @Test
    public void droppedConnectionShowsDisconnectedAndRescans() {
        start(false);
        connect(panel(1));
        // Losing the link clears gatt; after the same delay the app scans again.
        panel.drop();
        idle(50);
        assertEquals("disconnected", status());
        assertNull(activity.engine.bleEngine.gatt);
        idle(4100);
        assertEquals("scanning...", status());
    }

    @Test
    public void backToListDeselectsAndRescans() {
        start(false);
        // a double tap opens one panel view, so one step back reaches the list
        tapPanel(panel(1), 2);
        waitFor("panel view", () -> content() instanceof ItemViewFragment);
        idle(100);
        // what the back key does with a fragment on the back stack
        activity.getFragmentManager().popBackStackImmediate();
        idle(50);
        assertTrue(content() instanceof DeviceListFragment);
        assertNull(activity.engine.selectedDevice);
        // Leaving the view also forgets the stored connected device.
        assertNull(activity.getPreferences(0).getString("connectedDevice", null));
        assertEquals("scanning...", status());
        assertNull(activity.engine.bleEngine.gatt);
    }

    @Test
    public void upButtonGoesBack() {
        start(false);
        connect(panel(1));
        // The home (up) button behaves like back.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL,
                new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        idle(50);
        assertTrue(content() instanceof DeviceListFragment);
    }
}
