package com.fenrevel.audiobooks2.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.fenrevel.audiobooks2.R;

/**
 * Yes/No confirmation dialog. The answer is not acted on here; it is forwarded to the host
 * activity through DelHistoryDialogListener.
 */
public class DelHistoryDialogFragment extends DialogFragment {

    public static final String TAG = "del_history";

    /* The activity that creates an instance of this dialog fragment must
        * implement this interface in order to receive event callbacks.
        * Each method passes the DialogFragment in case the host needs to query it. */
    public interface DelHistoryDialogListener {
        /**
         * variant receives the pressed button constant (Dialog.BUTTON_POSITIVE or
         * BUTTON_NEGATIVE), not a separate code of its own.
         */
        void onDelHistoryDialogPositiveClick(DialogFragment dialog, int variant);
        void onDelHistoryDialogNegativeClick(DialogFragment dialog, int variant);
    }

    // Use this instance of the interface to deliver action events
    DelHistoryDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the DelHistoryDialogListener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DelHistoryDialogListener so we can send events to the host
            mListener = (DelHistoryDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log it
            Log.e("AudioBooks", "Doesn't implement DelHistoryDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.del_history_title)
                .setMessage(R.string.del_history_mes)
                .setPositiveButton(R.string.yes, delHistoryClickListener)
                .setNegativeButton(R.string.no, delHistoryClickListener);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * One listener serves both buttons and routes by whichButton. Any other button value, such as
     * neutral, falls through the switch and is ignored.
     */
    DialogInterface.OnClickListener delHistoryClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
                case Dialog.BUTTON_POSITIVE: // Да
                    mListener.onDelHistoryDialogPositiveClick(DelHistoryDialogFragment.this, whichButton);
                    break;
                case Dialog.BUTTON_NEGATIVE: // Нет
                    mListener.onDelHistoryDialogNegativeClick(DelHistoryDialogFragment.this, whichButton);
                    break;
            }
        }
    };
}
