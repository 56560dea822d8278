/*
 * Each test here boots a new phone, grants location and takes the adapter from the app's
 * BluetoothManager. It then starts MainActivity and waits on the adapter's LE scan callbacks and
 * the device list. No SensorFixture is built, so tearDown calls its static release directly. One
 * test checks which devices a scan admits; the other checks that the search menu scans again after
 * the first scan ended.
 */
package com.lorrezo.airmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrezo.airmonitor.stubs.Phone;
import com.lorrezo.airmonitor.stubs.Pm25vSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Scanning: which devices the list takes, and the search menu's new scan. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScanTest {

    private Application app;
    /**
     * The adapter whose shadow records the callbacks the activity registers, so the test can read
     * them and feed results into them.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = Phone.boot();
        Phone.grantLocation(app);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @After
    public void tearDown() {
        SensorFixture.release((MainApp) app);
    }

    @Test
    public void listsOnlyNearNewSensorsWithTheirName() {
        // Both sensors are in range before the activity starts; only the one at -50 should be
        // listed, not the one at -70.
        new Pm25vSensor("C0:00:00:00:00:01", -50).inRange();
        new Pm25vSensor("C0:00:00:00:00:02", -70).inRange();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A device that is not a Pm25vSensor is delivered straight to every registered callback at
        // a strong -40 with an empty scan record. Its exclusion shows that signal strength alone
        // does not admit a device.
        BluetoothDevice other = adapter.getRemoteDevice("C0:00:00:00:00:03");
        shadowOf(other).setName("OTHER");
        // Waits up to 10 s for the scan to start, that is, for at least one callback to be
        // registered.
        assertTrue(Phone.idleUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 10000));
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(other, -40, new byte[0]);
        }
        Phone.idleFor(1000);

        ListView list = activity.findViewById(R.id.listDevice);
        // Of the three candidates only ...:01 remains: ...:02 is too weak at -70, and OTHER is
        // dropped despite its -40.
        assertEquals(1, list.getCount());
        assertEquals("C0:00:00:00:00:01", ((BlePeripheral) list.getItemAtPosition(0)).mAddress);
        View row = list.getAdapter().getView(0, null, list);
        // A new sensor's row shows the default name and an enabled-for-connect label rather than a
        // stored name.
        assertEquals(app.getString(R.string.default_name), ((TextView) row.findViewById(R.id.textName)).getText().toString());
        assertEquals(app.getString(R.string.connect), ((TextView) row.findViewById(R.id.buttonConnect)).getText().toString());
        // The empty-list text is hidden once a row exists.
        assertEquals(View.GONE, activity.findViewById(R.id.text_no_device).getVisibility());
    }

    @Test
    public void searchMenuStartsNewScan() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the first scan to end, so the sensor put in range afterwards can only be found
        // by the new scan the menu starts.
        assertTrue(Phone.idleUntil(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty(), 5000));
        new Pm25vSensor("C0:00:00:00:00:04", -50).inRange();

        shadowOf(activity).clickMenuItem(R.id.action_search);
        // The row appearing within 10 s shows that the menu restarted scanning.
        assertTrue(Phone.idleUntil(() -> ((ListView) activity.findViewById(R.id.listDevice)).getCount() == 1, 10000));
    }
}
