/*
 * Builds an AlertDialog.Builder holding two text fields, one for an account name and one for a
 * masked password, stacked vertically. The constructor only prepares the builder and never shows
 * it, so a caller must create or show the dialog from the public builder field. OK hands both
 * fields to a LoginDialogClickListener, which reads their text at click time. Cancel goes to a
 * DialogClickHandler with the same listener and code 1.
 */
package app.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.theme.DialogClickHandler;

import com.mivofen.dalitouch.R;

/**
 * Asks the user for the theme account name and password.
 * The entered credentials are handed on via a {@link LoginListener}.
 */
public final class LoginDialog {

    /**
     * Declares no methods; LoginDialogClickListener casts it to
     * DeviceListFragment.ConnectListener, so the listener passed in must be one.
     */
    public interface LoginListener {
    }

    /** The dialog's builder-instance */
    public final AlertDialog.Builder builder;

    public LoginDialog(Context context, LoginListener dialogListener) {
        // create a field for account name and password
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The int cast truncates the margin dimension to whole pixels.
        int border = (int)context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        // One LayoutParams object is shared by both fields, so changing it affects both.
        params.rightMargin = params.leftMargin = params.bottomMargin = border;

        final EditText accountField = new EditText(context);
        accountField.setLayoutParams(params);
        accountField.setInputType(InputType.TYPE_CLASS_TEXT);
        accountField.setHint(context.getString(R.string.txtAccountName));

        final EditText passwordField = new EditText(context);
        passwordField.setLayoutParams(params);
        // The password variation together with the transformation method masks the typed
        // characters.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField.setHint(context.getString(R.string.txtThemePassword));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(accountField);
        layout.addView(passwordField);

        // create a dialog with the required account and password fields
        builder = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.titleLoginDialog))
                .setMessage(context.getString(R.string.txtLoginDialog))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new LoginDialogClickListener(dialogListener, accountField, passwordField))
                .setNegativeButton(android.R.string.cancel, new DialogClickHandler(dialogListener, 1));
    }
}
