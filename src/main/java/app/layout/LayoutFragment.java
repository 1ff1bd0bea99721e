package app.layout;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.theme.ActionRunnable;
import app.theme.DaliDevice;
import app.theme.DaliEngine;
import app.theme.DialogRunnable;
import app.theme.Layout;
import app.theme.ImageTargetCallback;

import compat.resources.AppCompatResources;

import imageloader.ColorUtils;
import imageloader.ImageLoader;

import com.mivofen.dalitouch.MainActivity;
import com.mivofen.dalitouch.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment used to pick/preview custom theme layouts.
 *
 * @see GalleryFragment
 * @see app.theme.Layout
 */
public final class LayoutFragment extends GalleryFragment {

    /** Device the layout is selected for, or null when only browsing layouts */
    public DaliDevice selectedDevice;
    /** List of layouts modelled to the adapter */
    public ArrayList<Layout> layouts = null;
    /** Adapter for the GridView displaying the layout images */
    public final BaseAdapter layoutAdapter = new ClickHandler();

    /** The grid's adapter; its tiles' click listeners reach the fragment through it. */
    public final class ClickHandler extends BaseAdapter {
        public final LayoutFragment layoutFragment = LayoutFragment.this;


        // The "Add" entry counts as an item, so the grid shows it even when no custom layout file
        // exists.
        @Override
        public int getCount() {
            return layouts != null ? layouts.size() : 0;
        }
        @Override
        public Object getItem(int position) {
            return layouts != null ? layouts.get(position) : null;
        }
        @Override
        public long getItemId(int position) {
            // The id is the list position, the same index getView stores as the item view's tag.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rootView = convertView;

            // inflate a new item view unless one is recycled
            if (rootView == null) {
                LayoutInflater li = LayoutInflater.from(getActivity());
                rootView = li.inflate(R.layout.layout_view_item, parent, false);
                // New item views get a fixed size from the gallery's columnWidth and imageSize
                // values; recycled views keep the size they had.
                rootView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, imageSize));
            }

            // update tag such that it matches the adapter-index
            rootView.setTag(Integer.valueOf(position));

            // retrieve the item to display
            Layout item = (Layout)getItem(position);
            // A null item leaves the view as inflated or recycled, with its old listeners still
            // attached.
            if (item == null) {
                return rootView;
            }

            // provide image and it's options
            ImageView imageView = rootView.findViewById(R.id.imgItem);
            ImageView btnDelete = rootView.findViewById(R.id.btnDelete);
            ImageView btnEdit = rootView.findViewById(R.id.btnEdit);
            final TextView txtId = rootView.findViewById(R.id.txtId);
            imageLoader.display(item.getImageSource(), imageView, null);
            // Edit and delete appear only for custom layouts while browsing; when picking for a
            // device they are hidden. INVISIBLE keeps their space so items line up.
            boolean visible = item.themed && selectedDevice == null;
            btnEdit.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            btnDelete.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            btnDelete.setOnClickListener(new OuterClickListener(this, 0));

            // update the number of the layout:
            int id = item.layoutId;
            // Custom layouts show two zero-padded digits, so 7 becomes " 07 "; built-in layouts
            // show " 7 ".
            txtId.setText(String.format(item.themed ? " %02d " : " %d ", id));
            // The "Add" entry has id -1, so its number stays hidden.
            txtId.setVisibility(id >= 0 ? View.VISIBLE : View.INVISIBLE);
            // Built-in numbers show no background.
            txtId.setBackgroundColor(item.themed ? Color.BLACK : Color.TRANSPARENT);
            txtId.setTextColor(item.themed ? Color.WHITE : Color.BLACK);
            // Passing null is needed because a recycled view would otherwise keep a previous
            // item's rename listener.
            txtId.setOnClickListener(visible ? new OuterClickListener(this, 1) : null);

            // update image-clicked listener to request activity's context-menu
            imageView.setOnClickListener(imageClickListener);
            // Registration lets imageClickListener open the context menu for this image.
            // onCreateContextMenu adds entries only for custom layouts.
            registerForContextMenu(imageView);
            return rootView;
        }
    }

    /** Reference to the clicked layout-option */
    public Layout selectedLayout = null;
    /** Reference to the custom layouts button instance used to style it as active */
    public Button btnCustomLayouts;
    /** Reference to the "Standard Layout" button instance used to style it as active */
    public Button btnStdLayouts;

    /** Handles clicks on layout images: add a layout, open the context menu or load the image for the selected device */
    public final View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // get the layout from the view's adapter position:
            Layout item = layoutForView(v);
            if (item == null) {
                return;
            }

            // show image-picker if its an "Add" operation
            if (item.layoutId == -1) {
                // Clearing selectedLayout makes onBitmapPicked create a new layout instead of
                // overwriting one.
                selectedLayout = null;
                pickImage(getActivity().getString(R.string.txtSelectLayout));
                return;
            }

            // without a selected device open the popup context-menu
            if (selectedDevice == null) {
                // The context menu is opened through the activity; nothing happens if no instance
                // exists.
                Activity activity = MainActivity.getInstance();
                if (activity != null) {
                    activity.openContextMenu(v);
                }
                return;
            }

            // otherwise load the image into the selected device's layout file
            Layout info = selectedDevice.info;
            // The picked layout's image is written to the image file of the device's current
            // layout id. If no file is returned for that id, nothing is loaded.
            ActionRunnable r = new ActionRunnable(LayoutFragment.this, 2);
            File file = Layout.getLayoutFile(info.layoutId);
            if (file != null) {
                ImageLoader imageLoader = new ImageLoader(MainActivity.getInstance());
                imageLoader.callback = new ImageTargetCallback(file, r, 1);
                imageLoader.display(item.getImageSource(), null, null);
            }
        }
    };

    @Override
    public void onBitmapPicked(BitmapDrawable bmd) {
        // A null selectedLayout means add a new layout; otherwise the picked bitmap replaces that
        // layout's image.
        Layout layout = selectedLayout;

        // see if a new layout has to be added or an existing layout updated:
        if (layout == null) {
            // find the last Id used for an existing layout
            ArrayList<Layout> theLayouts = Layout.loadLayoutFiles(false);
            // Numbering starts after the last listed layout's id, or at 6 when none exist. For
            // example, if the last id is 9, the search starts at 10.
            int last = theLayouts.size() > 0 ? (theLayouts.get(theLayouts.size() - 1).layoutId + 1) : 6;

            // find the next free ID for ours
            while (Layout.hasThemeLayout(last)) last++;

            // if no free layout-ID above <last> can be found, search backward instead
            if (last > 255) {
                // Fallback search from 254 down to 6 takes the highest id with no layout at all.
                // If none is found, last stays above 255.
                for (int i = 254; i >= 6; i--) {
                    if (!Layout.hasLayout(i)) {
                        last = i;
                        break;
                    }
                }
            }

            // no layout is created if all numbers are taken
            layout = last <= 255 ? new Layout(last, true) : null;
        }

        // Null here means every id is taken; no file is written.
        if (layout == null) {
            MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                activity.showMessageDialog("Error adding Layout",
                        "Cannot add new layout! All numbers are taken, please remove a layout first.", null);
            }
            return;
        }

        // load the provided bitmap and save it to the corresponding custom layout
        File file = Layout.getLayoutFile(layout.layoutId);
        if (file != null) {
            ColorUtils.saveDrawable(file, bmd, null);
        }
        // Reloads and shows the custom list so the new or changed image appears, along with the
        // "Add" entry.
        setLayoutSource(1);
    }

    /**
     * Renames the specified layout to a new Id
     *
     * @param layout <tt>Layout</tt> instance to rename
     */
    public void showChangeNumberDialog(final Layout layout) {
        MainActivity instance = MainActivity.getInstance();
        if (instance == null || layout == null) {
            return;
        }

        // show input-dialog
        InputDialog dialog = new InputDialog(instance, "Change Layout Number",
                String.format(Locale.US, "Enter a unique layout number between 1 and %d", 255),
                new RenameLayoutListener(this, layout, instance));
        // The dialog starts at the current id and accepts 1 to 255.
        dialog.initialValue = layout.layoutId;
        dialog.minValue = 1;
        dialog.maxValue = 255;
        dialog.prepare();
    }

    /**
     * Loads the image resources for user defined layouts and configures button-views for
     * their respective visual state.
     * Note: this method refreshes the <code>GridView</code> instance associated with LayoutFragment
     *
     * @param layoutType 1 for custom layouts, 2 for standard layouts
     */
    public void setLayoutSource(final int layoutType) {
        // Both buttons must already be found by onCreateView, since styleButton dereferences them.
        styleButton(btnCustomLayouts, layoutType == 1);
        styleButton(btnStdLayouts, layoutType == 2);

        ArrayList<Layout> theLayouts;
        // The "Add" entry is appended last so it shows at the end. Its id of -1 is what
        // imageClickListener checks for.
        if (layoutType == 1) {
            // load custom layouts
            theLayouts = Layout.loadLayoutFiles(false);
            // add special "ADD" layout
            theLayouts.add(new Layout(-1, false));
        } else {
            // load std layouts:
            theLayouts = Layout.getBuiltInLayouts();
        }
        // update the adapter's list and refresh the gridView:
        layouts = theLayouts;
        // The list is swapped before the refresh; indices from before the swap can point at
        // different layouts.
        layoutAdapter.notifyDataSetChanged();
    }

    /**
     * If users selected a layout and hit the action button, context-menu callback performs
     * the selected action such as changing the image or number, emailing or removing the layout.
     *
     * @param item {@link MenuItem} selected by user.
     * @return always true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cases must match the item ids added in onCreateContextMenu. Every case acts on
        // selectedLayout as set there.
        switch (item.getItemId()) {
            case 101:
                // selectedLayout still holds the menu's layout, so the picked image overwrites
                // that layout.
                String title = getActivity().getString(R.string.txtSelectLayout);
                pickImage(title);
                break;

            case 102:
                // rename Layout to given number
                showChangeNumberDialog(selectedLayout);
                break;

            case 103: {
                // Email layout-image:
                Layout layout = selectedLayout;
                MainActivity activity = MainActivity.getInstance();
                if (activity == null) {
                    break;
                }
                // Only custom layouts get a provider URI, e.g. layout 12 maps to
                // layout/layout_12.jpg. Built-in layouts fall into the error below.
                Uri uri = layout.themed
                        ? Uri.parse(String.format(Locale.US, "content://%s/layout/layout_%d.jpg",
                                "com.mivofen.dalitouch.provider", layout.layoutId))
                        : null;
                if (uri == null) {
                    activity.showMessageDialog("Send Layout Error", "Cannot send layout: failed to retrieve image data!", null);
                    break;
                }
                // closeOnPause is cleared before the chooser pauses this activity.
                activity.closeOnPause = false;
                // SENDTO with a mailto URI limits the chooser to email apps; no recipient is
                // preset.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.US, "DALITouch: Layout #%d", layout.layoutId));
                intent.putExtra(Intent.EXTRA_TEXT, "This email contains an image-attachment with a DALITouch layout.");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivityForResult(Intent.createChooser(intent, "Send Layout"), 0);
                break;
            }

            case 104:
                // attempt to delete the layout (after confirmation)
                removeLayout(selectedLayout);
                break;
        }
        return true;
    }

    /**
     * Creates context menu's user-options to add and navigate layouts (only if the layout can be modified).
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The layout is stored here because onContextItemSelected receives only the menu item.
        Layout item = selectedLayout = layoutForView(v);
        if (item != null && item.themed) {
            // custom layouts can get a new image or number, be emailed and removed
            menu.setHeaderTitle("Layout Actions");
            menu.add(Menu.NONE, 101, 1, "Change Layout Image");
            menu.add(Menu.NONE, 102, 2, "Change Layout Number");
            menu.add(Menu.NONE, 103, 3, "Email Layout Image");
            menu.add(Menu.NONE, 104, 4, "Remove Layout");
        }
    }

    /**
     * Reads back the position tag that getView sets on every bind, recycled views included. The
     * clicked view's parent must carry that tag. A missing tag, a non-Integer tag or an
     * out-of-range index yields null.
     */
    public Layout layoutForView(View v) {
        // get tag-index from child-parent hierarchy:
        Object object = ((View) v.getParent()).getTag();
        int index = object instanceof Integer ? (Integer) object : -1;

        // retrieve the layout-item from index
        return (layouts != null && index >= 0 && index < layouts.size()) ? layouts.get(index) : null;
    }

    /**
     * Adjusts button-style and image according to its enable-state.
     *
     * @param button button to set style for.
     * @param enable flag indicating whether the button should be enabled or not: true: enabled.
     */
    public void styleButton(Button button, final boolean enable) {
        // set button style and image
        button.setTextColor(getResources().getColor(enable ? R.color.blue : R.color.gray));
        // The highlighted icon marks the active source. It goes in the top slot, above the button
        // text.
        button.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(getActivity(), enable ? R.drawable.ic_action_layout_hi : R.drawable.ic_action_layout), null, null);
    }

    public void removeLayout(final Layout item) {
        MainActivity instance = MainActivity.getInstance();
        if (instance == null || item == null) {
            return;
        }

        // run the removal dialog on the UI thread
        DeleteLayoutListener listener = new DeleteLayoutListener(this, item);
        // The confirmation dialog is posted to the UI thread; DeleteLayoutListener carries the
        // item to remove.
        instance.runOnUiThread(new DialogRunnable(instance, listener));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // set activity-title
        setActivityTitle(getString(selectedDevice == null ? R.string.txtLayouts : R.string.txtSelectLayout), true);

        // inflate the fragment's layout
        View rootView = inflater.inflate(R.layout.fragment_layout_view, container, false);

        // locate view-components
        GridView gridView = rootView.findViewById(R.id.gridView);
        // The grid is set up before the adapter is attached below.
        setupGrid(gridView);
        btnCustomLayouts = rootView.findViewById(R.id.btnCustomLayouts);
        btnStdLayouts = rootView.findViewById(R.id.btnStdLayouts);

        // setup button click listeners of options-bar:
        btnCustomLayouts.setOnClickListener(new ModeClickListener(this, 0));
        btnStdLayouts.setOnClickListener(new ModeClickListener(this, 1));

        // initially show custom layouts and set the grid's adapter
        setLayoutSource(1);
        // The list is loaded first, so the adapter has data when attached.
        gridView.setAdapter(layoutAdapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // stop any running scans automatically
        DaliEngine controller = getController();
        if (controller != null) {
            // Scanning is stopped whenever this screen comes to the foreground.
            controller.stopScan();
        }
    }
}
