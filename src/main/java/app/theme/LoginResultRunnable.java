/*
 * Applies a login outcome to the engine status and the themes screen. Success refreshes the status
 * and updates the list, status text and logout button through the listener's fragment. Failure
 * shows the not-logged-in text, hides the logout button and opens a dialog when an account name is
 * known.
 */
package app.theme;

import android.view.View;

import com.mivofen.dalitouch.MainActivity;
import com.mivofen.dalitouch.R;

import app.layout.ThemesFragment.ThemeListener;

/**
 * Shows the result of a theme account login.
 */
public final class LoginResultRunnable implements Runnable {

    public final boolean loggedIn;
    public final MainActivity activity;
    /**
     * A non-null listener is cast to ThemesFragment.ThemeListener, and its fragment supplies every
     * view touched here.
     */
    public final ThemeManager.ThemeListener listener;
    /**
     * Read only on failure, where it removes the stored account and password and extends the
     * dialog message.
     */
    public final boolean invalidCredentials;

    public LoginResultRunnable(
        final boolean loggedIn,
        final MainActivity activity,
        final ThemeManager.ThemeListener listener,
        final boolean invalidCredentials
    ) {
        this.loggedIn = loggedIn;
        this.activity = activity;
        this.listener = listener;
        this.invalidCredentials = invalidCredentials;
    }

    @Override
    public final void run() {
        if (loggedIn) {
            if (activity.engine != null) {
                // Refreshed on success so that a pending theme update notice can replace
                // "scanning...".
                activity.engine.refreshStatus();
            }
            if (listener != null) {
                ((ThemeListener) listener).fragment.adapter.notifyDataSetChanged();
                // The "logged in as" text and the logout button appear only when an account name
                // is known.
                if (((ThemeListener) listener).fragment.account != null) {
                    ((ThemeListener) listener).fragment.statusView.setText(
                        ((ThemeListener) listener)
                            .fragment
                            .getString(
                                R.string.txtLoggedInAs,
                                ((ThemeListener) listener).fragment.account
                            )
                    );
                    ((ThemeListener) listener).fragment.logoutButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (invalidCredentials) {
                // Rejected credentials are removed so they are not sent again, with or without a
                // listener; a failure for any other reason keeps them.
                PrefsHelper.removePref("themeAccount");
                PrefsHelper.removePref("themePassword");
            }
            // View.INVISIBLE hides the logout button but keeps its space in the layout.
            if (listener != null) {
                ((ThemeListener) listener).fragment.statusView.setText(
                    ((ThemeListener) listener)
                        .fragment
                        .getString(R.string.txtNotLoggedIn)
                );
                ((ThemeListener) listener).fragment.logoutButton.setVisibility(View.INVISIBLE);
                // The dialog appears only when the fragment knows an account name. Its message is
                // the failed-login text for that account, followed by a space and the
                // invalid-credentials text when the credentials were rejected.
                if (((ThemeListener) listener).fragment.account != null) {
                    String message = ((ThemeListener) listener)
                        .fragment
                        .getString(
                            R.string.txtFailedToLogin,
                            ((ThemeListener) listener).fragment.account
                        );

                    if (invalidCredentials) {
                        message += " " + ((ThemeListener) listener)
                            .fragment
                            .getString(R.string.txtInvalidCredentials);
                    }

                    ((ThemeListener) listener).fragment.activity.showMessageDialog(
                        ((ThemeListener) listener).fragment.getString(R.string.titleLoginFailed),
                        message,
                        null
                    );
                }
            }
        }
    }
}
