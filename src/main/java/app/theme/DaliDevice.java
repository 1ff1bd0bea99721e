/*
 * Holds the state of one scanned or simulated device and stores its name, PIN and PIN-attempt
 * counter in preferences keyed by its address. The cached layout image is a file named from the
 * address and layout id. A device built without a BluetoothDevice is simulated and gets an address
 * derived from its layout id. The BLE engine fills revision from the firmware read and reads pin
 * and revision when sending commands.
 */
package app.theme;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.mivofen.dalitouch.MainActivity;

import java.io.File;
import java.util.Locale;

final public class DaliDevice {

	public final String address;
	public int signal = 0;
	public BluetoothDevice bluetoothDevice = null;
	public final boolean simulated;
	public Layout info;
	public long lastSeen;
	public int pin = -1;
	public static String connectedAddress = null;
	public static boolean initialized = false;
	public final DeviceRevision revision = new DeviceRevision();

	public DaliDevice(BluetoothDevice bluetoothDevice, Layout info, int signal) {
		this.info = info;
		this.lastSeen = System.currentTimeMillis();
		this.bluetoothDevice = bluetoothDevice;
		this.address = ((this.bluetoothDevice == null) ? ("UUID-TEST-" + info.layoutId) : this.bluetoothDevice.getAddress());
		this.simulated = this.bluetoothDevice == null;
		this.signal = signal;
	}

	public final File getCacheFile() {
		Context context = MainActivity.getInstance();
		// Example: address "UUID-TEST-3" with layout 3 gives "img_UUID-TEST-3_3.jpg"; returns null
		// when no activity exists.
		return ((context == null) ? null : context.getFileStreamPath(String.format(Locale.US, "img_%s_%d.jpg", this.address, info.layoutId)));
	}

	/*
	path of the cached image file, or else the layout's own image source
	 */
	public final Object getImage() {
		File file = this.getCacheFile();
		if ((file != null) && file.exists()) {
			Theme theme = ThemeManager.instance.currentTheme;
			// The cached file is used unless a current theme disables layouts and has its own
			// layout for this id.
			if ((theme == null) || theme.enableLayouts || (!Layout.hasThemeLayout(this.info.layoutId))) {
				return file.getAbsolutePath();
			}
		}
		return this.info.getImageSource();
	}

	public final String getDeviceName() {
		return PrefsHelper.getStringPref("name-" + this.address);
	}

	public final int getPinTries() {
		// the stored value expires 60 minutes after "PIN-T-"
		if ((System.currentTimeMillis() - PrefsHelper.getLongPref("PIN-T-" + this.address)) > 3600000) {
			return 0;
		}
		return PrefsHelper.getIntPref("PIN-C-" + this.address);
	}

	public final boolean hasLayoutImage() {
		// an image for layouts 1..5, layouts known to Layout.hasLayout or a cached image
		return ((info.layoutId > 0 && info.layoutId < 6) || Layout.hasLayout(info.layoutId) || hasCachedFile());
	}

	/**
	 * A pin of 0 removes the stored PIN. Every call counts an attempt: the first call in a window
	 * stamps "PIN-T-" and sets the count to 1, later calls add one, and once the hour has passed
	 * getPinTries returns 0 and the window restarts.
	 */
	public final void setPin(int pin) {
		this.pin = pin;
		if (pin != 0) {
			PrefsHelper.putIntPref("PIN-" + this.address, pin);
		} else {
			PrefsHelper.removePref("PIN-" + this.address);
		}
		int tries = this.getPinTries();
		if (tries == 0) {
			SharedPreferences prefs = PrefsHelper.getPrefs();
			if (prefs != null) {
				prefs.edit().putLong("PIN-T-" + this.address, System.currentTimeMillis()).apply();
			}
		}
		PrefsHelper.putIntPref("PIN-C-" + this.address, (tries + 1));
	}

	public final boolean hasCachedFile() {
		File file = this.getCacheFile();
		return ((file != null) && file.exists());
	}

	public final void saveConnected() {
		connectedAddress = this.address;
		PrefsHelper.putStringPref("connectedDevice", connectedAddress);
	}

	public final static class DeviceRevision {
		public int major = 0;
		public int minor = 0;

		/**
		 * Returns 1 when this revision is newer than the arguments, -1 when older and 0 when
		 * equal, comparing major first; for example, 1.0 against (0, 5) gives 1.
		 */
		public final int compareVersion(int major, int minor) {
			if (major > this.major) return -1;
			if (major < this.major) return 1;
			if (minor > this.minor) return -1;
			if (minor < this.minor) return 1;
			return 0;
		}
	}
}
