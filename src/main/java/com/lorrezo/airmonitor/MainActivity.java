/*
 * Runs the app's single screen: a list of BLE peripherals kept in MainApp and, for a selected
 * device, a readings pane (mode 0), a logged-data graph (mode 1) and a settings pane (mode 2).
 * Broadcasts carry an action and an address, and the receiver hands them to updateState or to one
 * of the three pane methods. Each pane method redraws only for the selected device's active pane.
 * User input changes state in MainApp or on the selected BlePeripheral, then calls those same
 * methods. Device commands run in AsyncTasks that poll reply fields on the peripheral, with three
 * tries per command.
 */
package com.lorrezo.airmonitor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static com.lorrezo.airmonitor.BlePeripheral.ACTION_GRAPH;
import static com.lorrezo.airmonitor.BlePeripheral.ACTION_INFO;
import static com.lorrezo.airmonitor.BlePeripheral.ACTION_LIST;
import static com.lorrezo.airmonitor.BlePeripheral.ACTION_SETTING;
import static com.lorrezo.airmonitor.BlePeripheral.ADDRESS;
import static com.lorrezo.airmonitor.BlePeripheral.END_PAIRING;
import static com.lorrezo.airmonitor.BlePeripheral.FRAM_MAX;
import static com.lorrezo.airmonitor.BlePeripheral.FRAM_MIN;
import static com.lorrezo.airmonitor.BlePeripheral.INVALID_VALUE;
import static com.lorrezo.airmonitor.BlePeripheral.MILLIS_OF_MINUTE;
import static com.lorrezo.airmonitor.BlePeripheral.MINUTE_PER_DAY;
import static com.lorrezo.airmonitor.BlePeripheral.MINUTE_PER_HOUR;
import static com.lorrezo.airmonitor.BlePeripheral.SET_FLAG;

/**
 * One instance is the listener for every clickable, checkable and selectable widget it owns, so
 * each handler switches on the view id; the PeripheralAdapter and AlertDlgFragment callbacks also
 * land here. Nearly all state it reads and writes sits in MainApp (selection, mode, warning type,
 * axis lock, graph data) or on the selected BlePeripheral, not in fields of this class.
 */
public class MainActivity extends Activity implements PeripheralAdapter.Callbacks, AlertDlgFragment.AlertDlgInterface, View.OnTouchListener, View.OnClickListener, View.OnLongClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Length in milliseconds of one scan; the timer set in scanLeDevice stops scanning and
     * dismisses the progress dialog after it.
     */
    private static final long SCAN_PERIOD = 3000;
    /**
     * Request code for the system prompt to turn Bluetooth on; onActivityResult restarts
     * scanLeDevice when it returns with RESULT_OK.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the coarse location permission asked for before scanning on Android 6.0 and
     * later; a grant in onRequestPermissionsResult restarts the scan.
     */
    private static final int REQUEST_SCAN = 2;

    /**
     * The Application object, so the selection, mode and peripheral list it holds outlast this
     * activity's views.
     */
    private MainApp mApp;
    /**
     * Built over mApp.mPeripherals itself, so changes to that list show only after
     * notifyDataSetChanged, which updateState and connectDevice call.
     */
    private PeripheralAdapter mAdapterDevice;

    /**
     * Progress dialog of the scan, or null. scanLeDevice stores a newly built dialog only while
     * this is null; the cancel button and onStop clear it.
     */
    private AlertDialog mScanDialog = null;

    /**
     * Warning panel pieces, together with mImageWarning below: the level bar and the speech bubble
     * behind the message text. updateInfo shows or hides them as a group.
     */
    private ImageView mImageBar;
    private ImageView mImageMessage;

    /**
     * Step through mOneShotData of the selected device; updateInfo shows each arrow only when a
     * step that way is possible.
     */
    private ImageView mImageArrowLeft;
    private ImageView mImageArrowRight;

    private ImageView mImageWarning;
    private TextView mTextPM25;
    private TextView mTextPM10;
    private TextView mTextVOC;
    private TextView mTextTemperature;
    private TextView mTextHumidity;
    private TextView mTextUV;
    private TextView mTextIlluminance;
    private TextView mTextPressure;
    private TextView mTextTime2;
    private TextView mTextGraphStart;
    private TextView mTextGraphEnd;
    private TextView mTextWarning;
    private TextView mTextMin;
    private TextView mTextMax;
    /**
     * Backgrounds of the warning panel: the first takes the color of the reading being judged, the
     * second a rounded fill in the level's color.
     */
    private View mBackWarning;
    private View mBackWarning2;
    /**
     * A text label, not a progress bar, showing how much of the device's log memory has been read.
     */
    private TextView mProgressRead;
    private TextView mTextLevelVOC;
    private TextView mTextLevelPM25;
    private TextView mTextLevelPM10;

    private Button mButtonBack1;
    private Button mButtonNext1;
    private Button mButtonFirst;
    private Button mButtonLast;
    private ImageButton mButtonMail;
    private ImageButton mButtonChange;
    private Button mButtonUpdate;
    private ToggleButton mButtonAxis;
    private ToggleButton mButtonPM10;
    private ToggleButton mButtonPM25;
    private ToggleButton mButtonVOC;
    private ToggleButton mButtonTemp;
    private ToggleButton mButtonHumidity;
    private ToggleButton mButtonUV;
    private ToggleButton mButtonLight;
    private ToggleButton mButtonPressure;
    private Switch mSwitchBuzzer;
    private Switch mSwitchAlert;
    private Spinner mSpinnerBuzzerSpan;
    private Spinner mSpinnerBuzzerType;
    private Spinner mSpinnerBuzzerLevel;
    private Spinner mSpinnerAlertType;
    private Spinner mSpinnerAlertLevel;
    private Spinner mSpinnerAlertType2;
    private Spinner mSpinnerAlertLevel2;
    private Spinner mSpinnerPowerLED;
    private Spinner mSpinnerLevelLED;
    private RadioGroup mGroupSpan;
    private Button mButtonMeasure;
    private Button mButtonOneShot;
    private TextView mTextFM3Firmware;
    private TextView mTextBLEFirmware;
    private TextView mTextLEDMode;

    /**
     * Adapters kept as fields because setAdapterLevel and updateSetting rebuild their entries at
     * run time; the adapters held only in locals never change after onCreate.
     */
    private ArrayAdapter<String> adapterLevelBuzzer = null;
    private ArrayAdapter<String> adapterLevel = null;
    private ArrayAdapter<String> adapterType2 = null;
    private ArrayAdapter<String> adapterLevel2 = null;

    /**
     * Created in code in onCreate rather than from the layout; updateGraph and SetGraphData give
     * it data, labels, offset and axis lock before invalidating it.
     */
    private GraphView mGraphView;
    private ListView mListDevice;
    /**
     * The three panes of the device view; updateState shows the one matching mApp.mMode and hides
     * the device list while a device is selected.
     */
    private View mViewGraph;
    private View mViewInformation;
    private View mViewSetting;

    /**
     * At most one pending scan stop; a new scan, the cancel button and onStop cancel the previous
     * one.
     */
    private Timer mScanTimer = null;

    /**
     * Separate detectors because the readings pane reacts only to flings and the graph only to
     * scrolls; onTouch picks one by view.
     */
    private GestureDetector mInfoGestureDetector = null;
    private GestureDetector mGraphGestureDetector = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast holds only if the manifest names MainApp as the application class; every other
        // method depends on mApp.
        mApp= (MainApp) getApplication();

        // Phones are held in portrait; devices whose resources set isTablet keep rotating.
        if(this.getResources().getBoolean(R.bool.isTablet)==false) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_main);

        mViewGraph=findViewById(R.id.layout_graph);
        mViewInformation=findViewById(R.id.layout_information);
        mViewSetting=findViewById(R.id.layout_setting);

        mBackWarning=findViewById(R.id.backWarning);
        mBackWarning2=findViewById(R.id.backWarning2);
        // Tapping a reading tile picks which reading drives the warning panel, and the tab buttons
        // switch panes or open dialogs; onClick ignores all of these while no device is selected.
        findViewById(R.id.backPM10).setOnClickListener(this);
        findViewById(R.id.backPM25).setOnClickListener(this);
        findViewById(R.id.backVOC).setOnClickListener(this);
        findViewById(R.id.radio_graph).setOnClickListener(this);
        findViewById(R.id.radio_setting).setOnClickListener(this);
        findViewById(R.id.radio_link).setOnClickListener(this);
        findViewById(R.id.radio_help).setOnClickListener(this);

        mButtonBack1 = (Button) findViewById(R.id.buttonBack1);
        mButtonBack1.setOnClickListener(this);
        mButtonNext1 = (Button) findViewById(R.id.buttonNext1);
        mButtonNext1.setOnClickListener(this);
        mButtonFirst = (Button) findViewById(R.id.buttonFirst);
        mButtonFirst.setOnClickListener(this);
        mButtonLast = (Button) findViewById(R.id.buttonLast);
        mButtonLast.setOnClickListener(this);
        mButtonMail = (ImageButton) findViewById(R.id.buttonMail);
        mButtonMail.setOnClickListener(this);
        mButtonChange = (ImageButton) findViewById(R.id.buttonChange);
        mButtonChange.setOnClickListener(this);
        // Toggles and switches report through onCheckedChanged(CompoundButton, boolean); the
        // graph-type toggles behave as one radio group because SetGraphData checks exactly one of
        // them each time.
        mButtonAxis = (ToggleButton) findViewById(R.id.buttonAxis);
        mButtonAxis.setOnCheckedChangeListener(this);
        mButtonPM25 = (ToggleButton) findViewById(R.id.buttonPM25);
        mButtonPM25.setOnCheckedChangeListener(this);
        mButtonPM10 = (ToggleButton) findViewById(R.id.buttonPM10);
        mButtonPM10.setOnCheckedChangeListener(this);
        mButtonVOC = (ToggleButton) findViewById(R.id.buttonVOC);
        mButtonVOC.setOnCheckedChangeListener(this);
        mButtonUV = (ToggleButton) findViewById(R.id.buttonUV);
        mButtonUV.setOnCheckedChangeListener(this);
        mButtonTemp = (ToggleButton) findViewById(R.id.buttonTemperature);
        mButtonTemp.setOnCheckedChangeListener(this);
        mButtonHumidity = (ToggleButton) findViewById(R.id.buttonHumidity);
        mButtonHumidity.setOnCheckedChangeListener(this);
        mButtonLight = (ToggleButton) findViewById(R.id.buttonLight);
        mButtonLight.setOnCheckedChangeListener(this);
        mButtonPressure = (ToggleButton) findViewById(R.id.buttonPressure);
        mButtonPressure.setOnCheckedChangeListener(this);
        mSwitchBuzzer=(Switch) findViewById(R.id.switchBuzzer);
        mSwitchBuzzer.setOnCheckedChangeListener(this);
        mSwitchAlert=(Switch) findViewById(R.id.switchAlert);
        mSwitchAlert.setOnCheckedChangeListener(this);

        mListDevice = (ListView) findViewById(R.id.listDevice);
        // The adapter calls back into editDevice, selectDevice and connectDevice through
        // PeripheralAdapter.Callbacks.
        mAdapterDevice = new PeripheralAdapter(this, mApp.mPeripherals);
        mListDevice.setAdapter(mAdapterDevice);

        ArrayAdapter<String> adapterSpan = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterSpan.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Six entries "5" to "30"; position p stands for (p+1)*5 minutes in onItemSelected, and
        // updateSetting maps back with span/5-1, so 15 minutes is position 2.
        for (int idx = 5; idx <= 30; idx += 5) {
            adapterSpan.add(String.valueOf(idx));
        }

        // Buzzer levels start at level2, so the stored level is position+2: position 0 is level 2
        // and position 3 is level 5. setAdapterLevel later resizes this list to suit the chosen
        // reading.
        adapterLevelBuzzer = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterLevelBuzzer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterLevelBuzzer.add(getString(R.string.level2));
        adapterLevelBuzzer.add(getString(R.string.level3));
        adapterLevelBuzzer.add(getString(R.string.level4));
        adapterLevelBuzzer.add(getString(R.string.level5));

        // Same position+2 mapping as the buzzer levels, for the first alert.
        adapterLevel = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterLevel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterLevel.add(getString(R.string.level2));
        adapterLevel.add(getString(R.string.level3));
        adapterLevel.add(getString(R.string.level4));
        adapterLevel.add(getString(R.string.level5));

        // The leading "-" at position 0 means no second alert level, stored as 0; any other
        // position p stores p+1, so position 1 is level 2.
        adapterLevel2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterLevel2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterLevel2.add("-");
        adapterLevel2.add(getString(R.string.level2));
        adapterLevel2.add(getString(R.string.level3));
        adapterLevel2.add(getString(R.string.level4));
        adapterLevel2.add(getString(R.string.level5));

        // The order fixes the reading codes used throughout the settings: position+1 gives 1
        // PM2.5, 2 PM10, 3 VOC, 4 UV, 5 temperature, 6 humidity, matching the exclusions in
        // updateSetting.
        ArrayAdapter<String> adapterTypeBuzzer = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterTypeBuzzer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterTypeBuzzer.add(getString(R.string.pm25));
        adapterTypeBuzzer.add(getString(R.string.pm10_title));
        adapterTypeBuzzer.add(getString(R.string.voc));
        adapterTypeBuzzer.add(getString(R.string.uv));
        adapterTypeBuzzer.add(getString(R.string.temperature));
        adapterTypeBuzzer.add(getString(R.string.humidity));

        // Same order for the first alert type; mSpinnerLevelLED shares this very instance below.
        ArrayAdapter<String> adapterType = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterType.add(getString(R.string.pm25));
        adapterType.add(getString(R.string.pm10_title));
        adapterType.add(getString(R.string.voc));
        adapterType.add(getString(R.string.uv));
        adapterType.add(getString(R.string.temperature));
        adapterType.add(getString(R.string.humidity));

        // Starts with only "-"; updateSetting refills it with every reading except the first
        // alert's type each time it runs.
        adapterType2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterType2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterType2.add("-");

        // Positions map to LED settings in onItemSelected: 0 shows levels (LED mode is the level
        // spinner position+1), 1 keeps only the power LED (mode 0), 2 turns the power LED off.
        ArrayAdapter<String> adapterMode = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapterMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterMode.add(getString(R.string.led_display_level));
        adapterMode.add(getString(R.string.led_only_power));
        adapterMode.add(getString(R.string.led_off));

        mSpinnerBuzzerSpan = (Spinner) findViewById(R.id.spinnerBuzzerSpan);
        mSpinnerBuzzerSpan.setAdapter(adapterSpan);
        mSpinnerBuzzerType = (Spinner) findViewById(R.id.spinnerBuzzerType);
        mSpinnerBuzzerType.setAdapter(adapterTypeBuzzer);
        mSpinnerBuzzerLevel= (Spinner) findViewById(R.id.spinnerBuzzerLevel);
        mSpinnerBuzzerLevel.setAdapter(adapterLevelBuzzer);
        mSpinnerAlertType = (Spinner) findViewById(R.id.spinnerAlertType1);
        mSpinnerAlertType.setAdapter(adapterType);
        mSpinnerAlertLevel = (Spinner) findViewById(R.id.spinnerAlertLevel1);
        mSpinnerAlertLevel.setAdapter(adapterLevel);
        mSpinnerAlertType2 = (Spinner) findViewById(R.id.spinnerAlertType2);
        mSpinnerAlertType2.setAdapter(adapterType2);
        mSpinnerAlertLevel2 = (Spinner) findViewById(R.id.spinnerAlertLevel2);
        mSpinnerAlertLevel2.setAdapter(adapterLevel2);
        mSpinnerPowerLED = (Spinner) findViewById(R.id.spinnerPowerLED);
        mSpinnerPowerLED.setAdapter(adapterMode);
        // The LED level spinner reuses adapterType, so its position+1 is the same reading code as
        // the alert type; updateSetting maps getLEDMode()-1 back to a position.
        mSpinnerLevelLED = (Spinner) findViewById(R.id.spinnerLevelLED);
        mSpinnerLevelLED.setAdapter(adapterType);

        mGroupSpan=(RadioGroup) findViewById(R.id.groupSpan);

        // If the package lookup fails, the version text stays empty and the exception is only
        // printed.
        String version = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView text = (TextView) findViewById(R.id.textAppVersion);
        text.setText(version);
        mTextFM3Firmware=(TextView)findViewById(R.id.textFM3Version);
        mTextBLEFirmware=(TextView)findViewById(R.id.textBLEVersion);

        mImageBar = (ImageView) findViewById(R.id.imageBar);
        mImageMessage=(ImageView) findViewById(R.id.imageMessage);
        mImageArrowLeft = (ImageView) findViewById(R.id.imageArrowLeft);
        mImageArrowRight = (ImageView) findViewById(R.id.imageArrowRight);
        mImageArrowLeft.setOnClickListener(this);
        mImageArrowRight.setOnClickListener(this);
        mTextTime2=(TextView) findViewById(R.id.text_time2);
        mTextPM25=(TextView)findViewById(R.id.text_pm25);
        mTextPM10=(TextView)findViewById(R.id.text_pm10);
        mTextVOC=(TextView)findViewById(R.id.text_voc);
        mTextTemperature=(TextView)findViewById(R.id.text_temperature);
        mTextHumidity=(TextView)findViewById(R.id.text_humidity);
        mTextIlluminance=(TextView)findViewById(R.id.text_illuminance);
        mTextPressure=(TextView)findViewById(R.id.text_pressure);
        mTextUV=(TextView)findViewById(R.id.text_uv);
        mTextGraphStart=(TextView)findViewById(R.id.text_graph_start);
        mTextGraphEnd=(TextView)findViewById(R.id.text_graph_end);
        mTextWarning=(TextView)findViewById(R.id.textWarning);
        mTextMin=(TextView)findViewById(R.id.textLevelMin);
        mTextMax=(TextView)findViewById(R.id.textLevelMax);
        mImageWarning=(ImageView)findViewById(R.id.imageWarning);
        mProgressRead=(TextView) findViewById(R.id.textRead);
        mTextLevelPM10=(TextView)findViewById(R.id.TextLevelPM10);
        mTextLevelPM25=(TextView)findViewById(R.id.TextLevelPM25);
        mTextLevelVOC=(TextView)findViewById(R.id.TextLevelVOC);
        mTextLEDMode=(TextView) findViewById(R.id.textLEDMode);
        mButtonMeasure=(Button)findViewById(R.id.buttonMeasure);
        mButtonMeasure.setOnClickListener(this);
        mButtonOneShot=(Button)findViewById(R.id.buttonOneShot);
        mButtonOneShot.setOnClickListener(this);
        mButtonUpdate=(Button)findViewById(R.id.buttonUpdate);
        mButtonUpdate.setOnClickListener(this);
        findViewById(R.id.buttonHelpLevel1).setOnClickListener(this);
        findViewById(R.id.buttonHelpLevel2).setOnClickListener(this);
        findViewById(R.id.buttonHelpLevel3).setOnClickListener(this);

        // mLock starts from the app-wide axis lock, so the graph keeps that setting when the
        // activity is rebuilt.
        mGraphView = new GraphView(this);
        mGraphView.mLock=mApp.mAxisLock;

        LinearLayout graphParent = (LinearLayout) findViewById(R.id.graph_sensor);
        graphParent.addView(mGraphView);
        // Touches on the graph and on viewInfo go through onTouch to the matching gesture
        // detector.
        mGraphView.setOnTouchListener(this);
        findViewById(R.id.viewInfo).setOnTouchListener(this);

        // Registered here and unregistered in onDestroy, so updates keep arriving between onStop
        // and onStart; each update method still checks mode and address before touching views.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LIST);
        filter.addAction(ACTION_INFO);
        filter.addAction(ACTION_GRAPH);
        filter.addAction(ACTION_SETTING);
        filter.addAction(END_PAIRING);
        this.registerReceiver(mReceiver, filter);

        // onDown returns true so the detector keeps receiving the rest of the gesture; without it
        // no fling would be reported.
        mInfoGestureDetector= new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                debugMessage("onFling:" + velocityX + "," + velocityY);
                // Only mostly horizontal flings count. A rightward fling (positive velocityX)
                // moves to the next higher index and a leftward one to the next lower, as the left
                // and right arrows do, and the index stays within 0..size-1. With three entries at
                // index 2, a rightward fling changes nothing.
                if (Math.abs(velocityX) > Math.abs(velocityY) && mApp.mSelectedDevice!=null) {

                    BlePeripheral.LogObject log=null;
                    int size=mApp.mSelectedDevice.mOneShotData.size();
                    if((mApp.mSelectedDevice.mOneShotNumber+1)<size && velocityX>0) {
                        mApp.mSelectedDevice.mOneShotNumber++;
                        log=mApp.mSelectedDevice.mOneShotData.get(mApp.mSelectedDevice.mOneShotNumber);
                    }
                    if(mApp.mSelectedDevice.mOneShotNumber>0 && size>0 && velocityX<0){
                        mApp.mSelectedDevice.mOneShotNumber--;
                        log=mApp.mSelectedDevice.mOneShotData.get(mApp.mSelectedDevice.mOneShotNumber);
                    }
                    // updateParam copies the chosen entry's readings into the device fields that
                    // updateInfo displays.
                    if(log!=null) {
                        mApp.mSelectedDevice.updateParam(log);
                        updateInfo(mApp.mSelectedDevice.mAddress);
                    }
                }
                return false;
            }
        });
        // Only scrolling moves the graph; flings and taps are consumed without effect.
        mGraphGestureDetector= new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                debugMessage("onScroll:" + distanceX + "," + distanceY);
                if (mApp.mSelectedDevice != null) {
                    int pageCount = mApp.mSelectedDevice.getGraphSpan();
                    // Converts drag distance in pixels into minutes of the shown span: with a
                    // 1440-minute span on a 720-pixel view, a 30-pixel drag gives 60.
                    // GestureDetector reports distanceX as old minus new x, so dragging left gives
                    // a positive value and moves later in time. The cast truncates toward zero,
                    // and each event is computed on its own.
                    int value = (int) (pageCount * distanceX / mGraphView.getWidth());
                    if (mApp.mSelectedDevice.mDisplayCalendar != null && value != 0) {
                        // For spans longer than MINUTE_PER_DAY, moves of MINUTE_PER_HOUR minutes
                        // or less are dropped, so slow drags on a long span move nothing.
                        if (pageCount <= MINUTE_PER_DAY || Math.abs(value) > MINUTE_PER_HOUR) {
                            changeGraphTime(value);
                        }

                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return true;
            }
        });
    }
    /**
     * Returns the detector's answer for viewInfo and the graph, telling the view whether the event
     * was consumed; any other view falls back to the activity's own touch handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        debugMessage("onTouch:"+event.getPointerCount());
        return (v.getId() == R.id.viewInfo) ? mInfoGestureDetector.onTouchEvent(event) : (v.getId() == mGraphView.getId()) ? mGraphGestureDetector.onTouchEvent(event) : super.onTouchEvent(event) ;
    }
    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the menu, redraws the pane for the current selection (or the list when none),
        // and starts a scan by itself only while the peripheral list is empty.
        invalidateOptionsMenu();

        if(mApp.mSelectedDevice!=null) {
            updateState(mApp.mSelectedDevice.mAddress);
        }
        else{
            updateState(null);
        }
        if(mApp.mPeripherals.size()==0){
            scanLeDevice();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stopping the scan, dialog and timer here keeps the timer's callback from running against
        // a stopped activity; the receiver stays registered until onDestroy.
        mApp.stopScan();
        if(mScanDialog!=null && mScanDialog.isShowing()){
            mScanDialog.dismiss();
            mScanDialog=null;
        }
        if(mScanTimer!=null){
            mScanTimer.cancel();
            mScanTimer = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Nothing is put in the bundle; selection, mode and graph position live in mApp and on the
        // peripheral.
        super.onSaveInstanceState(state);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registerReceiver in onCreate; leaving it registered would leak the destroyed
        // activity through the receiver.
        this.unregisterReceiver(mReceiver);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    // ADDRESS may be absent, giving null; updateState still switches panes and
                    // refreshes the list, while the three pane methods do nothing without an
                    // address.
                    String address = intent.getStringExtra(ADDRESS);
                    switch (action) {
                        case ACTION_LIST:
                            updateState(address);
                            break;
                        case ACTION_INFO:
                            updateInfo(address);
                            break;
                        case ACTION_GRAPH:
                            updateGraph(address);
                            break;
                        case ACTION_SETTING:
                            updateSetting(address);
                            break;
                        case END_PAIRING:
                            onEndPairing(address);
                            break;
                    }
                }
            }
        }
    };
    /**
     * Two-level back: from the graph or settings pane return to the readings pane (mode 0); from
     * the readings pane clear the selection and show the list. The connection is left as it is.
     */
    private void backMenu() {
        if(mApp.mSelectedDevice!=null){
            if(mApp.mMode==0)
                mApp.mSelectedDevice=null;
            else
                mApp.mMode=0;
            updateState( (mApp.mSelectedDevice!=null) ? mApp.mSelectedDevice.mAddress : null );
        }
    }
    /**
     * Finishes the activity only from the list; with a device selected, Back moves up one level
     * instead.
     */
    @Override
    public void onBackPressed() {

        if(mApp.mSelectedDevice!=null){
            backMenu();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    /**
     * Search is offered only in the list, and help only on the device's pages.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item=menu.findItem(R.id.action_search);
        item.setVisible(mApp.mSelectedDevice==null);
        item=menu.findItem(R.id.action_help);
        item.setVisible(mApp.mSelectedDevice!=null);
        return true;
    }

    /**
     * Home (the action bar up arrow) acts as Back; help shows the graph help image in graph mode
     * and the online manual otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case android.R.id.home:
                backMenu();
                break;
            case R.id.action_search:
                scanLeDevice();
                break;
            case R.id.action_help:
                if(mApp.mMode==1){
                    helpDialog(R.drawable.help_graph);
                }
                else{
                    helpURL();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void debugMessage(String message){
        mApp.debugMessage(message);
    }
    /**
     * Runs when END_PAIRING arrives: the freshly paired device is asked for a name, and cancelling
     * that prompt unregisters it (see renameDialog).
     */
    private void onEndPairing(String address){

        if(address!=null) {
            BlePeripheral device= mApp.getBtInfoData(address);
            if(device!=null){
                renameDialog(device, R.string.input_device);
            }
        }
    }

    /**
     * Picks a level by scanning threshold from the top down and stopping at the first index whose
     * threshold param reaches; that index selects color, warning id and level text. With
     * thresholds {0, 10, 20}, a reading of 15 stops at index 1. A reading below every threshold
     * leaves backColor 0, which clears the text. Returns the warning string id, or 0 when none
     * applies.
     */
    private int setLevel(TextView text, int param, int[] threshold, int[] warnings, int[] levels){

        int Warning = 0;
        int backColor=0;
        int[] colors = {R.color.level_color1, R.color.level_color2, R.color.level_color3, R.color.level_color4, R.color.level_color5, R.color.level_color6};

        // Negative readings hide the level box, but its text and border are still updated below.
        text.setVisibility((param<0) ? View.INVISIBLE : View.VISIBLE);
        for(int idx = threshold.length-1; idx >=0; idx--){
            if(param<threshold[idx])
                continue;
            // Each index is checked against the array lengths, so a threshold table longer than
            // colors, warnings or levels yields a partial result instead of failing.
            if(idx<colors.length)
                backColor=colors[idx];
            if(idx<warnings.length)
                Warning=warnings[idx];
            if(idx<levels.length)
                text.setText(levels[idx]);
            break;
        }
        GradientDrawable border1 = new GradientDrawable();
        if(backColor!=0 ) {
            border1.setColor(getColorWrapper(getApplicationContext(),backColor));
        }
        else {
            text.setText("");
        }
        // A 1-pixel white outline is drawn in every case, with or without fill.
        border1.setStroke(1, 0xFFFFFFFF);
        text.setBackground(border1);
        return Warning;
    }

    /**
     * Readings that arrive as scaled integers are shown divided by div: 235 with div 10 prints
     * "23.5". INVALID_VALUE prints "-".
     */
    private void setValue(TextView text, int param, float div){
        if(param!=INVALID_VALUE) {
            text.setText(String.valueOf(param / div));
        }
        else
            text.setText("-");
    }
    /**
     * Whole-number readings shown as they are, with the same "-" for INVALID_VALUE.
     */
    private void setValue(TextView text, int param){

        if(param!=INVALID_VALUE) {
            text.setText(String.valueOf(param));
        }
        else
            text.setText("-");
    }
    /**
     * Redraws the readings pane only when it is showing (mode 0) and the broadcast concerns the
     * selected device. It sets the measure and one-shot buttons from the device's status, prints
     * each reading, colors the PM and VOC levels, then builds the warning panel for the reading
     * picked by mApp.mWarningType. Any exception is printed and leaves the pane partly updated.
     */
    private void updateInfo(String address){

        try {
            debugMessage("updateInfo:"+address);
            if (mApp.mSelectedDevice != null && mApp.mMode==0 && address!=null && mApp.mSelectedDevice.mAddress.equals(address)) {

                // A positive mStatus is treated as auto measurement running: the button is
                // highlighted and its label carries the interval.
                mButtonMeasure.setBackgroundColor(getColorWrapper(getApplicationContext(),mApp.mSelectedDevice.mStatus > 0 ? R.color.auto_measure_color : R.color.text_color));
                if(mApp.mSelectedDevice.mStatus>0){
                    // Interval label: 0 or less gives no suffix, under MINUTE_PER_HOUR gives
                    // minutes, otherwise whole hours by integer division, so leftover minutes are
                    // not shown.
                    if(mApp.mSelectedDevice.mInterval<=0){
                        mButtonMeasure.setText(R.string.auto_measure);
                    }
                    else if(mApp.mSelectedDevice.mInterval<MINUTE_PER_HOUR){
                        mButtonMeasure.setText(getString(R.string.auto_measure)+"("+mApp.mSelectedDevice.mInterval+getString(R.string.minute)+")");
                    }
                    else{
                        mButtonMeasure.setText(getString(R.string.auto_measure)+"("+(mApp.mSelectedDevice.mInterval/MINUTE_PER_HOUR)+getString(R.string.hour)+")");
                    }
                }
                else{
                    mButtonMeasure.setText(R.string.measure);
                }
                // TestFlag is set while a background command runs, which keeps both buttons
                // disabled until that task's onPostExecute clears it.
                mButtonMeasure.setEnabled(mApp.mSelectedDevice.isEnabledAutoMeasure() && !mApp.mSelectedDevice.TestFlag);
                // Disabled buttons get disable_color; enabled ones get selector_button_text2 while
                // measuring and selector_button_text otherwise.
                mButtonMeasure.setTextColor(getColorWrapper(getApplicationContext(),mButtonMeasure.isEnabled() ? mApp.mSelectedDevice.mStatus>0 ? R.color.selector_button_text2 : R.color.selector_button_text : R.color.disable_color) );
                mButtonOneShot.setEnabled(mApp.mSelectedDevice.isEnabledOneShot() && !mApp.mSelectedDevice.TestFlag);
                mButtonOneShot.setText((mApp.mSelectedDevice.TestFlag) ? R.string.measuring : R.string.one_shot);
                // The spinner shows only during a one-shot, whose task sets mMeasureTime to the
                // start time and TestFlag to true.
                findViewById(R.id.progressOneShot).setVisibility((mApp.mSelectedDevice.mMeasureTime!=0 && mApp.mSelectedDevice.TestFlag) ? View.VISIBLE :View.GONE);

                if(mApp.mSelectedDevice.time.isEmpty()){
                    mTextTime2.setText("");
                }
                else{
                    mTextTime2.setText(mApp.mSelectedDevice.time);
                }
                // Both arrays are indexed by the threshold index found in setLevel, so level 1
                // sits at index 0.
                int[] levels={R.string.pm_level1,R.string.pm_level2,R.string.pm_level3,R.string.pm_level4,R.string.pm_level5,R.string.pm_level6};
                int[] warnings={R.string.warning1, R.string.warning2, R.string.warning3, R.string.warning4, R.string.warning5, R.string.warning6};
                setValue(mTextPM25,mApp.mSelectedDevice.pm25);
                int pm25Warning=setLevel(mTextLevelPM25,mApp.mSelectedDevice.pm25,BlePeripheral.pm25_threshold,warnings,levels);
                setValue(mTextPM10,mApp.mSelectedDevice.pm10);
                int pm10Warning=setLevel(mTextLevelPM10,mApp.mSelectedDevice.pm10,BlePeripheral.pm10_threshold,warnings,levels);
                // VOC has its own five warning texts, which the VOC loop below uses in place of
                // warnings.
                int[] voc_warnings={R.string.voc_warning1, R.string.voc_warning2, R.string.voc_warning3, R.string.voc_warning4, R.string.voc_warning5};
                setValue(mTextVOC,mApp.mSelectedDevice.voc);
                // The VOC tile takes voc_disable_color while VOCStatus() is positive, matching the
                // warning panel's background further down.
                findViewById(R.id.backVOC).setBackgroundResource((mApp.mSelectedDevice.VOCStatus()>0) ? R.color.voc_disable_color : R.color.voc_color);
                int discomfortWarning = 0;
                int backColor=0;
                int[] colors = {R.color.level_color1, R.color.level_color2, R.color.level_color3, R.color.level_color4, R.color.level_color5, R.color.level_color6};

                // Same top-down threshold search as setLevel, written out here because VOC uses
                // voc_warnings and its status can override the result.
                mTextLevelVOC.setVisibility((mApp.mSelectedDevice.voc<0) ?  View.INVISIBLE :  View.VISIBLE);
                for(int idx = BlePeripheral.voc_threshold.length-1; idx >=0; idx--){
                    if(mApp.mSelectedDevice.voc<BlePeripheral.voc_threshold[idx])
                        continue;
                    if(idx<colors.length)
                        backColor=colors[idx];
                    if(idx<warnings.length)
                        discomfortWarning=voc_warnings[idx];
                    if(idx<levels.length)
                        mTextLevelVOC.setText(levels[idx]);
                    break;
                }
                // A VOCStatus of 1 or 2 replaces the computed level with level_color0 and an
                // adjustment label, whatever the reading is.
                switch(mApp.mSelectedDevice.VOCStatus()){
                    case 1:	// 調整期間
                        backColor = R.color.level_color0;
                        mTextLevelVOC.setText(R.string.adjustment);
                        break;
                    case 2:	// 初期調整期間
                        backColor = R.color.level_color0;
                        mTextLevelVOC.setText(R.string.initial_adjustment);
                        break;
                }

                // Same outline and empty-text rule as setLevel.
                GradientDrawable border1 = new GradientDrawable();
                if(backColor!=0 ) {
                    border1.setColor(getColorWrapper(getApplicationContext(),backColor));
                }
                else {
                    mTextLevelVOC.setText("");
                }
                border1.setStroke(1, 0xFFFFFFFF);
                mTextLevelVOC.setBackground(border1);
                // Temperature, humidity and pressure arrive in tenths; UV and illuminance are
                // whole numbers.
                setValue(mTextTemperature,mApp.mSelectedDevice.temperature,10.0f);
                setValue(mTextHumidity,mApp.mSelectedDevice.humidity,10.0f);
                setValue(mTextUV,mApp.mSelectedDevice.uv);
                setValue(mTextIlluminance,mApp.mSelectedDevice.illuminance);
                setValue(mTextPressure,mApp.mSelectedDevice.pressure,10.0f);
                int warningText;
                // mWarningType picks the reading behind the warning panel: 2 is VOC, 0 is PM10,
                // and any other value (1 from the PM2.5 tile) is PM2.5. The tiles set it in
                // onClick.
                switch (mApp.mWarningType){
                    case 2:
                        mBackWarning.setBackgroundResource((mApp.mSelectedDevice.VOCStatus()>0) ? R.color.voc_disable_color : R.color.voc_color);
                        warningText= discomfortWarning;
                        break;
                    default:
                        mBackWarning.setBackgroundResource(R.color.pm25_color);
                        warningText = pm25Warning;
                        break;
                    case 0:
                        mBackWarning.setBackgroundResource(R.color.pm10_color);
                        warningText= pm10Warning;
                        break;
                }
                // warningText is 0 when the chosen reading is below every threshold; the else
                // branch then hides the whole panel.
                if(warningText!=0){
                    mTextWarning.setVisibility(View.VISIBLE);
                    mImageMessage.setVisibility(View.VISIBLE);
                    mImageWarning.setVisibility(View.VISIBLE);
                    mImageBar.setVisibility(View.VISIBLE);
                    mTextMin.setVisibility(View.VISIBLE);
                    mTextMax.setVisibility(View.VISIBLE);
                    // Bar images mark the position within five VOC levels (barN_5) or six PM
                    // levels (barN_6), paired with a picture for the level.
                    switch (warningText) {
                        case R.string.voc_warning1:
                            mImageBar.setImageResource(R.drawable.bar1_5);
                            mImageWarning.setImageResource(R.drawable.voc_1);
                            break;
                        case R.string.voc_warning2:
                            mImageBar.setImageResource(R.drawable.bar2_5);
                            mImageWarning.setImageResource(R.drawable.level_3_voc_2);
                            break;
                        case R.string.voc_warning3:
                            mImageBar.setImageResource(R.drawable.bar3_5);
                            mImageWarning.setImageResource(R.drawable.voc_3);
                            break;
                        case R.string.voc_warning4:
                            mImageBar.setImageResource(R.drawable.bar4_5);
                            mImageWarning.setImageResource(R.drawable.voc_4);
                            break;
                        case R.string.voc_warning5:
                            mImageBar.setImageResource(R.drawable.bar5_5);
                            mImageWarning.setImageResource(R.drawable.voc_5);
                            break;
                        case R.string.warning1:
                            mImageBar.setImageResource(R.drawable.bar1_6);
                            mImageWarning.setImageResource(R.drawable.level_1);
                            break;
                        case R.string.warning2:
                            mImageBar.setImageResource(R.drawable.bar2_6);
                            mImageWarning.setImageResource(R.drawable.level_2);
                            break;
                        case R.string.warning3:
                            mImageBar.setImageResource(R.drawable.bar3_6);
                            mImageWarning.setImageResource(R.drawable.level_3_voc_2);
                            break;
                        case R.string.warning4:
                            mImageBar.setImageResource(R.drawable.bar4_6);
                            mImageWarning.setImageResource(R.drawable.level_4);
                            break;
                        case R.string.warning5:
                            mImageBar.setImageResource(R.drawable.bar5_6);
                            mImageWarning.setImageResource(R.drawable.level_5);
                            break;
                        case R.string.warning6:
                            mImageBar.setImageResource(R.drawable.bar6_6);
                            mImageWarning.setImageResource(R.drawable.level_6);
                            break;
                        default:
                            mImageBar.setImageResource(0);
                            mImageWarning.setImageResource(0);
                            break;
                    }
                    // Bubble image and fill color follow the level; while VOC is adjusting, the
                    // picture becomes voc_wait and the text reports the remaining wait instead of
                    // a level.
                    int backImage = 0;
                    backColor=0;
                    if(mApp.mWarningType == 2){
                        if(mApp.mSelectedDevice.VOCStatus()>0) {
                            mImageWarning.setImageResource(R.drawable.voc_wait);
                            switch(mApp.mSelectedDevice.VOCStatus()){
                                case 1:	// 調整期間
                                    backImage = R.drawable.hukidasi_0;
                                    backColor = R.color.back_color0;
                                    // getWaitPower() is turned into text for the adjustment
                                    // message, while getWaitInitial() is passed to the
                                    // initial-adjustment format as it is.
                                    mTextWarning.setText(String.format(getString(R.string.adjustment_message), String.valueOf(mApp.mSelectedDevice.getWaitPower())));
                                    break;
                                case 2:	// 初期調整期間
                                    backImage = R.drawable.hukidasi_0;
                                    backColor = R.color.back_color0;
                                    mTextWarning.setText(String.format(getString(R.string.initial_adjustment_message), mApp.mSelectedDevice.getWaitInitial()));
                                    break;
                            }
                        }
                        else{
                            mTextWarning.setText(warningText);
                            switch (warningText) {
                                case R.string.voc_warning1:
                                    backImage = R.drawable.hukidasi_1;
                                    backColor = R.color.back_color1;
                                    break;
                                case R.string.voc_warning2:
                                    backImage = R.drawable.hukidasi_2;
                                    backColor = R.color.back_color2;
                                    break;
                                case R.string.voc_warning3:
                                    backImage = R.drawable.hukidasi_3;
                                    backColor = R.color.back_color3;
                                    break;
                                case R.string.voc_warning4:
                                    backImage = R.drawable.hukidasi_4;
                                    backColor = R.color.back_color4;
                                    break;
                                case R.string.voc_warning5:
                                    backImage = R.drawable.hukidasi_5;
                                    backColor = R.color.back_color5;
                                    break;
                            }
                        }
                    }
                    else {
                        mTextWarning.setText(warningText);
                        switch (warningText) {
                            case R.string.warning1:
                                backImage = R.drawable.hukidasi_1;
                                backColor = R.color.back_color1;
                                break;
                            case R.string.warning2:
                                backImage = R.drawable.hukidasi_2;
                                backColor = R.color.back_color2;
                                break;
                            case R.string.warning3:
                                backImage = R.drawable.hukidasi_3;
                                backColor = R.color.back_color3;
                                break;
                            case R.string.warning4:
                                backImage = R.drawable.hukidasi_4;
                                backColor = R.color.back_color4;
                                break;
                            case R.string.warning5:
                                backImage = R.drawable.hukidasi_5;
                                backColor = R.color.back_color5;
                                break;
                            case R.string.warning6:
                                backImage = R.drawable.hukidasi_6;
                                backColor = R.color.back_color6;
                                break;
                        }
                    }

                    // Rounded fill of radius 8 pixels behind the message, in the level color
                    // chosen above.
                    GradientDrawable shape =  new GradientDrawable();
                    shape.setCornerRadius( 8 );
                    shape.setColor(getColorWrapper(getApplicationContext(),backColor));
                    mBackWarning2.setBackground(shape);
                    mBackWarning2.setVisibility(View.VISIBLE);
                    mImageMessage.setBackgroundResource(backImage);
                    // Arrow visibility uses the same bounds as the arrow clicks and the fling:
                    // left while a higher index exists, right while the index is above 0. The
                    // arrows appear only while a warning is shown.
                    mImageArrowLeft.setVisibility(
                            ((mApp.mSelectedDevice.mOneShotNumber+1)<mApp.mSelectedDevice.mOneShotData.size() ) ? View.VISIBLE : View.INVISIBLE);
                    mImageArrowRight.setVisibility((mApp.mSelectedDevice.mOneShotNumber>0) ? View.VISIBLE : View.INVISIBLE);
                }
                else{
                    mTextWarning.setVisibility(View.INVISIBLE);
                    mTextWarning.setText("");
                    mImageMessage.setVisibility(View.INVISIBLE);
                    mImageMessage.setBackgroundResource(0);
                    mImageWarning.setVisibility(View.INVISIBLE);
                    mImageBar.setVisibility(View.INVISIBLE);
                    mTextMin.setVisibility(View.INVISIBLE);
                    mTextMax.setVisibility(View.INVISIBLE);
                    mBackWarning2.setVisibility(View.INVISIBLE);
                    mImageArrowRight.setVisibility((View.INVISIBLE));
                    mImageArrowLeft.setVisibility((View.INVISIBLE));
                 }


            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Redraws the graph pane when it is showing (mode 1) for the selected device. On first display
     * it fixes the window start in mDisplayCalendar and loads that window's data; on every call it
     * refreshes labels, offset and navigation buttons from that calendar and the span, syncs the
     * span radio group, and then calls SetGraphData to draw.
     */
    private void updateGraph(String address){

        try {
            debugMessage("updateGraph:" + address);

            if (mApp.mSelectedDevice != null && mApp.mMode==1 && address!=null && mApp.mSelectedDevice.mAddress.equals(address)) {

                // Read progress of the device's log memory. When the start address is below the
                // end, reading stops at mEndAddress; otherwise the limit is FRAM_MAX. A read
                // address of 2048 against a limit of 8192 shows 25%, and the label hides once the
                // limit is reached.
                if(mApp.mSelectedDevice.getConnection()>0&&mApp.mSelectedDevice.mEndAddress>FRAM_MIN && mApp.mSelectedDevice.mStartAddress>=0 && mApp.mSelectedDevice.mFRAMHeader>=0){
                    int max=(mApp.mSelectedDevice.mStartAddress < mApp.mSelectedDevice.mEndAddress) ? mApp.mSelectedDevice.mEndAddress : FRAM_MAX;
                    int percent = (mApp.mSelectedDevice.mReadAddress*100)/max;
                    mProgressRead.setText(getString(R.string.reading)+percent+"%");
                    mProgressRead.setVisibility((mApp.mSelectedDevice.mReadAddress>=max) ? View.INVISIBLE :View.VISIBLE);
                }
                else{
                    mProgressRead.setVisibility(View.INVISIBLE);

                }
                // The listener is detached so setting the toggle from saved state does not fire
                // onCheckedChanged and draw a second time.
                mButtonAxis.setOnCheckedChangeListener(null);
                mButtonAxis.setChecked(mApp.mAxisLock);
                mButtonAxis.setOnCheckedChangeListener(this);

                // time is the saved window start in milliseconds (0 or less when none), and value
                // is the span in minutes.
                long time = mApp.mSelectedDevice.getGraphDate();
                int value = mApp.mSelectedDevice.getGraphSpan();
                int front=0;
                int tail=0;

                // First display only: start from the last record's time, or now, then use the
                // saved start if positive; otherwise round down to the start of the hour, day or
                // month by span. With a span over MINUTE_PER_DAY and no saved start, the window
                // opens at 00:00 on the 1st of the last record's month.
                if(mApp.mSelectedDevice.mDisplayCalendar==null) {
                    if(mApp.mSelectedDevice.mCalendarLast!=null)
                        mApp.mSelectedDevice.mDisplayCalendar=(Calendar)mApp.mSelectedDevice.mCalendarLast.clone();
                    else
                        mApp.mSelectedDevice.mDisplayCalendar=Calendar.getInstance();
                    if(time>0) {
                        mApp.mSelectedDevice.mDisplayCalendar.setTimeInMillis(time);
                    }
                    else {
                        mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.MINUTE,0);
                        if(value>MINUTE_PER_HOUR) {
                            mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.HOUR_OF_DAY,0);
                            if(value>MINUTE_PER_DAY) {
                                mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.DAY_OF_MONTH,1);
                            }
                        }
                    }
                    // Seconds and milliseconds are cleared on both paths, so window edges fall on
                    // whole minutes.
                    mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.MILLISECOND,0);
                    mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.SECOND,0);
                    debugMessage("updateGraph:"+mApp.mSelectedDevice.mDisplayCalendar.toString());
                    // Data for the window is fetched here only on first display; the changeGraph
                    // methods refetch after they move the window.
                    mApp.mSelectedDevice.mGraphData=mApp.mSelectedDevice.getDataArray();
                }
                if(mApp.mSelectedDevice.mDisplayCalendar!=null) {

                    mApp.mGraphData=mApp.mSelectedDevice.mGraphData;
                    debugMessage("mGraphData:"+mApp.mGraphData.size());
                    Date start = mApp.mSelectedDevice.mDisplayCalendar.getTime();
                    Calendar calendarEnd=(Calendar)mApp.mSelectedDevice.mDisplayCalendar.clone();
                    calendarEnd.add(Calendar.MINUTE,value);
                    Date end = calendarEnd.getTime();
                    mTextGraphStart.setText(mApp.mFormatDate.format(start) + "\n" + DateFormat.format(getString(R.string.time_format), start));
                    mTextGraphEnd.setText(mApp.mFormatDate.format(end) + "\n" + DateFormat.format(getString(R.string.time_format), end));
                    // mOffset is the window start in minutes from the start of its enclosing
                    // month, day or hour. For a span over a day starting on the 3rd at 02:15, it
                    // is 2*MINUTE_PER_DAY + 2*MINUTE_PER_HOUR + 15.
                    if (value > MINUTE_PER_DAY) {
                        mGraphView.mOffset = (mApp.mSelectedDevice.mDisplayCalendar.get(Calendar.DAY_OF_MONTH) - 1) * MINUTE_PER_DAY + mApp.mSelectedDevice.mDisplayCalendar.get(Calendar.HOUR_OF_DAY) * MINUTE_PER_HOUR + mApp.mSelectedDevice.mDisplayCalendar.get(Calendar.MINUTE);
                    } else if (value > MINUTE_PER_HOUR) {
                        mGraphView.mOffset = mApp.mSelectedDevice.mDisplayCalendar.get(Calendar.HOUR_OF_DAY) * MINUTE_PER_HOUR + mApp.mSelectedDevice.mDisplayCalendar.get(Calendar.MINUTE);
                    } else {
                        mGraphView.mOffset = mApp.mSelectedDevice.mDisplayCalendar.get(Calendar.MINUTE);
                    }
                    // front is the span plus the minutes from the first record to the window
                    // start, so Back stays enabled while the start is not before the first record:
                    // 10 minutes after gives span+10, 10 minutes before gives span-10. tail is the
                    // minutes from the start to the last record, and Next needs at least a full
                    // span of it.
                    if(mApp.mSelectedDevice.mCalendarFirst!=null){
                        front=value+(int)((mApp.mSelectedDevice.mDisplayCalendar.getTimeInMillis()-mApp.mSelectedDevice.mCalendarFirst.getTimeInMillis())/MILLIS_OF_MINUTE);
                    }
                    if(mApp.mSelectedDevice.mCalendarLast!=null){
                        tail=(int)((mApp.mSelectedDevice.mCalendarLast.getTimeInMillis()-mApp.mSelectedDevice.mDisplayCalendar.getTimeInMillis())/MILLIS_OF_MINUTE);
                    }
                }
                else{
                    mTextGraphStart.setText("");
                    mTextGraphEnd.setText("");
                    mApp.mGraphData=null;
                    mButtonMail.setEnabled(false);
                    mButtonChange.setEnabled(false);

                }
                // Mail and date change depend on downloaded log data (mFramData), not on the
                // window, and override the disabled state set in the else branch above.
                boolean data=mApp.mSelectedDevice!=null && mApp.mSelectedDevice.mFramData!=null;
                mButtonMail.setEnabled(data);
                mButtonChange.setEnabled(data);
                mButtonBack1.setEnabled(front>=value);
                mButtonNext1.setEnabled(tail>=value);
                // First and Last also need the matching record time to jump to.
                mButtonFirst.setEnabled(data && mApp.mSelectedDevice.mCalendarFirst!=null );
                mButtonLast.setEnabled(data && mApp.mSelectedDevice.mCalendarLast!=null);

                // Detached so checking the radio that matches the span does not reach
                // onCheckedChanged, which would reset the span and call updateGraph again.
                mGroupSpan.setOnCheckedChangeListener( null);
                Date start = mApp.mSelectedDevice.mDisplayCalendar.getTime();
                Calendar calendarEnd=(Calendar)mApp.mSelectedDevice.mDisplayCalendar.clone();
                calendarEnd.add(Calendar.MINUTE,value);
                Date end = calendarEnd.getTime();
                // Axis labels follow the same three tiers as mOffset: month format and day units
                // above a day, date format and hour units above an hour, otherwise date plus hour
                // with minute units.
                if (value > MINUTE_PER_DAY) {
                    mGraphView.mDateStart = DateFormat.format(getString(R.string.month_format), start).toString();
                    mGraphView.mDateEnd=DateFormat.format(getString(R.string.month_format), end).toString();
                    mGraphView.mUnitX=getString(R.string.day);
                    mGroupSpan.check(R.id.radioMonth);
                } else if (value > MINUTE_PER_HOUR) {
                    mGraphView.mDateStart = DateFormat.format(getString(R.string.date_format), start).toString();
                    mGraphView.mDateEnd=DateFormat.format(getString(R.string.date_format), end).toString();
                    mGraphView.mUnitX=getString(R.string.hour2);
                    mGroupSpan.check(R.id.radioDay);
                } else {
                    mGraphView.mDateStart = DateFormat.format(getString(R.string.date_format), start).toString() + DateFormat.format(getString(R.string.hour_format), start).toString();
                    mGraphView.mDateEnd=DateFormat.format(getString(R.string.hour_format), end).toString();
                    mGraphView.mUnitX=getString(R.string.minute);
                    mGroupSpan.check(R.id.radioHour);
               }
                mGroupSpan.setOnCheckedChangeListener( this);

                // Drawing happens in SetGraphData, which takes its data from the mApp.mGraphData
                // set above.
                SetGraphData();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Pushes mApp.mGraphData to the graph with the unit and bounds of the current reading type,
     * settles the axis lock and checks exactly one type toggle. Called after any change to span,
     * window, type or axis toggle.
     */
    private void SetGraphData(){
        if(mApp.mSelectedDevice!=null) {

            int value = mApp.mSelectedDevice.getGraphSpan();
            int type = mApp.mSelectedDevice.getGraphType();

            mButtonAxis.setOnCheckedChangeListener( null);
            // The axis toggle is disabled for UV (type 3), and a disabled toggle counts as locked
            // in the next line, so UV is always drawn with mLock set.
            mButtonAxis.setEnabled(type!=3);
            mButtonAxis.setOnCheckedChangeListener( this);

            // The result goes to both the view and mApp, so the lock carries over into a rebuilt
            // activity.
            mGraphView.mLock = mApp.mAxisLock = (mButtonAxis.isChecked() || !mButtonAxis.isEnabled() );
            // Unknown types fall through into the PM2.5 case. The two numbers after the type are 0
            // and 500 for PM, 0 and 1000 for VOC, 0 and 50 for temperature, 0 and 100 for
            // humidity, 0 and 10000 for illuminance, 900 and 1100 for pressure, 0 and 11 for UV.
            switch(type){
                default:
                case 0:
                    mGraphView.mUnitY=getString(R.string.pm_unit);
                    mGraphView.SetData(mApp.mGraphData, type, 0, 500, value);
                    break;
                case 1:
                    mGraphView.mUnitY=getString(R.string.pm_unit);
                    mGraphView.SetData(mApp.mGraphData, type, 0, 500, value);
                    break;
                case 2:
                    mGraphView.mUnitY=getString(R.string.voc_unit);
                    mGraphView.SetData(mApp.mGraphData, type, 0, 1000, value);
                    break;
                case 4:
                    mGraphView.mUnitY=getString(R.string.temperature_unit);
                    mGraphView.SetData(mApp.mGraphData, type, 0, 50, value);
                    break;
                case 5:
                    mGraphView.mUnitY=getString(R.string.humidity_unit);
                    mGraphView.SetData(mApp.mGraphData, type, 0, 100, value);
                    break;
                case 6:
                    mGraphView.mUnitY=getString(R.string.illuminance_unit);
                    mGraphView.SetData(mApp.mGraphData, type, 0, 10000, value);
                    break;
                case 7:
                    mGraphView.mUnitY=getString(R.string.pressure_unit);
                    mGraphView.SetData(mApp.mGraphData, type, 900, 1100, value);
                    break;
                case 3:
                    mGraphView.mUnitY=getString(R.string.uv_unit);
                    mGraphView.SetData(mApp.mGraphData, type, 0, 11, value);
                    break;
            }
            // The eight toggles act as one radio group: listeners come off, only the toggle for
            // type is checked, listeners go back on. Tapping an already checked toggle unchecks
            // it, fires onCheckedChanged with the same type, and this block checks it again.
            mButtonPM25.setOnCheckedChangeListener( null);
            mButtonPM10.setOnCheckedChangeListener( null);
            mButtonVOC.setOnCheckedChangeListener( null);
            mButtonUV.setOnCheckedChangeListener( null);
            mButtonTemp.setOnCheckedChangeListener( null);
            mButtonHumidity.setOnCheckedChangeListener( null);
            mButtonLight.setOnCheckedChangeListener( null);
            mButtonPressure.setOnCheckedChangeListener( null);
            mButtonPM25.setChecked(type==0);
            mButtonPM10.setChecked(type==1);
            mButtonVOC.setChecked(type==2);
            mButtonUV.setChecked(type==3);
            mButtonTemp.setChecked(type==4);
            mButtonHumidity.setChecked(type==5);
            mButtonLight.setChecked(type==6);
            mButtonPressure.setChecked(type==7);
            mButtonPM25.setOnCheckedChangeListener( this);
            mButtonPM10.setOnCheckedChangeListener( this);
            mButtonVOC.setOnCheckedChangeListener( this);
            mButtonUV.setOnCheckedChangeListener( this);
            mButtonTemp.setOnCheckedChangeListener( this);
            mButtonHumidity.setOnCheckedChangeListener( this);
            mButtonLight.setOnCheckedChangeListener( this);
            mButtonPressure.setOnCheckedChangeListener( this);

            // Requests a redraw with the new data and settings.
            mGraphView.invalidate();

        }

    }
    /**
     * Fills the settings pane (mode 2) from the selected device: buzzer switch and spinners, alert
     * spinners, LED mode and firmware versions. Spinners are set through setSpinner, with their
     * listener off during the change. onItemSelected and onCheckedChanged call back here after
     * type changes, so the dependent level lists and second-type list are rebuilt.
     */
    private void updateSetting(String address){

        try {
            debugMessage("updateSetting:"+address);

            if (mApp.mSelectedDevice != null && mApp.mMode==2 && address!=null &&  mApp.mSelectedDevice.mAddress.equals(address)) {

                // The update button stays hidden; its enabled state still follows
                // isEnabledDFUService().
                mButtonUpdate.setVisibility( View.GONE);
                mButtonUpdate.setEnabled( mApp.mSelectedDevice.isEnabledDFUService() );
                mSwitchBuzzer.setChecked(mApp.mSelectedDevice.BuzzerEnabled());
                mSwitchBuzzer.setEnabled(mApp.mSelectedDevice.isEnabledBuzzerService());
                // Buzzer spinners are usable only when the buzzer service exists and the buzzer is
                // on.
                boolean enableBuzzer = mApp.mSelectedDevice.isEnabledBuzzerService() && mApp.mSelectedDevice.BuzzerEnabled();

                // Stored span in minutes to position: 20 gives 20/5-1 = 3. A span under 5 gives a
                // negative position, which setSpinner does not apply.
                setSpinner(mSpinnerBuzzerSpan,mApp.mSelectedDevice.getBuzzerSpan()/5-1,enableBuzzer);
                // Reading code to position, with PM2.5 (code 1) at position 0.
                setSpinner(mSpinnerBuzzerType,mApp.mSelectedDevice.getBuzzerType()-1,enableBuzzer);
                // The type is selected before this call because setAdapterLevel sizes the level
                // list from the type's selected item; the level is set only afterwards.
                setAdapterLevel(mSpinnerBuzzerType,adapterLevelBuzzer,false);
                // Stored level to position, level 2 at position 0; a level past the resized list
                // is clamped to its last entry by setSpinner.
                setSpinner(mSpinnerBuzzerLevel,mApp.mSelectedDevice.getBuzzerLevel()-2,enableBuzzer);
                mSwitchAlert.setChecked(mApp.mSelectedDevice.AlertEnabled());
                // Reused for the alert spinners, which depend only on AlertEnabled().
                enableBuzzer = mApp.mSelectedDevice.AlertEnabled();
                int value=mApp.mSelectedDevice.getAlertType();

                setSpinner(mSpinnerAlertType,value-1, enableBuzzer);
                setAdapterLevel(mSpinnerAlertType,adapterLevel,false);
                setSpinner(mSpinnerAlertLevel,mApp.mSelectedDevice.getAlertLevel()-2, enableBuzzer);
                // The second-type list is rebuilt without the first alert's type. With first type
                // 3 (VOC) it reads "-", PM2.5, PM10, UV, temperature, humidity, holding codes 1,
                // 2, 4, 5 and 6 at positions 1 to 5.
                adapterType2.clear();
                adapterType2.add("-");
                if(value != 1)
                    adapterType2.add(getString(R.string.pm25));
                if(value != 2)
                    adapterType2.add(getString(R.string.pm10_title));
                if(value != 3)
                    adapterType2.add(getString(R.string.voc));
                if(value != 4)
                    adapterType2.add(getString(R.string.uv));
                if(value != 5)
                    adapterType2.add(getString(R.string.temperature));
                if(value != 6)
                    adapterType2.add(getString(R.string.humidity));

                adapterType2.notifyDataSetChanged();
                // Stored second type to a position in that shortened list: the first type's own
                // code becomes 0 ("-"), and codes above it move down one. With first type 3,
                // second type 5 maps to position 4 (temperature), and second type 2 stays at 2
                // (PM10). onItemSelected reverses this.
                value=mApp.mSelectedDevice.getAlertType2();
                if(value==mApp.mSelectedDevice.getAlertType())
                    value=0;
                if(value>mApp.mSelectedDevice.getAlertType())
                    value--;
                setSpinner(mSpinnerAlertType2,value,enableBuzzer);
                // The second level list gets "-" plus four or five levels, chosen by the second
                // type.
                setAdapterLevel(mSpinnerAlertType2,adapterLevel2,true);
                value=mApp.mSelectedDevice.getAlertLevel2();
                // 0 selects "-", and level n selects position n-1, so level 3 is position 2.
                setSpinner(mSpinnerAlertLevel2,(value==0) ? 0 : value-1,enableBuzzer);

                boolean enableMode=mApp.mSelectedDevice.isEnabledLEDService();
                // Power LED on with a non-zero LED mode is level display (0), on with mode 0 is
                // power only (1), and off is 2.
                value=mApp.mSelectedDevice.PowerLEDEnabled() ? (mApp.mSelectedDevice.getLEDMode()!=0) ? 0 : 1 : 2;
                setSpinner(mSpinnerPowerLED,value,enableMode);
                switch(value){
                    case 0:
                        mTextLEDMode.setText(R.string.led_mode_explain1);
                        break;
                    case 1:
                        mTextLEDMode.setText(R.string.led_mode_explain2);
                        break;
                    default:
                        mTextLEDMode.setText(R.string.led_mode_explain3);
                        break;
                }
                // The reading chooser for the LED is shown only in level-display mode.
                mSpinnerLevelLED.setVisibility((value==0) ? View.VISIBLE : View.GONE);
                // LED mode n selects position n-1 in the shared reading list; mode 0 gives -1,
                // which setSpinner does not apply.
                value=mApp.mSelectedDevice.getLEDMode()-1;
                setSpinner(mSpinnerLevelLED,value,enableMode);

                // Both parts must be known, that is not negative; they print as two-digit
                // "major.minor", so 1 and 5 show as "01.05".
                if(mApp.mSelectedDevice.mMajor>=0&&mApp.mSelectedDevice.mMinor>=0)
                    mTextFM3Firmware.setText(String.format("%02d.%02d",mApp.mSelectedDevice.mMajor,mApp.mSelectedDevice.mMinor) );
                else
                    mTextFM3Firmware.setText("");
                if(mApp.mSelectedDevice.Firmware!=null && !mApp.mSelectedDevice.Firmware.isEmpty())
                    mTextBLEFirmware.setText(mApp.mSelectedDevice.Firmware);
                else
                    mTextBLEFirmware.setText("");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Sets a spinner from code with its item listener removed during the change and restored
     * afterwards. A value past the end selects the last entry, a negative value keeps the current
     * selection, and an empty spinner is left as it is. The enabled state is set in every case.
     */
    private void setSpinner(Spinner spinner,int value,boolean state){
        try {
            debugMessage("setSpinner:" + value);
            spinner.setOnItemSelectedListener(null);
            if (value >= 0 && value < spinner.getCount()) {
                spinner.setSelection(value);
            } else if (spinner.getCount() > 0 && spinner.getCount() <= value) {
                spinner.setSelection(spinner.getCount() - 1);
            }
            spinner.setEnabled(state);
            spinner.setOnItemSelectedListener(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Chooses between the device list and the selected device's panes, then refreshes pane content
     * when the address is the selected device's. With no selection it shows the list, refreshes
     * the adapter and shows the no-device text only while the list is empty. The action bar gets
     * the up arrow and the device name with a selection, and the list title without one.
     */
    private void updateState(String address) {

        try {
            debugMessage("updateState:"+address);
            invalidateOptionsMenu();

            boolean actionbar=false;
            if (mApp.mSelectedDevice != null) {
                mListDevice.setVisibility(View.GONE);
                mViewGraph.setVisibility((mApp.mMode == 1) ? View.VISIBLE : View.GONE);
                mViewSetting.setVisibility((mApp.mMode == 2) ? View.VISIBLE : View.GONE);
                mViewInformation.setVisibility((mApp.mMode == 0) ? View.VISIBLE : View.GONE);
                // Pane visibility is switched for any address, but content is refreshed only for
                // the selected device, so broadcasts about other devices do not overwrite it.
                if(address!=null && mApp.mSelectedDevice.mAddress.equals(address)) {
                    debugMessage("mMode:"+mApp.mMode);

                    switch (mApp.mMode) {
                        case 0:
                            updateInfo(address);
                            break;
                        case 1:
                            updateGraph(address);
                            break;
                        case 2:
                            updateSetting(address);
                            break;
                    }
                }
                findViewById(R.id.text_no_device).setVisibility(View.GONE);
                actionbar=true;
            } else {

                if(mAdapterDevice!=null)
                    mAdapterDevice.notifyDataSetChanged();

                mViewInformation.setVisibility(View.GONE);
                mViewGraph.setVisibility(View.GONE);
                mViewSetting.setVisibility(View.GONE);
                mListDevice.setVisibility(View.VISIBLE);
                int visible = View.GONE;
                if (mApp.mPeripherals.size() == 0) {
                    visible = View.VISIBLE;
                }
                findViewById(R.id.text_no_device).setVisibility(visible);
            }
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(actionbar);
                actionBar.setHomeButtonEnabled(actionbar);
                actionBar.setTitle((mApp.mSelectedDevice != null) ? mApp.mSelectedDevice.getName() : getString(R.string.list_title));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Answer from an AlertDlgFragment. The cases are the message string ids given to alertYesNo,
     * so buttonId identifies which dialog answered. The address is resolved to a peripheral by a
     * linear search; an empty or unknown address leaves device null, and the connect and update
     * cases then do nothing.
     */
    @Override
    public void onDialogButtonClick(String address,int buttonId, boolean okFlag) {

        BlePeripheral device=null;
        if(address!=null && !address.isEmpty()) {
            for (BlePeripheral peripheral : mApp.mPeripherals)
                if(address.equals(peripheral.mAddress))
                {
                    device=peripheral;
                    break;
                }
        }
        switch (buttonId) {
            case R.string.connect_message:
                if (okFlag&&device!=null) {
                    device.connect();
                }
                break;
            case R.string.help_message:		// ヘルプ
                if (okFlag) {
                    // Help and link open their URL resources in whatever app handles ACTION_VIEW
                    // for them.
                    Uri uri = Uri.parse(getString(R.string.help_url));
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
                break;
            case R.string.link_message:
                if (okFlag) {
                    Uri uri = Uri.parse(getString(R.string.link_url));
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
                break;
            case R.string.update_confirm:
                if (okFlag && device!=null) {
                    updateThread(device);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Shows a two-button dialog fragment from any thread. The tag is the title plus the message
     * text, so a request made while an identical dialog is attached is dropped. Back and outside
     * taps cannot close it; the answer comes to onDialogButtonClick.
     */
    private void alertYesNo(final String address,final String title,final int message_id,final int positive_id,final int negative_id) {

        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    FragmentManager manager = getFragmentManager();
                    String message = getString(message_id);
                    AlertDlgFragment fragment = (AlertDlgFragment) manager.findFragmentByTag(title + message);

                    if (fragment == null) {
                        AlertDlgFragment newFragment = AlertDlgFragment.newInstance(address, title, message, message_id,positive_id,negative_id);
                        if (newFragment != null) {
                            newFragment.setCancelable(false);
                            newFragment.show(manager, title + message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
    private void alertYesNo(final int message_id) {
        // Shortcut without address or title, using the platform OK and Cancel labels.
        alertYesNo("","",message_id,android.R.string.ok,android.R.string.cancel);
    }
    /**
     * Single-button form of alertYesNo with the same tagging and posting; the second button id is
     * passed as 0.
     */
    private void alertOKOnly(final String address,final String title,final int message_id,final int button_id) {

        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    FragmentManager manager = getFragmentManager();
                    String message = getString(message_id);
                    AlertDlgFragment fragment = (AlertDlgFragment) manager.findFragmentByTag(title + message);

                    if (fragment == null) {
                        AlertDlgFragment newFragment = AlertDlgFragment.newInstance(address, title, message, message_id,button_id,0);
                        if (newFragment != null) {
                            newFragment.setCancelable(false);
                            newFragment.show(manager, title + message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
    private void alertOKOnly(final int message_id) {
        // Shortcut for a plain OK message without address or title.
        alertOKOnly("","",message_id,android.R.string.ok);
    }

    /**
     * Shows a drawable in a dialog with one OK button; used for the graph help image.
     */
    private void helpDialog(int id){
        try {
            ImageView image= new ImageView(this);
            image.setImageResource(id);
            /* ダイアログ生成 */
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setView(image)
                    .setPositiveButton(android.R.string.ok,null);
            dialog.show();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Opens the fixed online manual page in an external viewer; used by the help menu outside
     * graph mode and by the level help buttons.
     */
    private void helpURL(){
        Uri uri = Uri.parse("http://manual.example/btpm25v/index.html#page4");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }
    /**
     * Asks for a device name. For input_device, used after pairing, the field is prefilled with
     * the first free default name; otherwise it holds the current name. OK passes the text to
     * setName as typed. Cancel after pairing unregisters the device, while cancel after a rename
     * changes nothing.
     */
    private void renameDialog(final BlePeripheral item,final int messageId) {

        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            final View layout = inflater.inflate(R.layout.edit_dialog, null);
            final EditText editValue = (EditText) layout.findViewById(R.id.editValue);
            if(R.string.input_device==messageId) {
                String defaultName="";
                // Tries default_name with "(1)", "(2)" and so on up to the list size, and keeps
                // the first that no other registered peripheral uses: if "(1)" is taken and "(2)"
                // is not, "(2)" is used. When every candidate is taken, the last one tried stays
                // in the field, and an empty list leaves it empty.
                for(int idx=1;idx<=mApp.mPeripherals.size();idx++){
                    boolean existFlag=false;
                    defaultName=getString(R.string.default_name)+"("+String.valueOf(idx)+")";
                    for(BlePeripheral peripheral:mApp.mPeripherals){
                        if(peripheral.equals(item))
                            continue;
                        if(!peripheral.isRegistered())
                            continue;
                        String name=peripheral.getName();
                        if(name==null)
                            continue;
                        if(defaultName.equals(name)) {
                            existFlag=true;
                            break;
                        }
                    }
                    if(!existFlag) {
                        break;
                    }
                }
                editValue.setText(defaultName);
            }
            else {
                editValue.setText(item.getName());
            }
            TextView textTitle = (TextView) layout.findViewById(R.id.textEdit);
            if (textTitle != null) {
                if (messageId != 0) {
                    textTitle.setText(messageId);
                    textTitle.setVisibility(View.VISIBLE);
                } else
                    textTitle.setVisibility(View.GONE);
            }
            // Cancelable is off, so Back and outside taps cannot close the prompt without one of
            // its two buttons.
            final AlertDialog dlg = new AlertDialog.Builder(this)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            String name=editValue.getText().toString();
                            item.setName(name);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            if(R.string.input_device==messageId) {
                                item.setRegistered(false);
                            }
                       }
                    })
                    .setCancelable(false)
                    .create();
            // Requests the soft keyboard for the name field once the dialog is on screen.
            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editValue,InputMethodManager.SHOW_IMPLICIT);
                }
            });
            dlg.show();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful enable-Bluetooth request leads anywhere: the scan starts again. A
        // refusal leaves the list as it is.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case REQUEST_ENABLE_BT:
                    scanLeDevice();
                    break;
                default:
                    break;
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SCAN:
                // A granted location permission restarts the scan; a denial stops here until the
                // next search.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanLeDevice();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Starts a timed BLE scan once its preconditions hold: on Android 6.0 and later the coarse
     * location permission and location services, then Bluetooth itself. Each missing precondition
     * ends the call after asking for it, and the permission and enable results call back in to
     * restart it. A scan shows a non-cancelable progress dialog and stops after SCAN_PERIOD or on
     * its Cancel button.
     */
    private void scanLeDevice(){

        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if (checkSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{ACCESS_COARSE_LOCATION}, REQUEST_SCAN);
                    return ;
                }
                // With location services off there is only an OK notice and no scan; nothing
                // retries by itself.
                if(!mApp.isLocationEnable()) {
                    alertOKOnly(R.string.enable_location);
                    return;
                }
            }
            if(mApp.isBtEnabled()) {
                // A new dialog is built on each call, but it becomes mScanDialog only when none is
                // held; otherwise the held one is shown again if hidden.
                final ProgressDialog dialog = new ProgressDialog(this);
                if(mScanDialog==null)
                    mScanDialog=dialog;
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.search_message));
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Cancel undoes everything the scan set up (dialog, timer, the scan itself) and
                // then refreshes the menu.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mScanDialog = null;
                        if (mScanTimer != null) {
                            mScanTimer.cancel();
                            mScanTimer = null;
                        }
                        mApp.stopScan();
                        invalidateOptionsMenu();
                    }
                });
                mApp.startScan();
                if (mScanDialog != null && !mScanDialog.isShowing())
                    mScanDialog.show();
                // Any earlier timer is cancelled, so only the newest scan's deadline applies.
                if (mScanTimer != null) {
                    mScanTimer.cancel();
                    mScanTimer = null;
                }
                // true makes the timer thread a daemon; its task hops to the UI thread because
                // dialogs and the menu must be touched there.
                mScanTimer=new Timer(true);
                mScanTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (mScanDialog != null && mScanDialog.isShowing()) {
                                    mScanDialog.dismiss();
                                }
                                // This path dismisses the dialog but keeps the object in
                                // mScanDialog, so the next scan shows that same dialog again.
                                mScanTimer = null;
                                mApp.stopScan();
                                invalidateOptionsMenu();
                            }
                        });
                    }
                }, SCAN_PERIOD);
            }
            else {
                // With Bluetooth off, the system is asked to enable it, and onActivityResult
                // continues under REQUEST_ENABLE_BT.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            // Refreshes the menu after both the scan path and the enable request.
            invalidateOptionsMenu();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * PeripheralAdapter callback offering rename or delete for one list entry. Rename reuses
     * renameDialog with the rename title, so Cancel there keeps the device registered; delete
     * hands the item to mApp.remove.
     */
    @Override
    public void editDevice(final BlePeripheral item) {

        try {
            String[] items={getString(R.string.rename),getString(R.string.delete)};
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(item.getName())
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {

                                case 0:
                                    renameDialog(item, R.string.rename);
                                    break;
                                case 1:
                                    mApp.remove(item);
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(false);
            builder.create().show();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Opens a device's panes only if it is registered. Scanning stops; a connected device with no
     * PM2.5, PM10 or VOC value gets a no-data notice, while a disconnected one gets an offer to
     * connect, answered in onDialogButtonClick under connect_message. The pane for the current
     * mode is drawn right away.
     */
    @Override
    public void selectDevice(BlePeripheral item) {

        if(item!=null && item.isRegistered()) {
            mApp.mSelectedDevice = item;
            mApp.stopScan();
            if(mApp.mSelectedDevice!=null) {
                if(mApp.mSelectedDevice.getConnection()>0){
                    if(mApp.mSelectedDevice.pm25==INVALID_VALUE&&mApp.mSelectedDevice.pm10==INVALID_VALUE&&mApp.mSelectedDevice.voc==INVALID_VALUE) {
                        alertOKOnly("", getString(R.string.no_data_title), R.string.no_data_message, android.R.string.ok);
                    }
                }
                else{
                    alertYesNo(mApp.mSelectedDevice.mAddress,"",R.string.connect_message,R.string.connect_in_list,R.string.close);
                }
                updateState(mApp.mSelectedDevice.mAddress);
            }
        }
    }

    /**
     * Toggles the connection of a list entry: a connected device is disconnected, any other is
     * connected. The list is refreshed at once and again 6 seconds later from a one-run timer, so
     * the row shows the state reached by then. With Bluetooth off, only a notice is shown.
     */
    @Override
    public void connectDevice(BlePeripheral item) {

        try {
            if(item!=null){
                if(mApp.isBtEnabled()) {
                    if(item.getConnection()>0)
                        item.disconnectGatt();
                    else
                        item.connect();
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            // The timer cancels itself inside its own task, so its thread ends
                            // after this single run.
                            timer.cancel();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (mAdapterDevice != null)
                                        mAdapterDevice.notifyDataSetChanged();
                                }
                            });
                        }
                    }, 6000);
                }
                else{
                    alertOKOnly(R.string.connect_disable);
                }
                if(mAdapterDevice!=null)
                    mAdapterDevice.notifyDataSetChanged();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts periodic measurement. The UI changes first: mStatus becomes 2 when clearing or 1
     * otherwise, the interval is stored, and TestFlag disables the buttons. The task then stops a
     * running measurement, clears data if asked, sets the clock if the device reports none, and
     * sends the start. Each command gets three tries of 5 seconds, polling every 100 ms for the
     * field it reset to reach 0, and a failed step ends the task with 0.
     */
    private void startMeasureThread(final BlePeripheral device,final Calendar calendar,final int minute,final boolean clear){

        try {
            debugMessage("startMeasureThread:"+minute+","+calendar.toString());
            // Captured before mStatus is overwritten below, so the task knows whether a
            // measurement was already running.
            final int oldStatus=device.mStatus;
            device.mStatus= clear ? 2 : 1;
            device.mInterval=minute;
            device.TestFlag=true;
            updateInfo(device.mAddress);
            AsyncTask<Void,Void,Integer> task= new AsyncTask<Void,Void,Integer>() {

                @Override
                protected Integer doInBackground(Void... params) {

                    Integer result=0;
                    if(oldStatus>0){
                        for(int recount=0;recount<3;recount++) {
                            // The reply field is reset to INVALID_VALUE before each send, so a 0
                            // left by an earlier command is not taken as this command's answer.
                            device.mSetStatus = INVALID_VALUE;
                            device.commandStopMeasure();
                            // Each try waits up to 5 seconds, so an unanswered step costs about 15
                            // seconds before the task gives up.
                            long time = System.currentTimeMillis() + 5000L;
                            while (System.currentTimeMillis() < time) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (device.mSetStatus == 0) {
                                    result = 1;
                                    break;
                                }
                            }
                            if (result > 0) {
                                break;
                            }
                        }
                        // If the stop was never confirmed, the task returns before clearing data
                        // or starting.
                        if (result == 0) {
                            return result;
                        }
                        // A one-second pause after a confirmed step before the next command is
                        // sent.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if(clear){
                        device.clearData();
                    }
                    // A negative mRTC is taken as the device clock being unset; the phone's
                    // current time is sent, with the same retry rule.
                    if(device.mRTC<0){
                        result=0;
                        for(int recount=0;recount<3;recount++) {
                            device.mSetTime=INVALID_VALUE;
                            device.commandTime(Calendar.getInstance());
                            long time = System.currentTimeMillis() + 5000L;
                            while (System.currentTimeMillis() < time) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (device.mSetTime == 0) {
                                    result =1;
                                    break;
                                }
                            }
                            if (result > 0) {
                                break;
                            }
                        }
                        if(result==0) {
                            return result;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Start command with the chosen interval, start time and clear flag; result
                    // ends as 1 only if mSetStatus reached 0.
                    result=0;
                    for(int recount=0;recount<3;recount++) {
                        device.mSetStatus = INVALID_VALUE;
                        device.commandStartMeasure(minute,calendar,clear);
                        long time = System.currentTimeMillis() + 5000L;
                        while (System.currentTimeMillis() < time) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (device.mSetStatus == 0) {
                                result =1;
                                break;
                            }
                        }
                        if (result > 0) {
                            break;
                        }
                    }
                    return result;
                }
                @Override
                protected void onPostExecute(Integer result) {
                    // Runs on the UI thread: the buttons come back, and on failure the optimistic
                    // mStatus set before the task is replaced by INVALID_VALUE and a failure
                    // notice follows.
                    device.TestFlag=false;
                    if(result==0) {
                        device.mStatus=INVALID_VALUE;
                        alertOKOnly(R.string.measure_failed);
                    }
                    updateInfo(device.mAddress);
                }
            };
            task.execute();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Stops measurement: mStatus is set to 0 at once for the UI, then the stop command gets three
     * 5-second tries, polling every 1 ms for mSetStatus to reach 0. On failure mStatus becomes
     * INVALID_VALUE and a notice is shown.
     */
    private void stopMeasureThread(final BlePeripheral device){

        try {
            device.mStatus=0;
            device.TestFlag=true;
            updateInfo(device.mAddress);
            AsyncTask<Void,Void,Integer> task= new AsyncTask<Void,Void,Integer>() {

                @Override
                protected Integer doInBackground(Void... params) {

                    Integer result=0;
                    for(int recount=0;recount<3;recount++) {
                        device.mSetStatus = INVALID_VALUE;
                        device.commandStopMeasure();
                        long time = System.currentTimeMillis() + 5000L;
                        while (System.currentTimeMillis() < time) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (device.mSetStatus == 0) {
                                result=1;
                                device.mStatus=0;
                                break;
                            }
                        }
                        if (result > 0) {
                            break;
                        }
                    }
                    return result;
                }
                @Override
                protected void onPostExecute(Integer result) {
                    device.TestFlag=false;
                    if(result==0){
                        device.mStatus=INVALID_VALUE;
                        alertOKOnly(R.string.measure_failed);
                    }
                    updateInfo(device.mAddress);
                }
            };
            task.execute();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Takes a single measurement. mMeasureTime is set to now and TestFlag turned on, which shows
     * the progress spinner. The command is acknowledged through mSetOneshot with the usual three
     * tries, after which the task waits up to 40 seconds for mMeasureTime to return to 0.
     * onPostExecute clears TestFlag whatever the result and shows no notice.
     */
    private void oneShotThread(final BlePeripheral device){
        try {
            device.TestFlag = true;
            device.mMeasureTime = System.currentTimeMillis();
            updateInfo(device.mAddress);
            AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

                @Override
                protected Integer doInBackground(Void... params) {

                    Integer result=0;
                    for (int recount = 0; recount < 3; recount++) {
                        device.mSetOneshot = INVALID_VALUE;
                        device.commandOneShot(16);
                        long time = System.currentTimeMillis() + 5000L;
                        while (System.currentTimeMillis() < time) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (device.mSetOneshot == 0) {
                                result = 1;
                                break;
                            }
                        }
                        if (result > 0)
                            break;
                    }
                    if(result>0){
                        result=0;
                        long time = System.currentTimeMillis() + 40000L;
                        while (System.currentTimeMillis() < time) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if(device.mMeasureTime==0){
                                result=1;
                                break;
                            }
                        }
                    }
                    return result;
                }
                @Override
                protected void onPostExecute(Integer result) {
                    device.TestFlag=false;
                    updateInfo(device.mAddress);
                }
            };
            task.execute();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Runs a firmware update task for one device: before it, a spinner dialog, keep-screen-on and
     * a scan start; during it, progress dialogs by update stage; at the end, cleanup and a success
     * or failure notice.
     */
    private void updateThread(final BlePeripheral device){

        try {

            AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {

                ProgressDialog dialog1=null;
                ProgressDialog dialog2 =null;
                ProgressDialog dialog3 =null;

                @Override
                protected void onPreExecute() {
                    dialog1 = new ProgressDialog(MainActivity.this);
                    dialog1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog1.setCancelable(false);
                    dialog1.setMessage(getString(R.string.update_start));
                    dialog1.show();
                    device.TestFlag = true;
                    updateSetting(device.mAddress);
                    MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mApp.startScan();
                }

                @Override
                protected Integer doInBackground(Integer... params) {

                    Integer result=0;
                    InputStream is = null;

                    // no firmware image is loaded, so the transfer below never runs
                    if (is != null) {
                        try {
                            int len = is.available();
                            if (len > 0) {

                                byte byte_data[] = new byte[len];
                                if (is.read(byte_data, 0, byte_data.length) > 0) {
                                    String oldFirm=device.Firmware;
                                    int oldState=1;
                                    int oldprogress=0;
                                    device.Firmware = "";
                                    device.mDFUStage = 1;
                                    device.mWriteAddress = 0;
                                    device.mFirmData = byte_data.clone();
                                    long endTime = System.currentTimeMillis() + 30000L;
                                    while (System.currentTimeMillis() < endTime) {
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if(oldState!=device.mDFUStage){
                                            oldState=device.mDFUStage;
                                            publishProgress(oldState);
                                            endTime = System.currentTimeMillis() + ((oldState==8) ? 60000 : 30000);
                                        }
                                        int progress=device.mWriteAddress*100/byte_data.length;
                                        if(oldprogress!=progress){
                                            oldprogress=progress;
                                            publishProgress(oldState,oldprogress);
                                            endTime = System.currentTimeMillis() + 30000;
                                        }
                                        if (device.mFirmData == null && device.mWriteAddress == 0) {
                                            debugMessage("mFirmData==null");
                                            break;
                                        }
                                        if (oldState == 9) {
                                            if (device.Firmware != null && oldFirm != null && !oldFirm.equals(device.Firmware)) {
                                                result = 1;
                                            }
                                            debugMessage("DFU_END");
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // DFU fields are reset on every way out of the task, so the device is not left
                    // marked as updating.
                    device.mDFUStage=0;
                    device.mWriteAddress =0;
                    device.mFirmData=null;
                    return result;
                }
                @Override
                protected void onProgressUpdate(Integer... progress) {
                    if(progress!=null&&progress.length>0) {
                        if(progress.length>1)
                            debugMessage("onProgressUpdate:" + progress[0].intValue() + "," + progress[1].intValue());
                        else
                            debugMessage("onProgressUpdate:" + progress[0].intValue());
                        // Stage 5 swaps the start spinner for a percentage bar fed by the second
                        // progress value; stages 6 and 7 swap the bar for a finishing spinner.
                        // Other stages are only logged.
                        switch(progress[0]) {
                            case 5:
                                if(dialog1!=null){
                                    dialog1.dismiss();
                                    dialog1=null;
                                }
                                if(dialog2==null){
                                    dialog2 = new ProgressDialog(MainActivity.this);
                                    dialog2.setMessage(getString(R.string.firmware_updating));
                                    dialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    dialog2.setMax(100);
                                    dialog2.setProgress(0);
                                    dialog2.setIndeterminate(false);
                                    dialog2.setCancelable(false);
                                    dialog2.setProgressNumberFormat(null);
                                    dialog2.show();
                                }
                                if(dialog2!=null && progress.length>1) {

                                    dialog2.setProgress(progress[1].intValue());
                                }
                                break;
                            case 6:
                            case 7:
                                if(dialog2!=null){
                                    dialog2.dismiss();
                                    dialog2 =null;
                                }
                                if(dialog3 ==null){
                                    dialog3 = new ProgressDialog(MainActivity.this);
                                    dialog3.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    dialog3.setCancelable(false);
                                    dialog3.setMessage(getString(R.string.update_end));
                                    dialog3.show();
                                }
                                break;
                        }
                    }
                }
                @Override
                protected void onPostExecute(Integer result) {
                    // Undoes what onPreExecute set up and dismisses whichever progress dialog is
                    // still open before the notice; a result of 0 reports failure.
                    mApp.stopScan();
                    device.TestFlag = false;
                    MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if(dialog1 !=null){
                        dialog1.dismiss();
                        dialog1=null;
                    }
                    if(dialog2 !=null){
                        dialog2.dismiss();
                        dialog2 =null;
                    }
                    if(dialog3 !=null){
                        dialog3.dismiss();
                        dialog3 =null;
                    }
                    try {
                        alertOKOnly((result !=0) ? R.string.update_success : R.string.update_failed);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    updateSetting(device.mAddress);
                }
            };
            task.execute();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Every click is ignored while no device is selected, the tab buttons included. device is a
     * final copy of the selection for the dialog and task callbacks; value is the graph span in
     * minutes for the navigation buttons.
     */
    @Override
    public void onClick(View v) {

        try {
            if (mApp.mSelectedDevice != null) {
                final BlePeripheral device=mApp.mSelectedDevice;
                int value=mApp.mSelectedDevice.getGraphSpan();
                switch( v.getId() ) {

                    case R.id.buttonHelpLevel1:
                    case R.id.buttonHelpLevel2:
                    case R.id.buttonHelpLevel3:
                        helpURL();
                        break;
                    case R.id.buttonMail:
                        try {
                            // CSV export runs off the UI thread: the peripheral builds the file,
                            // FileProvider turns it into a content URI under the package name plus
                            // ".provider", and the share intent grants read access to it. A
                            // missing file or a URI failure ends without a message.
                            AsyncTask<BlePeripheral, BlePeripheral, Uri> task = new AsyncTask<BlePeripheral, BlePeripheral, Uri>() {
                                @Override
                                protected Uri doInBackground(BlePeripheral... params) {
                                    if (params != null && params.length > 0) {
                                        File file = params[0].getCSVFile();
                                        if (file != null) {
                                            Uri uri = null;
                                            try {
                                                uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return uri;
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Uri result) {
                                    if (result != null) {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
                                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_body));
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_STREAM, result);
                                        startActivity(intent);
                                    }
                                }
                            };
                            task.execute(device);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    // Jumps to the first record, rounded down to the start of its hour, day or
                    // month according to the span, so the window begins on a period edge.
                    case R.id.buttonFirst:
                        if(device.mCalendarFirst!=null){
                            Calendar cal=(Calendar)device.mCalendarFirst.clone();
                            cal.set(Calendar.MILLISECOND,0);
                            cal.set(Calendar.SECOND,0);
                            cal.set(Calendar.MINUTE,0);
                            if(value>MINUTE_PER_HOUR){
                                cal.set(Calendar.HOUR_OF_DAY,0);
                                if(value>MINUTE_PER_DAY){
                                    cal.set(Calendar.DAY_OF_MONTH,1);
                                }
                            }
                            changeGraphDate(cal);
                        }
                        break;
                    // Back and Next move the window by one full span; updateGraph then recomputes
                    // whether each stays enabled.
                    case R.id.buttonBack1:
                        changeGraphTime(-value);
                        break;
                    case R.id.buttonNext1:
                        changeGraphTime(value);
                        break;
                    case R.id.buttonLast:
                        if(device.mCalendarLast !=null){
                            Calendar cal=(Calendar)device.mCalendarLast.clone();
                            cal.set(Calendar.MILLISECOND,0);
                            cal.set(Calendar.SECOND,0);
                            cal.set(Calendar.MINUTE,0);
                            if(value>MINUTE_PER_HOUR){
                                cal.set(Calendar.HOUR_OF_DAY,0);
                                if(value>MINUTE_PER_DAY){
                                    cal.set(Calendar.DAY_OF_MONTH,1);
                                }
                            }
                            changeGraphDate(cal);
                        }
                        break;
                    // Dialog to pick a window start: the date list runs day by day from the first
                    // record's day to the last record's day and preselects the date now shown; the
                    // time picker starts at the current window time.
                    case R.id.buttonChange:
                        try {
                            if (mApp.mSelectedDevice != null) {
                                LayoutInflater inflater = LayoutInflater.from(this);
                                final View layout = inflater.inflate(R.layout.graph_dialog, null);
                                Calendar calendarCurrent=(mApp.mSelectedDevice.mDisplayCalendar!=null) ? mApp.mSelectedDevice.mDisplayCalendar : Calendar.getInstance();
                                final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timePickerStart);
                                if (timePicker != null) {
                                    timePicker.setIs24HourView(true);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        timePicker.setHour(calendarCurrent.get(Calendar.HOUR_OF_DAY));
                                        timePicker.setMinute(calendarCurrent.get(Calendar.MINUTE));
                                    } else {
                                        timePicker.setCurrentHour(calendarCurrent.get(Calendar.HOUR_OF_DAY));
                                        timePicker.setCurrentMinute(calendarCurrent.get(Calendar.MINUTE));
                                    }
                                }
                                final NumberPicker datePicker = (NumberPicker) layout.findViewById(R.id.datePickerStart);
                                if (datePicker != null && mApp.mSelectedDevice.mCalendarLast!=null && mApp.mSelectedDevice.mCalendarFirst!=null) {

                                    Calendar first = (Calendar) mApp.mSelectedDevice.mCalendarFirst.clone();
                                    first.set(Calendar.HOUR_OF_DAY,0);
                                    first.set(Calendar.MINUTE,0);
                                    first.set(Calendar.SECOND,0);
                                    first.set(Calendar.MILLISECOND,0);
                                    Calendar last = (Calendar) mApp.mSelectedDevice.mCalendarLast.clone();
                                    last.set(Calendar.HOUR_OF_DAY,0);
                                    last.set(Calendar.MINUTE,0);
                                    last.set(Calendar.SECOND,0);
                                    last.set(Calendar.MILLISECOND,0);
                                    int day=0;
                                    int pos=0;
                                    ArrayList<String> items = new ArrayList<String>();
                                    // Each date is added before the end test, so the list has at
                                    // least one entry even when first and last records fall on the
                                    // same day.
                                    while(true){
                                        items.add( DateFormat.format("yyyy/MM/dd",first).toString() );
                                        if(calendarCurrent.get(Calendar.YEAR)==first.get(Calendar.YEAR)&&calendarCurrent.get(Calendar.MONTH)==first.get(Calendar.MONTH)&&calendarCurrent.get(Calendar.DAY_OF_MONTH)==first.get(Calendar.DAY_OF_MONTH)){
                                            pos=day;
                                        }
                                        first.add(Calendar.DAY_OF_MONTH,1);
                                        day++;
                                        if(first.after(last))
                                            break;
                                    }
                                    datePicker.setMinValue(0);
                                    if(items.size()>0) {
                                        datePicker.setMaxValue(items.size() - 1);
                                        datePicker.setDisplayedValues(items.toArray(new String[items.size()]));
                                        datePicker.setValue(pos);
                                    }
                                }

                                /* ダイアログ生成 */
                                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                                        .setView(layout)
                                        .setTitle(R.string.change)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (datePicker != null && timePicker != null) {
                                                    // The new start is the first record's time plus the
                                                    // picker index in days, with hour and minute
                                                    // replaced: a first record on the 2nd at 13:40,
                                                    // index 3 and 08:05 give the 5th at 08:05.
                                                    Calendar calendar = (Calendar) mApp.mSelectedDevice.mCalendarFirst.clone();
                                                    calendar.add( Calendar.DATE,datePicker.getValue());
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                                                        calendar.set(Calendar.MINUTE, timePicker.getMinute());
                                                    } else {
                                                        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                                        calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                                                    }
                                                    calendar.set(Calendar.SECOND, 0);
                                                    calendar.set(Calendar.MILLISECOND, 0);
                                                    changeGraphDate(calendar);
                                                }
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .setCancelable(false);
                                dialog.show();
                            }
                        }
                        catch(Exception e)
                                {
                            e.printStackTrace();
                        }
                        break;
                    // The tiles choose which reading the warning panel judges; the choice lives in
                    // mApp, so it carries over to other devices.
                    case R.id.backPM25:
                        mApp.mWarningType=1;
                        updateInfo(device.mAddress);
                        break;
                    case R.id.backPM10:
                        mApp.mWarningType=0;
                        updateInfo(device.mAddress);
                        break;
                    case R.id.backVOC:
                        mApp.mWarningType=2;
                        updateInfo(device.mAddress);
                        break;
                    // The left arrow moves to a higher one-shot index and the right arrow to a
                    // lower one, each only within the list, followed by a redraw of the chosen
                    // entry.
                    case R.id.imageArrowLeft:
                        if(mApp.mSelectedDevice!=null) {
                            BlePeripheral.LogObject log=null;
                            int size=mApp.mSelectedDevice.mOneShotData.size();
                            if((mApp.mSelectedDevice.mOneShotNumber+1)<size) {
                                mApp.mSelectedDevice.mOneShotNumber++;
                                log=mApp.mSelectedDevice.mOneShotData.get(mApp.mSelectedDevice.mOneShotNumber);
                                mApp.mSelectedDevice.updateParam(log);
                                updateInfo(mApp.mSelectedDevice.mAddress);
                            }
                        }
                        break;
                    case R.id.imageArrowRight:
                        if(mApp.mSelectedDevice!=null) {
                            BlePeripheral.LogObject log=null;
                            int size=mApp.mSelectedDevice.mOneShotData.size();
                            if(mApp.mSelectedDevice.mOneShotNumber>0 && size>0) {
                                mApp.mSelectedDevice.mOneShotNumber--;
                                log=mApp.mSelectedDevice.mOneShotData.get(mApp.mSelectedDevice.mOneShotNumber);
                                mApp.mSelectedDevice.updateParam(log);
                                updateInfo(mApp.mSelectedDevice.mAddress);
                            }
                        }
                        break;
                    case R.id.buttonOneShot:
                        if(mApp.mSelectedDevice.isEnabledOneShot())
                            oneShotThread(device);
                        break;
                    // Measurement dialog with an interval spinner and a start-time picker. The
                    // positive button starts or continues measuring through a second dialog about
                    // clearing old data, and a Stop button is added only while measuring.
                    case R.id.buttonMeasure:
                        try {
                            boolean enable=mApp.mSelectedDevice.mStatus>0;
                            LayoutInflater inflater = LayoutInflater.from(this);
                            final View layout = inflater.inflate(R.layout.measure_dialog, null);
                            final ArrayAdapter<String> adapterSpan = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
                            final Spinner spinnerSpan=(Spinner)layout.findViewById(R.id.spinnerSpan);
                            if(spinnerSpan!=null){
                                adapterSpan.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                adapterSpan.add(String.valueOf(5)+getString(R.string.minute));
                                adapterSpan.add(String.valueOf(10)+getString(R.string.minute));
                                adapterSpan.add(String.valueOf(30)+getString(R.string.minute));
                                adapterSpan.add(String.valueOf(1)+getString(R.string.hour));
                                adapterSpan.add(String.valueOf(3)+getString(R.string.hour));
                                adapterSpan.add(String.valueOf(6)+getString(R.string.hour));
                                adapterSpan.add(String.valueOf(12)+getString(R.string.hour));
                                spinnerSpan.setAdapter(adapterSpan);
                                // Preselects the running interval; an interval not in the list
                                // falls to the 60-minute entry, as does a device that is not
                                // measuring.
                                if(device.mStatus>0) {
                                    switch (device.mInterval) {
                                        case 5:
                                            spinnerSpan.setSelection(0);
                                            break;
                                        case 10:
                                            spinnerSpan.setSelection(1);
                                            break;
                                        case 30:
                                            spinnerSpan.setSelection(2);
                                            break;
                                        default:
                                        case 60:
                                            spinnerSpan.setSelection(3);
                                            break;
                                        case 180:
                                            spinnerSpan.setSelection(4);
                                            break;
                                        case 360:
                                            spinnerSpan.setSelection(5);
                                            break;
                                        case 720:
                                            spinnerSpan.setSelection(6);
                                            break;
                                    }
                                }
                                else {
                                    spinnerSpan.setSelection(3);
                                }
                            }
                            final TextView textDate = (TextView)layout.findViewById(R.id.textDate);
                            final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.spinnerStart);
                            if(timePicker!=null){
                                Calendar c = Calendar.getInstance();
                                // The start time defaults to three minutes from now, and the date
                                // label shows which day that time falls on.
                                c.add(Calendar.MINUTE,3);
                                textDate.setText(DateFormat.format("yyyy/MM/dd",c));
                                timePicker.setIs24HourView(true);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
                                    timePicker.setMinute(c.get(Calendar.MINUTE));
                                } else {
                                    timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                                    timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
                                }
                                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                                    @Override
                                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                                        Calendar calendar=Calendar.getInstance();
                                        calendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
                                        calendar.set(Calendar.MINUTE,minute);
                                        Calendar now=Calendar.getInstance();
                                        // A time earlier than now means tomorrow: at 23:58,
                                        // choosing 00:01 shows the next day's date. The OK handler
                                        // applies the same rule to the start it sends.
                                        if(now.after(calendar)){
                                            calendar.add(Calendar.DATE, 1);
                                        }
                                        textDate.setText(DateFormat.format("yyyy/MM/dd",calendar));
                                    }
                                });
                            }
                            /* ダイアログ生成 */
                            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                                    .setView(layout)
                                    .setTitle(R.string.measure)
                                    .setPositiveButton(enable ? R.string.continue_measure :R.string.start_measure, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (spinnerSpan != null && timePicker != null) {
                                                final int spinnerPos=spinnerSpan.getSelectedItemPosition();
                                                final Calendar calendar=Calendar.getInstance();
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                                                    calendar.set(Calendar.MINUTE, timePicker.getMinute());
                                                } else {
                                                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                                                }
                                                Calendar now=Calendar.getInstance();
                                                if(now.after(calendar)){
                                                    calendar.add(Calendar.DATE, 1);
                                                }
                                                // Spinner position to minutes, the inverse of the
                                                // preselection above; no selection leaves 0.
                                                int value=0;
                                                switch (spinnerPos) {
                                                    case 0:
                                                        value=5;
                                                        break;
                                                    case 1:
                                                        value=10;
                                                        break;
                                                    case 2:
                                                        value=30;
                                                        break;
                                                    case 3:
                                                        value=60;
                                                        break;
                                                    case 4:
                                                        value=180;
                                                        break;
                                                    case 5:
                                                        value=360;
                                                        break;
                                                    case 6:
                                                        value=720;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Clear and Not clear both start measuring and
                                                // differ only in the clear flag; Cancel sends
                                                // nothing.
                                                final int start=value;
                                                /* ダイアログ生成 */
                                                AlertDialog.Builder dialogClear = new AlertDialog.Builder(MainActivity.this)
                                                        .setTitle(R.string.measure_clear)
                                                        .setMessage(R.string.measure_clear2)
                                                        .setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                startMeasureThread(device,calendar,start,true);
                                                            }
                                                        })
                                                        .setNeutralButton(R.string.not_clear, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                startMeasureThread(device,calendar,start,false);
                                                            }
                                                        })
                                                        .setNegativeButton(android.R.string.cancel, null);
                                                dialogClear.show();
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.close, null)
                                    .setCancelable(false);

                            // Stop appears only while measuring and runs stopMeasureThread.
                            if(enable) {
                                dialog.setNeutralButton(R.string.stop_measure, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        stopMeasureThread(device);
                                        dialog.dismiss();
                                    }
                                });
                            }
                            dialog.show();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    // Link and help ask for confirmation before opening a browser; the answer is
                    // handled in onDialogButtonClick.
                    case R.id.radio_link:
                        alertYesNo(R.string.link_message);
                        break;
                    // Graph and settings tabs set the mode and redraw; Back returns to the
                    // readings pane.
                    case R.id.radio_graph:
                        if (mApp.mSelectedDevice != null) {
                            mApp.mMode=1;
                            updateState(mApp.mSelectedDevice.mAddress);
                        }
                        break;
                    case R.id.radio_setting:
                        if (mApp.mSelectedDevice != null) {
                            mApp.mMode=2;
                            updateState(mApp.mSelectedDevice.mAddress);
                        }
                        break;
                    case R.id.radio_help:
                        alertYesNo(R.string.help_message);
                        break;
                    case R.id.buttonUpdate:
                        if(mApp.mSelectedDevice!=null) {
                            // The address travels with the dialog so onDialogButtonClick can find
                            // the device for updateThread.
                            alertYesNo(mApp.mSelectedDevice.mAddress,"", R.string.update_confirm, android.R.string.ok, android.R.string.cancel);
                        }
                        break;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Span radio buttons. Hour and day first move the window start into the range between the
     * first and last record, then round it down to the hour or to midnight, save it and set the
     * span to MINUTE_PER_HOUR or MINUTE_PER_DAY. Month rounds down to the 1st without that range
     * check and sets the span to the month's length in milliseconds divided by MILLIS_OF_MINUTE,
     * so it varies with the number of days.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch( group.getId()) {
            case R.id.groupSpan:

                if(mApp.mSelectedDevice!=null) {
                    // updateGraph attaches this listener only after checking the radio that
                    // matches the span, so a check made from code does not come back here.
                    group.playSoundEffect(SoundEffectConstants.CLICK);
                    switch (checkedId) {
                        case R.id.radioHour:
                            if(mApp.mSelectedDevice.mDisplayCalendar.before(mApp.mSelectedDevice.mCalendarFirst))
                                mApp.mSelectedDevice.mDisplayCalendar =(Calendar)mApp.mSelectedDevice.mCalendarFirst.clone();
                            if(mApp.mSelectedDevice.mDisplayCalendar.after(mApp.mSelectedDevice.mCalendarLast))
                                mApp.mSelectedDevice.mDisplayCalendar =(Calendar)mApp.mSelectedDevice.mCalendarLast.clone();
                            mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.MILLISECOND,0);
                            mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.SECOND,0);
                            mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.MINUTE,0);
                            mApp.mSelectedDevice.setGraphDate(mApp.mSelectedDevice.mDisplayCalendar.getTimeInMillis());
                            changeGraphSpan(MINUTE_PER_HOUR);
                            break;
                        case R.id.radioDay:
                            if(mApp.mSelectedDevice.mDisplayCalendar.before(mApp.mSelectedDevice.mCalendarFirst))
                                mApp.mSelectedDevice.mDisplayCalendar =(Calendar)mApp.mSelectedDevice.mCalendarFirst.clone();
                            if(mApp.mSelectedDevice.mDisplayCalendar.after(mApp.mSelectedDevice.mCalendarLast))
                                mApp.mSelectedDevice.mDisplayCalendar =(Calendar)mApp.mSelectedDevice.mCalendarLast.clone();
                            mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.MILLISECOND,0);
                            mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.SECOND,0);
                            mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.MINUTE,0);
                            mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.HOUR_OF_DAY,0);
                            mApp.mSelectedDevice.setGraphDate(mApp.mSelectedDevice.mDisplayCalendar.getTimeInMillis());
                            changeGraphSpan(MINUTE_PER_DAY);
                            break;
                        case R.id.radioMonth:
                            mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.MILLISECOND,0);
                            mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.SECOND,0);
                            mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.MINUTE,0);
                            mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.HOUR_OF_DAY,0);
                            mApp.mSelectedDevice.mDisplayCalendar.set(Calendar.DAY_OF_MONTH,1);
                            mApp.mSelectedDevice.setGraphDate(mApp.mSelectedDevice.mDisplayCalendar.getTimeInMillis());
                            Calendar calendarNext=(Calendar)mApp.mSelectedDevice.mDisplayCalendar.clone();
                            calendarNext.add(Calendar.MONTH,1);
                            long diff=(calendarNext.getTimeInMillis()-mApp.mSelectedDevice.mDisplayCalendar.getTimeInMillis())/MILLIS_OF_MINUTE;
                            changeGraphSpan((int)diff);
                            break;
                    }
                }
                break;
        }
    }
    /**
     * Sizes a level list by the reading chosen in spinner: VOC and UV get level2 to level5, others
     * level2 to level6, and second-type lists get a leading "-". The list is rebuilt only when its
     * count is wrong, so a selection survives when the size already fits. A second-type spinner on
     * "-" gets the longer list.
     */
    private void setAdapterLevel(Spinner spinner,ArrayAdapter<String> adapter,boolean type2){

        String text= (String) spinner.getSelectedItem();
        int num=(type2) ? 5 : 4;
        if(text.equals(getString(R.string.voc)) || text.equals(getString(R.string.uv))) {

            if(adapter.getCount()!=num){
                adapter.clear();
                if(type2) {
                    adapter.add("-");
                }
                adapter.add(getString(R.string.level2));
                adapter.add(getString(R.string.level3));
                adapter.add(getString(R.string.level4));
                adapter.add(getString(R.string.level5));
                adapter.notifyDataSetChanged();
            }
        }
        else{
            if(adapter.getCount()!=num+1){
                adapter.clear();
                if(type2) {
                    adapter.add("-");
                }
                adapter.add(getString(R.string.level2));
                adapter.add(getString(R.string.level3));
                adapter.add(getString(R.string.level4));
                adapter.add(getString(R.string.level5));
                adapter.add(getString(R.string.level6));
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Writes a user's spinner choice back to the selected device. Buzzer and LED changes also set
     * mBuzzer or mLED to SET_FLAG, while alert changes set no flag. Type changes call
     * updateSetting so the level lists and the second-type list are rebuilt for the new type.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch( parent.getId()) {

            case R.id.spinnerBuzzerType:
                if (mApp.mSelectedDevice != null) {
                    // Position+1 is the reading code, as laid out in onCreate.
                    int type=mSpinnerBuzzerType.getSelectedItemPosition()+1;
                    mApp.mSelectedDevice.setBuzzerType(type);
                    mApp.mSelectedDevice.mBuzzer=SET_FLAG;
                    updateSetting(mApp.mSelectedDevice.mAddress);
                }
                break;
            case R.id.spinnerBuzzerLevel:
                if (mApp.mSelectedDevice != null) {
                    mApp.mSelectedDevice.setBuzzerLevel(mSpinnerBuzzerLevel.getSelectedItemPosition()+2);
                    mApp.mSelectedDevice.mBuzzer=SET_FLAG;
                }
                break;
            case R.id.spinnerBuzzerSpan:
                if(mApp.mSelectedDevice!=null) {
                    // Position p gives (p+1)*5 minutes, so position 3 is 20.
                    int value=(mSpinnerBuzzerSpan.getSelectedItemPosition()+1)*5;
                    mApp.mSelectedDevice.setBuzzerSpan(value);
                    mApp.mSelectedDevice.mBuzzer=SET_FLAG;
                 }
                break;
            case R.id.spinnerAlertType1:
                if (mApp.mSelectedDevice != null) {
                    int type=mSpinnerAlertType.getSelectedItemPosition()+1;
                    mApp.mSelectedDevice.setAlertType(type);
                    updateSetting(mApp.mSelectedDevice.mAddress);
                }
                break;
            case R.id.spinnerAlertLevel1:
                if (mApp.mSelectedDevice != null) {
                    mApp.mSelectedDevice.setAlertLevel(mSpinnerAlertLevel.getSelectedItemPosition()+2);
                }
                break;
            case R.id.spinnerAlertType2:
                if (mApp.mSelectedDevice != null) {
                    int type1=mApp.mSelectedDevice.getAlertType();
                    int type2=mSpinnerAlertType2.getSelectedItemPosition();
                    // Position in the shortened second-type list back to a reading code: positions
                    // at or above the first type shift up one. With first type 3, position 4
                    // stores 5, position 2 stores 2 and position 0 stores 0.
                    mApp.mSelectedDevice.setAlertType2((type1<=type2) ? type2+1: type2);
                    updateSetting(mApp.mSelectedDevice.mAddress);
                }
                break;
            case R.id.spinnerAlertLevel2:
                if (mApp.mSelectedDevice != null) {
                    int value=mSpinnerAlertLevel2.getSelectedItemPosition();
                    // Position 0 ("-") stores 0, and position p stores p+1, so position 1 is level
                    // 2.
                    value= (value==0) ? 0 : value+1;
                    mApp.mSelectedDevice.setAlertLevel2(value);
                }
                break;
            case R.id.spinnerPowerLED:
                if(mApp.mSelectedDevice!=null) {
                    int value=mSpinnerPowerLED.getSelectedItemPosition();
                    // Level display (position 0) stores the LED level spinner position+1 as the
                    // LED mode, while power-only and off store 0. The power LED stays on for every
                    // position but 2.
                    mApp.mSelectedDevice.setLEDMode((value>0) ? 0 : mSpinnerLevelLED.getSelectedItemPosition()+1);
                    mApp.mSelectedDevice.setPowerLEDEnabled(value != 2);
                    mApp.mSelectedDevice.mLED=SET_FLAG;
                    updateSetting(mApp.mSelectedDevice.mAddress);
                }
                break;
            case R.id.spinnerLevelLED:
                if(mApp.mSelectedDevice!=null) {
                    // Level reading for the LED: position+1 is the reading code.
                    int value=mSpinnerLevelLED.getSelectedItemPosition();
                    mApp.mSelectedDevice.setLEDMode(value+1);
                    mApp.mSelectedDevice.mLED=SET_FLAG;
                    updateSetting(mApp.mSelectedDevice.mAddress);
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
    @Override
    public boolean onLongClick(View v) {

        return false;
    }
    /**
     * Each of the three changeGraph methods stores the new span or window on the peripheral,
     * refetches the window's data and redraws; updateGraph then recomputes labels and button
     * states.
     */
    private void changeGraphSpan(int minute){
        if(mApp.mSelectedDevice!=null){
            debugMessage("changeGraphSpan");
            mApp.mSelectedDevice.setGraphSpan(minute);
            mApp.mSelectedDevice.mGraphData=mApp.mSelectedDevice.getDataArray();
            updateGraph(mApp.mSelectedDevice.mAddress);
        }
    }
    private void changeGraphDate(Calendar calendar){
        if(mApp.mSelectedDevice!=null){
            debugMessage("changeGraphDate");
            // Cloned so later window moves do not alter the caller's calendar.
            mApp.mSelectedDevice.mDisplayCalendar=(Calendar)calendar.clone();
            mApp.mSelectedDevice.setGraphDate(mApp.mSelectedDevice.mDisplayCalendar.getTimeInMillis());
            mApp.mSelectedDevice.mGraphData=mApp.mSelectedDevice.getDataArray();
            updateGraph(mApp.mSelectedDevice.mAddress);
        }
    }
    private void changeGraphTime(int value){
        if(mApp.mSelectedDevice!=null && mApp.mSelectedDevice.mDisplayCalendar!=null){
            debugMessage("changeGraphTime");
            // Negative values move back in time; Calendar.add carries over into hours, days and
            // months.
            mApp.mSelectedDevice.mDisplayCalendar.add(Calendar.MINUTE,value);
            mApp.mSelectedDevice.setGraphDate(mApp.mSelectedDevice.mDisplayCalendar.getTimeInMillis());
            mApp.mSelectedDevice.mGraphData=mApp.mSelectedDevice.getDataArray();
            updateGraph(mApp.mSelectedDevice.mAddress);
        }
    }
    /**
     * Resolves a color resource with Context.getColor on Android 6.0 and later, and with the older
     * Resources.getColor before that.
     */
    public static int getColorWrapper(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        } else {
            return context.getResources().getColor(id);
        }
    }

    /**
     * Switches and graph toggles. The buzzer and alert switches write the setting and refresh the
     * pane; each type toggle sets the graph type and redraws whether it was checked or unchecked;
     * the axis toggle only redraws, since SetGraphData reads its checked state.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch( buttonView.getId()) {
            case R.id.switchBuzzer:
                if(mApp.mSelectedDevice!=null) {
                    mApp.mSelectedDevice.setBuzzerEnabled(isChecked);
                    mApp.mSelectedDevice.mBuzzer = SET_FLAG;
                    updateSetting(mApp.mSelectedDevice.mAddress);
                }
                break;
            case R.id.buttonPM25:
                if(mApp.mSelectedDevice!=null) {
                    mApp.mSelectedDevice.setGraphType(0);
                    SetGraphData();
                }
                break;
            case R.id.buttonPM10:
                if(mApp.mSelectedDevice!=null) {
                    mApp.mSelectedDevice.setGraphType(1);
                    SetGraphData();
                }
                break;
            case R.id.buttonVOC:
                if(mApp.mSelectedDevice!=null) {
                    mApp.mSelectedDevice.setGraphType(2);
                    SetGraphData();
                }
                break;
            case R.id.buttonUV:
                if(mApp.mSelectedDevice!=null) {
                    mApp.mSelectedDevice.setGraphType(3);
                    SetGraphData();
                }
                break;
            case R.id.buttonTemperature:
                if(mApp.mSelectedDevice!=null) {
                    mApp.mSelectedDevice.setGraphType(4);
                    SetGraphData();
                }
                break;
            case R.id.buttonHumidity:
                if(mApp.mSelectedDevice!=null) {
                    mApp.mSelectedDevice.setGraphType(5);
                    SetGraphData();
                }
                break;
            case R.id.buttonLight:
                if(mApp.mSelectedDevice!=null) {
                    mApp.mSelectedDevice.setGraphType(6);
                    SetGraphData();
                }
                break;
            case R.id.buttonPressure:
                if(mApp.mSelectedDevice!=null) {
                    mApp.mSelectedDevice.setGraphType(7);
                    SetGraphData();
                }
                break;
            case R.id.buttonAxis:
                if(mApp.mSelectedDevice!=null) {
                    SetGraphData();
                }
                break;
            case R.id.switchAlert:
                if(mApp.mSelectedDevice!=null) {
                    mApp.mSelectedDevice.setAlertEnabled(isChecked);
                    updateSetting(mApp.mSelectedDevice.mAddress);
                }
                break;
        }
    }
}
