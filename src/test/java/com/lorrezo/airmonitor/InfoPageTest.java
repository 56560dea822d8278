/*
 * Exercises the information page of a paired sensor through MainActivity in Robolectric: connect
 * prompts, reading tiles with level labels and warnings, one-shot measurements and browsing of
 * earlier ones, the auto-measure dialog, and alert notifications. setUp builds a new SensorFixture
 * for every test and tearDown closes it. Most tests pair and open the page through openPage, then
 * drive buttons, dialogs and spinners with the step helpers. Those helpers idle the main looper or
 * poll with Phone.idleUntil until the device's TestFlag clears or an expected dialog shows. The
 * check helpers read texts, drawable resource ids and raised notifications back for comparison.
 */
package com.lorrezo.airmonitor;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.lorrezo.airmonitor.stubs.Phone;
import com.lorrezo.airmonitor.stubs.Pm25vSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The information page of a paired stand-in sensor: readings, one-shot, auto-measure, alerts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InfoPageTest {

    /**
     * The default polling budget. Longer exchanges with the sensor use multiples of it.
     */
    private static final long WAIT = SensorFixture.WAIT;

    private SensorFixture f;

    @Before
    public void setUp() {
        f = new SensorFixture("C0:55:00:00:00:01", -50);
    }

    @After
    public void tearDown() {
        f.close();
    }

    @Test
    public void arrowOffersToConnectADisconnectedSensorAndNoDataNoticeForAConnectedOne() {
        f.pair();
        f.open();
        // On a connected sensor that has no records, the arrow leads to the no_data_message
        // notice, which is dismissed with its positive button.
        awaitDialog(R.string.no_data_message, WAIT).getButton(BUTTON_POSITIVE).performClick();
        f.activity.onBackPressed();
        // After going back, tapping connect disconnects the sensor, so the next open asks to
        // connect instead.
        f.tapConnect();
        assertTrue(Phone.idleUntil(() -> f.device.getConnection() == 0, WAIT));

        f.open();
        // Accepting connect_message reconnects the sensor, and the test then waits for the device
        // to be ready again.
        awaitDialog(R.string.connect_message, WAIT).getButton(BUTTON_POSITIVE).performClick();
        f.awaitReady();
    }

    @Test
    public void showsReadingsLevelsAndTheWarningOfTheTappedTile() {
        // Temperature, humidity and pressure are held in tenths: 215 shows as 21.5, 555 as 55.5
        // and 9987 as 998.7. The other readings show unchanged.
        f.sensor.pm25 = 45;
        f.sensor.pm10 = 260;
        f.sensor.voc = 650;
        f.sensor.uv = 5;
        f.sensor.temperature = 215;
        f.sensor.humidity = 555;
        f.sensor.light = 1234;
        f.sensor.pressure = 9987;
        openPage();
        oneShot();

        assertEquals(Arrays.asList("45", "260", "650", "5", "21.5", "55.5", "1234", "998.7"),
                texts(R.id.text_pm25, R.id.text_pm10, R.id.text_voc, R.id.text_uv, R.id.text_temperature,
                        R.id.text_humidity, R.id.text_illuminance, R.id.text_pressure));
        // PM2.5 at 45 gives level 3, PM10 at 260 gives level 4 and VOC at 650 gives level 4, each
        // label with its colour.
        assertLevel(R.id.TextLevelPM25, R.string.pm_level3, R.color.level_color3);
        assertLevel(R.id.TextLevelPM10, R.string.pm_level4, R.color.level_color4);
        assertLevel(R.id.TextLevelVOC, R.string.pm_level4, R.color.level_color4);
        // Before any tile is tapped, the warning panel describes PM2.5 in its tile colour. Tapping
        // the PM10 and VOC tiles switches the panel to theirs.
        assertWarning(R.color.pm25_color, R.string.warning3, R.drawable.bar3_6, R.drawable.level_3_voc_2, R.drawable.hukidasi_3);
        click(R.id.backPM10);
        assertWarning(R.color.pm10_color, R.string.warning4, R.drawable.bar4_6, R.drawable.level_4, R.drawable.hukidasi_4);
        click(R.id.backVOC);
        assertWarning(R.color.voc_color, R.string.voc_warning4, R.drawable.bar4_5, R.drawable.voc_4, R.drawable.hukidasi_4);
    }

    @Test
    public void settlingVocShowsTheAdjustmentTextsWithTheTimeLeft() {
        // A VOC count of 100 leaves 46h20 of initial adjustment, which is the time the warning
        // message shows.
        f.sensor.vocCount = 100;
        f.sensor.powerCount = 5;
        openPage();
        oneShot();
        click(R.id.backVOC);
        assertLevel(R.id.TextLevelVOC, R.string.initial_adjustment, R.color.level_color0);
        assertEquals(f.activity.getString(R.string.initial_adjustment_message, "46h20"), text(R.id.textWarning));
        assertImage(R.drawable.voc_wait, R.id.imageWarning);

        // At 2880 the initial adjustment is over. After reconnecting, the page shows the power
        // adjustment with 15 left, since the power count is still 5.
        f.sensor.vocCount = 2880;
        f.reconnect();
        f.open();
        assertLevel(R.id.TextLevelVOC, R.string.adjustment, R.color.level_color0);
        assertEquals(f.activity.getString(R.string.adjustment_message, "15"), text(R.id.textWarning));
    }

    @Test
    public void oneShotShowsMeasuringThenTheNewReadingsAndEarlierOnesCanBeBrowsed() {
        openPage();
        Calendar before = f.sensor.getClock();
        // While the one-shot runs, the button reads measuring and is disabled. It then returns to
        // one_shot and the page shows the new reading.
        click(R.id.buttonOneShot);
        assertEquals(f.activity.getString(R.string.measuring), text(R.id.buttonOneShot));
        assertFalse(f.activity.findViewById(R.id.buttonOneShot).isEnabled());
        assertTrue(Phone.idleUntil(() -> text(R.id.buttonOneShot).equals(f.activity.getString(R.string.one_shot)), WAIT));
        assertEquals("12", text(R.id.text_pm25));
        // The reading can fall on either side of a minute boundary, so both the minute before and
        // the minute after the measurement are accepted.
        assertTrue(Arrays.asList(minute(before), minute(f.sensor.getClock())).contains(text(R.id.text_time2)));

        f.sensor.pm25 = 30;
        oneShot();
        assertEquals("30", text(R.id.text_pm25));
        View left = f.activity.findViewById(R.id.imageArrowLeft);
        View right = f.activity.findViewById(R.id.imageArrowRight);
        // On the newest record only the left arrow shows. Stepping back one record swaps the two
        // arrows.
        assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE), Arrays.asList(left.getVisibility(), right.getVisibility()));
        left.performClick();
        assertEquals("12", text(R.id.text_pm25));
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE), Arrays.asList(left.getVisibility(), right.getVisibility()));
        // A leftward fling (negative dx) moves to the newer record and a rightward fling moves
        // back to the older one.
        fling(-400);
        assertEquals("30", text(R.id.text_pm25));
        fling(400);
        assertEquals("12", text(R.id.text_pm25));
    }

    @Test
    public void measureDialogStartsContinuesAndStopsTheSensor() {
        // One stored record lets the clear question be checked: the neutral button keeps the
        // record and the positive button deletes it.
        f.sensor.addRecord(Calendar.getInstance(), Pm25vSensor.TYPE_MEASURE);
        openPage();
        startMeasure(1, BUTTON_NEUTRAL);    // 10 min, keep the stored data
        // Status 1, a 10-minute interval, and the stored record kept.
        assertEquals(Arrays.asList(1, 10, 1), Arrays.asList(f.sensor.getStatus(), f.sensor.getInterval(), f.sensor.getRecordCount()));
        assertEquals(f.activity.getString(R.string.auto_measure) + "(10" + f.activity.getString(R.string.minute) + ")", text(R.id.buttonMeasure));

        // Reconnected while measuring, the app leaves the sensor's (wrong) clock alone.
        Calendar wrong = Calendar.getInstance();
        wrong.add(Calendar.YEAR, -5);
        f.sensor.setClock(wrong);
        f.reconnect();
        f.open();
        assertTrue(f.device.mRTC < 0);
        AlertDialog dialog = measureDialog();
        assertEquals(f.activity.getString(R.string.continue_measure), dialog.getButton(BUTTON_POSITIVE).getText().toString());
        // The dialog offers continue_measure and preselects position 1, the 10-minute interval
        // that is running.
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.spinnerSpan)).getSelectedItemPosition());
        dialog.dismiss();
        startMeasure(4, BUTTON_POSITIVE);   // 3 h, clear the stored data
        // Starting again with a clear gives status 2, 180 minutes and no records. It also writes
        // the phone's time to the sensor, which is checked to within two minutes.
        assertEquals(Arrays.asList(2, 180, 0), Arrays.asList(f.sensor.getStatus(), f.sensor.getInterval(), f.sensor.getRecordCount()));
        assertTrue(Math.abs(f.sensor.getClock().getTimeInMillis() - System.currentTimeMillis()) < 120000);
        assertEquals(f.activity.getString(R.string.auto_measure) + "(3" + f.activity.getString(R.string.hour) + ")", text(R.id.buttonMeasure));

        // The neutral button of the measure dialog stops measuring. The longer wait covers the
        // exchange until TestFlag clears.
        measureDialog().getButton(BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(Phone.idleUntil(() -> !f.device.TestFlag, WAIT * 3));
        assertEquals(0, f.sensor.getStatus());
        assertEquals(f.activity.getString(R.string.measure), text(R.id.buttonMeasure));
    }

    @Test
    public void aSensorThatNeverAnswersEndsInMeasureFailed() {
        openPage();
        AlertDialog dialog = measureDialog();
        // Positive starts measuring, but the sensor goes out of range before the clear question is
        // answered. The command never reaches it, so the page ends with measure_failed and the
        // plain measure label.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
        f.sensor.outOfRange();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEUTRAL).performClick();
        idle();
        awaitDialog(R.string.measure_failed, WAIT * 3);
        assertEquals(f.activity.getString(R.string.measure), text(R.id.buttonMeasure));
    }

    @Test
    public void alertsNotifyEachChosenTypeAtOrAboveItsLevel() {
        openPage();
        click(R.id.radio_setting);
        setAlerts(true);
        // Spinner positions differ from the stored values: VOC is position 2 but alert type 3, and
        // level position 1 is stored as 3.
        select(R.id.spinnerAlertType1, 2, () -> f.device.getAlertType() == 3);     // VOC
        select(R.id.spinnerAlertLevel1, 1, () -> f.device.getAlertLevel() == 3);   // 400 ppb
        select(R.id.spinnerAlertType2, 1, () -> f.device.getAlertType2() == 1);    // PM2.5
        select(R.id.spinnerAlertLevel2, 3, () -> f.device.getAlertLevel2() == 4);  // 65 µg/m³
        f.activity.onBackPressed();

        // A VOC reading of 400 meets the 400 ppb level, so exactly one VOC alert is raised.
        f.sensor.voc = 400;
        oneShot();
        assertAlerts(R.string.voc);
        // Timed measuring is started so that sensor.measure below can deliver readings.
        startMeasure(0, BUTTON_NEUTRAL);
        // A VOC of 399 stays under its level while PM2.5 at 65 reaches its level, so only the
        // PM2.5 alert fires. PM2.5 at 64 then fires none.
        measure(399, 65);
        assertAlerts(R.string.pm25);
        measure(399, 64);
        assertAlerts();
        click(R.id.radio_setting);
        // With alerts switched off, readings far over both levels raise nothing.
        setAlerts(false);
        f.activity.onBackPressed();
        measure(900, 300);
        assertAlerts();
    }

    // Steps

    private void openPage() {
        // Leaves the page open with no readings by pairing, opening the page and dismissing the
        // no-data notice.
        f.pair();
        f.open();
        awaitDialog(R.string.no_data_message, WAIT).getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    private void oneShot() {
        click(R.id.buttonOneShot);
        // A cleared TestFlag is taken as the end of the exchange with the sensor, with the budget
        // tripled for it.
        assertTrue(Phone.idleUntil(() -> !f.device.TestFlag, WAIT * 3));
    }

    private AlertDialog measureDialog() {
        click(R.id.buttonMeasure);
        // Reads the latest dialog straight after the click without idling, so the dialog must be
        // shown during the click itself.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Starts at the interval's position, answering the clear question with the given button. */
    private void startMeasure(int interval, int clear) {
        AlertDialog dialog = measureDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerSpan)).setSelection(interval);
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // The first positive click leads to a second dialog asking whether to clear the stored
        // data. The clear argument chooses which button answers it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(clear).performClick();
        idle();
        assertTrue(Phone.idleUntil(() -> !f.device.TestFlag, WAIT * 3));
    }

    /** The sensor takes a timed measurement; waits until the page shows it. */
    private void measure(int voc, int pm25) {
        f.sensor.voc = voc;
        f.sensor.pm25 = pm25;
        assertTrue(f.sensor.measure());
        // The page counts as showing the new reading once its PM2.5 text matches the value set
        // above.
        assertTrue(Phone.idleUntil(() -> text(R.id.text_pm25).equals(String.valueOf(pm25)), WAIT));
    }

    private void setAlerts(boolean on) {
        ((Switch) f.activity.findViewById(R.id.switchAlert)).setChecked(on);
        // Waits until the switch change has been stored on the device.
        assertTrue(Phone.idleUntil(() -> f.device.AlertEnabled() == on, WAIT));
    }

    private void select(int spinner, int position, java.util.function.BooleanSupplier stored) {
        ((Spinner) f.activity.findViewById(spinner)).setSelection(position);
        // stored checks the device value that the selection maps to, because spinner positions
        // differ from the stored codes.
        assertTrue(Phone.idleUntil(stored, WAIT));
    }

    private void fling(float dx) {
        View view = f.activity.findViewById(R.id.viewInfo);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // x starts at 300, moves by half of dx at the first move and by all of dx from the
            // second on. For dx -400 the points are 300, 100, -100 and -100.
            float x = 300 + dx * Math.min(i, 2) / 2;
            // Events are 10 ms apart and y rises by only 1 per event, so the gesture is nearly
            // horizontal.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], x, 300 + i, 0));
        }
    }

    private void click(int id) {
        f.activity.findViewById(id).performClick();
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper, so that dialogs and UI updates posted
        // by a click take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Checks

    private String text(int id) {
        return ((TextView) f.activity.findViewById(id)).getText().toString();
    }

    private List<String> texts(int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) {
            out.add(text(id));
        }
        return out;
    }

    private static String minute(Calendar time) {
        // Minute precision, the form in which the page's time text is compared.
        return DateFormat.format("yyyy/MM/dd HH:mm", time).toString();
    }

    private AlertDialog awaitDialog(int message, long timeout) {
        String text = f.activity.getString(message);
        // The assertion message is the expected text, so a timeout names the dialog that never
        // showed.
        assertTrue(text, Phone.idleUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Checking isShowing as well as the message keeps a dismissed dialog with the same
            // message from satisfying the wait.
            return dialog != null && dialog.isShowing() && text.equals(String.valueOf(shadowOf(dialog).getMessage()));
        }, timeout));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertLevel(int id, int label, int color) {
        assertEquals(f.activity.getString(label), text(id));
        // The label's background is a GradientDrawable, and the default colour of its colour state
        // list is the level colour.
        assertEquals(f.activity.getColor(color), ((GradientDrawable) f.activity.findViewById(id).getBackground()).getColor().getDefaultColor());
    }

    private void assertWarning(int tile, int warning, int bar, int image, int balloon) {
        assertEquals(f.activity.getColor(tile), ((ColorDrawable) f.activity.findViewById(R.id.backWarning).getBackground()).getColor());
        assertEquals(f.activity.getString(warning), text(R.id.textWarning));
        assertImage(bar, R.id.imageBar);
        assertImage(image, R.id.imageWarning);
        // The balloon is the background of the message view, not an image drawable, so it is read
        // from there.
        assertEquals(balloon, resource(f.activity.findViewById(R.id.imageMessage).getBackground()));
    }

    private void assertImage(int drawable, int view) {
        assertEquals(drawable, resource(((ImageView) f.activity.findViewById(view)).getDrawable()));
    }

    private static int resource(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The notifications raised since the last call: one per given reading, titled with the sensor's name. */
    private void assertAlerts(int... readings) {
        NotificationManager manager = (NotificationManager) f.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> expected = new ArrayList<>();
        for (int reading : readings) {
            // The expected title is the device name, and the expected text is the reading's name
            // followed by alert_message, in the order the readings are given.
            expected.add(f.device.getName() + ": " + f.activity.getString(reading) + f.activity.getString(R.string.alert_message));
        }
        List<String> raised = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            raised.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        assertEquals(expected, raised);
        // Cancelling leaves nothing in the manager, so the next call sees only notifications
        // raised after this one.
        manager.cancelAll();
    }
}
