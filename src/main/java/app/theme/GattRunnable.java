package app.theme;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * Runs a GATT action on target. Action 0 connects, with arg1 a BluetoothDevice and arg2 an
 * Activity. Any other action downloads a layout.
 */
public final class GattRunnable implements Runnable {
    public final Object target;
    public final Object arg1, arg2;
    public final int action;

    @Override
    public final void run() { 
        switch (action) {

            case 0: {
                DaliBleEngine daliBle = (DaliBleEngine)target;

                // autoConnect is false, so a direct connection attempt is made. The engine's own
                // callback receives all GATT events.
                final BluetoothGatt gatt = ((BluetoothDevice)this.arg1).connectGatt(((Activity)this.arg2), false, daliBle.gattCallback);
                // Stored even when null, which clears any earlier handle.
                daliBle.gatt = gatt;

                if (gatt != null) {
                    gatt.connect();
                } else {
                    DaliBleEngine.logger.log(0, "failed to connect Gatt");
                }
            }
            break;

            default: {
                final ThemeManager actionHandler = (ThemeManager)this.target;
                actionHandler.downloadLayout((Theme)this.arg1, 0, (ThemeManager.LayoutListener)this.arg2, 1);
            }
            break;
        }
    }

    public GattRunnable(Object o, Object o1, Object o2, int i) {
        this.action = i;
        this.target = o;
        this.arg1 = o1;
        this.arg2 = o2;
    }

}
