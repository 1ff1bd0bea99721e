/*
 * Checks the panel byte protocol without a real panel: how packets are written and read, how
 * ControlPacket maps replies to widgets, the value text formats, DaliBleEngine's write queue and
 * PIN checksum, and how DaliEngine consumes widget replies. Write tests use pendingEngine, whose
 * GATT callback does nothing. Each write therefore stays outstanding until the test calls
 * onCharacteristicWrite itself, and the written bytes are read back from the shadow. Every
 * multi-byte field is a little-endian 16-bit value.
 */
package dali.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.theme.DaliBleEngine;
import app.theme.DaliDevice;
import app.theme.DaliEngine;
import app.theme.Layout;
import app.ui.item.IndicatorItem;
import app.ui.item.RightAlignedItem;
import app.ui.item.ValueItem;
import com.mivofen.dalitouch.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/** The packet coding, the write queue, the checksum and the widget rules the panel jobs rest on. */
public class ProtocolTest extends AppTestBase {

    /**
     * Builds the 12-byte notification PanelDevice sends: layout, x and y as little-endian 16-bit
     * values, then a type byte and a flags byte, then param1 and param2 as 16-bit values. Each int
     * is cut to its low bits.
     */
    static byte[] notification(int layout, int x, int y, int type, int flags, int param1, int param2) {
        return new byte[] {(byte) layout, (byte) (layout >> 8), (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8),
                (byte) type, (byte) flags, (byte) param1, (byte) (param1 >> 8), (byte) param2, (byte) (param2 >> 8)};
    }

    @Test
    public void packetsCodeLittleEndianAndClampTouches() {
        byte[] out = new byte[6];
        new ConfigPacket(0x0102).writeTo(out);
        // ConfigPacket writes its index 0x0102 as the bytes 2, 1, leaves y at zero and puts kind
        // 254 in bytes 4 and 5, which is the kind PanelDevice answers with a widget.
        assertArrayEquals(new byte[] {2, 1, 0, 0, (byte) 254, 0}, out);
        new NormalizedPacket(2, 1.5f, -0.5f).writeTo(out);
        // Out-of-range touches are clamped: 1.5 becomes 0xffff and -0.5 becomes 0, followed by
        // kind 2.
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xff, 0, 0, 2, 0}, out);
        // The midpoint 0.5 maps to 32768 on the 16-bit scale.
        assertEquals(32768, new NormalizedPacket(1, 0.5f, 0.5f).x);

        // Only nine bytes are given, so param2 is missing and reads as 0; x of 0xffff reads back
        // as 1.0.
        Packet packet = new Packet(new byte[] {0x34, 0x12, (byte) 0xff, (byte) 0xff, 0, 0, 7, 1, 9});
        assertEquals(0x1234, packet.layout);
        assertEquals(1.0f, packet.getX(), 0f);
        assertEquals(7, packet.type);
        assertEquals(9, packet.param1);
        assertEquals(0, packet.param2);
    }

    @Test
    public void controlPacketsGiveItemsWithTheirBoxes() {
        start(false);
        // x 0x40C0 holds the left edge 0x40 and the right edge 0xC0 in 255ths: 64/255 is about
        // 0.25 and (192-64)/255 about 0.5, the same packing PanelDevice.widget uses. param1 holds
        // button id 3 in its low byte and format 2 in its high byte, and value 65535 in format 2
        // shows as 100.
        ControlPacket right = new ControlPacket(notification(1, 0x40C0, 0xC040, 16, 0x10, 3 | (2 << 8), 65535));
        assertEquals(3, right.buttonId);
        assertTrue(right.widget instanceof RightAlignedItem);
        assertEquals(0.25f, right.widget.posX, 0.01f);
        assertEquals(0.5f, right.widget.width, 0.01f);
        assertEquals(0.25f, right.widget.posY, 0.01f);
        assertEquals(0.5f, right.widget.height, 0.01f);
        assertEquals("100", right.widget.valueText);
        assertTrue(!((RightAlignedItem) right.widget).dark);

        // Types 17 and 18 give horizontal and vertical indicators; flags 0x0A are expected to give
        // shape 5, and flags 0x20 are expected to turn on the text.
        IndicatorItem horizontal = (IndicatorItem) new ControlPacket(notification(1, 0, 0, 17, 0x0A, 0, 0)).widget;
        IndicatorItem vertical = (IndicatorItem) new ControlPacket(notification(1, 0, 0, 18, 0x20, 0, 0)).widget;
        assertTrue(!horizontal.vertical && vertical.vertical);
        assertEquals(5, horizontal.shape);
        assertTrue(vertical.showText);
        // Type 0xFE, the reply for an index past the widget list, carries no widget.
        assertNull(new ControlPacket(notification(1, 0, 0, 0xFE, 0, 4, 0)).widget);
    }

    @Test
    public void valueFormats() {
        start(false);
        // Every format receives 70000, which is beyond 16 bits. Format 0 shows 65535, and formats
        // 6 and 7 show 65535 seconds as 1092 minutes 15 seconds.
        String[] expected = {"65535", "on", "100", "5000", "7000", "100.0", "1092:15", "1092:15", "23:59:59"};
        for (int format = 0; format < expected.length; format++) {
            ValueItem item = new RightAlignedItem(70000, format, 0, 0, 1, 1, 0);
            assertEquals("format " + format, expected[format], item.valueText);
        }
        // A negative value in format 1 reads off, and zero in format 5 reads -20.0, against 100.0
        // for the clamped maximum.
        assertEquals("off", new RightAlignedItem(-5, 1, 0, 0, 1, 1, 0).valueText);
        assertEquals("-20.0", new RightAlignedItem(0, 5, 0, 0, 1, 1, 0).valueText);
    }

    /** An engine wired to a GATT whose writes stay pending until onCharacteristicWrite. */
    DaliBleEngine pendingEngine(String revision) {
        start(false);
        DaliBleEngine ble = activity.engine.bleEngine;
        android.bluetooth.BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getRemoteDevice("00:11:22:33:44:09");
        // The shadow GATT gets an empty callback, so writes are never acknowledged on their own.
        ble.gatt = ShadowBluetoothGatt.newInstance(device);
        shadowOf(ble.gatt).setGattCallback(new android.bluetooth.BluetoothGattCallback() { });
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), 0);
        ble.writeChar = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        service.addCharacteristic(ble.writeChar);
        ble.device = new DaliDevice(device, new Layout(1, true), -50);
        // The revision string is split as major.minor; the tests below use 0.5 and 1.0.
        String[] parts = revision.split("\\.");
        ble.device.revision.major = Integer.parseInt(parts[0]);
        ble.device.revision.minor = Integer.parseInt(parts[1]);
        return ble;
    }

    @Test
    public void writeQueueIsFifoDropsMovesWhileBusyAndForgetsStaleCommands() {
        DaliBleEngine ble = pendingEngine("0.5");
        // The first packet is written at once, and the two that follow wait in writeQueue while
        // that write is outstanding.
        ble.queueCommand(new ConfigPacket(1));
        ble.queueCommand(new NormalizedPacket(2, 0.1f, 0.1f));
        ble.queueCommand(new NormalizedPacket(0, 0.2f, 0.2f));
        assertEquals(2, ble.writeQueue.size());
        assertEquals(1, shadowOf(ble.gatt).getLatestWrittenBytes()[0]);
        // Acknowledging by hand releases one more write, whose kind byte is 0, and leaves one
        // entry in the queue.
        ble.gattCallback.onCharacteristicWrite(ble.gatt, ble.writeChar, BluetoothGatt.GATT_SUCCESS);
        assertEquals(1, ble.writeQueue.size());
        assertEquals(0, shadowOf(ble.gatt).getLatestWrittenBytes()[4]);

        // Backdating the last write by 1.5 s makes ConfigPacket(5) go out at once while the queue
        // size stays 1. At revision 0.5 the packet is 6 bytes long, with no checksum.
        ble.lastWriteTime = System.currentTimeMillis() - 1500;
        ble.queueCommand(new ConfigPacket(5));
        assertEquals(1, ble.writeQueue.size());
        assertEquals(5, shadowOf(ble.gatt).getLatestWrittenBytes()[0]);
        assertEquals(6, shadowOf(ble.gatt).getLatestWrittenBytes().length);
    }

    @Test
    public void checksumMixesPinWithPacketBytes() {
        DaliBleEngine ble = pendingEngine("1.0");
        // At revision 1.0 the packet grows to 8 bytes. Byte 6 is the PIN's low byte 0x34 XORed
        // with bytes 0, 2 and 4, and byte 7 is its high byte 0x12 XORed with bytes 1, 3 and 5;
        // this is the rule PanelDevice.carriesPin checks.
        ble.device.setPin(0x1234);
        ble.sendCommand(new NormalizedPacket(1, 0.5f, 0.25f));
        byte[] sent = shadowOf(ble.gatt).getLatestWrittenBytes();
        assertEquals(8, sent.length);
        assertEquals((byte) (0x34 ^ sent[0] ^ sent[2] ^ sent[4]), sent[6]);
        assertEquals((byte) (0x12 ^ sent[1] ^ sent[3] ^ sent[5]), sent[7]);
    }

    @Test
    public void widgetRepliesAdvanceOnlyTheAwaitedIndex() {
        start(false);
        DaliEngine engine = activity.engine;
        // The device is added and selected by hand, with widget 0 as the one awaited.
        DaliDevice device = new DaliDevice(null, new Layout(1, true), 0);
        engine.devices.add(device);
        engine.selectedDevice = device;
        engine.widgetIndex = 0;
        // A type-16 reply whose param1 low byte 0 matches the awaited index adds the widget and
        // moves the index on to 1.
        engine.onMessage(new ControlPacket(notification(1, 0, 0, 16, 0, 0, 1)));
        assertEquals(1, engine.widgetIndex);
        // A repeated reply for index 0 does not advance the index, but it updates the existing
        // widget's value to 2.
        engine.onMessage(new ControlPacket(notification(1, 0, 0, 16, 0, 0, 2)));
        assertEquals(1, engine.widgetIndex);
        assertEquals("2", device.info.widgets.get(0).valueText);
        // A reply for index 5, which is neither awaited nor known, adds nothing.
        engine.onMessage(new ControlPacket(notification(1, 0, 0, 16, 0, 5, 1)));
        assertEquals(1, device.info.widgets.size());
        // An end marker (0xFE) counts only when its param1 equals the awaited index: 3 is ignored,
        // while 1 ends the run with -1.
        engine.onMessage(new ControlPacket(notification(1, 0, 0, 0xFE, 0, 3, 0)));
        assertEquals(1, engine.widgetIndex);
        engine.onMessage(new ControlPacket(notification(1, 0, 0, 0xFE, 0, 1, 0)));
        assertEquals(-1, engine.widgetIndex);
    }
}
