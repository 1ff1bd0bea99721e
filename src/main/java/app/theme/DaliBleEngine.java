/*
 * Manages one Bluetooth LE connection: scanning, a chained GATT setup, a write queue for commands
 * and parsing of incoming notifications. After connecting, the callback discovers services, reads
 * the firmware revision, optionally reads the beacon characteristic, then finds the write
 * characteristic and enables notifications. Only the descriptor-write callback reports onReady to
 * the listener. Commands sent through queueCommand are written one at a time: each write callback
 * removes the finished entry and sends the next. stateLock covers the connection handle inside the
 * callbacks, and writeLock covers the queue and write fields.
 */
package app.theme;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.mivofen.dalitouch.MainActivity;

import logging.AppLog;

import dali.protocol.BasePacket;
import dali.protocol.ControlPacket;
import dali.protocol.NormalizedPacket;
import dali.protocol.Packet;
import dali.protocol.PasswordPacket;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.UUID;

final public class DaliBleEngine {

	/**
	 * Shared by every engine instance and callback; each message gets the "BLE " prefix before it
	 * goes to AppLog.
	 */
	final static public BleLogger logger = new BleLogger();

	final static public UUID deviceInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	final static public UUID daliService = UUID.fromString("7dcbf0bf-5f36-4d40-aae8-6cc7551d0239");
	final static public UUID firmwareRevisionChar = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	// descriptor to enable notifications
	final static public UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// fallback UUIDs, tried when the primary characteristics are not found
	final static public UUID coordinateFallbackChar = UUID.fromString("7dcbf0bf-5f36-4d40-aae8-65c7551d0239");
	final static public UUID notificationFallbackChar = UUID.fromString("7dcbf0bf-5f36-4d40-aae8-60c7551d0239");
	final static public UUID beaconFallbackChar = UUID.fromString("7dcbf0bf-5f36-4d40-aae8-67c7551d0239");

	/**
	 * These primary UUIDs are looked up first, and the matching fallback UUID above is tried only
	 * when the primary one is absent from daliService.
	 */
	final static public UUID coordinateChar = UUID.fromString("7dcbf2bf-5f36-4d40-aae8-6cc7551d0239");
	final static public UUID notificationChar = UUID.fromString("7dcbf1bf-5f36-4d40-aae8-6cc7551d0239");
	final static public UUID beaconChar = UUID.fromString("7dcbf3bf-5f36-4d40-aae8-6cc7551d0239");

	/**
	 * Taken by the GATT callbacks while they use gatt and writeChar during discovery, setup and
	 * notification handling.
	 */
	public final Object stateLock = new Object();
	/**
	 * Guards writeQueue and lastWriteTime between queueCommand on the caller's thread and
	 * onCharacteristicWrite on the callback thread; disconnect also clears the write fields under
	 * it.
	 */
	public final Object writeLock = new Object();
	public DaliDevice device = null;
	public BluetoothAdapter adapter = null;
	public BluetoothGatt gatt = null;
	/**
	 * Null until setup finds the coordinate characteristic; while it is null, sendCommand and
	 * queueCommand do nothing and onReady is not reported.
	 */
	public BluetoothGattCharacteristic writeChar = null;
	/**
	 * Weak, so the engine does not keep the listener alive; once it is collected, getListener
	 * returns null and the callbacks skip their notifications.
	 */
	public WeakReference<EngineListener> listenerRef;
	/**
	 * Used first-in-first-out: newest entries are pushed at the head and the oldest sits at the
	 * tail, and the tail is the packet currently being written.
	 */
	final public ArrayDeque<BasePacket> writeQueue = new ArrayDeque<>();
	/**
	 * Time in ms of the last sendCommand; queueCommand empties the queue when this is more than a
	 * second old, and 0 after a disconnect makes the first queueCommand start with an empty queue.
	 */
	public long lastWriteTime = 0;

	public interface EngineListener {
		void onDeviceFound(DaliDevice device);

		void onReady();

		void onMessage(Packet packet);

		void onReset();
	}

	/**
	 * Each setup callback issues the next GATT request, so the requests go out one after another
	 * rather than together.
	 */
	final public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String stateName;
			switch (newState) {
				case BluetoothGatt.STATE_DISCONNECTED:
					stateName = "disconnected device";
					break;
				case BluetoothGatt.STATE_CONNECTED:
					stateName = "connected device";
					break;
				case BluetoothGatt.STATE_CONNECTING:
					stateName = "connecting to device";
					break;
				case BluetoothGatt.STATE_DISCONNECTING:
					stateName = "disconnecting from device";
					break;
				default:
					stateName = String.valueOf(newState);
					break;
			}
			// Any non-success status, whatever the new state, tears the connection down through
			// disconnect.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				logger.log(0, stateName + ": error status=" + status);
				DaliBleEngine.this.disconnect();
			} else {
				logger.log(3, stateName);
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					synchronized (stateLock) {
						// Uses the engine's own gatt field rather than the callback argument; the
						// results arrive in onServicesDiscovered.
						DaliBleEngine.this.gatt.discoverServices();
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// Closing the handle passed in and clearing the field makes later callbacks
					// and sendCommand treat the engine as unconnected.
					gatt.close();
					DaliBleEngine.this.gatt = null;
				}
			}
		}

		@Override
		public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery is only logged; the firmware read is still attempted, and
			// findCharacteristic returns null if the service is missing.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				logger.log(0, "services: error status=" + status);
			}
			logger.log(3, "discovered services");
			synchronized (stateLock) {
				// gatt is null once a disconnect has completed, so a late discovery result is
				// ignored.
				if (DaliBleEngine.this.gatt != null) {
					BluetoothGattCharacteristic chr = this.findCharacteristic("FIRMWARE_REVISION_CHAR", DaliBleEngine.deviceInfoService, DaliBleEngine.firmwareRevisionChar, true);
					// If this read cannot start, onCharacteristicRead never fires and no later
					// setup step or onReady follows.
					if ((chr == null) || (!DaliBleEngine.this.gatt.readCharacteristic(chr))) {
						logger.log(0, "could not read FIRMWARE_REVISION_CHAR");
					}
				}
			}
		}

		// A missing service and a missing characteristic are both raised as exceptions, so one
		// catch handles logging; logging is skipped when doLogErrorOnFailure is false, as for
		// primary UUIDs that still have a fallback to try.
		private BluetoothGattCharacteristic findCharacteristic(String name, UUID serviceUUID, UUID characteristicUUID, boolean doLogErrorOnFailure) {
			try {
				BluetoothGattService svc = DaliBleEngine.this.gatt.getService(serviceUUID);
				if (svc == null) {
					throw new Exception("service not supported");
				}
				BluetoothGattCharacteristic chr = svc.getCharacteristic(characteristicUUID);
				if (chr == null) {
					throw new Exception("characteristic not supported");
				}
				logger.log(3, "discovered " + name);
				return chr;

			} catch (Exception e) {
				if (doLogErrorOnFailure) {
					logger.log(0, "characteristics: " + name + ": " + e.getMessage());
				}
				return null;
			}
		}

		@Override
		public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			// Read failures are only logged; the value is still handled below.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				logger.log(0, "read: error status=" + status);
			}
			// Set when the read chain is finished and the write characteristic and notifications
			// should be set up; it stays false for a characteristic that is neither firmware nor
			// beacon.
			boolean doFinalInit = false;
			synchronized (stateLock) {
				if (DaliBleEngine.this.gatt != null) {
					UUID uuid = ch.getUuid();
					if (uuid.compareTo(firmwareRevisionChar) == 0) {
						// revision string like "V1.2": major and minor are the first two parts
						// A failed read may carry no value, which reads as no revision.
						String revisionStr = String.valueOf(ch.getStringValue(0));
						int major = 0;
						int minor = 0;
						// Example: "V1.2" becomes "1.2" and splits into "1" and "2", giving major
						// 1 and minor 2; "1" alone yields one part and leaves both values zero.
						String[] revisionSplit = revisionStr.replaceAll("V", "").split("\\.");
						if (revisionSplit.length >= 2) {
							try {
								major = Integer.parseInt(revisionSplit[0]);
								minor = Integer.parseInt(revisionSplit[1]);
							} catch (NumberFormatException e) {
								// do nothing
							}
						}
						// 0.0 doubles as the parse-failure value, so the device keeps its current
						// revision (0.0 on a new DaliDevice), and sendCommand then uses the short
						// format without a PIN.
						if ((major == 0) && (minor == 0)) {
							logger.log(0, "cannot parse device revision: " + revisionStr);
						} else {
							logger.log(3, "device revision: V" + major + "." + minor);
							if (DaliBleEngine.this.device != null) {
								DaliBleEngine.this.device.revision.major = major;
								DaliBleEngine.this.device.revision.minor = minor;
							}
						}
						// When the beacon characteristic exists, its read callback performs final
						// init; otherwise final init happens right away in this call.
						BluetoothGattCharacteristic chr = this.findCharacteristic("DALI_BEACON_CHAR", daliService, beaconChar, false);
						if (chr == null) {
							// try the fallback UUID
							chr = this.findCharacteristic("DALI_BEACON_CHAR", daliService, beaconFallbackChar, false);
						}
						if (chr != null) {
							DaliBleEngine.this.gatt.readCharacteristic(chr);
						}
						doFinalInit = (chr == null);

					} else if ((uuid.compareTo(beaconChar) == 0) || (uuid.compareTo(beaconFallbackChar) == 0)) {
						byte[] val = ch.getValue();
						// Bytes 0–7 and 8–15 are the high and low halves of a big-endian UUID,
						// followed by two big-endian 16-bit values; for example, bytes 16 and 17
						// of 0x01 and 0x02 give major 258. The values are only logged.
						if (val.length >= 20) {
							long hi = 0L;
							long lo = 0L;
							for (int i = 0; i < 8; ++i) {
								hi |= ((long)(val[i] & 0xff)) << (8 * (7 - i));
								lo |= ((long)(val[i + 8] & 0xff)) << (8 * (7 - i));
							}
							int major = ((val[16] & 0xff) << 8) | (val[17] & 0xff);
							int minor = ((val[18] & 0xff) << 8) | (val[19] & 0xff);
							logger.log(3, "beacon UUID=" + new UUID(hi, lo) + " major=" + major + " minor=" + minor);
						} else {
							logger.log(0, "cannot parse device DALI_BEACON_CHAR");
						}
						// Final init runs after a beacon read even when its value could not be
						// parsed.
						doFinalInit = true;
					}
					if (doFinalInit) {
						// Notifications are enabled whether or not a write characteristic was
						// found, but onDescriptorWrite reports onReady only when writeChar is set.
						DaliBleEngine.this.writeChar = this.findCharacteristic("DALI_COORDINATE_CHAR", daliService, coordinateChar, false);
						// try the fallback UUID
						if (DaliBleEngine.this.writeChar == null) {
							DaliBleEngine.this.writeChar = this.findCharacteristic("DALI_COORDINATE_CHAR", daliService, coordinateFallbackChar, true);
						}
						// enableNotifications returns false when the primary characteristic is
						// missing or any step fails, and in either case the fallback UUID is
						// tried.
						if (!this.enableNotifications(daliService, notificationChar, false)) {
							// try the fallback UUID
							this.enableNotifications(daliService, notificationFallbackChar, true);
						}
					} else {
						// Reached for the firmware read while a beacon read is still pending, so
						// no write can start before setup completes.
						DaliBleEngine.this.writeChar = null;
					}
				}
			}
		}

		// setCharacteristicNotification enables delivery locally, and writing
		// ENABLE_NOTIFICATION_VALUE to the client configuration descriptor asks the device to
		// send. The result of that write arrives in onDescriptorWrite. Returns true once the
		// descriptor write has been started.
		private boolean enableNotifications(UUID serviceUUID, UUID notificationUUID, boolean doLogErrorOnFailure) {
			BluetoothGattCharacteristic notificationChar = this.findCharacteristic("DALI_NOTIFICATION_CHAR", serviceUUID, notificationUUID, doLogErrorOnFailure);
			if (notificationChar == null) {
				return false;
			}
			logger.log(3, "enabling notifications for DALI_NOTIFICATION_CHAR");
			try {
				if (!DaliBleEngine.this.gatt.setCharacteristicNotification(notificationChar, true)) {
					throw new Exception("could not enable local notifications");
				}
				BluetoothGattDescriptor descriptor = notificationChar.getDescriptor(clientConfigDescriptor);
				if (descriptor == null) {
					throw new Exception("could not get config-descriptor");
				}
				if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
					throw new Exception("could not enable remote notifications");
				}
				if (!DaliBleEngine.this.gatt.writeDescriptor(descriptor)) {
					throw new Exception("could not write descriptor");
				}
				return true;

			} catch (Exception e) {
				logger.log(0, "notifications: DALI_NOTIFICATION_CHAR: " + e.getMessage());
			}
			return false;
		}

		@Override
		public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				logger.log(0, "descriptor write: error status=" + status);
			}
			// Descriptor writes for any other characteristic do not complete setup.
			UUID uuid = descriptor.getCharacteristic().getUuid();
			// check if the correct characteristic is in use
			if ((uuid.compareTo(DaliBleEngine.notificationChar) == 0) || (uuid.compareTo(DaliBleEngine.notificationFallbackChar) == 0)) {
				synchronized (stateLock) {
					// The write status does not affect this step; onReady depends only on
					// writeChar being set.
					if (DaliBleEngine.this.writeChar != null) {
						EngineListener listener = DaliBleEngine.this.getListener();
						if (listener != null) {
							listener.onReady();
						}
					}
				}
			}
		}

		@Override
		public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				logger.log(0, "write: error status=" + status);
			}
			// pollLast drops the oldest entry, whose write just finished, and peekLast yields the
			// next oldest. On an empty queue it yields null, sendCommand returns, and the chain
			// stops until queueCommand starts it again.
			synchronized (writeLock) {
				// remove the command just written, or failed, and send the next one
				writeQueue.pollLast();
				sendCommand(writeQueue.peekLast());
			}
		}

		@Override
		public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			synchronized (stateLock) {
				if (DaliBleEngine.this.gatt != null) {
					EngineListener listener = DaliBleEngine.this.getListener();
					if (listener != null) {
						Packet packet;
						byte[] data = characteristic.getValue();
						// A notification with no value, or with fewer than 8 bytes, produces no
						// message.
						if ((data == null) || (data.length < 8)) {
							packet = null;
						} else {
							// The unsigned byte at offset 6 selects the packet class; unlisted
							// values get the generic Packet.
							switch (Packet.readUnsignedByte(data, 6)) {
								case 0x00:
								case 0x01:
								case 0x02:
									packet = new PasswordPacket(data);
									break;
								case 0x10:
								case 0x11:
								case 0x12:
								case 0xFE:
									packet = new ControlPacket(data);
									break;
								default:
									packet = new Packet(data);
							}
						}
						if (packet != null) {
							listener.onMessage(packet);
						}
					}
				}
			}
		}
	};

	public static final class BleLogger {
		public final String prefix(String msg) {
			return ("BLE " + msg);
		}

		public final void log(int level, String msg) {
			AppLog.log(level, prefix(msg));
		}
	}

	/**
	 * The adapter is obtained once and then reused. When Bluetooth is off, enable() is requested
	 * but the adapter stays null, so this scan is skipped and the next call tries again.
	 */
	public final void startScan() {
		if (this.adapter == null) {
			BluetoothAdapter newAdapter = null;
			try {
				Activity activity = MainActivity.getInstance();
				if (activity == null) {
					throw new Exception("could not get Activity");
				}
				BluetoothManager manager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
				if (manager == null) {
					throw new Exception("could not get BluetoothManager");
				}
				newAdapter = manager.getAdapter();
				if (newAdapter == null) {
					throw new Exception("could not get BluetoothAdapter");
				}

			} catch (Exception e) {
				logger.log(0, "open failed: " + e.getMessage());
			}
			if (newAdapter != null) {
				if (!newAdapter.isEnabled()) {
					newAdapter.enable();
					logger.log(1, "open failed: bluetooth is disabled on device");
					newAdapter = null;
				} else {
					logger.log(3, "adapter created");
				}
			}
			this.adapter = newAdapter;
		}
		if (this.adapter != null) {
			logger.log(3, "start scanning");
			// Scan results go to scanCallback, a DeviceScanCallback bound to this engine.
			this.adapter.startLeScan(scanCallback);
		}
	}

	public final void stopScan() {
		if (this.adapter != null) {
			this.adapter.stopLeScan(scanCallback);
			logger.log(3, "scanning stopped");
		}
	}

	/**
	 * Initialized with the other field initializers before the constructor body runs, so it exists
	 * for every instance.
	 */
	final public DeviceScanCallback scanCallback = new DeviceScanCallback(this);

	public DaliBleEngine(EngineListener listener) {
		this.listenerRef = new WeakReference<>(listener);
	}

	/**
	 * Returns null both when no reference exists and after the listener has been garbage
	 * collected.
	 */
	public final EngineListener getListener() {
		return ((this.listenerRef != null) ? this.listenerRef.get() : null);
	}

	/**
	 * The ActionRunnable with mode 0 is posted to the UI thread when an activity exists, otherwise
	 * it runs on the calling thread; when posted, the clearing below may happen before it runs.
	 */
	public final void disconnect() {
		Activity activity = MainActivity.getInstance();
		if (activity == null) {
			new ActionRunnable(this, 0).run();

		} else {
			activity.runOnUiThread(new ActionRunnable(this, 0));
		}
		// Under writeLock, so a write in progress on the binder thread never sees them half cleared.
		synchronized (this.writeLock) {
			this.writeChar = null;
			this.device = null;
			this.writeQueue.clear();
			this.lastWriteTime = 0;
		}
	}

	/**
	 * Requires a live MainActivity, the BLE system feature and a Bluetooth system service; returns
	 * false when no activity exists.
	 */
	public final boolean isSupported() {
		MainActivity activity = MainActivity.getInstance();
		return (activity != null) && activity.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")
				&& (activity.getSystemService(Context.BLUETOOTH_SERVICE) != null);
	}

	/**
	 * Returns without writing when not fully connected. Builds a 6-byte frame, or an 8-byte frame
	 * for revisions above 0.5 (0.6 or 1.0 qualify; 0.5 itself uses 6 bytes), and writes it;
	 * completion is reported in onCharacteristicWrite. Callers inside the engine hold writeLock.
	 */
	public final void sendCommand(BasePacket packet) {
		if ((packet == null) || (this.writeChar == null) || (this.gatt == null) || (this.device == null)) {
			return;
		}
		this.lastWriteTime = System.currentTimeMillis();
		byte[] buf;
		if (this.device.revision.compareVersion(0, 5) > 0) {
			// device supports PIN code, calculate checksum
			int pin = this.device.pin;
			// -1 is DaliDevice's initial value, so the stored PIN is read once and kept on the
			// device; after setPin(0) the value 0 stays in memory and is sent as is.
			if (pin < 0) {
				// retrieve and store PIN from storage
				pin = PrefsHelper.getIntPref("PIN-" + this.device.address);
				this.device.pin = pin;
			}
			final byte CHECKSUM_OFFSET = 6;
			final int LEN = CHECKSUM_OFFSET + 2;
			buf = new byte[LEN];
			packet.writeTo(buf);
			// PIN in the last two bytes, mixed with the packet bytes
			buf[6] = (byte)(pin & 0xff);
			buf[7] = (byte)((pin >>> 8) & 0xff);
			// Example: PIN 0x1234 with packet bytes 01 02 03 04 05 06 gives byte 6 =
			// 0x34^0x01^0x03^0x05 = 0x33 and byte 7 = 0x12^0x02^0x04^0x06 = 0x12.
			buf[6] ^= buf[0];
			buf[6] ^= buf[2];
			buf[6] ^= buf[4];
			buf[7] ^= buf[1];
			buf[7] ^= buf[3];
			buf[7] ^= buf[5];

		} else {
			// device does not support PIN code
			buf = new byte[6];
			packet.writeTo(buf);
		}
		this.writeChar.setValue(buf);
		this.gatt.writeCharacteristic(this.writeChar);
	}

	/**
	 * Returns without queuing when not connected. Only a packet that arrives at an empty queue is
	 * sent here; all others are sent in order by onCharacteristicWrite.
	 */
	public final void queueCommand(BasePacket packet) {
		if ((this.writeChar == null) || (this.gatt == null) || (this.device == null)) {
			return;
		}
		synchronized (this.writeLock) {
			// If the last send was more than a second ago, pending entries are dropped, so the new
			// packet becomes the only entry and is sent at once.
			if ((System.currentTimeMillis() - this.lastWriteTime) > 1000) {
				this.writeQueue.clear();
			}
			boolean doQueueThis = true;
			NormalizedPacket normalizedPacket = (packet instanceof NormalizedPacket) ? (NormalizedPacket)packet : null;
			boolean isMovePacket = (normalizedPacket != null) && (normalizedPacket.type == PasswordPacket.TYPE_MOVED);
			// Move packets are sent only when nothing is pending. Example: with one packet
			// awaiting its write result, an arriving move packet is discarded, while any other
			// packet is queued behind it.
			if (isMovePacket && (this.writeQueue.size() > 0)) {
				// drop/skip packet silently
				doQueueThis = false;
			}

			if (doQueueThis) {
				// push adds at the head, while sending and removal work from the tail, which keeps
				// first-in-first-out order.
				this.writeQueue.push(packet);

				if (this.writeQueue.size() == 1) {
					this.sendCommand(packet);
				}
			}
		}
	}
}
