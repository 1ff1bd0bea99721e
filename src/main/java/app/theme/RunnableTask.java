/*
 * Runs one of two jobs on an engine, chosen by mode: 0 restarts scanning after clearing
 * connections, and any other value marks stale devices while none is selected.
 */
package app.theme;

import com.mivofen.dalitouch.MainActivity;

import logging.AppLog;

final public class RunnableTask implements Runnable {

	public final int mode;
	public final DaliEngine owner;

	public RunnableTask(DaliEngine owner, int modeValue) {
		this.mode = modeValue;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0:
				AppLog.log(4, "DALIEngine.rescan");
				this.owner.bleEngine.stopScan();
				this.owner.clearConnections();
				this.owner.bleEngine.startScan();
				break;

			default:
				if (this.owner.selectedDevice == null) {
					final MainActivity activity = MainActivity.getInstance();
					final long now = System.currentTimeMillis();
					int i = 0;
					while (i < this.owner.devices.size()) {
						DaliDevice device = this.owner.devices.get(i);
						// A device not seen for 15 s stays in the list but gets signal -255, and
						// its row is refreshed by index; the spinner shows only while the list is
						// empty.
						if ((now - device.lastSeen) >= 15000) {
							AppLog.log(4, "device not found: UUID=" + device.address);
							device.signal = -255;
							if (activity != null) {
								activity.updateDeviceSignal(i);
							}
						}
						++i;
					}
					if (activity != null) {
						activity.setSpinnerVisible(this.owner.devices.size() == 0);
					}
				}
		}
	}
}
