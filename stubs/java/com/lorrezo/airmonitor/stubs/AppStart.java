/*
 * The start: runs the app in its host, Robolectric, as a phone with one stand-in sensor in range.
 * It is not part of the app. Run it with the README's start command.
 *
 * It does the host's part only: the phone's Bluetooth, location and the user's "allow" at the
 * location prompt, one Pm25vSensor in range, then the app's own MainApp and MainActivity as
 * Android starts them. After the scan it prints the device list's rows and saves a screenshot of
 * the screen as target/start-screen.png.
 */
package com.lorrezo.airmonitor.stubs;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrezo.airmonitor.MainActivity;
import com.lorrezo.airmonitor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = Phone.boot();
        Phone.grantLocation(app);
        new Pm25vSensor(System.getProperty("sensor.address", "C0:FF:EE:00:25:01"),
                Integer.getInteger("sensor.rssi", -50)).inRange();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idleFor(4000);   // the app's scan runs 3 s

        ListView list = activity.findViewById(R.id.listDevice);
        System.out.println("Device list: " + list.getCount() + " row(s)");
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView pairing = row.findViewById(R.id.text_pairing);
            System.out.println("  " + ((TextView) row.findViewById(R.id.textName)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.buttonConnect)).getText()
                    + (pairing.getVisibility() == View.VISIBLE ? " | " + pairing.getText() : ""));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
