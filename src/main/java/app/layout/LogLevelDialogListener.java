package app.layout;

import android.content.DialogInterface;

import app.theme.PrefsHelper;

import logging.AppLog;

/** Applies and stores the log level picked in the dialog. */
public final class LogLevelDialogListener implements DialogInterface.OnClickListener {

    /**
     * Holds no state, so one shared instance serves every dialog.
     */
    public static final LogLevelDialogListener INSTANCE = new LogLevelDialogListener();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The selected index becomes the log level directly and is saved so it persists.
        AppLog.level = which;
        PrefsHelper.putIntPref("logLevel", which);

        // and close the dialog
        dialog.dismiss();
    }
}
