/*
 * Applies a number chosen in an integer dialog to a layout by renaming its file. Choosing the
 * layout's own number does nothing at all. A number already in use shows a message, worded
 * differently when the active theme defines it, and leaves the file alone. Otherwise the file is
 * renamed when it exists, any failure is logged, and the owner's layout source is set to 1.
 */
package app.layout;

import app.theme.Layout;
import logging.AppLog;
import com.mivofen.dalitouch.MainActivity;

import java.io.File;
import java.util.Locale;

public final class RenameLayoutListener implements InputDialog.IntCallback {

    public final LayoutFragment owner;
    public final Layout layout;
    public final MainActivity activity;

    public RenameLayoutListener(LayoutFragment owner, Layout layout, MainActivity activity) {
        this.owner = owner;
        this.layout = layout;
        this.activity = activity;
    }

    @Override
    public void onValueSelected(int number) {
        if (number != layout.layoutId) {
            if (Layout.hasLayout(number)) {
                String info;
                if (Layout.hasThemeLayout(number)) {
                    info = "This layout number is defined in the active theme and cannot be used!";
                } else {
                    info = "Please choose another number or delete conflicting layout first!";
                }
                // Locale.US keeps the number formatted with plain digits whatever the device
                // locale.
                activity.showMessageDialog(String.format(Locale.US, "Layout %d exists!", number), info, null);
            } else {

                // rename the layout file
                final int from = layout.layoutId;
                final int to = number;
                String failedMsg;
                final File fromFile = Layout.getLayoutFile(from);
                if (fromFile != null && fromFile.exists()) {
                    final File toFile = Layout.getLayoutFile(to);
                    // File.renameTo reports failure by returning false, so a false result and a
                    // null target file both lead to the failure message.
                    if (toFile != null && fromFile.renameTo(toFile)) {
                        AppLog.log(3, String.format(Locale.US, "renamed layout %d to %d!", from, to));
                        failedMsg = null;
                    } else {
                        failedMsg = String.format(Locale.US, "failed to rename layout %d to %d!", from, to);
                    }
                } else {
                    failedMsg = String.format(Locale.US, "cannot rename: layout %d does not exist", from);
                }
                // failedMsg stays null only after a successful rename; failures log at level 0,
                // while success was logged at level 3.
                if (failedMsg != null) {
                    AppLog.log(0, failedMsg);
                }

                // Runs after success or failure alike, so the owner is reset even when the file
                // could not be renamed.
                owner.setLayoutSource(1);
            }
        }
    }
}
