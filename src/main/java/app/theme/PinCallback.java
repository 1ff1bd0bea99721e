/*
 * Serves as three callbacks in one object, each casting target to the type it needs. A chosen PIN
 * goes to a DaliDevice, and a loaded image goes to a PickerFragment in mode 1 or to a
 * GalleryFragment otherwise. Install progress goes to the views of the fragment held by a
 * ThemeClickListener.
 */
package app.theme;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.mivofen.dalitouch.R;

import app.layout.GalleryFragment;
import app.layout.PickerFragment;
import app.layout.InputDialog;
import app.layout.ThemesFragment.ThemeClickListener;
import imageloader.ImageLoader;

public final class PinCallback implements InputDialog.IntCallback, ImageLoader.ImageCallback, ThemeManager.LayoutListener {

	public final int mode;
	public final Object target;
	
	public PinCallback(final Object target, final int mode) {
		super();
		this.mode = mode;
		this.target = target;
	}
	
	@Override
	public void onValueSelected(final int pin) {
		((DaliDevice) target).setPin(pin);
	}

	@Override
	public void onImageLoaded(final BitmapDrawable drawable, final Object data) {
		switch (mode) {
		case 1:
			final PickerFragment picker = (PickerFragment) target;
			// The picker skips a null image; the gallery below receives it anyway, along with
			// data.
			if (drawable != null) { picker.onBitmapPicked(drawable); }
			break;
		default:
			((GalleryFragment) target).onThumbnailLoaded(drawable, data);
		}
	}

	public void updateInstallProgress(final double progress, final boolean success) {
		final ThemeClickListener listener = (ThemeClickListener) target;
		// A failure ends the install whatever the progress; success ends it only at 1.0.
		final boolean done = !success || (progress >= 1.0);
		listener.fragment.logoutButton.setVisibility((listener.fragment.account != null) && done ? View.VISIBLE : View.INVISIBLE);
		listener.fragment.statusView.setVisibility(done ? View.VISIBLE : View.INVISIBLE);
		listener.fragment.progressBar.setVisibility(done ? View.INVISIBLE : View.VISIBLE);
		// Scaled to percent, e.g. 0.25 gives 25.
		listener.fragment.progressBar.setProgress((int) (progress * 100.0));
		if (!success) {
			listener.fragment.activity.showMessageDialog(listener.fragment.getString(R.string.titleInstallFailed), listener.fragment.getString(R.string.txtInstallFailed), null);
		}
		if (done) {
			listener.fragment.adapter.notifyDataSetChanged();
		}
	}
	
}
