/*
 * Drives the layouts screen through its own UI under Robolectric, checking the layout files on
 * disk, the grid tiles and the dialogs that result. Each test starts the activity with the base
 * class helpers and writes layout JPEGs straight to the paths Layout gives. It then opens the
 * screen and taps tiles, hands back picked images or types into dialogs. openLayouts sets the
 * shared layouts and grid fields, so it must run before tileAction, pick or any grid access. The
 * last test goes through the content resolver instead of the screen to check the layout provider.
 */
package com.mivofen.dalitouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import app.layout.LayoutFragment;
import app.theme.Layout;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

/** The layouts screen and the layout content provider. */
public class LayoutsTest extends AppTestBase {

    /**
     * Opaque pure green, used as the colour of every picked image so the tile's pixels can be
     * checked against it later.
     */
    static final int LIME = 0xff00ff00;

    LayoutFragment layouts;
    GridView grid;

    /**
     * The menu action replaces the content with the layout fragment, whose view holds the grid;
     * idle gives the adapter time to create the tiles that the tests count.
     */
    void openLayouts() {
        clickMenu(R.id.action_manageLayouts);
        layouts = (LayoutFragment) content();
        grid = (GridView) layouts.getView().findViewById(R.id.gridView);
        idle(50);
    }

    /**
     * Writes a solid 40x30 JPEG at the path Layout gives for id, so the screen finds a custom
     * layout with that number without going through the picker.
     */
    void writeLayout(int id) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(Layout.getLayoutFile(id))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Answers a picker that the screen has just started: writes a lime PNG to the cache directory
     * and registers its file URI with the shadow content resolver, so the fragment's own stream
     * read finds the data.
     */
    void pick() throws Exception {
        // Taking the started intent removes it from the shadow's queue, so each call matches one
        // picker start and fails if none happened.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        File file = new File(app.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(LIME);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(file);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        layouts.onActivityResult(17897, Activity.RESULT_OK, new Intent().setData(uri));
        idle(100);
    }

    static void assertNotNull(Object o) {
        org.junit.Assert.assertNotNull(o);
    }

    /** Opens the tile's context menu as a tap does, then picks action id. */
    void tileAction(int index, int id) {
        grid.getChildAt(index).findViewById(R.id.imgItem).performClick();
        assertNotNull(layouts.selectedLayout);
        layouts.onContextItemSelected(new RoboMenuItem(id));
        idle(50);
    }

    /**
     * The dialog's EditText is the first child of its custom view. OK is pressed only when the
     * dialog enabled it, and the returned flag lets tests check which inputs the dialog refuses.
     */
    boolean enterNumber(String text) {
        AlertDialog dialog = (AlertDialog) dialog();
        ((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
        boolean enabled = dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
        if (enabled) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(50);
        }
        return enabled;
    }

    @Test
    public void tabsShowCustomWithAddTileAndStandardLayouts() throws Exception {
        start(false);
        writeLayout(7);
        openLayouts();
        assertEquals("Layouts", activity.getTitle().toString());
        assertEquals(2, grid.getChildCount());
        assertEquals(activity.getColor(R.color.blue), layouts.btnCustomLayouts.getCurrentTextColor());
        Drawable active = layouts.btnCustomLayouts.getCompoundDrawables()[1];
        layouts.btnStdLayouts.performClick();
        idle(50);
        assertEquals(5, grid.getChildCount());
        assertEquals(activity.getColor(R.color.gray), layouts.btnCustomLayouts.getCurrentTextColor());
        // Comparing constant states checks that a different icon was set, not just the same one
        // redrawn.
        assertNotSame(active.getConstantState(), layouts.btnCustomLayouts.getCompoundDrawables()[1].getConstantState());
        layouts.btnCustomLayouts.performClick();
        idle(50);
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void addTakesNextFreeNumberOrCountsDownOrSaysAllTaken() throws Exception {
        start(false);
        openLayouts();
        // With no custom layouts the only tile is the add tile.
        grid.getChildAt(0).findViewById(R.id.imgItem).performClick();
        pick();
        assertTrue(Layout.getLayoutFile(6).exists());

        writeLayout(255);
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.imgItem).performClick();
        pick();
        assertTrue(Layout.getLayoutFile(254).exists());

        // Together with 6, 254 and 255 from above, this fills every number from 6 to 255.
        for (int id = 7; id < 254; id++) {
            writeLayout(id);
        }
        // Clearing the selection and calling pickImage directly starts an add without tapping a
        // tile.
        layouts.selectedLayout = null;
        layouts.pickImage("add");
        pick();
        assertEquals("Error adding Layout", dialogTitle().toString());
    }

    @Test
    public void changeNumberRefusesTakenNumbersAndRenames() throws Exception {
        start(false);
        writeLayout(7);
        writeLayout(8);
        openLayouts();
        tileAction(0, 102);
        assertEquals("Change Layout Number", dialogTitle().toString());
        // the current number is valid, so OK starts enabled
        assertTrue(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertFalse(enterNumber("256"));
        assertFalse(enterNumber("0"));
        assertTrue(enterNumber("8"));
        assertEquals("Layout 8 exists!", dialogTitle().toString());
        assertEquals("Please choose another number or delete conflicting layout first!",
                shadowOf((AlertDialog) dialog()).getMessage().toString());
        dialog().dismiss();

        // An empty file at the theme layout path for 9 is enough for the dialog to treat 9 as
        // defined by the active theme.
        new FileOutputStream(Layout.getThemeLayoutFile(9)).close();
        tileAction(0, 102);
        assertTrue(enterNumber("9"));
        assertEquals("This layout number is defined in the active theme and cannot be used!",
                shadowOf((AlertDialog) dialog()).getMessage().toString());
        dialog().dismiss();

        tileAction(0, 102);
        assertTrue(enterNumber("12"));
        assertFalse(Layout.getLayoutFile(7).exists());
        assertTrue(Layout.getLayoutFile(12).exists());
    }

    @Test
    public void changeImageEmailAndRemoveAfterConfirmation() throws Exception {
        start(false);
        writeLayout(7);
        openLayouts();
        byte[] before = Files.readAllBytes(Layout.getLayoutFile(7).toPath());
        tileAction(0, 101);
        pick();
        assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(Layout.getLayoutFile(7).toPath())));
        // the tile shows the new picture at once, cross-faded in when it was loaded afresh; the mask
        // allows for the JPEG shifting each channel a little
        Drawable tile = ((ImageView) grid.getChildAt(0).findViewById(R.id.imgItem)).getDrawable();
        if (tile instanceof TransitionDrawable) tile = ((TransitionDrawable) tile).getDrawable(1);
        // ORing 0x0f0f0f into both sides sets the low four bits of each channel, so values that
        // differ only there compare equal: a JPEG green of 0xf4 and the lime 0xff both become
        // 0xff.
        assertEquals(LIME | 0x0f0f0f, ((BitmapDrawable) tile).getBitmap().getPixel(20, 15) | 0x0f0f0f);

        tileAction(0, 103);
        // Mailing keeps the activity open while it is paused for the chooser.
        assertFalse(activity.closeOnPause);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The attachment is a content URI from the app's provider, built from the layout's file
        // name, not a file path.
        assertEquals(Uri.parse("content://com.mivofen.dalitouch.provider/layout/layout_7.jpg"),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));

        grid.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        idle(50);
        assertEquals("Remove Layout", dialogTitle().toString());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertFalse(Layout.getLayoutFile(7).exists());
        // Only the add tile is left.
        assertEquals(1, grid.getChildCount());
    }

    @Test
    public void providerServesLayoutJpegsReadOnlyAndRefusesOtherUris() throws Exception {
        start(false);
        writeLayout(7);
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://com.mivofen.dalitouch.provider/layout/layout_7.jpg");
        assertEquals("image/jpeg", resolver.getType(uri));
        assertArrayEquals(new String[] {"image/jpeg"}, resolver.getStreamTypes(uri, "image/*"));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(Layout.getLayoutFile(7).toPath()), in.readAllBytes());
        }
        // Opening for writing must throw IOException; reaching write means a writable stream was
        // handed out.
        try (java.io.OutputStream out = resolver.openOutputStream(uri)) {
            out.write(1);
            org.junit.Assert.fail("written");
        } catch (java.io.IOException expected) {
        }
        Uri other = Uri.parse("content://com.mivofen.dalitouch.provider/other/layout_7.jpg");
        assertNull(resolver.getType(other));
        try {
            resolver.openInputStream(other).close();
            org.junit.Assert.fail("served");
        } catch (FileNotFoundException expected) {
        }
    }
}
