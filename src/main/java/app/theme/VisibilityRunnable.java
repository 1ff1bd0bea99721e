/*
 * Sets the activity's progress spinner to a fixed visibility when run; because it touches a view,
 * it belongs on the UI thread.
 */
package app.theme;

import com.mivofen.dalitouch.MainActivity;

public final class VisibilityRunnable implements Runnable {
	
	public final MainActivity activity;
	public final int visibility;
	
	public VisibilityRunnable(final MainActivity activity, final int visibility) {
		super();
		this.activity = activity;
		this.visibility = visibility;
	}
	
	@Override
	public void run() {
		activity.progressSpinner.setVisibility(visibility);
	}
	
}
