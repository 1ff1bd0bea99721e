/*
 * Delivers a loaded image to one of two destinations chosen by mode: mode 0 shows it as the
 * background of a device view in the activity, and any other mode saves it to a file and passes a
 * Runnable on. target and extra are cast only when the image arrives, so they must be a
 * MainActivity and a DaliDevice for mode 0, or a File and a Runnable otherwise.
 */
package app.theme;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.BitmapDrawable;

import com.mivofen.dalitouch.MainActivity;
import com.mivofen.dalitouch.R;
import com.mivofen.dalitouch.ui.ItemViewFragment;

import imageloader.ColorUtils;
import imageloader.ImageLoader;

import java.io.File;

public final class ImageTargetCallback implements ImageLoader.ImageCallback {

	public final int mode;
	public final Object target;
	public final Object extra;
	
	public ImageTargetCallback(final Object target, final Object extra, final int mode) {
		super();
		this.mode = mode;
		this.target = target;
		this.extra = extra;
	}
	
	@Override
	public void onImageLoaded(final BitmapDrawable drawable, final Object data) {
		switch (mode) {
		case 0:
			showBackground(drawable, (MainActivity) target, (DaliDevice) extra);
			break;
		default:
			ColorUtils.saveDrawable((File) target, drawable, (Runnable) extra);
		}
	}
	
	private static void showBackground(final BitmapDrawable drawable, final MainActivity activity, final DaliDevice item) {
		final FragmentManager mgr = activity.getFragmentManager();
		// Flag 0 pops the entries above "deviceView" but keeps it, so an open device view, on top
		// already or below other entries, is reused and only its background changes.
		mgr.popBackStackImmediate("deviceView", 0);
		final Fragment currentFragment = mgr.findFragmentById(R.id.fragContent);
		// An existing view only has its background changed, and no new back-stack entry is added.
		if (currentFragment instanceof ItemViewFragment) {
			((ItemViewFragment) currentFragment).setBackgroundImage(drawable);
		}
		else {
			final FragmentTransaction ft = mgr.beginTransaction();
			final ItemViewFragment fragment = new ItemViewFragment();
			fragment.item = item;
			fragment.backgroundDrawable = drawable;
			// The "deviceView" name is what the pop above looks for on the next call.
			ft.replace(R.id.fragContent, fragment, null).addToBackStack("deviceView").commit();
		}
	}
	
}
