/*
 * Handles a keyboard editor action like ClickDispatcher id 1: restores the EditView's menu items,
 * passes its text to the enter-text listener if one is set, and reports every action as consumed.
 */
package app.layout;

import android.view.KeyEvent;
import android.widget.TextView;

import com.mivofen.dalitouch.ui.EditView;

public final class EditorActionHandler implements TextView.OnEditorActionListener {

    public final EditView editView;

    public EditorActionHandler(EditView editView) {
        this.editView = editView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        this.editView.restoreMenuItems();
        if (this.editView.enterTextListener != null) {
            this.editView.enterTextListener.onTextEntered(this.editView.getText());
        }
        return true;
    }
}
