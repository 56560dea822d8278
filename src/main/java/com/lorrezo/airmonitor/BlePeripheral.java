/*
 * Manages one Bluetooth LE air-quality sensor identified by its address. It holds the GATT
 * connection, decodes the sensor's notifications into public fields, stores the sensor's 20-byte
 * log records in an app file, and builds graph and CSV data from those records. A 500 ms timer
 * runs CheckDevice, which sends at most one GATT request per tick in a fixed priority order:
 * enable notifications, fetch versions and settings with a few tries each, then page through the
 * device's FRAM log, or drive a firmware update when mFirmData is set. The BluetoothGattCallback
 * handles the replies: it updates fields, clears the mWriteTime and mChangeTime stamps that gate
 * the next request, and broadcasts ACTION_* intents carrying the address. Settings live in
 * SharedPreferences named after the address, and a one-minute timer re-reads the log header while
 * the sensor warms up.
 */
package com.lorrezo.airmonitor;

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
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Fields reported by the device use sentinel values. INVALID_VALUE means not yet known. Values
 * just below it count request attempts made by CheckDevice. SET_FLAG and the three values below it
 * mean a stored setting is being written to the device. A reply overwrites the field with a
 * non-negative value, which ends the attempts.
 */
class BlePeripheral {

    // 定数 (BLE)
    private static final String VENDOR_SERVICE_UUID = "00001523-1212-efde-1523-785feabcd123";
    private static final String DEVICE_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String BATTERY_SERVICE_UUID = "0000180f-0000-1000-8000-00805f9b34fb";
    private static final String FIRMWARE_UPDATE_SERVICE_UUID = "00001530-1212-efde-1523-785feabcd123";
    private static final String TEST_SERVICE_UUID = "ea2e1523-e82e-4cce-1523-3b2091862e08";

    /**
     * Client configuration descriptor of a characteristic. Writing the enable-notification value
     * to it turns notifications on, and isNotificationEnabled reads it back to decide whether
     * CheckDevice still has to enable that characteristic.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String BATTERY_CHARACTERISTIC_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
    private static final String BLE_FIRMWARE_CHARACTERISTIC_UUID = "00002a26-0000-1000-8000-00805f9b34fb";

    /**
     * Firmware-update characteristics. The control point takes one-byte opcodes and notifies
     * replies that move mDFUStage forward. The packet characteristic takes the image size and then
     * the image itself in DATA_SIZE chunks.
     */
    private static final String DFU_START_CHARACTERISTIC_UUID = "00001535-1212-efde-1523-785feabcd123";
    private static final String CONTROL_POINT_CHARACTERISTIC_UUID = "00001531-1212-efde-1523-785feabcd123";
    private static final String DFU_PACKET_CHARACTERISTIC_UUID = "00001532-1212-efde-1523-785feabcd123";

    /**
     * Vendor characteristics. Each one takes a command written by a command* method and answers by
     * notification, which onCharacteristicChanged parses by matching the UUID string.
     */
    private static final String BUTTON_CHARACTERISTIC_UUID = "000000a1-1212-efde-1523-785feabcd123";
    private static final String AUTO_MEASURE_CHARACTERISTIC_UUID = "000000a2-1212-efde-1523-785feabcd123";
    private static final String ONE_SHOT_CHARACTERISTIC_UUID = "000000a8-1212-efde-1523-785feabcd123";
    private static final String POWER_CHARACTERISTIC_UUID = "000000aa-1212-efde-1523-785feabcd123";
    private static final String BUZZER_CHARACTERISTIC_UUID = "000000a7-1212-efde-1523-785feabcd123";
    private static final String STATUS_CHARACTERISTIC_UUID = "000000a5-1212-efde-1523-785feabcd123";
    private static final String VERSION_CHARACTERISTIC_UUID = "ea2e1524-e82e-4cce-1523-3b2091862e08";
    private static final String LED_CHARACTERISTIC_UUID = "000000a9-1212-efde-1523-785feabcd123";
    private static final String TIME_CHARACTERISTIC_UUID = "000000a3-1212-efde-1523-785feabcd123";
    private static final String QR_CODE_CHARACTERISTIC_UUID = "000000a4-1212-efde-1523-785feabcd123";

    /**
     * Log access. The address characteristic reports the start and end addresses of the log. GET
     * returns a 20-byte record or the header for a given address. CLEAR erases the log on the
     * device.
     */
    private static final String FRAM_ADDRESS_CHARACTERISTIC_UUID = "000000b1-1212-efde-1523-785feabcd123";
    private static final String GET_CHARACTERISTIC_UUID = "000000b2-1212-efde-1523-785feabcd123";
    private static final String CLEAR_CHARACTERISTIC_UUID = "000000b3-1212-efde-1523-785feabcd123";

    /**
     * Length of one log record and of a measurement notification; onCharacteristicChanged reads
     * the record type from byte DATA_SIZE - 1. It is also the largest chunk writeImageData sends
     * per packet write.
     */
    private static final int DATA_SIZE = 20;
    private static final int FRAM_DATA_SIZE = 20;
    /**
     * Negative sentinel for unknown readings and settings. It lies far below any decoded value, so
     * range checks such as "< 0" or "== INVALID_VALUE" separate it from real data.
     */
    public static final int INVALID_VALUE = -1000;
    /**
     * Marks a setting that CheckDevice must push to the device from preferences. While mLED or
     * mBuzzer is at or below this value, log paging in onCharacteristicChanged and
     * onCharacteristicWrite pauses.
     */
    public static final int SET_FLAG = -2000;
    /**
     * A log address is requested this many times without an answer before CheckDevice skips to the
     * next record.
     */
    public static final int RETRY_COUNT = 3;

    /**
     * Readable log region. 32012 - 32 = 31980 bytes, which is exactly 1599 records of 20 bytes.
     */
    public static final int FRAM_MIN = 32;   // FRAM開始アドレス
    public static final int FRAM_MAX = 32012;     // FRAM終了アドレス（除く）

    public static final int MILLIS_OF_MINUTE = 60 * 1000;     // 1分のミリ秒
    private static final int SECOND_PER_MINUTE = 60;     // 1分の秒
    public static final int MINUTE_PER_HOUR = 60;     // 1時間の分
    private static final int HOUR_PER_DAY = 24;     // 1日の時間
    private static final int MONTH_PER_YEAR = 12;     //　1年の月
    private static final int MAX_DAY_PER_MONTH = 31;  // 1月の最大日
    public static final int MINUTE_PER_DAY = MINUTE_PER_HOUR * HOUR_PER_DAY;
    /**
     * Two-digit years must be greater than 15 and, after adding YEAR_2K, no later than the current
     * year. Otherwise a record or clock reading is treated as invalid; for example, a record year
     * of 15 or lower is rejected.
     */
    private static final int MIN_YEAR = 15;
    private static final int YEAR_2K = 2000;


    /**
     * The device reports elapsed minutes for both counters in the log header. VOCStatus,
     * getWaitInitial and getWaitPower compare them with these limits; 2880 minutes is 48 hours.
     */
    private static final int MAX_INITIAL_COUNT = 2880;  // VOCセンサー初期化時間（分）
    private static final int MAX_POWER_COUNT = 20;      // 電源安定化時間（分）

    /**
     * Alert levels per quantity. checkAlert fires for level L when the reading is at least the
     * array entry at index L - 1.
     */
    private static final int PM25_LEVEL1 = 25;
    private static final int PM25_LEVEL2 = 40;
    private static final int PM25_LEVEL3 = 65;
    private static final int PM25_LEVEL4 = 150;
    private static final int PM25_LEVEL5 = 250;

    private static final int PM10_LEVEL1 = 55;
    private static final int PM10_LEVEL2 = 155;
    private static final int PM10_LEVEL3 = 255;
    private static final int PM10_LEVEL4 = 355;
    private static final int PM10_LEVEL5 = 425;

    private static final int VOC_LEVEL1 = 200;
    private static final int VOC_LEVEL2 = 400;
    private static final int VOC_LEVEL3 = 600;
    private static final int VOC_LEVEL4 = 800;

    private static final int UV_LEVEL1 = 3;
    private static final int UV_LEVEL2 = 6;
    private static final int UV_LEVEL3 = 8;
    private static final int UV_LEVEL4 = 11;

    private static final int TEMP_LEVEL1 = 10;
    private static final int TEMP_LEVEL2 = 16;
    private static final int TEMP_LEVEL3 = 26;
    private static final int TEMP_LEVEL4 = 31;
    private static final int TEMP_LEVEL5 = 36;

    private static final int HUMIDITY_LEVEL1 = 26;
    private static final int HUMIDITY_LEVEL2 = 41;
    private static final int HUMIDITY_LEVEL3 = 51;
    private static final int HUMIDITY_LEVEL4 = 61;
    private static final int HUMIDITY_LEVEL5 = 86;

    /**
     * Index 0 holds the lower bound for level 1, so level 1 alerts on any reading at or above it.
     * For pm25, level 3 needs at least 40 µg/m³ and level 6 needs at least 250. Temperature starts
     * at INVALID_VALUE instead of 0 because readings can be negative.
     */
    public static final int pm25_threshold[] = {0, PM25_LEVEL1, PM25_LEVEL2, PM25_LEVEL3, PM25_LEVEL4, PM25_LEVEL5};
    public static final int pm10_threshold[] = {0, PM10_LEVEL1, PM10_LEVEL2, PM10_LEVEL3, PM10_LEVEL4, PM10_LEVEL5};
    public static final int voc_threshold[] = {0, VOC_LEVEL1, VOC_LEVEL2, VOC_LEVEL3, VOC_LEVEL4};
    private static final int uv_threshold[] = {0, UV_LEVEL1, UV_LEVEL2, UV_LEVEL3, UV_LEVEL4};
    private static final int temp_threshold[] = {INVALID_VALUE, TEMP_LEVEL1, TEMP_LEVEL2, TEMP_LEVEL3, TEMP_LEVEL4, TEMP_LEVEL5};
    private static final int humidity_threshold[] = {0, HUMIDITY_LEVEL1, HUMIDITY_LEVEL2, HUMIDITY_LEVEL3, HUMIDITY_LEVEL4, HUMIDITY_LEVEL5};
    public final int PMMin = 0;
    public final int PMMax = 500;
    public final int TempMin = 0;
    public final int TempMax = 50;
    public final int HumidityMin = 0;
    public final int HumidityMax = 100;
    public final int LightMin = 0;
    public final int LightMax = 10000;
    public final int PressureMin = 900;
    public final int PressureMax = 1100;
    public final int VOCMin = 0;
    public final int VOCMax = 1000;
    public final int UVMin = 0;
    public final int UVMax = 11;

    /**
     * Keys inside this device's own preference file, created in the constructor with the address
     * as the file name, so each device keeps separate values under the same keys.
     */
    private static final String KEY_NAME = "KEY_NAME";
    private static final String KEY_REGISTERED = "KEY_REGISTERED";
    private static final String KEY_BUZZER_ENABLED = "KEY_BUZZER_ENABLED";
    private static final String KEY_BUZZER_TYPE = "KEY_BUZZER_TYPE";
    private static final String KEY_BUZZER_SPAN = "KEY_BUZZER_SPAN";
    private static final String KEY_BUZZER_LEVEL = "KEY_BUZZER_LEVEL";
    private static final String KEY_ALERT_ENABLED = "KEY_ALERT_ENABLED";
    private static final String KEY_ALERT_TYPE = "KEY_ALERT_TYPE";
    private static final String KEY_ALERT_LEVEL = "KEY_ALERT_LEVEL";
    private static final String KEY_ALERT_TYPE2 = "KEY_ALERT_TYPE2";
    private static final String KEY_ALERT_LEVEL2 = "KEY_ALERT_LEVEL2";
    private static final String KEY_LED_MODE = "KEY_LED_MODE";
    private static final String KEY_POWER_ENABLED = "KEY_POWER_ENABLED";
    private static final String KEY_GRAPH_SPAN = "KEY_GRAPH_SPAN";
    private static final String KEY_GRAPH_TYPE = "KEY_GRAPH_TYPE";
    private static final String KEY_GRAPH_DATE = "KEY_GRAPH_DATE";

    /**
     * Intent extra that holds mAddress in every broadcast sent by updateState and in END_PAIRING,
     * so receivers can tell which device changed.
     */
    public static final String ADDRESS = "ADDRESS";

    /**
     * Broadcast actions sent through updateState. LIST follows status, battery and measurement
     * changes; GRAPH follows log-address and record traffic; SETTING follows LED, version and
     * firmware reads; INFO follows a new log header.
     */
    public static final String ACTION_LIST = "com.lorrezo.airmonitor.ACTION_LIST";
    public static final String ACTION_GRAPH = "com.lorrezo.airmonitor.ACTION_GRAPH";
    public static final String ACTION_SETTING = "com.lorrezo.airmonitor.ACTION_SETTING";
    public static final String ACTION_INFO = "com.lorrezo.airmonitor.ACTION_INFO";

    /**
     * Broadcast once, on the first non-zero button notification from an unregistered device, after
     * KEY_REGISTERED has been set to true.
     */
    public static final String END_PAIRING = "com.lorrezo.airmonitor.END_PAIRING";

    // コールバック
    public interface Callbacks {
        /**
         * The implementation is taken from the Context passed to the constructor. Every use here
         * calls mCallbacks without a null test, so that Context has to implement this interface.
         */
        BluetoothManager getBluetoothManager();

        BluetoothAdapter getBluetoothAdapter();

        /**
         * type is a string resource id naming the quantity that crossed its threshold, for example
         * R.string.pm25 or R.string.humidity.
         */
        void onAlert(String address, int type);

        void debugMessage(String message);
    }

    // コールバック変数
    private Callbacks mCallbacks = null;

    // BLE変数
    public final String mAddress;    // ID
    /**
     * Replaced by the gatt argument of every callback and set by connect(). closeGatt sets it to
     * null, which lets connect() open a new connection.
     */
    private BluetoothGatt mGatt = null;    // BluetoothGattオブジェクト
    /**
     * Set when a request expecting a read result or notification is sent, and cleared to 0 when
     * any notification or read result arrives. CheckDevice waits until it is 0 or more than 5 s
     * old.
     */
    private long mChangeTime = 0;       // 最終通信時刻
    /**
     * Set when a write or read is issued and cleared by onCharacteristicWrite and
     * onCharacteristicRead. It gates both routine polling and firmware-update steps by 5 s.
     */
    private long mWriteTime = 0;        // 最終ライト時刻
    /**
     * Time of the last connect() call; set to 0 once the connection is up. getConnection reports
     * "connecting" for 5 s after it, and CheckDevice reconnects a firmware update only 3 s after
     * it.
     */
    private long mConnectTime = 0;      // 最終接続時刻
    /**
     * isMeasuring treats the 30 s after this time as a measurement in progress, which pauses
     * routine polling. updateParam sets it back to 0 when real-time data arrives.
     */
    public long mMeasureTime = 0;     // 測定時刻

    /**
     * Device-reported values. Each starts at INVALID_VALUE, is decremented by CheckDevice on each
     * request attempt, and is overwritten by the matching notification or read result.
     */
    public int mInterval = INVALID_VALUE;   // 測定間隔
    public int mStatus = INVALID_VALUE;     // ステータス
    private int mOneShot = INVALID_VALUE;    // リアルタイム測定
    public int mBuzzer = INVALID_VALUE;     // ブザー
    public int mPower = INVALID_VALUE;      // 電源
    public int mBattery = INVALID_VALUE;    // バッテリー
    public int mLED = INVALID_VALUE;        // LED
    /**
     * Log addresses reported by the device, in bytes. When start < end the log is linear and read
     * up to end. Otherwise it has wrapped and is read up to FRAM_MAX.
     */
    public int mStartAddress = INVALID_VALUE;    // 最終測定開始アドレス
    public int mEndAddress = INVALID_VALUE;  // 最終測定終了アドレス
    /**
     * Negative until the header at address 4 has been read. The GET notification then sets it to
     * 0, and records are decoded from that point on.
     */
    public int mFRAMHeader = INVALID_VALUE;  // FRAMデータヘッダ
    private final Context mContext; // コンテキスト
    private final SharedPreferences mPref;  // SharedPreferences
    /**
     * Minutes elapsed in VOC warm-up and power stabilisation, taken from bytes 18-19 and 17 of the
     * log header. INVALID_VALUE until the header arrives.
     */
    private int mInitialCount = INVALID_VALUE;  // VOC初期化安定化時間(分）
    private int mPowerCount = INVALID_VALUE;    // 電源安定化時間（分）

    public int mRTC = INVALID_VALUE;    // RTCステータス
    public int mMajor = INVALID_VALUE;   // アプリバージョン
    public int mMinor = INVALID_VALUE;  // リビジョン

    /**
     * Set to 0 when the matching notification (status, time or one-shot) arrives.
     */
    public int mSetStatus = INVALID_VALUE;   // ステータス設定状態
    public int mSetTime = INVALID_VALUE;     // RTC設定ステータス
    public int mSetOneshot = INVALID_VALUE;     // リアルタイム測定設定状態

    // updateParam更新値
    String Firmware = "";
    /**
     * Text timestamp of the values in the current-value fields, written by updateParam(LogObject).
     * Firmware holds the firmware revision string; while it is empty, CheckDevice's first routine
     * step is to read it.
     */
    String time = "";

    /**
     * Most recent measurement, in LogObject units, copied by updateParam. checkAlert tests these
     * fields, dividing temperature and humidity by 10.
     */
    int pm25 = INVALID_VALUE;
    int pm10 = INVALID_VALUE;
    int voc = INVALID_VALUE;
    int uv = INVALID_VALUE;
    int temperature = INVALID_VALUE;
    int humidity = INVALID_VALUE;
    int illuminance = INVALID_VALUE;
    int pressure = INVALID_VALUE;

    /**
     * mCalendarFirst and mCalendarLast bound the stored log records. mDisplayCalendar is minute 0
     * of the graph window that getDataArray fills.
     */
    public Calendar mCalendarFirst = null;  // グラフ最初の時刻
    public Calendar mCalendarLast = null;     // グラフ最後の時刻
    public Calendar mDisplayCalendar = null;    // グラフ表示中の最初の時刻

    /**
     * Number of requests already sent for mReadAddress. It is reset when a record arrives or when
     * CheckDevice skips the address after RETRY_COUNT attempts.
     */
    private int mFRAMRetry = 0;   // FRAM読み出しリトライ回数
    /**
     * Next log address to request. Each received record adds FRAM_DATA_SIZE to it. init and
     * clearData set it back to FRAM_MIN, so reading always starts from the bottom of the region.
     */
    public int mReadAddress = FRAM_MIN; // 読み出し開始アドレス、読み出し中
    /**
     * Offset into mFirmData of the next image byte to send during a firmware update; reset to 0 by
     * init and reset().
     */
    public int mWriteAddress = 0; // 書き込み位置、初期化中
    public int mDFUStage = 0;  // DFUステータス。0:未設定，1:ImageSize要求,2:ImageSize受信済み,3:ImageSize設定済み,
    // 4:Image要求,5:Image受信中,6:validate済み,7:activate済み 8:DFU完了 9:Firmware読み取り済み
    public byte[] mFirmData = null;  // DFU書き込みデータ
    /**
     * Whole contents of the log file, re-read after each append in saveData and by
     * setDataCalendar. existData and getCSVFile scan it in 20-byte steps.
     */
    public byte[] mFramData = null;  // ログファイルの内容（最後に読んだもの）
    public int mRssi = INVALID_VALUE;   // 最後のスキャン結果の電波強度(dBm)
    /**
     * While true, CheckDevice skips routine polling and neither GET handler chains the next log
     * read.
     */
    boolean TestFlag = false;   // Test時true

    // データ変数
    class LogObject {

        int dataYear = 0;    // 年
        int dataMonth = 0;   // 月
        int dataDay = 0;     // 日
        int dataHour = 0;    // 時
        int dataMinute = 0;  // 分

        int pm25 = INVALID_VALUE;       // PM2.5(μg/m^3)
        int pm10 = INVALID_VALUE;       // PM10(μg/m^3)
        int pressure = INVALID_VALUE;   // 気圧(hPa * 10）
        int temperature = INVALID_VALUE;    // 気温(℃ * 10）
        int humidity = INVALID_VALUE;       // 湿度(% * 10）
        int illuminance = INVALID_VALUE;    // 照度(Lux)
        int voc = INVALID_VALUE;        // VOC(ppb)
        int uv = INVALID_VALUE;         // UV(数値)
        /**
         * The whole byte 19. saveData and setDataCalendar keep 0x10 as a logged record and 0x11 as
         * a one-shot result. Bit 0x10 also selects the packed layout in the constructor.
         */
        int type = INVALID_VALUE;

        /**
         * Packs the date into one sortable key: year×2^32 + month×2^24 + day×2^16 + hour×2^8 +
         * minute. Later fields never exceed 255, so comparing keys compares dates; 13:45
         * contributes 13×256 + 45 = 3373. setDataCalendar unpacks it by dividing by the same
         * powers and masking with 0xff.
         */
        Long dataDate() {
            return dataYear * 4294967296L + dataMonth * 16777216L + dataDay * 65536L + dataHour * 256L + dataMinute;
        }

        /**
         * Decodes one 20-byte record starting at index. If data is null or shorter than index +
         * 20, every field keeps its default: date 0 and values INVALID_VALUE. That date then fails
         * every later date check, so the record is ignored.
         */
        LogObject(byte[] data, int index) {
            if (data != null && index + FRAM_DATA_SIZE <= data.length) {
                type = data[index + 19] & 255;
                // Plain layout: bytes 0-4 are minute, hour, day, month and two-digit year. 16-bit
                // values are little-endian, so byte 6 = 0x01 and byte 5 = 0x2C give pm25 = 300.
                if ((data[index + 19] & 0x10) == 0) {
                    dataYear = data[index + 4] & 0xFF;// # # # （下2桁）
                    dataMonth = data[index + 3] & 0xFF;// # # （2桁）
                    dataDay = data[index + 2] & 0xFF; // # # （2桁）
                    dataHour = data[index + 1] & 0xFF;// # # （2桁）
                    dataMinute = data[index] & 0xFF;  // # # （2桁）
                    // Values are decoded only for a plausible date; otherwise every measurement
                    // stays INVALID_VALUE.
                    if (dataYear > 0 && dataMonth > 0 && dataMonth <= MONTH_PER_YEAR && dataDay > 0 && dataDay <= MAX_DAY_PER_MONTH && dataHour >= 0 && dataHour < HOUR_PER_DAY && dataMinute >= 0 && dataMinute < MINUTE_PER_HOUR) {
                        // Both bytes equal to 0xFF mark a missing reading, which is left at
                        // INVALID_VALUE.
                        if ((data[index + 6] & 0xFF) != 0xFF || (data[index + 5] & 0xFF) != 0xFF) {
                            pm25 = (data[index + 6] & 0xFF) * 16 * 16 + (data[index + 5] & 0xFF);// # # # # （4桁）
                        }
                        if ((data[index + 8] & 0xFF) != 0xFF || (data[index + 7] & 0xFF) != 0xFF) {
                            pm10 = (data[index + 8] & 0xFF) * 16 * 16 + (data[index + 7] & 0xFF); // # # # # （4桁）
                        }
                        if ((data[index + 10] & 0xFF) != 0xFF || (data[index + 9] & 0xFF) != 0xFF) {
                            // Stored here in whole hPa and multiplied by 10, so it matches the
                            // tenths unit used for pressure elsewhere.
                            pressure = ((data[index + 10] & 0xFF) * 16 * 16 + (data[index + 9] & 0xFF)) * 10; // # # # # （4桁）
                        }
                        // A humidity byte of 0xFF marks both temperature and humidity as missing.
                        // Both are whole units scaled by 10; a temperature byte of 25 gives 250.
                        if ((data[index + 12] & 0xFF) != 0xFF) {
                            temperature = (data[index + 11] & 0xFF) * 10;   // # # （2桁×10）
                            humidity = (data[index + 12] & 0xFF) * 10;    // # #（2桁×10）
                        }
                        if ((data[index + 14] & 0xFF) != 0xFF || (data[index + 13] & 0xFF) != 0xFF) {
                            illuminance = (data[index + 14] & 0xFF) * 16 * 16 + (data[index + 13] & 0xFF); // # # # # （4桁）
                        }
                    }
                } else {
                    // Packed layout. In bytes 0-1, bits 5-10 are the minute and bits 11-15 the
                    // hour. Example: 13:45 packs to 13×2048 + 45×32 = 28064; 28064/32 % 64 = 45
                    // and 28064/2048 = 13.
                    int dataTime1 = (data[index + 1] & 0xFF) * 256 + (data[index] & 0xFF);
                    int dataTime2 = (data[index + 3] & 0xFF) * 256 + (data[index + 2] & 0xFF);
                    dataMinute = dataTime1 / 32 % 64;
                    dataHour = dataTime1 / 2048 % 32;
                    // In bytes 2-3, bits 0-4 are the day, bits 5-8 the month and bits 9-15 the
                    // two-digit year.
                    dataDay = dataTime2 % 32;
                    dataMonth = dataTime2 / 32 % 16;
                    dataYear = dataTime2 / 512 % 128;
                    if (dataYear > 0 && dataMonth > 0 && dataMonth <= MONTH_PER_YEAR && dataDay > 0 && dataDay <= MAX_DAY_PER_MONTH && dataHour >= 0 && dataHour < HOUR_PER_DAY && dataMinute >= 0 && dataMinute < MINUTE_PER_HOUR) {
                        // Bytes 4-6 form a 24-bit little-endian word: pm25 in bits 0-9, pm10 in
                        // bits 10-19 and uv in bits 20-23. A field with all bits set means "no
                        // reading", for example 0x3ff for pm25.
                        int value = (data[index + 6] & 0xFF) * 65536 + (data[index + 5] & 0xFF) * 256 + (data[index + 4] & 0xFF);
                        if ((value & 0x3ff) != 0x3ff) {
                            pm25 = (value & 0x3ff);
                        }
                        if ((value / 1024 & 0x3ff) != 0x3ff) {
                            pm10 = (value & 0xfffff) / 1024;
                        }
                        if ((value / 1024 / 1024 & 0xf) != 0xf) {
                            uv = (value & 0xffffff) / 1024 / 1024;
                        }
                        // Bytes 8-10 hold temperature in bits 0-10, offset by 400, and humidity in
                        // bits 11-20. A raw temperature of 650 gives 250, shown as 25.0 after
                        // getDataArray divides by 10; a raw 0 gives -40.0.
                        value = (data[index + 10] & 0xFF) * 65536 + (data[index + 9] & 0xFF) * 256 + (data[index + 8] & 0xFF);
                        if ((value & 0x7ff) != 0x7ff) {
                            temperature = (value & 0x7ff) - 400;
                        }
                        if ((value / 2048 & 0x3ff) != 0x3ff) {
                            humidity = (value & 0x1fffff) / 2048;
                        }
                        // Bytes 12-13 hold pressure in bits 0-14-bit field (bits 0-13), already in
                        // tenths. Bytes 14-15 hold illuminance, where 0xffff means missing. Bytes
                        // 16-18 hold VOC in bits 0-10.
                        value = (data[index + 13] & 0xFF) * 256 + (data[index + 12] & 0xFF);
                        if ((value & 0x3fff) != 0x3fff) {
                            pressure = (value & 0x3fff);
                        }
                        value = (data[index + 15] & 0xFF) * 256 + (data[index + 14] & 0xFF);
                        if (value != 0xffff) {
                            illuminance = value;
                        }
                        value = (data[index + 18] & 0xFF) * 65536 + (data[index + 17] & 0xFF) * 256 + (data[index + 16] & 0xFF);
                        if ((value & 0x7ff) != 0x7ff) {
                            voc = (value & 0x7ff);
                        }
                    }
                }
            }
        }
    }

    /**
     * Running per-day sums and counts that setDayData builds from LogObject records. getDataArray
     * divides each total by its count to get the daily average and uses INVALID_VALUE when the
     * count is 0. Temperature, humidity and pressure are summed in real units, not tenths.
     */
    class LogObject2 {

        int dataYear = 0;    // 年
        int dataMonth = 0;   // 月
        int dataDay = 0;     // 日

        float pm25Total = 0;  // PM2.5合計値
        float pm10Total = 0;  // PM10合計値
        float pressureTotal = 0;   // 気圧合計値
        float temperatureTotal = 0; // 気温合計値
        float humidityTotal = 0;       // 湿度合計値
        float illuminanceTotal = 0;    // 照度合計値
        float vocTotal = 0;        // VOC合計値
        float uvTotal = 0;        // UV合計値

        int pm25Count = 0;
        int pm10Count = 0;
        int pressureCount = 0;
        int temperatureCount = 0;
        int humidityCount = 0;
        int illuminanceCount = 0;
        int vocCount = 0;
        int uvCount = 0;
    }

    /**
     * One-shot results, newest first. saveData inserts at index 0, and setDataCalendar sorts the
     * list by dataDate in descending order.
     */
    public final ArrayList<LogObject> mOneShotData = new ArrayList<>();
    /**
     * saveData and setDataCalendar set it to 0 after one-shot data changes. A new logged record or
     * current reading sets it to -1.
     */
    public int mOneShotNumber = 0;  // リアルタイム測定データ表示順

    /**
     * Rows built by getDataArray: minutes from mDisplayCalendar, then pm25, pm10, voc, uv,
     * temperature, humidity, illuminance and pressure, with INVALID_VALUE for missing entries.
     */
    public ArrayList<ArrayList<Float>> mGraphData = null;   // グラフデータ
    /**
     * mGraphDayDataAll holds one LogObject2 per calendar day. mGraphDataAll holds every logged
     * (type 0x10) record, sorted by time in setDataCalendar and appended in arrival order by
     * saveData.
     */
    private final ArrayList<LogObject2> mGraphDayDataAll = new ArrayList<>();   // 集計グラフデータ
    private final ArrayList<LogObject> mGraphDataAll = new ArrayList<>();   // グラフデータ

    // コンストラクタ
    public BlePeripheral(Context context, String address) {
        mContext = context;
        mAddress = address;

        if (context instanceof Callbacks) {
            mCallbacks = ((Callbacks) context);
        }
        // Preferences go to a private file named after the device address. With no Context, mPref
        // stays null, and every preference getter and setter would fail, so a Context is required
        // in practice.
        if (context != null && context.getApplicationContext() != null) {
            mPref = context.getApplicationContext().getSharedPreferences(address, Context.MODE_PRIVATE);
        } else {
            mPref = null;
        }

        // init gives every device field its "unknown" value before the timers start, so the first
        // CheckDevice ticks request everything.
        init();
        // Runs CheckDevice every 500 ms, starting 500 ms from now, on the Timer's own thread.
        Timer checkTimer = new Timer();
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                CheckDevice();
            }
        }, 500, 500);
        Timer vocTimer = new Timer();
        vocTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once a minute, and only for a connected, registered device with no firmware
                // update pending, this decides whether to re-read the log header while VOCStatus
                // reports warm-up.
                if (mGatt != null && mGatt.getServices() != null && mGatt.getServices().size() > 0) {
                    if (isRegistered() && mFirmData == null) {
                        if (VOCStatus() > 0) {
                            // The read-out is finished when a linear range (start below end) has
                            // reached mEndAddress, or a wrapped range has reached FRAM_MAX. Only
                            // then, and only while VOCStatus() reports warm-up or power settling,
                            // is the header marked unread. CheckDevice then requests it again,
                            // which refreshes the warm-up counters once a minute.
                            if ((mStartAddress >= mEndAddress || mReadAddress >= mEndAddress) &&
                                    (mStartAddress < mEndAddress || mReadAddress >= FRAM_MAX)) {
                                mFRAMHeader = INVALID_VALUE;
                            }

                        }
                    }
                }
            }
        }, MILLIS_OF_MINUTE, MILLIS_OF_MINUTE);
    }

    /**
     * Clears the state learned from the device so that CheckDevice asks for it again. Preferences,
     * the log file, Firmware, mDFUStage, mFirmData and the graph lists are left unchanged.
     * mReadAddress returns to FRAM_MIN, so a later session re-reads the log from the bottom, and
     * saveData skips duplicates.
     */
    public void init() {
        mChangeTime = mWriteTime = mConnectTime = mMeasureTime = 0;

        mInterval = mStatus = mBuzzer = mPower = mOneShot = mLED = mBattery = INVALID_VALUE;

        mMajor = mMinor = mRTC = mSetStatus = mSetTime = mSetOneshot = INVALID_VALUE;

        mWriteAddress = 0;
        mReadAddress = FRAM_MIN;
        mFRAMRetry = 0;

        mFRAMHeader = mStartAddress = mEndAddress = INVALID_VALUE;
    }

    // BluetoothGattCallback
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Takes the callback's gatt as the current one. On success and connect it starts service
        // discovery. On any failure status, or on a disconnect, closeGatt clears all device state.
        // The list screen is told in every case.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            mCallbacks.debugMessage("onConnectionStateChange:" + status + "," + newState);
            mGatt = gatt;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Clearing mConnectTime ends the 5 s "connecting" window in getConnection.
                    // Setting both stamps makes CheckDevice wait up to 5 s, or until discovery
                    // resets them, before sending anything.
                    mConnectTime = 0;
                    mWriteTime = mChangeTime = System.currentTimeMillis();
                    mGatt.discoverServices();   // サービス発見
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    closeGatt();
                }
            } else {
                closeGatt();
            }
            updateState(ACTION_LIST, mAddress);

        }

        // Clearing both stamps lets the next CheckDevice tick start polling right away, because a
        // stamp of 0 plus 5 s is always in the past.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            mCallbacks.debugMessage("onServicesDiscovered:" + status);
            mGatt = gatt;

            mChangeTime = mWriteTime = 0;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                updateState(ACTION_LIST, mAddress);
            }
        }

        // Second half of the deferred write in write(). Once notifications are on, the
        // characteristic value stored in writeCharacteristic is sent, so the reply notification
        // cannot be missed.
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            final String uuid = descriptor.getUuid().toString();
            mGatt = gatt;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.debugMessage("onDescriptorWrite:" + uuid);

                if (writeCharacteristic != null) {
                    mGatt.writeCharacteristic(writeCharacteristic);
                    writeCharacteristic = null;
                }
            } else {
                mCallbacks.debugMessage("onDescriptorWrite failed:" + status);
            }
        }

        // Clears mWriteTime on every acknowledgment, successful or not, which reopens
        // CheckDevice's 5 s gate. On success, the UUID selects follow-up actions for one-shot, log
        // reads and firmware transfer.
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            final String uuid = characteristic.getUuid().toString();
            mGatt = gatt;

            mWriteTime = 0;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.debugMessage("onCharacteristicWrite:" + uuid + "," + status);

                final byte[] data = characteristic.getValue();
                // 書き込まれたデバイスの値
                switch (uuid) {
                    case BUTTON_CHARACTERISTIC_UUID:
                        break;
                    case AUTO_MEASURE_CHARACTERISTIC_UUID:
                        break;
                    case ONE_SHOT_CHARACTERISTIC_UUID:
                        // Only mSetOneshot changes here; mOneShot is set to 0 when the one-shot
                        // notification arrives.
                        mSetOneshot = 0;
                        break;
                    case POWER_CHARACTERISTIC_UUID:
                        break;
                    case BUZZER_CHARACTERISTIC_UUID:
                        break;
                    case STATUS_CHARACTERISTIC_UUID:
                        break;
                    case CLEAR_CHARACTERISTIC_UUID:
                        break;
                    case VERSION_CHARACTERISTIC_UUID:
                        break;
                    case LED_CHARACTERISTIC_UUID:
                        break;
                    case TIME_CHARACTERISTIC_UUID:
                        break;
                    case QR_CODE_CHARACTERISTIC_UUID:
                        break;
                    case FRAM_ADDRESS_CHARACTERISTIC_UUID:
                        break;
                    case GET_CHARACTERISTIC_UUID:
                        // Log paging needs two events per record: this write acknowledgment and
                        // the GET notification. mChangeTime == 0 means the notification came
                        // first, so this handler sends the next request. Otherwise the
                        // notification handler does it once mWriteTime is 0. Either way, the
                        // second event requests the next address.
                        if (!TestFlag && mChangeTime == 0 && mFRAMHeader >= 0 && mEndAddress > FRAM_MIN &&
                                mStartAddress >= 0 && mLED > SET_FLAG && mBuzzer > SET_FLAG) {
                            if (mStartAddress < mEndAddress) {
                                if (mReadAddress < mEndAddress) {
                                    commandData(mReadAddress);
                                }
                            } else if (mReadAddress < FRAM_MAX) {
                                commandData(mReadAddress);
                            }
                        }
                        break;
                    case DFU_START_CHARACTERISTIC_UUID:
                        break;
                    // The acknowledgment echoes the written opcode. Opcode 0x01 (image size
                    // request) moves the update to stage 3, where CheckDevice sends the size.
                    // Opcode 0x03 (receive image) moves it to stage 5, where the image is
                    // streamed.
                    case CONTROL_POINT_CHARACTERISTIC_UUID: {
                        switch (data[0] & 0xFF) {
                            case 0x01: // ImageSize受信
                                mDFUStage = 3;
                                break;
                            case 0x03: // Image受信
                                mDFUStage = 5;
                                break;
                        }
                        break;
                    }
                    case DFU_PACKET_CHARACTERISTIC_UUID: {
                        // During streaming, each acknowledged packet triggers the next chunk after
                        // a 10 ms pause, until mWriteAddress reaches the image length. CheckDevice
                        // sends only the first chunk.
                        if (mDFUStage == 5 && mWriteAddress < mFirmData.length) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            writeImageData();
                        }
                        break;
                    }
                }

            } else {
                mCallbacks.debugMessage("onCharacteristicWrite failed:" + status);
            }
        }

        // Handles answers to read(): the battery percentage byte, or the firmware revision string.
        // A string read in stage 8 advances the update to stage 9. Clearing both stamps frees
        // CheckDevice for the next request.
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            final String uuid = characteristic.getUuid().toString();
            mGatt = gatt;

            mWriteTime = mChangeTime = 0;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                if (uuid.equals(BATTERY_CHARACTERISTIC_UUID)) {   // バッテリー通知
                    mBattery = data[0] & 0xFF;
                    updateState(ACTION_LIST, mAddress);
                } else if (uuid.equals(BLE_FIRMWARE_CHARACTERISTIC_UUID)) {    // ファームウェア
                    Firmware = new String(data);
                    if (mDFUStage == 8) {
                        mDFUStage = 9;
                    }
                    updateState(ACTION_SETTING, mAddress);
                }
            } else {
                mCallbacks.debugMessage("onCharacteristicRead failed:" + uuid + "," + status);
            }
        }


        // Every notification clears mChangeTime, marking the pending request as answered. The UUID
        // selects the parser. Most branches broadcast ACTION_LIST or ACTION_SETTING so screens
        // refresh.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            final String uuid = characteristic.getUuid().toString();
            final byte[] data = characteristic.getValue();
            mGatt = gatt;

            mChangeTime = 0;
            switch (uuid) {
                case BATTERY_CHARACTERISTIC_UUID: {   // バッテリー通知
                    mBattery = data[0] & 0xFF;
                    updateState(ACTION_LIST, mAddress);

                    break;
                }
                case BUTTON_CHARACTERISTIC_UUID: {   // ボタン通知
                    // While unregistered, CheckDevice only enables this notification. The first
                    // non-zero button byte registers the device, which lets CheckDevice begin full
                    // polling on the next tick.
                    if (!isRegistered() && (data[0] & 0xFF) != 0) {
                        setRegistered(true);    // ペアリング終了
                        Intent intent = new Intent(END_PAIRING);
                        intent.putExtra(ADDRESS, mAddress);
                        mContext.sendBroadcast(intent);
                    }
                    break;
                }
                case AUTO_MEASURE_CHARACTERISTIC_UUID: { //測定データ更新
                    // Byte 19 is the record type. Types 0x00, 0x02, 0x10 and 0x12 are stored and
                    // may raise alerts through updateAndSave. Every other type only refreshes the
                    // current values. Notifications shorter than DATA_SIZE are ignored.
                    if (data.length >= DATA_SIZE) {
                        int action = data[DATA_SIZE - 1] & 0xFF;
                        switch (action) {

                            case 0x00:   // 測定データ保存
                            case 0x02:   // 測定データ保存（初期化）
                            case 0x10:   // 測定データ保存
                            case 0x12:   // 測定データ保存（初期化）
                                updateAndSave(data, 0);
                                break;
                            case 0x01:  // リアルタイム測定データ
                            case 0x11:  // リアルタイム測定データ（初期化）
                            default:
                                // 現在の測定値更新
                                if (updateParam(data, 0)) {
                                    mOneShotNumber = -1;
                                }
                                break;
                        }

                        updateState(ACTION_LIST, mAddress);
                    }
                    break;
                }
                case TIME_CHARACTERISTIC_UUID:   //日時
                {
                    // A reply starting with 0 (and longer than one byte) sets mSetTime and mRTC to
                    // 0, which stops CheckDevice's clock-setting attempts. A reply starting with
                    // 0xFF carries the device clock; mRTC becomes 0xFF only if every field passes
                    // the range checks.
                    if (data.length > 1 && (data[0] & 0xff) == 0) {  // 日時要求
                        mSetTime = 0;
                        mRTC = data[0] & 0xff;  // RTCステータス
                    } else if (data.length >= 7 && (data[0] & 0xff) == 0xFF) {  // 日時送信
                        int second = data[1] & 0xFF;
                        int minute = data[2] & 0xFF;
                        int hour = data[3] & 0xFF;
                        int day = data[4] & 0xFF;
                        int month = data[5] & 0xFF;
                        int year = data[6] & 0xFF;
                        if (year > MIN_YEAR && month > 0 && month <= MONTH_PER_YEAR && day > 0 && day <= MAX_DAY_PER_MONTH && hour >= 0 && hour < HOUR_PER_DAY && minute >= 0 && minute < MINUTE_PER_HOUR && second >= 0 && second < SECOND_PER_MINUTE) {
                            mRTC = data[0] & 0xFF;
                        }
                    }

                    break;
                }
                case STATUS_CHARACTERISTIC_UUID: {    //ステータス通知
                    mSetStatus = 0;
                    // Reply layout: 0xFF, status, then the interval as a little-endian 16-bit
                    // value. Bytes FF 01 2C 01 give status 1 and interval 300. mSetStatus is
                    // cleared even when the layout does not match.
                    if (data.length > 3 && (data[0] & 0xFF) == 0xFF) {
                        mStatus = data[1] & 0xFF;
                        mInterval = (data[3] & 0xFF) * 256 + (data[2] & 0xFF);
                    }
                    updateState(ACTION_LIST, mAddress);
                    break;
                }
                case BUZZER_CHARACTERISTIC_UUID: {    //ブザー設定更新
                    if (data.length >= 3) {
                        if ((data[0] & 0xFF) == 0xFF) {
                            // Bytes 1-2 form mBuzzer, little-endian. Byte 1 holds the level in its
                            // low four bits and is non-zero when the buzzer is on. Byte 2 holds
                            // the span in bits 0-4 and the type in bits 5-7. An off buzzer's
                            // level 0 is not kept, so turning it on again sends the last level.
                            mBuzzer = (data[2] & 0xFF) * 256 + (data[1] & 0xFF);
                            setBuzzerEnabled((data[1] & 0xFF) != 0);  // 音ON/OFF
                            if ((data[1] & 0xFF) != 0)
                                setBuzzerLevel(data[1] & 0x0F);  // 音量
                            setBuzzerSpan(data[2] & 0x1F);  // ブザー間隔
                            setBuzzerType((data[2] & 0xFF) / 32 & 0xf); // アラーム
                        } else if ((data[0] & 0xFF) == 0x00) {
                            // A reply starting with 0x00 makes mBuzzer mirror the stored
                            // preferences instead of device bytes: level in bits 0-3 (0 when
                            // disabled), span in bits 8-12 and type from bit 13. Level 2, span 10
                            // and type 1 give 2 + 2560 + 8192 = 10754.
                            if (BuzzerEnabled()) {
                                mBuzzer = getBuzzerLevel() & 0x0f;
                            } else {
                                mBuzzer = 0;
                            }
                            mBuzzer |= (getBuzzerSpan() & 0x1f) * 256;
                            mBuzzer |= (getBuzzerType() & 0x07) * 8192;
                        }
                    }
                    updateState(ACTION_LIST, mAddress);

                    break;
                }
                case LED_CHARACTERISTIC_UUID:    //LED設定更新
                {
                    // A reply of 0xFF, setting stores the LED mode from the low nibble and the
                    // power-LED flag from bit 7; 0x83 is mode 3 with the power LED on. A reply
                    // starting with 0x00 rebuilds mLED from preferences in the same bit layout.
                    if (data.length > 1) {
                        if ((data[0] & 0xFF) == 0xFF) {
                            mLED = data[1] & 0xFF;
                            setLEDMode(mLED % 16);
                            setPowerLEDEnabled((mLED & 0x80) != 0);
                        } else if ((data[0] & 0xFF) == 0x00) {
                            mLED = getLEDMode();
                            mLED |= (PowerLEDEnabled() ? 0x80 : 0);
                        }
                    }
                    updateState(ACTION_SETTING, mAddress);
                    break;
                }
                case ONE_SHOT_CHARACTERISTIC_UUID:   // 測定要求
                {
                    // Any one-shot notification marks the one-shot as answered, which stops
                    // CheckDevice's attempts. Only type 0x11 records are stored. Other types just
                    // update the current values.
                    mSetOneshot = 0;
                    mOneShot = 0;
                    if (data.length >= DATA_SIZE) {
                        int action = data[DATA_SIZE - 1] & 0xFF;
                        switch (action) {

                            case 0x11:  // リアルタイム測定データ（初期化）
                                updateAndSave(data, 0);
                                break;
                            case 0x01:
                            default:
                                // 現在の測定値更新
                                if (updateParam(data, 0)) {
                                    mOneShotNumber = -1;
                                }
                                break;
                        }

                    }

                    updateState(ACTION_LIST, mAddress);
                    break;
                }
                case POWER_CHARACTERISTIC_UUID:   // 電源状態
                    // Answer to commandPower(1); byte 0 is kept as the power state.
                    mPower = data[0] & 0xFF;
                    updateState(ACTION_LIST, mAddress);
                    break;
                case FRAM_ADDRESS_CHARACTERISTIC_UUID:   // 記録開始/終了アドレス通知
                    // Replies of five or more bytes echo the request opcode (0x0E end, 0x0F start)
                    // followed by a little-endian 32-bit address. For example, 0E 34 12 00 00 sets
                    // mEndAddress to 4660. Four-byte replies carry only the address; they fill
                    // mStartAddress first, then mEndAddress.
                    if (data.length > 3) {
                        if (data.length > 4) {    // データ送受終了
                            if ((data[0] & 0xFF) == 0x0E) {    //記録終了アドレスからのデータ
                                mEndAddress = (data[4] & 0xFF) * 256 * 256 * 256 + (data[3] & 0xFF) * 256 * 256 + (data[2] & 0xFF) * 256 + (data[1] & 0xFF); // 記録終了アドレス
                            } else if ((data[0] & 0xFF) == 0x0F) {    //記録開始アドレスからのデータ
                                mStartAddress = (data[4] & 0xFF) * 256 * 256 * 256 + (data[3] & 0xFF) * 256 * 256 + (data[2] & 0xFF) * 256 + (data[1] & 0xFF);// 記録開始アドレス
                            }
                        } else if (mStartAddress < 0) {
                            mStartAddress = (data[3] & 0xFF) * 256 * 256 * 256 + (data[2] & 0xFF) * 256 * 256 + (data[1] & 0xFF) * 256 + (data[0] & 0xFF);// 記録開始アドレス
                        } else if (mEndAddress < 0) {
                            mEndAddress = (data[3] & 0xFF) * 256 * 256 * 256 + (data[2] & 0xFF) * 256 * 256 + (data[1] & 0xFF) * 256 + (data[0] & 0xFF);// 記録終了アドレス
                        }

                        updateState(ACTION_GRAPH, mAddress);
                        updateState(ACTION_LIST, mAddress);
                    }
                    break;

                case GET_CHARACTERISTIC_UUID:   // 測定データ要求
                    // Once the header is known and no LED or buzzer setting is being pushed, each
                    // notification is the record at mReadAddress. The address advances by 20, the
                    // attempt count resets, the next request goes out if it is still in range, and
                    // the record is saved.
                    if (mFRAMHeader >= 0 && mLED > SET_FLAG && mBuzzer > SET_FLAG) {
                        mReadAddress += FRAM_DATA_SIZE;
                        mFRAMRetry = 0;
                        if (!TestFlag && mWriteTime == 0 && mEndAddress > FRAM_MIN && mStartAddress >= 0) {
                            if (mStartAddress < mEndAddress) {
                                if (mReadAddress < mEndAddress) {
                                    commandData(mReadAddress);
                                }
                            } else if (mReadAddress < FRAM_MAX) {
                                commandData(mReadAddress);
                            }
                        }
                        saveData(data, 0);
                    } else if (mFRAMHeader < 0) {    //読み出し開始
                        // First GET reply after commandData(4): bytes 8-11 and 12-15 are the start
                        // and end addresses as little-endian values. Byte 17 is the power count,
                        // and bytes 18-19 are the warm-up minutes.
                        mFRAMHeader = 0;
                        mStartAddress = (data[11] & 0xFF) * 256 * 256 * 256 + (data[10] & 0xFF) * 256 * 256 + (data[9] & 0xFF) * 256 + (data[8] & 0xFF);// 記録開始アドレス
                        mEndAddress = (data[15] & 0xFF) * 256 * 256 * 256 + (data[14] & 0xFF) * 256 * 256 + (data[13] & 0xFF) * 256 + (data[12] & 0xFF);// 記録終了アドレス
                        mPowerCount = data[17] & 0xFF;
                        mInitialCount = (data[19] & 0xFF) * 256 + (data[18] & 0xFF);

                        updateState(ACTION_INFO, mAddress);
                    }
                    updateState(ACTION_GRAPH, mAddress);

                    break;
                case CLEAR_CHARACTERISTIC_UUID:   // 記録初期化
                    // An end address of 0 fails the mEndAddress > FRAM_MIN test, so log paging
                    // stops after a clear.
                    mEndAddress = 0;
                    break;
                case VERSION_CHARACTERISTIC_UUID:
                    if (data.length > 1) {
                        mMajor = data[0] & 0xFF;
                        mMinor = data[1] & 0xFF;
                    }
                    updateState(ACTION_SETTING, mAddress);
                    break;
                case DFU_PACKET_CHARACTERISTIC_UUID:
                    break;
                case CONTROL_POINT_CHARACTERISTIC_UUID: {
                    if (data.length > 0) {

                        // Replies read as 0x10, request opcode, status. Status 1 is success and
                        // advances the stage that matches the opcode; 10 01 01 sets stage 4. Any
                        // other status, or any reply code except 0x10 and 0x11, sends reset() and
                        // drops the image.
                        int replyCode = data.length > 0 ? (data[0] & 0xFF) : 0xFF;
                        int requestOpcode = data.length > 1 ? (data[1] & 0xFF) : 0xFF;
                        int replyStatus = data.length > 2 ? (data[2] & 0xFF) : 0xFF;

                        switch (replyCode) {
                            case 0x10: // ControlPoint
                                if (replyStatus == 0x01) {
                                    switch (requestOpcode) {
                                        case 0x01: // ImageSize要求送信済み
                                            mDFUStage = 4;
                                            break;
                                        case 0x03: // Image要求送信済み
                                            mDFUStage = 6;
                                            break;
                                        case 0x04: // 実行
                                            mDFUStage = 7;
                                            break;
                                    }
                                } else {
                                    reset();
                                }
                                break;
                            case 0x11:// ControlPoint
                                break;
                            default:
                                reset();
                                break;
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * The stamp is set before the connection attempt, so getConnection reports "connecting" for
     * the next 5 s. A new GATT connection is created only when none exists; autoConnect is false,
     * so this is a direct connection attempt.
     */
    public void connect() {
        BluetoothManager btManager = mCallbacks.getBluetoothManager();
        BluetoothAdapter btAdapter = mCallbacks.getBluetoothAdapter();
        if (btManager != null && btAdapter != null && btAdapter.isEnabled()) {
            try {
                mConnectTime = System.currentTimeMillis();
                if (mGatt == null) {
                    BluetoothDevice device = btAdapter.getRemoteDevice(mAddress);
                    mGatt = device.connectGatt(mContext, false, mGattCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
                closeGatt();
            }
        }
    }

    /**
     * Only asks the stack to disconnect; state is cleared later by closeGatt when
     * onConnectionStateChange reports the disconnect. If the request throws, the state is cleared
     * here.
     */
    public void disconnectGatt() {
        if (mGatt != null) {
            try {
                mGatt.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                closeGatt();
            }
        }
    }

    /**
     * If a firmware update was in progress, stage 3 drops back to 2, so the image-size exchange is
     * repeated after reconnecting. refresh() also drops the stack's cached service list. init then
     * clears device state before the connection is closed.
     */
    private void closeGatt() {
        if (mFirmData != null) {
            if (mDFUStage == 3) {
                mDFUStage = 2;
            }
            refresh();
        }

        init();
        if (mGatt != null) {
            try {
                mGatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mGatt = null;
        }
    }

    /**
     * Calls BluetoothGatt's non-public refresh method through reflection, which clears the cached
     * GATT services. Any exception, including a missing method, is caught and ignored.
     */
    private void refresh() {
        if (mGatt != null) {
            try {
                Method method = mGatt.getClass().getMethod("refresh");
                if (method != null) {
                    method.invoke(mGatt);
                }
            } catch (Exception e) {

                e.getStackTrace();
            }
        }
    }

    /**
     * True within 30 s of mMeasureTime. Because the stamp starts at 0, it is false until a caller
     * sets it.
     */
    private boolean isMeasuring() {
        return mMeasureTime + 30 * 1000 >= System.currentTimeMillis();
    }

    /**
     * One-shot measurements are offered only when none is in progress and the device exposes the
     * one-shot characteristic.
     */
    boolean isEnabledOneShot() {
        return !isMeasuring() && existCharacteristic(VENDOR_SERVICE_UUID, ONE_SHOT_CHARACTERISTIC_UUID);
    }

    /**
     * Needs both the status and the interval to have been reported (non-negative), not just the
     * characteristic.
     */
    boolean isEnabledAutoMeasure() {
        return mInterval >= 0 && mStatus >= 0 && existCharacteristic(VENDOR_SERVICE_UUID, STATUS_CHARACTERISTIC_UUID);
    }

    boolean isEnabledBuzzerService() {
        return existCharacteristic(VENDOR_SERVICE_UUID, BUZZER_CHARACTERISTIC_UUID);
    }

    boolean isEnabledLEDService() {
        return existCharacteristic(VENDOR_SERVICE_UUID, LED_CHARACTERISTIC_UUID);
    }

    /**
     * A firmware update needs both the control point and the packet characteristic.
     */
    boolean isEnabledDFUService() {
        return existCharacteristic(FIRMWARE_UPDATE_SERVICE_UUID, CONTROL_POINT_CHARACTERISTIC_UUID) &&
                existCharacteristic(FIRMWARE_UPDATE_SERVICE_UUID, DFU_PACKET_CHARACTERISTIC_UUID);
    }

    /**
     * Returns INVALID_VALUE when Bluetooth is off or unavailable, 0 with no GATT object, 1 while
     * connecting or discovering, and 2 when services are up. A registered device also reports 1
     * until none of the seven fields is exactly INVALID_VALUE. After CheckDevice's first request
     * for a field it is decremented, so that field no longer holds the result at 1.
     */
    public int getConnection() {
        int result = 1;
        BluetoothManager btManager = mCallbacks.getBluetoothManager();
        BluetoothAdapter btAdapter = mCallbacks.getBluetoothAdapter();
        if (btManager != null && btAdapter != null && btAdapter.isEnabled()) {
            // Covers the 5 s after connect(). onConnectionStateChange ends it early by setting
            // mConnectTime to 0.
            if (mConnectTime + 5000 > System.currentTimeMillis()) {
                // 接続要求直後は接続中とみなす
            } else if (mGatt == null) {
                result = 0;
            } else if (mGatt.getServices() != null && mGatt.getServices().size() > 0) {
                result = 2;
                if (isRegistered()) {
                    if (mMajor == INVALID_VALUE) {
                        result = 1;
                    } else if (mBattery == INVALID_VALUE) {
                        result = 1;
                    } else if (mPower == INVALID_VALUE) {
                        result = 1;
                    } else if (mStatus == INVALID_VALUE) {
                        result = 1;
                    } else if (mBuzzer == INVALID_VALUE) {
                        result = 1;
                    } else if (mLED == INVALID_VALUE) {
                        result = 1;
                    } else if (mOneShot == INVALID_VALUE) {
                        result = 1;
                    }
                }
            }
        } else {
            result = INVALID_VALUE;
        }
        return result;
    }

    private boolean existCharacteristic(String strService, String strCharacteristic) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(mGatt, strService, strCharacteristic);
        return characteristic != null;
    }

    /**
     * Returns null when there is no connection, the service is absent or the characteristic is
     * absent. Every existence test and read or write here goes through this lookup.
     */
    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, String strService, String strCharacteristic) {
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(UUID.fromString(strService));
            if (service != null) {
                return service.getCharacteristic(UUID.fromString(strCharacteristic));

            }
        }
        return null;
    }

    /**
     * Enables notifications locally, then writes the enable value to the descriptor.
     * Characteristics without the notify property are left untouched. The descriptor write's
     * result arrives in onDescriptorWrite.
     */
    private void setCharacteristicNotification(BluetoothGatt gatt, String strService, String strCharacteristic) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, strService, strCharacteristic);
        if (characteristic != null) {
            final int charaProp = characteristic.getProperties();
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }
    }

    /**
     * Returns false when the characteristic or its descriptor is missing, or the descriptor does
     * not hold the enable value. Returns true for a characteristic that cannot notify, since there
     * is nothing to enable. CheckDevice uses this to choose its next setup step.
     */
    private boolean isNotificationEnabled(BluetoothGatt gatt, String strService, String strCharacteristic) {
        boolean result = true;
        BluetoothGattCharacteristic characteristic = getCharacteristic(gatt, strService, strCharacteristic);
        if (characteristic == null) {
            result = false;
        } else {
            final int charaProp = characteristic.getProperties();
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                if (descriptor == null) {
                    result = false;
                } else {
                    if (descriptor.getValue() != BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sets both stamps so CheckDevice holds off until onCharacteristicRead clears them or 5 s
     * pass. Nothing is sent if the characteristic is absent.
     */
    private void read(String strService, String strCharacteristic) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(mGatt, strService, strCharacteristic);
        if (characteristic != null) {
            mWriteTime = mChangeTime = System.currentTimeMillis();
            mGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Characteristic whose value write waits for its notification descriptor write to finish. Only
     * one can wait at a time; onDescriptorWrite sends it and clears it.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;

    /**
     * Sends value to the characteristic, choosing an acknowledged write when supported and a write
     * without response otherwise. If the characteristic can notify but its notifications are off,
     * they are enabled first and the value write is deferred to onDescriptorWrite. Both paths set
     * the two stamps that pause CheckDevice.
     */
    private void write(String strService, String strCharacteristic, byte[] value) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(mGatt, strService, strCharacteristic);

        if (characteristic != null && mGatt != null) {
            int charaProp = characteristic.getProperties();
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
            characteristic.setValue(value);
            mCallbacks.debugMessage("write:" + strCharacteristic + "," + byteArrayToHex(value));
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                if (descriptor != null && descriptor.getValue() != BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                    mWriteTime = mChangeTime = System.currentTimeMillis();
                    mGatt.setCharacteristicNotification(characteristic, true);
                    if (mGatt != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mGatt.writeDescriptor(descriptor);
                        writeCharacteristic = characteristic;
                        return;
                    }
                }
            }

            writeCharacteristic = null;
            mWriteTime = mChangeTime = System.currentTimeMillis();
            if (mGatt != null) {
                mGatt.writeCharacteristic(characteristic);
            }
        }
    }

    /**
     * Writes opcode 1 with seconds, minutes, hour, day, month (1-12), two-digit year and weekday
     * (0 for Sunday, because Calendar.SUNDAY is 1). 13:45:30 gives bytes 1-3 of 0x1E, 0x2D, 0x0D.
     * A null calendar sends 0xFF with zeros instead.
     */
    void commandTime(Calendar Cal) {
        byte[] buffer = new byte[8];

        if (Cal != null) {
            buffer[0] = 0x01;
            buffer[1] = (byte) Cal.get(Calendar.SECOND);
            buffer[2] = (byte) Cal.get(Calendar.MINUTE);
            buffer[3] = (byte) Cal.get(Calendar.HOUR_OF_DAY);
            buffer[4] = (byte) Cal.get(Calendar.DATE);
            buffer[5] = (byte) (Cal.get(Calendar.MONTH) + 1);
            buffer[6] = (byte) (Cal.get(Calendar.YEAR) % 100);
            buffer[7] = (byte) (Cal.get(Calendar.DAY_OF_WEEK) - 1);
        } else {
            buffer[0] = (byte) 0xFF;
        }

        write(VENDOR_SERVICE_UUID, TIME_CHARACTERISTIC_UUID, buffer);
    }

    /**
     * Opcode 1 starts, or 2 forces, periodic measurement. Bytes 1-2 hold the interval
     * little-endian, so 300 becomes 0x2C, 0x01. Bytes 4-9 hold the start minute, hour, day, month,
     * two-digit year and weekday. Cal must not be null. The device answers on the status
     * characteristic.
     */
    void commandStartMeasure(int interval, Calendar Cal, boolean force) {
        byte[] buffer = new byte[10];

        buffer[0] = (byte) (force ? 2 : 1);
        buffer[1] = (byte) (0xff & interval);
        buffer[2] = (byte) (0xff & (interval / 256));
        buffer[3] = (byte) 0;

        buffer[4] = (byte) Cal.get(Calendar.MINUTE);
        buffer[5] = (byte) Cal.get(Calendar.HOUR_OF_DAY);
        buffer[6] = (byte) Cal.get(Calendar.DATE);
        buffer[7] = (byte) (Cal.get(Calendar.MONTH) + 1);
        buffer[8] = (byte) (Cal.get(Calendar.YEAR) % 100);
        buffer[9] = (byte) (Cal.get(Calendar.DAY_OF_WEEK) - 1);
        write(VENDOR_SERVICE_UUID, STATUS_CHARACTERISTIC_UUID, buffer);

    }

    void commandStopMeasure() {
        commandStatus(0);
    }

    private void commandGetMeasure() {
        commandStatus(0xff);
    }

    /**
     * Sends a 10-byte buffer containing only the opcode; 0 stops measuring, and 0xFF asks for the
     * current status and interval.
     */
    private void commandStatus(int status) {
        byte[] buffer = new byte[10];

        buffer[0] = (byte) (0xff & status);
        write(VENDOR_SERVICE_UUID, STATUS_CHARACTERISTIC_UUID, buffer);
    }

    /**
     * Splits a 24-bit setting into three little-endian bytes: level in byte 0, then span plus the
     * type's low bits in byte 1. 10754 is sent as 02 2A 00. CheckDevice passes 0xFFFFFF to ask the
     * device for its stored setting.
     */
    private void commandBuzzer(int setting) {
        byte[] buffer = new byte[3];
        buffer[0] = (byte) (setting & 0xff);
        buffer[1] = (byte) ((setting / 256) & 0xff);
        buffer[2] = (byte) ((setting / 256 / 256) & 0xff);

        write(VENDOR_SERVICE_UUID, BUZZER_CHARACTERISTIC_UUID, buffer);
    }

    /**
     * One-shot request padded to 20 bytes with the command in byte 0. CheckDevice sends 0xF0 to
     * learn the one-shot state.
     */
    void commandOneShot(int status) {
        byte[] buffer = new byte[DATA_SIZE];
        buffer[0] = (byte) (status & 0xff);
        write(VENDOR_SERVICE_UUID, ONE_SHOT_CHARACTERISTIC_UUID, buffer);
    }

    /**
     * 0xFF sends FF 00 to read the LED setting; any other value sends 01 followed by the setting
     * byte.
     */
    private void commandLED(int setting) {
        byte[] buffer = new byte[2];

        if (setting == 0xff) {
            buffer[0] = (byte) (setting & 0xff);
        } else {
            buffer[0] = 0x01;
            buffer[1] = (byte) (setting & 0xff);
        }

        write(VENDOR_SERVICE_UUID, LED_CHARACTERISTIC_UUID, buffer);
    }

    private void commandPower(int status) {
        byte[] buffer = new byte[1];
        buffer[0] = (byte) (status & 0xff);
        write(VENDOR_SERVICE_UUID, POWER_CHARACTERISTIC_UUID, buffer);

    }

    /**
     * Asks for the log's start (0x0F) or end (0x0E) address; the reply echoes this opcode in byte
     * 0.
     */
    private void commandAddress(boolean isStart) {
        byte[] buffer = new byte[1];
        buffer[0] = (byte) (isStart ? 0x0f : 0x0e);
        write(VENDOR_SERVICE_UUID, FRAM_ADDRESS_CHARACTERISTIC_UUID, buffer);
    }

    /**
     * Requests the 20 bytes at address, sent little-endian in bytes 0-3 of a 20-byte buffer.
     * Address 4 returns the log header, and FRAM addresses return records, both on the GET
     * characteristic.
     */
    private void commandData(int address) {
        mCallbacks.debugMessage("commandData:" + address);

        byte[] buffer = new byte[DATA_SIZE];
        buffer[0] = (byte) (address & 0xff);
        buffer[1] = (byte) ((address / 256) & 0xff);
        buffer[2] = (byte) ((address / 256 / 256) & 0xff);
        buffer[3] = (byte) ((address / 256 / 256 / 256) & 0xff);

        write(VENDOR_SERVICE_UUID, GET_CHARACTERISTIC_UUID, buffer);
    }

    void commandClear() {
        byte[] buffer = new byte[1];
        buffer[0] = (byte) 0x01;
        write(VENDOR_SERVICE_UUID, CLEAR_CHARACTERISTIC_UUID, buffer);
    }

    private void commandVersion() {
        byte[] buffer = new byte[1];
        buffer[0] = (byte) 0x01;
        write(TEST_SERVICE_UUID, VERSION_CHARACTERISTIC_UUID, buffer);
    }

    private void writeControlPoint(byte[] data) {
        write(FIRMWARE_UPDATE_SERVICE_UUID, CONTROL_POINT_CHARACTERISTIC_UUID, data);
    }

    private void writePacket(byte[] data) {
        write(FIRMWARE_UPDATE_SERVICE_UUID, DFU_PACKET_CHARACTERISTIC_UUID, data);
    }

    /**
     * Image-size packet: 8 zero bytes followed by the size as a 32-bit little-endian value. An
     * image of 70000 bytes ends in 70 11 01 00.
     */
    private void writeImageSize(int image_size) {
        byte[] init_param = new byte[12];
        for (int i = 0; i < 8; i++) {
            init_param[i] = 0;
        }
        init_param[8] = (byte) (image_size & 0xff);
        init_param[9] = (byte) (image_size / 256 & 0xff);
        init_param[10] = (byte) (image_size / 256 / 256 & 0xff);
        init_param[11] = (byte) (image_size / 256 / 256 / 256 & 0xff);

        writePacket(init_param); // ImageSize
    }

    /**
     * Sends the next chunk of at most 20 bytes and advances mWriteAddress past it. An image of 45
     * bytes goes out as 20, 20 and 5. Does nothing once the whole image has been sent or there is
     * no image.
     */
    private void writeImageData() {
        if (mFirmData != null && mWriteAddress < mFirmData.length) {
            int length = Math.min(DATA_SIZE, (mFirmData.length - mWriteAddress));
            byte[] buffer = new byte[length];
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = 0;
            }
            System.arraycopy(mFirmData, mWriteAddress, buffer, 0, buffer.length);

            writePacket(buffer);
            mWriteAddress += buffer.length;
        }
    }

    /**
     * Opcode 0x01 with a second byte of 0x04. Its acknowledgment moves the update to stage 3.
     */
    private void startReceiveSize() {
        byte[] data = new byte[2];
        data[0] = 0x01; // CreateImageSize
        data[1] = 0x04; // CPU
        writeControlPoint(data);
    }

    private void startReceiveImage() {
        byte[] data = new byte[1];
        data[0] = 0x03; // ReceiveImageData
        writeControlPoint(data);
    }

    private void validate() {
        byte[] data = new byte[1];
        data[0] = 0x04; // Validate
        writeControlPoint(data);
    }

    private void activate() {
        byte[] data = new byte[1];
        data[0] = 0x05; // Activate
        writeControlPoint(data);
    }

    /**
     * Sends opcode 0x06, then drops the image and its offset. mDFUStage is left as it is, and the
     * routine polling branch in CheckDevice runs only when the stage is 0.
     */
    private void reset() {
        mCallbacks.debugMessage("reset:" + mDFUStage);
        byte[] data = new byte[1];
        data[0] = 0x06; // Reset
        writeControlPoint(data);

        mWriteAddress = 0;
        mFirmData = null;
    }

    /**
     * Runs every 500 ms and sends at most one request per run. Setup with no connection does
     * nothing except reconnect a pending firmware update. An unregistered device only gets button
     * notifications enabled. A registered device runs either one firmware-update step or, when
     * idle for 5 s, the first unfinished item in the routine chain.
     */
    private void CheckDevice() {

        BluetoothManager btManager = mCallbacks.getBluetoothManager();
        BluetoothAdapter btAdapter = mCallbacks.getBluetoothAdapter();

        if (btManager != null && btAdapter != null && btAdapter.isEnabled()) {

            if (mGatt != null && mGatt.getServices() != null && mGatt.getServices().size() > 0) {
                if (isRegistered()) {

                    // Firmware steps run 5 s after the last write or acknowledgment. Stage 1
                    // enables DFU-start notifications and stage 2 enables control-point
                    // notifications and asks for the image size. Stages 3-7 send the size, ask to
                    // receive the image, stream it, validate and activate. Stage 8 reads the
                    // firmware string.
                    if (mFirmData != null && mDFUStage != 0 && (mWriteTime + 5 * 1000 < System.currentTimeMillis())) {
                        mCallbacks.debugMessage("startDFU:" + mAddress + "," + mDFUStage);
                        if (mDFUStage == 1 && !isNotificationEnabled(mGatt, FIRMWARE_UPDATE_SERVICE_UUID, DFU_START_CHARACTERISTIC_UUID)) {
                            setCharacteristicNotification(mGatt, FIRMWARE_UPDATE_SERVICE_UUID, DFU_START_CHARACTERISTIC_UUID);
                        } else if (mDFUStage == 2 && !isNotificationEnabled(mGatt, FIRMWARE_UPDATE_SERVICE_UUID, CONTROL_POINT_CHARACTERISTIC_UUID)) {
                            setCharacteristicNotification(mGatt, FIRMWARE_UPDATE_SERVICE_UUID, CONTROL_POINT_CHARACTERISTIC_UUID);
                        } else if (mDFUStage == 2) {
                            startReceiveSize();
                        } else if (mDFUStage == 3) {
                            // Image_SIZE送信
                            writeImageSize(mFirmData.length);
                        } else if (mDFUStage == 4) {
                            // Image要求送信
                            startReceiveImage();
                        } else if (mDFUStage == 5) {
                            // Image送信
                            if (mWriteAddress == 0) {
                                // Imageデータの初回送信
                                writeImageData();
                            } else if (mWriteAddress >= mFirmData.length) {
                                // Imageデータ書き込み済み
                                if (mWriteTime + 30 * 1000 < System.currentTimeMillis()) {
                                    // With every byte sent, the update is stopped by reset() once
                                    // mWriteTime is over 30 s old, unless the control-point
                                    // notification has already moved the stage to 6.
                                    reset();
                                }
                            }
                        } else if (mDFUStage == 6) {
                            // validation要求送信
                            validate();
                        } else if (mDFUStage == 7) {
                            // activate要求送信
                            activate();
                        } else if (mDFUStage == 8 && Firmware.isEmpty()) {
                            // FW情報の読み出し
                            read(DEVICE_SERVICE_UUID, BLE_FIRMWARE_CHARACTERISTIC_UUID);
                        }
                    } else if (mDFUStage == 0 && mChangeTime + 5 * 1000 < System.currentTimeMillis() && mWriteTime + 5 * 1000 < System.currentTimeMillis() && !TestFlag && !isMeasuring()) {

                        // The routine chain checks items in order and issues the first one still
                        // missing: firmware string, then notifications (battery, version,
                        // measurement, power, LED, buzzer, status, time, one-shot, log), then
                        // device fields and log paging. Each field gets up to four attempts, from
                        // INVALID_VALUE down to INVALID_VALUE - 3, and is skipped after that.
                        if (Firmware.isEmpty()) {
                            // FW情報の読み出し
                            read(DEVICE_SERVICE_UUID, BLE_FIRMWARE_CHARACTERISTIC_UUID);
                        } else if (!isNotificationEnabled(mGatt, BATTERY_SERVICE_UUID, BATTERY_CHARACTERISTIC_UUID)) {    //バッテリー監視設定
                            setCharacteristicNotification(mGatt, BATTERY_SERVICE_UUID, BATTERY_CHARACTERISTIC_UUID);
                        } else if (!isNotificationEnabled(mGatt, TEST_SERVICE_UUID, VERSION_CHARACTERISTIC_UUID)) {    //ver
                            setCharacteristicNotification(mGatt, TEST_SERVICE_UUID, VERSION_CHARACTERISTIC_UUID);
                        } else if (!isNotificationEnabled(mGatt, VENDOR_SERVICE_UUID, AUTO_MEASURE_CHARACTERISTIC_UUID)) {    //測定値監視設定
                            setCharacteristicNotification(mGatt, VENDOR_SERVICE_UUID, AUTO_MEASURE_CHARACTERISTIC_UUID);
                        } else if (!isNotificationEnabled(mGatt, VENDOR_SERVICE_UUID, POWER_CHARACTERISTIC_UUID)) {    //電源監視設定
                            setCharacteristicNotification(mGatt, VENDOR_SERVICE_UUID, POWER_CHARACTERISTIC_UUID);
                        } else if (!isNotificationEnabled(mGatt, VENDOR_SERVICE_UUID, LED_CHARACTERISTIC_UUID)) {    // LED監視設定
                            setCharacteristicNotification(mGatt, VENDOR_SERVICE_UUID, LED_CHARACTERISTIC_UUID);
                        } else if (!isNotificationEnabled(mGatt, VENDOR_SERVICE_UUID, BUZZER_CHARACTERISTIC_UUID)) {    // ブザー設定
                            setCharacteristicNotification(mGatt, VENDOR_SERVICE_UUID, BUZZER_CHARACTERISTIC_UUID);
                        } else if (!isNotificationEnabled(mGatt, VENDOR_SERVICE_UUID, STATUS_CHARACTERISTIC_UUID)) {    // ステータス設定
                            setCharacteristicNotification(mGatt, VENDOR_SERVICE_UUID, STATUS_CHARACTERISTIC_UUID);
                        } else if (!isNotificationEnabled(mGatt, VENDOR_SERVICE_UUID, TIME_CHARACTERISTIC_UUID)) {    // 日時設定
                            setCharacteristicNotification(mGatt, VENDOR_SERVICE_UUID, TIME_CHARACTERISTIC_UUID);
                        } else if (!isNotificationEnabled(mGatt, VENDOR_SERVICE_UUID, ONE_SHOT_CHARACTERISTIC_UUID)) {    // リアルタイム測定設定
                            setCharacteristicNotification(mGatt, VENDOR_SERVICE_UUID, ONE_SHOT_CHARACTERISTIC_UUID);
                        } else if (!isNotificationEnabled(mGatt, VENDOR_SERVICE_UUID, GET_CHARACTERISTIC_UUID)) {    // 記録読出し設定
                            setCharacteristicNotification(mGatt, VENDOR_SERVICE_UUID, GET_CHARACTERISTIC_UUID);
                        } else if (mMajor >= INVALID_VALUE - 3 && mMajor < 0) {  //バージョン読み出し
                            mMajor--;
                            commandVersion();
                        } else if (mOneShot >= INVALID_VALUE - 3 && mOneShot < 0) {
                            mOneShot--;
                            commandOneShot(0xf0);
                        } else if (mBattery >= INVALID_VALUE - 3 && mBattery < 0) {
                            mBattery--;
                            // 現在のバッテリー読み出し
                            read(BATTERY_SERVICE_UUID, BATTERY_CHARACTERISTIC_UUID);
                        } else if (mStatus >= INVALID_VALUE - 3 && mStatus < 0) {
                            mStatus--;
                            // 現在の測定状況読み出し
                            commandGetMeasure();
                        } else if (mPower >= INVALID_VALUE - 3 && mPower < 0) {
                            mPower--;
                            commandPower(1);
                        } else if (mLED > SET_FLAG - 3 && mLED <= SET_FLAG) {
                            // Pushes the stored LED mode and power-LED bit. Starting at SET_FLAG
                            // this runs three times (-2000, -2001, -2002). At -2003 the field also
                            // fails the read test below, so it stays unread unless a notification
                            // arrives.
                            mLED--;
                            int data = getLEDMode();
                            data |= (PowerLEDEnabled() ? 0x80 : 0x00);
                            commandLED(data);
                        } else if (mBuzzer > SET_FLAG - 3 && mBuzzer <= SET_FLAG) {
                            // Builds the stored buzzer setting: level only when enabled, span in
                            // bits 8-12 and type from bit 13. The result is sent in the same
                            // three-byte layout the device reports.
                            mBuzzer--;
                            int data = 0;
                            if (BuzzerEnabled()) {
                                data |= getBuzzerLevel() & 0x0f;
                            }
                            data |= ((getBuzzerSpan() & 0x1f) * 256);
                            data |= (getBuzzerType() & 0x0f) * 8192;
                            commandBuzzer(data);
                        } else if (mLED >= INVALID_VALUE - 3 && mLED < 0) {
                            mLED--;
                            // LED読み出し
                            commandLED(0xff);
                        } else if (mBuzzer >= INVALID_VALUE - 3 && mBuzzer < 0) {
                            mBuzzer--;
                            commandBuzzer(0xffffff);
                        } else if (mRTC >= INVALID_VALUE - 3 && mRTC < 0 && mStatus < 1) {
                            // The clock is set only while measurement is not running (mStatus
                            // below 1), with up to four attempts. A time notification starting
                            // with 0 ends them.
                            mRTC--;
                            commandTime(Calendar.getInstance());
                        } else if (mFRAMHeader >= INVALID_VALUE - 3 && mFRAMHeader < 0) {
                            // Asks for the log header; the GET notification handler decodes it and
                            // sets mFRAMHeader to 0.
                            mFRAMHeader--;
                            // 記録情報読み出し
                            commandData(4);
                        } else if (mStartAddress >= INVALID_VALUE - 3 && mStartAddress < 0) {
                            mStartAddress--;
                            // 記録開始アドレス読み出し
                            commandAddress(true);
                        } else if (mEndAddress >= INVALID_VALUE - 3 && mEndAddress < 0) {
                            mEndAddress--;
                            // 記録終了アドレス読み出し
                            commandAddress(false);
                        } else if (mFRAMHeader >= 0 && mReadAddress > 0 && mEndAddress > FRAM_MIN && mStartAddress >= 0) {
                            // 記録データ読み出し
                            if (mFRAMRetry >= RETRY_COUNT) {
                                // After RETRY_COUNT unanswered requests the record is skipped.
                                // Each run counts one more attempt for the current address.
                                mFRAMRetry = 0;
                                mReadAddress += FRAM_DATA_SIZE;
                            }

                            mFRAMRetry++;
                            // A linear log is read from mReadAddress up to mEndAddress. A wrapped
                            // log (start ≥ end) is read up to FRAM_MAX, which covers all 1599
                            // slots when starting from FRAM_MIN. Past those limits nothing is
                            // sent.
                            if (mStartAddress < mEndAddress) {
                                if (mReadAddress < mEndAddress) {
                                    commandData(mReadAddress);
                                }
                            } else if (mReadAddress < FRAM_MAX) {
                                commandData(mReadAddress);
                            }
                        }
                    }
                } else if (!isNotificationEnabled(mGatt, VENDOR_SERVICE_UUID, BUTTON_CHARACTERISTIC_UUID)) {       // ペアリングチェック
                    // Until registration, the button notification is the only setup done. The
                    // press that arrives through it completes pairing.
                    setCharacteristicNotification(mGatt, VENDOR_SERVICE_UUID, BUTTON_CHARACTERISTIC_UUID);
                }
            } else if (mFirmData != null && mDFUStage != 0 && (mConnectTime + 3 * 1000 < System.currentTimeMillis())) { // 接続
                // With no services, a pending firmware update reconnects 3 s after the last
                // connect attempt. This recovers the link after closeGatt during the update.
                mCallbacks.debugMessage("connect:" + mAddress + "," + mConnectTime);
                connect();
            }
        }
    }

    // プリファレンス登録/取得
    private String getPrefString(String key, String def) {
        return mPref.getString(key, def);

    }

    private boolean getBoolean(String key, boolean def) {
        return mPref.getBoolean(key, def);
    }

    private int getInt(String key, int def) {
        int result = mPref.getInt(key, def);
        // Each integer read is also sent to the debug callback with its key, result and default.
        mCallbacks.debugMessage("getInt:" + key + "," + result + "(" + def + ")");
        return result;
    }

    private long getLong(String key, long def) {
        return mPref.getLong(key, def);
    }

    public String getName() {
        return getPrefString(KEY_NAME, mContext.getString(R.string.default_name));
    }

    public boolean isRegistered() {
        return getBoolean(KEY_REGISTERED, false);
    }

    public boolean BuzzerEnabled() {
        return getBoolean(KEY_BUZZER_ENABLED, false);
    }

    public int getBuzzerType() {
        return getInt(KEY_BUZZER_TYPE, 1);
    }

    public int getBuzzerSpan() {
        return getInt(KEY_BUZZER_SPAN, 10);
    }

    public int getBuzzerLevel() {
        return getInt(KEY_BUZZER_LEVEL, 2);
    }

    public boolean AlertEnabled() {
        return getBoolean(KEY_ALERT_ENABLED, false);
    }

    public int getAlertType() {
        return getInt(KEY_ALERT_TYPE, 1);
    }

    public int getAlertLevel() {
        return getInt(KEY_ALERT_LEVEL, 2);
    }

    public int getAlertType2() { return getInt(KEY_ALERT_TYPE2, 0);}

    public int getAlertLevel2() {
        return getInt(KEY_ALERT_LEVEL2, 0);
    }

    public int getLEDMode() {
        return getInt(KEY_LED_MODE, 1);
    }

    public boolean PowerLEDEnabled() {
        return getBoolean(KEY_POWER_ENABLED, false);
    }

    public int getGraphSpan() {
        // With no stored span, devices measuring more often than every 30 minutes default to a
        // one-hour graph and the rest to one day. Unknown mInterval (INVALID_VALUE) counts as
        // frequent.
        return getInt(KEY_GRAPH_SPAN, mInterval < 30 ? MINUTE_PER_HOUR : MINUTE_PER_DAY);
    }

    public int getGraphType() {
        return getInt(KEY_GRAPH_TYPE, 0);
    }

    public long getGraphDate() {
        return getLong(KEY_GRAPH_DATE, 0);
    }


    private void putString(String key, String value) {
        mPref.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        mPref.edit().putBoolean(key, value).apply();
    }

    private void putInt(String key, int value) {
        mCallbacks.debugMessage("putInt:" + key + "," + value);
        mPref.edit().putInt(key, value).apply();
    }

    private void putLong(String key, long value) {
        mPref.edit().putLong(key, value).apply();
    }

    public void setName(String name) {
        putString(KEY_NAME, name);
    }

    public void setRegistered(boolean value) {
        putBoolean(KEY_REGISTERED, value);
    }

    public void setBuzzerEnabled(boolean value) {
        putBoolean(KEY_BUZZER_ENABLED, value);
    }

    public void setBuzzerType(int value) {
        putInt(KEY_BUZZER_TYPE, value);
    }

    public void setBuzzerSpan(int value) {
        putInt(KEY_BUZZER_SPAN, value);
    }

    public void setBuzzerLevel(int value) {
        putInt(KEY_BUZZER_LEVEL, value);
    }

    public void setAlertEnabled(boolean value) {
        putBoolean(KEY_ALERT_ENABLED, value);
    }

    public void setAlertType(int value) {
        putInt(KEY_ALERT_TYPE, value);
    }

    public void setAlertLevel(int value) {
        putInt(KEY_ALERT_LEVEL, value);
    }

    public void setAlertType2(int value) { putInt(KEY_ALERT_TYPE2, value); }

    public void setAlertLevel2(int value) {
        putInt(KEY_ALERT_LEVEL2, value);
    }

    public void setPowerLEDEnabled(boolean value) {
        putBoolean(KEY_POWER_ENABLED, value);
    }

    public void setLEDMode(int value) {
        putInt(KEY_LED_MODE, value);
    }

    public void setGraphSpan(int value) {
        putInt(KEY_GRAPH_SPAN, value);
    }

    public void setGraphType(int value) {
        putInt(KEY_GRAPH_TYPE, value);
    }

    public void setGraphDate(long date) {
        putLong(KEY_GRAPH_DATE, date);
    }

    /**
     * Removes every stored setting for this device, including registration, and deletes its log
     * file.
     */
    public void removeAllPreference() {
        mPref.edit().clear().apply();
        if (existFile()) {
            mContext.deleteFile(fileName());
        }
    }

    // 最新値を登録
    public boolean updateParam(LogObject log) {
        // Copies the record's values into the current-value fields whenever its date fields are in
        // range, even if the year is implausible. time is formatted from the record only when the
        // year is above 15 and not in the future, and only then is true returned. Otherwise, when
        // pm25 and pm10 are present, the current time is used.
        boolean result = false;
        if (log.dataYear > 0 && log.dataYear < 100 && log.dataMonth > 0 && log.dataMonth <= MONTH_PER_YEAR && log.dataDay > 0 && log.dataDay <= MAX_DAY_PER_MONTH && log.dataHour >= 0 && log.dataHour < HOUR_PER_DAY && log.dataMinute >= 0 && log.dataMinute < MINUTE_PER_HOUR) {
            pm25 = log.pm25;
            pm10 = log.pm10;
            uv = log.uv;
            temperature = log.temperature;
            humidity = log.humidity;
            pressure = log.pressure;
            illuminance = log.illuminance;
            voc = log.voc;

            Calendar cal = Calendar.getInstance();
            if (MIN_YEAR < log.dataYear && log.dataYear + YEAR_2K <= cal.get(Calendar.YEAR) && log.dataMonth > 0 && log.dataMonth <= MONTH_PER_YEAR && log.dataDay > 0 && log.dataDay <= MAX_DAY_PER_MONTH && log.dataHour >= 0 && log.dataHour < HOUR_PER_DAY && log.dataMinute >= 0 && log.dataMinute < MINUTE_PER_HOUR) {
                time = String.format(mContext.getString(R.string.long_date_format2), log.dataYear + YEAR_2K, log.dataMonth, log.dataDay, log.dataHour, log.dataMinute);
                result = true;
            } else {
                if (pm25 != INVALID_VALUE && pm10 != INVALID_VALUE) {
                    time = DateFormat.format(mContext.getString(R.string.long_date_format), cal).toString(); // 現在時刻
                }
            }
        }

        return result;
    }

    /**
     * Decodes the record and, if it was accepted, ends isMeasuring for real-time types (0x01,
     * 0x11) by clearing mMeasureTime. Callers rely on the result to decide whether to save or
     * reset mOneShotNumber.
     */
    private boolean updateParam(byte[] data, int index) {
        mCallbacks.debugMessage("updateParam:" + index);

        LogObject log = new LogObject(data, index);
        boolean result = updateParam(log);

        if (result) {
            switch (data[index + 19] & 0xff) {
                case 0x01:  // リアルタイム測定データ
                case 0x11:  // リアルタイム測定データ（初期化）
                    mMeasureTime = 0;
                break;
            }
        }

        return result;
    }

    // 閾値チェック
    private boolean checkAlert(int value, int threshold, int[] array) {
        // Level must be between 1 and the array length; otherwise no alert is raised. Example:
        // pm25 = 30 at level 2 compares with 25 and alerts, while level 0 or 7 never alerts.
        return (threshold >= 1 && threshold <= array.length && value >= array[threshold - 1]);
    }

    // アラート通知
    private void checkAlert(int type, int level) {
        mCallbacks.debugMessage("checkAlert:" + type + "," + level);
        // Types 1-6 select pm25, pm10, voc, uv, temperature and humidity. Any other type, such as
        // the second alert's default of 0, does nothing. Temperature and humidity are divided by
        // 10 first, so 285 compares as 28 against the whole-degree thresholds.
        switch (type) {
            case 1:
                if (checkAlert(pm25, level, pm25_threshold)) {
                    mCallbacks.onAlert(mAddress, R.string.pm25);
                }
                break;
            case 2:
                if (checkAlert(pm10, level, pm10_threshold)) {
                    mCallbacks.onAlert(mAddress, R.string.pm10_title);
                }
                break;
            case 3:
                if (checkAlert(voc, level, voc_threshold)) {
                    mCallbacks.onAlert(mAddress, R.string.voc);
                }
                break;
            case 4:
                if (checkAlert(uv, level, uv_threshold)) {
                    mCallbacks.onAlert(mAddress, R.string.uv);
                }
                break;
            case 5:
                if (checkAlert(temperature / 10, level, temp_threshold)) {
                    mCallbacks.onAlert(mAddress, R.string.temperature);
                }
                break;
            case 6:
                if (checkAlert(humidity / 10, level, humidity_threshold)) {
                    mCallbacks.onAlert(mAddress, R.string.humidity);
                }
                break;

        }
    }

    private void updateAndSave(byte[] data, int index) {
        mCallbacks.debugMessage("updateAndSave:" + index);

        // Stores the record and checks alerts only when updateParam accepted its date. Both alert
        // configurations are tested against the values just copied.
        if (updateParam(data, index)) {
            saveData(data, index);

            if (AlertEnabled()) {
                // 閾値チェックする
                checkAlert(getAlertType(), getAlertLevel());
                checkAlert(getAlertType2(), getAlertLevel2());
            }
        }
    }

    private String fileName() {
        // The log file name is the device address with colons removed, in lower case, so each
        // device has its own file in app storage.
        return mAddress.replace(":", "").toLowerCase();
    }

    private boolean existFile() {
        String fileName = fileName();
        boolean existFlag = false;

        // Scans the app's private file list for the log file name.
        for (String file : mContext.fileList()) {
            if (file.equals(fileName)) {
                existFlag = true;
            }
        }

        return existFlag;
    }

    /**
     * A record counts as present when its time equals the first or last stored time. Strictly
     * between them, it also counts when any stored record has the same time bytes; outside
     * that range, when a stored record has the same 20 bytes. Exceptions are logged and answer
     * false.
     */
    private boolean existData(Calendar calendar, byte[] data, int offset) {
        boolean existFlag = false;

        try {
            if (existFile()) {
                if (mCalendarFirst != null && calendar.equals(mCalendarFirst)) {
                    return true;
                } else if (mCalendarLast != null && calendar.equals(mCalendarLast)) {
                    return true;
                } else if (mFramData != null) {

                    byte[] buffer = mFramData;
                    int index = 0;
                    int length = (mCalendarFirst != null && calendar.after(mCalendarFirst) &&
                            mCalendarLast != null && calendar.before(mCalendarLast)) ?
                            ((data[offset + 19] & 0x10) == 0 ? 5 : 4) : DATA_SIZE;

                    while ((index + DATA_SIZE) <= buffer.length) {
                        boolean flag = true;
                        // In the layout with bit 0x10 clear, the first five bytes are minute,
                        // hour, day, month and year. In the packed layout the first four bytes
                        // hold the whole date.
                        for (int i = 0; i < length; i++) {
                            if (buffer[index + i] != data[offset + i]) {
                                flag = false;
                                break;
                            }
                        }
                        if (flag) {
                            existFlag = true;
                            break;
                        }

                        index += DATA_SIZE;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return existFlag;
    }

    public void clearData() {
        // Deletes the log file, forgets the graph date, window and bounds, and resets log paging.
        // The next CheckDevice tick then re-reads the header and the device log from FRAM_MIN.
        if (existFile()) {
            mContext.deleteFile(fileName());
        }

        setGraphDate(0);
        mFramData = null;

        mCalendarFirst = null;
        mCalendarLast = null;
        mReadAddress = FRAM_MIN;
        mFRAMRetry = 0;
        mFRAMHeader = mStartAddress = mEndAddress = INVALID_VALUE;
        mCalendarFirst = null;
        mCalendarLast = null;
        mDisplayCalendar = null;
    }

    // ログ保存処理
    private void saveData(byte[] data, int offset) {
        // Stores one 20-byte record if its date is valid and not already stored. The record is
        // appended to the log file, and the whole file is read back into mFramData. Type 0x10 then
        // updates the graph bounds, lists and daily totals, and type 0x11 goes to the front of the
        // one-shot list.
        if (data != null && offset + DATA_SIZE <= data.length) {

            LogObject log = new LogObject(data, offset);

            // 日付チェック
            Calendar calendar = Calendar.getInstance();
            if (MIN_YEAR < log.dataYear && log.dataYear + YEAR_2K <= calendar.get(Calendar.YEAR) && log.dataMonth > 0 && log.dataMonth <= MONTH_PER_YEAR && log.dataDay > 0 && log.dataDay <= MAX_DAY_PER_MONTH && log.dataHour >= 0 && log.dataHour < HOUR_PER_DAY && log.dataMinute >= 0 && log.dataMinute < MINUTE_PER_HOUR) {
                calendar.set(log.dataYear + YEAR_2K, log.dataMonth - 1, log.dataDay, log.dataHour, log.dataMinute, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // Skips records that existData finds in mFramData, so re-reading the device log
                // after a reconnect does not duplicate lines in the file.
                if (!existData(calendar, data, offset)) {
                    try {
                        String fileName = fileName();
                        FileOutputStream outStream = mContext.openFileOutput(fileName, Context.MODE_APPEND);
                        outStream.write(data, offset, DATA_SIZE);
                        outStream.flush();
                        outStream.close();

                        FileInputStream inStream = mContext.openFileInput(fileName);
                        int size = inStream.available();
                        mFramData = new byte[size];
                        inStream.read(mFramData);
                        inStream.close();

                        switch (log.type) {
                            case 0x10: {
                                if (mCalendarFirst == null || calendar.before(mCalendarFirst)) {
                                    mCalendarFirst = (Calendar) calendar.clone();
                                }
                                if (mCalendarLast == null || calendar.after(mCalendarLast)) {
                                    // In hour view, if the window started exactly one hour before
                                    // the previous last record, the window moves to start at the
                                    // new record, and that start is saved as the graph date.
                                    // Example: window 12:00, last 13:00, new record 13:10 gives a
                                    // window starting at 13:10.
                                    if (getGraphSpan() == MINUTE_PER_HOUR && mDisplayCalendar != null && mCalendarLast != null && mDisplayCalendar.getTimeInMillis() + 3600 * 1000 == mCalendarLast.getTimeInMillis()) {
                                        mDisplayCalendar = (Calendar) calendar.clone();
                                        setGraphDate(mDisplayCalendar.getTimeInMillis());
                                    }
                                    mCalendarLast = (Calendar) calendar.clone();
                                }

                                mGraphDataAll.add(log);
                                mCallbacks.debugMessage("saveData(" + mAddress + "):" + mGraphDataAll.size());

                                // The graph rows are rebuilt only when the new record falls inside
                                // the window, from minute 0 to the span; other records just join
                                // the lists.
                                if (mDisplayCalendar != null) {
                                    int minutes = (int) ((calendar.getTimeInMillis() - mDisplayCalendar.getTimeInMillis()) / MILLIS_OF_MINUTE);
                                    if (minutes >= 0 && minutes <= getGraphSpan()) {
                                        mCallbacks.debugMessage("saveData getDataArray:" + minutes);

                                        mGraphData = getDataArray();
                                    }
                                }
                                // Adds the record to its day's totals for the multi-day graph.
                                setDayData(log);
                                mOneShotNumber = -1;
                            }
                            break;
                            case 0x11: {
                                mOneShotData.add(0, log);
                                mOneShotNumber = 0;
                                mCallbacks.debugMessage("mOneShotData add:" + mOneShotData.size());
                            }
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // 日付設定
    public void setDataCalendar() {
        // Rebuilds every in-memory list and bound from the log file. Records with invalid dates
        // are dropped. It then sorts, shows the newest one-shot result through updateParam, and
        // rebuilds the graph if the last record lies inside the window.
        mCallbacks.debugMessage("setDataCalendar");

        Calendar current = Calendar.getInstance();

        // Sentinels for "no record yet": 0xffffffffff is larger than any dataDate key with a
        // two-digit year, and 0 is smaller than any valid key.
        Long firstDate = 0xffffffffffL;
        Long lastDate = 0L;

        try {
            // Cleared before reading, so a failed read leaves the lists empty rather than doubled.
            mOneShotData.clear();
            mGraphDataAll.clear();
            mGraphDayDataAll.clear();

            if (existFile()) {
                String fileName = fileName();
                FileInputStream inStream = mContext.openFileInput(fileName);
                int size = inStream.available();
                mFramData = new byte[size];
                inStream.read(mFramData);
                inStream.close();

                if (mFramData != null) {
                    int i = 0;
                    // Walks the file in 20-byte steps; trailing bytes shorter than a record are
                    // ignored.
                    while (i + FRAM_DATA_SIZE <= mFramData.length) {
                        LogObject log = new LogObject(mFramData, i);

                        // 日付チェック
                        if (MIN_YEAR < log.dataYear && log.dataYear + YEAR_2K <= current.get(Calendar.YEAR) && log.dataMonth > 0 && log.dataMonth <= MONTH_PER_YEAR && log.dataDay > 0 && log.dataDay <= MAX_DAY_PER_MONTH && log.dataHour >= 0 && log.dataHour < HOUR_PER_DAY && log.dataMinute >= 0 && log.dataMinute < MINUTE_PER_HOUR) {
                            switch (log.type) {
                                case 0x10: {
                                    Long date = log.dataDate();

                                    if (firstDate > date) {
                                        firstDate = date;
                                    }
                                    if (lastDate < date) {
                                        lastDate = date;
                                    }
                                    mGraphDataAll.add(log);
                                    setDayData(log);
                                }
                                break;
                                case 0x11: {
                                    mOneShotData.add(0, log);
                                }
                                break;
                            }
                        }

                        i += FRAM_DATA_SIZE;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 時刻ソート（昇順）
        Collections.sort(mGraphDataAll, new Comparator<LogObject>() {
            @Override
            public int compare(LogObject p1, LogObject p2) {
                // Ascending by packed date key, so getDataArray and the graph see oldest first.
                return p1.dataDate().compareTo(p2.dataDate());
            }
        });

        //時刻ソート（降順）
        Collections.sort(mOneShotData, new Comparator<LogObject>() {
            @Override
            public int compare(LogObject p1, LogObject p2) {
                return p2.dataDate().compareTo(p1.dataDate());
            }
        });

        // Newest one-shot result becomes the displayed current value.
        mOneShotNumber = 0;
        if (mOneShotData.size() > 0) {
            updateParam(mOneShotData.get(0));
        }

        if (firstDate != 0xffffffffffL) {
            // Unpacks the dataDate key byte by byte: year from bits 32-39, month 24-31, day 16-23,
            // hour 8-15 and minute 0-7.
            int year = (int) (firstDate / 4294967296L & 0xff);
            int month = (int) (firstDate / 16777216 & 0xff);
            int day = (int) (firstDate / 65536 & 0xff);
            int hour = (int) (firstDate / 256 & 0xff);
            int minute = (int) (firstDate & 0xff);
            current.set(year + YEAR_2K, month - 1, day, hour, minute, 0);
            current.set(Calendar.MILLISECOND, 0);

            mCalendarFirst = (Calendar) current.clone();
            mCallbacks.debugMessage("mCalendarFirst:" + year + "/" + month + "/" + day + "-" + hour + ":" + minute);
        }
        if (lastDate != 0L) {
            int year = (int) (lastDate / 4294967296L & 0xff);
            int month = (int) (lastDate / 16777216 & 0xff);
            int day = (int) (lastDate / 65536 & 0xff);
            int hour = (int) (lastDate / 256 & 0xff);
            int minute = (int) (lastDate & 0xff);
            current.set(year + YEAR_2K, month - 1, day, hour, minute, 0);
            current.set(Calendar.MILLISECOND, 0);

            mCalendarLast = (Calendar) current.clone();
            mCallbacks.debugMessage("mCalendarLast:" + year + "/" + month + "/" + day + "-" + hour + ":" + minute);
        }

        if (mDisplayCalendar != null) {
            // current now holds the last record time, or the first when there is no last, or the
            // present time when the file is empty. The graph is rebuilt only when that time lies
            // within the span after the window start.
            int minutes = (int) ((current.getTimeInMillis() - mDisplayCalendar.getTimeInMillis()) / MILLIS_OF_MINUTE);

            if (minutes >= 0 && minutes <= getGraphSpan()) {
                mGraphData = getDataArray();
            }
        }
    }

    // 集計グラフ準備
    private void setDayData(LogObject log) {
        // Finds the day's LogObject2 by year, month and day, or creates one and appends it.
        // Temperature, humidity and pressure are divided by 10 before summing; other values are
        // summed as read. Missing values add nothing to the total or the count.
        boolean addFlag = true;
        LogObject2 day = null;
        for (LogObject2 log2 : mGraphDayDataAll) {
            if (log.dataYear == log2.dataYear && log.dataMonth == log2.dataMonth && log.dataDay == log2.dataDay) {
                day = log2;
                addFlag = false;
                break;
            }
        }

        if (day == null) {
            day = new LogObject2();
        }

        day.dataYear = log.dataYear;
        day.dataMonth = log.dataMonth;
        day.dataDay = log.dataDay;

        if (log.pm25 != INVALID_VALUE) {
            day.pm25Total += log.pm25;
            day.pm25Count++;
        }

        if (log.pm10 != INVALID_VALUE) {
            day.pm10Total += log.pm10;
            day.pm10Count++;
        }

        if (log.pressure != INVALID_VALUE) {
            day.pressureTotal += log.pressure / 10.0;
            day.pressureCount++;
        }

        if (log.temperature != INVALID_VALUE) {
            day.temperatureTotal += log.temperature / 10.0;
            day.temperatureCount++;
        }

        if (log.humidity != INVALID_VALUE) {
            day.humidityTotal += log.humidity / 10.0;
            day.humidityCount++;
        }

        if (log.illuminance != INVALID_VALUE) {
            day.illuminanceTotal += log.illuminance;
            day.illuminanceCount++;
        }
        if (log.voc != INVALID_VALUE) {
            day.vocTotal += log.voc;
            day.vocCount++;
        }

        if (log.uv != INVALID_VALUE) {
            day.uvTotal += log.uv;
            day.uvCount++;
        }

        if (addFlag) {
            mGraphDayDataAll.add(day);
        }
    }

    // グラフデータ取得
    public ArrayList<ArrayList<Float>> getDataArray() {
        // Builds the graph rows for the window starting at mDisplayCalendar. Returns an empty list
        // when there is no window, no file data, or an exception. The rows are sorted by their
        // minute offset.
        ArrayList<ArrayList<Float>> arrayAll = new ArrayList<>();

        try {
            Calendar calendarFirst = mDisplayCalendar;

            if (mFramData != null && calendarFirst != null) {
                int span = getGraphSpan();

                // Spans longer than a day plot one averaged row per day. A span of 10080 minutes
                // gives at most 7 rows, at minute offsets 0, 1440, 2880 and so on; days without
                // data give no row.
                if (span > MINUTE_PER_DAY) {

                    int days = span / MINUTE_PER_DAY;
                    Calendar calendar = (Calendar) calendarFirst.clone();

                    for (int i = 0; i < days; i++) {
                        for (LogObject2 log : mGraphDayDataAll) {
                            // The calendar's four-digit year is reduced modulo 100 to match the
                            // two-digit year stored in LogObject2.
                            if (log.dataYear == (calendar.get(Calendar.YEAR) % 100) && log.dataMonth == (calendar.get(Calendar.MONTH) + 1) && log.dataDay == calendar.get(Calendar.DATE)) {
                                int minutes = (int) ((calendar.getTimeInMillis() - calendarFirst.getTimeInMillis()) / MILLIS_OF_MINUTE);

                                ArrayList<Float> array = new ArrayList<>();
                                array.add((float) minutes);

                                float value;

                                value = log.pm25Count > 0 ? log.pm25Total / log.pm25Count : INVALID_VALUE;
                                array.add(value);

                                value = log.pm10Count > 0 ? log.pm10Total / log.pm10Count : INVALID_VALUE;
                                array.add(value);

                                value = (log.vocCount > 0 ? log.vocTotal / log.vocCount : INVALID_VALUE);
                                array.add(value);

                                value = (log.uvCount > 0 ? log.uvTotal / log.uvCount : INVALID_VALUE);
                                array.add(value);

                                value = (log.temperatureCount > 0 ? log.temperatureTotal / log.temperatureCount : INVALID_VALUE);
                                array.add(value);

                                value = (log.humidityCount > 0 ? log.humidityTotal / log.humidityCount : INVALID_VALUE);
                                array.add(value);

                                value = (log.illuminanceCount > 0 ? log.illuminanceTotal / log.illuminanceCount : INVALID_VALUE);
                                array.add(value);

                                value = (log.pressureCount > 0 ? log.pressureTotal / log.pressureCount : INVALID_VALUE);
                                array.add(value);

                                arrayAll.add(array);
                                break;
                            }
                        }
                        calendar.add(Calendar.DATE, 1);

                    }
                } else {
                    // Spans of a day or less plot each logged record whose offset from the window
                    // start is between 0 and span minutes inclusive. Temperature, humidity and
                    // pressure are converted from tenths back to units.
                    Calendar calendar;

                    Calendar cal = Calendar.getInstance();
                    for (LogObject log : mGraphDataAll) {
                        // 日付チェック
                        if (MIN_YEAR < log.dataYear && log.dataYear + YEAR_2K <= cal.get(Calendar.YEAR) && log.dataMonth > 0 && log.dataMonth <= MONTH_PER_YEAR && log.dataDay > 0 && log.dataDay <= MAX_DAY_PER_MONTH && log.dataHour >= 0 && log.dataHour < HOUR_PER_DAY && log.dataMinute >= 0 && log.dataMinute < MINUTE_PER_HOUR) {

                            calendar = Calendar.getInstance();
                            calendar.set(log.dataYear + YEAR_2K, log.dataMonth - 1, log.dataDay, log.dataHour, log.dataMinute, 0);
                            calendar.set(Calendar.MILLISECOND, 0);

                            // Offset in whole minutes; records before the window give negative
                            // values and are excluded by the test below.
                            int minutes = (int) ((calendar.getTimeInMillis() - calendarFirst.getTimeInMillis()) / MILLIS_OF_MINUTE);

                            if (minutes >= 0 && minutes <= span) {
                                mCallbacks.debugMessage("diffMinutes:" + minutes);

                                ArrayList<Float> array = new ArrayList<>();

                                array.add((float) minutes);
                                array.add((float) log.pm25);
                                array.add((float) log.pm10);
                                array.add((float) log.voc);
                                array.add((float) log.uv);
                                array.add((float) (log.temperature != INVALID_VALUE ? log.temperature / 10.0 : INVALID_VALUE));
                                array.add((float) (log.humidity != INVALID_VALUE ? log.humidity / 10.0 : INVALID_VALUE));
                                array.add((float) log.illuminance);
                                array.add((float) (log.pressure != INVALID_VALUE ? log.pressure / 10.0 : INVALID_VALUE));

                                arrayAll.add(array);
                            }
                        } else {
                            mCallbacks.debugMessage("invalid date");
                        }

                    }
                }

                // 時刻ソート（昇順）
                Collections.sort(arrayAll, new Comparator<ArrayList<Float>>() {
                    @Override
                    public int compare(ArrayList<Float> p1, ArrayList<Float> p2) {
                        // Orders rows by their first element, the minute offset.
                        return p1.get(0).compareTo(p2.get(0));
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return arrayAll;
    }

    public File getCSVFile() {
        try {

            // Writes every valid record in mFramData to PM25Log.csv in the cache directory,
            // overwriting any earlier copy. Returns the file, or null when there is no log file or
            // writing fails.
            if (existFile() && mFramData != null) {
                Calendar current = Calendar.getInstance();
                byte[] buffer = mFramData;

                String fileName = "PM25Log.csv";
                File csvFile = new File(mContext.getCacheDir(), fileName);
                FileOutputStream outputStream = new FileOutputStream(csvFile);

                // UTF-8 byte-order mark written as raw bytes before the writer is attached, so the
                // file begins with it.
                outputStream.write(0xef);
                outputStream.write(0xbb);
                outputStream.write(0xbf);              //ファイル先頭に追記（BOM）

                OutputStreamWriter osw = new OutputStreamWriter(outputStream, "UTF-8");
                BufferedWriter bw = new BufferedWriter(osw);

                bw.write(mContext.getString(R.string.measure_time) + "," + mContext.getString(R.string.pm25) + "(" + mContext.getString(R.string.pm_unit) + ")," + mContext.getString(R.string.pm10) + "(" + mContext.getString(R.string.pm_unit) + ")," + mContext.getString(R.string.voc) + "(" + mContext.getString(R.string.voc_unit) + ")," + mContext.getString(R.string.uv) + "(" + mContext.getString(R.string.uv_unit) + ")," + mContext.getString(R.string.temperature) + "(" + mContext.getString(R.string.temperature_unit) + ")," + mContext.getString(R.string.humidity) + "(" + mContext.getString(R.string.humidity_unit) + ")," + mContext.getString(R.string.light) + "(" + mContext.getString(R.string.illuminance_unit) + ")," + mContext.getString(R.string.pressure) + "(" + mContext.getString(R.string.pressure_unit) + ")\n");

                ArrayList<String> arrayData = new ArrayList<>();

                int i = 0;
                while (i + FRAM_DATA_SIZE <= buffer.length) {
                    LogObject log = new LogObject(buffer, i);

                    // 日付チェック
                    if (MIN_YEAR < log.dataYear && log.dataYear + YEAR_2K <= current.get(Calendar.YEAR) && log.dataMonth > 0 && log.dataMonth <= MONTH_PER_YEAR && log.dataDay > 0 && log.dataDay <= MAX_DAY_PER_MONTH && log.dataHour >= 0 && log.dataHour < HOUR_PER_DAY && log.dataMinute >= 0 && log.dataMinute < MINUTE_PER_HOUR) {

                        String pm25 = "-";
                        String pm10 = "-";
                        String voc = "-";
                        String uv = "-";
                        String temp = "-";
                        String hum = "-";
                        String ill = "-";
                        String pre = "-";

                        if (log.pm25 != INVALID_VALUE) {
                            pm25 = String.valueOf(log.pm25);
                        }
                        if (log.pm10 != INVALID_VALUE) {
                            pm10 = String.valueOf(log.pm10);
                        }
                        if (log.voc != INVALID_VALUE) {
                            voc = String.valueOf(log.voc);
                        }
                        if (log.uv != INVALID_VALUE) {
                            uv = String.valueOf(log.uv);
                        }

                        if (log.temperature != INVALID_VALUE) {
                            temp = String.valueOf(log.temperature / 10.0);
                        }
                        if (log.humidity != INVALID_VALUE) {
                            hum = String.valueOf(log.humidity / 10.0);
                        }
                        if (log.illuminance != INVALID_VALUE) {
                            ill = String.valueOf(log.illuminance);
                        }
                        if (log.pressure != INVALID_VALUE) {
                            pre = String.valueOf(log.pressure / 10.0);
                        }

                        // Rows start with a zero-padded date, such as "2xxx/MM/dd HH:mm", so the
                        // plain string sort below puts them in time order. Missing values appear
                        // as "-".
                        String data = String.format("%04d/%02d/%02d %02d:%02d,%s,%s,%s,%s,%s,%s,%s,%s\n", log.dataYear + YEAR_2K, log.dataMonth, log.dataDay, log.dataHour, log.dataMinute, pm25, pm10, voc, uv, temp, hum, ill, pre);

                        arrayData.add(data);
                    }
                    i += FRAM_DATA_SIZE;
                }

                // 時刻ソート（昇順）
                Collections.sort(arrayData, new Comparator<String>() {
                    @Override
                    public int compare(String p1, String p2) {
                        // Sorting whole lines orders first by the fixed-width timestamp; lines
                        // with the same minute are then ordered by their value text.
                        return p1.compareTo(p2);
                    }
                });

                for (String data : arrayData) {
                    bw.write(data);
                }

                bw.flush();
                bw.close();

                osw.close();
                outputStream.close();

                return csvFile;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // ブロードキャスト
    private void updateState(String action, String address) {
        // Every broadcast carries this device's address under ADDRESS, so receivers can filter by
        // device.
        Intent intent = new Intent(action);
        intent.putExtra(ADDRESS, address);
        mContext.sendBroadcast(intent);
    }

    // バイトデータ -> 文字列変換
    private static String byteArrayToHex(byte[] ba) {
        // Two lower-case hex digits per byte, used only for debug messages; {0x01, 0xAB} gives
        // "01ab".
        StringBuilder sb = new StringBuilder(ba.length * 2);
        for (byte b : ba) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public String getWaitInitial() {
        String message = "";
        // Remaining VOC warm-up time as text. Under an hour it is just the minute count. Otherwise
        // it is hours, the localised hour word, then minutes: mInitialCount 100 leaves 2780
        // minutes, shown as "46" + hour + "20". Empty when unknown or finished.
        if (mInitialCount >= 0 && mInitialCount < MAX_INITIAL_COUNT) {
            int count = MAX_INITIAL_COUNT - mInitialCount;
            if (count < MINUTE_PER_HOUR) {
                message = String.valueOf(count);
            } else {
                int hour = count / MINUTE_PER_HOUR;
                int minute = count % MINUTE_PER_HOUR;
                message = String.valueOf(hour) + mContext.getString(R.string.hour) + String.valueOf(minute);
            }
        }

        return message;
    }

    public int getWaitPower() {
        int minutes = 0;
        // Minutes of power stabilisation left, for example count 5 gives 15. Returns 0 when the
        // count is unknown or has reached 20.
        if (mPowerCount >= 0 && mPowerCount < MAX_POWER_COUNT) {
            minutes = MAX_POWER_COUNT - mPowerCount;

        }

        return minutes;
    }

    public int VOCStatus() {
        // Returns 2 during VOC warm-up, 1 during power stabilisation, 0 when both have finished,
        // and -1 otherwise, including before the header has been read. The one-minute timer
        // re-reads the header while this is positive.
        if (mInitialCount >= 0 && mInitialCount < MAX_INITIAL_COUNT) {
            return 2;
        } else if (mPowerCount >= 0 && mPowerCount < MAX_POWER_COUNT) {
            return 1;
        } else if (mInitialCount >= MAX_INITIAL_COUNT && mPowerCount >= MAX_POWER_COUNT) {
            return 0;
        } else {
            return -1;
        }
    }
}
