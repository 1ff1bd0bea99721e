/*
 * Tests that start the app first and then check three things: which image source a device picks as
 * layout and cache files appear, how PIN tries are counted against a time stored in the activity's
 * preferences, and how the input dialog enforces length and value limits.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import app.layout.InputDialog;
import com.mivofen.dalitouch.AppTestBase;
import com.mivofen.dalitouch.R;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/** Image sources, the PIN's hour and the number dialog's input rules. */
public class DeviceRulesTest extends AppTestBase {

    /**
     * Creates or truncates the file as empty, since only its existence matters to the image
     * checks.
     */
    static void touch(File file) throws Exception {
        new FileOutputStream(file).close();
    }

    @Test
    public void imageSourcesPreferCacheThenThemeThenCustomThenBuiltIn() throws Exception {
        start(false);
        DaliDevice device = new DaliDevice(null, new Layout(3, true), 0);
        assertEquals(R.drawable.layout_color, device.getImage());
        assertEquals(R.drawable.layout_unknown, new Layout(77, true).getImageSource());
        // Once the custom layout file exists, getImage is expected to return its path instead of
        // the built-in drawable id.
        touch(Layout.getLayoutFile(3));
        assertEquals(Layout.getLayoutFile(3).getAbsolutePath(), device.getImage());
        // With false as the second argument, the custom file is expected to be ignored.
        assertEquals(R.drawable.layout_color, new Layout(3, false).getImageSource());
        touch(Layout.getThemeLayoutFile(3));
        assertEquals(Layout.getThemeLayoutFile(3).getAbsolutePath(), device.getImage());
        // The device's cache file outranks both layout files.
        touch(device.getCacheFile());
        assertEquals(device.getCacheFile().getAbsolutePath(), device.getImage());
        // a theme without custom images wins over the cached one where it has this layout
        ThemeManager.instance.currentTheme = new Theme(5);
        assertEquals(Layout.getThemeLayoutFile(3).getAbsolutePath(), device.getImage());
        ThemeManager.instance.currentTheme.enableLayouts = true;
        // With enableLayouts on, the theme file no longer wins and the cache file is chosen again.
        assertEquals(device.getCacheFile().getAbsolutePath(), device.getImage());
    }

    @Test
    public void pinTriesCountWithinAnHour() {
        start(false);
        DaliDevice device = new DaliDevice(null, new Layout(1, true), 0);
        device.setPin(1);
        device.setPin(2);
        assertEquals(2, device.getPinTries());
        activity.getPreferences(0).edit()
                .putLong("PIN-T-" + device.address, System.currentTimeMillis() - 3600001).commit();
        assertEquals(0, device.getPinTries());
        device.setPin(3);
        assertEquals(1, device.getPinTries());
    }

    @Test
    public void numberDialogAcceptsOnlyLengthAndRangeItAllows() {
        start(false);
        InputDialog dialog = new InputDialog(activity, "t", "m", value -> { });
        dialog.minLength = 4;
        dialog.maxLength = 4;
        dialog.prepare();
        idle(20);
        // Exactly four characters, leading zero included, meet a minimum and maximum length of 4.
        dialog.editText.setText("0123");
        assertTrue(dialog.isInputValid());
        assertTrue(dialog.okButton.isEnabled());
        dialog.editText.setText("12");
        assertFalse(dialog.okButton.isEnabled());
        // A maximum of 0 must mean no length limit, since "255" passes below; only the 1 to 255
        // range applies.
        dialog.minLength = 0;
        dialog.maxLength = 0;
        dialog.minValue = 1;
        dialog.maxValue = 255;
        dialog.editText.setText("");
        assertFalse(dialog.isInputValid());
        dialog.editText.setText("255");
        assertTrue(dialog.isInputValid());
        dialog.editText.setText("256");
        assertFalse(dialog.isInputValid());
    }
}
