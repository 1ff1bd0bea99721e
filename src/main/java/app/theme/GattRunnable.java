/*
 * Runs one of two deferred tasks chosen by an action code. Action 0 opens a GATT connection to the
 * BluetoothDevice in arg1, using the Activity in arg2 as context and the engine's callback, and
 * stores the handle on the engine. Any other code asks the ThemeManager target to download the
 * layout of the Theme in arg1, reporting to the listener in arg2.
 */
package app.theme;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public final class GattRunnable implements Runnable {
    public final Object target;
    public final Object arg1, arg2;
    public final int action;

    @Override
    public final void run() { 
        switch (action) {

            case 0: {
                DaliBleEngine engine = (DaliBleEngine)target;

                final BluetoothGatt gatt = ((BluetoothDevice)this.arg1).connectGatt(((Activity)this.arg2), false, engine.gattCallback);
                // The handle is stored even when it is null, so engine.gatt always reflects the
                // latest attempt.
                engine.gatt = gatt;

                if (gatt != null) {
                    gatt.connect();
                } else {
                    DaliBleEngine.logger.log(0, "failed to connect Gatt");
                }
            }
            break;

            default: {
                final ThemeManager manager = (ThemeManager)this.target;
                // The argument types must match the action code, or these casts throw
                // ClassCastException.
                manager.downloadLayout((Theme)this.arg1, 0, (ThemeManager.LayoutListener)this.arg2, 1);
            }
            break;
        }
    }

    public GattRunnable(Object target, Object arg1, Object arg2, int action) {
        this.action = action;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

}
