/*
 * Confirm action of a layout delete dialog. For a themed layout it deletes the layout's file when
 * one is found, logging the path and any failure, and then switches the parent fragment to layout
 * source 1.
 */
package app.layout;

import android.content.DialogInterface;

import app.theme.Layout;
import logging.AppLog;

import java.io.File;

public final class DeleteLayoutListener implements DialogInterface.OnClickListener {

    public final LayoutFragment parent;
    public final Layout layout;

    public DeleteLayoutListener(LayoutFragment parent, Layout layout) {
        this.parent = parent;
        this.layout = layout;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // delete the custom layout file
        if (layout.themed) {
            final File file = Layout.getLayoutFile(layout.layoutId);
            if (file != null) {
                AppLog.log(3, String.format("removing old custom layout at: \"%s\"", file.getAbsolutePath()));
                if (!file.delete()) {
                    AppLog.log(1, "failed to delete file!");
                }
            }
        }
        // Runs whether or not a file was deleted, so the parent is reset even after a failed
        // delete or for a non-themed layout.
        parent.setLayoutSource(1);
    }
}
