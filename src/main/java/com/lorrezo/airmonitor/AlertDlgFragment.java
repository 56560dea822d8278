/*
 * Builds a non-cancelable alert dialog from values stored by a factory method and reports button
 * presses back to the hosting activity. newInstance packs the address, title, message, caller id
 * and two button string resource ids into the fragment's argument bundle. onCreateDialog reads
 * them back each time the dialog is built, so the same values return when the framework recreates
 * the fragment. A click reaches the activity only if it implements the callback interface: true
 * means the positive button and false the negative one.
 */
package com.lorrezo.airmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/*
    MessageDialog interface
*/
public class AlertDlgFragment extends DialogFragment {
    /**
     * Bundle keys; newInstance and onCreateDialog must use the same keys for the values to
     * round-trip.
     */
    private static final String ADDRESS = "address";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String ID = "id";
    private static final String POSITIVE_ID = "positive_id";
    private static final String NEGATIVE_ID = "negative_id";

    /*
        Call Back
    */
    public interface AlertDlgInterface {
        /**
         * address and id come back exactly as given to newInstance, so the receiver can tell which
         * device and which dialog answered; button is true for positive and false for negative.
         */
        void onDialogButtonClick(String address, int id, boolean button);
    }

    /**
     * The activity that last built this dialog, so clicks go to the activity showing it.
     */
    private AlertDlgInterface mListener = null;

    /**
     * Holds the dialog most recently created by onCreateDialog.
     */
    private AlertDialog mAlertDialog;
    /**
        Create instance
        @param address
        @param title
        @param message
        @param id
        @param positive_id
        @param negative_id
        @return instance
    */
    public static AlertDlgFragment newInstance(String address, String title, String message, int id, int positive_id, int negative_id) {
        final Bundle arguments = new Bundle();
        arguments.putString(ADDRESS, address);
        arguments.putString(MESSAGE, message);
        arguments.putString(TITLE, title);
        arguments.putInt(ID, id);
        arguments.putInt(POSITIVE_ID, positive_id);
        arguments.putInt(NEGATIVE_ID, negative_id);
        final AlertDlgFragment instance = new AlertDlgFragment();
        instance.setArguments(arguments);
        // With cancel turned off on the fragment, a back press does not dismiss it, so the dialog
        // closes through its buttons.
        instance.setCancelable(false);
        return instance;
    }
    /**
        Create dialog
        @param savedInstanceState
        @return dialog
    */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            final Bundle ArgBundle = getArguments();
            if (ArgBundle != null) {
                final String address = ArgBundle.getString(ADDRESS);
                final String title = ArgBundle.getString(TITLE);
                final String message = ArgBundle.getString(MESSAGE);
                final int id = ArgBundle.getInt(ID);
                final int positive_id = ArgBundle.getInt(POSITIVE_ID);
                final int negative_id = ArgBundle.getInt(NEGATIVE_ID);
                final Activity activity = getActivity();
                final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(title);
                alert.setMessage(message);
                // The listener is taken from the activity at build time; if the activity does not
                // implement the interface, clicks do nothing.
                if (activity != null && activity instanceof AlertDlgInterface) {
                    mListener = (AlertDlgInterface)activity;
                }
                // A zero resource id means no button of that kind is added.
                if (positive_id != 0) {
                    alert.setPositiveButton(positive_id, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) {
                                mListener.onDialogButtonClick(address, id, true);
                            }
                        }
                    });
                }
                if (negative_id != 0) {
                    alert.setNegativeButton(negative_id, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null) {
                                mListener.onDialogButtonClick(address, id, false);
                            }
                        }
                    });
                }
                alert.setCancelable(false);
                mAlertDialog = alert.create();
                return mAlertDialog;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when there are no arguments or building threw, and then no dialog is returned.
        return null;
    }
}
