/*
 * Shared click handler that asks the main activity to switch to the themes view; it keeps no
 * state, so one instance can serve every view.
 */
package app.layout;

import android.view.View;

import com.mivofen.dalitouch.MainActivity;

/**
 * Shows the themes view when clicked.
 */
public final class ActivityClickListener implements View.OnClickListener {
    
    public static final ActivityClickListener INSTANCE =
            new ActivityClickListener();
    
    @Override
    public void onClick(final View view) {
        // load themes view
        MainActivity launcher = MainActivity.getInstance();
        launcher.showThemesView();
    }
}
