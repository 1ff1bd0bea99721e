/*
 * Runs one of four deferred tasks chosen by an integer action code, casting the stored target to
 * the type that code expects. Action 0 drops a DaliBleEngine's GATT connection and tells its
 * listener, 1 pops the MainActivity fragment back stack, 2 opens the device view for a
 * LayoutFragment's selected device, and any other code builds and shows an InputDialog's alert.
 * Target and action must be paired correctly, or the cast throws ClassCastException.
 */
package app.theme;

import android.app.AlertDialog;

import com.mivofen.dalitouch.MainActivity;

import app.layout.LayoutFragment;
import app.layout.DialogShowListener;
import app.layout.InputDialog;

public final class ActionRunnable implements Runnable {
    public final Object target;
    public final int action;

    @Override
    public final void run() {
        switch (action) {

            case 0: {
                DaliBleEngine engine = (DaliBleEngine)this.target;
                boolean disconnected;
                // The gatt check and clear happen together under stateLock, but the listener is
                // called after the lock is released.
                synchronized (engine.stateLock) {
                    disconnected = engine.gatt != null;
                    if (disconnected) {
                        engine.gatt.disconnect();
                        engine.gatt = null;
                    }
                }
                final DaliBleEngine.EngineListener listener = engine.getListener();
                // onReset fires only when a connection was actually dropped, so running this again
                // when gatt is already null stays silent.
                if (disconnected && listener != null) listener.onReset();
            }
            break;

            case 1: {
                MainActivity activity = (MainActivity)this.target;
                activity.getFragmentManager().popBackStack();
                break;
            }

            case 2: {
                final LayoutFragment fragment = (LayoutFragment)this.target;
                final MainActivity activity = MainActivity.getInstance();

                // If no activity instance exists, the device view is not shown.
                if (activity != null) {
                    activity.showDeviceView(fragment.selectedDevice);
                }
            }
            break;

            default: {
                final InputDialog dialog = (InputDialog)this.target;
                final AlertDialog alertDialog = dialog.builder.create();
                // The show listener is attached before show() so that it runs for this first
                // display.
                alertDialog.setOnShowListener(new DialogShowListener(dialog, alertDialog));
                alertDialog.show();
            }
        }
    }

    public ActionRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

}
