/*
 * Lists the available themes in rows with a name, description, install state and action button,
 * and lets the user install one or return to the default layouts. The constructor captures the
 * ThemeManager instance and the main activity, and onCreateView wires the list adapter, logout
 * button and status text before calling themeManager.reload with themeListener. The adapter reads
 * visibleThemes and currentTheme on every call, so changing them and calling notifyDataSetChanged
 * redraws the list. A row button click looks up the theme by the row position stored in the
 * button's tag. It then either records the theme in preferences and starts its installation on a
 * background thread, or removes those preferences to restore the defaults.
 */
package app.layout;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.theme.DaliEngine;
import app.theme.Layout;
import app.theme.PinCallback;
import app.theme.PrefsHelper;
import app.theme.Theme;
import app.theme.ThemeManager;
import app.theme.GattRunnable;

import com.mivofen.dalitouch.MainActivity;
import com.mivofen.dalitouch.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ThemesFragment extends PickerFragment {

    // Constants
    
    /**
     * Date formatter for installed themes - we don't care about the exact time,
     * just the date.
     */
    public final SimpleDateFormat dateFormat =
            new SimpleDateFormat ("MMM d, yyyy", Locale.US);
    
    // App state fields
    
    public final ThemeManager themeManager;
    
    public final MainActivity activity;
    
    /**
     * Read from preferences in onCreateView; null means no stored login, which selects the
     * not-logged-in status and adds the extra default row in getCount.
     */
    public String account;
    
    // View references
    
    public TextView statusView;

    public ProgressBar progressBar;

    public Button logoutButton;
    
    // Special methods
    
    public ThemesFragment() {
        // Both references are taken once at construction, so the fragment keeps using the
        // instances that existed at that moment.
        this.themeManager = ThemeManager.instance;
        
        this.activity = MainActivity.getInstance();
    }
    
    // Init methods
    
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        setActivityTitle(getString(R.string.txtThemes), true);
        
        // build the layout
        View view =
                inflater.inflate(R.layout.fragment_themes_view, container,
                        false);
        
        // Get a reference to the ListView and attach this adapter
        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        
        // get a reference to the views
        account = PrefsHelper.getStringPref("themeAccount");
        logoutButton = view.findViewById(R.id.btnLogout);
        // The logout button starts hidden.
        logoutButton.setVisibility(View.INVISIBLE);
        statusView = view.findViewById(R.id.txtStatus);
        progressBar = view.findViewById(R.id.progressBar);
        // The status reads as connecting when an account is stored, and as not logged in
        // otherwise.
        statusView.setText(getString(account != null ? R.string.txtConnecting
                : R.string.txtNotLoggedIn));
        logoutButton.setOnClickListener(new ClickDispatcher(this, 2));
        
        themeManager.reload(themeListener);
        
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // stop scanning for devices while the themes are shown
        DaliEngine engine = activity.engine;
        // Device scanning is stopped whenever this screen resumes, if the activity has an engine.
        if (engine != null) {
            engine.stopScan();
        }
    }
    
    public static void applyTextColor(ThemesFragment fragment, TextView view,
            boolean selected) {
        // Selected rows are drawn in black and the others in the gray color resource.
        int colorId = selected ? Color.BLACK : fragment.getResources().getColor(
                R.color.gray);
        view.setTextColor(colorId);
    }
    
    // Overriding methods
    
    public final BaseAdapter adapter = new BaseAdapter() {
        
        @Override
        public int getCount() {
            // One empty theme for default layouts, plus all available themes
            int count = themeManager.visibleThemes.size();
            // The default row is counted only when there is no account or no visible theme. For
            // example, 3 themes with an account give 3 rows, 3 themes without an account give 4,
            // and 0 themes always give 1.
            if (account == null || count == 0)
                ++count;
            return count;
        }
        
        @Override
        public Object getItem(final int location) {
            // theme at location will be null if the first, empty item is used
            return themeManager.getTheme(location);
        }
        
        @Override
        public long getItemId(final int position) {
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {
            // First build a new row view as needed
            final View view;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                view = inflater.inflate(R.layout.themes_view_item, parent,
                        false);
            } else {
                view = convertView;
            }

            // Set the contents of the row
            TextView nameView = view.findViewById(R.id.txtName);
            TextView dateView = view.findViewById(R.id.txtDate);
            TextView statusView = view.findViewById(R.id.txtStatus);
            TextView detailsView = view.findViewById(R.id.txtInfo);
            Button button = view.findViewById(R.id.btnInstall);
            // The position is rewritten on every bind because rows are recycled;
            // ThemeClickListener reads it back to find the theme.
            button.setTag(position);
            button.setOnClickListener(clickListener);
            Theme theme = (Theme) getItem(position);
            Theme currentTheme = themeManager.currentTheme;
            // A row is selected when it holds the same object as the current theme or the same
            // themeId. This includes both being null, which marks the default row while no theme
            // is active.
            boolean isSelected = currentTheme == theme
                    || (currentTheme != null && theme != null
                            && currentTheme.themeId == theme.themeId);
            button.setVisibility(View.VISIBLE);
            if (theme != null) {
                nameView.setText(theme.name);
                detailsView.setText(theme.description);
                if (isSelected) {
                    Date date = theme.getThemeDate();
                    boolean updateAvailable = theme.isUpdateAvailable();
                    // state 3: installation failed, state 1: installing
                    boolean error = theme.state == 3;
                    dateView.setText(dateFormat.format(date));
                    // The status is chosen in order: state 1 shows installing, then state 3 shows
                    // the error text, then an available update, and otherwise installed.
                    statusView.setText(theme.state == 1
                            ? getString(R.string.txtThemeStatus_installing)
                            : (error ? getString(R.string.txtThemeStatus_error)
                            : (updateAvailable
                            ? getString(R.string.txtThemeStatus_update)
                            : getString(R.string.txtThemeStatus_installed))));
                    // The button offers a retry after a failed install and an update otherwise,
                    // but it stays visible only when an update is available.
                    button.setText(getString(error ? R.string.btnRetryInstall
                            : R.string.btnUpdate));
                    
                    if (!updateAvailable)
                        button.setVisibility(View.INVISIBLE);
                } else {
                    // An unselected theme shows no date or status and offers installation.
                    dateView.setText("");
                    statusView.setText("");
                    button.setText(getString(R.string.btnInstall));
                }
            } else {
                // In the default row the date field carries the installed text when no theme is
                // active, and the button is hidden then because the defaults are already in use.
                nameView.setText(getString(R.string.txtThemesDefault));
                dateView.setText(isSelected ? getString(
                        R.string.txtThemeStatus_installed) : "");
                statusView.setText("");
                detailsView.setText(getString(R.string.txtThemesDefaultInfo));
                button.setText(getString(R.string.btnInstall));
                if (isSelected)
                    button.setVisibility(View.INVISIBLE);
            }
            // Text colors are set on every bind so that a recycled row does not keep the previous
            // row's selection color.
            applyTextColor(ThemesFragment.this, nameView, isSelected);
            applyTextColor(ThemesFragment.this, dateView, isSelected);
            applyTextColor(ThemesFragment.this, statusView, isSelected);
            applyTextColor(ThemesFragment.this, detailsView, isSelected);
            return view;
        }
    };
    
    public final View.OnClickListener clickListener = new ThemeClickListener();

    /** Installs the theme of the clicked row, or goes back to the default layouts. */
    public final class ThemeClickListener implements View.OnClickListener {
        public final ThemesFragment fragment = ThemesFragment.this;

        @Override
        public void onClick(final View view) {
            // The button's tag is the Integer position set in getView, so the lookup matches the
            // visible row.
            final Theme theme =
                    themeManager.getTheme((Integer) view.getTag());
            if (theme != null) {
                // The callback receives this listener and is told progress 0.0 before any setting
                // is written.
                PinCallback callback = new PinCallback(this, 3);
                callback.updateInstallProgress(0.0, true);
                
                // store the selected theme
                PrefsHelper.putIntPref("themeId", theme.themeId);
                PrefsHelper.putStringPref("themeName", theme.name);
                PrefsHelper.putStringPref("themeInfo", theme.description);
                PrefsHelper.putBoolPref("themeUseNameAsTitle", theme.useNameAsTitle);
                PrefsHelper.putBoolPref("themeEnableLayouts", theme.enableLayouts);
                PrefsHelper.putBoolPref("themeEnableDemoMode", theme.enableDemoMode);
                // The timestamp is in whole seconds, e.g. 5,500 ms becomes 5, and is written as a
                // long through the preferences editor. The write is skipped when no preferences
                // object is available.
                long timestamp = new Date().getTime() / 1000L;
                SharedPreferences preferences = PrefsHelper.getPrefs();
                if (preferences != null) {
                    preferences.edit().putLong("themeTimestamp", timestamp).apply();
                }
                PrefsHelper.putBoolPref("themeError", true);
                
                // mark as installing and start the installation
                theme.state = 1;
                themeManager.currentTheme = theme;
                themeManager.visibleThemes = themeManager.getVisibleThemes();
                Layout.removeThemeLayouts();
                new Thread(new GattRunnable(themeManager, theme, callback, 1)).start();
            } else {
                // reset to the default theme
                // Removes every key the install branch writes, including timestamp and error.
                PrefsHelper.removePref("themeId");
                PrefsHelper.removePref("themeName");
                PrefsHelper.removePref("themeInfo");
                PrefsHelper.removePref("themeUseNameAsTitle");
                PrefsHelper.removePref("themeEnableLayouts");
                PrefsHelper.removePref("themeEnableDemoMode");
                PrefsHelper.removePref("themeTimestamp");
                PrefsHelper.removePref("themeError");
                // Clearing currentTheme makes the default row the selected one on the next bind.
                themeManager.currentTheme = null;
                themeManager.visibleThemes = themeManager.getVisibleThemes();
                Layout.removeThemeLayouts();
            }
            // Both branches end by redrawing the list from the updated ThemeManager state.
            adapter.notifyDataSetChanged();
        }

    }
    
    /** Listens for status changes to update the UI for the themes list. */
    public final ThemeManager.ThemeListener themeListener = new ThemeListener();

    /** Names the screen that LoginResultRunnable updates with the login result. */
    public final class ThemeListener implements ThemeManager.ThemeListener {
        public final ThemesFragment fragment = ThemesFragment.this;
    }
}
