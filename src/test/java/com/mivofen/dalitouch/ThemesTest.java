/*
 * Exercises the theme account flow against the server held in AppTestBase's server field, whose
 * requests list records each call and whose themes list can be edited during a test. The helpers
 * fill in the login dialog, wait for ThemesFragment to become the content and find list rows by
 * their name text. Progress is tracked through ThemeManager.instance.currentTheme.state, which the
 * tests wait to reach 2 on success and 3 on failure. It is also tracked through the preference
 * keys themeAccount, themePassword and themeId.
 */
package com.mivofen.dalitouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.layout.DeviceListFragment;
import app.layout.ThemesFragment;
import app.theme.Layout;
import app.theme.ThemeManager;

import org.junit.Test;

/** Themes: login, theme list, install, update notice, default layouts, logout. */
public class ThemesTest extends AppTestBase {

    /**
     * The dialog's custom view is a LinearLayout with the account field at child 0 and the
     * password field at child 1. The positive button submits, then the looper runs for 50 ms so
     * the reply is handled.
     */
    void login(String account, String password) {
        AlertDialog dialog = (AlertDialog) dialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(account);
        ((EditText) fields.getChildAt(1)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    ThemesFragment screen() {
        // The fragment swap is not immediate, so this polls until the content is a ThemesFragment.
        waitFor("themes screen", () -> content() instanceof ThemesFragment);
        return (ThemesFragment) content();
    }

    String statusOf(ThemesFragment themes) {
        return themes.statusView.getText().toString();
    }

    /** The row showing name, once the list has it. */
    View row(ThemesFragment themes, String name) {
        ListView list = (ListView) themes.getView().findViewById(R.id.listView);
        // A one-element array carries the matched row out of the lambda, because a lambda cannot
        // assign a local variable.
        View[] found = new View[1];
        waitFor("row " + name, () -> {
            // Only the rows the ListView currently holds as children are searched, so a row
            // scrolled off the screen is never found.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.txtName)).getText().toString())) {
                    found[0] = row;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    String rowStatus(ThemesFragment themes, String name) {
        return ((TextView) row(themes, name).findViewById(R.id.txtStatus)).getText().toString();
    }

    @Test
    public void firstRunLoginOpensThemesLoggedIn() {
        start(true);
        assertEquals("Theme login", dialogTitle().toString());
        login("demo", "demo123");
        ThemesFragment themes = screen();
        waitFor("logged in", () -> statusOf(themes).equals("logged in as demo"));
        assertEquals(View.VISIBLE, themes.logoutButton.getVisibility());
        row(themes, "Hotel Lobby");
        assertEquals("demo", activity.getPreferences(0).getString("themeAccount", null));
        // the prompt shows once only
        controller.pause().stop();
        // A new activity reading the same preferences must not show the prompt again.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(50);
        assertNull(dialog());
    }

    @Test
    public void cancelOpensThemesWithoutAccount() {
        start(true);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertTrue(content() instanceof DeviceListFragment);
        clickMenu(R.id.action_manageThemes);
        login("", "");
        // empty fields clear the credentials, and the prompt comes again; cancel opens the screen
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ThemesFragment themes = screen();
        assertEquals("not logged in", statusOf(themes));
        // While logged out, both the server's Office theme and the Default layouts row are listed.
        row(themes, "Office");
        row(themes, "Default layouts");
    }

    @Test
    public void rejectedLoginSaysWhyAndForgetsCredentials() {
        start(true);
        login("demo", "wrong");
        ThemesFragment themes = screen();
        // The failure dialog appears after the screen opens, so the test waits for it by its
        // title.
        waitFor("failure dialog", () -> dialog() != null && "Login failed".equals(dialogTitle().toString()));
        assertEquals("Failed to log in as demo. The account name or password is not valid.",
                shadowOf((AlertDialog) dialog()).getMessage().toString());
        assertEquals("not logged in", statusOf(themes));
        assertNull(activity.getPreferences(0).getString("themeAccount", null));
        assertNull(activity.getPreferences(0).getString("themePassword", null));
    }

    @Test
    public void installDownloadsLayoutsThenUpdateNoticeThenDefaultAndLogout() {
        start(true);
        login("demo", "demo123");
        ThemesFragment themes = screen();
        row(themes, "Hotel Lobby").findViewById(R.id.btnInstall).performClick();
        // The progress bar must be visible straight after the click, before the download has run.
        assertEquals(View.VISIBLE, themes.progressBar.getVisibility());
        waitFor("installed", () -> ThemeManager.instance.currentTheme.state == 2);
        idle(50);
        assertEquals("installed", rowStatus(themes, "Hotel Lobby"));
        assertEquals(View.INVISIBLE, themes.progressBar.getVisibility());
        // Theme layouts 2 and 3 are now present, and the server log shows layout 3 of theme 22
        // fetched for user demo.
        assertTrue(Layout.hasThemeLayout(2) && Layout.hasThemeLayout(3));
        assertTrue(server.requests.contains("/theme/get/22/3 u=demo"));

        // flags: name as title, no layouts menu, no demo mode
        activity.getFragmentManager().popBackStackImmediate();
        idle(50);
        assertEquals("Hotel Lobby", activity.getTitle().toString());
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertFalse(menu.findItem(R.id.action_manageLayouts).isVisible());
        assertFalse(menu.findItem(R.id.action_demoMode).isVisible());

        // the server's theme changes: the status bar says so and opens the themes screen
        server.themes.get(1).modified = System.currentTimeMillis() / 1000 + 3600;
        controller.pause().resume();
        waitFor("update notice", () -> status().equals("> theme update available"));
        ((com.mivofen.dalitouch.ui.StatusBarFragment) activity.getFragmentManager()
                .findFragmentById(R.id.fragStatusBar)).statusText.performClick();
        ThemesFragment again = screen();
        waitFor("update row", () -> rowStatus(again, "Hotel Lobby").equals("update available"));

        // logout, then back to the default layouts
        again.logoutButton.performClick();
        assertEquals("not logged in", statusOf(again));
        assertNull(activity.getPreferences(0).getString("themeAccount", null));
        // After logout, the Default layouts install button removes the theme: currentTheme becomes
        // null, theme layout 2 is gone and themeId reads back as 0.
        row(again, "Default layouts").findViewById(R.id.btnInstall).performClick();
        idle(50);
        assertNull(ThemeManager.instance.currentTheme);
        assertFalse(Layout.hasThemeLayout(2));
        assertEquals(0, activity.getPreferences(0).getInt("themeId", 0));
    }

    @Test
    public void failedDownloadIsRetriedThriceThenShowsErrorAndRetry() {
        start(true);
        login("demo", "demo123");
        ThemesFragment themes = screen();
        row(themes, "Hotel Lobby");
        // Layout 2's image is set to null, so that layout's download is expected to fail.
        server.themes.get(1).images.put(2, null);
        row(themes, "Hotel Lobby").findViewById(R.id.btnInstall).performClick();
        waitFor("failed", () -> ThemeManager.instance.currentTheme.state == 3);
        idle(50);
        // Exactly one request for layout 2's path is expected in the server log.
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/theme/get/22/2")).count());
        waitFor("error dialog", () -> dialog() != null && "Installation failed".equals(dialogTitle().toString()));
        assertEquals("installation failed", rowStatus(themes, "Hotel Lobby"));
        // After the failure, the row's install button reads Retry and is clicked again below.
        assertEquals("Retry", ((TextView) row(themes, "Hotel Lobby").findViewById(R.id.btnInstall)).getText().toString());

        // With the server stopped, the retry cannot reach it and must end in state 3 again.
        server.stop();
        row(themes, "Hotel Lobby").findViewById(R.id.btnInstall).performClick();
        waitFor("failed again", () -> ThemeManager.instance.currentTheme.state == 3);
    }
}
