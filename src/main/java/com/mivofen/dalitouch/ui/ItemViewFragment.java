/*
 * Shows a device's panel image with a widget overlay, and turns touches on that image into
 * normalized packets queued on the BLE engine. The touch listener maps event coordinates through
 * the image bounds that ImageView computes, clamps them to 0..1, and shows them as percentages in
 * the transient status. The options menu renames the device, picks or removes a custom image, or
 * sets a PIN; renaming and the PIN use EditView and PasswordView as action views that hide the
 * other menu items while open. New background images go through setBackgroundImage into
 * applyItemStyle, which tints the root view and the ID label from the image's average color. The
 * item field must be set before onCreateView, because it is dereferenced there.
 */
package com.mivofen.dalitouch.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import imageloader.ColorUtils;
import imageloader.ImageLoader;

import app.layout.ImageSelectionListener;
import app.layout.PickerFragment;
import app.theme.DaliDevice;
import app.theme.DaliDevice.DeviceRevision;
import app.theme.DaliEngine;
import app.theme.Layout;
import app.theme.Theme;
import app.theme.ThemeManager;
import app.ui.item.ValueItem;

import dali.protocol.NormalizedPacket;
import dali.protocol.PasswordPacket;

import com.mivofen.dalitouch.MainActivity;
import com.mivofen.dalitouch.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The Fragment which is used for displaying the panel view.
 */
public final class ItemViewFragment extends PickerFragment {
    public ImageView imageView;
    public WidgetView widgetView;
    public TextView idText;

    public DaliDevice item;
    public BitmapDrawable backgroundDrawable;
    public Point touchStart = null;

    public Menu optionsMenu;

    /**
     * Consumes down, up and cancel events. A move is consumed only after the finger has drifted
     * more than 20 pixels from the down point, and from then on every move is consumed. Example:
     * down at (100,100), then a move to (112,116) gives 144+256=400, which is not above 400, so
     * nothing is sent; a move to (113,116) gives 425, which clears touchStart and sends a packet.
     */
    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
            MainActivity activity = MainActivity.getInstance();
            DaliEngine dali = null;
            if (activity != null) dali = activity.engine;
            // Without an engine, or with a view that has no size yet, the event is left unconsumed
            // so no packet is built.
            if (dali == null || v == null || v.getWidth() == 0 || v.getHeight() == 0) return false;

            // Any other action, such as a second pointer, keeps this default but leaves consumed
            // false, so it sends nothing.
            int type = PasswordPacket.TYPE_RELEASED;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    type = PasswordPacket.TYPE_PRESSED;
                    touchStart = new Point((int)event.getX(), (int)event.getY());
                    consumed = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    type = PasswordPacket.TYPE_MOVED;
                    // Fire this in only 20 pixels steps
                    int distX;
                    int distY;
                    if (touchStart != null) {
                        distX = touchStart.x - (int)event.getX();
                        distY = touchStart.y - (int)event.getY();
                        // Comparing squared distances avoids a square root.
                        if (distX * distX + distY * distY > 20 * 20) {
                            touchStart = null;
                        }
                    }
                    // True both when the threshold has just been crossed and when touchStart was
                    // already null from an earlier move.
                    consumed = touchStart == null;
                    break;
                case MotionEvent.ACTION_UP:
                    type = PasswordPacket.TYPE_RELEASED;
                    touchStart = null;
                    consumed = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    type = PasswordPacket.TYPE_RELEASED;
                    touchStart = null;
                    consumed = true;
                    break;
                default:
                    // Nothing to do
            }

            RectF imageBounds = imageView.getImageBounds();
            float w = imageBounds.width();
            float h = imageBounds.height();
            // Width and height are zero until the view has a size, which stops a division by zero
            // below.
            if (consumed && w > 0 && h > 0) {
                // Converts to a fraction of the displayed image. Example: bounds left 40 and width
                // 400, touch at x=240, gives (240-40)/400 = 0.5. Touches outside the image give
                // values below 0 or above 1.
                float x = (event.getX() - imageBounds.left) / w;
                float y = (event.getY() - imageBounds.top) / h;
                if (dali.selectedDevice != null && dali.selectedDevice.hasLayoutImage()) {
                    if (x > 1.0f) x = 1.0f;
                    else if (x < 0) x = 0;
                    if (y > 1.0f) y = 1.0f;
                    else if (y < 0) y = 0.0f;
                    NormalizedPacket touch = new NormalizedPacket(type, x, y);
                    // Example: 0.456 rounds to 46, shown as "(46% | ...)".
                    int percentX = Math.round(x * 100.0f);
                    int percentY = Math.round(y * 100.0f);
                    dali.showTransientStatus(String.format(Locale.US, "(%d%% | %d%%)", percentX, percentY));
                    dali.bleEngine.queueCommand(touch);
                }
            }
            return consumed;
        }
    };

    /**
     * Stores the picked image in the cache file and shows it.
     * @param drawable The picked image.
     */
    @Override
    public final void onBitmapPicked(BitmapDrawable drawable) {
        // When getCacheFile returns null, the picked image is still shown but is not saved.
        File f = item.getCacheFile();
        if (f != null) {
            ColorUtils.saveDrawable(f, drawable, null);
        }
        setBackgroundImage(drawable);
    }

    /**
     * Loads the device image.
     */
    public final void loadDeviceImage() {
        // The current background bitmap is given as the loading bitmap, and the result goes to an
        // ImageSelectionListener bound to this fragment.
        ImageLoader loader = new ImageLoader(getActivity());
        loader.callback = new ImageSelectionListener(this);
        if (backgroundDrawable != null) {
            loader.loadingBitmap = backgroundDrawable.getBitmap();
        }
        loader.display(item.getImage(), null, null);
    }

    /**
     * Updates the widget overlay with the loaded {@link ValueItem}s.
     */
    public final void updateWidgets() {
        // Passes the RectF that ImageView keeps and updates in place, so later bound changes show
        // on the next redraw. A null item clears the overlay, because WidgetView draws nothing
        // when widgets is null.
        DaliDevice selectedItem = item;
        ArrayList<ValueItem> w = selectedItem != null ? selectedItem.info.widgets : null;
        WidgetView view = widgetView;
        RectF b = imageView.getImageBounds();
        view.widgets = w;
        view.bounds = b;
        view.postInvalidate();
    }

    /**
     * applyItemStyle does nothing while getView() is null; onCreateView applies the stored
     * drawable later.
     */
    public final void setBackgroundImage(BitmapDrawable image) {
        backgroundDrawable = image;
        applyItemStyle(getView());
    }

    /**
     * Sets up the option menu.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment receives no options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any existing items before inflating this fragment's menu, and keeps the menu so
        // hideMenuItems can hide and restore its items.
        menu.clear();
        inflater.inflate(R.menu.menu_item, menu);
        optionsMenu = menu;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
         // Shared by the rename and password branches so that both reach the requestFocus at the
         // end. The image branches return early instead.
         EditView ev;
        int id = item.getItemId();
        if (id == R.id.action_setPanelName) {
            ev = (EditView)item.getActionView();
            ev.hideMenuItems(optionsMenu, item);
            ev.setText(this.item.getDeviceName());
            ev.setOnEnterTextListener(new ImageSelectionListener(this));
        }
        else if (id == R.id.action_setCustomImage) {
            // Without a layout the item opens the layout view instead of the picker, which matches
            // the title that onPrepareOptionsMenu sets.
            if (Layout.hasLayout(this.item.info.layoutId)) pickImage(getString(R.string.action_setCustomImage));
            else MainActivity.getInstance().showLayoutView(this.item);

            return true;
        }
        else if (id == R.id.action_removeCustomImage) {
            // onPrepareOptionsMenu shows this item only when hasCachedFile is true. After
            // saveDrawable is called with a null drawable, the image is reloaded from
            // item.getImage().
            File f = this.item.getCacheFile();
            if (f != null) {
                ColorUtils.saveDrawable(f, null, null);
            }
            loadDeviceImage();
            return true;
        }
        else if (id == R.id.action_setPassword) {
            // PasswordView extends EditView, so it fits in ev. Its onTextEntered casts the
            // listener back to ImageSelectionListener to reach owner.item.setPin.
            ev = (PasswordView)item.getActionView();
            ev.hideMenuItems(optionsMenu, item);
            ((PasswordView)ev).setOnEnterPasswordListener(new ImageSelectionListener(this));
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        ev.requestFocus();
        return true;
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        boolean customImage;
        // currentTheme may be null, which counts as allowing custom images.
        Theme theme = ThemeManager.instance.currentTheme;
        // The custom image items are available only without a theme or with one that enables
        // layouts.
        if (theme == null || theme.enableLayouts) customImage = true;
        else customImage = false;

        // Update the "remove custom image" item
        MenuItem item = menu.findItem(R.id.action_removeCustomImage);
        if (item != null) {
            // Shown only when custom images are allowed and a cached file exists.
            item.setVisible(customImage && this.item.hasCachedFile());
        }

        // Show appropriate title in "set panel image" menu item
        boolean hasLayout = Layout.hasLayout(this.item.info.layoutId);
        item = menu.findItem(R.id.action_setCustomImage);
        if (item != null) {
            item.setVisible(customImage);
            item.setTitle(hasLayout ? R.string.action_setCustomImage : R.string.action_setLayoutImage);
        }

        // The password item depends on the device revision
        DeviceRevision rev = this.item.revision;
        item = menu.findItem(R.id.action_setPassword);
        if (item != null) {
            // Visible only when compareVersion against 0.5 is positive and against 1.0 is
            // negative, so both boundary revisions hide the item.
            item.setVisible(!(rev.compareVersion(0, 5) <= 0 || rev.compareVersion(1, 0) >= 0));
        }
    }

    /**
     * Creates the view and initializes its UI elements and listeners.
     * @param inflater LayoutInflater.
     * @param container We attach our UI hierarchy here.
     * @param savedInstanceState Unused.
     * @return The view that shall be shown.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // item must be non-null here, since its name sets the activity title.
        View v = inflater.inflate(R.layout.fragment_item_view, container, false);
        imageView = v.findViewById(R.id.imgItem);
        widgetView = v.findViewById(R.id.viewWidget);
        idText = v.findViewById(R.id.txtId);
        setActivityTitle(item.getDeviceName(), true);
        imageView.setOnTouchListener(touchListener);
        // ImageView.updateImageBounds calls listener.owner.updateWidgets, so each layout change or
        // new drawable refreshes the overlay.
        imageView.listener = new ImageSelectionListener(this);

        // Applies a background that was set before the view existed.
        applyItemStyle(v);
        return v;
    }

    /**
     * Returns early until the view, the image view and a bitmap all exist. Example: an image
     * picked before onCreateView is styled there instead.
     */
    public final void applyItemStyle(View v) {
        if (v == null || imageView == null) return;
        if  (backgroundDrawable == null || backgroundDrawable.getBitmap() == null) return;

        int avg = ColorUtils.averageColor(1.0f, backgroundDrawable.getBitmap());
        v.setBackgroundColor(avg);
        imageView.setImageDrawable(backgroundDrawable);
        // The spaces pad the ID so the colored label background reaches past the digits.
        idText.setText(String.format(Locale.US, " %d ", item.info.layoutId));

        // An image that is neither cached nor themed gets black text on a transparent label.
        // Otherwise the label takes the average color, and isLight picks black or white text for
        // contrast.
        if (!item.hasCachedFile() && !item.info.themed) {
            idText.setTextColor(Color.BLACK);
            idText.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            boolean lightBackground = ColorUtils.isLight(avg);
            idText.setTextColor(lightBackground ? Color.BLACK : Color.WHITE);
            idText.setBackgroundColor(avg);
        }
    }
}
