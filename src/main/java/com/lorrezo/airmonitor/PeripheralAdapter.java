/*
 * Binds a list of BLE peripherals to list rows, reusing row views through a ViewHolder kept in
 * each row's tag. getView turns each peripheral's registration, connection state, battery, buzzer
 * and status fields into row visibility, text and icons. It also stores the bound peripheral as
 * the tag of the arrow, the name and the connect button. The adapter is the click listener for
 * those three views: it reads the tag back and passes that peripheral to the hosting activity's
 * Callbacks. Clicks reach the activity only if it implements Callbacks; otherwise mCallbacks stays
 * null.
 */
package com.lorrezo.airmonitor;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

class PeripheralAdapter extends ArrayAdapter<BlePeripheral>
        implements  View.OnLongClickListener, View.OnClickListener {
    private final Activity mContext;
    /**
     * Set only when the activity passed to the constructor implements Callbacks; otherwise it
     * stays null.
     */
    private Callbacks mCallbacks;

    /**
     * Implemented by the hosting activity to receive the peripheral behind a touched row. A tap on
     * the arrow selects it, a long press on the name edits it, and the connect button connects it.
     */
    public interface Callbacks {
        void selectDevice(final BlePeripheral peripheral);
        void editDevice(final BlePeripheral peripheral);
        void connectDevice(final BlePeripheral peripheral);
    }

    public PeripheralAdapter(final Activity context, final List<BlePeripheral> objects) {
        // The resource id is 0 because getView inflates item_device itself and never uses
        // ArrayAdapter's default row view.
        super(context, 0, objects);

        mContext = context;
        if (mContext instanceof Callbacks) {
            mCallbacks = (Callbacks) mContext;
        }
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {

        final BlePeripheral item = getItem(position);
        final ViewHolder viewHolder;

        // Child lookup and listener setup happen once, when a row is created. Recycled rows take
        // the holder from their tag, so listeners are never attached twice.
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.item_device, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.textArrow      = (TextView)    convertView.findViewById(R.id.textArrow);
            viewHolder.textName       = (TextView)    convertView.findViewById(R.id.textName);
            viewHolder.textConnection = (ImageView)   convertView.findViewById(R.id.textConnection);
            viewHolder.imageBattery   = (ImageView)   convertView.findViewById(R.id.imageBattery);
            viewHolder.imageMeasure   = (TextView)    convertView.findViewById(R.id.imageMeasure);
            viewHolder.imageBuzzer    = (TextView)    convertView.findViewById(R.id.imageBuzzer);
            viewHolder.textPairing    = (TextView)    convertView.findViewById(R.id.text_pairing);
            viewHolder.buttonConnect  = (Button)      convertView.findViewById(R.id.buttonConnect);
            viewHolder.progressConnection = (ProgressBar) convertView.findViewById(R.id.progressConnection);

            // One listener serves every row; the touched peripheral comes from the view tags set
            // below.
            viewHolder.buttonConnect.setOnClickListener(this);
            viewHolder.textName.setOnLongClickListener(this);
            viewHolder.textArrow.setOnClickListener(this);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Tags are reset on every bind because a recycled row may have shown a different
        // peripheral.
        viewHolder.textArrow.setTag(item);
        viewHolder.textName.setTag(item);
        viewHolder.buttonConnect.setTag(item);

        // Unregistered devices show the default name and, instead, a visible pairing text.
        viewHolder.textName.setText(item != null && item.isRegistered() ? item.getName() : mContext.getString(R.string.default_name));
        viewHolder.textPairing.setVisibility(item != null && !item.isRegistered() ? View.VISIBLE : View.GONE);
        viewHolder.textPairing.setText(item != null && item.getConnection() == BluetoothProfile.STATE_CONNECTED ? R.string.pairing_button : R.string.start_enroll);

        // STATE_DISCONNECTED is 0, so getConnection() > 0 means connecting, connected or
        // disconnecting.
        viewHolder.imageBattery.setVisibility(item != null && item.getConnection() > 0 && item.isRegistered() ? View.VISIBLE : View.GONE);
        // The first matching branch picks the icon. With mPower 0 and mBattery below 120 it shows
        // charging. Otherwise it steps down in bands of 20: mBattery 65 is above 60 but not above
        // 80, so it gets battery_4. A negative value clears the image.
        if (item != null && item.mPower == 0 && item.mBattery < 120) {
            viewHolder.imageBattery.setImageResource(R.drawable.battery_charging);
        } else if (item != null && item.mBattery > 80) {
            viewHolder.imageBattery.setImageResource(R.drawable.battery_5);
        } else if (item != null && item.mBattery > 60) {
            viewHolder.imageBattery.setImageResource(R.drawable.battery_4);
        } else if (item != null && item.mBattery > 40) {
            viewHolder.imageBattery.setImageResource(R.drawable.battery_3);
        } else if (item != null && item.mBattery > 20) {
            viewHolder.imageBattery.setImageResource(R.drawable.battery_2);
        } else if (item != null && item.mBattery >= 0) {
            viewHolder.imageBattery.setImageResource(R.drawable.battery_1);
        } else {
            viewHolder.imageBattery.setImageResource(0);
        }

        // INVISIBLE rather than GONE keeps the buzzer and measure slots' space in the row.
        viewHolder.imageBuzzer.setVisibility(item != null && item.mStatus > 0 && item.mBuzzer >= 0 && item.isRegistered() ? View.VISIBLE : View.INVISIBLE);
        // With a null item neither branch matches, so the drawable is cleared.
        if (item != null && !item.BuzzerEnabled()) {
            viewHolder.imageBuzzer.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.buzzer_off, 0, 0);
        } else if (item != null && item.BuzzerEnabled()) {
            viewHolder.imageBuzzer.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.buzzer_on, 0, 0);
        } else {
            viewHolder.imageBuzzer.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
        viewHolder.imageMeasure.setVisibility(item != null && item.mStatus > 0 && item.isRegistered() ? View.VISIBLE : View.INVISIBLE);

        // The spinner shows only while connecting, matching the connecting label on the button
        // below.
        viewHolder.progressConnection.setVisibility(item != null && item.getConnection() == BluetoothProfile.STATE_CONNECTING ? View.VISIBLE : View.GONE);
        viewHolder.textConnection.setImageResource(item != null && item.getConnection() > 0 ? R.drawable.connecting : R.drawable.disconnecting);

        // Disconnecting and disconnected both fall through to the default connect label.
        if (item != null) switch (item.getConnection()) {
            case BluetoothProfile.STATE_CONNECTING:
                viewHolder.buttonConnect.setText(R.string.connecting);
                break;
            case BluetoothProfile.STATE_CONNECTED:
                viewHolder.buttonConnect.setText(R.string.disconnect);
                break;
            default:
                viewHolder.buttonConnect.setText(R.string.connect);
        }

        // The arrow, and so selection, is offered only for registered devices.
        viewHolder.textArrow.setVisibility(item != null && item.isRegistered() ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public boolean onLongClick(final View view) {
        // The tag holds the peripheral bound to this row in getView.
        final BlePeripheral item = (BlePeripheral) view.getTag();
        switch (view.getId()) {
            case R.id.textName:
                mCallbacks.editDevice(item);
        }
        // Returning false reports the long click as not consumed.
        return false;
    }

    @Override
    public void onClick(final View view) {
        final BlePeripheral item = (BlePeripheral) view.getTag();
        switch (view.getId()) {
            case R.id.textArrow:
                mCallbacks.selectDevice(item);
                break;
            case R.id.buttonConnect:
                mCallbacks.connectDevice(item);
                break;
        }
    }

    /**
     * Caches a row's child views and is stored as the row's tag. Field types follow the casts in
     * getView, so textConnection and imageBattery are ImageViews while imageBuzzer and
     * imageMeasure are TextViews.
     */
    static class ViewHolder {
        TextView textArrow;
        TextView textName;
        ImageView textConnection;
        ImageView imageBattery;
        TextView imageBuzzer;
        TextView imageMeasure;
        TextView textPairing;
        Button buttonConnect;
        ProgressBar progressConnection;
    }
}
