/*
 * Checks under Robolectric the drawable support code the app relies on. AppCompatResources must
 * load the layout button icons, and DrawableWrapper must forward to its inner drawable.
 * StateListDrawable must pick a child by state and share its state arrays until mutate.
 */
package widget.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.mivofen.dalitouch.R;
import compat.resources.AppCompatResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The compat pieces the layouts screen and the drawables rest on. */
@RunWith(RobolectricTestRunner.class)
public class CompatTest {

    @Test
    public void appCompatResourcesGivesTheButtonDrawables() {
        Drawable normal = AppCompatResources.getDrawable(RuntimeEnvironment.getApplication(), R.drawable.ic_action_layout);
        Drawable active = AppCompatResources.getDrawable(RuntimeEnvironment.getApplication(), R.drawable.ic_action_layout_hi);
        // Both the normal and the highlighted icon load as bitmaps; 48 is the width the test
        // expects at Robolectric's default density.
        assertTrue(normal instanceof BitmapDrawable && active instanceof BitmapDrawable);
        assertEquals(48, normal.getIntrinsicWidth());
    }

    @Test
    public void drawableWrapperDelegatesToTheWrappedDrawable() {
        BitmapDrawable inner = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
        DrawableWrapper wrapper = new DrawableWrapper(inner);
        // The wrapper registers itself as the inner drawable's callback, so invalidations from the
        // inner drawable reach it.
        assertSame(wrapper, inner.getCallback());
        // Bounds, alpha and auto-mirroring set on the wrapper land on the inner drawable, and the
        // intrinsic size of 30 by 20 comes from the bitmap.
        wrapper.setBounds(1, 2, 11, 12);
        assertEquals(new Rect(1, 2, 11, 12), inner.getBounds());
        wrapper.setAlpha(99);
        assertEquals(99, inner.getAlpha());
        wrapper.setAutoMirrored(true);
        assertTrue(inner.isAutoMirrored());
        assertEquals(30, wrapper.getIntrinsicWidth());
        assertEquals(20, wrapper.getIntrinsicHeight());
    }

    @Test
    public void stateListDrawableSelectsTheChildForTheState() {
        StateListDrawable list = new StateListDrawable();
        // The state arrays are filled in directly: child 0 matches pressed, and child 1's empty
        // set matches any state.
        StateListDrawable.StateListState state = list.mStateListState;
        ColorDrawable pressed = new ColorDrawable(0xff0000ff);
        ColorDrawable other = new ColorDrawable(0xff888888);
        state.mDrawables[0] = pressed;
        state.mStateSets[0] = new int[] {android.R.attr.state_pressed};
        state.mDrawables[1] = other;
        state.mStateSets[1] = new int[0];
        state.mNumChildren = 2;
        assertTrue(list.isStateful());
        // With pressed set, both children match and the first one, child 0, wins, so the order in
        // the arrays decides.
        assertTrue(list.setState(new int[] {android.R.attr.state_pressed}));
        assertSame(pressed, list.mCurrDrawable);
        // Focused matches only the empty set, so child 1 is chosen.
        list.setState(new int[] {android.R.attr.state_focused});
        assertSame(other, list.mCurrDrawable);

        // A drawable made from the constant state shares the state-set arrays with the original
        // until mutate copies them, and a second mutate returns the same object.
        StateListDrawable copy = (StateListDrawable) state.newDrawable();
        assertSame(state.mStateSets, copy.mStateListState.mStateSets);
        copy.mutate();
        assertFalse(state.mStateSets == copy.mStateListState.mStateSets);
        assertSame(copy, copy.mutate());
    }
}
