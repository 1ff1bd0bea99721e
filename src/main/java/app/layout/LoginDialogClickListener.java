/*
 * Handles the login dialog's OK button by reading both fields when clicked. If both are non-empty
 * they are stored as preferences; otherwise both stored values are removed. It then asks the
 * owning device list fragment to open themes.
 */
package app.layout;

import android.content.DialogInterface;
import android.widget.EditText;

import app.theme.PrefsHelper;

public final class LoginDialogClickListener implements DialogInterface.OnClickListener {

    public final LoginDialog.LoginListener dialogListener;
    public final EditText accountField;
    public final EditText passwordField;

    public LoginDialogClickListener(LoginDialog.LoginListener dialogListener, EditText accountField, EditText passwordField) {
        this.dialogListener = dialogListener;
        this.accountField = accountField;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final String account = accountField.getText().toString();
        final String password = passwordField.getText().toString();

        onLogin(account, password);
    }

    private void onLogin(String account, String password) {
        // The cast requires the dialog listener to be a ConnectListener, whose owner fragment
        // opens themes once the preferences are updated.
        DeviceListFragment.ConnectListener connectListener = (DeviceListFragment.ConnectListener)this.dialogListener;

        // If either field is empty, both stored values are removed, so a half-filled dialog clears
        // the earlier login instead of keeping one part.
        if (!account.isEmpty() && !password.isEmpty()) {
            // user typed login information: store it
            PrefsHelper.putStringPref("themeAccount", account);
            PrefsHelper.putStringPref("themePassword", password);
        } else {
            // user left the login info empty: remove it from settings
            PrefsHelper.removePref("themeAccount");
            PrefsHelper.removePref("themePassword");
        }

        // open themes
        connectListener.owner.openThemes(false);
    }
}
