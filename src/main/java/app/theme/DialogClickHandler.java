/*
 * Handles dialog button clicks by the action code given at construction, and the target must have
 * the type that code expects or the cast fails. Code 0 finishes a MainActivity, 1 acts on a
 * ConnectListener, and any other code reads an InputDialog; the button index is ignored.
 */
package app.theme;

import android.content.DialogInterface;

import com.mivofen.dalitouch.MainActivity;

import app.layout.DeviceListFragment;
import app.layout.InputDialog;

final public class DialogClickHandler implements DialogInterface.OnClickListener {

	public final Object target;
	public final int action;

	public DialogClickHandler(Object target, int actionValue) {
		this.action = actionValue;
		this.target = target;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (this.action) {
			case 0:
				((MainActivity)this.target).finish();
				break;

			case 1:
				DeviceListFragment.ConnectListener listener = (DeviceListFragment.ConnectListener)this.target;
				if (!listener.refresh) {
					MainActivity activity = MainActivity.getInstance();
					if (activity != null) {
						activity.showThemesView();
					}
				}
				break;

			default:
				InputDialog dlg = (InputDialog)this.target;
				if (dlg.isInputValid()) {
					// Text that cannot be parsed passes Integer.MIN_VALUE to the callback, and
					// invalid input calls nothing.
					int value = Integer.MIN_VALUE;
					try {
						value = Integer.parseInt(dlg.editText.getText().toString());
					} catch (NumberFormatException e) {
						// do nothing
					}
					dlg.callback.onValueSelected(value);
				}
		}
	}
}
