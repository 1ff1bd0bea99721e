package com.mivofen.dalitouch.ui;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.layout.ImageSelectionListener;

/**
 * This is basically only a regular ImageView, which calculates the displayed image bounds.
 * The image bounds, are needed in order to determine at which Pixel the user has touched the panel
 * image.
 */
public class ImageView extends android.widget.ImageView {
    public ImageSelectionListener listener = null;
    /**
     * This instance is returned by getImageBounds and shared, so callers see later updates without
     * fetching it again.
     */
    public final RectF imageBounds = new RectF(0, 0, 0, 0);

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calculates and updates the image bounds, and notifies the listener.
     * @param drawable The drawable object whose bounds will be calculated.
     */
    public final void updateImageBounds(Drawable drawable) {
        float vw = getWidth();
        float vh = getHeight();
        // Reset to the whole view first, so a null drawable or a zero height leaves the bounds
        // equal to the view.
        imageBounds.left = 0;
        imageBounds.top = 0;
        imageBounds.right = vw;
        imageBounds.bottom = vh;
        if (drawable == null) return;

        float iw = drawable.getIntrinsicWidth();
        float ih = drawable.getIntrinsicHeight();
        float size;
        // Fit-center with the aspect ratio kept. Example: a 400x200 view and a 100x100 image give
        // size = 400 * (1 / 2) = 200, left = 100 and right = 300.
        if (vh > 0 && ih > 0) {
            float scale = iw / ih;
            float viewScale = vw / vh;
            if (scale > viewScale) {
                size = vh * (viewScale / scale);
                imageBounds.top = (vh - size) / 2.0f;
                imageBounds.bottom = imageBounds.top + size;
            }
            else {
                size = vw * (scale / viewScale);
                imageBounds.left = (vw - size) / 2.0f;
                imageBounds.right = imageBounds.left + size;
            }
        }

        // Only reached with a drawable, so a null drawable resets the bounds without updating the
        // widget overlay.
        if (listener != null) listener.owner.updateWidgets();
    }

    /**
     * @return The bounds of the image in the view. Note that if the ImageView does not currently
     *         display a drawable, or if it was not yet laid out by the Android framework,
     *         the values will be invalid.
     */
    public RectF getImageBounds() {
        return imageBounds;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bounds are recomputed only when the layout actually changed size or position.
        if (changed) {
            updateImageBounds(getDrawable());
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateImageBounds(drawable);
    }
}
