/*
 * The phone's part of the host, Robolectric, for the start and the tests. It is not part of the
 * app.
 *
 * Robolectric's phone has no Bluetooth LE feature, Bluetooth off and location off. A run that
 * starts the app with @LazyApplication(LazyLoad.ON) calls boot() first: the phone gets the BLE
 * feature before Robolectric creates the app's MainApp, as a real phone has it at the app's start.
 */
package com.lorrezo.airmonitor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityThread;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

public final class Phone {

    private Phone() {
    }

    /**
     * Gives the phone Bluetooth LE, then lets Robolectric start the app (MainApp.onCreate), turns
     * Bluetooth and the network location provider on.
     * @return the app
     */
    public static Application boot() {
        Context system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
        shadowOf(system.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Timers of an earlier test's app lock BluetoothAdapter.class, then the application
        // lock; taking them in that order here keeps MainApp.onCreate from deadlocking with them.
        Application app;
        synchronized (BluetoothAdapter.class) {
            app = RuntimeEnvironment.getApplication();
        }
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return app;
    }

    /**
     * The user answers the location prompt with "allow".
     */
    public static void grantLocation(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Runs the main looper, with short real sleeps for the app's timers and the sensor's thread,
     * until the condition holds or the time is up.
     * @return whether the condition held
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Runs the main looper for the given real time.
     */
    public static void idleFor(long millis) {
        idleUntil(() -> false, millis);
    }
}
