/*
 * Drawable that shows one child per state. Its constant state holds a state-set array per child,
 * and each state change selects the first child whose set matches, falling back to the first match
 * for a wild-card state. Instances built from one constant state share those arrays until mutate
 * copies them. setConstantState keeps mStateListState pointing at the same object the container
 * uses, which onStateChange and mutate rely on.
 */
package widget.drawable;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

@SuppressLint("RestrictedAPI")
public class StateListDrawable extends DrawableContainer {

    public StateListState mStateListState;
    public boolean mMutated;

    /**
     * Creates a new StateListDrawable with no states or drawables.
     */
    public StateListDrawable() {
        super();
    }

    public StateListDrawable(StateListState state, Resources res) {
        super();
        // Built before setConstantState so the container and mStateListState point at this one new
        // object.
        DrawableContainerState newState = new StateListState(state, this, res);
        setConstantState(newState);
        // Selects the child for the current state right away, so the new drawable does not wait
        // for a state change to show it.
        onStateChange(getState());
    }

    @Override
    public final void applyTheme(Resources.Theme t) {
        super.applyTheme(t);
        // Reselects the child for the current state once the theme is applied.
        onStateChange(getState());
    }

    @Override
    public DrawableContainerState createConstantState() {
        return newConstantState();
    }

    public StateListState newConstantState() {
        // The current state is passed as the original, so the new state starts out sharing its
        // arrays.
        return new StateListState(mStateListState, this, null);
    }

    public static class StateListState extends DrawableContainerState {

        public int[][] mStateSets;

        public StateListState(StateListState orig, StateListDrawable owner, Resources res) {
            super(orig, owner, res);

            if (orig != null) {
                // Shares the arrays with the original rather than copying them; mutate is what
                // separates them.
                mStateSets = orig.mStateSets;
            } else {
                // One empty slot per entry of mDrawables, which the super constructor has set up
                // by this point.
                mStateSets = new int[mDrawables.length][];
            }
        }

        @Override
        public void mutate() {
            final int[][] stateSets = mStateSets;

            final int[][] stateSetCopy = new int[stateSets.length][];
            // Clones each inner array so later edits do not reach drawables still sharing the old
            // arrays; null entries stay null.
            for (int i = stateSets.length - 1; i >= 0; i--) {
                stateSetCopy[i] = stateSets[i] != null ? stateSets[i].clone() : null;
            }

            mStateSets = stateSetCopy;
        }

        @Override
        public Drawable newDrawable() {
            return new StateListDrawable(this, null);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new StateListDrawable(this, res);
        }

        /**
         * Returns the index of the drawable to display for the specified state.
         *
         * @param stateSet The state specification to match.
         * @return The index of the drawable to use for the specified state.
         */
        public final int indexOfState(int[] stateSet) {
            final int[][] stateSets = mStateSets;
            final int count = mNumChildren;
            // Scans only the first mNumChildren entries in order, so the earliest match wins: with
            // sets {pressed} and {}, a pressed state gives 0 and any other state gives 1, since an
            // empty set matches everything.
            for (int j = 0; j < count; j++) {
                if (StateSet.stateSetMatches(stateSets[j], stateSet)) {
                    return j;
                }
            }
            return -1;
        }
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public boolean onStateChange(int[] stateSet) {
        boolean changed = super.onStateChange(stateSet);
        int idx = mStateListState.indexOfState(stateSet);
        if (idx < 0) {
            // With no match, retries with the wild-card state; if that also fails, -1 is passed on
            // to selectDrawable.
            idx = mStateListState.indexOfState(StateSet.WILD_CARD);
        }

        // selectDrawable is evaluated first so it always runs; the result is true if either the
        // selection or the base reported a change.
        return selectDrawable(idx) || changed;
    }

    @Override
    public Drawable mutate() {
        // The flag makes mutation happen once; later calls return this without copying again.
        if (!mMutated) {
            super.mutate();
            mStateListState.mutate();
            mMutated = true;
        }

        return this;
    }

    @Override
    public void setConstantState(DrawableContainerState state) {
        mDrawableContainerState = state;
        int curIndex = mCurIndex;
        // Keeps the current index and fetches that child from the new state, preparing it for
        // display when present.
        if (curIndex >= 0) {
            Drawable drawable = state.getChild(curIndex);
            mCurrDrawable = drawable;
            if (drawable != null) {
                initializeDrawableForDisplay(drawable);
            }
        }
        mLastDrawable = null;

        // Only a StateListState updates mStateListState; any other state type leaves the previous
        // one in use by indexOfState.
        if (state instanceof StateListState) {
            mStateListState = (StateListState) state;
        }
    }
}
