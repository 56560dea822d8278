/*
 * These Robolectric tests pair one Pm25vSensor at signal -50 through SensorFixture before each
 * test and open its information page. They then drive buttons, menu items and back presses as a
 * user would. Because each action's effect is posted to the main looper, the helpers wait through
 * Phone.idleUntil for the matching dialog, the started VIEW intent or the prepared menu. tearDown
 * closes the fixture so the next test boots a fresh app.
 */
package com.lorrezo.airmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.lorrezo.airmonitor.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The link and help buttons and menu, and back navigation between the pages. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NavigationTest {

    /**
     * Compared as an exact string, fragment included, with the intent data opened by every help
     * entry of the information and settings pages.
     */
    private static final String MANUAL = "http://manual.example/btpm25v/index.html#page4";

    private SensorFixture fixture;
    private MainActivity activity;

    @Before
    public void setUp() {
        // ScanTest lists a sensor at -50 and leaves out one at -70, so this signal keeps the row
        // in the list that SensorFixture looks up.
        fixture = new SensorFixture("C0:00:00:00:07:11", -50);
        activity = fixture.activity;
        // Pairing must come before open: it waits until the app has read the sensor's state and
        // log header, so the information page opens on a ready device.
        fixture.pair();
        fixture.open();
    }

    @After
    public void tearDown() {
        // Without this, the release of the app's BluetoothManager is skipped, and a later test in
        // the same JVM can start without scanning.
        fixture.close();
    }

    /** Taps a button of the information page and waits for its question. */
    private AlertDialog ask(int buttonId, int messageId) {
        activity.findViewById(buttonId).performClick();
        String message = activity.getString(messageId);
        // The message is matched as well as isShowing because getLatestAlertDialog can still
        // return an older dialog, such as the pairing name prompt or the previous question.
        assertTrue(Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), SensorFixture.WAIT));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The page the app opened; a dialog button's listener runs when the main looper idles. */
    private String opened() {
        // peek leaves the intent queued, and getNextStartedActivity then consumes it, so the next
        // call waits for a new start rather than seeing this one again.
        assertTrue(Phone.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, SensorFixture.WAIT));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData().toString();
    }

    /** Whether the help item shows, as the menu is built and prepared for the current page. */
    private boolean helpInMenu() {
        // A new menu is built each time and both callbacks run in the framework's order, so any
        // visibility change made while preparing for the current page is seen.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_help).isVisible();
    }

    @Test
    public void linkAndHelpAskFirstThenOpenTheirPages() {
        // Negative first: after 100 ms of idling no activity may have started. Consuming the queue
        // here also leaves it empty for the positive case.
        ask(R.id.radio_link, R.string.link_message).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idleFor(100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ask(R.id.radio_link, R.string.link_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.link_url), opened());
        ask(R.id.radio_help, R.string.help_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.help_url), opened());

        // The menu's help on the information page opens the manual page.
        assertTrue(helpInMenu());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(MANUAL, opened());

        // So do the level help buttons of the settings page, and its menu help.
        activity.findViewById(R.id.radio_setting).performClick();
        // Unlike radio_help, these buttons open the manual without a confirmation dialog, so
        // opened() is called straight after each click.
        for (int id : new int[]{R.id.buttonHelpLevel1, R.id.buttonHelpLevel2, R.id.buttonHelpLevel3}) {
            activity.findViewById(id).performClick();
            assertEquals(MANUAL, opened());
        }
        assertTrue(helpInMenu());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(MANUAL, opened());
    }

    @Test
    public void backGoesFromPagesToInformationToListThenCloses() {
        View information = activity.findViewById(R.id.layout_information);
        assertEquals(View.VISIBLE, information.getVisibility());
        // On a sensor page the action bar shows the up arrow; the list view clears it.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        activity.findViewById(R.id.radio_graph).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_graph).getVisibility());
        // Back from the graph page returns to the information page, not to the list.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, information.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_graph).getVisibility());

        activity.findViewById(R.id.radio_setting).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_setting).getVisibility());
        // The up arrow, android.R.id.home, acts like back from the settings page.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(View.VISIBLE, information.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_setting).getVisibility());

        // From the information page, up goes to the list, restores the list title, drops the up
        // arrow and keeps the activity running.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listDevice).getVisibility());
        assertEquals(View.GONE, information.getVisibility());
        assertEquals(activity.getString(R.string.list_title), activity.getActionBar().getTitle());
        assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(activity.isFinishing());

        // Reopening and pressing back twice shows that back from a page only reaches the list, and
        // only back from the list finishes the activity.
        fixture.open();
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listDevice).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
