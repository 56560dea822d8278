/*
 * Drives the app's device list through Robolectric against Pm25vSensor objects, with one
 * SensorFixture per test. Each test builds a fixture for its own address and taps or long-presses
 * views in a row. It then uses Phone.idleUntil to run the main looper until the app's
 * BlePeripheral reaches the expected state, and reads back views, dialogs, preferences and files.
 * tearDown closes the fixture and takes any second sensor out of range. The private helpers read
 * the current fixture's row, so they work only after a test has set the fixture.
 */
package com.lorrezo.airmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrezo.airmonitor.stubs.Phone;
import com.lorrezo.airmonitor.stubs.Pm25vSensor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

/** The device list: connect and disconnect, pairing and naming a sensor, rename and delete. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceListTest {

    /**
     * Set by each test. tearDown closes it, and the helpers button, image, text and longPressName
     * all read from it.
     */
    private SensorFixture fixture;
    /**
     * A second sensor, used only by namePromptOffersLowestFreeNumber. It stays null in the other
     * tests, which is why tearDown checks it before taking it out of range.
     */
    private Pm25vSensor other;

    @After
    public void tearDown() {
        // A test that fails before it builds its fixture leaves this null, and the check stops
        // tearDown from hiding that failure behind a NullPointerException.
        if (fixture != null) {
            fixture.close();
        }
        if (other != null) {
            other.outOfRange();
        }
    }

    @Test
    public void connectButtonConnectsAndDisconnects() {
        fixture = new SensorFixture("C4:00:00:00:00:01", -50);
        // Holding the sensor keeps it from answering, so the row is seen while connecting.
        synchronized (fixture.sensor) {
            fixture.tapConnect();
            assertEquals(View.VISIBLE, fixture.row().findViewById(R.id.progressConnection).getVisibility());
            assertEquals(text(R.string.connecting), button());
        }
        // Connection 2 is the state in which the sensor reports itself connected, as the next line
        // checks. The spinner is gone and the button now offers to disconnect.
        assertTrue(Phone.idleUntil(() -> fixture.device.getConnection() == 2, SensorFixture.WAIT));
        assertTrue(fixture.sensor.isConnected());
        assertEquals(text(R.string.disconnect), button());
        assertEquals(View.GONE, fixture.row().findViewById(R.id.progressConnection).getVisibility());
        assertEquals(R.drawable.connecting, image(R.id.textConnection));

        fixture.tapConnect();
        // A second tap drops the connection to 0. The button offers to connect again and the row
        // shows the disconnecting image.
        assertTrue(Phone.idleUntil(() -> fixture.device.getConnection() == 0, SensorFixture.WAIT));
        assertFalse(fixture.sensor.isConnected());
        assertEquals(text(R.string.connect), button());
        assertEquals(R.drawable.disconnecting, image(R.id.textConnection));

        // With the Bluetooth adapter switched off, a tap must not connect. Instead an alert
        // appears whose message is connect_disable, which the loop finds by comparing the latest
        // dialog's message text.
        shadowOf(((BluetoothManager) fixture.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        fixture.tapConnect();
        assertTrue(Phone.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && text(R.string.connect_disable).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), SensorFixture.WAIT));
        assertFalse(fixture.sensor.isConnected());
    }

    @Test
    public void buttonPairsNewSensorUnderOfferedName() {
        fixture = new SensorFixture("C4:00:00:00:00:02", -50);
        fixture.tapConnect();
        assertTrue(Phone.idleUntil(() -> fixture.device.getConnection() == 2, SensorFixture.WAIT));
        // Waits a further 1.5 s after connecting, so that the unpaired checks below would catch
        // any read the app started soon after the link came up.
        Phone.idleFor(1500);
        // A row that is connected but unpaired still shows the default name and the pairing_button
        // hint.
        assertUnpairedRow(fixture.device, R.string.pairing_button);
        // Until paired, the app asks the sensor for nothing.
        assertEquals("", fixture.device.Firmware);
        assertEquals(BlePeripheral.INVALID_VALUE, fixture.device.mMajor);
        assertEquals(BlePeripheral.INVALID_VALUE, fixture.device.mBattery);

        // pressButton is polled until it returns true, so the looper keeps idling until the sensor
        // accepts the press. The press then makes the app show the name prompt.
        assertTrue(Phone.idleUntil(fixture.sensor::pressButton, SensorFixture.WAIT));
        AlertDialog prompt = fixture.namePrompt();
        assertEquals(text(R.string.input_device), ((TextView) prompt.findViewById(R.id.textEdit)).getText().toString());
        // No other paired sensor exists in this test, so the number offered with the default name
        // is 1.
        assertEquals(text(R.string.default_name) + "(1)", nameField(prompt));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offered name pairs the sensor. The firmware and readings asserted below
        // are values the app reads only after this point.
        fixture.awaitReady();

        BlePeripheral device = fixture.device;
        assertTrue(device.isRegistered());
        assertEquals("1.0.0", device.Firmware);
        // Compared as lists so that a failure shows every field at once. Power 0 goes with the
        // battery_charging image checked below.
        assertEquals(Arrays.asList(1, 0, 100, 0, 0, 0x2a02, 0x01),
                Arrays.asList(device.mMajor, device.mMinor, device.mBattery, device.mPower, device.mStatus, device.mBuzzer, device.mLED));
        View row = fixture.row();
        assertEquals(text(R.string.default_name) + "(1)", ((TextView) row.findViewById(R.id.textName)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.textArrow).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.text_pairing).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageBattery).getVisibility());
        assertEquals(R.drawable.battery_charging, image(R.id.imageBattery));
        // While the sensor is idle (status 0), the measure and buzzer marks are INVISIBLE rather
        // than GONE, so they keep their space in the row.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageMeasure).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageBuzzer).getVisibility());

        // Measuring is started on another page; here the app's own command starts it.
        device.commandStartMeasure(60, Calendar.getInstance(), false);
        // mStatus 1 is the value the app reads back once measuring runs. The row view is then
        // looked up again before its marks are checked.
        assertTrue(Phone.idleUntil(() -> device.mStatus == 1, SensorFixture.WAIT));
        row = fixture.row();
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageMeasure).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageBuzzer).getVisibility());
        // The buzzer mark is a TextView whose icon is its top compound drawable, index 1 in the
        // relative array, so its resource id is read from there.
        assertEquals(R.drawable.buzzer_on, shadowOf(((TextView) row.findViewById(R.id.imageBuzzer))
                .getCompoundDrawablesRelative()[1]).getCreatedFromResId());
    }

    @Test
    public void longPressRenamesAndDeletesSensor() {
        fixture = new SensorFixture("C4:00:00:00:00:03", -50);
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, -1);
        // A record from an hour ago gives the app data to fetch after pairing. The log file this
        // should produce is named by the address in lower case with the colons removed.
        fixture.sensor.addRecord(time, Pm25vSensor.TYPE_MEASURE);
        fixture.pair();
        String log = "c40000000003";
        assertTrue(Phone.idleUntil(() -> Arrays.asList(fixture.app.fileList()).contains(log), SensorFixture.WAIT));

        // Long-pressing the name opens a two-item choice: index 0 renames and index 1 deletes.
        AlertDialog choice = longPressName();
        assertEquals(Arrays.asList(text(R.string.rename), text(R.string.delete)), Arrays.asList(shadowOf(choice).getItems()));
        shadowOf(choice).clickOnItem(0);
        AlertDialog prompt = fixture.namePrompt();
        assertEquals(text(R.string.rename), ((TextView) prompt.findViewById(R.id.textEdit)).getText().toString());
        // The rename prompt starts with the current name, here the default name numbered 1 that
        // pairing gave.
        assertEquals(text(R.string.default_name) + "(1)", nameField(prompt));
        ((EditText) prompt.findViewById(R.id.editValue)).setText("Kitchen");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.idleUntil(() -> "Kitchen".equals(fixture.device.getName()), SensorFixture.WAIT));
        assertEquals("Kitchen", ((TextView) fixture.row().findViewById(R.id.textName)).getText().toString());

        // Deleting removes the row, empties the SharedPreferences file named by the address and
        // deletes the log file. With the list empty, the no-device text shows.
        shadowOf(longPressName()).clickOnItem(1);
        ListView list = fixture.activity.findViewById(R.id.listDevice);
        assertTrue(Phone.idleUntil(() -> list.getCount() == 0, SensorFixture.WAIT));
        assertEquals(View.VISIBLE, fixture.activity.findViewById(R.id.text_no_device).getVisibility());
        assertTrue(fixture.app.getSharedPreferences(fixture.sensor.address, Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(Arrays.asList(fixture.app.fileList()).contains(log));

        // A new search finds the sensor again. The fixture's device is replaced with the newly
        // found entry, whose row must look unpaired with the start_enroll hint rather than
        // pairing_button.
        shadowOf(fixture.activity).clickMenuItem(R.id.action_search);
        assertTrue(Phone.idleUntil(() -> fixture.app.getBtInfoData(fixture.sensor.address) != null, SensorFixture.WAIT));
        fixture.device = fixture.app.getBtInfoData(fixture.sensor.address);
        assertUnpairedRow(fixture.device, R.string.start_enroll);
    }

    /** Numbering skips names other paired sensors use; Cancel unpairs and the row hides again. */
    @Test
    public void namePromptOffersLowestFreeNumber() {
        fixture = new SensorFixture("C4:00:00:00:00:04", -50);
        // Pairing gives this first sensor the default name with number 1.
        fixture.pair();
        assertEquals(text(R.string.default_name) + "(1)", fixture.device.getName());
        // inRange makes the second sensor visible to a search. It is kept in the field so that
        // tearDown can take it out of range.
        other = new Pm25vSensor("C4:00:00:00:00:05", -50).inRange();
        shadowOf(fixture.activity).clickMenuItem(R.id.action_search);
        assertTrue(Phone.idleUntil(() -> fixture.app.getBtInfoData(other.address) != null, SensorFixture.WAIT));
        BlePeripheral second = fixture.app.getBtInfoData(other.address);

        // Connecting the second sensor through its own row's button and then pressing the sensor's
        // button opens the name prompt.
        fixture.row(second).findViewById(R.id.buttonConnect).performClick();
        assertTrue(Phone.idleUntil(other::pressButton, SensorFixture.WAIT));
        AlertDialog prompt = fixture.namePrompt();
        // Number 1 is already taken by the first sensor, so the prompt offers 2.
        assertEquals(text(R.string.default_name) + "(2)", nameField(prompt));
        // While the prompt is open the app reads the sensor, which starts measuring.
        assertTrue(Phone.idleUntil(() -> second.getConnection() == 2 && second.mBattery >= 0, SensorFixture.WAIT * 2));
        second.commandStartMeasure(60, Calendar.getInstance(), false);
        assertTrue(Phone.idleUntil(() -> second.mStatus == 1, SensorFixture.WAIT));
        // Cancel unpairs the sensor even though it has already been read and set measuring, and
        // its row goes back to the unpaired look.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Phone.idleUntil(() -> !second.isRegistered(), SensorFixture.WAIT));
        assertUnpairedRow(second, R.string.pairing_button);

        // Once the first sensor is renamed, number 1 is free again, so the next press offers it.
        fixture.device.setName("Kitchen");
        assertTrue(Phone.idleUntil(other::pressButton, SensorFixture.WAIT));
        assertEquals(text(R.string.default_name) + "(1)", nameField(fixture.namePrompt()));
    }

    /** Battery bands on battery power; external power shows charging whatever the level. */
    @Test
    public void batteryImageFollowsLevelBands() {
        fixture = new SensorFixture("C4:00:00:00:00:06", -50);
        fixture.pair();
        // In this test setPower(1) is battery power. Each check waits for mPower 1, and
        // setPower(0) at the end gives the charging image.
        fixture.sensor.setPower(1);
        // Each pair is a level and the image expected for it. 81 and 80 sit on either side of the
        // boundary between battery_5 and battery_4, and 60, 40 and 20 give battery_3, battery_2
        // and battery_1.
        int[][] bands = {{81, R.drawable.battery_5}, {80, R.drawable.battery_4}, {60, R.drawable.battery_3},
                {40, R.drawable.battery_2}, {20, R.drawable.battery_1}};
        for (int[] band : bands) {
            fixture.sensor.setBattery(band[0]);
            // Waiting on both fields keeps the image from being read before the app has taken in
            // the new level.
            assertTrue(Phone.idleUntil(() -> fixture.device.mPower == 1 && fixture.device.mBattery == band[0], SensorFixture.WAIT));
            // The message names the level, so a failure shows which band broke.
            assertEquals("level " + band[0], band[1], image(R.id.imageBattery));
        }
        fixture.sensor.setPower(0);
        assertTrue(Phone.idleUntil(() -> fixture.device.mPower == 0, SensorFixture.WAIT));
        assertEquals(R.drawable.battery_charging, image(R.id.imageBattery));
    }

    /** An unpaired row: default name and the pairing hint, no arrow, battery or marks. */
    private void assertUnpairedRow(BlePeripheral item, int hint) {
        // Looks up the row of the given device rather than the fixture's own, so the helper also
        // serves the second sensor.
        View row = fixture.row(item);
        assertEquals(text(R.string.default_name), ((TextView) row.findViewById(R.id.textName)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_pairing).getVisibility());
        assertEquals(text(hint), ((TextView) row.findViewById(R.id.text_pairing)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.textArrow).getVisibility());
        // The arrow and battery are GONE and take no space, while the measure and buzzer marks
        // stay INVISIBLE, as they do on a paired idle row.
        assertEquals(View.GONE, row.findViewById(R.id.imageBattery).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageMeasure).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageBuzzer).getVisibility());
    }

    private AlertDialog longPressName() {
        fixture.row().findViewById(R.id.textName).performLongClick();
        // Idles 100 ms so that the dialog the long press posts exists before the latest alert
        // dialog is read.
        Phone.idleFor(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String button() {
        return ((TextView) fixture.row().findViewById(R.id.buttonConnect)).getText().toString();
    }

    private int image(int id) {
        // Returns the drawable resource id that Robolectric records for the image, so it can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) fixture.row().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String nameField(Dialog prompt) {
        // The editable name field of the prompt, holding the offered name or the current one.
        return ((EditText) prompt.findViewById(R.id.editValue)).getText().toString();
    }

    private String text(int id) {
        return fixture.app.getString(id);
    }
}
