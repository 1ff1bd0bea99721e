/*
 * Tests the panel view's options menu: the panel name field, the layout image and the custom
 * image, driven under Robolectric. openDemoPanel switches to demo mode and opens a panel view, and
 * menu() re-prepares the options menu before each look, because visibility and titles change with
 * state. pick stands in for the picker app by serving a PNG through the shadow content resolver
 * and handing the result to the fragment. Tests check titles, the item's stored name and cache
 * file, and the view's background colour.
 */
package com.mivofen.dalitouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import app.layout.LayoutFragment;
import app.layout.PickerFragment;
import app.theme.Layout;
import app.theme.ThemeManager;
import com.mivofen.dalitouch.ui.EditView;
import com.mivofen.dalitouch.ui.ItemViewFragment;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** The panel view's menu: name, custom image, layout image for a panel. */
public class PanelMenuTest extends AppTestBase {

    /** Opens the panel view of demo panel index (layouts 1 to 5 first). */
    ItemViewFragment openDemoPanel(int index) {
        // Demo mode fills the list with demo panels; waitFor polls until the grid has at least
        // index + 1 cells.
        clickMenu(R.id.action_demoMode);
        GridView grid = (GridView) content().getView();
        waitFor("cells", () -> grid.getChildCount() > index);
        grid.performItemClick(grid.getChildAt(index), index, index);
        waitFor("panel view", () -> content() instanceof ItemViewFragment);
        idle(50);
        return (ItemViewFragment) content();
    }

    /**
     * Calling onPreparePanel as the framework would before showing the menu updates item
     * visibility and titles to the current state.
     */
    Menu menu() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Hands a picked image back as the picker app does. */
    void pick(PickerFragment fragment, int color) throws Exception {
        // The fragment launches its picker through a chooser intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File file = new File(app.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This URI exists only in the shadow resolver, so the fragment must read the image through
        // the content resolver.
        Uri uri = Uri.parse("content://picker/image/1");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        fragment.onActivityResult(17897, Activity.RESULT_OK, new Intent().setData(uri));
        idle(100);
    }

    @Test
    public void nameIsStoredPerPanelAndShownAsTitleAndInList() {
        start(false);
        ItemViewFragment view = openDemoPanel(0);
        MenuItem item = menu().findItem(R.id.action_setPanelName);
        // Expanding and then selecting the item is what a tap in the action bar does.
        item.expandActionView();
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        EditView field = (EditView) item.getActionView();
        field.setText("Kitchen");
        // the field in the action bar is wide enough to show what is typed
        waitFor("field width", () -> field.titleText.getWidth() >= 80);
        // The Done key commits the name, as the OK button does later.
        field.titleText.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals("Kitchen", activity.getTitle().toString());
        assertEquals("Kitchen", view.item.getDeviceName());

        item.expandActionView();
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        assertEquals("Kitchen", field.getText());
        // While the name field is open, the custom image item is hidden; committing brings it
        // back.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_setCustomImage).isVisible());
        field.setText("");
        field.findViewById(R.id.btnOk).performClick();
        assertEquals("DALITouch", activity.getTitle().toString());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_setCustomImage).isVisible());

        field.setText("Hall");
        field.titleText.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // Going back to the list lets the test see the name on the panel's tile.
        activity.getFragmentManager().popBackStackImmediate();
        idle(100);
        GridView grid = (GridView) content().getView();
        waitFor("name in list", () -> grid.getChildCount() > 0
                && "Hall".equals(((TextView) grid.getChildAt(0).findViewById(R.id.txtItem)).getText().toString()));
    }

    @Test
    public void themeWithoutCustomImagesHidesTheImageItems() throws Exception {
        start(false);
        openDemoPanel(0);
        // After the stored theme id is changed and the theme reloaded, both image items are hidden
        // while the name item stays.
        activity.getPreferences(0).edit().putInt("themeId", 22).commit();
        ThemeManager.instance.loadCurrentTheme();
        assertFalse(menu().findItem(R.id.action_setCustomImage).isVisible());
        assertFalse(menu().findItem(R.id.action_removeCustomImage).isVisible());
        assertTrue(menu().findItem(R.id.action_setPanelName).isVisible());
    }

    @Test
    public void layoutImageForPanelThenCustomImageAndRemoval() throws Exception {
        start(false);
        ItemViewFragment view = openDemoPanel(0);
        assertEquals(1, view.item.info.layoutId);
        MenuItem setImage = menu().findItem(R.id.action_setCustomImage);
        assertEquals("Set layout image", setImage.getTitle().toString());
        assertFalse(menu().findItem(R.id.action_removeCustomImage).isVisible());

        // no image for layout 1 yet: the layouts screen opens for this panel
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, setImage);
        idle(50);
        LayoutFragment layouts = (LayoutFragment) content();
        // The layouts screen keeps the panel it was opened for, so a chosen tile is applied to
        // that panel.
        assertEquals(view.item, layouts.selectedDevice);
        layouts.btnStdLayouts.performClick();
        GridView grid = (GridView) layouts.getView().findViewById(R.id.gridView);
        waitFor("standard layouts", () -> grid.getChildCount() == 5);
        grid.getChildAt(1).findViewById(R.id.imgItem).performClick();
        waitFor("panel view again", () -> content() instanceof ItemViewFragment);
        idle(50);
        assertTrue(Layout.hasLayout(1));
        ItemViewFragment shown = (ItemViewFragment) content();
        assertNotNull(shown.backgroundDrawable);
        assertEquals("Set custom image", menu().findItem(R.id.action_setCustomImage).getTitle().toString());

        // a picked picture becomes the panel's image, cached per panel and layout
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.action_setCustomImage));
        pick(shown, Color.rgb(200, 30, 30));
        assertTrue(shown.item.hasCachedFile());
        // The cache file name ends in the layout id, here 1.
        assertTrue(shown.item.getCacheFile().getName().endsWith("_1.jpg"));
        int background = ((ColorDrawable) shown.getView().getBackground()).getColor();
        // Loose bounds rather than equality, since the picked colour (200, 30, 30) is stored as
        // JPEG.
        assertTrue(Color.red(background) > 150 && Color.green(background) < 80);
        assertTrue(menu().findItem(R.id.action_removeCustomImage).isVisible());

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.action_removeCustomImage));
        idle(100);
        assertFalse(shown.item.hasCachedFile());
        background = ((ColorDrawable) shown.getView().getBackground()).getColor();
        // A green above 80 shows the red picture (green 30) is no longer the background.
        assertTrue(Color.green(background) > 80);
    }
}
