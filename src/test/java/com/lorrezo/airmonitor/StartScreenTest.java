/*
 * Starts MainActivity with no Bluetooth or location set up, then checks the first screen: the list
 * title, an empty device list with its no-device text, and coarse location as the last permission
 * requested.
 */
package com.lorrezo.airmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first screen: the device list, empty, with the automatic scan asking for location. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void opensOnEmptyDeviceListAndAsksForLocation() {
        // setup() takes the activity through to resumed, so a request it makes while starting is
        // already recorded by the shadow.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.list_title), activity.getActionBar().getTitle());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listDevice)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_no_device).getVisibility());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
