// Stand-in for the support library's DrawableContainer.
package widget.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the support library's DrawableContainer: shows one of the children that its
 * constant state holds and passes drawing and state to it.
 */
public abstract class DrawableContainer extends Drawable {

    public DrawableContainerState mDrawableContainerState;
    public int mCurIndex = -1;
    public Drawable mCurrDrawable;
    public Drawable mLastDrawable;

    public DrawableContainer() {
        setConstantState(createConstantState());
    }

    public abstract DrawableContainerState createConstantState();

    public void setConstantState(DrawableContainerState state) {
        mDrawableContainerState = state;
    }

    public final void initializeDrawableForDisplay(Drawable drawable) {
        drawable.setBounds(getBounds());
        drawable.setState(getState());
        drawable.setLevel(getLevel());
    }

    /** Shows child idx, or nothing for an index outside the children; true when that changed. */
    public final boolean selectDrawable(int idx) {
        // Neither runs enter or exit fades nor sets a callback or visibility on the child here,
        // unlike the support library's version.
        if (idx == mCurIndex) {
            return false;
        }
        final DrawableContainerState state = mDrawableContainerState;
        mLastDrawable = mCurrDrawable;
        mCurIndex = (idx >= 0 && idx < state.mNumChildren) ? idx : -1;
        mCurrDrawable = mCurIndex >= 0 ? state.getChild(idx) : null;
        if (mCurrDrawable != null) {
            initializeDrawableForDisplay(mCurrDrawable);
        }
        invalidateSelf();
        return true;
    }

    @Override
    public boolean onStateChange(int[] state) {
        return mCurrDrawable != null && mCurrDrawable.setState(state);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mCurrDrawable != null) {
            mCurrDrawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (mCurrDrawable != null) {
            mCurrDrawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (mCurrDrawable != null) {
            mCurrDrawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return mCurrDrawable != null ? mCurrDrawable.getOpacity() : PixelFormat.TRANSPARENT;
    }

    public abstract static class DrawableContainerState extends Drawable.ConstantState {

        public Drawable[] mDrawables;
        public int mNumChildren;

        public DrawableContainerState(DrawableContainerState orig, DrawableContainer owner, Resources res) {
            if (orig != null) {
                mDrawables = orig.mDrawables.clone();
                mNumChildren = orig.mNumChildren;
            } else {
                mDrawables = new Drawable[10];
                mNumChildren = 0;
            }
        }

        public final Drawable getChild(int index) {
            return mDrawables[index];
        }

        /**
         * Empty in this stub, whereas the support library's state mutates each child drawable.
         */
        public void mutate() {
        }

        @Override
        public int getChangingConfigurations() {
            // Always 0 here, unlike the support library, which combines the state's and the
            // children's changing configurations.
            return 0;
        }
    }
}
