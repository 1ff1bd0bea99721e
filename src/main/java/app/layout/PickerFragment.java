/*
 * Base fragment that lets subclasses pick an image from another app. pickImage starts a content
 * chooser under request code 17897; onActivityResult, on a successful result carrying a URI, loads
 * that URI at the activity's image size through an ImageLoader whose callback is a PinCallback
 * made from this fragment with id 1. onBitmapPicked is an empty hook subclasses override, and
 * setActivityTitle gives subclasses shared title handling.
 */
package app.layout;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import app.theme.PinCallback;
import app.theme.Theme;
import app.theme.ThemeManager;
import com.mivofen.dalitouch.MainActivity;
import com.mivofen.dalitouch.R;
import imageloader.ImageLoader;

public abstract class PickerFragment extends Fragment {

    public static final int NONE = 0;

    public void onBitmapPicked(BitmapDrawable drawable) {
    }

    /**
     * Does nothing when no activity instance exists. A null or empty title falls back to the
     * current theme's name if that theme uses its name as title, otherwise to the app name.
     */
    public final void setActivityTitle(String title, boolean homeUp) {
        final Activity activity = MainActivity.getInstance();
        if (activity == null) {
            return;
        }
        if (title == null || title.isEmpty()) {
            final Theme t = ThemeManager.instance.currentTheme;
            if (t != null && t.useNameAsTitle) {
                title = t.name;
            } else {
                title = getString(R.string.app_name);
            }
        }
        activity.setTitle(title);
        if (activity.getActionBar() != null) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(homeUp);
        }
    }

    public final void pickImage(String title) {
        final MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            // Set before the chooser comes to the front and pauses the activity; skipped when no
            // activity instance exists.
            activity.closeOnPause = false;
        }

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // This request code must match the check in onActivityResult; results with any other code
        // are ignored there.
        startActivityForResult(Intent.createChooser(intent, title), 17897);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final MainActivity activity = MainActivity.getInstance();
        // Without an activity instance the result is dropped, even a successful one.
        if (activity == null) {
            return;
        }

        if (requestCode == 17897 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // Called first so imageWidth and imageHeight are set before the loader reads them.
            activity.loadImageSize();
            final ImageLoader loader = new ImageLoader(getActivity(), activity.imageWidth, activity.imageHeight, 4);
            loader.callback = new PinCallback(this, 1);
            loader.display(data.getData(), null, null);
        }
    }
}
