/*
 * Drives BLE scanning, device selection and connection, then downloads a connected device's
 * widgets one index at a time, acting as DaliBleEngine's listener. startScan starts the BLE scan
 * and two repeating timers. onDeviceFound keeps devices unique and sorted by address, and selects
 * the remembered address when it appears. selectDevice stops the scan and posts the connect.
 * onReady requests widget 0 with a ConfigPacket, and onMessage stores each answer and requests the
 * next index until an empty answer ends the download. Status text goes through a main-looper
 * Handler, and pendingStatus holds the text a timed message returns to.
 */
package app.theme;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import logging.AppLog;
import app.layout.DeviceListFragment;
import app.layout.InputDialog;
import app.ui.item.ValueItem;
import com.mivofen.dalitouch.MainActivity;
import com.mivofen.dalitouch.R;
import com.mivofen.dalitouch.ui.ItemViewFragment;
import dali.protocol.ConfigPacket;
import dali.protocol.ControlPacket;
import dali.protocol.Packet;
import dali.protocol.PasswordPacket;
import imageloader.RepeatingTimer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * the main controller, responsible for receiving Bluetooth packets and each step of the
 * connecting/scanning and configuration process
 */
public final class DaliEngine implements DaliBleEngine.EngineListener {

    /**
     * onDeviceFound keeps this list in descending address order. Its positions are the device
     * indexes used by getDevice, indexOfDevice and the activity's updateDeviceSignal and
     * updateDeviceWidgets.
     */
    public ArrayList<DaliDevice> devices = new ArrayList<DaliDevice>();

    /**
     * Set by selectDevice. While it is non-null, onDeviceFound adds no new entries. onReady and
     * onMessage read it without a null check, so they need a selection first.
     */
    public DaliDevice selectedDevice = null;
    public final DaliBleEngine bleEngine;

    /**
     * Index of the widget last requested with a ConfigPacket. onReady and updateDevice reset it to
     * 0, onMessage advances it per answer, and it becomes -1 once the empty answer ends the
     * download.
     */
    public int widgetIndex = -1;
    public final RepeatingTimer scanTimer;
    public final Handler handler;
    /**
     * Text that a timed status falls back to; only showStatus with a delay of 0 changes it.
     */
    public String pendingStatus = null;
    public final RepeatingTimer pollTimer;

    public DaliEngine() {
        bleEngine = new DaliBleEngine(this);
        scanTimer = new RepeatingTimer(new RunnableTask(this, 0));
        handler = new Handler(Looper.getMainLooper());
        pendingStatus = null;
        pollTimer = new RepeatingTimer(new RunnableTask(this, 1));

        // The dialog is only a notice: construction still finishes, and startScan later returns
        // before using the BLE engine.
        if (!bleEngine.isSupported()) {
            final MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                activity.showMessageDialog(
                    "Bluetooth Error",
                    "Unfortunately the platform does not support Bluetooth Low Energy!",
                    new DialogClickHandler(
                        activity,
                        0
                    )
                );
            }
        }
    }

    /**
     * i must not be negative. Only the upper end is checked, so an index at or past the size
     * yields null, while ArrayList.get throws for a negative one.
     */
    public final DaliDevice getDevice(int i) {
        if (i < devices.size()) {
            return devices.get(i);
        }
        return null;
    }

    /**
     * Matches by identity, not equals, so only the very object stored in the list is found; any
     * other object gives -1.
     */
    public final int indexOfDevice(DaliDevice device) {
        for (int i = 0; i < devices.size(); ++i) {
            if (device == devices.get(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every handle is dropped before a scan, so only devices reported again carry one;
     * selectDevice connects over BLE only when the handle is set.
     */
    public final void clearConnections() {
        for (final DaliDevice device : devices) {
            device.bluetoothDevice = null;
        }
    }

    public final void setStatus(final String message) {
        showStatus(message, 0L);
    }

    /**
     * Removing all callbacks first cancels any earlier pending restore, so only the newest timed
     * message comes back. The text is applied at once on the main thread and posted from any other
     * thread. With a delay, the restore captures pendingStatus as it is now and runs delay seconds
     * later. Without a delay, the message itself becomes pendingStatus. Example: with
     * pendingStatus "connected", showTransientStatus("layout changed") shows that text, then
     * "connected" again 4000 ms later.
     */
    public final void showStatus(final String message, final long delay) {
        handler.removeCallbacksAndMessages(null);
        final StatusUpdater updater = new StatusUpdater(message);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(updater);
        } else {
            updater.run();
        }
        if (delay > 0L) {
            handler.postDelayed(
                new StatusUpdater(pendingStatus),
                delay * 1000L
            );
        } else {
            pendingStatus = message;
        }
    }

    public final void showTransientStatus(final String message) {
        showStatus(message, 4L);
    }

    private final class StatusUpdater implements Runnable {

        final String message;

        public StatusUpdater(final String message) {
            this.message = message;
        }

        @Override
        public final void run() {
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().setStatusText(message);
            }
        }
    }

    /**
     * A theme with an available update replaces "scanning..." with the update notice. Both go
     * through setStatus, so either also becomes pendingStatus.
     */
    public final void refreshStatus() {
        final Theme theme = ThemeManager.instance.currentTheme;

        setStatus(
            theme != null && theme.isUpdateAvailable()
            ? "> theme update available"
            : "scanning..."
        );
    }

    public final void startScan() {
        // The status is set before the support check, so it shows even when BLE is missing.
        refreshStatus();
        if (!bleEngine.isSupported()) {
            return;
        }
        AppLog.log(
            4,
            "DALIEngine.startScan"
        );
        // Stopping first turns a running scan into a restart, and clearConnections drops stale
        // handles before new reports arrive.
        bleEngine.stopScan();
        clearConnections();
        AppLog.log(
            3,
            "start scanning"
        );
        bleEngine.startScan();

        pollTimer.repeating = true;
        pollTimer.delay = 2500L;
        pollTimer.start();
        scanTimer.repeating = true;
        scanTimer.delay = 5150L;
        scanTimer.start();
    }

    public final void stopScan() {
        AppLog.log(
            4,
            "DALIEngine.stopScan"
        );
        // Pending timer tasks are removed from each timer's handler. The repeating flags stay set,
        // and a later startScan starts both timers again.
        pollTimer.handler.removeCallbacks(pollTimer.task);
        scanTimer.handler.removeCallbacks(scanTimer.task);
        bleEngine.stopScan();
    }

    /**
     * A device without a Bluetooth handle, such as one not reported again since clearConnections,
     * gets no BLE connect; it is only recorded through saveConnected. Otherwise the scan stops,
     * any old connection is closed and the connect runs on the UI thread. selectedDevice is set
     * before either path, so onReady and onMessage find it later.
     */
    public final void selectDevice(final DaliDevice device) {
        AppLog.log(
            4,
            "DALIEngine.selectDevice"
        );
        final MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            if (!device.simulated) {
                activity.setSpinnerVisible(true);
            }
            activity.showDeviceView(device);
        }
        setStatus("connecting...");
        selectedDevice = device;

        if (device.bluetoothDevice != null) {
            stopScan();
            // connect to the device's peripheral on the UI thread
            final Activity context = MainActivity.getInstance();
            if (context != null) {
                bleEngine.disconnect();
                DaliBleEngine.logger.log(3, "connecting");
                // bleEngine.device is set before the connect task is posted.
                bleEngine.device = device;
                final BluetoothDevice peripheral = device.bluetoothDevice;
                if (peripheral == null) {
                    DaliBleEngine.logger.log(0, "connect: peripheral is null");
                } else {
                    context.runOnUiThread(new GattRunnable(bleEngine, peripheral, context, 0));
                }
            }
        } else {
            device.saveConnected();
        }
    }

    @Override
    public final void onReady() {
        final MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.setSpinnerVisible(false);
        }
        selectedDevice.saveConnected();
        AppLog.log(
            3,
            (new StringBuilder())
                .append("connected device #")
                .append(indexOfDevice(selectedDevice))
                .toString()
        );
        setStatus("connected");
        widgetIndex = 0;
        bleEngine.queueCommand(new ConfigPacket(0));
    }

    /**
     * filter devices for unique entries
     */
    @Override
    public final void onDeviceFound(DaliDevice device) {
        final MainActivity activity = MainActivity.getInstance();
        boolean isNew = true;
        int index = 0;
        // Walks the list once. A matching address updates the stored entry and stops the loop,
        // while each greater address moves the insertion point past it.
        for (int i = 0; i < devices.size(); ++i) {
            final DaliDevice currentDevice = devices.get(i);
            final int result = currentDevice.address.compareTo(device.address);

            if (result == 0) { // update
                final Layout info = device.info;

                // A reported layoutId of 0 never replaces the stored layout. Example: stored 3 and
                // reported 0 keeps 3 with no update; reported 5 replaces it and calls updateDevice
                // after the fields below are copied.
                final boolean layoutChanged = (
                    currentDevice.info.layoutId != info.layoutId
                    && info.layoutId != 0
                );
                if (info.layoutId != 0 && info.layoutId != currentDevice.info.layoutId) {
                    currentDevice.info = info;
                }
                // Fresh scan data is copied into the stored object rather than replacing it, so
                // selectedDevice and the list positions keep pointing at the same entry.
                currentDevice.lastSeen = device.lastSeen;
                currentDevice.bluetoothDevice = device.bluetoothDevice;
                currentDevice.signal = device.signal;
                if (layoutChanged) {
                    updateDevice(currentDevice);
                }
                AppLog.log(
                    4,
                    String.format(
                        Locale.US,
                        "device update: UUID=%1$s, signal=%2$d",
                        currentDevice.address,
                        Integer.valueOf(currentDevice.signal)
                    )
                );
                if (activity != null) {
                    activity.updateDeviceSignal(i);
                }

                // From here on, device is the stored entry, so the remembered-address check below
                // selects that entry and not the fresh copy.
                device = currentDevice;
                isNew = false;
                break;
            } else if (result > 0) {
                index = i + 1;
            }
        }

        // New devices are listed only while nothing is selected. A known device is still updated
        // and can still trigger the reconnect below.
        if (isNew && selectedDevice == null) {
            AppLog.log(
                2,
                String.format(
                    Locale.US,
                    "device found: UUID=%1$s, layout=%2$d",
                    device.address,
                    Integer.valueOf(device.info.layoutId)
                )
            );
            devices.add(index, device);
            if (activity != null) {
                AppLog.log(
                    4,
                    (new StringBuilder())
                        .append("Main.addDevice(): index = ")
                        .append(index)
                        .toString()
                );
                activity.refreshDeviceList();
            }
        }

        // The remembered address is read from preferences once, on the first report, and then kept
        // in DaliDevice.
        if (!DaliDevice.initialized) {
            DaliDevice.connectedAddress = PrefsHelper.getStringPref("connectedDevice");
            DaliDevice.initialized = true;
        }

        // Every report whose address equals the remembered one, new or updated, calls
        // selectDevice.
        final boolean needsConnect = (
            DaliDevice.connectedAddress != null
            && DaliDevice.connectedAddress.equals(device.address)
        );
        if (needsConnect) {
            AppLog.log(
                2,
                "device was remembered: connect!"
            );
            selectDevice(device);
        }
    }

    @Override
    public final void onReset() {
        if (selectedDevice == null) {
            return;
        }
        AppLog.log(
            3,
            (new StringBuilder())
                .append("disconnected device #")
                .append(indexOfDevice(selectedDevice))
                .toString()
        );

        final MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.setSpinnerVisible(true);
        }

        // The device is recorded and scanning resumes, while selectedDevice itself stays set.
        selectedDevice.saveConnected();
        startScan();
        // After startScan, whose "scanning..." would replace it at once; it returns after 4 s.
        showTransientStatus(
            "disconnected"
        );
    }

    /**
     * Refreshes whichever fragment is shown: the item view only when it shows this device, the
     * device list always. Then it either restarts the widget download at 0 (when hasLayoutImage()
     * is true) or pushes the widgets to the activity.
     */
    public final void updateDevice(final DaliDevice device) {
        final MainActivity activity = MainActivity.getInstance();
        final int index = indexOfDevice(device);
        AppLog.log(
            2,
            "layout for device #" + index + " changed to: " + device.info.layoutId
        );
        // This is a transient status, so after 4 s the text falls back to pendingStatus.
        showTransientStatus("layout changed");
        if (activity != null) {
            AppLog.log(
                4,
                "Main.updateDevice(): index = " + index
            );
            final Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.fragContent);
            final DaliEngine engine;
            if (
                fragment instanceof ItemViewFragment
                && (engine = activity.engine) != null
                && engine.selectedDevice == engine.getDevice(index)
            ) {
                ((ItemViewFragment) fragment).loadDeviceImage();
            } else if (fragment instanceof DeviceListFragment) {
                ((DeviceListFragment) fragment).deviceAdapter.notifyDataSetChanged();
            }
        }
        if (device.hasLayoutImage()) {
            widgetIndex = 0;
            bleEngine.queueCommand(new ConfigPacket(0));
        } else if (activity != null) {
            activity.updateDeviceWidgets(index);
        }
    }

    /**
     * A layoutId that differs from the stored one replaces the layout with an empty one and ends
     * handling of this packet. All other packets are handled only while hasLayoutImage() is true.
     */
    @Override
    public final void onMessage(final Packet packet) {
        final MainActivity activity = MainActivity.getInstance();
        // selectedDevice must be set, since every packet is read against it.
        final DaliDevice currentDevice = selectedDevice;

        // The new Layout is themed with an empty widget list, so the widgets of the old id are
        // dropped. updateDevice then restarts the download when an image exists.
        if (currentDevice.info.layoutId != packet.layout) {
            currentDevice.info = new Layout(
                packet.layout,
                true
            );
            updateDevice(selectedDevice);
        } else if (currentDevice.hasLayoutImage()) {
            if (packet instanceof PasswordPacket) {
                final PasswordPacket result = (PasswordPacket) packet;
                // SoundPool.play arguments: full left and right volume, priority 0, no loop,
                // normal rate.
                if (result.type == PasswordPacket.TYPE_PRESSED) {
                    if (activity != null && activity.soundPool != null) {
                        activity.soundPool.play(
                            activity.soundId,
                            1.0f,
                            1.0f,
                            0,
                            0,
                            1.0f
                        );
                    }
                } else if (result.type == PasswordPacket.TYPE_RELEASED) {
                    if ((result.flags & PasswordPacket.FLAG_NO_UNLOCK) != 0) { // protected panel

                        if (activity == null) {
                            return;
                        }
                        // The PIN is tied to the activity engine's selected device. With no
                        // activity or no selection, the packet is dropped without any message.
                        final DaliDevice device =
                            activity.engine != null
                            ? activity.engine.selectedDevice
                            : null
                        ;
                        if (device == null) {
                            return;
                        }
                        // Three attempts minus getPinTries(). Example: 1 gives 2 and the title
                        // "Enter PIN (2 tries)"; 0 gives plain "Enter PIN"; 3 or more shows the
                        // lockout message instead of the dialog.
                        final int remaining = 3 - device.getPinTries();
                        if (remaining > 0) {
                            String title = "Enter PIN";
                            if (remaining != 3) {
                                title = String.format(
                                    Locale.US,
                                    "Enter PIN (%d %s)",
                                    Integer.valueOf(remaining),
                                    remaining == 1 ? "try" : "tries"
                                );
                            }
                            final InputDialog dialog = new InputDialog(
                                activity,
                                title,
                                "This Touch Panel is protected and requires a PIN!",
                                new PinCallback(
                                    device,
                                    0
                                )
                            );
                            dialog.hint = activity.getString(R.string.txtEditPwdHint);
                            dialog.passwordMode = true;
                            dialog.minLength = 4;
                            dialog.maxLength = 4;
                            dialog.prepare();
                        } else {
                            activity.showMessageDialog(
                                "Panel Protected",
                                "This Touch Panel is protected and requires a PIN!\n\n"
                                +"Cannot enter PIN more than 3 times within an hour for security reasons!",
                                null
                            );
                        }
                    } else { // not protected -> remove stored PIN
                        PrefsHelper.removePref("PIN-T-" + currentDevice.address);
                    }
                }
            } else if (packet instanceof ControlPacket) {
                final ControlPacket controlPacket = (ControlPacket) packet;
                final int buttonIndex = controlPacket.buttonId;
                final ValueItem widget = controlPacket.widget;

                // A reply without a widget at the requested index ends the download, and
                // widgetIndex then equals the count received. Example: widgets 0 to 4 arrive and
                // the reply at 5 is empty, so the log says "5 widget(s)" and widgetIndex becomes
                // -1.
                if (
                    widget == null
                    && buttonIndex == widgetIndex
                ) {
                    AppLog.log(
                        3,
                        String.format(
                            Locale.US,
                            "%d widget(s) found for layout #%d",
                            Integer.valueOf(widgetIndex),
                            Integer.valueOf(packet.layout)
                        )
                    );
                    widgetIndex = -1;
                    return;
                }
                if (widget != null) {
                    final Layout info = currentDevice.info;
                    // A known index is replaced and the next free index is appended; any gap is
                    // logged and dropped. Example: with 3 widgets, index 3 is appended while index
                    // 5 is rejected.
                    if (info.widgets.size() > buttonIndex) {
                        info.widgets.set(buttonIndex, widget);
                    } else if (info.widgets.size() == buttonIndex) {
                        info.widgets.add(widget);
                    } else {
                        AppLog.log(
                            0,
                            (new StringBuilder())
                                .append("updateWidget: no such widget with index ")
                                .append(buttonIndex)
                                .toString()
                        );
                    }

                    // The widgets view is refreshed for every reply that carries a widget, even
                    // one rejected above.
                    if (activity != null) {
                        activity.updateDeviceWidgets(
                            indexOfDevice(selectedDevice)
                        );
                    }

                    // Only the answer to the requested index advances the download. The
                    // pre-increment asks for the next one, so widgetIndex 2 becomes 3 and
                    // ConfigPacket(3) is queued. Other widget updates are stored without
                    // requesting more.
                    if (buttonIndex == widgetIndex) {
                        bleEngine.queueCommand(
                            new ConfigPacket(
                                ++widgetIndex
                            )
                        );
                    }
                }
            }
        }
    }
}
