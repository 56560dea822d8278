/*
 * Checks the settings page from end to end. Each test pairs and opens a sensor, taps the settings
 * tab, then works the switches and spinners as a user would. After each change it polls until the
 * sensor's kept value and the BlePeripheral copy both equal one packed word. In that word the
 * buzzer level is in bits 0-3, the span in bits 8-12 and the type from bit 13; the LED mode is in
 * bits 0-3 and the power LED in bit 7.
 */
package com.lorrezo.airmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.lorrezo.airmonitor.stubs.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The settings page: buzzer, alerts and LEDs kept and sent to the sensor, and the versions. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {

    private SensorFixture fixture;

    @After
    public void tearDown() {
        if (fixture != null) {
            fixture.close();
        }
    }

    /** Pairs the sensor, opens it and taps the settings button. */
    private MainActivity openSettings() {
        // Pairing and opening come before the tab click. The visibility check fails the test early
        // if the settings layout did not appear.
        fixture.pair();
        fixture.open();
        fixture.activity.findViewById(R.id.radio_setting).performClick();
        assertEquals(View.VISIBLE, fixture.activity.findViewById(R.id.layout_setting).getVisibility());
        return fixture.activity;
    }

    private void await(BooleanSupplier condition) {
        // Fails once SensorFixture.WAIT runs out; idleUntil keeps idling the main looper between
        // 20 ms sleeps, so answers sent later from the sensor's thread can land.
        assertTrue(Phone.idleUntil(condition, SensorFixture.WAIT));
    }

    private Spinner spinner(int id) {
        return fixture.activity.findViewById(id);
    }

    /** Picks an entry as the user does; onItemSelected runs when the main looper idles. */
    private void select(int id, int position) {
        spinner(id).setSelection(position);
        // This is 100 ms of real time, not one idle pass; callers still await the outcome, because
        // the sensor answers from its own thread.
        Phone.idleFor(100);
    }

    private List<Object> entries(int id) {
        List<Object> list = new ArrayList<>();
        // Items are collected in adapter order, so comparing with Arrays.asList also checks the
        // order and that there are no extra entries.
        for (int i = 0; i < spinner(id).getCount(); i++) {
            list.add(spinner(id).getItemAtPosition(i));
        }
        return list;
    }

    private String text(int id) {
        return ((TextView) fixture.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void buzzerSettingsGoToSensorAndPageShowsItsAnswer() {
        fixture = new SensorFixture("C0:00:00:00:07:01", -50);
        MainActivity activity = openSettings();
        Switch buzzer = activity.findViewById(R.id.switchBuzzer);
        // The sensor starts with level 2, span 10 minutes, type PM2.5: 0x2a02.
        await(() -> buzzer.isChecked() && spinner(R.id.spinnerBuzzerSpan).getSelectedItemPosition() == 1);

        buzzer.performClick();
        // Switching off gives 0x2a00: only the level bits drop to 0, while span 10 (0x0a) and type
        // 1 stay in the high byte.
        await(() -> fixture.sensor.getBuzzer() == 0x2a00 && fixture.device.mBuzzer == 0x2a00);
        assertFalse(buzzer.isChecked());
        assertFalse(spinner(R.id.spinnerBuzzerLevel).isEnabled());

        // Turned on again, the sensor gets the level kept from before and the switch stays on.
        buzzer.performClick();
        await(() -> fixture.sensor.getBuzzer() == 0x2a02 && fixture.device.mBuzzer == 0x2a02);
        assertTrue(buzzer.isChecked());
        assertTrue(spinner(R.id.spinnerBuzzerLevel).isEnabled());

        // Span position 3 is 20 minutes, bits 8-12; type PM2.5 is 1 from bit 13.
        select(R.id.spinnerBuzzerSpan, 3);
        // Traced: (0x3402 >> 8) & 0x1f = 0x14 = 20 minutes and 0x3402 >> 13 = 1.
        await(() -> fixture.sensor.getBuzzer() == 0x3402 && fixture.device.mBuzzer == 0x3402);
        assertEquals("20", spinner(R.id.spinnerBuzzerSpan).getSelectedItem());
        assertEquals(20, fixture.device.getBuzzerSpan());

        // Type position 3 is UV, type 4 from bit 13; UV's level list has no level6.
        select(R.id.spinnerBuzzerType, 3);
        // Traced: 0x94 >> 5 = 4 for UV, while 0x94 & 0x1f = 0x14 keeps the 20-minute span and
        // level 2 stays.
        await(() -> fixture.sensor.getBuzzer() == 0x9402 && fixture.device.mBuzzer == 0x9402);
        assertEquals(Arrays.asList(activity.getString(R.string.level2), activity.getString(R.string.level3),
                activity.getString(R.string.level4), activity.getString(R.string.level5)), entries(R.id.spinnerBuzzerLevel));

        // Level position 2 is level 4, bits 0-3.
        select(R.id.spinnerBuzzerLevel, 2);
        await(() -> fixture.sensor.getBuzzer() == 0x9404 && fixture.device.mBuzzer == 0x9404);
        assertEquals(activity.getString(R.string.level4), spinner(R.id.spinnerBuzzerLevel).getSelectedItem());
        assertEquals(3, spinner(R.id.spinnerBuzzerType).getSelectedItemPosition());

        // Back on PM2.5 the list has level6 again.
        select(R.id.spinnerBuzzerType, 0);
        // Back on type 1 the word is 0x3404, so span 20 and level 4 carry over from the UV
        // setting.
        await(() -> fixture.sensor.getBuzzer() == 0x3404 && fixture.device.mBuzzer == 0x3404);
        // The PM2.5 list starts at level2, so level6 is its fifth entry, at position 4.
        assertEquals(activity.getString(R.string.level6), spinner(R.id.spinnerBuzzerLevel).getItemAtPosition(4));
    }

    @Test
    public void alertSettingsAreKeptAndSpinnersFollowSwitch() {
        fixture = new SensorFixture("C0:00:00:00:07:02", -50);
        MainActivity activity = openSettings();
        BlePeripheral device = fixture.device;
        Switch alert = activity.findViewById(R.id.switchAlert);
        assertFalse(alert.isChecked());
        assertFalse(spinner(R.id.spinnerAlertType2).isEnabled());

        alert.performClick();
        // No await is needed here: AlertEnabled is already true after the click, and all four
        // alert spinners are enabled.
        assertTrue(device.AlertEnabled());
        for (int id : new int[]{R.id.spinnerAlertType1, R.id.spinnerAlertLevel1, R.id.spinnerAlertType2, R.id.spinnerAlertLevel2}) {
            assertTrue(spinner(id).isEnabled());
        }

        // First type VOC: its level list has no level6 and the second-type list leaves it out.
        select(R.id.spinnerAlertType1, 2);
        // Type position 2 maps to id 3. In VOC's four-entry level list, position 1 maps to level
        // 3.
        await(() -> device.getAlertType() == 3);
        assertEquals(4, spinner(R.id.spinnerAlertLevel1).getCount());
        assertEquals(Arrays.asList("-", activity.getString(R.string.pm25), activity.getString(R.string.pm10_title),
                activity.getString(R.string.uv), activity.getString(R.string.temperature),
                activity.getString(R.string.humidity)), entries(R.id.spinnerAlertType2));
        select(R.id.spinnerAlertLevel1, 1);
        await(() -> device.getAlertLevel() == 3);

        // Second type: positions above the first type's id shift up by one, those below do not.
        select(R.id.spinnerAlertType2, 3);
        // With id 3 left out of the list, position 3 (UV) maps to id 4, while position 2 (PM10)
        // keeps id 2.
        await(() -> device.getAlertType2() == 4);
        select(R.id.spinnerAlertType2, 2);
        await(() -> device.getAlertType2() == 2);
        select(R.id.spinnerAlertLevel2, 1);
        await(() -> device.getAlertLevel2() == 2);
        // For the second level, position 1 gives 2 and position 0 gives 0, unlike the first level,
        // where position 1 gave 3.
        select(R.id.spinnerAlertLevel2, 0);
        await(() -> device.getAlertLevel2() == 0);

        // Kept values come back through updateSetting when the switch goes off.
        device.setAlertType2(5);
        device.setAlertLevel2(4);
        alert.performClick();
        assertFalse(device.AlertEnabled());
        assertEquals(activity.getString(R.string.temperature), spinner(R.id.spinnerAlertType2).getSelectedItem());
        assertEquals(activity.getString(R.string.level4), spinner(R.id.spinnerAlertLevel2).getSelectedItem());
        assertEquals(activity.getString(R.string.level3), spinner(R.id.spinnerAlertLevel1).getSelectedItem());
        for (int id : new int[]{R.id.spinnerAlertType1, R.id.spinnerAlertLevel1, R.id.spinnerAlertType2, R.id.spinnerAlertLevel2}) {
            assertFalse(spinner(id).isEnabled());
        }
    }

    @Test
    public void ledSettingsGoToSensorAndExplanationFollowsChoice() {
        fixture = new SensorFixture("C0:00:00:00:07:03", -50);
        MainActivity activity = openSettings();
        View level = activity.findViewById(R.id.spinnerLevelLED);
        await(() -> fixture.device.mLED >= 0);

        // Level display with the first level entry: power LED bit 7 and mode 1.
        select(R.id.spinnerPowerLED, 0);
        // 0x81 is 0x80 for the power LED plus mode 1; this choice also brings explain1 and a
        // visible level spinner.
        await(() -> fixture.sensor.getLed() == 0x81 && fixture.device.mLED == 0x81);
        assertEquals(activity.getString(R.string.led_mode_explain1), text(R.id.textLEDMode));
        assertEquals(View.VISIBLE, level.getVisibility());

        // Level position 3 (UV) is mode 4.
        select(R.id.spinnerLevelLED, 3);
        // Changing only the level keeps power position 0, so just the mode bits change: 0x80 | 4.
        await(() -> fixture.sensor.getLed() == 0x84 && fixture.device.mLED == 0x84);
        assertEquals(0, spinner(R.id.spinnerPowerLED).getSelectedItemPosition());

        select(R.id.spinnerPowerLED, 1);
        // Power position 1 keeps bit 7, clears the mode to 0 and hides the level spinner.
        await(() -> fixture.sensor.getLed() == 0x80 && fixture.device.mLED == 0x80);
        assertEquals(activity.getString(R.string.led_mode_explain2), text(R.id.textLEDMode));
        assertEquals(View.GONE, level.getVisibility());

        select(R.id.spinnerPowerLED, 2);
        await(() -> fixture.sensor.getLed() == 0x00 && fixture.device.mLED == 0x00);
        assertEquals(activity.getString(R.string.led_mode_explain3), text(R.id.textLEDMode));
        assertEquals(View.GONE, level.getVisibility());
    }

    @Test
    public void pageShowsAppSensorAndBleVersions() {
        fixture = new SensorFixture("C0:00:00:00:07:04", -50);
        // The major and minor values come back on the version write and show as two digits each,
        // "01.05". The await is needed because that answer arrives later.
        fixture.sensor.major = 1;
        fixture.sensor.minor = 5;
        fixture.sensor.firmware = "2.3.4";
        openSettings();
        await(() -> text(R.id.textFM3Version).equals("01.05"));

        assertEquals("1.0", text(R.id.textAppVersion));
        // The BLE version is the firmware string the sensor returns on a read, shown as it is; the
        // update button stays GONE.
        assertEquals("2.3.4", text(R.id.textBLEVersion));
        assertEquals(View.GONE, fixture.activity.findViewById(R.id.buttonUpdate).getVisibility());
    }
}
