/*
 * Drawable that forwards drawing, state, size, padding, level, tint and appearance calls to one
 * wrapped Drawable, and registers itself as that drawable's callback so the child's invalidate and
 * schedule requests are re-raised as its own. Bounds and level changes on the wrapper are pushed
 * down to the child, while size, opacity and padding queries answer with the child's values.
 * Hotspot, tint and auto-mirror calls go through DrawableCompat. The forwarding methods
 * dereference mDrawable directly, so the wrapper needs a non-null drawable before any of them is
 * called.
 */
package widget.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import compat.DrawableCompat;

/**
 * Drawable which delegates all calls to its wrapped {@link Drawable}.
 */
public class DrawableWrapper extends Drawable implements Drawable.Callback {

    public Drawable mDrawable;

    public DrawableWrapper(Drawable drawable) {
        if (mDrawable != null) {
            mDrawable.setCallback(null);
        }
        mDrawable = drawable;
        if (drawable != null) {
            // Becoming the callback routes the child's invalidateSelf, scheduleSelf and
            // unscheduleSelf into the three methods below.
            drawable.setCallback(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        mDrawable.draw(canvas);
    }

    @Override
    public final void invalidateDrawable(Drawable who) {
        // The who argument is ignored: any invalidation of the child invalidates the wrapper,
        // which passes it to the wrapper's own callback, such as a View.
        invalidateSelf();
    }

    @Override
    public final void scheduleDrawable(Drawable who, Runnable what, long when) {
        // Re-raises the child's request with the wrapper as the source, so the wrapper's callback
        // does the scheduling.
        scheduleSelf(what, when);
    }

    @Override
    public final void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }

    @Override
    public final void setAlpha(int alpha) {
        mDrawable.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
    }

    @Override
    public final int getChangingConfigurations() {
        return mDrawable.getChangingConfigurations();
    }

    @Override
    public void setHotspot(float x, float y) {
        DrawableCompat.setHotspot(mDrawable, x, y);
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(mDrawable, left, top, right, bottom);
    }

    @Override
    public boolean setState(int[] stateSet) {
        // Not final, so subclasses may intercept state changes; the child's result tells the
        // caller whether a redraw is needed.
        return mDrawable.setState(stateSet);
    }

    @Override
    public final int[] getState() {
        // setState skips super, so the wrapper stores no state of its own and the child's state is
        // the one reported.
        return mDrawable.getState();
    }

    @Override
    public final Drawable getCurrent() {
        // For a container child this is its active item, not the wrapper.
        return mDrawable.getCurrent();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Non-short-circuit, so the wrapped drawable is told even when this one changed.
        return super.setVisible(visible, restart) | mDrawable.setVisible(visible, restart);
    }

    @Override
    public final int getOpacity() {
        return mDrawable.getOpacity();
    }

    @Override
    public final Region getTransparentRegion() {
        return mDrawable.getTransparentRegion();
    }

    @Override
    public final boolean isStateful() {
        return mDrawable.isStateful();
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        // Drawable.setBounds on the wrapper lands here, and the child gets the same rectangle, so
        // draw needs no translation.
        mDrawable.setBounds(bounds);
    }

    @Override
    public final int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public final int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public final int getMinimumWidth() {
        return mDrawable.getMinimumWidth();
    }

    @Override
    public final int getMinimumHeight() {
        return mDrawable.getMinimumHeight();
    }

    @Override
    public final boolean getPadding(Rect padding) {
        // Fills padding from the child and returns whether the child has any.
        return mDrawable.getPadding(padding);
    }

    @Override
    public final boolean onLevelChange(int level) {
        // The child's setLevel result serves as this level change's answer to whether a redraw is
        // needed.
        return mDrawable.setLevel(level);
    }

    @Override
    public final void setChangingConfigurations(int configs) {
        mDrawable.setChangingConfigurations(configs);
    }

    @Override
    public final void setDither(boolean dither) {
        mDrawable.setDither(dither);
    }

    @Override
    public final void setFilterBitmap(boolean filter) {
        mDrawable.setFilterBitmap(filter);
    }

    @Override
    public final void jumpToCurrentState() {
        mDrawable.jumpToCurrentState();
    }

    /**
     * Non-final overrides are draw, setHotspot, setHotspotBounds, setState and setVisible; every
     * other forwarder is final and cannot be changed by subclasses.
     */
    @Override
    public final boolean isAutoMirrored() {
        return DrawableCompat.isAutoMirrored(mDrawable);
    }

    @Override
    public final void setAutoMirrored(boolean mirrored) {
        DrawableCompat.setAutoMirrored(mDrawable, mirrored);
    }

    @Override
    public final void setTint(int tint) {
        DrawableCompat.setTint(mDrawable, tint);
    }

    @Override
    public final void setTintList(ColorStateList tint) {
        DrawableCompat.setTintList(mDrawable, tint);
    }

    @Override
    public final void setTintMode(PorterDuff.Mode tintMode) {
        DrawableCompat.setTintMode(mDrawable, tintMode);
    }
}
