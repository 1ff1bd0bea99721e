package app.layout;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.theme.DaliDevice;
import app.theme.DaliEngine;

import com.mivofen.dalitouch.MainActivity;

/**
 * A <code>DeviceItemClickListener</code> is used to connect to the DaliDevice selected by the user.
 * The connection flow starts by calling {@link DaliEngine#selectDevice(DaliDevice)} on the associated
 * {@link DaliEngine}.
 *
 * @see DeviceListFragment
 */
public final class DeviceItemClickListener implements AdapterView.OnItemClickListener {

    public final DeviceListFragment owner;

    public DeviceItemClickListener(DeviceListFragment owner) {
        this.owner = owner;
    }

    /**
     * position indexes the controller's device list. Without a controller the click does nothing.
     */
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        final MainActivity instance = MainActivity.getInstance();

        // get the controller of the fragment
        DaliEngine controller = owner.getController();
        if (controller != null) {
            // make sure the device exists and is in range
            DaliDevice selected = controller.getDevice(position);
            // A signal below -90 counts as out of range, the same as a missing device.
            if (selected == null || selected.signal < -90) {
                if (instance != null) {
                    Toast.makeText(instance, "Unable to Connect: touch panel is not in range!", Toast.LENGTH_LONG).show();
                }
                return;
            }

            // attempt to select the device in the controller
            if (selected.hasLayoutImage()) {
                controller.selectDevice(selected);
            }
        }
    }
}
