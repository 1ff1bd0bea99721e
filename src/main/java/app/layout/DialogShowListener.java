package app.layout;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Keeps a reference to the OK button of the input dialog when the dialog is
 * shown and enables it only for valid input.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    
    public final InputDialog inputDialog;
    public final AlertDialog dialog;
    
    public DialogShowListener(InputDialog inputDialog, AlertDialog dialog) {
        this.inputDialog = inputDialog;
        this.dialog = dialog;
    }
    
    /**
     * The positive button exists only once the dialog is shown, so it is fetched here. It starts
     * enabled only for a valid initial value; the text watcher updates it from then on.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        inputDialog.okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (inputDialog.okButton != null) {
            inputDialog.okButton.setEnabled(inputDialog.isInputValid());
        }
    }
}
