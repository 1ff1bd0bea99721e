package com.mivofen.dalitouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.GridView;

import app.layout.DeviceListFragment;
import com.mivofen.dalitouch.ui.StatusBarFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsDeviceListScanning() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceListFragment list = (DeviceListFragment) activity.getFragmentManager()
                .findFragmentById(R.id.fragContent);
        assertTrue(list.getView() instanceof GridView);
        StatusBarFragment status = (StatusBarFragment) activity.getFragmentManager().findFragmentById(R.id.fragStatusBar);
        assertEquals("scanning...", status.statusText.getText().toString());
    }
}
