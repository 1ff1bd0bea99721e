/*
 * Parses a BLE advertisement into a complete local name (type 0x08) and a 16-bit manufacturer ID
 * (type 0xff), then decides whether the sender is a DALI panel and which numeric id it has. A name
 * of the form "DT_<number>" gives the id from its suffix, and a device named "DALI TouchPanel"
 * uses the manufacturer ID. Recognised devices with an id of zero or more are wrapped in a
 * DaliDevice for the engine's listener; those without one are logged.
 */
package app.theme;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

public final class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {
    public final DaliBleEngine controller;

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The loop stops at a zero length byte, or when a structure's stated length would run past
        // the array, so a truncated record never indexes out of bounds.
        int ndx = 0;
        Integer manufacturerId = null;
        String name = null;

        // walk the advertising data structures: length byte, type byte, payload
        while (ndx + 1 < scanRecord.length && scanRecord[ndx] != 0 && ndx + 1 + (scanRecord[ndx] & 0xff) <= scanRecord.length) {
            int type = scanRecord[ndx + 1] & 0xff;

            switch (type) {
                case 0x08:
                    // The name spans the length-minus-one bytes after the type byte and is decoded
                    // with the platform default charset.
                    name = new String(Arrays.copyOfRange(scanRecord, ndx + 2, ndx + 1 + (scanRecord[ndx]&0xff)));
                    break;
                case 0xff:
                    if ((scanRecord[ndx] & 0xff) >= 3) {
                        // Little-endian: payload bytes 0x34 0x12 give 0x1234, or 4660. A length of
                        // at least 3 guarantees that the type byte and both ID bytes exist.
                        manufacturerId = (scanRecord[ndx + 2] & 0xff) | (scanRecord[ndx + 3] & 0xff) << 8;
                    }
            }

            // Skips the length byte plus its payload. For example, a length byte of 5 moves ndx
            // forward by 6.
            ndx += 1 + (scanRecord[ndx]&0xff);
        }

        boolean isDali;

        int id = -1;
        if (name != null && name.startsWith("DT_")) {
            isDali = true;
            try {
                // "DT_12" gives 12. A non-numeric suffix leaves id at -1, which is then logged as
                // a protocol error.
                id = Integer.parseInt(name.substring(3));
            } catch (NumberFormatException ex) {
            }
        } else if ("DALI TouchPanel".equals(device.getName())) {
            isDali = true;
            if (manufacturerId != null) id = manufacturerId;
        } else {
            isDali = false;
        }

        if (isDali) {
            final DaliBleEngine.EngineListener listener = controller.getListener();

            // A negative id covers an unparsable suffix and a TouchPanel that sent no manufacturer
            // data.
            if (id < 0) {
                DaliBleEngine.logger.log(1, "discovered UUID=" + device.getAddress() + ": protocol error");
            } else if (listener != null) {
                listener.onDeviceFound(new DaliDevice(device, new Layout(id, true), rssi));
            }
        }
    }

    public DeviceScanCallback(DaliBleEngine controller) {
        this.controller = controller;
    }
}
