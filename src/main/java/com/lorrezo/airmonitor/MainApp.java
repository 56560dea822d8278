/*
 * Holds app-wide Bluetooth LE state: the list of discovered peripherals, the selected device and
 * graph settings that outlive any single activity. onCreate sets up the date format, the
 * notification manager and the Bluetooth adapter. startScan registers this object as the scan
 * callback. onLeScan adds matching devices to the list, advances their mDFUStage, connects them
 * and then broadcasts ACTION_LIST so screens can refresh. Peripherals report back through the
 * BlePeripheral.Callbacks methods, with onAlert turning a device alert into a system notification,
 * while remove and onTerminate release peripherals.
 */
package com.lorrezo.airmonitor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import java.text.DateFormat;
import java.util.ArrayList;

/*
    Application Object
*/
public class MainApp extends Application implements BluetoothAdapter.LeScanCallback, BlePeripheral.Callbacks {

    public static final boolean mDebug = false;

    /**
     * Long date format of the current locale, set in onCreate.
     */
    DateFormat mFormatDate;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    private static final String DEVICE_NAME = "PM25V";
    private static final String DFU_NAME = "DfuMode";

    private NotificationManager mNotificationManager = null;

    /**
     * Each address appears once, since onLeScan adds a peripheral only when getBtInfoData finds no
     * match.
     */
    public final ArrayList<BlePeripheral> mPeripherals = new ArrayList<>();

    /*
        Selected device
    */
    public BlePeripheral mSelectedDevice = null;

    /*
        Graph data
    */
    public ArrayList<ArrayList<Float>> mGraphData = null;

    public int mMode = 0;

    /*
        Notify Warning type
    */
    public int mWarningType = 1;

    public boolean mAxisLock = false;
    /*
        onCreate
    */
    @Override
    public void onCreate() {
        super.onCreate();
        mFormatDate = android.text.format.DateFormat.getLongDateFormat(getApplicationContext());
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        initBt();
    }
    /*
        onTerminate
    */
    @Override
    public void onTerminate() {
        super.onTerminate();
        for (BlePeripheral item : mPeripherals) {
            item.disconnectGatt();
        }
    }
    /**
        Notification
        @param title
        @param message
    */
    private void displayAlert(String title, String message) {
        if (title != null && message != null && mNotificationManager != null) {
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setTicker(message);
            builder.setSmallIcon(R.mipmap.ic_notification);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_ALL);
            // The notification id is the hash of title plus message, so a repeat of the same alert
            // replaces the earlier notification while different text posts a new one.
            title += message;
            mNotificationManager.notify(title.hashCode(), builder.build());
        }
    }
    /*
        Bluetooth Initialize
    */
    private void initBt() {
        try {
            // The manager is null on hardware without Bluetooth LE, which leaves the adapter null
            // too; the scan and enable checks test the adapter before use.
            mBluetoothManager = getBluetoothManager();
            mBluetoothAdapter = getBluetoothAdapter();
            for (BlePeripheral item : mPeripherals) {
                item.init();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
        Bluetooth LE scan callback
    */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            // Only advertisements named DEVICE_NAME or DFU_NAME are handled; all others are
            // ignored.
            if (device != null && device.getName() != null && (device.getName().equals(DEVICE_NAME) || device.getName().equals(DFU_NAME))) {
                try {
                    String address = device.getAddress();
                    String name = device.getName();
                    BlePeripheral info = getBtInfoData(address);
                    // New devices are added only when seen under DEVICE_NAME, and then only if
                    // already registered, in which case their data calendar is set first, or if
                    // their signal is stronger than -60.
                    if (info == null) {
                        if (device.getName().equals(DEVICE_NAME)) {
                                debugMessage("onLeScan add:" + address + "," + name + ",rssi:" + rssi);
                                info = new BlePeripheral(getApplicationContext(), address);
                                info.mRssi = rssi;
                                if (info.isRegistered()) {
                                    info.setDataCalendar();
                                    mPeripherals.add(info);
                                }
                                else {
                                    if (info.mRssi > -60) {
                                        mPeripherals.add(info);
                                    }
                                }
                        }
                    }
                    else {
                        // The stage moves from 1 to 2 and from 7 to 8 when the device reappears
                        // under DFU_NAME; any nonzero stage then connects under that name, and
                        // stage 8 also connects when the device returns under DEVICE_NAME.
                        info.mRssi = rssi;

                        debugMessage("onLeScan:" + address + "," + name+ ","+ info.mDFUStage);

                        if (name.equals(DFU_NAME) && info.mDFUStage == 1) {
                            info.mDFUStage = 2;
                        }

                        if (name.equals(DFU_NAME) && info.mDFUStage == 7) {
                            info.mDFUStage = 8;
                        }

                        if (name.equals(DFU_NAME) && info.mDFUStage != 0) {
                            info.connect();
                        }

                        if (name.equals(DEVICE_NAME) && info.mDFUStage == 8) {
                            info.connect();
                        }
                    }
                    // The list broadcast goes out for every matching advertisement, including ones
                    // that change nothing.
                    Intent intent = new Intent(BlePeripheral.ACTION_LIST);
                    sendBroadcast(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
        Start Scan
     */
    public void startScan() {
        if (mBluetoothAdapter != null) {
            // Stopping first restarts a running scan instead of registering this callback twice.
            mBluetoothAdapter.stopLeScan(this);
            mBluetoothAdapter.startLeScan(this);
        }
    }
    /**
        Stop Scan
     */
    public void stopScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(this);
        }
    }
    /**
        Bluetooth Enable?
     @return true(ON)
     */
    public boolean isBtEnabled() {
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
    }
    /**
        Location ON?
        @return true(ON)
     */
    public boolean isLocationEnable()  {
        final LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        // Only the network location provider is checked.
        return (locationManager!=null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
    /**
        Device count
        @return device count
    */
    private int getCount() {
        return mPeripherals.size();
    }
    /**
        Get device info by position.
        @param position
        @return info
    */
    private BlePeripheral getPeripheral(int position) {
        BlePeripheral info = null;
        // Positions past the end give null.
        if (position < getCount()) {
            info = mPeripherals.get(position);
        }
        return info;
    }
    /**
        Bluetooth Info.
        @param address
        @return info.
     */
    public BlePeripheral getBtInfoData(String address) {
        BlePeripheral info;
        // Linear search by address; returns null when no peripheral matches.
        for (int idx = 0; idx < getCount(); idx++) {
            info = getPeripheral(idx);
            if (info != null) {
                if (info.mAddress.equals(address)) {
                    return info;
                }
            }
        }
        return null;
    }
    /**
        DebugMessage
        @param message
    */
    @Override
    public void debugMessage(String message) {
    }
    /**
        Notification by BLE Peripheral
        @param address
        @param id
    */
    @Override
    public void onAlert(String address, int id) {
        try {
            BlePeripheral info = getBtInfoData(address);
            if (info != null) {
                // The peripheral's name becomes the title, and the body is the string for id
                // followed by the alert_message text; an unknown address posts nothing.
                displayAlert(info.getName(), getString(id) + getString(R.string.alert_message));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
        Get BluetoothManager
    */
    @Override
    public BluetoothManager getBluetoothManager() {
        return (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ? (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE) : null);
    }
    /**
        Get BluetoothAdapter
    */
    @Override
    public BluetoothAdapter getBluetoothAdapter() {
        // Reads mBluetoothManager, so getBluetoothManager must be stored first, as initBt does.
        return (mBluetoothManager != null ? mBluetoothManager.getAdapter() : null);
    }
    /**
        Remove Peripheral
        @param info
     */
    public void remove(BlePeripheral info) {
        if (info != null) {
            // Stored preferences are cleared before the peripheral leaves the list, and then
            // screens are told to refresh.
            info.removeAllPreference();
            mPeripherals.remove(info);
            Intent intent = new Intent(BlePeripheral.ACTION_LIST);
            sendBroadcast(intent);
        }
    }
}
