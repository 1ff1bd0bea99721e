/*
 * Tests PIN handling for protected panels under Robolectric: the Enter PIN dialog and its try
 * count, sending the right PIN, and setting a PIN from the action bar on old firmware. Each test
 * connects to a stub panel with a chosen revision and PIN. enterPin and touch then play the user's
 * part, and the tests check the item, preferences and dialog titles. A touch on a protected panel
 * is what brings the PIN dialog back.
 */
package com.mivofen.dalitouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.theme.DaliDevice;
import com.mivofen.dalitouch.ui.ItemViewFragment;
import com.mivofen.dalitouch.ui.PasswordView;
import stubs.PanelDevice;

import org.junit.Test;

/** Protected panels, PIN entry and its tries, Set PIN. */
public class PinTest extends AppTestBase {

    PanelDevice panel;

    /**
     * Connects to a stub panel with the given firmware revision string and PIN.
     */
    ItemViewFragment connect(String revision, int pin) {
        panel = new PanelDevice(app, "00:11:22:33:44:01", 1);
        panel.revision = revision;
        panel.pin = pin;
        return connect(panel);
    }

    /** Types into the showing PIN dialog and presses OK when it is enabled. */
    boolean enterPin(String pin) {
        // idle runs even when OK stays disabled, so the dialog is settled before the next check.
        AlertDialog dialog = (AlertDialog) dialog();
        EditText field = (EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0);
        field.setText(pin);
        boolean enabled = dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
        if (enabled) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idle(50);
        return enabled;
    }

    /**
     * A press at the centre of the image, enough to make a protected panel ask again.
     */
    void touch(ItemViewFragment view) {
        view.touchListener.onTouch(view.imageView, android.view.MotionEvent.obtain(0, 0,
                android.view.MotionEvent.ACTION_DOWN, view.imageView.getWidth() / 2f, view.imageView.getHeight() / 2f, 0));
        idle(50);
    }

    @Test
    public void protectedPanelAsksForPinCountsTriesAndLocksOut() {
        start(false);
        ItemViewFragment view = connect("V1.2", 4321);
        assertEquals("Enter PIN", dialogTitle().toString());
        assertFalse(enterPin("12"));
        assertTrue(enterPin("1111"));
        assertEquals(1111, view.item.pin);
        // The PIN is stored under "PIN-" plus the device address, so each panel keeps its own.
        assertEquals(1111, activity.getPreferences(0).getInt("PIN-" + panel.device.getAddress(), 0));
        touch(view);
        assertEquals("Enter PIN (2 tries)", dialogTitle().toString());
        assertTrue(enterPin("2222"));
        touch(view);
        assertEquals("Enter PIN (1 try)", dialogTitle().toString());
        assertTrue(enterPin("3333"));
        touch(view);
        assertEquals("Panel Protected", dialogTitle().toString());
    }

    @Test
    public void rightPinIsSentSoThePanelAnswersAndClearsTheTries() {
        start(false);
        ItemViewFragment view = connect("V1.2", 4321);
        assertTrue(enterPin("4321"));
        // The entry counts as one try until the panel answers.
        assertEquals(1, view.item.getPinTries());
        touch(view);
        assertNull(dialog());
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.tink));
        // the released answer says the panel is not protected: the tries are forgotten
        view.touchListener.onTouch(view.imageView, android.view.MotionEvent.obtain(0, 0,
                android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        idle(50);
        assertEquals(0, view.item.getPinTries());
    }

    @Test
    public void setPinFromTheActionBarForFirmwareBelowOne() {
        start(false);
        ItemViewFragment view = connect("V0.8", 0);
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(R.id.action_setPassword);
        assertTrue(item.isVisible());
        item.expandActionView();
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        PasswordView field = (PasswordView) item.getActionView();
        field.setText("5678");
        field.findViewById(R.id.btnOk).performClick();
        assertEquals(5678, view.item.pin);
        assertEquals(5678, activity.getPreferences(0).getInt("PIN-" + panel.device.getAddress(), 0));

        DaliDevice.DeviceRevision revision = view.item.revision;
        // Changing the revision in place and preparing the menu again checks the rule without
        // reconnecting.
        revision.major = 1;
        revision.minor = 0;
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertFalse(menu.findItem(R.id.action_setPassword).isVisible());
    }
}
