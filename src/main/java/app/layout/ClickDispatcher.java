/*
 * Routes a click to one of three actions chosen by the id passed at construction, casting the
 * wrapped object to the type that id expects. Ids 0 and 1 treat it as an EditView: both restore
 * its menu items, and 1 also passes its current text to the enter-text listener when one is set.
 * Any other id treats it as a ThemesFragment and logs the theme account out.
 */
package app.layout;

import android.view.View;

import app.theme.PrefsHelper;
import com.mivofen.dalitouch.R;
import com.mivofen.dalitouch.ui.EditView;

public final class ClickDispatcher implements View.OnClickListener {

    public final Object wrapped;
    public final int id;

    public ClickDispatcher(Object wrapped, int id) {
        this.id = id;
        this.wrapped = wrapped;
    }

    @Override
    public void onClick(View v) {
        // A mismatch between id and wrapped type throws ClassCastException only when the click
        // arrives, not at construction.
        switch (id) {
            case 0:
                ((EditView)wrapped).restoreMenuItems();
                break;
            case 1: {
                final EditView editView = (EditView) this.wrapped;
                editView.restoreMenuItems();
                if (editView.enterTextListener != null) {
                    editView.enterTextListener.onTextEntered(editView.getText());
                }
                break;
            }
            default: {
                final ThemesFragment fragment = (ThemesFragment) wrapped;
                // Both stored credentials are removed and the account cleared before the reload,
                // and the logout button is hidden until shown again elsewhere.
                PrefsHelper.removePref("themeAccount");
                PrefsHelper.removePref("themePassword");
                fragment.account = null;
                fragment.statusView.setText(R.string.txtNotLoggedIn);
                fragment.logoutButton.setVisibility(View.INVISIBLE);
                fragment.themeManager.reload(fragment.themeListener);
                break;
            }
        }
    }
}
