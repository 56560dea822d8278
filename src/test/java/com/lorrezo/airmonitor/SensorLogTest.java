/*
 * These tests cover reading the sensor's log into the app and showing it. Each test builds a
 * SensorFixture, stores timed records in the Pm25vSensor, most of them set in the previous month
 * through at(), and then pairs and opens the graph page. awaitLog waits until the device's
 * mFramData holds the expected number of 20-byte records and the read address has reached the end
 * address. Graph checks read the app's mGraphData rows, as minutes into the window and PM2.5, and
 * use Drawn, a Canvas that records the texts and point markers the graph view draws.
 */
package com.lorrezo.airmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorrezo.airmonitor.stubs.Phone;
import com.lorrezo.airmonitor.stubs.Pm25vSensor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/** The sensor's log: its read-out into the phone, the graph page and the CSV export. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SensorLogTest {

    /**
     * Null until a test builds it; tearDown closes it only in that case.
     */
    private SensorFixture fixture;

    @After
    public void tearDown() {
        if (fixture != null) {
            fixture.close();
        }
    }

    /** A time on the given day of last month, so every record lies in one past month. */
    private static Calendar at(int day, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        // The month is moved before the day is set. On March 31 the add gives the last day of
        // February, and setting DATE then gives February 10, so every record stays within one past
        // month.
        time.add(Calendar.MONTH, -1);
        time.set(Calendar.DATE, day);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so that times can be compared exactly by
        // getTimeInMillis.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /** A sensor holding one timed record of pm25 at each given time, paired, on the graph page. */
    private void pairAndOpenGraph(String address, Calendar[] times, int[] pm25) {
        fixture = new SensorFixture(address, -50);
        for (int i = 0; i < times.length; i++) {
            // pm25 is set before each addRecord, so each record takes its own value; the other
            // readings keep the sensor's defaults, as the CSV rows show.
            fixture.sensor.pm25 = pm25[i];
            fixture.sensor.addRecord(times[i], Pm25vSensor.TYPE_MEASURE);
        }
        // The records are stored before pairing, so the app reads them over its first connection.
        fixture.pair();
        fixture.open();
        click(R.id.radio_graph);
    }

    private int logSize() {
        // mFramData is counted in 20-byte records: 3000 bytes give 150. Null means nothing has
        // been read yet, which counts as 0.
        return fixture.device.mFramData == null ? 0 : fixture.device.mFramData.length / 20;
    }

    private void awaitLog(int records) {
        // The count alone can already be reached during a read, so the read address passing the
        // end address marks the read as done. The exact equality after it catches any duplicate
        // records.
        assertTrue(Phone.idleUntil(() -> logSize() >= records
                && fixture.device.mReadAddress >= fixture.device.mEndAddress, SensorFixture.WAIT));
        assertEquals(records, logSize());
    }

    private View view(int id) {
        return fixture.activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // The idle lets handlers posted to the main looper by the click run before the next check.
        Phone.idleFor(50);
    }

    private View graph() {
        // The drawn graph view is the first child of the graph_sensor container.
        return ((ViewGroup) view(R.id.graph_sensor)).getChildAt(0);
    }

    private String windowStart() {
        return ((TextView) view(R.id.text_graph_start)).getText().toString();
    }

    /** One column of the graph's data: 0 the minutes into the window, 1 PM2.5. */
    private float[] graphData(int column) {
        // Each row is one point; column 0 holds the minutes into the window and column 1 holds
        // PM2.5.
        List<ArrayList<Float>> rows = fixture.app.mGraphData;
        float[] values = new float[rows.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = rows.get(i).get(column);
        }
        return values;
    }

    /** What the graph view draws: its texts and the x of each point marker. */
    private static final class Drawn extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Float> points = new ArrayList<>();
        /**
         * The graph line colour; only circles painted in it are counted as point markers, and
         * other circles are ignored.
         */
        private final int line;

        Drawn(View graph) {
            // The bitmap is sized to the view, so the view must already be laid out:
            // Bitmap.createBitmap rejects a zero width or height.
            super(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
            line = graph.getContext().getColor(R.color.graph_line_color);
            // The view draws in the constructor through the overrides below, so the lists are
            // complete as soon as Drawn exists.
            graph.draw(this);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Only the text is kept; its position is ignored and nothing is painted.
            texts.add(text);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            if (paint.getColor() == line) {
                points.add(cx);
            }
        }
    }

    /** The y axis reads from min (with the unit) to max. */
    private void assertAxis(String min, String max) {
        // contains means each label only needs to appear somewhere among the drawn texts.
        List<String> texts = new Drawn(graph()).texts;
        assertTrue(texts + " has " + min, texts.contains(min));
        assertTrue(texts + " has " + max, texts.contains(max));
    }

    @Test
    public void readsTheLogOnceWithProgressAndAddsTimedMeasurements() {
        // i runs from 0 to 149 at 2 minutes each: 0 gives 08:00 and 149 gives 298 minutes later,
        // 12:58.
        Calendar[] times = new Calendar[150];
        for (int i = 0; i < times.length; i++) {
            times[i] = at(10, 8, 2 * i);    // 08:00 to 12:58, every second minute
        }
        pairAndOpenGraph("C0:00:00:00:06:01", times, new int[times.length]);
        awaitLog(150);

        // A reconnect reads the log again, with its progress on the graph page, and adds only
        // the records the phone lacks.
        fixture.tapConnect();
        // Tapping connect on a connected row disconnects it; the wait ensures the next tap makes a
        // fresh connection.
        assertTrue(Phone.idleUntil(() -> fixture.device.getConnection() == 0, SensorFixture.WAIT));
        // 08:31 lies between the stored 08:30 and 08:32, 13:00 is newer than all of them, and
        // 13:01 is a one-shot. The count of 153 shows that all three are added.
        fixture.sensor.addRecord(at(10, 8, 31), Pm25vSensor.TYPE_MEASURE);
        fixture.sensor.addRecord(at(10, 13, 0), Pm25vSensor.TYPE_MEASURE);
        fixture.sensor.addRecord(at(10, 13, 1), Pm25vSensor.TYPE_ONE_SHOT);
        fixture.tapConnect();
        TextView reading = (TextView) view(R.id.textRead);
        // The reading text followed by 1 to 99 percent, for example 42%, excludes 0% and 100%, so
        // a match proves that progress was shown mid-read.
        Pattern percent = Pattern.compile(Pattern.quote(fixture.app.getString(R.string.reading)) + "[1-9][0-9]?%");
        assertTrue(Phone.idleUntil(() -> reading.getVisibility() == View.VISIBLE
                && percent.matcher(reading.getText()).matches(), SensorFixture.WAIT * 2));
        awaitLog(153);
        Phone.idleFor(100);
        // After the read the progress text is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, reading.getVisibility());

        // Again: the one-shot after the newest timed record is held too.
        fixture.tapConnect();
        assertTrue(Phone.idleUntil(() -> fixture.device.getConnection() == 0, SensorFixture.WAIT));
        fixture.tapConnect();
        assertTrue(Phone.idleUntil(() -> reading.getVisibility() == View.VISIBLE, SensorFixture.WAIT * 2));
        assertTrue(Phone.idleUntil(() -> reading.getVisibility() == View.INVISIBLE, SensorFixture.WAIT * 2));
        // A reconnect with nothing new shows and hides the progress and leaves the count at 153,
        // so no record is added twice.
        assertEquals(153, logSize());

        // Timed measurement started from the measure dialog, keeping the log.
        fixture.activity.onBackPressed();
        click(R.id.buttonMeasure);
        // The measure dialog's positive button opens a second dialog, whose neutral button is
        // pressed. The wait then requires sensor status 1 and a cleared TestFlag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idleFor(50);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Phone.idleUntil(() -> fixture.sensor.getStatus() == 1 && !fixture.device.TestFlag, SensorFixture.WAIT));
        click(R.id.radio_graph);
        // Last moves the hour window to the newest record, 13:00 to 14:00, so a measurement at
        // 13:30 falls inside it. rows is captured after this move.
        click(R.id.buttonLast);
        int rows = fixture.app.mGraphData.size();
        fixture.sensor.setClock(at(10, 13, 30));
        fixture.sensor.pm25 = 77;
        assertTrue(fixture.sensor.measure());
        // Exactly one new graph row and one new log record, 154, with PM2.5 77 as the last row.
        assertTrue(Phone.idleUntil(() -> fixture.app.mGraphData.size() == rows + 1, SensorFixture.WAIT));
        assertEquals(154, logSize());
        assertEquals(77f, graphData(1)[rows], 0);
    }

    @Test
    public void graphPageShowsTheLogByTypeSpanAndWindow() {
        // 10th: 10:30=20, 10:59=30, 11:00=40, 12:00=50, 12:01=60; 11th: 09:00=70, 10:00=90.
        pairAndOpenGraph("C0:00:00:00:06:02", new Calendar[]{at(10, 10, 30), at(10, 10, 59), at(10, 11, 0),
                at(10, 12, 0), at(10, 12, 1), at(11, 9, 0), at(11, 10, 0)}, new int[]{20, 30, 40, 50, 60, 70, 90});
        awaitLog(7);

        // Hour window at the first record: nothing before it.
        click(R.id.buttonFirst);
        // First gives the full hour of 10:30, 10:00 to 11:00, whose three records 10:30, 10:59 and
        // 11:00 are drawn.
        assertTrue(windowStart().endsWith("10:00"));
        assertFalse(view(R.id.buttonBack1).isEnabled());
        assertTrue(view(R.id.buttonNext1).isEnabled());
        assertEquals(3, new Drawn(graph()).points.size());

        // 11:00 to 12:00 holds the records at both ends, not those a minute outside.
        click(R.id.buttonNext1);
        assertTrue(view(R.id.buttonBack1).isEnabled());
        // 11:00 lies 0 minutes and 12:00 lies 60 minutes into the window, while 12:01 is left out.
        // The markers sit 25 px in from each edge, within 1 px.
        assertArrayEquals(new float[]{0, 60}, graphData(0), 0);
        List<Float> points = new Drawn(graph()).points;
        assertEquals(2, points.size());
        assertEquals(25, points.get(0), 1);
        assertEquals(graph().getWidth() - 25, points.get(1), 1);

        // Each type with its unit and fixed range while the axis is locked.
        click(R.id.buttonAxis);
        int[] toggles = {R.id.buttonPM25, R.id.buttonPM10, R.id.buttonVOC, R.id.buttonUV,
                R.id.buttonTemperature, R.id.buttonHumidity, R.id.buttonLight, R.id.buttonPressure};
        // Only the minimum label carries the unit; for example pressure reads 900 hPa to 1100
        // while locked.
        String[][] axes = {{"0 µg/m³", "500"}, {"0 µg/m³", "500"}, {"0 ppb", "1000"}, {"0 UVI", "11"},
                {"0 °C", "50"}, {"0 %", "100"}, {"0 lx", "10000"}, {"900 hPa", "1100"}};
        for (int i = 0; i < toggles.length; i++) {
            click(toggles[i]);
            assertTrue(((Checkable) view(toggles[i])).isChecked());
            assertAxis(axes[i][0], axes[i][1]);
        }
        // Autoscale fits the window's PM2.5 (40, 50); UV keeps its range.
        click(R.id.buttonPM25);
        click(R.id.buttonAxis);
        // With the axis unlocked, the window's PM2.5 values 40 and 50 give labels of 40 µg/m³ and
        // 55.
        assertAxis("40 µg/m³", "55");
        click(R.id.buttonUV);
        // Selecting UV disables the axis button and keeps the fixed 0 to 11 range.
        assertFalse(view(R.id.buttonAxis).isEnabled());
        assertAxis("0 UVI", "11");
        click(R.id.buttonPM25);

        // Day: the raw records of the 10th. Month: one daily average per day.
        click(R.id.radioDay);
        // The day view uses minutes since midnight: 10:30 is 630, 10:59 is 659, 11:00 is 660,
        // 12:00 is 720 and 12:01 is 721.
        assertArrayEquals(new float[]{630, 659, 660, 720, 721}, graphData(0), 0);
        click(R.id.radioMonth);
        // The month view uses minutes from the 1st: the 10th is 9*1440 = 12960 and the 11th is
        // 14400. Averages: (20+30+40+50+60)/5 = 40 and (70+90)/2 = 80.
        assertArrayEquals(new float[]{9 * 1440, 10 * 1440}, graphData(0), 0);
        assertArrayEquals(new float[]{40, 80}, graphData(1), 0);
        assertEquals(2, new Drawn(graph()).points.size());
        // All records lie in one month, so neither step button is enabled.
        assertFalse(view(R.id.buttonBack1).isEnabled());
        assertFalse(view(R.id.buttonNext1).isEnabled());

        // Last: the hour of the last record, nothing after it.
        click(R.id.radioHour);
        click(R.id.buttonLast);
        // The newest record is the 11th at 10:00, so the window starts at 10:00 on that day;
        // endsWith checks only the time.
        assertTrue(windowStart().endsWith("10:00"));
        assertTrue(view(R.id.buttonBack1).isEnabled());
        assertFalse(view(R.id.buttonNext1).isEnabled());

        // Change: pick the 11th at 09:00 among the recorded days.
        click(R.id.buttonChange);
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker day = change.findViewById(R.id.datePickerStart);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        // The picker offers only the recorded days, formatted yyyy/MM/dd, so value 1 selects the
        // 11th.
        assertArrayEquals(new String[]{format.format(at(10, 0, 0).getTime()), format.format(at(11, 0, 0).getTime())},
                day.getDisplayedValues());
        day.setValue(1);
        TimePicker time = change.findViewById(R.id.timePickerStart);
        time.setHour(9);
        time.setMinute(0);
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idleFor(50);
        // The chosen start is taken exactly, and 09:00 to 10:00 holds both records of the 11th at
        // 0 and 60 minutes.
        assertEquals(at(11, 9, 0).getTimeInMillis(), fixture.device.mDisplayCalendar.getTimeInMillis());
        assertArrayEquals(new float[]{0, 60}, graphData(0), 0);

        // Dragging to the left moves the window later.
        View graph = graph();
        int width = graph.getWidth();
        long down = SystemClock.uptimeMillis();
        // The drag runs from three quarters of the width to one quarter. The window must start
        // after 09:20 and still within the 09 hour.
        graph.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * 0.75f, 100, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, width * 0.5f, 100, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, width * 0.25f, 100, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, width * 0.25f, 100, 0));
        Phone.idleFor(50);
        assertTrue(fixture.device.mDisplayCalendar.after(at(11, 9, 20)));
        assertTrue(windowStart().contains("09:"));

        shadowOf(fixture.activity).clickMenuItem(R.id.action_help);
        ImageView help = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The graph page's menu help shows the help_graph image in a dialog.
        assertEquals(R.drawable.help_graph, shadowOf(help.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void graphScalesReadingsBelowZeroAndMarksALoneReadingOfADay() {
        fixture = new SensorFixture("C0:00:00:00:06:05", -50);
        // The first record has no temperature and the second has -123, which the axis shows as
        // -12.3 °C.
        fixture.sensor.temperature = Pm25vSensor.NONE;
        fixture.sensor.addRecord(at(10, 8, 0), Pm25vSensor.TYPE_MEASURE);
        fixture.sensor.temperature = -123;
        fixture.sensor.addRecord(at(10, 8, 30), Pm25vSensor.TYPE_MEASURE);
        fixture.pair();
        fixture.open();
        click(R.id.radio_graph);
        awaitLog(2);

        // Autoscaled, the axis reaches below -12.3 °C.
        click(R.id.buttonLast);
        click(R.id.buttonTemperature);
        // Autoscaled around -12.3, the axis runs from -15 °C to 5.
        assertAxis("-15 °C", "5");
        // The day's two records hold one temperature, which gets its dot.
        click(R.id.radioDay);
        // Only one of the day's records has a temperature, and that lone value still gets a
        // marker.
        assertEquals(1, new Drawn(graph()).points.size());
    }

    @Test
    public void mailSharesTheLogAsCsv() throws Exception {
        // Stored out of time order, the earlier one without PM2.5.
        pairAndOpenGraph("C0:00:00:00:06:03", new Calendar[]{at(10, 9, 0), at(10, 8, 0)},
                new int[]{12, Pm25vSensor.NONE});
        awaitLog(2);

        click(R.id.buttonMail);
        assertTrue(Phone.idleUntil(() -> shadowOf(fixture.activity).peekNextStartedActivity() != null, SensorFixture.WAIT));
        Intent share = shadowOf(fixture.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(fixture.app.getString(R.string.mail_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(fixture.app.getString(R.string.mail_body), share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The CSV is shared as a content URI under the app's provider, with read permission
        // granted on the intent.
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.lorrezo.airmonitor.provider", uri.getAuthority());

        // Left open: closing it needs java.io opened to Robolectric's IoBridge.
        BufferedReader csv = new BufferedReader(new InputStreamReader(
                fixture.app.getContentResolver().openInputStream(uri), "UTF-8"));
        List<String> lines = new ArrayList<>();
        for (String line = csv.readLine(); line != null; line = csv.readLine()) {
            lines.add(line);
        }
        // The expected date uses the same yyyy/MM/dd format as the CSV rows.
        String day = new SimpleDateFormat("yyyy/MM/dd").format(at(10, 0, 0).getTime());
        // The header begins with a byte-order mark. The rows come sorted by time, so 08:00 is
        // first, and its missing PM2.5 is written as a dash.
        assertEquals(List.of(
                "\uFEFFTime,PM2.5(µg/m³),PM10(µg/m³),VOC(ppb),UV(UVI),Temperature(°C),Humidity(%),Light(lx),Pressure(hPa)",
                day + " 08:00,-,20,150,2,23.5,48.0,320,1013.2",
                day + " 09:00,12,20,150,2,23.5,48.0,320,1013.2"), lines);
    }

    @Test
    public void readsAWrappedRingUpToTheEndOfTheMemory() {
        fixture = new SensorFixture("C0:00:00:00:06:04", -50);
        // 1600 records a minute apart starting at 00:00 on the 1st; the last one is 1599 minutes
        // later, at 02:39 on the 2nd.
        Calendar time = at(1, 0, 0);
        for (int i = 0; i < 1600; i++) {   // more than the ring holds: it wraps past FRAM_MAX
            fixture.sensor.addRecord(time, Pm25vSensor.TYPE_MEASURE);
            time.add(Calendar.MINUTE, 1);
        }
        fixture.pair();
        // A start address above the end address shows that the sensor's ring has wrapped.
        assertTrue(fixture.device.mStartAddress > fixture.device.mEndAddress);
        // Every 20-byte slot from FRAM_MIN up to FRAM_MAX, the newest in the first.
        assertTrue(Phone.idleUntil(() -> logSize() == 1599, 180000));
        // After the loop, time is one minute past the last record, so stepping back one minute
        // gives the newest record's time.
        time.add(Calendar.MINUTE, -1);
        assertEquals(time.getTimeInMillis(), fixture.device.mCalendarLast.getTimeInMillis());
    }
}
