/*
 * Checks the rules behind BlePeripheral and the information page without a sensor: decoding of log
 * records in two layouts, the level labels for PM2.5, PM10 and VOC, VOC warm-up status and waits,
 * and the bounds at which checkAlert raises a notification. setUp takes the Robolectric
 * application and creates a new BlePeripheral for each test. The private fields mInitialCount and
 * mPowerCount and the private checkAlert are reached through ReflectionHelpers. The record and put
 * helpers build records low byte first, and decode reads a LogObject's fields into a list in a
 * fixed order.
 */
package com.lorrezo.airmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The rules behind the information page: record decoding, level bands, VOC status, alert bounds. */
@RunWith(RobolectricTestRunner.class)
public class InfoRulesTest {

    /**
     * Shorthand for the device's marker of a missing value.
     */
    private static final int NONE = BlePeripheral.INVALID_VALUE;

    private MainApp app;
    private BlePeripheral device;

    @Before
    public void setUp() {
        app = (MainApp) RuntimeEnvironment.getApplication();
        device = new BlePeripheral(app, "C0:55:00:00:00:09");
    }

    @Test
    public void logObjectDecodesBothLayoutsMissingValuesAndImplausibleDates() {
        // Packed layout (bit 0x10): 14:30 on 25/6/15.
        byte[] packed = record(0x10, 14 * 2048 + 30 * 32, 25 * 512 + 6 * 32 + 15);
        // The field at offset 4 holds PM2.5 in the low 10 bits, PM10 in the next 10 and UV from
        // bit 20. In the time words, hour sits at bit 11 and minute at bit 5, then year at bit 9,
        // month at bit 5 and day in the low bits.
        put(packed, 4, 12 | 20 << 10 | 3 << 20, 3);
        // Temperature is stored with 400 added in the low 11 bits, so 650 decodes to 250.
        // Humidity, 480, starts at bit 11.
        put(packed, 8, (250 + 400) | 480 << 11, 3);
        put(packed, 12, 10132, 2);
        put(packed, 14, 320, 2);
        put(packed, 16, 150, 3);
        // The decoded order is year, month, day, hour and minute, then the eight readings in the
        // order decode lists them.
        assertEquals(Arrays.asList(25, 6, 15, 14, 30, 12, 20, 150, 3, 250, 480, 320, 10132), decode(packed));
        // Byte layout: minute, hour, day, month, year; whole degrees and percent, hPa.
        byte[] bytes = {30, 14, 15, 6, 25, 12, 0, 20, 0, (byte) 0xF5, 0x03, 23, 48, 0x40, 0x01, 0, 0, 0, 0, 0};
        // The byte layout carries no VOC or UV, so those two come back as NONE.
        assertEquals(Arrays.asList(25, 6, 15, 14, 30, 12, 20, NONE, NONE, 230, 480, 320, 10130), decode(bytes));

        List<Integer> missing = Arrays.asList(25, 6, 15, 14, 30, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE);
        byte[] packedMissing = record(0x10, 14 * 2048 + 30 * 32, 25 * 512 + 6 * 32 + 15);
        // Filling every reading byte with 0xFF marks all the readings missing, while the date and
        // time still decode as before.
        Arrays.fill(packedMissing, 4, 19, (byte) 0xFF);
        assertEquals(missing, decode(packedMissing));
        byte[] bytesMissing = bytes.clone();
        Arrays.fill(bytesMissing, 5, 11, (byte) 0xFF);
        Arrays.fill(bytesMissing, 12, 15, (byte) 0xFF);
        assertEquals(missing, decode(bytesMissing));

        // Month 13 is out of range, so all eight readings come back as NONE.
        byte[] month13 = packed.clone();
        put(month13, 2, 25 * 512 + 13 * 32 + 15, 2);
        assertEquals(Arrays.asList(NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE), decode(month13).subList(5, 13));
        byte[] hour24 = bytes.clone();
        hour24[1] = 24;
        // An hour of 24 is likewise out of range, so the reading is dropped.
        assertEquals(NONE, device.new LogObject(hour24, 0).pm25);
        // A 19-byte array has no byte at index 19 for the type, which then comes back as NONE.
        assertEquals(NONE, device.new LogObject(Arrays.copyOf(packed, 19), 0).type);

        // updateParam accepts the packed record but rejects one whose year is the current year
        // plus one.
        assertTrue(device.updateParam(device.new LogObject(packed, 0)));
        byte[] nextYear = packed.clone();
        put(nextYear, 2, (Calendar.getInstance().get(Calendar.YEAR) % 100 + 1) * 512 + 6 * 32 + 15, 2);
        assertFalse(device.updateParam(device.new LogObject(nextYear, 0)));
    }

    @Test
    public void levelLabelsFollowTheThresholdBands() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.mSelectedDevice = device;
        String good = app.getString(R.string.pm_level1);
        String fair = app.getString(R.string.pm_level2);
        String poor = app.getString(R.string.pm_level4);
        String veryPoor = app.getString(R.string.pm_level5);
        String hazardous = app.getString(R.string.pm_level6);

        // Missing readings leave the labels empty and hide them.
        assertEquals(Arrays.asList("", "", ""), levels(activity, NONE, NONE, NONE));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.TextLevelPM25).getVisibility());
        assertEquals(Arrays.asList(good, good, good), levels(activity, 0, 0, 0));
        // Each pair of rows brackets a boundary: 24/25, 54/55 and 199/200 separate good from fair,
        // and 249/250, 424/425 and 799/800 separate the higher bands.
        assertEquals(Arrays.asList(good, good, good), levels(activity, 24, 54, 199));
        assertEquals(Arrays.asList(fair, fair, fair), levels(activity, 25, 55, 200));
        assertEquals(Arrays.asList(veryPoor, veryPoor, poor), levels(activity, 249, 424, 799));
        assertEquals(Arrays.asList(hazardous, hazardous, veryPoor), levels(activity, 250, 425, 800));
    }

    @Test
    public void vocStatusTellsWarmUpBeforePowerSettling() {
        // Each case is {initial count, power count, expected status}. The status is -1 with the
        // power count unknown, 2 while the initial count is under 2880, and otherwise 1 below a
        // power count of 20 and 0 from 20 on.
        int[][] cases = {{NONE, NONE, -1}, {2880, NONE, -1}, {2880, 20, 0}, {2880, 19, 1}, {2879, 20, 2}, {100, 5, 2}};
        for (int[] c : cases) {
            ReflectionHelpers.setField(device, "mInitialCount", c[0]);
            ReflectionHelpers.setField(device, "mPowerCount", c[1]);
            assertEquals(Arrays.toString(c), c[2], device.VOCStatus());
        }
        ReflectionHelpers.setField(device, "mInitialCount", 100);
        // The results fit one count per minute out of 2880: 2780 minutes left shows as 46 h 20, 59
        // shows with no hours part, and a power count of 5 leaves 15 of 20.
        assertEquals("46" + app.getString(R.string.hour) + "20", device.getWaitInitial());
        ReflectionHelpers.setField(device, "mInitialCount", 2821);
        assertEquals("59", device.getWaitInitial());
        ReflectionHelpers.setField(device, "mPowerCount", 5);
        assertEquals(15, device.getWaitPower());
    }

    @Test
    public void checkAlertFiresFromTheLevelsLowerBoundAndNeverOutsideTheLevels() {
        app.mPeripherals.add(device);
        device.pm25 = 250;
        device.voc = 1000;
        device.temperature = 259;
        // {type, level, raised}
        int[][] cases = {{1, 6, 1}, {1, 7, 0}, {1, 0, 0}, {3, 5, 1}, {3, 6, 0}, {5, 3, 1}, {5, 4, 0}};
        // PM2.5 at 250 fires at level 6 but not at 7 or 0, VOC at 1000 fires at level 5 but not 6,
        // and temperature at 259 fires at level 3 but not 4.
        for (int[] c : cases) {
            assertEquals(Arrays.toString(c), c[2], alerts(c[0], c[1]));
        }
        // PM2.5 at 249 falls below level 6, while temperature at 260 reaches level 4.
        device.pm25 = 249;
        device.temperature = 260;
        assertEquals(0, alerts(1, 6));
        assertEquals(1, alerts(5, 4));
    }

    private List<Integer> decode(byte[] data) {
        BlePeripheral.LogObject log = device.new LogObject(data, 0);
        return Arrays.asList(log.dataYear, log.dataMonth, log.dataDay, log.dataHour, log.dataMinute, log.pm25, log.pm10,
                log.voc, log.uv, log.temperature, log.humidity, log.illuminance, log.pressure);
    }

    private static byte[] record(int type, int time1, int time2) {
        byte[] out = new byte[20];
        // The two time words are stored low byte first, and the type is the last byte, at index
        // 19.
        put(out, 0, time1, 2);
        put(out, 2, time2, 2);
        out[19] = (byte) type;
        return out;
    }

    private static void put(byte[] data, int index, int value, int length) {
        for (int i = 0; i < length; i++) {
            // Writes the low byte first. Bits above the given length are dropped.
            data[index + i] = (byte) (value >> (8 * i));
        }
    }

    /** Shows the readings on the information page and returns the PM2.5, PM10 and VOC labels. */
    private List<String> levels(MainActivity activity, int pm25, int pm10, int voc) {
        device.pm25 = pm25;
        device.pm10 = pm10;
        device.voc = voc;
        // The ACTION_INFO broadcast names the device by address, and idling the looper delivers it
        // so that the page shows the fields set above.
        app.sendBroadcast(new Intent(BlePeripheral.ACTION_INFO).putExtra(BlePeripheral.ADDRESS, device.mAddress));
        shadowOf(Looper.getMainLooper()).idle();
        return Arrays.asList(label(activity, R.id.TextLevelPM25), label(activity, R.id.TextLevelPM10), label(activity, R.id.TextLevelVOC));
    }

    private static String label(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs checkAlert for the type and level and returns how many notifications it raised. */
    private int alerts(int type, int level) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        // checkAlert is private, so it is called by reflection with its two int arguments.
        ReflectionHelpers.callInstanceMethod(device, "checkAlert", ClassParameter.from(int.class, type), ClassParameter.from(int.class, level));
        // Because the manager was emptied first, the count is only the notifications this call
        // raised.
        return shadowOf(manager).size();
    }
}
