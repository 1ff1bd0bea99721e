// Stand-in for a DALI touch panel (a device that cannot be had here).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a DALI touch panel, a device that cannot be had here. On Robolectric's Bluetooth
 * shadows it advertises through the LE scan callbacks registered with the adapter and answers the
 * app over GATT: the firmware revision, the beacon, the write and notification characteristics
 * (primary or fallback UUIDs), one widget per ConfigPacket, "pressed" and "released" for touches,
 * "protected" for packets without its PIN. Its layout, widgets and PIN are data given to it.
 */
public final class PanelDevice {

    public static final String FIXED_NAME = "DALI TouchPanel";

    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID SERVICE = UUID.fromString("7dcbf0bf-5f36-4d40-aae8-6cc7551d0239");
    static final UUID[] PRIMARY = {
        UUID.fromString("7dcbf3bf-5f36-4d40-aae8-6cc7551d0239"), // beacon
        UUID.fromString("7dcbf2bf-5f36-4d40-aae8-6cc7551d0239"), // write
        UUID.fromString("7dcbf1bf-5f36-4d40-aae8-6cc7551d0239"), // notification
    };
    static final UUID[] FALLBACK = {
        UUID.fromString("7dcbf0bf-5f36-4d40-aae8-67c7551d0239"),
        UUID.fromString("7dcbf0bf-5f36-4d40-aae8-65c7551d0239"),
        UUID.fromString("7dcbf0bf-5f36-4d40-aae8-60c7551d0239"),
    };

    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    public int layout;
    public int rssi = -60;
    /** Advertised short name; null advertises DT_<layout>. */
    public String shortName = null;
    /** Advertise the fixed device name with the layout in the manufacturer data instead. */
    public boolean fixedName = false;
    public String revision = "V1.2";
    public boolean fallbackUuids = false;
    /** 0: not protected. */
    public int pin = 0;
    /** Each widget as its notification's type, flags, param1 high byte (value format), value and box. */
    public final List<int[]> widgets = new ArrayList<>();
    /** Every packet the app wrote, in order. */
    public final List<byte[]> received = new ArrayList<>();

    public BluetoothGatt gatt;
    public BluetoothGattCallback app;
    private BluetoothGattCharacteristic notification;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PanelDevice(Context context, String address, int layout) {
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.device = adapter.getRemoteDevice(address);
        this.layout = layout;
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Adds a widget; the box is in fractions of the panel image, as ControlPacket reads it. */
    public PanelDevice widget(int type, int format, int value, int flags,
            float left, float top, float width, float height) {
        widgets.add(new int[] {type, flags, format, value,
                (Math.round(left * 255) << 8) | Math.round((left + width) * 255),
                (Math.round(top * 255) << 8) | Math.round((top + height) * 255)});
        return this;
    }

    /** One advertisement to every LE scan callback registered now. */
    public void advertise() {
        final byte[] payload;
        final int kind;
        if (fixedName) {
            shadowOf(device).setName(FIXED_NAME);
            payload = new byte[] {(byte) layout, (byte) (layout >> 8)};
            kind = 0xff;
        } else {
            shadowOf(device).setName(null);
            payload = (shortName != null ? shortName : "DT_" + layout).getBytes(StandardCharsets.US_ASCII);
            kind = 0x08;
        }
        final byte[] record = new byte[payload.length + 3];
        record[0] = (byte) (payload.length + 1);
        record[1] = (byte) kind;
        System.arraycopy(payload, 0, record, 2, payload.length);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final UUID[] ids = fallbackUuids ? FALLBACK : PRIMARY;

        final BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic firmware = characteristic(FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ);
        firmware.setValue(revision);
        info.addCharacteristic(firmware);

        final BluetoothGattService panel = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic beacon = characteristic(ids[0], BluetoothGattCharacteristic.PROPERTY_READ);
        final byte[] beaconValue = new byte[20];
        beaconValue[17] = (byte) layout;
        beacon.setValue(beaconValue);
        panel.addCharacteristic(beacon);
        panel.addCharacteristic(characteristic(ids[1], BluetoothGattCharacteristic.PROPERTY_WRITE));
        notification = characteristic(ids[2], BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        notification.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        panel.addCharacteristic(notification);

        shadow.addDiscoverableService(info);
        shadow.addDiscoverableService(panel);
        shadow.allowCharacteristicNotification(notification);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
    }

    private static BluetoothGattCharacteristic characteristic(UUID id, int property) {
        return new BluetoothGattCharacteristic(id, property,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** Drops the connection as a panel out of reach does: the link reports an error and goes down. */
    public void drop() {
        handler.post(() -> app.onConnectionStateChange(gatt, 19, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** Switches to another layout number and tells the connected app with its next notification. */
    public void switchLayout(int layout) {
        this.layout = layout;
        handler.post(() -> send(packet(0, 0, 0, 0, 0, 0)));
    }

    /** Answers one written packet: x, y and layout as 16-bit values, then the PIN checksum. */
    void receive(byte[] data) {
        received.add(data);
        final int x = u16(data, 0);
        final int kind = u16(data, 4);
        if (pin != 0 && data.length >= 8 && !carriesPin(data)) {
            send(packet(0, 1, 0, 0, 0, 0));
        } else if (kind == 254) {
            if (x < widgets.size()) {
                final int[] w = widgets.get(x);
                send(packet(w[0], w[1], x | (w[2] << 8), w[3], w[4], w[5]));
            } else {
                send(packet(0xFE, 0, x, 0, 0, 0));
            }
        } else if (kind == 1) {
            send(packet(1, 0, 0, 0, x, u16(data, 2)));
        } else if (kind == 0) {
            send(packet(0, 0, 0, 0, x, u16(data, 2)));
        }
    }

    boolean carriesPin(byte[] data) {
        return (data[6] & 0xff) == ((pin ^ data[0] ^ data[2] ^ data[4]) & 0xff)
                && (data[7] & 0xff) == (((pin >>> 8) ^ data[1] ^ data[3] ^ data[5]) & 0xff);
    }

    byte[] packet(int type, int flags, int param1, int param2, int x, int y) {
        return new byte[] {(byte) layout, (byte) (layout >> 8), (byte) x, (byte) (x >> 8),
                (byte) y, (byte) (y >> 8), (byte) type, (byte) flags,
                (byte) param1, (byte) (param1 >> 8), (byte) param2, (byte) (param2 >> 8)};
    }

    private void send(byte[] value) {
        notification.setValue(value);
        app.onCharacteristicChanged(gatt, notification);
    }

    private static int u16(byte[] data, int pos) {
        return (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8);
    }

    /**
     * Passes the GATT events on to the app a moment later, as a device's answers come; a write
     * reaches the panel, which answers it with a notification.
     */
    private final class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            handler.post(() -> app.onCharacteristicRead(g, ch, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            final byte[] data = ch.getValue().clone();
            app.onCharacteristicWrite(g, ch, status);
            handler.post(() -> receive(data));
        }
    }
}
