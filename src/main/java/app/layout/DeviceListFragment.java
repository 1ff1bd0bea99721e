/*
 * Shows the engine's devices as a grid of thumbnail cells and drives the main options menu. The
 * adapter reads the engine's device list on every call and binds each cell's name and thumbnail.
 * It tags each cell with its position so that onThumbnailLoaded can later color the ID label and
 * signal bars from the loaded image. onPrepareOptionsMenu computes noDemoDevices, which
 * onOptionsItemSelected reads to decide whether the demo item adds or removes simulated devices.
 * Resuming clears any selected device and restarts scanning, and openThemes asks for a login
 * before showing themes when no account or password is stored.
 */
package app.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.theme.DaliDevice;
import app.theme.DaliEngine;
import app.theme.Layout;
import app.theme.PrefsHelper;
import app.theme.Theme;
import app.theme.ThemeManager;

import logging.AppLog;

import imageloader.ColorUtils;

import com.mivofen.dalitouch.MainActivity;
import com.mivofen.dalitouch.R;
import com.mivofen.dalitouch.ui.SignalBarsView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public final class DeviceListFragment extends GalleryFragment {

    // Instance fields

    public Menu optionsMenu;
    
    /**
     * Nothing is cached here: count and items come straight from engine.devices, so replacing that
     * list changes what later calls return, and a missing engine gives an empty grid.
     */
    public final BaseAdapter deviceAdapter = new BaseAdapter() {
        
        @Override
        public int getCount() {
            DaliEngine engine = getController();
            return engine != null ? engine.devices.size() : 0;
        }
        
        @Override
        public Object getItem(final int location) {
            DaliEngine engine = getController();
            return engine != null ? engine.getDevice(location) : null;
        }
        
        @Override
        public long getItemId(final int position) {
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {
            // Returns null, rather than a view, when the fragment has no activity or getItem gave
            // no device.
            final DaliDevice device = (DaliDevice) getItem(position);
            Activity activity = getActivity();
            if (activity == null || device == null)
                return null;
            
            // Set only on the inflation path below; a recycled cell skips that block and is looked
            // up at the null check further down.
            TextView textView = null;
            
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.main_view_item, parent, false);

                // Every new cell is sized from the columnWidth and imageSize fields, and its text
                // metrics below are derived from imageSize.
                convertView.setLayoutParams(
                        new AbsListView.LayoutParams(columnWidth, imageSize));

                // Set proper title text size and margins
                float fontScale = getResources().getDisplayMetrics().scaledDensity;
                // The label band is 9.5% of the cell height and the text fills 60% of it,
                // converted to sp and clamped to 12..30. For example, imageSize 300 and
                // scaledDensity 2 give textHeight 28.5 and textSize 8, which is raised to 12.
                // vertBorder is then (28.5 - 24) / 2, truncated to 2 px.
                float textHeight = imageSize * 0.095f;
                int textSize = (int) (textHeight * 0.6f / fontScale);
                if (textSize > 30)
                    textSize = 30;
                else if (textSize < 12)
                    textSize = 12;
                int vertBorder = (int) ((textHeight
                        - (textSize * fontScale)) / 2);
                if (vertBorder < 0)
                    vertBorder = 0;
                // The horizontal margin is 5 dp in pixels, for example 10 px at density 2, and it
                // is raised to vertBorder whenever that is larger.
                int horBorder = (int) (getResources().getDisplayMetrics().density * 5);
                if (horBorder < vertBorder)
                    horBorder = vertBorder;
                textView = convertView.findViewById(R.id.txtItem);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        textView.getLayoutParams();
                params.setMargins(horBorder, vertBorder, 0, 0);
                textView.requestLayout();
                // setTextSize with a plain number is in sp, which is why textSize was divided by
                // scaledDensity above.
                textView.setTextSize(textSize);
                
                // adjust signal bars margins
                SignalBarsView sigBars = convertView.findViewById(R.id.viewSigBars);
                // The signal bars reuse the same vertical margin, and use the horizontal margin on
                // both sides.
                params = (RelativeLayout.LayoutParams)
                        sigBars.getLayoutParams();
                params.setMargins(horBorder, vertBorder, horBorder, 0);
                sigBars.requestLayout();
            }
            if (textView == null)
                textView = convertView.findViewById(R.id.txtItem);

            String text = device.getDeviceName();
            textView.setText(text);
            // A null or empty name hides the label with INVISIBLE, so the label still occupies its
            // space in the cell layout.
            if (text == null || text.isEmpty())
                textView.setVisibility(View.INVISIBLE);
            else
                textView.setVisibility(View.VISIBLE);
            // onThumbnailLoaded reads this position back from the cell to find its device. It must
            // be refreshed on every bind because cells are reused for other positions.
            convertView.setTag(position);
            
            // load thumbnail into imageView
            imageLoader.display(device.getImage(),
                    convertView.findViewById(R.id.imgItem),
                    convertView);
            return convertView;
        }
    };
    
    /**
     * Runs on the main looper. Every message calls openThemes(true), which opens the login dialog
     * only when credentials are missing and otherwise does nothing.
     */
    public final Handler refreshHandler = new Handler(
            Looper.getMainLooper()) {
        
        @Override
        public void handleMessage(Message msg) {
            openThemes(true);
        }
    };
    
    /**
     * Recomputed on each onPrepareOptionsMenu pass: true when no engine device is simulated. The
     * demo menu action uses it to choose between adding and removing test devices.
     */
    public boolean noDemoDevices = true;
    
    // Init methods
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected callbacks are not invoked.
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        setActivityTitle(null, false);
        
        // Inflate the layout for this fragment
        final GridView result =
                (GridView) inflater.inflate(R.layout.fragment_main_view,
                        container, false);
        setupGrid(result);
        result.setOnItemClickListener(new DeviceItemClickListener(this));
        result.setAdapter(deviceAdapter);
        
        // The flag is stored before the message is posted, so the automatic login prompt happens
        // only when the key is absent, i.e. on the first creation.
        if (!PrefsHelper.hasPref("didPresentThemesLogin")) { 
            // if no login was requested yet, do that now
            PrefsHelper.putBoolPref("didPresentThemesLogin", true);
            // Posting the message defers openThemes until a later pass of the main loop, after
            // onCreateView has returned.
            refreshHandler.sendEmptyMessage(0);
        }
        
        return result;
    }

    // Overriding methods

    @Override
    public void onThumbnailLoaded(final BitmapDrawable image,
            final Object tag) {
        // The tag is the cell view; its own tag holds the position that getView stored, so a
        // reused cell resolves to the device it currently shows.
        final View layoutView = (View) tag;
        final int position = (Integer) layoutView.getTag();
        DaliDevice device = (DaliDevice) deviceAdapter.getItem(position);
        if (device == null)
            return;
        SignalBarsView sigBars = layoutView.findViewById(R.id.viewSigBars);
        TextView txtId = layoutView.findViewById(R.id.txtId);
        // Locale.US keeps the digits ASCII, and the padding spaces frame the number, e.g. layout 7
        // is shown as " 7 ".
        txtId.setText(String.format(Locale.US, " %d ", device.info.layoutId));
        // Set ID and signal bar colors to match the layout thumbnail
        // when the layout file is available or the layout is themed
        int color;
        // Colors are taken from the image only when the device has a cached layout file or a
        // themed layout; otherwise both views fall back to black on transparent.
        if (device.hasCachedFile() || device.info.themed) {
            // A missing image passes a null bitmap to averageColor.
            Bitmap bitmap = image != null ? image.getBitmap() : null;
            color = ColorUtils.averageColor(1.0f, bitmap);
            // Light backgrounds get black text and dark backgrounds get white text. A separate
            // average, with a different first argument, sets the signal-bar background.
            txtId.setTextColor(!ColorUtils.isLight(color)
                    ? Color.WHITE : Color.BLACK);
            txtId.setBackgroundColor(color);
            
            color = ColorUtils.averageColor(0.0f, bitmap);
            // Dark bars are used on a light average color.
            sigBars.setDarkTheme(ColorUtils.isLight(color));
            sigBars.setBackgroundColor(color);
        } else {
            txtId.setTextColor(Color.BLACK);
            txtId.setBackgroundColor(Color.TRANSPARENT);
            sigBars.setDarkTheme(true);
            sigBars.setBackgroundColor(Color.TRANSPARENT);
        }
        // The signal level is applied in both branches, so bars reflect device.signal whether or
        // not colors were derived.
        sigBars.setSignalLevel(device.signal);
    }
    
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        DaliEngine engine = getController();
        Theme theme = ThemeManager.instance.currentTheme;
        
        boolean hasSimulated = false;
        if (engine != null) {
            // Stops at the first simulated device; one is enough to treat the list as demo mode.
            for (DaliDevice device : engine.devices) {
                if (device.simulated) {
                    hasSimulated = true;
                    break;
                }
            }
        }
        boolean layoutsEnabled = true;
        boolean demoModeEnabled = true;
        
        // if a theme is selected, hide menu items not enabled by the theme
        if (theme != null) {
            // Without a current theme both items stay visible; a theme can only hide them.
            if (!theme.enableLayouts)
                layoutsEnabled = false;
            if (!theme.enableDemoMode)
                demoModeEnabled = false;
        }
        
        noDemoDevices = !hasSimulated;
        MenuItem demoItem = menu.findItem(R.id.action_demoMode);
        if (demoItem != null) {
            // Entering demo mode is offered when no simulated devices exist, and leaving it is
            // offered when at least one does.
            demoItem.setTitle(noDemoDevices ? R.string.action_enterDemoMode
                    : R.string.action_exitDemoMode);
            demoItem.setVisible(demoModeEnabled);
        }
        
        MenuItem item = menu.findItem(R.id.action_manageLayouts);
        if (item != null)
            item.setVisible(layoutsEnabled);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        DaliEngine engine = getController();
        if (engine == null)
            return false;
        
        int id = item.getItemId();
        // Scanning is stopped and the list emptied, and the grid is refreshed before the connected
        // address is cleared in memory and in preferences; scanning is then restarted from an
        // empty list.
        if (id == R.id.action_scan) {
            engine.stopScan();
            engine.devices = new ArrayList<>();
            
            MainActivity launcher = MainActivity.getInstance();
            if (launcher != null)
                launcher.refreshDeviceList();
            
            DaliDevice.connectedAddress = null;
            PrefsHelper.putStringPref("connectedDevice",
                    DaliDevice.connectedAddress);
            engine.startScan();
            return true;
        } else if (id == R.id.action_manageLayouts) {
            MainActivity instance = MainActivity.getInstance();
            if (instance != null)
                instance.showLayoutView(null);
            return true;
        } else if (id == R.id.action_manageThemes) {
            openThemes(false);
            return true;
        } else if (id == R.id.action_demoMode) {
            // Demo mode collects fallback layouts from LAYOUT_DRAWABLES, skipping negative ids,
            // and merges in both sets of layout files. It then sorts them and builds one device
            // per layout, so the grid follows the sorted order.
            if (noDemoDevices) {
                // load simulation devices
                // first, add all fallback layouts
                ArrayList<Layout> layouts = new ArrayList<Layout>();
                for (int layoutId : Layout.LAYOUT_DRAWABLES.keySet()) {
                    if (layoutId < 0)
                        continue;
                    layouts.add(new Layout(layoutId, true));
                }
                // next, add all known layouts
                Layout.mergeLayouts(layouts, Layout.loadLayoutFiles(false));
                Layout.mergeLayouts(layouts, Layout.loadLayoutFiles(true));
                
                // sort layout list
                Layout.sortLayouts(layouts);
                
                // create simulation devices from layouts
                ArrayList<DaliDevice> devices = new ArrayList<>();
                for (Layout layout : layouts) {
                    DaliDevice device = new DaliDevice(null, layout, 0);
                    // The largest possible long is used as the last-seen time for every test
                    // device.
                    device.lastSeen = Long.MAX_VALUE;
                    devices.add(device);
                }
                // Replacing the list discards any real devices found so far, just as leaving demo
                // mode discards every device.
                engine.devices = devices;
            } else {
                // remove simulation devices
                engine.devices = new ArrayList<DaliDevice>();
            }
            
            MainActivity launcher = MainActivity.getInstance();
            launcher.refreshDeviceList();
            // The status message only appears after devices were added; leaving demo mode empties
            // the list and shows nothing.
            if (engine.devices.size() > 0)
                engine.showTransientStatus(engine.devices.size() + " test devices added");
            return true;
        } else if (id == R.id.action_setLogLevel) {
            // AppLog.level is used directly as the checked index, so it must fall in 0..4,
            // matching ERROR through TRACE in this order.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Set Log Level")
                    .setSingleChoiceItems(new String[] {
                            "Set level to: ERROR",
                            "Set level to: WARN",
                            "Set level to: INFO",
                            "Set level to: DEBUG",
                            "Set level to: TRACE" }, AppLog.level, LogLevelDialogListener.INSTANCE)
                    .setNegativeButton(android.R.string.cancel, null).show();
            
            return true;
        } else if (id == R.id.action_exitDebugMode) {
            AppLog.log(3, "disabling debug menu");
            PrefsHelper.putBoolPref("debugMode", false);
            updateDebugMenu();
            return true;
        } else if (id == R.id.action_aboutApp) {
            // txtAbout is formatted with three arguments: two fixed values and the current
            // calendar year.
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.txtAbout, "1.8",
                            36, currentYear))
                    .setPositiveButton(android.R.string.ok, null).show();
            return true;
        }
        // Menu ids not handled above are passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onCreateOptionsMenu(final Menu menu,
            final MenuInflater inflater) {
        // Clearing first stops a repeated call from adding a second copy of every menu item.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
        // Kept so that updateDebugMenu can toggle the debug group later; until this runs the field
        // is null and updateDebugMenu returns immediately.
        optionsMenu = menu;
        updateDebugMenu();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        DaliEngine engine = getController();
        if (engine != null) {
            // Coming back with a device still selected means a device screen was left. The
            // selection is cleared, the link is disconnected, and the saved connected address is
            // erased in memory and in preferences before scanning resumes with the spinner shown.
            if (engine.selectedDevice != null) {
                AppLog.log(4, "DALIEngine.deselectDevice");
                engine.selectedDevice = null;
                engine.bleEngine.disconnect();
                DaliDevice.connectedAddress = null;
                PrefsHelper.putStringPref("connectedDevice", null);
                engine.startScan();
                MainActivity launcher = MainActivity.getInstance();
                if (launcher != null) {
                    launcher.setSpinnerVisible(true);
                    setActivityTitle(null, false);
                }
            } else {
                engine.startScan();
            }
        }
    }
    
    /**
     * Without both a stored account and a password, a login dialog opens carrying the refresh
     * flag. With credentials, the themes view opens only when refresh is false, so the startup
     * call with true does nothing then.
     */
    public void openThemes(boolean refresh) {
        String account = PrefsHelper.getStringPref("themeAccount");
        String password = PrefsHelper.getStringPref("themePassword");
        if (account == null || password == null) {
            LoginDialog dialog = new LoginDialog(getActivity(),
                    new ConnectListener(this, refresh));
            dialog.builder.create().show();
        } else if (!refresh) {
            MainActivity launcher = MainActivity.getInstance();
            if (launcher != null)
                launcher.showThemesView();
        }
    }
    
    /** Reopens the themes screen once the login dialog is closed, unless refresh is set. */
    public static final class ConnectListener implements LoginDialog.LoginListener {
        public final DeviceListFragment owner;
        public final boolean refresh;

        public ConnectListener(DeviceListFragment owner, boolean refresh) {
            this.owner = owner;
            this.refresh = refresh;
        }
    }

    public void updateDebugMenu() {
        if (optionsMenu == null)
            return;
        // The debug group is shown when PrefsHelper.hasPref reports the debugMode key.
        optionsMenu.setGroupVisible(R.id.group_debug,
                PrefsHelper.hasPref("debugMode"));
    }
}
