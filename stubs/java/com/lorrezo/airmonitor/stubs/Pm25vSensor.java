/*
 * Stand-in for the PM25V air sensor, used by the start and the tests. It is not part of the app.
 *
 * It plays the sensor's side of the Bluetooth LE protocol that BlePeripheral speaks, on top of
 * Robolectric's Bluetooth shadows. While the app scans, it reports itself to the app's scan
 * callbacks. On connectGatt it offers the services that BlePeripheral looks up. It answers each
 * write with the notification that BlePeripheral's handlers expect, from its own thread and after
 * the write has returned, as a real sensor's notifications arrive. Every answer is computed from
 * its own state: readings, clock, settings and a record memory laid out like the sensor's FRAM.
 */
package com.lorrezo.airmonitor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Pm25vSensor {

    public static final String NAME = "PM25V";
    /**
     * A reading set to NONE goes out as "not measured" (all ones in its bit field).
     */
    public static final int NONE = Integer.MIN_VALUE;
    /**
     * Record types in byte 19: bit 0x10 selects the packed layout, bit 0x01 marks a one-shot.
     */
    public static final int TYPE_MEASURE = 0x10;
    public static final int TYPE_ONE_SHOT = 0x11;
    /**
     * Records are kept from FRAM_MIN up to FRAM_MAX (excluded) in 20-byte steps, as a ring.
     */
    public static final int FRAM_MIN = 32;
    public static final int FRAM_MAX = 32012;
    private static final int RECORD_SIZE = 20;
    private static final int HEADER_ADDRESS = 4;    // GET of this address answers the header
    private static final long ANSWER_DELAY = 20;    // ms from a write to its answer
    private static final long ADVERTISE_PERIOD = 200;   // ms between scan reports

    private static final UUID DEVICE_SERVICE = sig(0x180a);
    private static final UUID FIRMWARE = sig(0x2a26);
    private static final UUID BATTERY_SERVICE = sig(0x180f);
    private static final UUID BATTERY = sig(0x2a19);
    private static final UUID CCCD = sig(0x2902);
    private static final UUID TEST_SERVICE = UUID.fromString("ea2e1523-e82e-4cce-1523-3b2091862e08");
    private static final UUID VERSION = UUID.fromString("ea2e1524-e82e-4cce-1523-3b2091862e08");
    private static final UUID VENDOR_SERVICE = vendor(0x1523);
    private static final UUID BUTTON = vendor(0xa1);
    private static final UUID AUTO_MEASURE = vendor(0xa2);
    private static final UUID TIME = vendor(0xa3);
    private static final UUID STATUS = vendor(0xa5);
    private static final UUID BUZZER = vendor(0xa7);
    private static final UUID ONE_SHOT = vendor(0xa8);
    private static final UUID LED = vendor(0xa9);
    private static final UUID POWER = vendor(0xaa);
    private static final UUID FRAM_ADDRESS = vendor(0xb1);
    private static final UUID GET = vendor(0xb2);
    private static final UUID CLEAR = vendor(0xb3);

    public final String address;
    public volatile int rssi;   // dBm, reported with each scan result

    // Readings, in the units that BlePeripheral.LogObject decodes.
    public volatile int pm25 = 12;      // µg/m³
    public volatile int pm10 = 20;      // µg/m³
    public volatile int voc = 150;      // ppb
    public volatile int uv = 2;         // UV index
    public volatile int temperature = 235;  // 0.1 °C
    public volatile int humidity = 480;     // 0.1 %
    public volatile int light = 320;        // lux
    public volatile int pressure = 10132;   // 0.1 hPa

    public volatile int major = 1;      // sensor firmware version, answered on the version write
    public volatile int minor = 0;
    public volatile String firmware = "1.0.0";  // BLE firmware revision string (read)
    public volatile int powerCount = 20;    // minutes of power settling done (20 = settled)
    public volatile int vocCount = 2880;    // minutes of VOC warm-up done (2880 = warmed up)

    private int battery = 100;  // %
    private int power = 0;      // 0 on external power
    private int status = 0;     // 0 stopped, 1 measuring, 2 measuring after clearing
    private int interval = 0;   // minutes, as the app set it
    private int buzzer = 0x2a02;    // level bits 0-3, span bits 8-12, type from bit 13
    private int led = 0x01;     // mode bits 0-3, power LED bit 7
    private long clockOffset = 0;   // sensor clock minus real time, ms
    private final byte[] memory = new byte[FRAM_MAX];
    private int start = FRAM_MIN;   // oldest record
    private int end = FRAM_MIN;     // next record; start == end when empty

    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "PM25V sensor");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> advertising = null;
    private BluetoothGatt gatt = null;      // the connection, null when none
    private BluetoothGattCallback app = null;   // the app's callback on that connection
    private Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();

    public Pm25vSensor(String address, int rssi) {
        this.address = address;
        this.rssi = rssi;
        Arrays.fill(memory, (byte) 0xFF);
    }

    /**
     * Puts the sensor in range of the current Robolectric application: it reports itself to the
     * app's LE scan callbacks every 200 ms and accepts connections. Call after setting the
     * Bluetooth adapter up.
     */
    public synchronized Pm25vSensor inRange() {
        final BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
        if (advertising == null) {
            advertising = thread.scheduleAtFixedRate(() -> guarded(() -> {
                for (BluetoothAdapter.LeScanCallback callback : scanCallbacks(adapter)) {
                    callback.onLeScan(device, rssi, new byte[0]);
                }
            }), 0, ADVERTISE_PERIOD, TimeUnit.MILLISECONDS);
        }
        return this;
    }

    /**
     * Stops reporting to scans and drops the connection, as the app sees a sensor taken away.
     * The disconnection is reported on the caller's thread.
     */
    public void outOfRange() {
        BluetoothGatt dropped;
        synchronized (this) {
            if (advertising != null) {
                advertising.cancel(false);
                advertising = null;
            }
            dropped = gatt;
            gatt = null;
        }
        if (dropped != null) {
            shadowOf(dropped).notifyDisconnection(address);
        }
    }

    public synchronized boolean isConnected() {
        return gatt != null;
    }

    /**
     * Presses the pairing button: a notification of 1 on the button characteristic. Returns
     * false when the app has not enabled that notification yet (the press is then lost).
     */
    public boolean pressButton() {
        return send(BUTTON, new byte[]{1});
    }

    /**
     * Takes a timed measurement while measuring: keeps a type 0x10 record of the current readings
     * at the sensor's clock and notifies it on the auto-measure characteristic. Returns false,
     * taking nothing, while stopped.
     */
    public boolean measure() {
        byte[] record;
        synchronized (this) {
            if (status <= 0) {
                return false;
            }
            record = store(record(TYPE_MEASURE, clock()));
        }
        send(AUTO_MEASURE, record);
        return true;
    }

    /**
     * Keeps a record of the current readings with the given time and type (TYPE_MEASURE or
     * TYPE_ONE_SHOT), as if taken then. Nothing is notified.
     */
    public synchronized void addRecord(Calendar time, int type) {
        store(record(type, time));
    }

    public synchronized int getRecordCount() {
        return (end - start + FRAM_MAX - FRAM_MIN) % (FRAM_MAX - FRAM_MIN) / RECORD_SIZE;
    }

    /**
     * Sets the battery level and notifies it when the app has enabled that notification.
     */
    public void setBattery(int percent) {
        synchronized (this) {
            battery = percent;
        }
        send(BATTERY, new byte[]{(byte) percent});
    }

    /**
     * Sets the power state (0 on external power) and notifies it like setBattery.
     */
    public void setPower(int state) {
        synchronized (this) {
            power = state;
        }
        send(POWER, new byte[]{(byte) state});
    }

    public synchronized void setClock(Calendar time) {
        clockOffset = time.getTimeInMillis() - System.currentTimeMillis();
    }

    /**
     * The sensor's clock: the time last set (by the app or setClock), advancing in real time.
     */
    public synchronized Calendar getClock() {
        return clock();
    }

    public synchronized int getStatus() {
        return status;
    }

    public synchronized int getInterval() {
        return interval;
    }

    public synchronized int getBuzzer() {
        return buzzer;
    }

    public synchronized int getLed() {
        return led;
    }

    // Connection

    /**
     * Told of each BluetoothGatt that connectGatt makes, on the app's thread. Out of range the
     * attempt never connects. Otherwise the sensor sits between the gatt and the app's callback,
     * offers a fresh set of services (notifications start disabled) and reports the connection
     * from its own thread.
     */
    private void connecting(final BluetoothGatt connection) {
        synchronized (this) {
            if (advertising == null) {
                return;
            }
        }
        final ShadowBluetoothGatt shadow = shadowOf(connection);
        final BluetoothGattCallback callback = shadow.getGattCallback();
        final Map<UUID, BluetoothGattCharacteristic> offered = new HashMap<>();
        for (BluetoothGattService service : services(offered)) {
            shadow.addDiscoverableService(service);
        }
        shadow.setGattCallback(new Link(callback));
        thread.schedule(() -> guarded(() -> {
            synchronized (this) {
                gatt = connection;
                app = callback;
                chars = offered;
            }
            shadow.notifyConnection(address);
        }), ANSWER_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Forwards the gatt's callbacks to the app's callback. It refreshes read values from the
     * sensor's state and, once a write has been reported to the app, schedules its answer.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (Pm25vSensor.this) {
                    if (gatt == g) {
                        gatt = null;
                    }
                }
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        /**
         * Also reached from the API 33 overload, whose default implementation calls this one.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            characteristic.setValue(read(characteristic.getUuid()));
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The value is taken before the app's callback, which may write the next request.
            final UUID uuid = characteristic.getUuid();
            final byte[] request = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            thread.schedule(() -> guarded(() -> deliver(g, uuid, answer(uuid, request))),
                    ANSWER_DELAY, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Schedules a notification on the current connection. Returns whether it will go out, that is
     * whether the app has enabled notifications of that characteristic.
     */
    private boolean send(final UUID uuid, final byte[] value) {
        final BluetoothGatt connection;
        synchronized (this) {
            connection = gatt;
            if (connection == null || !enabled(chars.get(uuid))) {
                return false;
            }
        }
        thread.execute(() -> guarded(() -> deliver(connection, uuid, value)));
        return true;
    }

    /**
     * Delivers a notification to the app's callback the way the platform does: the value is set on
     * the characteristic, then onCharacteristicChanged is called. It is dropped when the
     * connection has gone or the app has not enabled it.
     */
    private void deliver(BluetoothGatt connection, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic;
        BluetoothGattCallback callback;
        synchronized (this) {
            if (value == null || connection != gatt) {
                return;
            }
            characteristic = chars.get(uuid);
            callback = app;
        }
        if (enabled(characteristic)) {
            characteristic.setValue(value);
            callback.onCharacteristicChanged(connection, characteristic, value);
        }
    }

    private static boolean enabled(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor descriptor = characteristic != null ? characteristic.getDescriptor(CCCD) : null;
        return descriptor != null && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    // Protocol

    private synchronized byte[] read(UUID uuid) {
        if (uuid.equals(BATTERY)) {
            return new byte[]{(byte) battery};
        }
        return uuid.equals(FIRMWARE) ? firmware.getBytes() : new byte[0];
    }

    /**
     * The notification that answers a write, on the written characteristic, or null for none.
     */
    private synchronized byte[] answer(UUID uuid, byte[] in) {
        int command = in.length > 0 ? in[0] & 0xFF : -1;
        if (uuid.equals(VERSION)) {
            return new byte[]{(byte) major, (byte) minor};
        } else if (uuid.equals(POWER)) {
            return new byte[]{(byte) power};
        } else if (uuid.equals(STATUS)) {
            // 0xFF asks, 0 stops, 1 starts and 2 clears the memory and starts. A start carries the
            // interval little-endian in bytes 1-2.
            if (command == 2) {
                erase();
            }
            if (command == 1 || command == 2) {
                interval = le(in, 1, 2);
            }
            if (command >= 0 && command <= 2) {
                status = command;
            }
            return new byte[]{(byte) 0xFF, (byte) status, (byte) interval, (byte) (interval >> 8)};
        } else if (uuid.equals(TIME)) {
            // 0x01 sets the clock from second, minute, hour, day, month and two-digit year in
            // bytes 1-6 and is answered with 0x00; 0xFF asks. Both answers carry the clock.
            if (command == 0x01 && in.length >= 7) {
                Calendar time = Calendar.getInstance();
                time.clear();
                time.set(2000 + (in[6] & 0xFF), (in[5] & 0xFF) - 1, in[4] & 0xFF, in[3] & 0xFF, in[2] & 0xFF, in[1] & 0xFF);
                clockOffset = time.getTimeInMillis() - System.currentTimeMillis();
            } else if (command != 0xFF) {
                return null;
            }
            Calendar now = clock();
            return new byte[]{(byte) (command == 0x01 ? 0x00 : 0xFF), (byte) now.get(Calendar.SECOND),
                    (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.DATE),
                    (byte) (now.get(Calendar.MONTH) + 1), (byte) (now.get(Calendar.YEAR) % 100)};
        } else if (uuid.equals(BUZZER)) {
            // Three bytes little-endian; ff ff ff asks. Answered with 0xFF and the setting's low
            // two bytes.
            if (in.length >= 3 && le(in, 0, 3) != 0xFFFFFF) {
                buzzer = le(in, 0, 3);
            }
            return new byte[]{(byte) 0xFF, (byte) buzzer, (byte) (buzzer >> 8)};
        } else if (uuid.equals(LED)) {
            // 01 and the setting sets it, ff 00 asks.
            if (command == 0x01 && in.length >= 2) {
                led = in[1] & 0xFF;
            }
            return new byte[]{(byte) 0xFF, (byte) led};
        } else if (uuid.equals(ONE_SHOT)) {
            // 0x10 measures now and answers the kept one-shot record. Anything else, such as the
            // 0xf0 sent at setup, is acknowledged with its command byte and no data.
            if (command == 0x10) {
                return store(record(TYPE_ONE_SHOT, clock()));
            }
            return new byte[]{(byte) command};
        } else if (uuid.equals(FRAM_ADDRESS)) {
            // 0x0F asks for the start address, 0x0E for the end; answered tag + address LE32.
            if (command != 0x0F && command != 0x0E) {
                return null;
            }
            byte[] out = new byte[5];
            out[0] = (byte) command;
            put(out, 1, command == 0x0F ? start : end, 4);
            return out;
        } else if (uuid.equals(GET)) {
            // The address, little-endian in bytes 0-3. Address 4 is the header: start address in
            // bytes 8-11, end address in 12-15, power count in 17, VOC warm-up count in 18-19.
            // Any other address answers the 20 bytes of memory there (0xFF where there is none).
            int at = in.length >= 4 ? le(in, 0, 4) : -1;
            byte[] out = new byte[RECORD_SIZE];
            if (at == HEADER_ADDRESS) {
                put(out, 8, start, 4);
                put(out, 12, end, 4);
                out[17] = (byte) powerCount;
                put(out, 18, vocCount, 2);
            } else {
                for (int i = 0; i < RECORD_SIZE; i++) {
                    out[i] = at >= 0 && at + i < FRAM_MAX ? memory[at + i] : (byte) 0xFF;
                }
            }
            return out;
        } else if (uuid.equals(CLEAR)) {
            // Empties the memory and answers the end address, now FRAM_MIN.
            erase();
            byte[] out = new byte[4];
            put(out, 0, end, 4);
            return out;
        }
        return null;
    }

    /**
     * One record of the current readings in LogObject's layout with bit 0x10 set: time in bytes
     * 0-3 (minute << 5 | hour << 11, then day | month << 5 | year << 9), PM2.5, PM10 and UV in
     * 4-6, temperature + 400 and humidity in 8-10, pressure in 12-13, light in 14-15, VOC in
     * 16-18 and the type in 19.
     */
    private byte[] record(int type, Calendar time) {
        byte[] out = new byte[RECORD_SIZE];
        put(out, 0, time.get(Calendar.HOUR_OF_DAY) * 2048 + time.get(Calendar.MINUTE) * 32, 2);
        put(out, 2, time.get(Calendar.YEAR) % 100 * 512 + (time.get(Calendar.MONTH) + 1) * 32 + time.get(Calendar.DATE), 2);
        put(out, 4, field(pm25, 10) | field(pm10, 10) << 10 | field(uv, 4) << 20, 3);
        put(out, 8, field(temperature == NONE ? NONE : temperature + 400, 11) | field(humidity, 10) << 11, 3);
        put(out, 12, field(pressure, 14), 2);
        put(out, 14, field(light, 16), 2);
        put(out, 16, field(voc, 11), 3);
        out[19] = (byte) type;
        return out;
    }

    /**
     * A value in a field of the given width: all ones for NONE, otherwise clamped below that.
     */
    private static int field(int value, int bits) {
        int missing = (1 << bits) - 1;
        return value == NONE ? missing : Math.max(0, Math.min(value, missing - 1));
    }

    /**
     * Writes the record at the end of the ring; when full, the oldest record gives way.
     */
    private byte[] store(byte[] record) {
        System.arraycopy(record, 0, memory, end, RECORD_SIZE);
        end = next(end);
        if (end == start) {
            start = next(start);
        }
        return record;
    }

    private static int next(int at) {
        return at + 2 * RECORD_SIZE > FRAM_MAX ? FRAM_MIN : at + RECORD_SIZE;
    }

    private void erase() {
        Arrays.fill(memory, (byte) 0xFF);
        start = end = FRAM_MIN;
    }

    private Calendar clock() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return now;
    }

    // Services

    private static List<BluetoothGattService> services(Map<UUID, BluetoothGattCharacteristic> chars) {
        final int read = BluetoothGattCharacteristic.PROPERTY_READ;
        final int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        final int command = BluetoothGattCharacteristic.PROPERTY_WRITE | notify;
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(service(DEVICE_SERVICE, chars, read, FIRMWARE));
        services.add(service(BATTERY_SERVICE, chars, read | notify, BATTERY));
        services.add(service(TEST_SERVICE, chars, command, VERSION));
        BluetoothGattService vendor = service(VENDOR_SERVICE, chars, notify, BUTTON, AUTO_MEASURE);
        for (UUID uuid : new UUID[]{TIME, STATUS, BUZZER, ONE_SHOT, LED, POWER, FRAM_ADDRESS, GET, CLEAR}) {
            add(vendor, chars, command, uuid);
        }
        services.add(vendor);
        return services;
    }

    private static BluetoothGattService service(UUID uuid, Map<UUID, BluetoothGattCharacteristic> chars, int properties, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristic : characteristics) {
            add(service, chars, properties, characteristic);
        }
        return service;
    }

    /**
     * Readable characteristics get an (empty) value, without which the shadow answers no read;
     * the read then fills in the current one. Notifying ones get the 0x2902 descriptor.
     */
    private static void add(BluetoothGattService service, Map<UUID, BluetoothGattCharacteristic> chars, int properties, UUID uuid) {
        int permissions = ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0 ? BluetoothGattCharacteristic.PERMISSION_READ : 0)
                | ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ? BluetoothGattCharacteristic.PERMISSION_WRITE : 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            characteristic.setValue(new byte[0]);
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        chars.put(uuid, characteristic);
    }

    // Helpers

    private static List<BluetoothAdapter.LeScanCallback> scanCallbacks(BluetoothAdapter adapter) {
        // The app may start or stop its scan meanwhile; a round that collides is skipped.
        try {
            return new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Runs a task of the sensor's thread, printing what it throws; a scheduled task would
     * otherwise end silently.
     */
    private static void guarded(Runnable task) {
        try {
            task.run();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static int le(byte[] data, int index, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = value * 256 + (data[index + i] & 0xFF);
        }
        return value;
    }

    private static void put(byte[] data, int index, int value, int length) {
        for (int i = 0; i < length; i++) {
            data[index + i] = (byte) (value >> (8 * i));
        }
    }

    private static UUID sig(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    private static UUID vendor(int id) {
        return UUID.fromString(String.format("%08x-1212-efde-1523-785feabcd123", id));
    }
}
