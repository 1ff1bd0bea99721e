/*
 * Listener tied to an ItemViewFragment. A name typed for the fragment's device is stored in a
 * preference keyed by the device address, and the activity title shows that name, or the app name
 * when it is empty. A loaded image becomes the fragment's background.
 */
package app.layout;

import android.graphics.drawable.BitmapDrawable;

import app.theme.DaliDevice;
import app.theme.PrefsHelper;
import com.mivofen.dalitouch.R;
import com.mivofen.dalitouch.ui.EditView;
import com.mivofen.dalitouch.ui.ItemViewFragment;
import com.mivofen.dalitouch.ui.PasswordView;
import imageloader.ImageLoader;

public final class ImageSelectionListener implements EditView.EnterTextListener,
        PasswordView.EnterPasswordListener, ImageLoader.ImageCallback {

    public final ItemViewFragment owner;

    public ImageSelectionListener(ItemViewFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onTextEntered(String text) {
        DaliDevice item = owner.item;
        // An empty name is still stored, so clearing it writes an empty value rather than removing
        // the key.
        PrefsHelper.putStringPref("name-" + item.address, text);
        if (text.isEmpty()) {
            owner.getActivity().setTitle(owner.getResources().getString(R.string.app_name));
        } else {
            owner.getActivity().setTitle(text);
        }
    }

    @Override
    public void onImageLoaded(BitmapDrawable drawable, Object id) {
        owner.setBackgroundImage(drawable);
    }
}
