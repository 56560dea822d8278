package com.lorrezo.airmonitor;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.lorrezo.airmonitor.stubs.Phone;
import com.lorrezo.airmonitor.stubs.Pm25vSensor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/**
 * The app started on a phone with one stand-in sensor in range, driven through the app's own
 * screens as a user would. Test classes using it run with @LazyApplication(LazyLoad.ON).
 */
class SensorFixture {

    static final long WAIT = 15000;

    final MainApp app;
    final Pm25vSensor sensor;
    final MainActivity activity;
    BlePeripheral device;

    /** Boots the phone, puts the sensor in range, starts the app and waits for the sensor's row. */
    SensorFixture(String address, int rssi) {
        app = (MainApp) Phone.boot();
        Phone.grantLocation(app);
        sensor = new Pm25vSensor(address, rssi).inRange();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Phone.idleUntil(() -> app.getBtInfoData(address) != null, WAIT));
        device = app.getBtInfoData(address);
    }

    /** The row of the sensor in the device list. */
    View row() {
        return row(device);
    }

    /** The row of the given device in the device list. */
    View row(BlePeripheral item) {
        ListView list = activity.findViewById(R.id.listDevice);
        return list.getAdapter().getView(app.mPeripherals.indexOf(item), null, list);
    }

    /** Taps the row's connect button. */
    void tapConnect() {
        row().findViewById(R.id.buttonConnect).performClick();
    }

    /**
     * Connects a new sensor, presses its button and keeps the offered name with OK, then waits
     * until the app has read the sensor's state and log header.
     */
    void pair() {
        tapConnect();
        assertTrue(Phone.idleUntil(sensor::pressButton, WAIT));
        namePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitReady();
    }

    /** Waits for the name prompt (the dialog with the name field) and returns it. */
    AlertDialog namePrompt() {
        assertTrue(Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editValue) != null, WAIT));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until the connected, paired sensor's state and log header are read. */
    void awaitReady() {
        assertTrue(Phone.idleUntil(() -> device.getConnection() == 2 && device.mFRAMHeader >= 0
                && device.mStatus != BlePeripheral.INVALID_VALUE, WAIT * 2));
    }

    /** Taps the row's arrow, which opens the sensor's information page. */
    void open() {
        row().findViewById(R.id.textArrow).performClick();
    }

    /**
     * From a sensor's page: back to the list, disconnects and connects again with the row's
     * button and waits until the app has read the sensor's state and log header.
     */
    void reconnect() {
        activity.onBackPressed();
        tapConnect();
        assertTrue(Phone.idleUntil(() -> device.getConnection() == 0, WAIT));
        tapConnect();
        awaitReady();
    }

    /** Takes the sensor out of range and releases the app; call it after each test. */
    void close() {
        sensor.outOfRange();
        release(app);
    }

    /**
     * Takes the app's BluetoothManager away, as the end of its process would. Its devices'
     * timers outlive the test in this JVM and call BluetoothAdapter.getDefaultAdapter() through
     * it; one such call before the next test's Phone.boot() would create that test's app inside
     * it, holding a second adapter that stays off, so it would never scan.
     */
    static void release(MainApp app) {
        try {
            Field manager = MainApp.class.getDeclaredField("mBluetoothManager");
            manager.setAccessible(true);
            manager.set(app, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
