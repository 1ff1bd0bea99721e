/*
 * Shows an alert dialog on the activity when run, so it can be handed to a UI-thread queue. The
 * constructor used picks the kind: the four-argument form makes a message dialog with the caller's
 * title and text, and the two-argument form makes a fixed remove-layout confirmation.
 */
package app.theme;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.mivofen.dalitouch.MainActivity;

public final class DialogRunnable implements Runnable {
	
	/**
	 * 0 selects the message dialog; any other value, as the second constructor sets, selects the
	 * confirmation.
	 */
	public final int kind;
	public final MainActivity activity;
	public final String title;
	public final String message;
	public final DialogInterface.OnClickListener listener;
	
	public DialogRunnable(final MainActivity activity, final DialogInterface.OnClickListener listener, final String title, final String message) {
		super();
		this.kind = 0;
		this.activity = activity;
		this.listener = listener;
		this.title = title;
		this.message = message;
	}
	
	public DialogRunnable(final MainActivity activity, final DialogInterface.OnClickListener listener) {
		super();
		this.kind = 1;
		this.activity = activity;
		this.listener = listener;
		this.title = "Remove Layout";
		this.message = "Are you sure that you want to remove this layout?";
	}
	
	@Override
	public void run() {
		switch (kind) {
		// The OK label sits on the negative button, so the listener receives BUTTON_NEGATIVE as
		// its which argument.
		case 0:
			// message dialog, cancelable only without a listener
			new AlertDialog.Builder(activity).setCancelable(listener == null).setTitle(title).setMessage(message)
					.setNegativeButton(android.R.string.ok, listener).show();
			break;
		// Cancel has no listener, so only OK reaches the caller.
		default:
			// confirmation dialog
			new AlertDialog.Builder(activity).setCancelable(false).setTitle(title).setMessage(message)
					.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, null)
					.show();
		}
	}
	
}
