/*
 * Builds an alert with one text field for a cancellation reason; Send passes the typed text to the
 * listener set by newInstance, and Cancel closes without calling it.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.zenvobex.android.taxista.genericdriver.R;

/**
 * Asks the driver why the trip is canceled and hands the text to the listener.
 */
public class ReasonDialog extends DialogFragment {

    public interface OnReasonDialogListener {
        void onSendReasonClick(String data);
    }

    private OnReasonDialogListener listener;

    public static ReasonDialog newInstance(OnReasonDialogListener listener) {
        ReasonDialog dialog = new ReasonDialog();
        // The listener sits in a plain field, not in the arguments bundle, so only newInstance
        // sets it.
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new field is made for each dialog and captured by the click handler, which reads it
        // when Send is pressed.
        final EditText reason = new EditText(getActivity());
        reason.setHint(R.string.reason_dialog_hint);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reason_dialog_title)
                .setView(reason)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty input reaches the listener as an empty string.
                        listener.onSendReasonClick(reason.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
